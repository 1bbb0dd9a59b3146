/*
 * Callback that receives only the confirm answer from a query.
 */
package com.ralmerel.pdqute;

public interface OnQueryResult {
    boolean onQueryResult(boolean confirm);
}
