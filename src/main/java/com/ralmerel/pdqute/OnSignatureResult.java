/*
 * Callback that reports the outcome of a signature as an int.
 */
package com.ralmerel.pdqute;

public interface OnSignatureResult {
	void onSignatureResult(int confirm); 
}
