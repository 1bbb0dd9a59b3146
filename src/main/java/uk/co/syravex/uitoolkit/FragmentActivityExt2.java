/*
 * Base activity for screens to extend, adding launch flags, keyboard handling, custom fonts and
 * view-lookup shortcuts. onCreate reads two flags, from saved state or else from the launching
 * intent; onSaveInstanceState keeps them across recreation, and finish uses the no-effect flag to
 * drop the exit animation. The startActivity* helpers put those same extras on the intents they
 * send, so a launched activity of this type picks them up in its own onCreate. Typefaces are
 * loaded lazily from assets into static fields shared by every instance and applied recursively by
 * changeFont. A subclass may register the shared broadcast receiver by action; onPause unregisters
 * it, and received extras go to onReceiveBroadcast.
 */
package uk.co.syravex.uitoolkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FragmentActivityExt2 extends FragmentActivity implements View.OnClickListener {

	private static final String 				TAG = FragmentActivityExt2.class.getName();
	
	/**
	 * True once registerReceiver(String) has run, so unRegisterReceiver only unregisters a
	 * receiver that was actually registered.
	 */
	private boolean								registerReceiver;
	
	public static final String 					SLIDE_LEFT = "slideLeft";
	public static final String 					SLIDE_NO_EFFECT = "noEffect";
	/**
	 * Static cache filled on demand by getTypeface, so each asset font is read at most once per
	 * process and reused by every activity.
	 */
	private static Typeface						fontRegular, fontBold, fontItalic, fontBoldItalic, fontRobotoThin;

	private boolean 							mSlideLeft;
	private boolean								mNoEffect;
	
	public enum FontTypeface {
		Regular, Italic, Bold, BoldItalic, RobotoThin
	}
	
	/**
	 * One receiver instance per activity, so registering and unregistering always refer to the
	 * same object.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// getExtras returns null when the broadcast carries no extras, so onReceiveBroadcast
			// can receive null.
			Bundle extras = intent.getExtras();
			onReceiveBroadcast(extras);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		registerReceiver = false;
		mSlideLeft = false;

		// Saved state takes precedence over the intent; onSaveInstanceState always writes both
		// keys together, so checking SLIDE_LEFT alone is enough to read both.
		if (savedInstanceState != null && savedInstanceState.containsKey(SLIDE_LEFT)) {
			mSlideLeft = savedInstanceState.getBoolean(SLIDE_LEFT);
			mNoEffect = savedInstanceState.getBoolean(SLIDE_NO_EFFECT);
		} else {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(SLIDE_LEFT))
				mSlideLeft = intent.getExtras().getBoolean(SLIDE_LEFT);

			if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(SLIDE_NO_EFFECT))
				mNoEffect = intent.getExtras().getBoolean(SLIDE_NO_EFFECT);
		}
	}

	/**
	 * Empty hook for subclasses; runs on the main thread for each broadcast matching an action
	 * passed to registerReceiver(String).
	 */
	public void onReceiveBroadcast(Bundle extras) {

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Receivers are dropped on every pause, so a subclass that wants broadcasts again after
		// resuming has to call registerReceiver(String) again.
		unRegisterReceiver();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putBoolean(SLIDE_LEFT, mSlideLeft);
		outState.putBoolean(SLIDE_NO_EFFECT, mNoEffect);
	}

	@Override
	public void finish() {

		// overridePendingTransition must follow super.finish(); passing 0 for both animations
		// removes the closing transition.
		super.finish();

		if (mNoEffect)
			overridePendingTransition(0, 0);
	}

	/**
	 * Empty default target for buttons wired by setButton(id, true); subclasses override it to
	 * handle those clicks.
	 */
	@Override
	public void onClick(View view) {

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Focus is captured before dispatch so the check below runs only when an edit field was
		// focused as the touch arrived.
		View view = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);

		if (view instanceof EditText) {
			// Focus is read again because dispatching the touch may have moved it or cleared it.
			view = getCurrentFocus();
			if (view == null)
				return ret;

			int scrcoords[] = new int[2];
			view.getLocationOnScreen(scrcoords);
			// Converts the raw screen point into the view's parent coordinates so it can be
			// compared with getLeft/getRight. Example: a view with left 20 drawn at screen x 100,
			// touched at raw x 90, gives 90 + 20 - 100 = 10, which is less than 20 and so outside.
			float x = ev.getRawX() + view.getLeft() - scrcoords[0];
			float y = ev.getRawY() + view.getTop() - scrcoords[1];

			// Hide the keyboard when a touch ends outside the focused edit field
			if (ev.getAction() == MotionEvent.ACTION_UP && 
					(x < view.getLeft() || x >= view.getRight() || 
					y < view.getTop() || y > view.getBottom()) ) { 
				InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
				
				// MEditText also gets its own hideVirtualKeyboard call after the window-level
				// hide.
				if (view instanceof MEditText)
					((MEditText)view).hideVirtualKeyboard();
			}
		}

		return ret;
	}

	/**
	 * If nothing has focus, getCurrentFocus returns null; the resulting exception is caught and
	 * logged instead of reaching the caller.
	 */
	public void hideSoftInput() {

		try {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mgr != null) {
				mgr.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			Log.e(TAG, "hideSoftInput", e);
		}
	}

	/**
	 * Every launcher without an explicit code uses request code 3000, so results from all of them
	 * arrive in onActivityResult under that one code.
	 */
	public void startActivity(Class<?> cls, Bundle bundle) {
		
		Intent intent = new Intent(this, cls);
		if (bundle != null)
			intent.putExtras(bundle);
		startActivityForResult(intent, 3000);
	}
	
	public void startActivityNoEffect(Class<?> cls, Bundle bundle) {
		
		Intent intent = new Intent(this, cls);
		if (bundle != null)
			intent.putExtras(bundle);
		// Read by the launched activity's onCreate, which then skips its closing animation in
		// finish.
		intent.putExtra(SLIDE_NO_EFFECT, true);
		startActivityForResult(intent, 3000);
	}
	
	public void startActivity(Class<?> cls) {

		Intent intent = new Intent(this, cls);
		startActivityForResult(intent, 3000);
	}
	
	public void startActivityNoEffect(Class<?> cls) {

		Intent intent = new Intent(this, cls);
		intent.putExtra(SLIDE_NO_EFFECT, true);
		startActivityForResult(intent, 3000);
	}

	public void startActivityLeftSide(Class<?> cls) {

		Intent intent = new Intent(this, cls);
		// Read into mSlideLeft by the launched activity's onCreate and kept there across
		// recreation.
		intent.putExtra(SLIDE_LEFT, true);
		startActivityForResult(intent, 3000);
	}

	public void startActivityLeftSide(Class<?> cls, Bundle bundle) {

		Intent intent = new Intent(this, cls);
		if (bundle != null)
			intent.putExtras(bundle);
		intent.putExtra(SLIDE_LEFT, true);
		startActivityForResult(intent, 3000);
	}

	public void startActivityForResult(Class<?> cls, int code, Bundle bundle) {
		
		Intent intent = new Intent(this, cls);
		if (bundle != null)
			intent.putExtras(bundle);
		
		startActivityForResult(intent, code);
	}
	
	public void startActivityForResult(Class<?> cls, int code) {

		Intent intent = new Intent(this, cls);
		startActivityForResult(intent, code);
	}
	
	public void startActivityForResultNoEffect(Class<?> cls, int code) {

		Intent intent = new Intent(this, cls);
		intent.putExtra(SLIDE_NO_EFFECT, true);
		startActivityForResult(intent, code);
	}
	
	public void styleFont() {
		// Starts from the window's root so every text view in the layout, including the decor, is
		// restyled.
		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		if (root != null)
			changeFont(root);
	}
	
	public void changeFont(ViewGroup root) {

		// These locals are filled from the shared static cache; only the first call in a process
		// reads the assets.
		Typeface	fontBold = getTypeface(FontTypeface.Bold, this.getAssets());
		Typeface	fontBoldItalic = getTypeface(FontTypeface.BoldItalic, this.getAssets());
		Typeface	fontRegular = getTypeface(FontTypeface.Regular, this.getAssets());
		Typeface	fontItalic = getTypeface(FontTypeface.Italic, this.getAssets());
		Typeface	fontRobotoThin = getTypeface(FontTypeface.RobotoThin, this.getAssets());

		// Without the regular and bold faces nothing is restyled; the other three may be null and
		// would then be applied as null.
		if (root == null || fontBold == null || fontRegular == null)
			return;

		TextView textView;

		for (int count = 0; count < root.getChildCount(); count++) {
			View v = root.getChildAt(count);
			if (v instanceof TextView) {
				textView = (TextView) v;
				
				// A string tag equal to "roboto" opts a text view out of style matching and gives
				// it the thin face.
				if (textView.getTag() != null && textView.getTag() instanceof String && ((String)textView.getTag()).equals("roboto")) {
					textView.setTypeface(fontRobotoThin);
				} else {
					Typeface currentTypeface = textView.getTypeface();

					if (currentTypeface != null) {
						// Picks a face from the current style bits, where BOLD is 1 and ITALIC is
						// 2. Example: style 3 has both bits and gets the bold-italic face; plain
						// style 0 matches none of the tests and falls to the last else, getting
						// the regular face.
						if ((currentTypeface.getStyle() & Typeface.NORMAL) != 0) 
							textView.setTypeface(fontRegular);
						else if ((currentTypeface.getStyle() & Typeface.ITALIC) != 0 && (currentTypeface.getStyle() & Typeface.BOLD) == 0) 
							textView.setTypeface(fontItalic);
						else if ((currentTypeface.getStyle() & Typeface.BOLD) != 0 && (currentTypeface.getStyle() & Typeface.ITALIC) == 0) 
							textView.setTypeface(fontBold);
						else if ((currentTypeface.getStyle() & Typeface.BOLD) != 0 && (currentTypeface.getStyle() & Typeface.ITALIC) != 0) 
							textView.setTypeface(fontBoldItalic);
						else
							textView.setTypeface(fontRegular);
					} else {
						textView.setTypeface(fontRegular);
					}
				}
			} else if (v instanceof Button || v instanceof RadioButton) {
				textView = (TextView) v;
				
				Typeface currentTypeface = textView.getTypeface();

				if (currentTypeface != null) {
					if ((currentTypeface.getStyle() & Typeface.NORMAL) != 0) 
						textView.setTypeface(fontRegular);
					else if ((currentTypeface.getStyle() & Typeface.ITALIC) != 0 && (currentTypeface.getStyle() & Typeface.BOLD) == 0) 
						textView.setTypeface(fontItalic);
					else if ((currentTypeface.getStyle() & Typeface.BOLD) != 0 && (currentTypeface.getStyle() & Typeface.ITALIC) == 0) 
						textView.setTypeface(fontBold);
					else if ((currentTypeface.getStyle() & Typeface.BOLD) != 0 && (currentTypeface.getStyle() & Typeface.ITALIC) != 0) 
						textView.setTypeface(fontBoldItalic);
					else
						textView.setTypeface(fontRegular);
				} else {
					textView.setTypeface(fontRegular);
				}
			}
			else
			if (v instanceof EditText) {
				textView = (TextView) v;
				
				Typeface currentTypeface = textView.getTypeface();

				if (currentTypeface != null) {
					if ((currentTypeface.getStyle() & Typeface.NORMAL) != 0) 
						textView.setTypeface(fontRegular);
					else if ((currentTypeface.getStyle() & Typeface.ITALIC) != 0 && (currentTypeface.getStyle() & Typeface.BOLD) == 0) 
						textView.setTypeface(fontItalic);
					else if ((currentTypeface.getStyle() & Typeface.BOLD) != 0 && (currentTypeface.getStyle() & Typeface.ITALIC) == 0) 
						textView.setTypeface(fontBold);
					else if ((currentTypeface.getStyle() & Typeface.BOLD) != 0 && (currentTypeface.getStyle() & Typeface.ITALIC) != 0) 
						textView.setTypeface(fontBoldItalic);
					else
						textView.setTypeface(fontRegular);
				} else {
					textView.setTypeface(fontRegular);
				}
			} else {
				// Only non-text containers are descended into, so the whole tree below root is
				// covered.
				if (v instanceof ViewGroup)
					changeFont((ViewGroup) v);
			}
		}
	}

	/**
	 * GONE also removes the view's space from the layout, unlike setInvisibility below, which uses
	 * INVISIBLE and keeps the space.
	 */
	public void setVisibility(int resourceId, boolean visible) {
		
		View v = findViewById(resourceId);
		if (v != null)
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setInvisibility(int resourceId, boolean visible) {
		
		View v = findViewById(resourceId);
		if (v != null)
			v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void setVisibility(View view, boolean visible) {
		
		if (view != null)
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public TextView getTextView(int resourceId) {

		// The cast throws ClassCastException if the id names a view that is not a TextView; a
		// missing id returns null.
		TextView view = (TextView) findViewById(resourceId);
		return view;
	}
	
	public void setTextView(int resourceId, String text) {
		
		TextView view = (TextView) findViewById(resourceId);
		if (view != null)
			view.setText(text);
	}
	
	public void setTextViewColor(int resourceId, int color) {
		
		TextView view = (TextView) findViewById(resourceId);
		if (view != null)
			view.setTextColor(color);
	}
	
	public void setTextViewBackgroundColor(int resourceId, int color) {
		
		TextView view = (TextView) findViewById(resourceId);
		if (view != null)
			view.setBackgroundColor(color);
	}
	
	public void setTextViewOrHide(int resourceId, String text) {
		
		TextView view = (TextView) findViewById(resourceId);
		// Empty or null text hides the view with GONE instead of setting it; a missing view falls
		// through to setVisibility, which ignores null.
		if (view != null && !TextUtils.isEmpty(text))
			view.setText(text);
		else
			setVisibility(view, false);
	}
	
	public TextView setTextViewOnClick(int resourceId, View.OnClickListener onClick) {
		
		TextView view = (TextView) findViewById(resourceId);
		if (view != null && onClick != null)
			view.setOnClickListener(onClick);
		
		return view;
	}
	
	public EditText getEditText(int resourceId) {
		
		EditText view = (EditText) findViewById(resourceId);
		return view;
	}
	
	public Button setButton(int resourceId, boolean setClick) {
		
		Button view = (Button) findViewById(resourceId);
		// Routes clicks to this activity's onClick, which subclasses override.
		if (view != null && setClick)
			view.setOnClickListener(this);
		
		return view;
	}
	
	public Button setButtonOnClick(int resourceId, View.OnClickListener onClick) {
		
		Button view = (Button) findViewById(resourceId);
		if (view != null && onClick != null)
			view.setOnClickListener(onClick);
		
		return view;
	}
	
	public Button setButtonBackground(int resourceId, int resourceDrawable) {
		
		Button view = (Button) findViewById(resourceId);
		if (view != null)
			view.setBackgroundResource(resourceDrawable);
		
		return view;		
	}
	
	public View setOnClick(int resourceId, View.OnClickListener onClick) {
		
		View view = findViewById(resourceId);
		if (view != null && onClick != null) {
			// Made clickable explicitly so views that are not clickable by default still deliver
			// the click.
			view.setClickable(true);
			view.setOnClickListener(onClick);
		}
		
		return view;
	}
	
	public LinearLayout getLinearLayout(int resourceId, View.OnClickListener onClick) {
		
		LinearLayout view = (LinearLayout) findViewById(resourceId);
		if (view != null && onClick != null)
			view.setOnClickListener(onClick);
		
		return view;
	}
	
	public RelativeLayout getRelativeLayout(int resourceId, View.OnClickListener onClick) {
		
		RelativeLayout view = (RelativeLayout) findViewById(resourceId);
		if (view != null && onClick != null)
			view.setOnClickListener(onClick);
		
		return view;
	}
	
	/**
	 * Returns whether the view was found and updated, so callers can tell a missing id from
	 * success.
	 */
	public boolean setRadioButton(int resourceId, boolean checked) {
		
		RadioButton view = (RadioButton) findViewById(resourceId);
		if (view != null) {
			view.setChecked(checked);
			return true;
		}
		
		return false;
	}
	
	public boolean getRadioButton(int resourceId) {
		
		boolean ret = false;
		
		RadioButton view = (RadioButton) findViewById(resourceId);
		if (view != null) {
			ret = view.isChecked();
		}
		
		return ret;
	}
	
	public int getRadioButtonSelected(int resourceId) {
		
		// Returns -1 both when the group is missing and when no button in it is checked, so the
		// two cases look the same to callers.
		int ret = -1;
		
		RadioGroup view = (RadioGroup) findViewById(resourceId);
		if (view != null) {
			ret = view.getCheckedRadioButtonId();
		}
		
		return ret;
	}
	
	public boolean setSeekBar(int resourceId, int maxValue, int value, SeekBar.OnSeekBarChangeListener listener) {
		
		SeekBar view = (SeekBar) findViewById(resourceId);
		if (view != null) {
			// The maximum is set before the progress so the value is checked against the new
			// range; progress above the maximum is clamped, e.g. max 10 with value 15 shows 10.
			view.setMax(maxValue);
			view.setProgress(value);
			
			if (listener != null)
				view.setOnSeekBarChangeListener(listener);
			
			return true;
		}
		
		return false;
	}
	
	public boolean getCheckBox(int resourceId) {
		
		boolean ret = false;
		
		// Returns false both for an unchecked box and for a missing id.
		CheckBox view = (CheckBox) findViewById(resourceId);
		if (view != null) 
			ret = view.isChecked();
		return ret;
	}
	
	public boolean setCheckBox(int resourceId, boolean checked) {
		
		boolean ret = false;
		
		CheckBox view = (CheckBox) findViewById(resourceId);
		if (view != null) {
			view.setChecked(checked);
			ret = true;
		}
		return ret;
	}

	public boolean setEnabled(int resourceId, boolean enabled) {
		
		boolean ret = false;
		
		View view = findViewById(resourceId);
		if (view != null) {
			view.setEnabled(enabled);
			ret = true;
		}
		
		return ret;
	}
	
	public void startService(Class<?> cls, Bundle bundle) {
		
		Intent i= new Intent(this, cls);
		if (bundle != null)
			i.putExtras(bundle);
		// Extras from the bundle travel with the intent to the service.
		startService(i); 
	}
	
	protected void registerReceiver(String action) {
		
		// Each call registers the same receiver with a filter for just this one action.
		registerReceiver = true;
        registerReceiver(receiver, new IntentFilter(action));      
	}
	
	private void unRegisterReceiver() {
		
		if (registerReceiver)	
			unregisterReceiver(receiver);
	}
	
	public static Typeface getTypeface(FontTypeface fontType, AssetManager manager) {
		
		// Each case creates its face from a file under fonts/ in the given assets only on first
		// request and then returns the cached object; the default branch is reached only by an
		// enum value without a case here.
		switch (fontType) {
		case Regular:
	        if (fontRegular == null) {
	            fontRegular = Typeface.createFromAsset(manager, "fonts/MinionPro-Regular.otf");
	        }
	        return fontRegular;
		case Bold:
	        if (fontBold == null) {
	        	fontBold = Typeface.createFromAsset(manager, "fonts/MinionPro-Bold.otf");
	        }
	        return fontBold;
		case Italic:
	        if (fontItalic == null) {
	        	fontItalic = Typeface.createFromAsset(manager, "fonts/MinionPro-CnIt.otf");
	        }
	        return fontItalic;
		case BoldItalic:
	        if (fontBoldItalic == null) {
	        	fontBoldItalic = Typeface.createFromAsset(manager, "fonts/MinionPro-BoldIt.otf");
	        }
	        return fontBoldItalic;
		case RobotoThin:
	        if (fontRobotoThin == null) {
	        	fontRobotoThin = Typeface.createFromAsset(manager, "fonts/Roboto-Light.ttf");
	        }
	        return fontRobotoThin;
	    default:
	    	return Typeface.DEFAULT;
		}
	}

	/**
	 * Loads the font from fonts/ plus the given path on every call without caching; any exception,
	 * such as a missing asset or an id that is not a TextView, is swallowed and leaves the view
	 * unchanged.
	 */
	public void setTypeface(int id, String path){
	    try{
	        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/" + path);
	        if (tf != null){
	            TextView tv = (TextView) findViewById(id);
	            if(tv != null)
	                tv.setTypeface(tf);
	        }
	    } catch (Exception ignored){
	    }
	}
}
