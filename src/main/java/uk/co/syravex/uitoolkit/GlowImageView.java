/*
 * GlowImageView swaps its picture for a glowing copy while it is pressed and puts the plain
 * picture back when the press ends. onLayout chooses the view whose touches drive this: the direct
 * parent, a view found by id from the root view, or this view itself, and registers onTouch on it.
 * On the first press, the original bitmap is taken from a BitmapDrawable and the glow copy is
 * built once, then kept in mBmp and mBmpGlow. A release restores the plain picture after a short
 * Handler delay, while a cancel or a move out of bounds restores it at once.
 */
package uk.co.syravex.uitoolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows a ImageView with a light around the border;
 * Requires (some) transparency on the image
 * 
 */

public class GlowImageView extends ImageView implements View.OnTouchListener
{
	private final static String TAG = "uk.co.syravex.uitoolkit.GlowImageView";

	/**
	 * Keeps the glow visible briefly after release, so even a quick tap shows it.
	 */
	private final static int SWITCH_OFF_DELAY_MS = 100;
	private int mGlowColor;
	private Handler mHandler;

	private boolean mIsDown;

	private boolean mClickParent;
	private int mParentCtrlId;
	private View mParent;
	private boolean mInBound;
	private Rect mRect;
	private int mFilterColorValue = -1;
	private int mFilterColor = -1;
	private int mSelectedColorFilter;

	private Bitmap mBmpGlow;
	private Bitmap mBmp;
	/**
	 * Extra pixels added to the glow bitmap's width and height, half on each side.
	 */
	private int mGlowMargin;

	public GlowImageView(Context context)
	{
		super(context);
		initCtrl();
	}

	public GlowImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
		initCtrl();
	}

	public GlowImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
		initCtrl();
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlowImageView, defStyle, 0);
		try
		{
			mGlowColor = a.getColor(R.styleable.GlowImageView_glowColor, Color.parseColor("#ffffff"));
			mClickParent = a.getBoolean(R.styleable.GlowImageView_clickParentGlow, false);
			mParentCtrlId = a.getResourceId(R.styleable.GlowImageView_parentCtrlGlow, 0);
			mGlowMargin = a.getDimensionPixelOffset(R.styleable.GlowImageView_glowMargin, 0);
		}
		catch (Exception e)
		{

		}
		finally
		{
			a.recycle();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// clickParentGlow wins over parentCtrlGlow; making this view unclickable leaves the press
		// to the chosen view.
		if (mClickParent == true)
		{
			// Get the containing control
			View parent = (View)getParent();
			if (parent != null && parent instanceof View)
			{
				mParent = (View)parent;
				setClickable(false);
			}
		}
		else if (mParentCtrlId != 0)
		{
			// Get the containing control
			View parent = (View)getRootView().findViewById(mParentCtrlId);
			if (parent != null && parent instanceof View)
			{
				mParent = (View)parent;
				setClickable(false);
			}
		}

		if (mParent == null)
		{
			mParent = this;
		}
		if (mParent != null)
		{
			// onTouch returns false, so the chosen view's own touch handling must take
			// ACTION_DOWN; that needs it clickable, or later MOVE and UP events would not reach
			// it.
			if (mParent.isClickable() != true)
			{
				mParent.setClickable(true);
			}
			mParent.setOnTouchListener(this);
		}
	}

	public void setFilter(int selectedColorFilter)
	{
		mSelectedColorFilter = selectedColorFilter;
	}

	public void initCtrl()
	{
		mHandler = new Handler();
	}

	private void createBitmaps()
	{
		if (getDrawable() instanceof BitmapDrawable)
		{
			BitmapDrawable bd = (BitmapDrawable)getDrawable();
			mBmp = bd.getBitmap();
			mBmpGlow = getGlow(mGlowColor, mBmp);
		}
	}

	private void setNormalState()
	{
		if (mBmp == null)
		{
			createBitmaps();
		}
		// If the drawable is not a BitmapDrawable, no bitmaps exist and the state change is
		// skipped.
		if (mBmp == null)
		{
			return;
		}
		setImageBitmap(mBmp);
		invalidate();
	}

	private void setSelectedState()
	{
		if (mBmp == null)
		{
			createBitmaps();
		}
		if (mBmpGlow == null)
		{
			return;
		}
		setImageBitmap(mBmpGlow);
		invalidate();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mIsDown = true;
			mInBound = true;
			setSelectedState();
			// Events from the direct parent are in the parent's coordinates, so the rect is this
			// view's bounds there: an image at left 20, top 10, sized 50x40, gives (20,10,70,50),
			// and a move to x=80 drops the glow.
			mRect = (view == getParent()) ? new Rect(getLeft(), getTop(), getRight(), getBottom()) : new Rect(0, 0, view.getWidth(), view.getHeight());
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			mIsDown = false;
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					setNormalState();
				}
			}, SWITCH_OFF_DELAY_MS);
			// When touches arrive through another view, the click is passed on to this view's own
			// click handling.
			if (mClickParent == true || mParentCtrlId != 0)
			{
				performClick();
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			mIsDown = false;
			setNormalState();
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			float x = event.getX();
			float y = event.getY();
			boolean inBound = mRect.contains((int)event.getX(), (int)event.getY());
			if (mIsDown && inBound == false)
			{
				mIsDown = false;
				setNormalState();
			}
		}

		return false;
	}

	public Bitmap getGlow(int glowColor, Bitmap orginal)
	{
		// After the first build the cached bitmap is returned and both arguments are ignored.
		if (mBmpGlow != null)
		{
			return mBmpGlow;
		}

		int margin = mGlowMargin;
		int halfMargin = margin / 2;
		// The alpha of the original, blurred outwards to form the glow
		Bitmap alpha = orginal.extractAlpha();
		// An odd margin is split unevenly: 5 gives an offset of 2, leaving 3 pixels on the right
		// and bottom.
		Bitmap bmp = Bitmap.createBitmap(orginal.getWidth() + margin, orginal.getHeight() + margin, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setColor(glowColor);
		// Multiplying each channel by glowColor tints the original copy that sits under the halo.
		LightingColorFilter lightingColorFilter = new LightingColorFilter(glowColor, 1);
		paint.setColorFilter(lightingColorFilter);
		canvas.drawBitmap(orginal, halfMargin, halfMargin, paint);
		paint.setColorFilter(null);
		// OUTER paints the blur only outside the alpha shape, so the halo forms around opaque
		// pixels; with a margin of 0, any halo beyond the image edge is clipped.
		BlurMaskFilter blurFilter = new BlurMaskFilter(10, BlurMaskFilter.Blur.OUTER);
		paint.setMaskFilter(blurFilter);
		canvas.drawBitmap(alpha, halfMargin, halfMargin, paint);
		mBmpGlow = bmp;
		return mBmpGlow;
	}
}
