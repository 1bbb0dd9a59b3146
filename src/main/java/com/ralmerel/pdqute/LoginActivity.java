/*
 * Shows the sign-in screen, styles it from branding values cached in a DaoConfig key-value store,
 * and signs the user in against the app's API. onCreate registers a local receiver for the
 * push-token registration result and starts RegistrationIntentService when no GCM_TOKEN is stored.
 * It then applies the cached colour, logo and support-phone values and picks the help-line labels
 * by app type. Each onResume calls startAutoLogin, which refreshes branding in the background and
 * submits the form itself when a stored email, the UserInit flag and a token all exist. runLogin
 * saves the account, receipt and statement data and opens MainActivity. Network failures during
 * the branding load can instead open MainActivity offline, limited by a login_count counter that
 * successful logins reset to zero.
 */
package com.ralmerel.pdqute;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CompoundButtonCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.db.DaoStatement;
import com.ralmerel.pdqute.models.Branding;
import com.ralmerel.pdqute.models.Login;
import com.ralmerel.pdqute.models.Reply;
import com.ralmerel.pdqute.models.Statement;
import com.ralmerel.pdqute.models.StatementDb;
import com.ralmerel.pdqute.models.Statements;
import com.ralmerel.pdqute.service.AnalyticsService;
import com.ralmerel.pdqute.service.RegistrationIntentService;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.List;

/**
 * Implementing View.OnClickListener lets onCreate send taps on the progress overlay, the login
 * button, the forgotten-password label and both call labels to the one onClick switch.
 */
public class LoginActivity extends AppCompatActivityExt implements View.OnClickListener {
    /**
     * Internal-storage file name for the receipt header image. loadBranding downloads it only when
     * the file is missing, while runLogin overwrites it on every login whose reply names an image.
     */
    public final static String HEADER_FILENAME = "header_img";
    /**
     * Internal-storage file name for the receipt footer image, handled the same way as the header
     * file by loadBranding and runLogin.
     */
    public final static String FOOTER_FILENAME = "footer_img";

    /**
     * Guards registerReceiver so that the calls from both onCreate and onResume register the
     * receiver only once. onPause unregisters the receiver and clears this flag, so the next
     * resume registers it again.
     */
    private boolean isReceiverRegistered;
    private Handler mHandler;
    private RelativeLayout mProgressBar;
    /**
     * runLogin checks this box to decide whether the email, password and token are saved for
     * auto-login. It is shown and tinted only once a primary colour is known.
     */
    private CheckBox rememberMeCheck;
    /**
     * Listens for the "registrationComplete" local broadcast. It hides the progress overlay that
     * onCreate showed when it started token registration.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Request code passed to the Play services error dialog, so a result from that dialog can be
     * told apart from other activity results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Builds the screen in a fixed order. Receivers and listeners come first, then token
     * registration, then branding from DaoConfig, and last the per-app-type help-line labels.
     * Because those labels come last, they overwrite anything the cached support phone set earlier
     * for the same views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Giving the overlay a listener makes it clickable, so while it is shown it takes the taps
        // meant for the form beneath it. onClick has no case for it, so those taps do nothing.
        findViewById(R.id.progress).setOnClickListener(this);
        findViewById(R.id.loginEnterButton).setOnClickListener(this);
        findViewById(R.id.loginForgottenPasswordLabel).setOnClickListener(this);
        // These generic listeners stay in force only when no later branch installs its own
        // listener on call0 or call1.
        findViewById(R.id.call0).setOnClickListener(this);
        findViewById(R.id.call1).setOnClickListener(this);

        rememberMeCheck = (CheckBox) findViewById(R.id.rememberMeCheckBox);

        mHandler = new Handler();

        TextView saveMessage = (TextView) findViewById(R.id.loginForgottenPasswordLabel);

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showProgress(false);
                // The flag is read with a default of false, so auto-login runs only when the
                // registration service has recorded that the token reached the server.
                boolean sentToken = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    // startAutoLoginExt submits the form at once, without reloading branding,
                    // because onResume's startAutoLogin has already loaded it.
                    startAutoLoginExt();
                }
            }
        };

        // Registering BroadcastReceiver
        registerReceiver();

        // DaoConfig reads from and writes to the database returned by getDb. Every value read here
        // was saved by an earlier loadBranding or login, so on a first launch each read comes back
        // empty or null.
        DaoConfig daoConfig = new DaoConfig();
        String GCM_TOKEN = daoConfig.getValS("GCM_TOKEN", getDb());

        // The support phone is saved by loadBranding from the branding reply. When it is present,
        // both call labels dial it.
        final String supportPhone = daoConfig.getValS("support_phone", getDb());
        if (!TextUtils.isEmpty(supportPhone)) {
            TextView call0 = (TextView) findViewById(R.id.call0);
            call0.setText("Need assistance? Call:");
            // The number is kept in the view's tag, and the listener reads it back from the
            // clicked view. A later setTag therefore changes what gets dialled without replacing
            // the listener.
            call0.setTag(supportPhone);
            call0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });
            TextView call1 = (TextView) findViewById(R.id.call1);
            call1.setText(supportPhone);
            call1.setTag(supportPhone);
            call1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });
        }

        // Because of short-circuit order, checkPlayServices runs before the token test. Its dialog
        // can therefore appear even when a token is already stored. Registration starts only when
        // Play services is available and no token is stored, and the progress overlay stays up
        // until the broadcast receiver hides it.
        if (checkPlayServices() && TextUtils.isEmpty(GCM_TOKEN)) {
            showProgress(true);
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // For this app type only the label texts change here. Whether a tap runs onClick or dials
        // the cached support phone depends on whether the support-phone branch above replaced the
        // listeners.
        if (getType() == PDQuteAppCommon.APP_TYPE.PDQUTE) {
            setTextView(R.id.call0, "Need assistance? Visit:");
            setTextView(R.id.call1, "support.vendor.example");
            setVisibility(R.id.powered, false);
        }


        // The stored colour is a Long and is null until a branding reply has been saved. The login
        // button is made visible here only when a colour exists; otherwise it keeps its layout
        // visibility until loadBranding or initOffline shows it.
        Long primary_colour = daoConfig.getValI("primary_color", getDb());

        String logoUrl = daoConfig.getValS("logo_url", getDb());

        Button login = (Button)findViewById(R.id.loginEnterButton);
        if (primary_colour != null) {
            // Recolours the fill of the rounded-corner background and sets it on the button, as
            // described at setButtonBgColor.
            setButtonBgColor(this, login, R.drawable.rounded_corners_default_colour, primary_colour.intValue());
            login.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(logoUrl)) {
            ImageView logo = (ImageView) findViewById(R.id.logoImageView);
            if (logo != null) {
                // No disk cache strategy is given here, so Glide's default caching applies.
                // loadBranding and initOffline request the same URL with DiskCacheStrategy.SOURCE.
                Glide.with(this).load(logoUrl).into(logo);
            }
        }

        if (primary_colour != null) {
            rememberMeCheck.setVisibility(View.VISIBLE);
            // A ColorStateList uses the first state set that matches the view. The empty set
            // matches every state, so it must stay last, or the checked entry would never be
            // picked. Both entries hold the same colour, so the box looks the same whether it is
            // checked or not.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            };

            int[] colors = new int[]{
                    primary_colour.intValue(),
                    primary_colour.intValue()
            };
            CompoundButtonCompat.setButtonTintList(rememberMeCheck, new ColorStateList(states, colors));
        }

        // The four branches that follow set a fixed number pair for their app types whatever
        // support phone is cached. Each one also hides the powered-by label with INVISIBLE, which
        // keeps the label's layout space.
        if (getType() == PDQuteAppCommon.APP_TYPE.WISE) {
            TextView call = (TextView) findViewById(R.id.call0);
            call.setText("Need assistance? Call:");
            // The tag holds the number without spaces, and that is what gets dialled. call1 shows
            // a spaced form for reading.
            call.setTag("08081570001");
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });
            TextView call1 = (TextView) findViewById(R.id.call1);
            call1.setText("0808 157 0002");
            call1.setTag("08081570002");
            call1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });

            TextView view = (TextView) findViewById(R.id.powered);
            if (view != null)
                view.setVisibility(View.INVISIBLE);
        } else if (getType() == PDQuteAppCommon.APP_TYPE.CARDPAY365) {
            TextView call = (TextView) findViewById(R.id.call0);
            call.setText("Need assistance? Call:");
            call.setTag("08081570001");
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });
            TextView call1 = (TextView) findViewById(R.id.call1);
            call1.setText("0808 157 0001");
            call1.setTag("08081570001");
            call1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });

            TextView view = (TextView) findViewById(R.id.powered);
            if (view != null)
                view.setVisibility(View.INVISIBLE);
        } else if (getType() == PDQuteAppCommon.APP_TYPE.CARDPAYMENT) {
            TextView call = (TextView) findViewById(R.id.call0);
            call.setText("Need assistance? Call:");
            call.setTag("08081570001");
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });
            TextView call1 = (TextView) findViewById(R.id.call1);
            call1.setText("0808 157 0001");
            call1.setTag("08081570001");
            call1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });

            TextView view = (TextView) findViewById(R.id.powered);
            if (view != null)
                view.setVisibility(View.INVISIBLE);
        } else if (getType() == PDQuteAppCommon.APP_TYPE.PLUSPAYMENT) {
            TextView call = (TextView) findViewById(R.id.call0);
            call.setText("Need assistance? Call:");
            call.setTag("08081570001");
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });
            TextView call1 = (TextView) findViewById(R.id.call1);
            call1.setText("0808 157 0001");
            call1.setTag("08081570001");
            call1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });

            TextView view = (TextView) findViewById(R.id.powered);
            if (view != null)
                view.setVisibility(View.INVISIBLE);
        } else if (getType() != PDQuteAppCommon.APP_TYPE.FAREPAY && getType() != PDQuteAppCommon.APP_TYPE.PDQUTE && TextUtils.isEmpty(supportPhone)) {
            String call_title;
            String call_number_val;
            String call_number_visual;

            // Chooses a title and number pair by type, with a default pair for every other type.
            // Each pair holds a dialled form without spaces and a shown form with spaces.
            if (getType() == PDQuteAppCommon.APP_TYPE.CIP || getType() == PDQuteAppCommon.APP_TYPE.PCI_Specialist) {
                call_title = "Need assistance? Call:";
                call_number_val = "08081570005";
                call_number_visual = "0808 157 0005";
            } else if (getType() == PDQuteAppCommon.APP_TYPE.PAYTAP) {
                call_title = "Need assistance? Call:";
                call_number_val = "02079460003";
                call_number_visual = "020 79460003";
            } else {
                call_title = "Need assistance? Call:";
                call_number_val = "08081570004";
                call_number_visual = "0808 157 0004";
            }

            TextView call = (TextView) findViewById(R.id.call0);
            call.setText(call_title);
            final String call_number = call_number_val;
            call.setTag(call_number);
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });
            TextView call1 = (TextView) findViewById(R.id.call1);
            call1.setText(call_number_visual);
            call1.setTag(call_number_val);
            call1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });

            TextView view = (TextView) findViewById(R.id.powered);
            if (view != null)
                view.setVisibility(View.INVISIBLE);
        }

        // Reports the screen under the activity's simple class name, with an empty second
        // argument.
        AnalyticsService.sendAnalytics(this, this.getClass().getSimpleName(), "");
    }

    /**
     * Checks the email field first and returns after the first empty field. At most one error is
     * therefore shown at a time, and the password is checked only once the email is filled in. If
     * a field view is missing, its value stays null and is passed to runLogin without a check.
     */
    private void loginPressed() {
        EditText emailField = (EditText) findViewById(R.id.loginEmailField);

        EditText passwordField = (EditText) findViewById(R.id.loginPasswordField);

        String email = null;
        String pwd = null;

        DaoConfig daoConfig = new DaoConfig();
        // The token is read again on every press, so a token saved by the registration service
        // after onCreate is still used.
        String GCM_TOKEN = daoConfig.getValS("GCM_TOKEN", getDb());

        if (emailField != null) {
            email = emailField.getText().toString();

            if(TextUtils.isEmpty(email)) {
                emailField.setError("Enter e-mail");
                return;
            } else {
                // Clearing the error removes the warning icon left by an earlier failed attempt.
                emailField.setError(null);
            }
        }

        if (passwordField != null) {
            pwd = passwordField.getText().toString();

            if(TextUtils.isEmpty(pwd)) {
                passwordField.setError("Enter password");
                return;
            } else {
                passwordField.setError(null);
            }
        }

        runLogin(email, pwd, GCM_TOKEN);
    }

    /**
     * Opens an email-entry dialog. A confirmed address is passed to runForgotten, and cancelling
     * does nothing.
     */
    private void forgottenPasswordPressed() {
        Utils.showEmailDialog(this, getResources().getString(R.string.forgotten_password_message), R.string.forgotten_pwd_title,
                new OnDialogQueryResult() {
                    @Override
                    public boolean OnDialogResult(boolean okay, String email_addr) {
                        if (okay)
                            runForgotten(email_addr);
                        return false;
                    }
                });
    }

    /**
     * The receiver has to be registered again here because onPause always unregisters it.
     * startAutoLogin then reloads branding every time the screen comes back to the foreground, not
     * only on first launch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.getVersionExt(this);
        // register GCM registration complete receiver
        registerReceiver();

        initStyle();

        startAutoLogin(false);
    }

    /**
     * Reads the stored login values, starts the background branding load, and then fills the
     * fields at once. By the time the branding listener calls loginPressed, the fields already
     * hold the stored values.
     */
    public void startAutoLogin(boolean longDelay) {
        final DaoConfig daoConfig = new DaoConfig();
        final String email = daoConfig.getValS("UserEmail",getDb());
        final String pass = daoConfig.getValS("UserPass", getDb());
        final String GCM_TOKEN = daoConfig.getValS("GCM_TOKEN", getDb());
        final boolean isInitilized = daoConfig.getValBDefaultValue("UserInit", getDb(), false);
        loadBranding(longDelay, new OnQueryResult() {
            @Override
            public boolean onQueryResult(boolean okay) {
                // A failed load starts the whole method again with longDelay set, so loadBranding
                // waits one second before each new attempt. These retries have no count limit
                // here; they stop once the load succeeds, or once onError takes an offline path
                // that never calls this listener.
                if (!okay) {
                    // Error here
                    startAutoLogin(true);
                    return false;
                }
                initStyle();
                // Auto-login needs a stored email, the UserInit flag that runLogin sets and a
                // token. The password is not checked here, but loginPressed flags an empty
                // password field. loadBranding ignores the boolean this listener returns.
                if (!TextUtils.isEmpty(email)&&isInitilized&&!TextUtils.isEmpty(GCM_TOKEN)) {
                    initStyle();

                    if (!TextUtils.isEmpty(email) && isInitilized && !TextUtils.isEmpty(GCM_TOKEN)) {
                        loginPressed();
                    }
                    return false;
                }
                return true;
            }
        });
        // Filling the fields happens outside the listener, so it also covers the case where
        // auto-login does not apply and the user signs in by hand.
        if (!TextUtils.isEmpty(email)) {
            EditText emailField = (EditText) findViewById(R.id.loginEmailField);
            if (emailField!=null)
                emailField.setText(email);
        }
        if (!TextUtils.isEmpty(pass)) {
            EditText passwordField = (EditText) findViewById(R.id.loginPasswordField);
            if (passwordField!=null)
                passwordField.setText(pass);
        }
    }

    /**
     * Called by the registration receiver once the token has reached the server. Unlike
     * startAutoLogin it calls loginPressed straight away, without reloading branding.
     */
    public void startAutoLoginExt() {
        final DaoConfig daoConfig = new DaoConfig();
        final String email = daoConfig.getValS("UserEmail",getDb());
        final String pass = daoConfig.getValS("UserPass", getDb());
        final String GCM_TOKEN = daoConfig.getValS("GCM_TOKEN", getDb());
        final boolean isInitilized = daoConfig.getValBDefaultValue("UserInit", getDb(), false);

        // loginPressed runs before the fields below are filled, so it reads whatever the fields
        // already hold, such as the values startAutoLogin set on resume.
        if (!TextUtils.isEmpty(email)&&isInitilized&&!TextUtils.isEmpty(GCM_TOKEN)) {
            loginPressed();
        }
        if (!TextUtils.isEmpty(email)) {
            EditText emailField = (EditText) findViewById(R.id.loginEmailField);
            if (emailField != null)
                emailField.setText(email);
        }
        if (!TextUtils.isEmpty(pass)) {
            EditText passwordField = (EditText) findViewById(R.id.loginPasswordField);
            if (passwordField != null)
                passwordField.setText(pass);
        }
    }

    @Override
    protected void onPause() {
        // Unregistering while paused stops broadcasts from reaching a screen that is not in the
        // foreground. Resetting the flag lets registerReceiver register again in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;

        super.onPause();
    }

    /**
     * Fetches branding on a background thread and applies it in the completion callbacks. The
     * progress overlay shown here is hidden at the start of both onSuccess and onError. The
     * listener hears true when loading finishes or the user postpones an update, and false on
     * errors that do not take an offline path.
     */
    public void loadBranding(boolean longDelay, final OnQueryResult listener) {
        showProgress(true);
        final boolean ldelay = longDelay;
        Tasks.executeInBackground(this, new BackgroundWork<Branding>() {
            @Override
            public Branding doInBackground() throws Exception {
                // A retry from startAutoLogin sleeps for 1000 ms before calling the API again.
                if (ldelay) {
                    Thread.sleep(1000);
                }
                PDQuteApi api = PDQuteAppCommon.getApplication(LoginActivity.this).getApi();
                // An exception from runInit, getBranding or an image download aborts the work and
                // reaches onError.
                api.runInit();
                Branding branding = api.getBranding();

                DaoConfig daoConfig = new DaoConfig();
                // Receipt images are fetched only when their files are missing. Their names come
                // from keys that runLogin stores, so before the first successful login nothing is
                // downloaded.
                if (!Utils.checkFileInternal(LoginActivity.this, HEADER_FILENAME)) {
                    final String img = daoConfig.getValS("receipt_template_receipt_header_image", getDb());
                    if (!TextUtils.isEmpty(img)) {
                        byte[] imageData = api.get_binary(getApi().getImageUrl(img));
                        Utils.saveFileInternal(LoginActivity.this, imageData, HEADER_FILENAME);
                    }
                }
                if (!Utils.checkFileInternal(LoginActivity.this, FOOTER_FILENAME)) {
                    final String img = daoConfig.getValS("receipt_template_receipt_footer_image", getDb());
                    if (!TextUtils.isEmpty(img)) {
                        byte[] imageData = api.get_binary(getApi().getImageUrl(img));
                        Utils.saveFileInternal(LoginActivity.this, imageData, FOOTER_FILENAME);
                    }
                }

                // A version that fails the check gets a grace period of one day. For example, if
                // update_datetime was stored at 10:00 and this check runs at 15:30 the same day,
                // then v1 is 10:00 the next day. That leaves 18.5 hours, which go into hours_to_go
                // and mins_to_go for the update dialog. A check after 10:00 the next day throws
                // AppVersionException, which sends the flow to onError.
                if (!branding.checkAndroidVersion(LoginActivity.this)) {
                    DaoConfig config = new DaoConfig();
                    Calendar calendar = Calendar.getInstance();

                    final Long val = config.getValI("update_datetime", getDb());
                    // Both null and 0 mean no grace period has started yet. The current time is
                    // stored as its start.
                    if (val == null || val < 1) {
                        config.putValI("update_datetime", calendar.getTimeInMillis(), getDb());
                    } else {
                        calendar.setTimeInMillis(val);
                    }
                    // Calendar.DATE adds one calendar day to the start time, not a fixed number of
                    // milliseconds.
                    calendar.add(Calendar.DATE, 1);

                    long v1 = calendar.getTimeInMillis();
                    long v2 = Calendar.getInstance().getTimeInMillis();
                    if (v1 < v2) {
                        throw new AppVersionException(true);
                    } else {
                        TimeSpan timeSpan = new TimeSpan(v1 - v2);
                        branding.need_update_app = true;
                        branding.hours_to_go = timeSpan.getHour();
                        branding.mins_to_go = timeSpan.getMin();
                    }
                } else {
                    DaoConfig config = new DaoConfig();
                    // A version that passes the check resets the start time to 0. If a later
                    // version fails the check, it gets a fresh one-day grace period.
                    config.putValI("update_datetime", 0, getDb());
                }

                return branding;
            }
        }, new Completion<Branding>() {
            @Override
            public void onSuccess(Context context, Branding branding) {
                showProgress(false);
                if (branding != null) {
                    if (branding.getStatus()) {
                        DaoConfig daoConfig = new DaoConfig();
                        daoConfig.putValI("primary_color", branding.getPrimary_colour(), getDb());
                        daoConfig.putValI("primary_color_alpha", branding.getPrimary_colour_alpha(), getDb());
                        daoConfig.putValI("secondary_color", branding.getSecondary_colour(), getDb());
                        daoConfig.putValI("secondary_color_alpha", branding.getSecondary_colour_alpha(), getDb());
                        daoConfig.putValI("body_color", branding.getBody_colour(), getDb());

                        daoConfig.putValS("logo_url", branding.getLogo(), getDb());

                        daoConfig.putValS("logo_top_bar_url", branding.getTop_bar_logo(), getDb());

                        daoConfig.putValS("terms_webview", branding.terms_webview, getDb());
                        daoConfig.putValS("android_app_url", branding.android_app_url, getDb());


                        daoConfig.putValS("support_phone", branding.support_phone_number, getDb());
                        daoConfig.putValS("support_email", branding.support_email_address, getDb());
                        daoConfig.putValS("support_web", branding.support_website, getDb());

                        // The colour is read back from DaoConfig instead of the branding getter,
                        // so the same stored Long drives the live screen now and onCreate next
                        // time.
                        Long primary_colour = daoConfig.getValI("primary_color", getDb());

                        Button login = (Button)findViewById(R.id.loginEnterButton);
                        // Here the login button becomes visible even when no primary colour was
                        // saved.
                        login.setVisibility(View.VISIBLE);
                        if (primary_colour != null) {
                            setButtonBgColor(LoginActivity.this, login, R.drawable.rounded_corners_default_colour, primary_colour.intValue());
                        }

                        String logoUrl = branding.getLogo();
                        if (!TextUtils.isEmpty(logoUrl)) {
                            ImageView logo = (ImageView) findViewById(R.id.logoImageView);
                            if (logo != null) {
                                // DiskCacheStrategy.SOURCE keeps the original downloaded image on
                                // disk. initOffline loads the same URL with the same strategy.
                                Glide.with(LoginActivity.this).load(logoUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(logo);
                            }
                        }

                        // This runs after onCreate's per-type labels, so a support number from
                        // branding replaces any hard-coded number on screen.
                        if (!TextUtils.isEmpty(branding.support_phone_number)) {
                            TextView call = (TextView) findViewById(R.id.call0);
                            call.setText("Need assistance? Call:");
                            call.setTag(branding.support_phone_number);
                            call.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String phoneno = (String) v.getTag();
                                    if (!TextUtils.isEmpty(phoneno)) {
                                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                                    }
                                }
                            });

                            TextView call1 = (TextView) findViewById(R.id.call1);
                            call1.setText(branding.support_phone_number);
                            call1.setTag(branding.support_phone_number);
                            call1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String phoneno = (String) v.getTag();
                                    if (!TextUtils.isEmpty(phoneno)) {
                                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                                    }
                                }
                            });
                        }

                        if (primary_colour != null) {
                            rememberMeCheck.setVisibility(View.VISIBLE);
                            int[][] states = new int[][]{
                                    new int[]{android.R.attr.state_checked}, // checked
                                    new int[]{} // default
                            };

                            int[] colors = new int[]{
                                    primary_colour.intValue(),
                                    primary_colour.intValue()
                            };
                            CompoundButtonCompat.setButtonTintList(rememberMeCheck, new ColorStateList(states, colors));
                        }
                    } else if (!TextUtils.isEmpty(branding.getMessage())) {
                        Utils.showMessageDialog(LoginActivity.this, branding.getMessage(), R.string.warning, null);
                    }
                }

                // Checked after the status branch, so the grace-period notice appears whatever the
                // status was. The string resource writes its format specifiers with '$', which is
                // swapped for '%' before formatting. For example, a template "$d h $d m" would
                // become "%d h %d m" and read "18 h 30 m".
                if (branding.isNeed_update_app()) {
                    String message = getResources().getString(R.string.update_app_1);
                    message = message.replace("$", "%");
                    message = String.format(message, branding.getHours_to_go(), branding.getMins_to_go());
                    Utils.showUpdateDialog(LoginActivity.this, message, R.string.warning, new OnQueryResult() {
                        @Override
                        public boolean onQueryResult(boolean okay) {
                            if (okay) {
                                String package_name = getPackageName();
                                try {
                                    // The store app's market URI is tried first.
                                    // ActivityNotFoundException means no app handles that URI, and
                                    // the web page is opened instead. finish closes this screen on
                                    // both paths.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
                                    finish();
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                                    finish();
                                }
                            } else if (listener != null) {
                                listener.onQueryResult(true);
                            }
                            return false;
                        }
                    });
                } else if (listener != null) {
                    listener.onQueryResult(true);
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);

                if (e instanceof UnknownHostException || e instanceof IOException ||
                    e instanceof ServerException) {
                    DaoConfig config = new DaoConfig();
                    String GCM_TOKEN = config.getValS("GCM_TOKEN", getDb());

                    // login_count is set back to 0 by runLogin and runLoginOnBackground, so only
                    // consecutive offline entries count toward the limit.
                    int offline_login_count = config.getValIntDefaultValue("login_count", getDb(), 0);

                    if (!TextUtils.isEmpty(GCM_TOKEN)) {
                        // offline mode
                        Logger.logError("Offline login: " + offline_login_count);
                        if (offline_login_count >= 7 && offline_login_count < 10) {
                            Utils.showMessageDialog(LoginActivity.this, String.format("You have logged in offline %d out of 10 times, please make sure you login online soon to continue using the app.", offline_login_count),
                                    R.string.warning, new OnQueryResult() {
                                        @Override
                                        public boolean onQueryResult(boolean okay) {
                                            // The counter goes up only when the warning is
                                            // dismissed, just before entering offline.
                                            config.putValI("login_count", offline_login_count + 1, getDb());

                                            initOffline();

                                            return false;
                                        }
                                    });
                            return;
                        } else if (offline_login_count >= 10) {
                            // At the limit the dialog's callback does nothing, and the listener is
                            // never called, so startAutoLogin does not retry.
                            Utils.showMessageDialog(LoginActivity.this, "You have logged in offline the maximum amount of times, please connect to the internet to continue using the app.",
                                    R.string.warning,
                                    new OnQueryResult() {
                                        @Override
                                        public boolean onQueryResult(boolean okay) {
                                            return false;
                                        }
                                    });
                            return;
                        } else if (!TextUtils.isEmpty(GCM_TOKEN) && offline_login_count < 10) {
                            config.putValI("login_count", offline_login_count + 1, getDb());
                            initOffline();

                            return;
                        }
                    }
                }

                // Raised when the one-day grace period has run out. Declining the update reports
                // false, which makes startAutoLogin retry after a one-second delay.
                if (e instanceof AppVersionException) {
                    Utils.showUpdateDialog(LoginActivity.this, R.string.update_app_2, R.string.warning, new OnQueryResult() {
                        @Override
                        public boolean onQueryResult(boolean okay) {
                            if (okay) {
                                String package_name = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
                                    finish();
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                                    finish();
                                }
                            } else if (listener != null) {
                                listener.onQueryResult(false);
                            }
                            return false;
                        }
                    });
                } else {
                    // All other errors show the exception message and report failure to the
                    // listener.
                    Utils.showMessageDialog(LoginActivity.this, e.getMessage(), R.string.warning, null);
                    if (listener!=null) listener.onQueryResult(false);
                }
            }
        });
    }

    /**
     * Styles the screen from the cached branding values and opens MainActivity without contacting
     * the server. onError calls it as the offline entry path.
     */
    public void initOffline() {
        DaoConfig daoConfig = new DaoConfig();

        Long primary_colour = daoConfig.getValI("primary_color", getDb());

        Button login = (Button)findViewById(R.id.loginEnterButton);
        login.setVisibility(View.VISIBLE);
        if (primary_colour != null) {
            setButtonBgColor(LoginActivity.this, login, R.drawable.rounded_corners_default_colour, primary_colour.intValue());
        }

        daoConfig.getValS("GCM_TOKEN", getDb());

        String logoUrl = daoConfig.getValS("logo_url", getDb());
        if (!TextUtils.isEmpty(logoUrl)) {
            ImageView logo = (ImageView) findViewById(R.id.logoImageView);
            if (logo != null) {
                Glide.with(LoginActivity.this).load(logoUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(logo);
            }
        }

        final String supportPhone = daoConfig.getValS("support_phone", getDb());
        if (!TextUtils.isEmpty(supportPhone)) {
            TextView call = (TextView) findViewById(R.id.call0);
            call.setText("Need assistance? Call:");
            call.setTag(supportPhone);
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });

            TextView call1 = (TextView) findViewById(R.id.call1);
            call1.setText(supportPhone);
            call1.setTag(supportPhone);
            call1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneno = (String) v.getTag();
                    if (!TextUtils.isEmpty(phoneno)) {
                        Utils.openPhoneCall(phoneno, LoginActivity.this);
                    }
                }
            });
        }

        if (primary_colour != null) {
            rememberMeCheck.setVisibility(View.VISIBLE);
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{} // default
            };

            int[] colors = new int[]{
                    primary_colour.intValue(),
                    primary_colour.intValue()
            };
            CompoundButtonCompat.setButtonTintList(rememberMeCheck, new ColorStateList(states, colors));
        }

        // finish removes this screen from the back stack, so pressing back in MainActivity does
        // not return to the sign-in form.
        Intent queryCheckActivity = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(queryCheckActivity);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * The call labels reach this switch only when onCreate did not install listeners of their own.
     * For one app type a tap opens a website, for another it dials a fixed number, and for any
     * other type it does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginEnterButton:
                loginPressed();
                break;
            case R.id.loginForgottenPasswordLabel:
                forgottenPasswordPressed();
                break;

            case R.id.call0:
            case R.id.call1:
                if (getType() == PDQuteAppCommon.APP_TYPE.PDQUTE) {
                    Intent browse = new Intent(Intent.ACTION_VIEW);
                    browse.setData(Uri.parse("http://support.vendor.example"));
                    startActivity(browse);
                } else if (getType() == PDQuteAppCommon.APP_TYPE.FAREPAY) {
                    Utils.openPhoneCall("03069990006", LoginActivity.this);
                }
                break;
        }
    }

    /**
     * Signs in again without any UI, using the stored email, password and token. It reports false
     * at once when any of them is empty, without a network call. A false status or an exception
     * also reports false, and a true status reports true after storing the server's session
     * values.
     */
    public static void runLoginOnBackground(final Context context, final SQLiteDatabase db, final OnQueryResult listener) {
        // Login Details
        final DaoConfig daoConfig = new DaoConfig();
        final String email = daoConfig.getValS("UserEmail", db);
        final String pwd = daoConfig.getValS("UserPass", db);
        final String GCM_TOKEN = daoConfig.getValS("GCM_TOKEN", db);
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(GCM_TOKEN)) {
            Tasks.executeInBackground(context, new BackgroundWork<Login>() {
                @Override
                public Login doInBackground() throws Exception {
                    return PDQuteAppCommon.getApplication(context).getApi().login(email, pwd, GCM_TOKEN);
                }
            }, new Completion<Login>() {
                @Override
                public void onSuccess(Context context1, Login data) {
                    if (data.getStatus()) {
                        // Reset the offline login counter on successful login
                        daoConfig.putValI("login_count", 0, db);

                        daoConfig.putValS("terminal_id", data.terminal_id, db);
                        daoConfig.putValS("transaction_key", data.transaction_key, db);

                        if (!TextUtils.isEmpty(data.device_type)) {
                            Logger.logInfo("Device type: " + data.device_type);
                            // device_type arrives as text and is stored as an integer parsed with
                            // Integer.parseInt.
                            daoConfig.putValI("device_type", Integer.parseInt(data.device_type), db);
                        }
                        if (listener != null)
                            listener.onQueryResult(true);
                    } else if (listener != null) {
                        listener.onQueryResult(false);
                    }
                }

                @Override
                public void onError(Context context1, Exception e) {
                    if (listener != null)
                        listener.onQueryResult(false);
                }
            });
        } else {
            if (listener != null)
                listener.onQueryResult(false);
        }
    }

    /**
     * The background work signs in, refreshes the receipt images, pulls new statements and resets
     * the offline counter. The completion callback then saves the account data and chooses the
     * next screen.
     */
    public void runLogin(final String email, final String pwd, final String GCM_TOKEN) {
        showProgress(true);
        Tasks.executeInBackground(this, new BackgroundWork<Login>() {
            @Override
            public Login doInBackground() throws Exception {
                PDQuteApi api = PDQuteAppCommon.getApplication(LoginActivity.this).getApi();
                Login login = api.login(email, pwd, GCM_TOKEN);

                // The image files are overwritten on every login whose reply names an image. When
                // the reply names none, the existing files are kept.
                if (!TextUtils.isEmpty(login.receipt_template_receipt_header_image)) {
                    byte[] imageData = api.get_binary(getApi().getImageUrl(login.receipt_template_receipt_header_image));
                    Utils.saveFileInternal(LoginActivity.this, imageData, HEADER_FILENAME);
                }

                if (!TextUtils.isEmpty(login.receipt_template_receipt_footer_image)) {
                    byte[] imageData = api.get_binary(getApi().getImageUrl(login.receipt_template_receipt_footer_image));
                    Utils.saveFileInternal(LoginActivity.this, imageData, FOOTER_FILENAME);
                }

                DaoStatement daoStatement = new DaoStatement();
                // Requests statements using the last internal id held in the local table, and
                // stores any that come back with storeStatements.
                Statements statements = api.get_statements(daoStatement.getLastInternalId(getDb()));

                if (statements != null) {
                    List<Statement> list = statements.getStatements();
                    if (list != null && list.size() > 0) {
                        if (list != null && list.size() > 0) {
                            daoStatement.storeStatements(StatementDb.convertList(list), getDb());
                        }
                    }
                }

                // The counter is reset as soon as the server calls return without throwing, before
                // the reply's status is checked.
                new DaoConfig().putValI("login_count", 0, getDb());

                return login;
            }
        }, new Completion<Login>() {
            @Override
            public void onSuccess(Context context, Login data) {
                showProgress(false);
                // Credentials are saved only when remember-me is checked, but unchecking it does
                // not clear values saved by an earlier login. UserInit is set on every successful
                // login, and startAutoLogin needs it together with a stored email and token.
                if (data.getStatus()) {
                    DaoConfig daoConfig = new DaoConfig();
                    if (rememberMeCheck.isChecked()) {
                        daoConfig.putValS("UserEmail", email, getDb());
                        daoConfig.putValS("UserPass", pwd, getDb());
                        daoConfig.putValS("GCM_TOKEN", GCM_TOKEN, getDb());
                    }
                    daoConfig.putValB("UserInit", true, getDb());
                    daoConfig.putValS("outlet_id", data.outlet_id, getDb());
                    daoConfig.putValS("outlet_name", data.outlet_name, getDb());
                    daoConfig.putValS("terminal_id", data.terminal_id, getDb());
                    daoConfig.putValS("mis_username", data.mis_username, getDb());
                    daoConfig.putValS("transaction_key", data.transaction_key, getDb());

                    daoConfig.putValS("privacy_url", data.privacy_policy_link, getDb());

                    // uses_taximeter is set back to false on every login.
                    daoConfig.putValB("uses_taximeter", false, getDb());
                    if (!TextUtils.isEmpty(data.device_type)) {
                        Logger.logInfo("Device type: " + data.device_type);
                        daoConfig.putValI("device_type", Integer.parseInt(data.device_type), getDb());
                    }

                    // These optional fields are written only when the reply carries a value, so
                    // earlier values survive a reply without them. The unconditional writes around
                    // them store whatever the reply holds, empty or not.
                    if (!TextUtils.isEmpty(data.retailer_mid))
                        daoConfig.putValS("retailer_mid", data.retailer_mid, getDb());
                    if (!TextUtils.isEmpty(data.merchant_transaction_percentage))
                        daoConfig.putValS("merchant_transaction_percentage", data.merchant_transaction_percentage, getDb());
                    if (!TextUtils.isEmpty(data.transaction_charge_display))
                        daoConfig.putValS("transaction_charge_display", data.transaction_charge_display, getDb());
                    if (!TextUtils.isEmpty(data.transaction_charge))
                        daoConfig.putValS("transaction_charge", data.transaction_charge, getDb());

                    daoConfig.putValS("rate", data.rate, getDb());

                    daoConfig.putValS("receipt_template_receipt_header", data.receipt_template_receipt_header, getDb());
                    daoConfig.putValS("receipt_template_receipt_header_image", data.receipt_template_receipt_header_image, getDb());
                    daoConfig.putValS("receipt_template_receipt_company_name", data.receipt_template_receipt_company_name, getDb());
                    daoConfig.putValS("receipt_template_label_badge_number", data.receipt_template_label_badge_number, getDb());
                    daoConfig.putValS("receipt_template_receipt_badge_number", data.receipt_template_receipt_badge_number, getDb());
                    daoConfig.putValS("receipt_template_label_date", data.receipt_template_label_date, getDb());
                    daoConfig.putValS("receipt_template_label_time", data.receipt_template_label_time, getDb());
                    daoConfig.putValS("receipt_template_label_sale", data.receipt_template_label_sale, getDb());
                    daoConfig.putValS("receipt_template_label_tip", data.receipt_template_label_tip, getDb());
                    daoConfig.putValS("receipt_template_label_total", data.receipt_template_label_total, getDb());
                    daoConfig.putValS("receipt_template_label_card_number", data.receipt_template_label_card_number, getDb());
                    daoConfig.putValS("receipt_template_label_expiry", data.receipt_template_label_expiry, getDb());
                    daoConfig.putValS("receipt_template_receipt_footer", data.receipt_template_receipt_footer, getDb());
                    daoConfig.putValS("receipt_template_receipt_footer_image", data.receipt_template_receipt_footer_image, getDb());

                    initStyle();

                    // An agreement value of "0" opens WebActivity under request code 5000 and
                    // returns before MainActivity is started.
                    if (!TextUtils.isEmpty(data.data_agreement_privacy_policy_agree) && data.data_agreement_privacy_policy_agree.equals("0")) {
                        Intent queryCheckActivity = new Intent(LoginActivity.this, WebActivity.class);
                        startActivityForResult(queryCheckActivity, 5000);
                        return;
                    }

                    // A reply with error number "60006" and a message shows that message first.
                    // MainActivity opens only once the dialog is dismissed.
                    if (!TextUtils.isEmpty(data.getErrorNumber()) && !TextUtils.isEmpty(data.getMessage()) && data.getErrorNumber().equals("60006") && !TextUtils.isEmpty(data.getMessage())) {
                        Utils.showMessageDialog(LoginActivity.this, data.getMessage(), R.string.warning, new OnQueryResult() {
                            @Override
                            public boolean onQueryResult(boolean okay) {
                                final Intent queryCheckActivity = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(queryCheckActivity);
                                finish();
                                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                return false;
                            }
                        });
                        return;
                    }

                    final Intent queryCheckActivity = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(queryCheckActivity);
                    finish();
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                } else if (!TextUtils.isEmpty(data.getMessage())) {
                    Utils.showMessageDialog(LoginActivity.this, data.getMessage(), R.string.warning, null);
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                Utils.showMessageDialog(LoginActivity.this, e.getMessage(), R.string.warning, null);
            }
        });
    }

    /**
     * Sends a password-reset request for the given address. Only a failed status or an exception
     * produces a dialog; a successful reply just hides the progress overlay.
     */
    public void runForgotten(final String email_addr) {
        showProgress(true);
        Tasks.executeInBackground(this, new BackgroundWork<Reply>() {
            @Override
            public Reply doInBackground() throws Exception {
                PDQuteApi api = PDQuteAppCommon.getApplication(LoginActivity.this).getApi();
                return api.forgotten_password(email_addr);
            }
        }, new Completion<Reply>() {
            @Override
            public void onSuccess(Context context, Reply data) {
                showProgress(false);
                if (!data.getStatus()) {
                    if (!TextUtils.isEmpty(data.getMessage())) {
                        Utils.showMessageDialog(LoginActivity.this, data.getMessage(), R.string.warning, null);
                    }
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                Utils.showMessageDialog(LoginActivity.this, e.getMessage(), R.string.warning, null);
            }
        });
    }

    /**
     * Registering a local broadcast to receive new notification
     */
    private void registerReceiver(){
        // The receiver listens through LocalBroadcastManager, so only broadcasts sent inside this
        // app process with the action "registrationComplete" reach it.
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false. A resolvable problem gets the Play services
        // dialog; otherwise a message is shown and the activity finishes.
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Utils.showMessageDialog(LoginActivity.this, "This device is not supported.", R.string.warning, null);
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Expects a StateListDrawable resource whose first two children are LayerDrawables with a
     * GradientDrawable as their bottom layer, and sets that fill colour on both. Any other
     * drawable type leaves the button unchanged. A child that is not a LayerDrawable throws
     * ClassCastException at the cast.
     */
    public static void setButtonBgColor(Context context, Button button, int id1, int color) {
        Drawable drawable = context.getResources().getDrawable(id1);
        if (drawable instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) drawable;

            DrawableContainer.DrawableContainerState drawableContainerState =
                    (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
            Drawable[] drawableItems = drawableContainerState.getChildren();

            if (drawableItems.length > 0) {
                LayerDrawable layerDrawable = (LayerDrawable) drawableItems[0];
                Drawable item0 = layerDrawable.getDrawable(0);

                if (item0 instanceof GradientDrawable) {
                    GradientDrawable shapeDrawable = (GradientDrawable) item0;
                    shapeDrawable.setColor(color);
                }
            }
            if (drawableItems.length > 1) {
                LayerDrawable layerDrawable = (LayerDrawable) drawableItems[1];
                Drawable item0 = layerDrawable.getDrawable(0);

                if (item0 instanceof GradientDrawable) {
                    GradientDrawable shapeDrawable = (GradientDrawable) item0;
                    shapeDrawable.setColor(color);
                }
            }

            if (drawable!=null&&button!=null) {
                button.setBackground(drawable);
            }
        }
    }

    /**
     * Same layout as setButtonBgColor, but only the second state child gets the new fill. The
     * first keeps the colour from the resource.
     */
    public static void setButtonBgColor1(Context context, Button button, int id1, int color) {
        Drawable drawable = context.getResources().getDrawable(id1);
        if (drawable instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) drawable;

            DrawableContainer.DrawableContainerState drawableContainerState =
                    (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
            Drawable[] drawableItems = drawableContainerState.getChildren();

            if (drawableItems.length > 1) {
                LayerDrawable layerDrawable = (LayerDrawable) drawableItems[1];
                Drawable item0 = layerDrawable.getDrawable(0);

                if (item0 instanceof GradientDrawable) {
                    GradientDrawable shapeDrawable = (GradientDrawable) item0;
                    shapeDrawable.setColor(color);
                }
            }

            if (drawable!=null&&button!=null) {
                button.setBackground(drawable);
            }
        }
    }

    /**
     * Sets only the outline of a GradientDrawable, using the thin_line dimension truncated to
     * whole pixels, so for example 1.5 px becomes 1. Any other drawable type is set as the
     * background unchanged.
     */
    public static void setButtonBgColor2(Context context, View button, int id1, int color) {
        Drawable drawable = context.getResources().getDrawable(id1);
        if (drawable instanceof GradientDrawable) {
            final float strokeWidth = context.getResources().getDimension(R.dimen.thin_line);

            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setStroke((int)strokeWidth, color);
        }
        button.setBackground(drawable);
    }

    /**
     * Like setButtonBgColor2, but it also sets the fill, so the outline colour and the fill colour
     * can differ.
     */
    public static void setButtonBgColor3(Context context, View button, int id1, int color, int colorFill) {
        Drawable drawable = context.getResources().getDrawable(id1);
        if (drawable instanceof GradientDrawable) {
            final float strokeWidth = context.getResources().getDimension(R.dimen.thin_line);

            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setStroke((int)strokeWidth, color);
            gradientDrawable.setColor(colorFill);
        }
        button.setBackground(drawable);
    }
}
