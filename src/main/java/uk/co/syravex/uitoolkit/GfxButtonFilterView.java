/*
 * Tints the drawable of an ImageView while a control is pressed, looking both up by id inside a
 * given parent View, so no activity is needed. Configure it with setImageViewSelectedMask, then
 * call initCtrl to find the control and install this object as its touch listener. A press applies
 * the tint, and a move outside the control's bounds clears it at once. Release or cancel clears it
 * after a short delay posted to a Handler. Touch events are never consumed, so the control's own
 * click handling still runs.
 */
package uk.co.syravex.uitoolkit;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GfxButtonFilterView<T> implements View.OnTouchListener {


    /*
     *  T  Generic type is used to define the controller type used in GUI
     *  e.g could be a AnyTextView,Button,ImageView,ImageButton...
     *
     */

    private static final String TAG  =  GfxButton.class.getName();

    /*Delay before the normal state is restored after release*/
    private static final int  SWITCH_OFF_DELAY_MS = 200 ;
    private Rect mRect;
    private int mCtrlId;
    private T mCtrl;
    private boolean mIsDown;
    private boolean mInBound;
    /**
     * Root searched by every lookup; both the control and the ImageView must be inside it.
     */
    private View mParent;
    /**
     * Bound to the constructing thread's looper, which must exist; the delayed restore runs on
     * that thread.
     */
    private Handler mHandler;

    // The following are used to define the ImageView for on/off selected and unselect image

    private int mCtrlIV;
    private int mIVNormalImage;
    private int mIVSelectedImage;
    /**
     * Color int drawn over the image while pressed.
     */
    private int mSelectedColorFilter;

    // The following are used to define the TextView for on/off selected and unselect color

    private int mCtrlTV;

    private int mTVNormalColor;
    private int mTVSelectedColor;

    public static final String LIGHT_FILTER =  "#9fFFFFFF";
    public static final String DARK_FILTER  = "#6f000000";


    public GfxButtonFilterView(int ctrlId, View act)
    {
        mCtrlId = ctrlId;

        mIsDown = false;
        mInBound = true;
        mParent = act;
        mHandler = new Handler();
    }

    public void setImageViewSelectedMask(int ctrlIVId,int selectedColorFilter)
    {
        mCtrlIV = ctrlIVId;
        mSelectedColorFilter = selectedColorFilter;

    }

    public void setTextView(int ctrlTVId,int normalColor,int selectedColor)
    {
        mCtrlTV = ctrlTVId;
        mTVNormalColor = normalColor;
        mTVSelectedColor = selectedColor;

    }

    public boolean initCtrl()
    {
        boolean ret = false;


        // findViewById searches only this view and its children; a null result makes initCtrl
        // return false.
        mCtrl = (T)mParent.findViewById(mCtrlId);

        if(mCtrl instanceof View)
        {

            View v = (View)mCtrl;

            // Making the view clickable lets it claim the down event, so the later move and up
            // events of the gesture reach this listener.
            if (!v.isClickable())
                v.setClickable(true);


            v.setOnTouchListener(this);

            ret = true;
        }

        return ret;
    }

    private void setImage(int vId,int nImage)
    {

        ImageView imv = (ImageView)mParent.findViewById(vId);
        if (imv != null){

            imv.setImageResource(nImage);
        }



    }

    private void setImageColorFilter(int vId,int nColor)
    {

        ImageView imv = (ImageView)mParent.findViewById(vId);
        if (imv != null){

            Drawable  dr = imv.getDrawable();
            // SRC_ATOP leaves the drawable's transparent areas clear and tints only its visible
            // pixels.
            dr.setColorFilter(nColor, PorterDuff.Mode.SRC_ATOP);
            imv.invalidate();
        }

    }

    private void clearImageColorFilter(int vId)
    {
        ImageView imv = (ImageView)mParent.findViewById(vId);
        if (imv != null){

            Drawable  dr = imv.getDrawable();
            // Clearing the filter on the drawable returns it to its unfiltered colors; invalidate
            // forces the redraw.
            dr.clearColorFilter();
            imv.invalidate();
        }

    }



    private void setTextColor(int vId,int nColor)
    {

        TextView tv = (TextView)mParent.findViewById(vId);
        if (tv != null){

            tv.setTextColor(nColor);
        }



    }

    /**
     * Restores only the image; neither state method changes any text color.
     */
    private void setNormalState()
    {
        clearImageColorFilter(mCtrlIV);

    }

    private void setSelectedState()
    {
        setImageColorFilter(mCtrlIV,mSelectedColorFilter);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            mIsDown = true;
            mInBound = true;



            setSelectedState();

            Rect rect;
            if(mCtrl instanceof View)
            {
                View cv = (View)mCtrl;


                // Example: a view 120 wide and 50 high gives a 0,0 to 120,50
                // rectangle.
                rect = new Rect(0,0,cv.getWidth(),cv.getHeight());



                // Example: with a rectangle from 0,0 to 120,50, a move at x 60, y 25 stays inside,
                // and one at y 55 leaves it.
                mRect = rect;

            }


        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            mIsDown = false;

            // The 200 ms delay keeps the tint visible after a quick tap instead of clearing it in
            // the same frame.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    setNormalState();

                }
            }	, SWITCH_OFF_DELAY_MS );

        } else if(event.getAction() == MotionEvent.ACTION_MOVE){

            float xpos = event.getX();
            float ypos = event.getY();

            // Casting floats to int truncates them, so y 49.9 becomes 49 and is still inside a
            // 50-high rectangle.
            boolean inbound = mRect.contains((int)event.getX(), (int)event.getY());


            // Clears the tint only once per press; moving back inside the bounds keeps the normal
            // look.
            if (mIsDown && !inbound){


                mIsDown = false;
                setNormalState();

            }


        }


        // Not consuming the event lets the view's click listener fire on release.
        return false;


    }





}
