/*
 * Base activity whose helpers the app's screens share: lookups of intent extras that return null
 * instead of failing, access to the database, API and app type held by the PDQuteAppCommon
 * application object, launchers that always go through startActivityForResult, and view helpers
 * that find a view by id and quietly do nothing when it is absent. Theming runs through initStyle,
 * which loads the primary, alpha and secondary colours from the config table into fields and then
 * walks the view tree, where changeBackground and check_border restyle each view according to its
 * string tag. initStyle reads the views present at call time, so it belongs after setContentView.
 */
package com.ralmerel.pdqute;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmerel.pdqute.db.DaoConfig;

public class AppCompatActivityExt extends AppCompatActivity {

    /**
     * Extra key that startActivityLeftSide sets to true on the intent it launches.
     */
    public static final String SLIDE_LEFT = "slideLeft";
    /**
     * Extra key set to true only by startActivityForResultNoEffect; the startActivityNoEffect
     * overloads do not add it.
     */
    public static final String SLIDE_NO_EFFECT = "noEffect";

    private PDQuteApi mApi;
    /**
     * Filled on the first showProgress call; while the layout has no R.id.progress view it stays
     * null and the lookup is repeated on every call.
     */
    private RelativeLayout mProgressBar;
    /**
     * Colours loaded by initStyle from the config table; they are null before initStyle runs or
     * when the config has no value for a key.
     */
    private Integer mPrimaryColor;
    private Integer mPrimaryColorAlpha;
    private Integer mSecondaryColor;
    private String mLogo;

    public void showProgress(final boolean show, float percentage){

    }

    public void showProgress(final boolean show) {
        if(mProgressBar==null){
            mProgressBar = (RelativeLayout) findViewById(R.id.progress);
        }
        if(mProgressBar!=null) {
            if (show) {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }else {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    public boolean usesTaximeter(){
        // Reads the uses_taximeter flag from the config table through the application's database,
        // passing false as the fallback value.
        return new DaoConfig().getValBDefaultValue("uses_taximeter",getDb(),false);
    }

    public Bundle getExtras(){
        Bundle b = null;
        Intent i = getIntent();
        if(i!=null){
            b = i.getExtras();
        }
        return b;
    }

    /**
     * Returns null when there is no intent, the intent has no extras, or no string is stored under
     * key.
     */
    public String getExtrasS(String key){
        String r = null;
        Intent i = getIntent();
        if(i!=null){
            Bundle b = i.getExtras();
            if(b!=null){
                r = b.getString(key);
            }
        }
        return r;
    }

    /**
     * Bundle.getInt gives 0 for a missing key, so null only means no intent or no extras; a result
     * of 0 may be a stored zero or an absent key.
     */
    public Integer getExtrasI(String key){
        Integer r = null;
        Intent i = getIntent();
        if(i!=null){
            Bundle b = i.getExtras();
            if(b!=null){
                r = b.getInt(key);
            }
        }
        return r;
    }

    /**
     * Same rule as getExtrasI: a missing key yields 0L, and null means there were no extras.
     */
    public Long getExtrasL(String key){
        Long r = null;
        Intent i = getIntent();
        if(i!=null){
            Bundle b = i.getExtras();
            if(b!=null){
                r = b.getLong(key);
            }
        }
        return r;
    }

    /**
     * T is inferred from the caller's target type and the cast is unchecked, so a Parcelable of
     * another class fails with ClassCastException where the result is assigned.
     */
    public <T> T getExtrasT(String key){
        T r = null;
        Intent i = getIntent();
        if(i!=null){
            Bundle b = i.getExtras();
            if(b!=null){
                r = b.getParcelable(key);
            }
        }
        return r;
    }

    /**
     * Database owned by the application object; the cast expects the application to be a
     * PDQuteAppCommon and throws ClassCastException otherwise. getType and getApi use the same
     * lookup.
     */
    public SQLiteDatabase getDb(){
        SQLiteDatabase db = null;
        PDQuteAppCommon a = (PDQuteAppCommon)this.getApplication();
        if(a!=null){
            db = a.getDb();
        }
        return db;
    }
    public PDQuteAppCommon.APP_TYPE getType(){
        PDQuteAppCommon.APP_TYPE r = null;
        PDQuteAppCommon a = (PDQuteAppCommon)this.getApplication();
        if(a!=null){
            r = a.getType();
        }
        return r;
    }

    public PDQuteApi getApi(){
        PDQuteApi r = null;
        PDQuteAppCommon a = (PDQuteAppCommon)this.getApplication();
        if(a!=null){
            r = a.getApi();
        }
        return r;
    }


    /**
     * Each launcher goes through startActivityForResult, with request code 3000 unless the caller
     * passes one, so the started screen's result comes back to onActivityResult.
     */
    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if(bundle!=null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent,3000);
    }

    public void startActivityNoEffect(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if(bundle!=null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent,3000);
    }
    public void startActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivityForResult(intent,3000);
    }

    public void startActivityNoEffect(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivityForResult(intent,3000);
    }

    public void startActivityLeftSide(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.putExtra(SLIDE_LEFT,true);
        startActivityForResult(intent,3000);
    }

    public void startActivityLeftSide(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if(bundle!=null) {
            intent.putExtras(bundle);
        }
        // Put after the bundle is copied, so the flag wins over any slideLeft value the bundle
        // carries.
        intent.putExtra(SLIDE_LEFT,true);
        startActivityForResult(intent,3000);
    }

    /**
     * resultCode is handed over as the request code, which onActivityResult receives back; the
     * result code itself is set by the started activity.
     */
    public void startActivityForResult(Class<?> cls, int resultCode,Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if(bundle!=null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent,resultCode);
    }

    public void startActivityForResult(Class<?> cls, int resultCode) {
        Intent intent = new Intent(this, cls);
        startActivityForResult(intent,resultCode);
    }

    public void startActivityForResultNoEffect(Class<?> cls, int resultCode) {
        Intent intent = new Intent(this, cls);
        intent.putExtra(SLIDE_NO_EFFECT,true);
        startActivityForResult(intent,resultCode);
    }

    public void  styleFont(){
        ViewGroup g = (ViewGroup) getWindow().getDecorView().getRootView();
    }


    /**
     * GONE drops the view from layout so its neighbours close the gap; setVisibilityInv and
     * setInvisibility use INVISIBLE, which keeps the space. A missing id is ignored.
     */
    public void setVisibility(final int id, boolean visible){
        View v = findViewById(id);
        if(v!=null){
            if(visible){
                v.setVisibility(View.VISIBLE);
            }else{
                v.setVisibility(View.GONE);
            }
        }
    }

    public void setVisibilityInv(final int id, boolean visible){
        View v = findViewById(id);
        if(v!=null){
            if(visible){
                v.setVisibility(View.VISIBLE);
            }else{
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setInvisibility(final int id, boolean visible){
        View v = findViewById(id);
        if(v!=null){
            if(visible){
                v.setVisibility(View.VISIBLE);
            }else{
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setVisibility(View v, boolean visible){
        if(v!=null) {
            if (visible) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }
    public TextView getTextView(final int textViewId){
        // The cast throws ClassCastException when the id belongs to a view that is not a TextView;
        // a missing id gives null.
        TextView t = (TextView) findViewById(textViewId);
        return t;
    }

    public void setTextView(final int textViewId, String value){
        TextView t = getTextView(textViewId);
        if(t!=null ){
            t.setText(value);
        }
    }

    public void setTextViewColor(final int textViewId, int color){
        TextView t = getTextView(textViewId);
        if(t!=null ){
            t.setTextColor(color);
        }
    }

    public void setTextViewBackgroundColor(final int textViewId, int color){
        TextView t = getTextView(textViewId);
        if(t!=null ){
            t.setBackgroundColor(color);
        }
    }

    /**
     * Hides the view with GONE when value is null or empty. Setting text never makes it visible
     * again, so a view hidden by an earlier empty value stays hidden.
     */
    public void setTextViewOrHide(final int textViewId, String value){
        TextView t = getTextView(textViewId);
        if(t!=null && !TextUtils.isEmpty(value)){
            t.setText(value);
        }else{
            setVisibility(t,false);
        }
    }

    public TextView setTextViewOnClick(final int textViewId, View.OnClickListener onClickListener){
        TextView t = (TextView) findViewById(textViewId);
        if(t!=null && onClickListener!=null){
            t.setOnClickListener(onClickListener);
        }
        return t;
    }
    public EditText getEditText(final int editTextId){
        EditText et = (EditText) findViewById(editTextId);
        return et;
    }

    public Button setButtonOnClick(final int buttonId, View.OnClickListener onClickListener){
        Button b = (Button) findViewById(buttonId);
        if(b!=null && onClickListener!=null){
            b.setOnClickListener(onClickListener);
        }
        return b;
    }

    public Button setButtonBackground(final int buttonId, int resourceId){
        Button b = (Button) findViewById(buttonId);
        if(b!=null ){
            b.setBackgroundResource(resourceId);
        }
        return b;
    }

    public View setOnClick(final int viewId, View.OnClickListener onClickListener){
        View v = findViewById(viewId);
        if(v!=null && onClickListener!=null){
            // Marks the view clickable, which changeBackground checks to decide whether a
            // non-TextView leaf may take the btn background, so call this before initStyle.
            v.setClickable(true);
            v.setOnClickListener(onClickListener);
        }
        return v;
    }

    public LinearLayout getLinearLayout(final int id, View.OnClickListener onClickListener){
        LinearLayout l = (LinearLayout) findViewById(id);
        if(l!=null && onClickListener!=null){
            l.setOnClickListener(onClickListener);
        }
        return l;
    }
    public RelativeLayout getRelativeLayout(final int id, View.OnClickListener onClickListener){
        RelativeLayout l = (RelativeLayout) findViewById(id);
        if(l!=null && onClickListener!=null){
            l.setOnClickListener(onClickListener);
        }
        return l;
    }

    public boolean setRadioButton(final int buttonId, boolean checked){
        RadioButton b = (RadioButton) findViewById(buttonId);
        if(b!=null){
            b.setChecked(checked);
            return true;
        }else{
            return false;
        }
    }

    public boolean getRadioButton(int buttonId){
        boolean checked = false;
        RadioButton b = (RadioButton) findViewById(buttonId);
        if(b!=null){
            checked = b.isChecked();
        }
        return checked;
    }

    /**
     * Returns -1 both when the group is missing and when no button in it is checked, since
     * getCheckedRadioButtonId also reports -1 for no selection.
     */
    public int getRadioButtonSelected(final int radioGroupId){
        int checked = -1;
        RadioGroup g = (RadioGroup) findViewById(radioGroupId);
        if(g!=null){
            checked = g.getCheckedRadioButtonId();
        }
        return checked;
    }


    public boolean setSeekBar(final int id, int max, int current,  SeekBar.OnSeekBarChangeListener onSeekBarChangeListener){
        SeekBar s = (SeekBar) findViewById(id);
        if(s!=null){
            // Max is set before progress because SeekBar clamps progress to the current max; with
            // the old max of 100, setting 150 first would be cut to 100.
            s.setMax(max);
            s.setProgress(current);
            if(onSeekBarChangeListener!=null) {
                s.setOnSeekBarChangeListener(onSeekBarChangeListener);
            }
            return true;
        }else{
            return false;
        }
    }

    public boolean getCheckBox(int buttonId){
        boolean checked = false;
        CheckBox b = (CheckBox) findViewById(buttonId);
        if(b!=null){
            checked = b.isChecked();
        }
        return checked;
    }

    public boolean setCheckBox(final int checkBoxId, boolean checked){
        CheckBox b = (CheckBox) findViewById(checkBoxId);
        if(b!=null){
            b.setChecked(checked);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns false only when no view has that id.
     */
    public boolean setEnabled(final int id, boolean enabled){
        View v = findViewById(id);
        if(v!=null){
            v.setEnabled(enabled);
            return true;
        }else{
            return false;
        }
    }

    public void startService(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if(bundle!=null) {
            intent.putExtras(bundle);
        }
        startService(intent);
    }

    public void setBgColor(final int layoutID,int color){
        View v = null;
        v = findViewById(layoutID);
        if(v!=null){
            v.setBackgroundColor(color);
        }
    }

    /**
     * Re-reads all colours from the config table and restyles the whole window, so config changes
     * made since the last call take effect.
     */
    public void updateStyle(){
        initStyle();
    }

    public void initStyle(){
        ViewGroup g = (ViewGroup) getWindow().getDecorView().getRootView();
        if(g!=null){

            DaoConfig config = new DaoConfig();
            mPrimaryColor = config.getValInt("primary_color",getDb());
            mPrimaryColorAlpha = config.getValInt("primary_color_alpha",getDb());
            mSecondaryColor = config.getValInt("secondary_color",getDb());

            // secondary colour is the primary colour darkened to 80%
            if(mPrimaryColor!=null) {
                // A stored primary colour replaces the stored secondary_color. Example: primary
                // 0xFF6496C8 gives red 80, green 120, blue 160, with alpha forced to 255.
                int b = (int) (Color.blue(mPrimaryColor) * 0.8f);
                int r = (int) (Color.red(mPrimaryColor) * 0.8f);
                int gr = (int) (Color.green(mPrimaryColor) * 0.8f);
                mSecondaryColor = Color.argb(255, r, gr, b);
            }

            // Starts at depth 0 from the decor root, so the walk also covers views of the window
            // decor, not only the content layout.
            changeBackground(g, 0);
        }
    }
    /**
     * Same colour loading, but restyling only the subtree of viewGroupId; nothing happens when
     * that id is missing.
     */
    public void initStyle(int viewGroupId){
        ViewGroup g = (ViewGroup) findViewById(viewGroupId);
        if(g!=null){

            DaoConfig config = new DaoConfig();
            mPrimaryColor = config.getValInt("primary_color",getDb());
            mPrimaryColorAlpha = config.getValInt("primary_color_alpha",getDb());
            mSecondaryColor = config.getValInt("secondary_color",getDb());

            // secondary colour is the primary colour darkened to 80%
            if(mPrimaryColor!=null) {
                int b = (int) (Color.blue(mPrimaryColor) * 0.8f);
                int r = (int) (Color.red(mPrimaryColor) * 0.8f);
                int gr = (int) (Color.green(mPrimaryColor) * 0.8f);
                mSecondaryColor = Color.argb(255, r, gr, b);
            }

            // Uses changeBackground1 for the first level only; nested groups are handed back to
            // changeBackground.
            changeBackground1(g, 0);
        }
    }

    /**
     * Walks the children of g depth-first. Each ViewGroup gets its own tag style from check_border
     * before its children are visited; TextView leaves can only have their text recoloured; other
     * leaves get check_border and, when clickable and tagged btn, a rounded background in the
     * primary and secondary colours.
     */
    public void changeBackground(ViewGroup g, int level){
        // Depth is capped: the call at level 19 still styles its children, but the recursive call
        // it makes with level 20 returns at once, so views nested deeper keep their layout styles.
        if(g!=null && level<20) {
            for(int i = 0;i<g.getChildCount();i++){
                View v = g.getChildAt(i);
                if(v!=null){
                    if(v instanceof ViewGroup){
                        check_border(v);
                        changeBackground((ViewGroup) v,level+1);
                    } else if(v instanceof TextView){
                        Object o1 = v.getTag();
                        if(mPrimaryColor!=null && o1!=null && o1 instanceof String && ((String)o1).equalsIgnoreCase("text")){
                            ((TextView)v).setTextColor(mPrimaryColor);
                        }
                    }else{
                        if(v.isClickable()) {
                            check_border(v);
                            Object o = v.getTag();
                            // Tags are matched ignoring case, so Btn and BTN also apply.
                            if(o!=null && o instanceof String && ((String)o).equalsIgnoreCase("btn")){
                                if(mPrimaryColor!=null && mSecondaryColor!=null) {
                                    // Both colours must be set; Utils builds the drawable from the
                                    // rounded_corners_default_colour resource, and a null result
                                    // leaves the old background.
                                    Drawable d = Utils.changeBgColor(this, R.drawable.rounded_corners_default_colour, mPrimaryColor, mSecondaryColor);
                                    if (d != null) {
                                        v.setBackground(d);
                                    }
                                }
                            }
                        }else {
                            check_border(v);
                        }
                    }
                }
            }
        }
    }

    /**
     * Differs from changeBackground only at the level it is called for: there leaves are tested
     * against AppCompatTextView instead of TextView.
     */
    public void changeBackground1(ViewGroup g, int level){
        if(g!=null && level<20) {
            for(int i = 0;i<g.getChildCount();i++){
                View v = g.getChildAt(i);
                if(v!=null){
                    if(v instanceof ViewGroup){
                        check_border(v);
                        changeBackground((ViewGroup) v,level+1);
                    } else if(v instanceof AppCompatTextView){
                        Object o1 = v.getTag();
                        if(mPrimaryColor!=null && o1!=null && o1 instanceof String && ((String)o1).equalsIgnoreCase("text")){
                            ((TextView)v).setTextColor(mPrimaryColor);
                        }
                    }else{
                        if(v.isClickable()) {
                            check_border(v);
                            Object o = v.getTag();
                            if(o!=null && o instanceof String && ((String)o).equalsIgnoreCase("btn")){
                                if(mPrimaryColor!=null && mSecondaryColor!=null) {
                                    Drawable d = Utils.changeBgColor(this, R.drawable.rounded_corners_default_colour, mPrimaryColor, mSecondaryColor);
                                    if (d != null) {
                                        v.setBackground(d);
                                    }
                                }
                            }
                        }else {
                            check_border(v);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a style chosen by the view's whole tag string: border and border_r draw a border in
     * the primary colour, round_left passes both the alpha and primary colours to
     * Utils.changeSolid, round uses the primary colour and round_alpha the alpha colour. The last
     * three run only when the alpha colour is set. Other tags, and a null drawable from Utils,
     * leave the background as it was.
     */
    public void check_border(View v){
        Object o = v.getTag();
        if(o!=null && o instanceof String && !TextUtils.isEmpty((String)o)){
            String tag = ((String)o);
            if(tag.equalsIgnoreCase("border")){
                if(mPrimaryColor!=null) {
                    Drawable d = Utils.changeBorder(this, R.drawable.default_border, mPrimaryColor);
                    if (d != null) {
                        v.setBackground(d);
                    }
                }
            }else if(tag.equalsIgnoreCase("border_r")){
                if(mPrimaryColor!=null) {
                    Drawable d = Utils.changeBorder(this, R.drawable.default_border_rounded, mPrimaryColor);
                    if (d != null) {
                        v.setBackground(d);
                    }
                }
            }else if(tag.equalsIgnoreCase("round_left")){
                if(mPrimaryColorAlpha!=null) {
                    Drawable d = Utils.changeSolid(this, R.drawable.default_rounded_left, mPrimaryColorAlpha, mPrimaryColor);
                    if (d != null) {
                        v.setBackground(d);
                    }
                }
            }else if(tag.equalsIgnoreCase("round")){
                if(mPrimaryColorAlpha!=null) {
                    Drawable d = Utils.changeRounded(this, R.drawable.default_rounded, mPrimaryColor);
                    if (d != null) {
                        v.setBackground(d);
                    }
                }
            }else if(tag.equalsIgnoreCase("round_alpha")){
                if(mPrimaryColorAlpha!=null) {
                    Drawable d = Utils.changeRounded(this, R.drawable.default_rounded, mPrimaryColorAlpha);
                    if (d != null) {
                        v.setBackground(d);
                    }
                }
            }
        }
    }
}
