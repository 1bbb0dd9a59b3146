/*
 * Callback that delivers a confirm flag, image bytes and thumbnail bytes.
 */
package com.ralmerel.pdqute;

public interface OnImagesResult{

	void onImagesResult(boolean confirm, byte [] data, byte [] thumb) ;

}
