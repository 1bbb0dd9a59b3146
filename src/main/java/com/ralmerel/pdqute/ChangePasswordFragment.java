/*
 * Fragment showing the change-password layout: the view is inflated once and cached, its button is
 * coloured with the configured primary colour, and initStyle is re-run on every resume so config
 * colour changes appear.
 */
package com.ralmerel.pdqute;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralmerel.pdqute.db.DaoConfig;

public class ChangePasswordFragment extends FragmentExt3 {
    private View mRootView;
    private int mTextColor;
    private int mPrimaryColor;
    private int mLV_Row_AlternateColor;
    private int mPrimaryColorAlpha;

    public static ChangePasswordFragment newInstance(String param1, String param2) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation, setContent and the button colouring run only on the first call; later calls
        // return the same cached view.
        if(mRootView==null) {
            mRootView = inflater.inflate(R.layout.fragment_change_password, container, false);
            setContent(mRootView);

            DaoConfig config = new DaoConfig();
            // The (int) cast below keeps the low 32 bits, which hold the ARGB colour.
            long primaryColor = config.getValI("primary_color",getDb());

            Button b2 = (Button) mRootView.findViewById(R.id.button);
            LoginActivity.setButtonBgColor(getActivity(),b2,R.drawable.rounded_corners_default_colour,(int)primaryColor);
        }
        return mRootView;
    }
    @Override
    public void onResume(){
        super.onResume();
        initStyle();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
