/*
 * Callback for a dialog that returns a confirm flag and entered text.
 */
package com.ralmerel.pdqute;

public interface OnDialogQueryResult {
    boolean OnDialogResult(boolean confirm, String value);
}
