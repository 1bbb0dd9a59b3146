/*
 * An image view that tints its drawable while it is being pressed and clears the tint shortly
 * after release. The two-argument constructor reads the tint and the touch-source settings from
 * styled attributes, then initCtrl turns them into the colour in mSelectedColorFilter. Each
 * onLayout picks the view that receives touches (the parent, a view found by id from the root, or
 * this view) and registers this object as its touch listener. onTouch then drives the states: DOWN
 * tints, UP clears after SWITCH_OFF_DELAY_MS, CANCEL clears at once, and MOVE clears when the
 * pointer leaves the recorded bounds.
 */
package uk.co.syravex.uitoolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class FilterImageView extends ImageView implements View.OnTouchListener {

	private static final int SWITCH_OFF_DELAY_MS = 100;

	public static final String LIGHT_FILTER = "#9fFFFFFF";
	public static final String DARK_FILTER = "#6f000000";

	private View mParent;
	private boolean mIsDown;
	private Handler mHandler;

	private int mSelectedColorFilter;

	private static final String TAG = "uk.co.syravex.uitoolkit.FilterImageView";

	private Rect mRect;
	private boolean mInBound;
	private boolean mClickParent;
	private int mParentCtrlId;
	private int mFilterColorValue=-1;
	private int mFilterColor=-1;

	public FilterImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCtrl();
	}

	public FilterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FilterImageView);
		try {
			// -1 marks the colour as unset; opaque white is also -1 as an int, so that colour
			// leads initCtrl to the dark default.
			mFilterColorValue = a.getColor( R.styleable.FilterImageView_filterColorValue, -1);
			mFilterColor = a.getInteger( R.styleable.FilterImageView_filterColor, -1);
			mClickParent = a.getBoolean( R.styleable.FilterImageView_clickParentFilter, false);
			mParentCtrlId = a.getResourceId( R.styleable.FilterImageView_parentCtrlFilter, 0);
		} catch (Exception e) {

		} finally {
			a.recycle();
		}
		initCtrl();
	}

	public FilterImageView(Context context) {
		super(context);
		initCtrl();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// listen for touches on the parent or the given control when configured, otherwise on this view
		if (mClickParent) {
			// With clickParentFilter this view stops being clickable itself, so the parent
			// receives the touches and its click handling.
			View parent = ((View)getParent());
			if (parent != null && parent instanceof View) {
				mParent = parent;
				setClickable(false);
			}
		} else if (mParentCtrlId != 0) {
			View p = getRootView().findViewById(mParentCtrlId);
			if (p != null && p instanceof View) {
				mParent = p;
				setClickable(false);
			}
		}
		if (mParent == null) {
			mParent = this;
		}

		if (mParent != null) {
			if (!mParent.isClickable()) {
				mParent.setClickable(true);
			}
			// Set again on every layout pass, so the listener stays attached to whichever view was
			// chosen last.
			mParent.setOnTouchListener(this);
		}
	}

	/**
	 * The value is stored as the tint colour itself and is applied on the next press.
	 */
	public void setFilter(int resourceId) {
		mSelectedColorFilter = resourceId;
	}

	public void initCtrl() {
		// In the one- and three-argument constructors mFilterColor stays -1, so the default branch
		// runs and, with no colour value, the dark filter is chosen.
		switch (mFilterColor) {
			case 0:
				mSelectedColorFilter = Color.parseColor(DARK_FILTER);
				break;
			case 1:
				mSelectedColorFilter =  Color.parseColor(LIGHT_FILTER);
				break;
			default:
				if (mFilterColorValue != -1) {
					mSelectedColorFilter = mFilterColorValue;
				} else {
					mSelectedColorFilter =  Color.parseColor(DARK_FILTER);
				}
				break;
		}

		mHandler = new Handler();

		// Clears any filter on a drawable already set at construction, e.g. from the layout's src.
		if (getDrawable() != null) {
			getDrawable().clearColorFilter();
		}
	}

	private void setImageColorFilter(int color) {
		// SRC_ATOP draws the colour only over the drawable's non-transparent pixels, so the tint
		// follows the image's shape.
		this.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		invalidate();
	}	

	private void clearImageColorFilter() {
		this.getDrawable().clearColorFilter();
		invalidate();		
	}

	private void setNormalState() {
		clearImageColorFilter();
	}

	private void setSelectedState() {
		this.setImageColorFilter(mSelectedColorFilter);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mIsDown = true;
			mInBound = true;
			setSelectedState();
			// This view's bounds in the coordinates of the touched view's events. MOVE uses them to
			// drop the tint once the finger leaves.
			if (v == this) {
				mRect = new Rect(0, 0, this.getWidth(), this.getHeight());
			} else {
				mRect = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mIsDown = false;
			// delay setting to off state back so as to allow the UI element to be seen	
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setNormalState();
				}
			}, SWITCH_OFF_DELAY_MS);
			
			if (mClickParent || mParentCtrlId != 0) {
				// When touches arrive through another view, this fires this view's own click
				// handling on release.
				performClick();
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			mIsDown = false;
			setNormalState();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			//to check if the pointer is within the bounds of view.

			float px = event.getX();
			float py = event.getY();

			boolean contains = mRect.contains((int)px, (int)py);
			if (mIsDown && !contains) {
				mIsDown = false;
				setNormalState();
			}
		}
		// Returning false leaves the event unconsumed, so the touched view still runs its normal
		// press and click handling.
		return false;
	}
}
