package com.ralmerel.pdqute;

import android.os.Bundle;

// interface to pass the move request to a fragment via an activity
public interface OnShowFragment{

    /**
     * Same parameters as OnMoveFragmentListener.OnMoveFragment: fragment id, stack, arguments,
     * animation.
     */
    public void onShowFragment(int id, boolean stack, Bundle data,
            boolean animate);

    public void onGoBack();

}
