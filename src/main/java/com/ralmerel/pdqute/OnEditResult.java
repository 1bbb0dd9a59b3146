/*
 * Callback that reports whether an edit was confirmed, along with the caller's tag.
 */
package com.ralmerel.pdqute;

public interface OnEditResult {
	boolean onEditResult(boolean confirm, String callBackTag); 
}
