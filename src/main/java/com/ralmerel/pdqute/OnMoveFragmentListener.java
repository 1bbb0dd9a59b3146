package com.ralmerel.pdqute;

import android.os.Bundle;

// interface to pass the move request back to the parent activity

public interface OnMoveFragmentListener {

    /**
     * Asks the parent activity to show fragment id, optionally stacked, animated.
     */
    public void OnMoveFragment(int id, boolean stack, Bundle data,
                               boolean animate);

    public void OnBack();
}
