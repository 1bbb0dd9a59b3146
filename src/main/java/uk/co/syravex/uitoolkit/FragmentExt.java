/*
 * Wraps a support Fragment with helpers that find child views by id in a stored content view and
 * set their text, colors, visibility, tags, click handlers and check state, plus shortcuts for
 * starting activities and services. Every id-based helper searches the view stored through
 * setContent, so that view must be set before they are called; most of them do nothing when the id
 * is not found. The fragment also keeps a database handle that is opened on each resume. It holds
 * one broadcast receiver whose registration is tracked by a flag and undone on pause.
 */
package uk.co.syravex.uitoolkit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.syravex.uitoolkit.db.DatabaseManager;

public class FragmentExt extends Fragment {


	/**
	 * Extended fragment which includes associated view,database access,broadcast receiver 
	 */
	private static final String TAG = "uk.co.syravex.uitoolkit.FragmentExt";
	/**
	 * Root view searched by every id-based helper; it stays null until setContent is called.
	 */
	private View mContent;
	/**
	 * Created once in the constructor and reused for every registration, so it is the same object
	 * that unRegisterReceiver removes.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Handle from DatabaseManager, set on each resume and returned by getDatabase; null until the
	 * first resume.
	 */
	private SQLiteDatabase mCon;
	/**
	 * True once registerReceiver has run since the last resume; onPause unregisters only when it
	 * is set.
	 */
	private boolean registerReceiver;

	public FragmentExt() {
		super();
		// The anonymous receiver forwards only the intent's extras to the onReceiveBroadcast hook,
		// and those extras can be null when the intent carries none.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				Bundle extras = intent.getExtras();
				onReceiveBroadcast(extras);
			}
		};

	}
	
	/**
	 * Hook for subclasses, called for each broadcast the receiver gets; the base version does
	 * nothing.
	 */
	public void onReceiveBroadcast(Bundle extras)
	{
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Open the database and store the reference

		registerReceiver = false;
		mCon = DatabaseManager.getInstance().openDatabase(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the registration made through registerReceiver, if any, while the activity is
		// still attached.
		unRegisterReceiver();

	}

	public View getContent() {
		return mContent;
	}

	public void setContent(View mContent) {
		this.mContent = mContent;
	}

	/**
	 * Hides with GONE, so the view takes no layout space; the INV variants use INVISIBLE, which
	 * keeps its space. Missing ids are ignored.
	 */
	public void setVisibility(int id, boolean show) {
		View v = mContent.findViewById(id);
		if (v != null) {
			v.setVisibility((show) ? View.VISIBLE : View.GONE);
		}
	}
	
	public void setVisibilityINV(int id, boolean show) {
		View v = mContent.findViewById(id);
		if (v != null) {
			v.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public void setVisibility(View v, boolean show) {
		
		if (v != null) {
			v.setVisibility((show) ? View.VISIBLE : View.GONE);
		}
	}
	
	public void setVisibilityINV(View v, boolean show) {
		
		if (v != null) {
			v.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public TextView getTextView(int idTextView)
	{
		
		TextView txtv = (TextView)mContent.findViewById(idTextView);		
		return txtv;

	}
	

	public void setTextView(int idTextView, String text)
	{
		
		TextView  txtv = getTextView(idTextView);
		if (txtv != null){
		txtv.setText(text);
		}	

	}
	
	public void setTextColor(int idTextView,int color)
	{
		
		TextView  txtv = getTextView(idTextView);
		if (txtv != null){
		    txtv.setTextColor(color);

		}	

	}
	
	/**
	 * Looks up any View, not only a TextView, so it works on layouts too.
	 */
	public void setBgColor(int idTextView,int color)
	{
		
		View  txtvRoot = getContent().findViewById(idTextView);
		if (txtvRoot != null){
			
			txtvRoot.setBackgroundColor(color);
		}	

	}
	
	
	/**
	 * Resolves the string resource through the fragment, which needs the fragment to be attached.
	 */
	public void setTextView(int idTextView,int stringID )
	{

		setTextView(idTextView,getString(stringID));

	}
	
	public void setTextViewHtml(int idTextView, String text)
	{
		
		TextView  txtv = getTextView(idTextView);
		if (txtv != null){
		
		// Html.fromHtml turns tags in the text into styled spans, so the text is shown formatted
		// rather than as raw markup.
		txtv.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		}	


	}

	
	/**
	 * Empty or null text hides the view with GONE; for example "" hides it and "Hi" sets "Hi".
	 * Setting text does not change visibility, so a view hidden by an earlier call stays hidden. A
	 * null view goes to setVisibility(View, boolean), which ignores it.
	 */
	public void setTextViewOrHide(int idTextView, String text)
	{
		
		TextView txtv = getTextView(idTextView);
		if (txtv != null && !TextUtils.isEmpty(text))
		    txtv.setText(text);
		else
		    setVisibility(txtv, false);


	}
	
	/**
	 * Casts the activity to View.OnClickListener, which throws ClassCastException if it does not
	 * implement that interface; a null activity gives a null listener, and the method then returns
	 * null.
	 */
	public TextView  setTextViewOnClick(int idTextView, Activity act)
	{
		/**
		 * Set the click handler for a textView
		 * @param idTextView, act handler (implements onClick)
		 * @return returns the textView it applied the handler to, or null if none was applied
		 */
		View.OnClickListener lclick = (View.OnClickListener)act;
		TextView  txtv = (TextView)mContent.findViewById(idTextView);
		if (txtv != null && lclick != null){
			txtv.setOnClickListener(lclick);
			return txtv;
		}	

		return null;
	}
	

	public EditText getEditText(int idEditText )
	{
		EditText  eTxtv =(EditText)mContent.findViewById(idEditText);		
		return eTxtv;

	}


    /**
     * Returns null, not an empty string, when the id is missing, so callers must check the result
     * before using it.
     */
    public String  getEditString(int idEditText )
    {
        EditText  eTxtv =(EditText)mContent.findViewById(idEditText);
        if (eTxtv !=null)
            return eTxtv.getText().toString();
        else
            return null;

    }

   public void  setEditText(int idEditText, String text)
	{
		
	  EditText  eTxtv = (EditText)mContent.findViewById(idEditText);
		if (eTxtv != null){
			eTxtv.setText(text);
		
		}

	}
   
   
   public void  setEditTextError(int idEditText, String text)
	{
		
	  EditText  eTxtv = (EditText)mContent.findViewById(idEditText);
		if (eTxtv != null){
			eTxtv.setError(text);
		
		}

	}

	/**
	 * Takes the string from the activity's resources, so getActivity must be non-null here.
	 */
	public void setEditTextError(int idEditText,  int stringID )
	{
		
	    String text = getActivity().getResources().getString(stringID);
	    
		EditText  eTxtv = (EditText)mContent.findViewById(idEditText);
		if (eTxtv != null){
			eTxtv.setError(text);
		
		}
		
	}

	

	/**
	 * The button is returned even when lclick is null and no handler was set.
	 */
	public  Button setButtonOnClick(int idButton, View.OnClickListener lclick)
	{
		/**
		 * Set the click handler for a button
		 * @param idButton, lclick handler (implements onClick)
		 * @return returns the button it applied the handler to
		 */
		Button btn = (Button)mContent.findViewById(idButton);
		if ((btn !=null) && (lclick != null)){
			btn.setOnClickListener(lclick);

		}	
		
		return btn;
	}
	
	public  View setOnClick(int Id, View.OnClickListener lclick)
	{
		/**
		 * Set the click handler for a view object e.g button,linearlayout...
		 * @param Id, lclick handler (implements onClick)
		 * @return returns the object it applied the handler to
		 */
		
		View  v = mContent.findViewById(Id);
		if ((v !=null) && (lclick != null)){
			// Forced clickable so that views such as layouts, which are not clickable by default,
			// react to taps.
			v.setClickable(true);
			v.setOnClickListener(lclick);

		}	
		
		return v;
	}
	
	public Button setButtonText(int idButton, String text)
	{
		Button  btn = (Button)mContent.findViewById(idButton);
		if (btn !=null){
		btn.setText(text);
		}	
		return btn;
	}
	
	public Button setButtonText(int idButton,int stringID)
	{
		return setButtonText(idButton, getString(stringID));
	}
	
	/**
	 * Sets the text and the tag together, so a shared click handler can tell buttons apart by
	 * getTag.
	 */
	public Button setButtonText(int idButton,String text,Object tag)
	{
		Button  btn = (Button)mContent.findViewById(idButton);
		if (btn !=null){
		btn.setText(text);
		btn.setTag(tag);
		}	
		return btn;
	}
	
	public Button setButtonText(int idButton,int stringID,Object tag)
	{
		
		return setButtonText(idButton,getString(stringID),tag);
	}
	
	public ImageView setImageSrcRes(int idImage,int srcRes)
	{
		ImageView img =(ImageView) mContent.findViewById(idImage);
		if (img != null)
		{
			img.setImageResource(srcRes);
			
		}
		
		return img;
		
	}
	
	public void setTag(int idImage,Object tag)
	{
		
		View v =  mContent.findViewById(idImage);
		if (v !=null )
			v.setTag(tag);
		
	}
	
	/**
	 * Returns null both for a missing view and for a view with no tag.
	 */
	public Object getTag(int idV)
	{
		
		View v =  mContent.findViewById(idV);
		if (v !=null )
			return v.getTag();
		else
			return null;
		
	}
	
	/**
	 * Returns the layout whether or not a listener was attached; pass null to only look it up.
	 */
	public LinearLayout getLinearLayout(int id,View.OnClickListener lclick)
	{
		

		LinearLayout  linearLayout = (LinearLayout) mContent.findViewById(id);

		if (linearLayout != null && (lclick != null)){
			 linearLayout.setOnClickListener(lclick);
		}
		
		return linearLayout;
	}
	
public RelativeLayout getRelativeLayout(int id,View.OnClickListener lclick)
	
	{
		
		

		RelativeLayout  layout = (RelativeLayout) mContent.findViewById(id);

		if (layout != null && (lclick != null)){
			 layout.setOnClickListener(lclick);
		}
		
		return layout;
	}
	
	
public void startActivity(Class<?> cls,Bundle data )
{
	 final Intent intent = new Intent(getActivity(), cls);
	 
	 if (data != null)
	 {
		 intent.putExtras(data);
	 }
	 startActivity(intent);

}

public void startActivityNoEffect(Class<?> cls,Bundle data )
{
	 final Intent intent = new Intent(getActivity(), cls);
	 // Added before the caller's bundle, so a "noEffect" key inside data overwrites this true
	 // value when putExtras merges it.
	 intent.putExtra("noEffect", true);
	 
	 if (data != null)
	 {
		 intent.putExtras(data);
		 
	 }
	 
	 startActivity(intent);

}

public void startActivity(Class<?> cls)
{
	  startActivity(new Intent(getActivity(), cls)); 

}

public void startActivityNoEffect(Class<?> cls)
{
	 Intent intent = new Intent(getActivity(), cls);
	 intent.putExtra("noEffect", true);
	 startActivity(intent);
	
}


/**
 * The request code comes back with the result to this fragment's onActivityResult.
 */
public void startActivityForResult(Class<?> cls,int ReqResult,Bundle data )
{
	 final Intent intent = new Intent(getActivity(), cls);
	 
	 if (data != null)
	 {
		 intent.putExtras(data);
	 }
	 startActivityForResult(intent,ReqResult);

}

public void startActivityForResult(Class<?> cls,int ReqResult)
{
	 startActivityForResult(new Intent(getActivity(), cls), ReqResult);

}

public void startActivityForResultNoEffect(Class<?> cls,int ReqResult)
{
	 final Intent intent = new Intent(getActivity(), cls);
	 intent.putExtra("noEffect", true);
	 startActivityForResult(intent,ReqResult);

}

public void startService(Class<?> cls, Bundle data)
{
	final Intent intent = new Intent(getActivity(), cls);
	if (data != null)
		intent.putExtras(data);
	// Started through the host activity, so the fragment must be attached.
	getActivity().startService(intent);
	
}


/**
 * Registers the shared receiver with the activity for one action string; the flag lets onPause
 * know to unregister it.
 */
protected void registerReceiver(String filter) {

	registerReceiver = true;
    getActivity().registerReceiver(receiver, new IntentFilter(filter));}

private void unRegisterReceiver() {

	if (registerReceiver)
		getActivity().unregisterReceiver(receiver);
}




public SQLiteDatabase getDatabase()
{
	return mCon;
}


/**
 * Returns false both when the box is unchecked and when the id is missing, so the two cases cannot
 * be told apart.
 */
public boolean getCheckBox(int idCheckbox){
	
	boolean state = false;
	
	CheckBox checkBoxV = (CheckBox)mContent.findViewById(idCheckbox);
    if (checkBoxV != null){
		state = checkBoxV.isChecked();
	}
	
	return state;
	
	
}

public boolean getRadioButton(int idRadioButton){
	
	boolean state = false;
	
	RadioButton radioButtonV = (RadioButton)mContent.findViewById(idRadioButton);
    if (radioButtonV != null){
		state = radioButtonV.isChecked();
	}
	
	return state;
	
	
}

/**
 * Returns whether the box was found; false means nothing changed.
 */
public boolean setCheckBox(int idCheckbox,boolean state){
	
	CheckBox checkBoxV = (CheckBox)mContent.findViewById(idCheckbox);
    if (checkBoxV != null){
    	checkBoxV.setChecked(state) ;
    	return true;
	}
	
	return false;
	
	
}

public boolean setRadioButton(int idRadioButton,boolean state){
	
	RadioButton radioButtonV = (RadioButton)mContent.findViewById(idRadioButton);
    if (radioButtonV != null){
    	radioButtonV.setChecked(state);
    	return true;
	}
	
	return false;
	
	
}

/**
 * A null listener removes any existing one from a found box.
 */
public boolean setOnCheckBoxChangeListener(int idCheckbox,CompoundButton.OnCheckedChangeListener changeListener){
	
	CheckBox checkBoxV = (CheckBox)mContent.findViewById(idCheckbox);
    if (checkBoxV != null){
    	checkBoxV.setOnCheckedChangeListener(changeListener);   
    	return true;
	}
	
	return false;
	
	
}


/**
 * The value goes to setBackgroundColor, so it is read as a color int, not as a resource id.
 */
public void setBackground(int idView ,int res)
{
	View v =mContent.findViewById(idView);
	
	
	if (v !=null)
	{
		v.setBackgroundColor(res);
	}
	
	
}



}
