/*
 * Screen for changing the account password. onCreate colours the confirm button, title and three
 * labels from the config table through LoginActivity helpers, wires the confirm click, then lets
 * initStyle apply tag-driven styles; onResume recolours the title, top bar and labels and loads
 * the top-bar logo. A confirm click validates the three fields and passes them to changePwd, which
 * calls the API on a background task, shows progress meanwhile and closes the screen when the
 * reply reports success.
 */
package com.ralmerel.pdqute;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.models.Reply;
import com.ralmerel.pdqute.service.AnalyticsService;

public class ChangePasswordActivity extends AppCompatActivityExt implements View.OnClickListener {

    /**
     * These int fields are separate from the base class's private colour fields that initStyle
     * fills; onResume reloads them from the config table.
     */
    private int mLV_Row_AlternateColor = 0, mTextColor = Color.BLACK, mPrimaryColor = Color.BLACK, mPrimaryColorAlpha = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        DaoConfig config = new DaoConfig();
        long primaryColor = config.getValI("primary_color",getDb());
        long primaryColorAlpha = config.getValI("primary_color_alpha",getDb());

        Button b2 = (Button) findViewById(R.id.confirm);
        // The (int) casts keep the low 32 bits of the stored value, which hold the full ARGB
        // colour.
        LoginActivity.setButtonBgColor(ChangePasswordActivity.this,b2,R.drawable.rounded_corners_default_colour,(int)primaryColor);

        TextView title = (TextView)findViewById(R.id.title);
        if(title!=null) {
            title.setTextColor((int) primaryColor);
        }

        LoginActivity.setButtonBgColor3(ChangePasswordActivity.this,findViewById(R.id.text1),R.drawable.default_rounded_left,(int)primaryColor,(int)primaryColorAlpha);
        LoginActivity.setButtonBgColor3(ChangePasswordActivity.this,findViewById(R.id.text2),R.drawable.default_rounded_left,(int)primaryColor,(int)primaryColorAlpha);
        LoginActivity.setButtonBgColor3(ChangePasswordActivity.this,findViewById(R.id.text3),R.drawable.default_rounded_left,(int)primaryColor,(int)primaryColorAlpha);

        setOnClick(R.id.confirm,this);
        // Runs after the explicit colouring above, so a tag-based style from initStyle is applied
        // last on any view that carries one.
        initStyle();
        AnalyticsService.sendAnalytics(this, this.getClass().getSimpleName(), "");
    }
    @Override
    protected void onResume(){
        super.onResume();

        // Colours and logo are read again on every resume, so config changes made on another
        // screen show up on return.
        DaoConfig config = new DaoConfig();
        mLV_Row_AlternateColor = (int) config.getValInt("primary_color_alpha",getDb());
        mTextColor = (int) config.getValInt("body_color",getDb());
        mPrimaryColor = (int) config.getValInt("primary_color",getDb());

        setTextViewColor(R.id.title,mPrimaryColor);
        setBgColor(R.id.top_bar,mPrimaryColor);

        setTextViewColor(R.id.title,mPrimaryColor);
        String topBarLogoUrl = config.getValS("logo_top_bar_url",getDb());
        setTextViewColor(R.id.text1,mTextColor);
        setTextViewColor(R.id.text2,mTextColor);
        setTextViewColor(R.id.text3,mTextColor);

        // The logo is only requested when a URL is configured; Glide loads it asynchronously into
        // the view.
        if (!TextUtils.isEmpty(topBarLogoUrl)) {
            ImageView imageView = (ImageView) findViewById(R.id.logo);
            if (imageView != null) {
                Glide.with(this).load(topBarLogoUrl).into(imageView);
            }
        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm:{
                String oldPwd = getEditText(R.id.old_pwd).getText().toString();
                String newPwd1 = getEditText(R.id.passwd1).getText().toString();
                String newPwd2 = getEditText(R.id.passwd2).getText().toString();
                // Checks run in order and only the first failure is reported; for example old "a"
                // with new "x" and "y" gets the mismatch message.
                if(TextUtils.isEmpty(oldPwd)){
                    Utils.showMessageDialog(this,"Please enter old password.",R.string.warning,null);
                }else if(TextUtils.isEmpty(newPwd1) || TextUtils.isEmpty(newPwd2)){
                    Utils.showMessageDialog(this,"Please enter new password.",R.string.warning,null);
                }else if(!newPwd1.equals(newPwd2)){
                    Utils.showMessageDialog(this,"New passwords do not match",R.string.warning,null);
                }else{
                    changePwd(oldPwd,newPwd1);
                }
                break;
            }
        }

    }
    public void changePwd(final String old_pwd,final String new_pwd){
        // Progress is shown before the task starts and hidden in both completion callbacks, so
        // every outcome clears it.
        showProgress(true);
        Tasks.executeInBackground(this, new BackgroundWork<Reply>() {
            @Override
            public Reply doInBackground() throws Exception {
                return PDQuteAppCommon.getApplication(ChangePasswordActivity.this).getApi().change_password(old_pwd,new_pwd);
            }
        }, new Completion<Reply>() {
            @Override
            public void onSuccess(Context context, Reply result) {
                showProgress(false);
                // Success closes the screen; a failure status shows the reply's message, and a
                // null reply only hides the progress.
                if(result!=null && result.getStatus()){
                    finish();
                }else if(result!=null && !result.getStatus()){
                    Utils.showMessageDialog(ChangePasswordActivity.this,result.getMessage(),R.string.warning,null);
                }
            }
            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                // Exceptions thrown by the API call arrive here and are shown using their message
                // text.
                Utils.showMessageDialog(ChangePasswordActivity.this,e.getMessage(),R.string.warning,null);
            }
        });
    }
}
