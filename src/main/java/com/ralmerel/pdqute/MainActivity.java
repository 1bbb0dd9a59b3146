/*
 * Hosts the app's main screen: a bottom bar of five tab buttons, each of which swaps a root
 * fragment in the shared container, with the chosen page kept in mCurrentPage and saved across
 * recreation. On API 23 and later every resume first goes through checkPermission and
 * onRequestPermissionsResult, and onResumeExt runs only once all four permissions are granted.
 * onResumeExt gates startup on Bluetooth when the stored device_type is 1, then applies branding
 * colours and the logo read from DaoConfig, and starts loadData. loadBranding fetches branding in
 * the background and writes it into the same DaoConfig keys that onResumeExt reads on its next
 * run.
 */
package com.ralmerel.pdqute;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.models.Branding;
import com.ralmerel.pdqute.models.SignatureMono;
import com.ralmerel.pdqute.service.AnalyticsService;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentContainerActivity implements OnShowFragment {

    private Fragment[] fragmentArray;

    private Handler mHandler;
    /**
     * Index of the highlighted tab, 0 to 4; fragment 5 also maps to page 2. Saved under "page" and
     * restored in onCreate.
     */
    private int mCurrentPage;
    /**
     * Becomes true once the Bluetooth gate in onResumeExt has passed, and is saved under "init" so
     * a recreated activity does not run the gate again.
     */
    private boolean mInitialized;

    /**
     * Default colours used only until onResumeExt overwrites them from the config store.
     */
    private int mTextColor = Color.BLACK;
    private int mPrimaryColor = Color.WHITE;
    private int mPrimaryColorAlpha = Color.WHITE;


    /**
     * Holds a signature for whoever calls setSignature and getSignature; this class only stores
     * it.
     */
    private SignatureMono mSignature;

    /**
     * Captured once in onCreate. onClick uses it to choose between fragment 5 and fragment 2 for
     * the outlets button.
     */
    private boolean isMobile;

    private boolean initFragment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Mint.disableNetworkMonitoring();
        Mint.initAndStartSession(MainActivity.this, "YOUR_MINT_API_KEY");
        Mint.addExtraData("verze", Utils.getVersion(this));

        mInitialized = false;
        setContentView(R.layout.activity_main);
        this.mHandler = new Handler();

        // The container is set up before the first showFragment call below, because that call
        // places the root fragment in R.id.container.
        initFragmentContainer(getSupportFragmentManager(), R.id.container, savedInstanceState);

        isMobile = PDQuteAppCommon.getApplication(this).isMobile();

        this.setOnClick(R.id.dashboardBarButton, this);
        this.setOnClick(R.id.statementsBarButton, this);
        this.setOnClick(R.id.outletsBarButton, this);
        this.setOnClick(R.id.supportBarButton, this);
        this.setOnClick(R.id.moreBarButton, this);

        // On recreation no fragment is shown here; only the page and init flag come back. A
        // missing key leaves the page at 0 and the init flag false.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("page")) {
                this.mCurrentPage = savedInstanceState.getInt("page");
            }

            if (savedInstanceState.containsKey("init")) {
                this.mInitialized = savedInstanceState.getBoolean("init");
            }
        }

        // On a fresh start the dashboard, fragment 0, becomes the root.
        if (savedInstanceState == null) {
            this.mCurrentPage = 0;
            this.showFragment(0, false, null, true);
        }

        ImageView imageView = (ImageView) findViewById(R.id.middleTabImageView2);
        if (imageView != null) {
            imageView.setColorFilter(Color.parseColor("#ffffff"));
        }


        // Highlights the tab for the restored page, or page 0 on a fresh start.
        updateButtonsUI();

        AnalyticsService.sendAnalytics(MainActivity.this, this.getClass().getSimpleName(), "");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", this.mCurrentPage);
        outState.putBoolean("init", this.mInitialized);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runtime permissions must be settled first. checkPermission calls onResumeExt itself only
        // when nothing is missing; otherwise onRequestPermissionsResult calls it after the user
        // grants everything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkPermission();

        else {
            onResumeExt();
        }
    }

    /**
     * Performs the resume work once permissions are settled: the one-time Bluetooth gate, the
     * branding UI, and then loadData.
     */
    protected void onResumeExt() {

        DaoConfig daoConfig = new DaoConfig();

        // The gate repeats on every resume until it passes. With device_type 1, a missing LE
        // feature only shows a toast, and a null adapter passes straight through. Only an adapter
        // that is present but disabled blocks progress.
        if (mInitialized == false) {
            // Init
            Long device_type = daoConfig.getValI("device_type", getDatabase());
            if (device_type != null && device_type == 1) {
                // zkontrolovat Bluetooth
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Toast.makeText(this, "Bluetooth LE not supported.", Toast.LENGTH_LONG).show();
                }

                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    Utils.showQueryDialog(this, R.string.enable_bt4, R.string.warning, new OnQueryResult() {
                        @Override
                        public boolean onQueryResult(boolean result) {
                            if (result) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                MainActivity.this.startActivity(intent);
                            }

                            return false;
                        }
                    });
                    // Returning here leaves mInitialized false and skips the colours, logo and
                    // loadData. The next resume, for example on coming back from Bluetooth
                    // settings, therefore checks again.
                    return;
                }

            }

            mInitialized = true;
        }

        // Written on every resume that gets past the gate, whatever the application's isMobile
        // value is.
        daoConfig.putValB("is_mobile", true, this.getDatabase());

        ImageView imageView = (ImageView) findViewById(R.id.middleTabImageView2);

        if (imageView != null) {
            imageView.setColorFilter(Color.parseColor("#ffffff"));
        }

        // Reads isMobile from the application again here, unlike the isMobile field, which keeps
        // the value captured in onCreate.
        if (PDQuteAppCommon.getApplication(this).isMobile()) {
            this.setTextView(R.id.middletabText, "Payment");
            findViewById(R.id.middleTabImageView1).setVisibility(View.GONE);
            findViewById(R.id.middleTabImageView2).setVisibility(View.VISIBLE);

        } else {
            this.setTextView(R.id.middletabText, "Outlets");
            findViewById(R.id.middleTabImageView1).setVisibility(View.VISIBLE);
            findViewById(R.id.middleTabImageView2).setVisibility(View.GONE);
        }


        // These keys are written by loadBranding. Branding it fetches therefore shows up only on a
        // later onResumeExt.
        this.mPrimaryColor = daoConfig.getValInt("primary_color", this.getDatabase());
        this.mPrimaryColorAlpha = daoConfig.getValInt("primary_color_alpha", this.getDatabase());
        this.mTextColor = daoConfig.getValInt("body_color", this.getDatabase());

        setBgColor(R.id.top_bar, this.mPrimaryColor);
        setBgColor(R.id.bottom_bar, this.mPrimaryColor);

        String logo_top_bar_url = daoConfig.getValS("logo_top_bar_url", this.getDatabase());
        // A null or empty URL leaves the current logo image untouched.
        if (!TextUtils.isEmpty(logo_top_bar_url)) {
            ImageView logo = (ImageView) findViewById(R.id.logo);
            if (logo != null) {
                Glide.with(this).load(logo_top_bar_url).into(logo);
            }
        }

        loadData();
    }

    /**
     * Runs the branding request off the main thread through Tasks, bound to this activity. On
     * success with status true, it stores colours, logo URLs and support contacts in DaoConfig.
     * With status false it shows the server message, if there is one. It does not repaint the bars
     * itself.
     */
    public void loadBranding(final OnQueryResult onQueryResult) {
        showProgress(true);

        Tasks.executeInBackground(MainActivity.this, new BackgroundWork<Branding>() {
            @Override
            public Branding doInBackground() throws Exception {
                return PDQuteAppCommon.getApplication(MainActivity.this).getApi().getBranding();
            }
        }, new Completion<Branding>() {
            @Override
            public void onSuccess(Context context, Branding result) {
                showProgress(false);
                if (result != null) {
                    if (result.getStatus()) {
                        DaoConfig daoConfig = new DaoConfig();
                        daoConfig.putValI("primary_color", result.getPrimary_colour(), MainActivity.this.getDatabase());
                        daoConfig.putValI("primary_color_alpha", result.getPrimary_colour_alpha(), MainActivity.this.getDatabase());
                        daoConfig.putValI("secondary_color", result.getSecondary_colour(), MainActivity.this.getDatabase());
                        daoConfig.putValI("secondary_color_alpha", result.getSecondary_colour_alpha(), MainActivity.this.getDatabase());
                        daoConfig.putValI("body_color", result.getBody_colour(), MainActivity.this.getDatabase());

                        daoConfig.putValS("logo_url", result.getLogo(), MainActivity.this.getDatabase());
                        daoConfig.putValS("logo_top_bar_url", result.getTop_bar_logo(), MainActivity.this.getDatabase());

                        daoConfig.putValS("support_phone", result.support_phone_number, MainActivity.this.getDatabase());
                        daoConfig.putValS("support_email", result.support_email_address, MainActivity.this.getDatabase());

                        daoConfig.putValS("support_web", result.support_website, MainActivity.this.getDatabase());
                    }
                    else {
                        if (!TextUtils.isEmpty(result.getMessage())) {
                            Utils.showMessageDialog(MainActivity.this, result.getMessage(), R.string.warning, null);
                        }
                    }
                }

                // The callback receives true for any completed request, even when the result is
                // null or its status is false. Only onError reports false.
                if (onQueryResult != null) {
                    onQueryResult.onQueryResult(true);
                }

            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                Utils.showMessageDialog(MainActivity.this, e.getMessage(), R.string.warning, null);
                if (onQueryResult != null) {
                    onQueryResult.onQueryResult(false);
                }
            }
        });
    }

    /**
     * Shows the spinner while the background step obtains the API object from the application. A
     * dialog appears only when the result is non-null, its status is false and its message is
     * non-empty, or when the background step throws.
     */
    public void loadData() {
        showProgress(true);

        Tasks.executeInBackground(MainActivity.this, new BackgroundWork<Branding>() {
            @Override
            public Branding doInBackground() throws Exception {
                PDQuteAppCommon.getApplication(MainActivity.this).getApi();

                return null;
            }
        }, new Completion<Branding>() {
            @Override
            public void onSuccess(Context context, Branding result) {
                showProgress(false);
                if (result != null && result.getStatus() == false && !TextUtils.isEmpty(result.getMessage())) {
                    Utils.showMessageDialog(MainActivity.this, result.getMessage(), R.string.warning, null);
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                Utils.showMessageDialog(MainActivity.this, e.getMessage(), R.string.warning, null);
            }
        });
    }

    /**
     * Does nothing if the current layout has no progress_main view, so it can be called from
     * either completion path.
     */
    public void showProgress(boolean show) {
        View view;
        view = findViewById(R.id.progress_main);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * getFragmentInstance builds the fragment for fNo with the given arguments. top replaces the
     * root fragment, and false pushes the fragment with goTo so back returns to the previous one.
     */
    public void showFragment(int fNo, boolean set, Bundle data, boolean top) {

        FragmentExt3 fragment = getFragmentInstance(fNo, data);
        if (top) {
            setRootFragment(fragment);
        }
        else {
            goTo(fragment);
        }
    }

    /**
     * Each tab button sets mCurrentPage and shows its fragment as the new root before
     * updateButtonsUI runs, so the highlight always matches the page. The outlets button maps to
     * page 2 but shows fragment 5 when isMobile is true.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dashboardBarButton) {
            this.showFragment(0, true, null, true);
            this.mCurrentPage = 0;
            this.updateButtonsUI();

        } else if (id == R.id.statementsBarButton) {
            this.showFragment(1, true, null, true);
            this.mCurrentPage = 1;
            this.updateButtonsUI();

        } else if (id == R.id.outletsBarButton) {
            this.mCurrentPage = 2;

            if (isMobile) {
                this.showFragment(5, true, null, true);
            }
            else {
                this.showFragment(2, true, null, true);
            }



            this.updateButtonsUI();

        } else if (id == R.id.supportBarButton) {
            this.mCurrentPage = 3;
            this.showFragment(3, true, null, true);
            this.updateButtonsUI();

        } else if (id == R.id.moreBarButton) {
            this.mCurrentPage = 4;
            this.showFragment(4, true, null, true);
            this.updateButtonsUI();
        }
    }

    /**
     * Exactly one of clona1 to clona5 is visible for pages 0 to 4. Any other value of mCurrentPage
     * would hide all five.
     */
    public void updateButtonsUI() {
        if (this.mCurrentPage == 0) {
            this.setVisibility(R.id.clona1, true);
        } else {
            this.setVisibility(R.id.clona1, false);
        }

        if (this.mCurrentPage == 1) {
            this.setVisibility(R.id.clona2, true);
        } else {
            this.setVisibility(R.id.clona2, false);
        }

        if (this.mCurrentPage == 2) {
            this.setVisibility(R.id.clona3, true);
        } else {
            this.setVisibility(R.id.clona3, false);
        }

        if (this.mCurrentPage == 3) {
            this.setVisibility(R.id.clona4, true);
        } else {
            this.setVisibility(R.id.clona4, false);
        }

        if (this.mCurrentPage == 4) {
            this.setVisibility(R.id.clona5, true);
        } else {
            this.setVisibility(R.id.clona5, false);
        }
    }

    /**
     * Fragments ask for navigation through this method. Numbers 0 to 5 set the tab page and
     * replace the root. Any other number, for example 7, is pushed with goTo and leaves
     * mCurrentPage and the highlight unchanged. The caller's top argument is replaced by root.
     */
    @Override
    public void onShowFragment(int number, boolean set, Bundle data, boolean top) {
        // Tab pages always become the root fragment, others are pushed
        boolean root = true;
        switch (number) {
            case 0:
                this.mCurrentPage = 0;
                break;

            case 1:
                this.mCurrentPage = 1;
                break;

            case 2:
            case 5:
                this.mCurrentPage = 2;
                break;

            case 3:
                this.mCurrentPage = 3;
                break;

            case 4:
                this.mCurrentPage = 4;
                break;

            default:
                root = false;
                break;
        }

        this.showFragment(number, set, data, root);
        this.updateButtonsUI();
    }

    public void setSignature(SignatureMono signature) {
        this.mSignature = signature;
    }

    public SignatureMono getSignature() {
        return this.mSignature;
    }

    /**
     * Returns the application's type, or null when getApplication returns null.
     */
    public PDQuteAppCommon.APP_TYPE getType() {
        this.getApplication();
        PDQuteAppCommon app = (PDQuteAppCommon) this.getApplication();
        if (app != null) {
            return app.getType();
        }
        return null;
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final static int REQ_PERMISSION = 22;

    /**
     * Adds the permission to the list only when it is not yet granted. Returns false only in that
     * case, and only when no rationale should be shown. A granted permission returns true and is
     * not added.
     */
    @TargetApi(23)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Collects the missing permissions among the four. permissionsNeeded gets a label for each one
     * where addPermission returned false. If labels exist, a dialog joins them, for example "You
     * need to grant access to Call phone, Write storage". OK then requests the whole missing list,
     * and Cancel leaves onResumeExt unrun until the next resume. Missing permissions without
     * labels are requested directly.
     */
    @TargetApi(23)
    public void checkPermission() {

        List<String> permissionsNeeded = new ArrayList<String>();

        final List<String> permissionsList = new ArrayList();
        if (!addPermission(permissionsList, Manifest.permission.CALL_PHONE))
            permissionsNeeded.add("Call phone");
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("Check phone state");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write storage");
        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read storage");

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                String message = "You need to grant access to " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                        REQ_PERMISSION);
                            }
                        });
                return;
            }
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQ_PERMISSION);
            return;
        }

        onResumeExt();
    }

    /**
     * The map starts with all four permissions marked granted, so any permission absent from the
     * result arrays counts as granted. With empty arrays, onResumeExt runs. One denial among the
     * four shows a toast and finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION:
                {
                    Map<String, Integer> perms = new HashMap<String, Integer>();
                    // Initial
                    perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                    // Fill with results
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if (perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // All Permissions Granted
                        onResumeExt();
                    } else {
                        // Permission Denied
                        Toast.makeText(MainActivity.this, "Some Permission is Denied", Toast.LENGTH_LONG)
                                .show();
                        finish();
                    }
                }
                break;
            default:
                break;
        }
        // Forwarded to the superclass for every request code, including the one handled above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onGoBack() {

    }


}
