package uk.co.syravex.uitoolkit;

import android.view.View;

/**
 * An interface to handle keyboard events
 * Call back provides option if virtual keyboard is claimed by this control
 * 
 */
public interface IVirtualKeyboard
{
	/**
	 * show is false when hiding is asked; return true if this control claims the keyboard.
	 */
	public boolean onShowHideKeyboard(View v, boolean show);
}
