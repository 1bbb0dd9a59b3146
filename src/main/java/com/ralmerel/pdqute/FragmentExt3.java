/*
 * Base for the app's screens: it ties each fragment to its host activity for navigation and
 * applies stored colours and fonts to its view tree. onAttach requires the activity to implement
 * OnShowFragment and caches the application's database. The showFragment and goBack variants
 * forward to that activity and do nothing once onDetach has cleared it. initStyle reads colours
 * from the config table, derives a darker secondary shade and walks the content view, where
 * changeBackground and check_border pick drawables by each view's string tag. changeFont
 * separately swaps each text view's typeface between a regular and a bold font.
 */
package com.ralmerel.pdqute;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmerel.pdqute.db.DaoConfig;

import uk.co.syravex.uitoolkit.FragmentActivityExt;
import uk.co.syravex.uitoolkit.FragmentExt;

public class FragmentExt3 extends FragmentExt
{
	public OnShowFragment mShowFragment;
	private RelativeLayout mProgressBar;
	private SQLiteDatabase mDb;
	private Integer mPrimaryColor;
	private Integer mSecondaryColor;
	private Integer mPrimaryColorAlpha;

	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		// A host activity that does not implement OnShowFragment makes this cast throw a
		// ClassCastException.
		mShowFragment = (OnShowFragment)activity;
		PDQuteAppCommon app = PDQuteAppCommon.getApplication( activity );
		mDb = app.getDb();
	}

	public void onDetach()
	{
		super.onDetach();
		// Cleared so navigation calls made after detaching are ignored instead of reaching the old
		// activity.
		mShowFragment = null;
	}

	public void OnUpdateUI( Bundle bundle )
	{

	}

	public boolean usesTaximeter()
	{
		DaoConfig dao = new DaoConfig();
		// Falls back to false when the config table has no uses_taximeter value.
		boolean used = dao.getValBDefaultValue( "uses_taximeter", getDb(), false );
		return used;
	}

	public void showFragment( int id, Bundle extras )
	{
		// The B variants differ only in passing overlay as true; every short variant asks for the
		// screen to be added to the back stack.
		showFragment( id, true, extras, false );
	}

	public void showFragmentB( int id, Bundle extras )
	{
		showFragment( id, true, extras, true );
	}

	public void showFragment( int id )
	{
		showFragment( id, true, null, false );
	}

	public void showFragmentB( int id )
	{
		showFragment( id, true, null, true );
	}

	public void showFragment( int id, boolean bAddToStack, Bundle extras, boolean overlay )
	{
		if( mShowFragment != null )
			mShowFragment.onShowFragment( id, bAddToStack, extras, overlay );
	}

	public void goBack()
	{
		if( mShowFragment != null )
			mShowFragment.onGoBack();
	}

	public void onRestoreFragmentState( Bundle extras )
	{

	}

	public boolean onSaveFragmentState( Bundle extras )
	{
		return false;
	}

	public PDQuteAppCommon.APP_TYPE getType()
	{
		PDQuteAppCommon taxiApp = (PDQuteAppCommon)getActivity().getApplication();
		if( taxiApp != null )
			return taxiApp.getType();
		else
			return PDQuteAppCommon.APP_TYPE.NONE;
	}

	public SQLiteDatabase getDb()
	{
		return mDb;
	}

	public void InitUI()
	{
		// showProgress calls this again whenever the field is still null, so a lookup that finds
		// nothing is retried on the next call.
		mProgressBar = getRelativeLayout( R.id.progress, null );
	}

	public void showProgress( boolean bShow )
	{
		if( mProgressBar == null )
			InitUI();
		if( mProgressBar != null )
		{
			if( bShow && mProgressBar != null )
				mProgressBar.setVisibility( View.VISIBLE );
			else if( !bShow && mProgressBar != null )
				mProgressBar.setVisibility( View.GONE );
		}
	}

	public void styleFont( View rootView )
	{
		View v = getContent();
		if( v instanceof ViewGroup )
		{
			changeFont( (ViewGroup)v, 0 );
		}
	}

	public void changeFont( ViewGroup vg, int level )
	{
		// Both fonts must load; if either is missing the tree is left unchanged.
		Typeface fontThick = MainActivity.getTypeface( FragmentActivityExt.FontTypeface.Bold, this.getResources().getAssets() );
		Typeface fontNormal = MainActivity.getTypeface( FragmentActivityExt.FontTypeface.Regular, this.getResources().getAssets() );
		if( vg == null || fontThick == null || fontNormal == null )
			return;
		for( int i = 0; i < vg.getChildCount(); i++ )
		{
			View v = vg.getChildAt( i );
			if( v instanceof TextView )
			{
				TextView tv = (TextView)v;
				Typeface tf = tv.getTypeface();
				if( tf != null )
				{
					// Any style other than plain, such as bold or italic, maps to the bold font.
					if( tf.getStyle() == Typeface.NORMAL )
					{
						tv.setTypeface( fontNormal );
					}
					else
					{
						tv.setTypeface( fontThick );
					}
				}
				else
				{
					// A view with no typeface set is treated as plain.
					tv.setTypeface( fontNormal );
				}
			}
			else if( v instanceof Button )
			{
				Button button = (Button)v;
				String text = (String)button.getText();
				button.setTypeface( fontThick );
				Typeface tf = button.getTypeface();
				if( tf != null )
				{
					if( tf.getStyle() == Typeface.NORMAL )
					{
						button.setTypeface( fontNormal );
					}
					else
					{
						button.setTypeface( fontThick );
					}
				}
				else
				{
					button.setTypeface( fontNormal );
				}
			}
			else if( v instanceof EditText )
			{
				TextView tv = (TextView)v;
				Typeface tf = tv.getTypeface();
				if( tf != null )
				{
					if( tf.getStyle() == Typeface.NORMAL )
					{
						tv.setTypeface( fontNormal );
					}
					else
					{
						tv.setTypeface( fontThick );
					}
				}
				else
				{
					tv.setTypeface( fontNormal );
				}
			}
			else if( v instanceof ViewGroup )
			{
				// Nested layouts are walked so text views at any depth are restyled.
				changeFont( (ViewGroup)v, level + 1 );
			}
		}
	}

	public void initStyle()
	{
		ViewGroup vg = (ViewGroup)getContent();
		if( vg != null )
		{
			DaoConfig dao = new DaoConfig();
			mPrimaryColor = dao.getValInt( "primary_color", getDatabase() );
			mPrimaryColorAlpha = dao.getValInt( "primary_color_alpha", getDatabase() );
			mSecondaryColor = dao.getValInt( "secondary_color", getDatabase() );
			if( mPrimaryColor != null )
			{
				// The secondary colour is a darker shade of the primary one
				float blueFactor = 0.8f;
				int blueValue = Color.blue( mPrimaryColor );
				int greenValue = Color.green( mPrimaryColor );
				int redValue = Color.red( mPrimaryColor );
				// Each channel is scaled by 0.8 and truncated by the int compound assignment, e.g.
				// red 255, green 101, blue 0 become 204, 80, 0.
				blueValue *= blueFactor;
				greenValue *= blueFactor;
				redValue *= blueFactor;
				// Alpha is forced opaque, and this replaces the secondary_color value read above
				// whenever a primary colour exists.
				mSecondaryColor = Color.argb( 0xff, redValue, greenValue, blueValue );
			}
			// Runs only after the colour fields are set, since the tag handlers read them.
			changeBackground( vg, 0 );
		}
	}

	public void changeBackground( ViewGroup vg, int level )
	{
		// Stops after 20 nested levels, bounding the recursion on very deep trees.
		if( vg == null || level >= 20 )
			return;
		for( int i = 0; i < vg.getChildCount(); i++ )
		{
			View v = vg.getChildAt( i );
			if( v != null )
			{
				// Layouts are tested first, so a clickable layout only gets border handling, never
				// the button background.
				if( v instanceof ViewGroup )
				{
					check_border( v );
					changeBackground( (ViewGroup)v, level + 1 );
				}
				else if( v.isClickable() )
				{
					check_border( v );
					Object tag = v.getTag();
					if( tag != null && tag instanceof String )
					{
						String value = (String)tag;
						// Tags match case-insensitively, so "BTN" also counts; the rounded button
						// drawable is tinted with both the primary and secondary colours.
						if( value.equalsIgnoreCase( "btn" ) )
						{
							if( mPrimaryColor != null && mSecondaryColor != null )
							{
								Drawable mTreasure = Utils.changeBgColor( getActivity(), R.drawable.rounded_corners_default_colour, mPrimaryColor, mSecondaryColor );
								if( mTreasure != null )
								{
									v.setBackground( mTreasure );
								}
							}
						}
					}
				}
				else
				{
					check_border( v );
				}
			}
		}
	}

	public void check_border( View v )
	{
		// Only string tags are read; the four names below pick a border or fill drawable, and any
		// other tag leaves the background as it is.
		Object tag = v.getTag();
		if( tag != null && tag instanceof String )
		{
			String value = (String)tag;
			if( !TextUtils.isEmpty( value ) )
			{
				if( value.equalsIgnoreCase( "border" ) )
				{
					if( mPrimaryColor != null )
					{
						Drawable mTreasure = Utils.changeBorder( getActivity(), R.drawable.default_border, mPrimaryColor );
						if( mTreasure != null )
						{
							v.setBackground( mTreasure );
						}
					}
				}
				else if( value.equalsIgnoreCase( "border_r" ) )
				{
					if( mPrimaryColor != null )
					{
						Drawable mTreasure = Utils.changeBorder( getActivity(), R.drawable.default_border_rounded, mPrimaryColor );
						if( mTreasure != null )
						{
							v.setBackground( mTreasure );
						}
					}
				}
				else if( value.equalsIgnoreCase( "round_left" ) )
				{
					// round_left and round are gated on the alpha colour rather than on the
					// primary one.
					if( mPrimaryColorAlpha != null )
					{
						Drawable mTreasure = Utils.changeSolid( getActivity(), R.drawable.default_rounded_left, mPrimaryColorAlpha, mPrimaryColor );
						if( mTreasure != null )
						{
							v.setBackground( mTreasure );
						}
					}
				}
				else if( value.equalsIgnoreCase( "round" ) )
				{
					if( mPrimaryColorAlpha != null )
					{
						Drawable mTreasure = Utils.changeRounded( getActivity(), R.drawable.default_rounded, mPrimaryColorAlpha );
						if( mTreasure != null )
						{
							v.setBackground( mTreasure );
						}
					}
				}
			}
		}
	}
}
