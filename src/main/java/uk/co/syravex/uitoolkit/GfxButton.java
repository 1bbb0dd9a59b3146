/*
 * Gives a view pressed feedback by swapping an image and a text color on touch, using views looked
 * up in the host activity by id. The caller sets the ids and the images or colors with
 * setImageView and setTextView, then calls initCtrl, which finds the control and installs this
 * object as its touch listener. A press selects the image and color, and release or cancel
 * restores them. A move that leaves the control's bounds, recorded at press time, restores them
 * early. Touches are never consumed, so the control's own click handling still runs.
 */
package uk.co.syravex.uitoolkit;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GfxButton<T> implements View.OnTouchListener{

	
	/*
	 *  T  Generic type is used to define the controller type used in GUI
	 *  e.g could be a AnyTextView,Button,ImageView,ImageButton...
	 * 
	 */
	
	private static final String TAG  = GfxButton.class.getCanonicalName();
	
	private Rect mRect;
	private int mCtrlId;
	private T mCtrl;
	private boolean mIsDown;
	private boolean mInBound;
	private Activity  mParent;
	
	
	// The following are used to define the ImageView for on/off selected and unselect image
	
	private int mCtrlIV;
	private int mIVNormalImage;
	private int mIVSelectedImage;
	
	// The following are used to define the TextView for on/off selected and unselect color
	
	private int mCtrlTV;
	
	private int mTVNormalColor;
	private int mTVSelectedColor;
	
	public static final String LIGHT_FILTER =  "#9fFFFFFF";
	public static final String DARK_FILTER  = "#6f000000";
	
	
	public GfxButton(int ctrlId, FragmentActivity act)
	{
		mCtrlId = ctrlId;
		
		mIsDown = false;
		mInBound = true;
		mParent = act;
		
	}
	
    public void setImageView(int ctrlIVId,int normalImage,int selectedImage)
    {
    	mCtrlIV = ctrlIVId;
    	mIVNormalImage = normalImage;
    	mIVSelectedImage = selectedImage;
    	
    	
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
		

		// Unchecked cast; T matters only through the instanceof View check below, and a missing id
		// leaves mCtrl null so false is returned.
		mCtrl = (T)mParent.findViewById(mCtrlId);
		
		if(mCtrl instanceof View)
	     {
    	   
			View v = (View)mCtrl;
			
			// Made clickable so the view claims the down event and the later move and up events of
			// the gesture still reach this listener.
			if (!v.isClickable())
				v.setClickable(true);
			
			v.setOnTouchListener(this);
			
	    	ret = true;
	    }
	
    	return ret;
	}
    
    /**
     * Used for both states; does nothing when the id finds no ImageView.
     */
    public void setImage(int vId,int nImage)
    {
    	
    	ImageView  imv = (ImageView)mParent.findViewById(vId);
		if (imv != null){
	
			imv.setImageResource(nImage);
		}
		
		
    	
    }
    
    public void setTextColor(int vId,int nColor)
    {
    	
    	TextView  tv = (TextView)mParent.findViewById(vId);
		if (tv != null){
	
			tv.setTextColor(nColor);
		}
		
		
    	
    }
	
	 @Override
		public boolean onTouch(View v, MotionEvent event) {
	     
	     if (event.getAction() == MotionEvent.ACTION_DOWN) {

	    	  mIsDown = true;
	    	  mInBound = true;
	          
	          
	          setTextColor(mCtrlTV,mTVSelectedColor);
	          setImage(mCtrlIV,mIVSelectedImage);
	          
	          
	          
	          
	          Rect rect;
	          if(mCtrl instanceof View)
	          {	        	 
	        	  View cv = (View)mCtrl;
	        	 
	        	 
	        	  int left = cv.getLeft();
	        	  int top = cv.getTop();
	        	 // Bounds in the control's own coordinates, matching the touch event's coordinates
	        	 rect = new Rect(0,
	        			 	     0,
	        					 cv.getRight()-left,
	        					 cv.getBottom()-top);	        	
	        	 
	        	 
	        	 
	        	  // Example: a control with left 10, top 20, right 130, bottom 70 gives a
	        	  // rectangle from 0,0 to 120,50, which MOVE events are checked against.
	        	  mRect = rect;

	          }
	         
	           
	      } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	    	  
	    	  mIsDown = false;

	    	  setTextColor(mCtrlTV,mTVNormalColor);
	    	  setImage(mCtrlIV,mIVNormalImage);
	          
	      } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

	      } else if(event.getAction() == MotionEvent.ACTION_MOVE){
	         
	      	 float xpos = event.getX();
	      	 float ypos = event.getY();

	      	 // Coordinates are truncated to int, and contains excludes the right and bottom edges,
	      	 // so x 120 in a 120-wide control counts as outside.
	      	 boolean inbound = mRect.contains((int)event.getX(), (int)event.getY());
	      	 
	      	
	         // Only the first exit restores the normal look; mIsDown stays false, so moving back
	         // inside does not select it again.
	         if (mIsDown && !inbound){


	            mIsDown = false;
	            setTextColor(mCtrlTV,mTVNormalColor);
		    	setImage(mCtrlIV,mIVNormalImage);
	         }

	         
	      }
		 
	
		// Returning false leaves the event to the view's own handling, so click listeners still
		// fire.
		return false;
	 
	
	 }
	
	
	
	
  
	
}
