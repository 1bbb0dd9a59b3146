package uk.co.syravex.uitoolkit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A EditText that reports to a listener when the back key asks the virtual keyboard to be hidden
 * 
 */
public class MEditText extends EditText
{
	private final static String TAG = "MEditText";

	private IVirtualKeyboard mListener;

	public MEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setHideVirtualKeyboard(IVirtualKeyboard listener)
	{
		mListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// If back is pressed ask the virtual keyboard be hidden
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		{
			hideVirtualKeyboard();
		}
		// Returning false leaves the back key to the input method.
		return false;
	}

	public void hideVirtualKeyboard()
	{
		Log.i(TAG, "hideVirtualKeyboard");
		if (mListener != null)
		{
			mListener.onShowHideKeyboard(this, false);
		}
	}
}
