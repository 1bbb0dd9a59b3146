/*
 * Shows a support screen with two lists: contact rows (phone, email, web) that open a call, a
 * browser or a mail client through Utils when clicked, and setup rows that open setup activities.
 * onCreateView inflates the layout once and caches it in mRootView, wiring each ListView to an
 * adapter backed by its own ArrayList. onResume reapplies the style, refills both adapters through
 * updateUI_load, and then reads the colour values from DaoConfig. Both adapters read those colour
 * fields in getView, so the values take effect when the lists next draw their rows. Which contact
 * rows appear depends on getType(): two app types replace the config-driven rows with fixed ones,
 * and the rest keep them.
 */
package com.ralmerel.pdqute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.models.SettingsItem;
import com.ralmerel.pdqute.models.SettingsList;
import com.ralmerel.pdqute.models.SupportItem;
import com.ralmerel.pdqute.models.SupportList;

import java.util.ArrayList;
import java.util.List;

public class SupportFragment extends FragmentExt3 {
    private ListView outletsListView;
    private ListView settingsListView;
    private SupportAdapter mAdapter;
    private SettingsAdapter mAdapter2;
    private List<SupportItem> mData;
    private List<SettingsItem> mData2;

    /**
     * Cached root view. A non-null value means onCreateView has already built both lists, so later
     * calls return this view with its adapters unchanged.
     */
    private View mRootView;

    private int mLV_Row_AlternateColor;

    /**
     * Text and icon tint for rows of both lists, read from the body_color key on each resume.
     */
    private int mTextColor;

    /**
     * Colour for the two section titles, applied in onResume.
     */
    private int mPrimaryColor;

    /**
     * Background of odd-numbered rows in both adapters; mSecondaryColorAlpha is used for even
     * rows.
     */
    private int mPrimaryColorAlpha;

    private int mSecondaryColorAlpha;


    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and wired only on the first call. Later calls skip this block and
        // return the cached view, so the lists, adapters and listeners are built exactly once.
        if (this.mRootView == null) {
            View view = inflater.inflate(R.layout.fragment_support, container, false);
            this.mRootView = view;
            setContent(view);
            this.mData = new ArrayList<>();
            // mData backs the adapter, so the adapter's clear and add calls in updateUI_load
            // change this list directly.
            this.mAdapter = new SupportAdapter(getActivity(), inflater, R.layout.support_row, R.id.text, this.mData);
            this.outletsListView = (ListView) this.mRootView.findViewById(R.id.supportListView);
            if (this.outletsListView != null) {
                this.outletsListView.setAdapter(this.mAdapter);
                this.outletsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        // The item is looked up by position in the adapter. PHONE and WEB rows
                        // both hand supportNumber to Utils, and EMAIL rows hand over supportEmail.
                        // Other types, such as the NONE merchant ID row, do nothing on click.
                        SupportItem item = SupportFragment.this.mAdapter.getItem(position);
                        if (item !=null){
                            switch (item.mType){
                                case PHONE:
                                    Utils.openPhoneCall(item.supportNumber, getActivity());
                                    break;
                                case WEB:
                                    Utils.openWeb(item.supportNumber, getActivity());
                                    break;
                                case EMAIL:
                                    Utils.openEmailClient(item.supportEmail," "," ", getActivity());
                                    break;
                            }
                        }
                    }
                });

            }
            this.mData2 = new ArrayList<>();
            this.mAdapter2 = new SettingsAdapter(getActivity(), inflater, R.layout.settings_row, R.id.text, this.mData2);
            // Clicks on this list are handled by a listener that SettingsAdapter.getView sets on
            // each row view, not by an item-click listener here.
            this.settingsListView = (ListView) this.mRootView.findViewById(R.id.setupDeviceListView);
            if (this.settingsListView != null) {
                this.settingsListView.setAdapter(this.mAdapter2);
            }

        }
        return this.mRootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // The style is applied first, then both lists are refilled, and only after that are the
        // colour fields refreshed for the coming row draws.
        initStyle();

        updateUI_load();


        DaoConfig config = new DaoConfig();
        this.mLV_Row_AlternateColor = config.getValInt("primary_color_alpha", getDatabase());
        this.mTextColor = config.getValInt("body_color", getDatabase());
        this.mPrimaryColor = config.getValInt("primary_color", getDatabase());

        // The two alpha colours alternate as row backgrounds in both adapters.
        this.mPrimaryColorAlpha = config.getValInt("primary_color_alpha", getDatabase());

        this.mSecondaryColorAlpha = config.getValInt("secondary_color_alpha", getDatabase());

        setTextColor(R.id.title, this.mPrimaryColor);
        setTextColor(R.id.title2, this.mPrimaryColor);
        // Shows the version text from Utils in the ver view on each resume.
        setTextView(R.id.ver, Utils.getVersionStr(getActivity()));
    }


    /**
     * Rebuilds the contact list from config values and the app type. It then rebuilds the settings
     * list from a JSON array, which holds entries only on mobile.
     */
    public void updateUI_load() {

        SupportList j = new SupportList();

        String jnew = "[" +
                "{\"supportName\":\"Hardware issue ?\", " +
                "\"supportNumber\":\"" + "0100 000 0001" + "\"}" +
                "{\"supportName\":\"Software issue ?\", " +
                "\"supportNumber\":\"" + "0100 000 0002" + "\"}" +
                "]";

        j.Parse(jnew);

        DaoConfig config = new DaoConfig();
        String mid = config.getValS("retailer_mid",getDatabase());
        String phoneSupport = config.getValS("support_phone",getDatabase());
        String emailSupport = config.getValS("support_email",getDatabase());
        String webSupport = config.getValS("support_web",getDatabase());

        // Each of phone, email and web is added only when its config value is non-empty, in that
        // fixed order. For example, with only support_email set, the list holds a single EMAIL
        // row. Clearing first keeps repeated resumes from duplicating rows.
        this.mAdapter.clear();
        if (!TextUtils.isEmpty(phoneSupport)){
            this.mAdapter.add(new SupportItem("Phone support", phoneSupport, R.drawable.support_row_icon, SupportItem.TYPE.PHONE));
        }
        if (!TextUtils.isEmpty(emailSupport)){
            this.mAdapter.add(new SupportItem("Email support", "", emailSupport, R.drawable.email_row_icon, SupportItem.TYPE.EMAIL));
        }
        if (!TextUtils.isEmpty(webSupport)){
            this.mAdapter.add(new SupportItem("Online support", "", webSupport, R.drawable.website_row_icon, SupportItem.TYPE.WEB));
        }


        // PDQUTE and FAREPAY clear the config rows built above and add fixed ones. Every other
        // type keeps those rows and only refreshes. title2 is shown for FAREPAY, PCI_Specialist,
        // CIP and PAYTAP, and hidden for PDQUTE and the remaining types.
        if (getType() == PDQuteAppCommon.APP_TYPE.PDQUTE) {
            this.mAdapter.clear();

            this.mAdapter.add(new SupportItem("Phone Support", "Calls to this number will be charged at 50p p/minute on landlines. Mobile networks may differ.", "09000 000000", R.drawable.support_row_icon, SupportItem.TYPE.PHONE));

            this.mAdapter.add(new SupportItem("Email support", "", "support@helpdesk.example", R.drawable.email_row_icon, SupportItem.TYPE.EMAIL));

            this.mAdapter.add(new SupportItem("Online support", "", "support.helpdesk.example", R.drawable.website_row_icon, SupportItem.TYPE.WEB));

            this.mAdapter.notifyDataSetChanged();

            // INVISIBLE hides the title but keeps its space in the layout, unlike GONE.
            this.mRootView.findViewById(R.id.title2).setVisibility(View.INVISIBLE);

        } else if (getType() == PDQuteAppCommon.APP_TYPE.FAREPAY) {

            this.mAdapter.clear();

            // The merchant ID row shows the retailer_mid config value as its number. Its NONE type
            // makes it inert when clicked.
            this.mAdapter.add(new SupportItem("Merchant ID number", mid, R.drawable.user, SupportItem.TYPE.NONE));
            this.mAdapter.add(new SupportItem("Hardware issue ?", "0100 000 0001", R.drawable.support_row_icon, SupportItem.TYPE.PHONE));
            this.mAdapter.add(new SupportItem("Software issue ?", "0100 000 0002", R.drawable.support_row_icon, SupportItem.TYPE.PHONE));


            this.mAdapter.notifyDataSetChanged();

            this.mRootView.findViewById(R.id.title2).setVisibility(View.VISIBLE);
        } else if (getType() == PDQuteAppCommon.APP_TYPE.PCI_Specialist) {
            this.mAdapter.notifyDataSetChanged();
            this.mRootView.findViewById(R.id.title2).setVisibility(View.VISIBLE);
        } else if (getType() == PDQuteAppCommon.APP_TYPE.CIP) {
            this.mAdapter.notifyDataSetChanged();
            this.mRootView.findViewById(R.id.title2).setVisibility(View.VISIBLE);
        } else if (getType() == PDQuteAppCommon.APP_TYPE.PAYTAP) {
            this.mAdapter.notifyDataSetChanged();
            this.mRootView.findViewById(R.id.title2).setVisibility(View.VISIBLE);
        } else if (getType() == PDQuteAppCommon.APP_TYPE.CARDPAY365) {
            setVisibility(R.id.title2, false);
            this.mAdapter.notifyDataSetChanged();
            this.mRootView.findViewById(R.id.title2).setVisibility(View.INVISIBLE);
        } else if (getType() == PDQuteAppCommon.APP_TYPE.CARDPAYMENT) {
            setVisibility(R.id.title2, false);
            this.mAdapter.notifyDataSetChanged();
            this.mRootView.findViewById(R.id.title2).setVisibility(View.INVISIBLE);
        } else if (getType() == PDQuteAppCommon.APP_TYPE.PLUSPAYMENT) {
            setVisibility(R.id.title2, false);
            this.mAdapter.notifyDataSetChanged();
            this.mRootView.findViewById(R.id.title2).setVisibility(View.INVISIBLE);
        } else if (getType() == PDQuteAppCommon.APP_TYPE.WISE) {
            setVisibility(R.id.title2, false);
            this.mAdapter.notifyDataSetChanged();
            this.mRootView.findViewById(R.id.title2).setVisibility(View.INVISIBLE);
        } else {
            setVisibility(R.id.title2, false);
            this.mAdapter.notifyDataSetChanged();
            this.mRootView.findViewById(R.id.title2).setVisibility(View.INVISIBLE);
        }


        String js2 = "[]";
        // Decides whether the settings list gets three setup entries or stays empty, since js2
        // keeps its "[]" default otherwise.
        final boolean isMobile = PDQuteAppCommon.getApplication(getActivity()).isMobile();
        if (isMobile){
            js2 = "[{" +
                    "\"settingName\":\"Card Reader Setup\"" +
                    "}" +
                    ",{" +
                    "\"settingName\":\"Printer Setup\"" +
                    "}" +
                    ",{" +
                    "\"settingName\":\"Setup Tutorial\"" +
                    "}" +
                    "]";

        }




        SettingsList j2 = new SettingsList();

        // The parsed names must match the labels tested in SettingsAdapter's click handler and the
        // drawable names derived in its getView.
        j2.Parse(js2);

        // Clearing before addAll replaces the contents, so each resume shows the current set
        // without duplicates.
        this.mAdapter2.clear();

        this.mAdapter2.addAll(j2.getSettingsItems());

    }


    private void rowClickedSetting(SettingsItem val) {
        Intent i = null;
        if (val.settingName.equals("Change Password")) {
            i = new Intent(getActivity(), ChangePasswordActivity.class);
            startActivity(i);
        } else if (val.settingName.equals("Terms & Conditions")) {
            i = new Intent(getActivity(), TermsAndConditions.class);
            startActivity(i);
        } else if (val.settingName.equals("Security Information")) {
            i = new Intent(getActivity(), SecurityActivity.class);
            startActivity(i);
        } else if ( val.settingName.equals("Setup Tutorial")) {
            i = new Intent(getActivity(), SetupActivity.class);
            startActivity(i);
        } else if ( val.settingName.equals("Card Reader Setup")) {
            i = new Intent(getActivity(), CardReaderSetupActivity.class);
            startActivity(i);
        } else if ( val.settingName.equals("Printer Setup")) {
            i = new Intent(getActivity(), PrinterSetupActivity.class);
            startActivity(i);
        } else {
            new DaoConfig().putValB("UserInit", false, getDatabase());
            i = new Intent(getActivity(), LoginActivity.class);
            startActivity(i);
            getActivity().finish();
        }

    }


    private void rowClicked(SettingsItem val) {
        Intent i = null;
        if (val.settingName.equals("Change Password")) {
            i = new Intent(getActivity(), ChangePasswordActivity.class);

        } else if (val.settingName.equals("Terms & Conditions")) {
            i = new Intent(getActivity(), TermsAndConditions.class);

        } else if (val.settingName.equals("Security Information")) {
            i = new Intent(getActivity(), SecurityActivity.class);

        } else if (val.settingName.equals("Setup Tutorial")) {
            i = new Intent(getActivity(), SetupActivity.class);

        } else if (val.settingName.equals("Card Reader Setup")) {
            i = new Intent(getActivity(), CardReaderSetupActivity.class);

        } else if (val.settingName.equals("Printer Setup")) {
            i = new Intent(getActivity(), PrinterSetupActivity.class);

        } else {
            new DaoConfig().putValB("UserInit", false, getDatabase());
            i = new Intent(getActivity(), LoginActivity.class);
            startActivity(i);
            getActivity().finish();
        }

    }




    /**
     * Inner adapter for contact rows. It reads the fragment's colour fields at bind time and
     * reuses convertView when one is given.
     */
    public class SupportAdapter extends ArrayAdapter<SupportItem> {

        public Context mCtx;

        public LayoutInflater mInflater;

        public SupportAdapter(Context context, LayoutInflater inflater, int resource, int textViewResourceId, List<SupportItem> items) {
            super(context, resource, textViewResourceId, items);
            this.mInflater = inflater;
            this.mCtx = context;
        }

        public SupportAdapter(Context context, LayoutInflater inflater, int resource, int textViewResourceId, SupportItem[] items) {
            super(context, resource, textViewResourceId, items);
            this.mInflater = inflater;
            this.mCtx = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null)
                view = this.mInflater.inflate(R.layout.support_row, null);

            // Odd positions get the primary alpha colour and even ones the secondary, so rows 0, 1
            // and 2 come out secondary, primary, secondary. The colour is set on every call
            // because a recycled view keeps the colour of the row it last showed.
            if (position % 2 == 1) {
                view.setBackgroundColor(mPrimaryColorAlpha);
            } else {
                view.setBackgroundColor(mSecondaryColorAlpha);
            }




            final SupportItem val = getItem(position);


            ImageView img = (ImageView) view.findViewById(R.id.img);


            TextView supportCountryLabel = (TextView) view.findViewById(R.id.supportCountryLabel);
            TextView supportCountryLabel1 = (TextView) view.findViewById(R.id.supportCountryLabel1);
            TextView phoneLabel = (TextView) view.findViewById(R.id.phoneLabel);



            if (img !=null){
                img.setImageResource(val.mResId);
            }
            // Colours are applied on every bind, before the item check, so recycled rows pick up
            // the current tint.
            supportCountryLabel.setTextColor(mTextColor);
            supportCountryLabel1.setTextColor(mTextColor);
            phoneLabel.setTextColor(mTextColor);
            img.setColorFilter(mTextColor);

            if (val != null) {


                if (!TextUtils.isEmpty(val.supportName) && supportCountryLabel != null) {
                    supportCountryLabel.setText(val.supportName);
                }
                // The subtitle line shows only when it has text. The else branch sets GONE, so a
                // recycled row that had a subtitle collapses that line.
                if (!TextUtils.isEmpty(val.supportSubtitle) && supportCountryLabel1 != null) {
                    supportCountryLabel1.setText(val.supportSubtitle);
                    supportCountryLabel1.setVisibility(View.VISIBLE);
                } else {
                    supportCountryLabel1.setVisibility(View.GONE);
                }
                // When both values are set, the email text overwrites the number. The tag records
                // which value is shown: 0 for number, 1 for email.
                if (!TextUtils.isEmpty(val.supportNumber) && phoneLabel != null) {
                    phoneLabel.setText(val.supportNumber);
                    phoneLabel.setTag(0);
                }
                if (!TextUtils.isEmpty(val.supportEmail) && phoneLabel != null) {
                    phoneLabel.setText(val.supportEmail);
                    phoneLabel.setTag(1);
                }

            }



            return view;
        }
    }


    /**
     * Inner adapter for setup rows. Each row gets its label, an icon looked up by name, and a
     * click listener bound to that row's item.
     */
    public class SettingsAdapter extends ArrayAdapter<SettingsItem> {

        public Context mCtx;

        public LayoutInflater mInflater;

        public SettingsAdapter(Context context, LayoutInflater inflater, int resource, int textViewResourceId, List<SettingsItem> items) {
            super(context, resource, textViewResourceId, items);
            this.mInflater = inflater;
            this.mCtx = context;
        }

        public SettingsAdapter(Context context, LayoutInflater inflater, int resource, int textViewResourceId, SettingsItem[] items) {
            super(context, resource, textViewResourceId, items);
            this.mInflater = inflater;
            this.mCtx = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null)
                view = this.mInflater.inflate(R.layout.settings_row, null);

            // Same alternating backgrounds as SupportAdapter, set on every bind so recycled views
            // don't keep a stale colour.
            if (position % 2 == 1) {
                view.setBackgroundColor(mPrimaryColorAlpha);
            } else {
                view.setBackgroundColor(mSecondaryColorAlpha);
            }


            final SettingsItem val = getItem(position);


            TextView settingsLabel = (TextView) view.findViewById(R.id.settingsLabel);
            ImageView img = (ImageView) view.findViewById(R.id.settingsRowImageView);

            if (val != null) {


                if (!TextUtils.isEmpty(val.settingName) && settingsLabel != null) {
                    settingsLabel.setText(val.settingName);

                    // Drawable name derived from the setting label
                    String drawableName = val.settingName.toString().toLowerCase().replace(" ","_")
                            .replace("&","and");
                    // For example, "Card Reader Setup" becomes card_reader_setup, and "Terms &
                    // Conditions" becomes terms_&_conditions and then terms_and_conditions.
                    // getIdentifier returns 0 when no drawable has that name.
                    int imgResource = getResources().getIdentifier("com.ralmerel.pdqute:drawable/"+drawableName, null, null);

                    img.setImageResource(imgResource);
                }

                // Tint is applied whenever an item exists, even when the label is empty.
                settingsLabel.setTextColor(mTextColor);
                img.setColorFilter(mTextColor);

            }



            // A new listener is set on each bind, replacing the one a recycled view had, so it
            // always captures the item now at this position. Routing uses exact label matches. Any
            // unmatched label clears the UserInit flag, opens LoginActivity and finishes the host
            // activity. The three mobile entries all match a branch.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    Intent i = null;
                    if (val.settingName.equals("Change Password")) {
                        i = new Intent(getActivity(), ChangePasswordActivity.class);
                        startActivity(i);
                    } else if (val.settingName.equals("Terms & Conditions")) {
                        i = new Intent(getActivity(), TermsAndConditions.class);
                        startActivity(i);
                    } else if (val.settingName.equals("Security Information")) {
                        i = new Intent(getActivity(), SecurityActivity.class);
                        startActivity(i);
                    } else if ( val.settingName.equals("Setup Tutorial")) {
                        i = new Intent(getActivity(), SetupActivity.class);
                        startActivity(i);
                    } else if ( val.settingName.equals("Card Reader Setup")) {
                        i = new Intent(getActivity(), CardReaderSetupActivity.class);
                        startActivity(i);
                    } else if ( val.settingName.equals("Printer Setup")) {
                        i = new Intent(getActivity(), PrinterSetupActivity.class);
                        startActivity(i);
                    } else {
                        new DaoConfig().putValB("UserInit", false, getDatabase());
                        i = new Intent(getActivity(), LoginActivity.class);
                        startActivity(i);
                        getActivity().finish();
                    }

                }
            });

            return view;
        }
    }
}
