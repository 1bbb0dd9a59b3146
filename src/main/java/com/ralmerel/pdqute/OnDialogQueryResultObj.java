/*
 * Callback for a dialog that returns a confirm flag and a result object.
 */
package com.ralmerel.pdqute;

public interface OnDialogQueryResultObj {
    boolean OnDialogResult(boolean confirm, Object obj);
}
