/*
 * Shows a settings list whose rows open the password-change or terms screens or log the user out.
 * onCreateView builds the list and its adapter once and keeps the root view for later calls.
 * onResume reloads theme colours from the config table into fields that the inner adapter reads
 * while drawing rows, then refills the rows through updateUI_load. Logout blanks the stored login
 * and terminal values, deletes statement items, resets the CardEase Mobile library when it reports
 * being initialised, then opens the login screen and finishes the host activity. Clicks are
 * dispatched on each item's id, so the ids given in updateUI_load decide what every row does.
 */
package com.ralmerel.pdqute;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalix.cardeasemobile.CardEaseMobile;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileProperties;
import com.tellalix.cardeasemobile.ConfigurationException;
import com.tellalix.cardeasemobile.ICardEaseMobileInitialisationListener;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.db.DaoStatement;
import com.ralmerel.pdqute.models.SettingsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme colour fields are loaded in onResume before updateUI_load fills the adapter, so the
 * first rows drawn already use the stored colours.
 */
public class MoreFragment extends FragmentExt3 {

    /**
     * Static, so every MoreFragment instance shares this one lock; log holds it around each Logger
     * call so entries from the reset callbacks are written one at a time.
     */
    private static Object LoggingLock = new Object();

    private ListView settingsListView;
    private SettingsAdapter mAdapter;
    private List<SettingsItem> mData;
    /**
     * Set from the application in updateUI_load; it picks which id-to-action table the click
     * handler uses.
     */
    private boolean isMobile;

    /**
     * Colour ints read from the config table on each resume.
     */
    private int mLV_Row_AlternateColor;
    private int mTextColor ;
    private int mPrimaryColor;
    /**
     * getView paints odd rows with mPrimaryColorAlpha and even rows with mSecondaryColorAlpha, and
     * colours labels and icons with mTextColor.
     */
    private int mPrimaryColorAlpha;
    private int mSecondaryColorAlpha;
    /**
     * Cached so onCreateView inflates and wires the list only the first time; later calls return
     * this same view with its adapter and listener already attached.
     */
    private View mRootView;
    /**
     * Application context captured in onCreate; the password callbacks use it rather than
     * getActivity(), so they don't depend on the fragment still having an activity.
     */
    private Context mAppContext;

    /**
     * Takes no arguments; all state is loaded later in onCreate and onResume.
     */
    public static MoreFragment newInstance() {
        MoreFragment frag = new MoreFragment();
        return frag;
    }

    public MoreFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null here because onCreate runs after the fragment is attached.
        mAppContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mRootView == null) {
            // Inflate the layout for this fragment
            mRootView = inflater.inflate(R.layout.fragment_more, container, false);
            // add the bar
            setContent(mRootView);
            // create the view
            mData = new ArrayList<>();
            // The adapter is backed by the mData list itself, so its clear and add calls in
            // updateUI_load edit that list.
            mAdapter = new MoreFragment.SettingsAdapter(getActivity(), inflater, R.layout.settings_row, R.id.text, mData);
            // find the list view
            settingsListView = mRootView.findViewById(R.id.settingsListView);
            // set the adapter
            if (settingsListView != null) {
                settingsListView.setAdapter(mAdapter);
                // Looks the row up by position, then dispatches on the item's id, not its
                // position. Example: with the terms row hidden the rows are Change Password (id 0)
                // and Logout (id 2), so tapping position 1 yields id 2 and runs handleLogout.
                settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                        // handle the click
                        SettingsItem item = mAdapter.getItem(index);
                        // Both tables handle ids 0, 1 and 2 the same way; the mobile table also
                        // maps 3 to printer setup and 4 to logout, and the other maps 3 to logout,
                        // while updateUI_load only adds ids 0, 1 and 2.
                        if (isMobile) {
                            switch (item.id) {
                                case 0: // Change Password
                                {
                                    Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                                    startActivity(intent);
                                }
                                break;
                                case 1: // Terms and Conditions
                                {
                                    Intent intent = new Intent(getActivity(), TermsAndConditions.class);
                                    startActivity(intent);
                                }
                                break;
                                case 2: // Logout
                                    // handleLogout finishes the host activity, so this branch ends
                                    // the screen rather than returning to the list.
                                    handleLogout();
                                    break;
                                case 3: // Printer Setup
                                {
                                    Intent intent = new Intent(getActivity(), PrinterSetupActivity.class);
                                    startActivity(intent);
                                }
                                break;
                                case 4: // Log Out
                                    handleLogout();
                                    break;
                            }

                        } else {
                            switch (item.id) {
                                case 0: // Change Password
                                {
                                    Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                                    startActivity(intent);
                                }
                                break;
                                case 1: // Terms and Conditions
                                {
                                    Intent intent = new Intent(getActivity(), TermsAndConditions.class);
                                    startActivity(intent);
                                }
                                break;
                                case 2: // Logout
                                    handleLogout();
                                    break;
                                case 3: // Log Out
                                    handleLogout();
                                    break;
                            }

                        }


                    }
                });
            }

        }

        // The same cached view is returned on every call.
        return mRootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Styles and colours are reapplied on every resume, so changed config values show without
        // recreating the fragment.
        initStyle();  // set the title text style
        // set fragment-specific style
        setTextView(R.id.ver, Utils.getVersionStr(getActivity()));
        DaoConfig dao = new DaoConfig();
        mLV_Row_AlternateColor = dao.getValInt("primary_color_alpha", getDatabase());
        mTextColor = dao.getValInt("body_color", getDatabase());
        mPrimaryColor = dao.getValInt("primary_color", getDatabase());
        // These two values alternate as row backgrounds in getView.
        mPrimaryColorAlpha = dao.getValInt("primary_color_alpha", getDatabase());
        mSecondaryColorAlpha = dao.getValInt("secondary_color_alpha", getDatabase());
        setTextColor(R.id.title, mPrimaryColor);


        // This must follow the colour loads: updateUI_load ends with notifyDataSetChanged, which
        // redraws the rows using the new colour fields.
        updateUI_load();
    }

    /**
     * Rebuilds the rows from scratch on each resume; clearing first keeps repeated resumes from
     * stacking duplicate rows. Each label keeps a fixed id, so the click handler stays correct
     * when a row is left out.
     */
    public void updateUI_load() {
        PDQuteAppCommon app = PDQuteAppCommon.getApplication(getActivity());
        isMobile = app.isMobile();
        // clear first so the list does not show duplicate entries
        mAdapter.clear();

        mAdapter.add(new SettingsItem("Change Password", 0));
        // The terms row appears only when the app type is not WISE and the config value
        // terms_webview is non-empty; TextUtils.isEmpty treats null as empty, so a missing key
        // also hides it. Example: with type WISE the list is just Change Password and Logout.
        if((getType() != PDQuteAppCommon.APP_TYPE.WISE) && !TextUtils.isEmpty(new DaoConfig().getValS("terms_webview", getDb())))
            mAdapter.add(new SettingsItem("Terms & Conditions", 1));
        mAdapter.add(new SettingsItem("Logout", 2));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Matches rows by exact label text, not by id, so any label not listed here, Logout included,
     * falls through to the final branch, which clears the stored login.
     */
    private void rowClicked(SettingsItem item) {
        if (item.settingName.equals("Change Password")) {
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);

        } else if (item.settingName.equals("Terms & Conditions")) {
            Intent intent = new Intent(getActivity(), TermsAndConditions.class);

        } else if (item.settingName.equals("Security Information")) {
            Intent intent = new Intent(getActivity(), SecurityActivity.class);

        } else if (item.settingName.equals("Setup Tutorial")) {
            Intent intent = new Intent(getActivity(), SetupActivity.class);
        } else if (item.settingName.equals("Card Reader Setup")) {
            Intent intent = new Intent(getActivity(), CardReaderSetupActivity.class);
        } else if (item.settingName.equals("Printer Setup")) {
            Intent intent = new Intent(getActivity(), PrinterSetupActivity.class);
        } else {
            // Blanks the stored login and terminal credentials before the library reset so the
            // login screen starts without them.
            DaoConfig config = new DaoConfig();
            config.putValB("UserInit", false, getDatabase());
            config.putValS("UserEmail", "", getDatabase());
            config.putValS("UserPass", "", getDatabase());
            config.putValS("terminal_id", "", getDatabase());
            config.putValS("transaction_key", "", getDatabase());

            try {
                // Reset CardEase Mobile - the listener is called back
                // when the reset is complete.
                CardEaseMobile.getInstance();
                // The listener answers the library's password prompts through requestNewPassword
                // and requestEnterPassword; unlike handleLogout, this path calls reset without
                // checking isInitialised first.
                CardEaseMobile.reset(
                        new ICardEaseMobileInitialisationListener() {
                            @Override
                            public void newPasswordRequired() {
                                requestNewPassword();
                            }

                            @Override
                            public void passwordRequired(
                                    int numAttemptsRemaining) {
                                requestEnterPassword();
                            }

                            @Override
                            public void cemInitialisationCompleted(
                                    boolean success,
                                    com.tellalix.cardeasemobile.CardEaseMobileErrorCode.StorageErrorCode errorCode) {
                                if (success) {
                                    Handler handler = new Handler(getActivity().getApplicationContext()
                                            .getMainLooper());
                                }
                            }
                        }, "FAREPAY", getActivity().getApplicationContext());
            } catch (ConfigurationException e) {
                // A ConfigurationException is only printed, so the flow still reaches the login
                // screen below.
                e.printStackTrace();
            }
            // Starting the login screen and then finishing the host activity takes the user out of
            // the logged-in screens.
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();

        }
    }

    /**
     * Answers the library's new-password prompt by setting a fixed password through the
     * application context.
     */
    private void requestNewPassword() {
        CardEaseMobile.setPassword("pass", mAppContext);
    }

    /**
     * Answers an existing-password prompt the same way and ignores the remaining-attempt count.
     */
    private void requestEnterPassword() {
        CardEaseMobile.setPassword("pass", mAppContext);
    }

    /**
     * Clears the login keys, the connected terminal keys and every stored statement item, then
     * resets the library only if it is initialised, and in both cases ends by opening the login
     * screen and finishing the activity, even when the reset throws.
     */
    private void handleLogout() {
        DaoConfig dao = new DaoConfig();
        dao.putValB("UserInit", false, getDatabase());
        dao.putValB("UserInit", false, getDatabase());
        dao.putValS("UserEmail", "", getDatabase());
        dao.putValS("UserPass", "", getDatabase());
        dao.putValS("terminal_id", "", getDatabase());
        dao.putValS("transaction_key", "", getDatabase());
        dao.putValS("connected_terminal_id", "", getDatabase());
        dao.putValS("connected_transaction_key", "", getDatabase());
        dao.putValS("connected_pin_pad", "", getDatabase());
        // Statement items are deleted so the next user who logs in does not see them.
        DaoStatement daoStatement = new DaoStatement();
        // delete all stored statement items
        daoStatement.deleteAllItem(getDatabase());

        // When the library is not initialised, the reset is skipped and logout goes straight to
        // the login screen.
        if (CardEaseMobile.isInitialised()) {
            try {
                // uninitialise
                CardEaseMobile.getInstance();
                CardEaseMobile.reset(
                        new ICardEaseMobileInitialisationListener() {
                            @Override
                            public void newPasswordRequired() {
                                requestNewPassword();
                            }

                            @Override
                            public void passwordRequired(
                                    int numAttemptsRemaining) {
                                requestEnterPassword();
                            }

                            @Override
                            public void cemInitialisationCompleted(
                                    boolean success,
                                    com.tellalix.cardeasemobile.CardEaseMobileErrorCode.StorageErrorCode errorCode) {
                                // The completion callback only logs: the library version and name
                                // on success, or the storage error code on failure.
                                if (success) {
                                    log("CardEase Mobile initialised");
                                    log("Version: "
                                            + CardEaseMobileProperties
                                            .getSoftwareVersion()
                                            + ", Name: "
                                            + CardEaseMobileProperties
                                            .getSoftwareVersionName());
                                    Handler handler = new Handler(mAppContext
                                            .getMainLooper());
                                } else {
                                    log("Failed to initialise CardEase Mobile");
                                    log(errorCode.toString());
                                }
                            }
                        }, "FAREPAY", getActivity().getApplicationContext());
            } catch (ConfigurationException e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not a reset happened, because the reset outcome arrives later through
        // the listener.
        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }

    /**
     * Serialises writes on the shared static lock, so concurrent callers from different instances
     * do not interleave.
     */
    private void log(String logEntry) {
        synchronized (LoggingLock) {
            Logger.logInfo(logEntry);
        }
    }

    /**
     * An inner, non-static class, so getView reads the enclosing fragment's colour fields directly
     * and picks up new values after each resume.
     */
    public class SettingsAdapter extends ArrayAdapter<SettingsItem> {
        public LayoutInflater mInflater;
        public Context mCtx;

        /**
         * The array form gives the adapter a fixed-size backing list, on which clear and add throw
         * UnsupportedOperationException; the fragment uses the List form below.
         */
        public SettingsAdapter(Context context, LayoutInflater Inflater,
                               int resource, int textViewResourceId, SettingsItem[] objects) {
            super(context, resource, textViewResourceId, objects);
            mInflater = Inflater;
            mCtx = context;

        }

        public SettingsAdapter(Context context, LayoutInflater Inflater,
                               int resource, int textViewResourceId, List<SettingsItem> list) {
            super(context, resource, textViewResourceId, list);
            mInflater = Inflater;
            mCtx = context;
        }

        /**
         * Reuses the recycled row when one is given, but recolours and resets it on every call,
         * because a recycled view keeps the previous row's background and icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // assign the view we are converting to a local variable
            View v = convertView;

            // first check to see if the view is null. if so, we have to inflate it.
            // to inflate it basically means to render, or show, the view.
            if (v == null) {
                v = mInflater.inflate(R.layout.settings_row, null);
            }
            // alternate row colours
            if (position % 2 == 1) {
                v.setBackgroundColor(mPrimaryColorAlpha);
            } else {
                v.setBackgroundColor(mSecondaryColorAlpha);
            }
            /*
             * Recall that the variable position is sent in as an argument to this method.
             * The variable simply refers to the position of the current object in the list. (The ArrayAdapter
             * iterates through the list we sent it)
             *
             * Therefore, i refers to the current SettingsItem object.
             */
            SettingsItem i = (SettingsItem) getItem(position);

            TextView t = (TextView) v.findViewById(R.id.settingsLabel);
            ImageView iv = (ImageView) v.findViewById(R.id.settingsRowImageView);

            // Set before the null check, so every row label gets the body colour.
            t.setTextColor(mTextColor);
            
            if (i != null ) {

                // check to see if each individual textview is null.
                // if not, assign some text!
                if (!TextUtils.isEmpty(i.settingName) && t!=null){
                    t.setText(i.settingName);
                    String name = i.settingName.toString().toLowerCase().replace(" ","_").replace("&","and");
                    // Icons are chosen by id: 0 gets the password icon and 2 the logout icon, and
                    // any other id, such as the terms row (1), has its image cleared so a recycled
                    // row doesn't keep an old icon.
                    if(i.id == 0)
                    {
                        iv.setImageResource(R.drawable.change_password);
                        iv.setColorFilter(mPrimaryColor, PorterDuff.Mode.MULTIPLY);
                    }
                    else
                    if(i.id == 2)
                    {
                        iv.setImageResource(R.drawable.logout);
                        iv.setColorFilter(mPrimaryColor, PorterDuff.Mode.MULTIPLY);
                    }
                    else
                    {
                        iv.setImageDrawable(null);
                    }
                }

                // Applied after the branch above; ImageView.setColorFilter(int) uses SRC_ATOP and
                // replaces the multiply filter, so the icons end up in the body text colour.
                iv.setColorFilter(mTextColor);


            }

            // the view must be returned to our activity
            return v;

        }

    }

    final int MAX_LOG = 100;
    private ArrayList<String> logs = new ArrayList<String>();


}
