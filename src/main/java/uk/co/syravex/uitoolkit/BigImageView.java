package uk.co.syravex.uitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BigImageView extends ImageView {

	private static final String TAG = "uk.co.syravex.uitoolkit.BigImageView";
	private String mLocalPath;
	private byte[] mRawImageData;

	public BigImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCtrl();
	}

	public BigImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		context.obtainStyledAttributes(attrs, R.styleable.FilterImageView).recycle();
		initCtrl();
	}

	public BigImageView(Context context) {
		super(context);
		initCtrl();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	public void initCtrl() {

	}
	
	@SuppressWarnings("deprecation")
	public boolean setImageBitmapBig(String localPath) {
		boolean ok = false;

		mLocalPath = localPath;

		// get view width
		int w = getWidth();
		// get view height
		int h = getHeight();

		if (w <= 0 || h <= 0) {
			return false;
		}

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;			

		BitmapFactory.decodeFile(mLocalPath, options);
		int photoWidth = options.outWidth;
		int photoHeight = options.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoWidth/w, photoHeight/h);

		// Decode the image file into a Bitmap sized to fill the view
		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleFactor;
		options.inPurgeable = true;

		// If the bounds pass could not read the file, outWidth and outHeight are -1, this decode
		// returns null and the method returns false.
		Bitmap bitmap = BitmapFactory.decodeFile(mLocalPath, options);
		if (bitmap != null) {
			setImageBitmap(bitmap);
			ok = true;
		}

		return ok;
	}
	
	/**
	 * Works like the path overload but reads from the array, which must be non-null.
	 */
	public boolean setImageBitmapBig(byte[] rawBitmapData) {
		boolean ok = false;

		mRawImageData = rawBitmapData;

		// get view width
		int w = getWidth();
		// get view height
		int h = getHeight();

		if (w <= 0 || h <= 0) {
			return false;
		}

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;			

		BitmapFactory.decodeByteArray(mRawImageData, 0, mRawImageData.length, options);
		int photoWidth = options.outWidth;
		int photoHeight = options.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoWidth/w, photoHeight/h);

		// Decode the image data into a Bitmap sized to fill the view
		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleFactor;
		options.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeByteArray(mRawImageData, 0, mRawImageData.length, options);
		if (bitmap != null) {
			setImageBitmap(bitmap);
			ok = true;
		}

		return ok;
	}
}
