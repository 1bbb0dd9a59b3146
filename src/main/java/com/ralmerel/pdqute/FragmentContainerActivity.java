/*
 * Hosts app screens in one container view through a FragmentManager, keeping a root fragment
 * outside the back stack and pushing later screens onto it. initFragmentContainer must run before
 * any navigation call, since it sets the manager and container id that every other method uses. It
 * also restores the root tag and current page that saveState wrote under "root_fragment" and
 * "curr_fragment". Each fragment is tagged, and each back-stack entry named, with its simple class
 * name, which is how getActiveFragment finds the topmost screen.
 */
package com.ralmerel.pdqute;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.ralmerel.pdqute.db.DatabaseHelper;

import java.util.List;

import uk.co.syravex.uitoolkit.FragmentActivityExt;

public class FragmentContainerActivity extends FragmentActivityExt<DatabaseHelper>
{
	/**
	 * Page ids passed to getFragmentInstance; FRAGMENT_CHANGE_PASSWORD has no case there, so it
	 * yields null.
	 */
	public static final int FRAGMENT_PAGE_DASHBOARD = 0;
	public static final int FRAGMENT_PAGE_STATEMENTS = 1;
	public static final int FRAGMENT_PAGE_OUTLETS = 2;
	public static final int FRAGMENT_PAGE_SUPPORT = 3;
	public static final int FRAGMENT_PAGE_MORE = 4;
	public static final int FRAGMENT_PAGE_PAY = 5;
	public static final int FRAGMENT_CHANGE_PASSWORD = 6;
	private FragmentManager mFragmentManager;
	private int mDefaultContainer;
	public String mRootFragmentId;
	/**
	 * -1 means no page is recorded; saveState skips it, so a later restore also leaves -1.
	 */
	public int mCurrentFragment;
	public static final boolean USE_DEBUG = false;

	public void fragmentSelected( int id, Bundle extras )
	{


	}

	public void initFragmentContainer( FragmentManager fm, int defaultContainer, Bundle savedInstanceState )
	{
		// Reset before restoring so a key missing from the bundle leaves the no-value markers (-1
		// and null) rather than stale values.
		mCurrentFragment = -1;
		mRootFragmentId = null;
		mFragmentManager = fm;
		mDefaultContainer = defaultContainer;
		if( savedInstanceState != null )
		{
			if( savedInstanceState.containsKey( "root_fragment" ) )
				mRootFragmentId = savedInstanceState.getString( "root_fragment" );
			if( savedInstanceState.containsKey( "curr_fragment" ) )
				mCurrentFragment = savedInstanceState.getInt( "curr_fragment" );
		}
	}

	public void saveState( Bundle savedState )
	{
		if( savedState != null )
		{
			// An empty root id and the -1 marker are not written, so initFragmentContainer falls
			// back to its defaults for them.
			if( !TextUtils.isEmpty( mRootFragmentId ) )
				savedState.putString( "root_fragment", mRootFragmentId );
			if( mCurrentFragment != -1 )
				savedState.putInt( "curr_fragment", mCurrentFragment );
		}
	}

	public void showBackBuffer()
	{
		// Lists every fragment the manager holds, including null slots, one line each, through
		// Logger.logInfo.
		List<Fragment> list = mFragmentManager.getFragments();
		if( list != null && list.size() > 0 )
		{
			Logger.logInfo( "====== Fragments ======" );
			for( Fragment fragment : list )
			{
				if( fragment != null )
				{
					Logger.logInfo( "Fragment: " + fragment.getClass().toString() );
				}
				else
				{
					Logger.logInfo( "Fragment: ???" );
				}
			}
			Logger.logInfo( "" );
		}
	}

	public void setRootFragment( Fragment fragment )
	{
		try
		{
			// Popping the whole back stack first means the new root replaces whatever is in the
			// container and is not itself added to the stack, so getSize is 0 right after.
			if( getSize() > 0 )
				clearHistory();
			replaceFragment( fragment );
		}
		catch( Exception ex )
		{
			Logger.logError( "setRootFragment", ex );
		}
	}

	public void goTo( Fragment fragment )
	{
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// The entry name equals the tag given in replace below; getActiveFragment depends on this
		// match to look the fragment up.
		transaction.addToBackStack( getName( fragment ) );
		// Argument order is enter, exit, pop enter, pop exit.
		transaction.setCustomAnimations( R.anim.slide_right, R.anim.slide_right_2nd, R.anim.slide_left, R.anim.slide_left_2nd );
		transaction.replace( mDefaultContainer, fragment, getName( fragment ) );
		transaction.commit();
		// Runs the commit at once so back-stack counts and tag lookups made right after this call
		// already see the new fragment.
		mFragmentManager.executePendingTransactions();
	}

	public void goToOverlay( Fragment fragment )
	{
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.addToBackStack( getName( fragment ) );
		// Zero for exit and pop enter gives the screen underneath no animation, so only the new
		// fragment is animated in and out.
		transaction.setCustomAnimations( R.anim.slide_right, 0, 0, R.anim.slide_left_2nd);
		transaction.replace( mDefaultContainer, fragment, getName( fragment ) );
		transaction.commit();
		mFragmentManager.executePendingTransactions();
	}

	/**
	 * Maps a page id to a new fragment; the support and more pages take no extras, and any id
	 * without a case, such as FRAGMENT_CHANGE_PASSWORD, returns null.
	 */
	public FragmentExt3 getFragmentInstance( int id, Bundle extras )
	{
		FragmentExt3 fragment = null;
		switch(id)
		{
		case FRAGMENT_PAGE_DASHBOARD:
			fragment = DashboardFragment.newInstance( extras );
			break;

			case FRAGMENT_PAGE_STATEMENTS:
			fragment = StatementsFragment.newInstance( extras );
			break;

		case FRAGMENT_PAGE_OUTLETS:
			fragment = OutletsFragment.newInstance( extras );
			break;

		case FRAGMENT_PAGE_SUPPORT:
			fragment = SupportFragment.newInstance();
			break;

		case FRAGMENT_PAGE_MORE:
			fragment = MoreFragment.newInstance();
			break;

			case FRAGMENT_PAGE_PAY:
			fragment = PayFragment.newInstance( extras );
			break;
		}
		return fragment;
	}

	public Fragment getActiveFragment()
	{
		// The root fragment set by setRootFragment is not on the back stack, so while only the
		// root is shown this returns null.
		if( mFragmentManager.getBackStackEntryCount() == 0 )
			return null;
		String tag = mFragmentManager.getBackStackEntryAt( mFragmentManager.getBackStackEntryCount() - 1 ).getName();
		return mFragmentManager.findFragmentByTag( tag );
	}

	public String getRootFragmentId()
	{
		return mRootFragmentId;
	}

	private void replaceFragment( Fragment fragment )
	{
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace( mDefaultContainer, fragment, getName( fragment ) );
		transaction.commit();
		mFragmentManager.executePendingTransactions();
		// Remembered so saveState can persist which root was last shown.
		mRootFragmentId = getName( fragment );
	}

	protected String getName( Fragment fragment )
	{
		return fragment.getClass().getSimpleName();
	}

	public void goOneBack()
	{
		mFragmentManager.popBackStackImmediate();
	}

	public int getSize()
	{
		return mFragmentManager.getBackStackEntryCount();
	}

	public boolean isEmpty()
	{
		return getSize() == 0;
	}

	public void gotToTheRootFragmentBack()
	{
		// The count is read once, so exactly that many pops are made, one per entry present at the
		// start.
		int count = mFragmentManager.getBackStackEntryCount();
		for( int i = 0; i < count; i++ )
		{
			goOneBack();
		}
	}

	public void clearHistory()
	{
		// popBackStackImmediate returns false once there is nothing left to pop, which ends the
		// loop with an empty stack.
		while( mFragmentManager.popBackStackImmediate() )
		{
		}
	}
}
