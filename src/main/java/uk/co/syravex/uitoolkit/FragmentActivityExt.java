/*
 * A base activity that gathers shared screen behaviour for its subclasses. onCreate reads the
 * slide-left and no-effect flags from saved state, or failing that from the launching intent, and
 * onSaveInstanceState writes them back; with no-effect set, finish turns off the exit animation.
 * Each onResume fetches the helper and opens a database through the DatabaseManager singleton for
 * getHelper and getDatabase, and onPause unregisters a broadcast receiver that a subclass
 * registered. Touches that end outside a focused EditText hide the soft keyboard. The remaining
 * helpers launch activities with these flags, apply cached asset fonts across the view tree, and
 * wrap findViewById so that a missing id is ignored or reported through the return value.
 */
package uk.co.syravex.uitoolkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import uk.co.syravex.uitoolkit.db.DatabaseManager;

public class FragmentActivityExt<T> extends FragmentActivity implements OnClickListener {

	public enum FontTypeface {
		Regular, Italic, Bold, BoldItalic, RobotoThin
	}

	public static final String SLIDE_LEFT = "slideLeft";
	public static final String SLIDE_NO_EFFECT = "noEffect";

	private static final String TAG = FragmentActivityExt.class.getName();
	private boolean mSlideLeft;
	private boolean mNoEffect;
	private SQLiteDatabase mCon;
	private T dbCtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts each created instance with no receiver recorded, so onPause unregisters only
		// after registerReceiver(String) has been called.
		registerReceiver = false;

		mSlideLeft = false;
		// Saved state takes precedence over the intent; only the SLIDE_LEFT key is checked, and
		// both flags are then read from the bundle.
		if (savedInstanceState != null && savedInstanceState.containsKey(SLIDE_LEFT)) {
			mSlideLeft = savedInstanceState.getBoolean(SLIDE_LEFT);
			mNoEffect = savedInstanceState.getBoolean(SLIDE_NO_EFFECT);
		} else {
			Intent intent = this.getIntent();
			if (intent != null &&  intent.getExtras() != null && intent.getExtras().containsKey(SLIDE_LEFT)) {
				mSlideLeft = intent.getExtras().getBoolean(SLIDE_LEFT); 

			}
			if (intent != null &&  intent.getExtras() != null && intent.getExtras().containsKey(SLIDE_NO_EFFECT)) {
				mNoEffect = intent.getExtras().getBoolean(SLIDE_NO_EFFECT); 
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		DatabaseManager dbM = DatabaseManager.getInstance();
		// The cast is unchecked because of erasure, so a helper of the wrong type only fails where
		// a subclass uses the result of getHelper.
		this.dbCtx = (T)dbM.getHelper();
		// Runs on every resume, so getDatabase and getHelper return null until the first onResume.
		this.mCon =  dbM.openDatabase(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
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
		super.finish();

		if (mNoEffect) {
			// Called after super.finish() so that the exit animation is replaced by none.
			overridePendingTransition(0,0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Focus is read before dispatching, so the check uses the view that was focused when the
		// touch arrived.
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);

		if (v instanceof EditText) {
			View w = v;
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Converts screen coordinates into the coordinate space of the EditText's parent so
			// they can be compared with its left, top, right and bottom; for example screen x 100,
			// left 20 and raw x 150 give x = 70, inside a view spanning 20 to 220.
			float x = event.getRawX() + w.getLeft() - scrcoords[0];
			float y = event.getRawY() + w.getTop() - scrcoords[1];

			// hide the soft keyboard when the touch ends outside the focused edit text
			if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) { 
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
			}
		}

		return ret;
	}

	public void startActivity(Class<?> cls, Bundle bundle) {
		Intent i = new Intent(this, cls);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		// Every launch helper without an explicit code uses request code 3000, so results come
		// back to onActivityResult under that code.
		startActivityForResult(i, 3000);
	}

	public void startActivityNoEffect(Class<?> cls, Bundle bundle) {
		Intent i = new Intent(this, cls);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		// A launched activity that extends this class reads this extra in onCreate and then
		// finishes without an animation.
		i.putExtra(SLIDE_NO_EFFECT, true);
		startActivityForResult(i, 3000);
	}

	public void startActivity(Class<?> cls) {
		Intent i = new Intent(this, cls);
		startActivityForResult(i, 3000);
	}

	public void startActivityNoEffect(Class<?> cls) {
		Intent i = new Intent(this, cls);
		startActivityForResult(i, 3000);
	}

	public void startActivityLeftSide(Class<?> cls) {
		Intent i = new Intent(this, cls);
		// Read back into mSlideLeft by onCreate of a launched activity that extends this class.
		i.putExtra(SLIDE_LEFT, true);
		startActivityForResult(i, 3000);
	}

	public void startActivityLeftSide(Class<?> cls, Bundle bundle) {
		Intent i = new Intent(this, cls);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		i.putExtra(SLIDE_LEFT, true);
		startActivityForResult(i, 3000);
	}

	public void startActivityForResult(Class<?> cls, int requestCode, Bundle bundle) {
		Intent i = new Intent(this, cls);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		startActivityForResult(i, requestCode);
	}

	public void startActivityForResult(Class<?> cls, int requestCode) {
		Intent i = new Intent(this, cls);
		startActivityForResult(i, requestCode);
	}

	public void startActivityForResultNoEffect(Class<?> cls, int requestCode) {
		Intent i = new Intent(this, cls);
		i.putExtra(SLIDE_NO_EFFECT, true);
		startActivityForResult(i, requestCode);
	}

	@Override
	public void onClick(View v) {

	}

	public void styleFont() {
		ViewGroup viewGroup = (ViewGroup)getWindow().getDecorView().getRootView();

		if (viewGroup != null) {
			changeFont(viewGroup);
		}
	}

	public void changeFont(ViewGroup root) {
		Typeface f3 = getTypeface(FontTypeface.Bold, getAssets());
		Typeface f4 = getTypeface(FontTypeface.BoldItalic, getAssets());
		Typeface f5 = getTypeface(FontTypeface.Regular, getAssets());
		Typeface f6 = getTypeface(FontTypeface.Italic, getAssets());
		Typeface f7 = getTypeface(FontTypeface.RobotoThin, getAssets());
		Typeface typeface;

		// Without the regular or bold font there is nothing sensible to map to, so the tree is
		// left unchanged.
		if (root == null || f3 == null || f5 == null) {
			return;
		}

		for(int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if(v instanceof TextView) {
				TextView textView = ((TextView)v);
				// A TextView tagged with the string "roboto" gets the thin font whatever its
				// current style.
				if (textView.getTag() != null && textView.getTag() instanceof String && ((String)textView.getTag()).equals("roboto")) {
					textView.setTypeface(f7);
				} else {
					typeface = textView.getTypeface();
					if (typeface != null) {
						// Maps the current style bits to a font: 0 to regular, ITALIC alone to
						// italic, BOLD alone to bold, both to bold italic; for example style 3 has
						// both bits set and gets f4.
						if (typeface.getStyle() == Typeface.NORMAL) {
							textView.setTypeface(f5);
						} else if ((typeface.getStyle() & Typeface.ITALIC) != 0 && (typeface.getStyle() & Typeface.BOLD) == 0) {
							textView.setTypeface(f6);
						} else if ((typeface.getStyle() & Typeface.BOLD) != 0 && (typeface.getStyle() & Typeface.ITALIC) == 0) {
							textView.setTypeface(f3);
						} else if ((typeface.getStyle() & Typeface.BOLD) != 0 && (typeface.getStyle() & Typeface.ITALIC) != 0) {
							textView.setTypeface(f4);
						} else {
							textView.setTypeface(f5);
						}					
					} else {
						textView.setTypeface(f5);
					}
				}
			} else if (v instanceof Button || v instanceof RadioButton) {
				Button bt = ((Button)v);
				typeface = bt.getTypeface();
				if (typeface != null) {
					if (typeface.getStyle() == Typeface.NORMAL) {
						bt.setTypeface(f5);
					} else if ((typeface.getStyle() & Typeface.ITALIC) != 0 && (typeface.getStyle() & Typeface.BOLD) == 0) {
						bt.setTypeface(f6);
					} else if ((typeface.getStyle() & Typeface.BOLD) != 0 && (typeface.getStyle() & Typeface.ITALIC) == 0) {
						bt.setTypeface(f3);
					} else if ((typeface.getStyle() & Typeface.BOLD) != 0 && (typeface.getStyle() & Typeface.ITALIC) != 0) {
						bt.setTypeface(f4);
					} else {
						bt.setTypeface(f5);
					}					
				} else {
					bt.setTypeface(f5);
				}
			} else if (v instanceof EditText) { 
				EditText bt = ((EditText)v);
				typeface = bt.getTypeface();
				if (typeface != null) {
					if (typeface.getStyle() == Typeface.NORMAL) {
						bt.setTypeface(f5);
					} else if ((typeface.getStyle() & Typeface.ITALIC) != 0 && (typeface.getStyle() & Typeface.BOLD) == 0) {
						bt.setTypeface(f6);
					} else if ((typeface.getStyle() & Typeface.BOLD) != 0 && (typeface.getStyle() & Typeface.ITALIC) == 0) {
						bt.setTypeface(f3);
					} else if ((typeface.getStyle() & Typeface.BOLD) != 0 && (typeface.getStyle() & Typeface.ITALIC) != 0) {
						bt.setTypeface(f4);
					} else {
						bt.setTypeface(f5);
					}					
				} else {
					bt.setTypeface(f5);
				}
			} else if(v instanceof ViewGroup) {
				// Only views that are not TextViews are recursed into, which covers the whole
				// nested layout.
				changeFont((ViewGroup)v);
			}
		}
	}

	public void setVisibility(int resourceId, boolean visible) {
		View view = findViewById(resourceId);
		if (view != null) {
			// GONE removes the view from layout, unlike setInvisibility, which uses INVISIBLE and
			// keeps its space.
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setInvisibility(int resourceId, boolean visible) {
		View view = findViewById(resourceId);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void setVisibility(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public TextView getTextView(int resourceId) {
		TextView textView = (TextView)findViewById(resourceId);

		return textView;
	}

	public void setTextView(int resourceId, String text) {
		TextView textView = getTextView(resourceId);

		if (textView != null) {
			textView.setText(text);
		}
	}

	public void setTextViewColor(int resourceId, int color) {
		TextView textView = getTextView(resourceId);

		if (textView != null) {
			textView.setTextColor(color);
		}
	}

	public void setBgColor(int resourceId, int color) {
		View view = findViewById(resourceId);

		if (view != null) {
			view.setBackgroundColor(color);
		}
	}

	public void setTextViewBackgroundColor(int resourceId, int color) {
		TextView textView = getTextView(resourceId);

		if (textView != null) {
			textView.setBackgroundColor(color);
		}
	}

	public void setTextViewOrHide(int resourceId, String text) {
		TextView textView = getTextView(resourceId);

		// Null or empty text hides the view with GONE instead of showing an empty label; a missing
		// view makes this a no-op.
		if (textView != null && !TextUtils.isEmpty(text)) {
			textView.setText(text);
		} else {
			setVisibility(textView, false);
		}
	}

	public TextView setTextViewOnClick(int resourceId, OnClickListener listener) {
		TextView textView = (TextView)findViewById(resourceId);
		if (textView != null && listener != null) {
			textView.setOnClickListener(listener);
		}

		return textView;
	}

	public EditText getEditText(int resourceId) {
		return (EditText)findViewById(resourceId);
	}

	public Button setButton(int resourceId, boolean onClick) {
		Button b = (Button)findViewById(resourceId);
		if (b != null && onClick) {
			// Routes clicks to this activity's onClick, which does nothing unless a subclass
			// overrides it.
			b.setOnClickListener(this);
		}

		return b;
	}

	public Button setButtonOnClick(int resourceId, OnClickListener listener) {
		Button b = (Button)findViewById(resourceId);
		if (b != null && listener != null) {
			b.setOnClickListener(listener);
		}

		return b;
	}

	public Button setButtonBackground(int resourceId, int backgroundResourceId) {
		Button b = (Button)findViewById(resourceId);
		if (b != null) {
			b.setBackgroundResource(backgroundResourceId);
		}

		return b;
	}

	public View setOnClick(int resourceId, OnClickListener listener) {
		View v = findViewById(resourceId);
		if (v != null && listener != null) {
			// Made clickable so that views which are not clickable by default still deliver the
			// click.
			v.setClickable(true);
			v.setOnClickListener(listener);
		}

		return v;
	}

	public LinearLayout getLinearLayout(int resourceId, OnClickListener listener) {
		LinearLayout l = (LinearLayout)findViewById(resourceId);
		if (l != null && listener != null) {
			l.setOnClickListener(listener);
		}

		return l;
	}

	public RelativeLayout getRelativeLayout(int resourceId, OnClickListener listener) {
		RelativeLayout l = (RelativeLayout)findViewById(resourceId);
		if (l != null && listener != null) {
			l.setOnClickListener(listener);
		}

		return l;
	}

	public boolean setRadioButton(int resourceId, boolean selected) {
		RadioButton b = (RadioButton)findViewById(resourceId);
		if (b != null) {
			b.setChecked(selected);
			return true;
		}
		return false;

	}

	public boolean getRadioButton(int resourceId) {
		RadioButton b = (RadioButton)findViewById(resourceId);
		if (b != null) {
			return b.isChecked();
		}
		return false;
	}

	public int getRadioButtonSelected(int groupId) {
		RadioGroup g = (RadioGroup)findViewById(groupId);
		if (g != null) {
			return g.getCheckedRadioButtonId();
		}
		// -1 is also what RadioGroup returns when no button is checked, so callers cannot tell a
		// missing group from an empty selection.
		return -1;
	}

	public boolean setSeekBar(int resourceId, int max, int progress, OnSeekBarChangeListener listener) {
		SeekBar s = (SeekBar)findViewById(resourceId);
		if (s != null) {
			// The maximum is set first so the progress is not clamped to the old maximum; with the
			// default of 100, max 200 and progress 150 keep 150.
			s.setMax(max);
			s.setProgress(progress);
			if (listener != null) {
				s.setOnSeekBarChangeListener(listener);
			}
			// The boolean setters return whether the view was found, not whether its state
			// changed.
			return true;
		}
		return false;
	}

	public boolean getCheckBox(int resourceId) {
		CheckBox b = (CheckBox)findViewById(resourceId);
		if (b != null) {
			return b.isChecked();
		}
		return false;		
	}

	public boolean setCheckBox(int resourceId, boolean checked) {
		CheckBox b = (CheckBox)findViewById(resourceId);
		if (b != null) {
			b.setChecked(checked);
			return true;
		}
		return false;		
	}

	public boolean setEnabled(int resourceId, boolean enabled) {
		View r = findViewById(resourceId);

		if (r != null) {
			r.setEnabled(enabled);
			return true;
		}

		return false;
	}
	
	public void startService(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startService(intent);
	}

	private boolean registerReceiver;

	public void onReceiveBroadcast(Bundle extras) {

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			onReceiveBroadcast(extras);
		}
	};

	protected void registerReceiver(String broadcastAction) {
		// The flag tells onPause that there is a receiver to unregister; unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		registerReceiver = true;
		registerReceiver(receiver, new IntentFilter(broadcastAction));
	}

	private void unRegisterReceiver() {
		if (registerReceiver) {
			unregisterReceiver(receiver);
		}
	}

	public SQLiteDatabase getDatabase() {
		return mCon;
	}
	public T getHelper() {
		return dbCtx;
	}

	private static Typeface fontRegular;
	private static Typeface fontItalic;
	private static Typeface fontBold;
	private static Typeface fontBoldItalic;
	private static Typeface fontRobotoThin;

	public static Typeface getTypeface(FontTypeface t, AssetManager m) {
		// Each font is loaded from assets on its first request and kept in a static field shared
		// by all instances, so the AssetManager is used only for that first load.
		switch (t) {
		case Regular:
			if (fontRegular == null) {
				fontRegular = Typeface.createFromAsset(m, "fonts/MinionPro-Regular.otf");
			}
			return fontRegular;
		case Bold:
			if (fontBold == null) {
				fontBold = Typeface.createFromAsset(m, "fonts/MinionPro-Bold.otf");
			}
			return fontBold;
		case Italic:
			if (fontItalic == null) {
				fontItalic = Typeface.createFromAsset(m, "fonts/MinionPro-CnIt.otf");
			}			
			return fontItalic;
		case BoldItalic:
			if (fontBoldItalic == null) {
				fontBoldItalic = Typeface.createFromAsset(m, "fonts/MinionPro-BoldIt.otf");
			}			
			return fontBoldItalic;
		case RobotoThin:
			if (fontRobotoThin == null) {
				fontRobotoThin = Typeface.createFromAsset(m, "fonts/Roboto-Light.ttf");
			}			
			return fontRobotoThin;
		default:
			return Typeface.DEFAULT;
		}
	}

	public void setTypeface(int resourceid, String fontFile) {
		try {
			// Loaded from the fonts folder of the assets on each call, without the cache; any
			// failure, such as a missing file, is swallowed and the view keeps its current font.
			Typeface font = Typeface.createFromAsset( getAssets(), "fonts/" + fontFile);
			if (font != null) {
				TextView t = (TextView)findViewById(resourceid);
				if (t != null) {
					t.setTypeface(font);
				}
			}
		} catch (Exception e) { }
	}

}
