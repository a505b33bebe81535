package com.dalvato.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @brief Activity which allows to crop an image
 */
public class ImageCroppingActivity extends Activity {

    /**
     * @name Constants
     */
    /*@{*/
    private static final String TAG = ImageCroppingActivity.class.getSimpleName() + " - ";

    public static final String EXTRA_RESIZE_WIDTH = "EXTRA_RESIZE_WIDTH";
    public static final String EXTRA_OUTPUT = "EXTRA_OUTPUT";
    public static final String EXTRA_CIRCLE = "EXTRA_CIRCLE";
    
    /**
     * Result code set when extracting the region fails with OutOfMemoryError twice; it differs
     * from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_MEMORY_ISSUE = 2;
    
    /**
     * Frame stroke in dp; times density, two strokes per side are treated as border, so the zone's
     * inner area is its size minus four strokes.
     */
    public static final int STROKE_WIDTH = 3;
    /*@}*/

    /**
     * @name Private Members
     */
    /*@{*/
    private Uri mOutputUri;

    private ViewGroup mParent;

    private ImageView mImage;

    private View mCropZone;
    private FrameLayout.LayoutParams mCropZoneLayoutParams;

    private ImageView mHandle;
    private FrameLayout.LayoutParams mHandleLayoutParams;

    /**
     * Stays true until the first focus change, because view sizes read in onCreate are still zero.
     */
    private boolean mFirstTime;

    /**
     * Laid-out ImageView size in pixels, read at first focus and used to derive the scale and
     * offsets.
     */
    private int mImageWidth;
    private int mImageHeight;

    private int mBitmapWidth;
    private int mBitmapHeight;

    private double mDrawableRatio;
    private double mImageRatio;

    /**
     * Displayed pixels per bitmap pixel under fit-center scaling; dividing screen distances by it
     * gives bitmap distances.
     */
    private double mScaleFactor;

    /**
     * Offsets of the displayed bitmap inside the view; one of the two is always zero, and both
     * bound the crop zone.
     */
    private int mTopMargin;
    private int mLeftMargin;

    /**
     * Output width in pixels, or -1 to keep the extracted size.
     */
    private int mResizeWidth;
    private boolean mCircle;

    /**
     * Intrinsic width of the handle drawable, used to center the handle on both axes.
     */
    private int mHandleWidth;

    private float mDensity;
    /*@}*/

    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(/* R.layout.image_cropping_activity */0);

	mFirstTime = true;

	mParent = (ViewGroup) findViewById(/*R.id.image_cropping_parent*/0);

	mDensity = getResources().getDisplayMetrics().density;

	// Retrieve input parameters
	Intent intent = getIntent();
	Uri uri = intent.getData();
	if (uri == null) {
	    throw new IllegalArgumentException("data must be set");
	}
	mOutputUri = (Uri) intent.getParcelableExtra(EXTRA_OUTPUT);
	if (mOutputUri == null) {
	    throw new IllegalArgumentException("EXTRA_OUTPUT must be set");
	}
	// Only file URIs are accepted because the result is written with a FileOutputStream on the
	// URI's path.
	if (!"file".equals(mOutputUri.getScheme())) {
	    throw new IllegalArgumentException("EXTRA_OUTPUT must be a file:// uri");
	}

	// image
	mImage = (ImageView) findViewById(/*R.id.image_cropping_image*/0);
	Bitmap bitmap = null;
	try {
	    bitmap = ImageTools.retryDecodeUri(getContentResolver(), uri);
	} catch (FileNotFoundException e) {
	    Log.e("PHONEBACKUP", TAG + "Cannot open file", e);
	    throw new IllegalArgumentException("data");
	}
	// Finishing without setResult returns RESULT_CANCELED, the default; the else branch keeps the
	// rest of setup from running on a missing bitmap.
	if (bitmap == null) {
	    Log.d("PHONEBACKUP", TAG + "File doesn't contain photo");
	    finish();
	} else {
	    mBitmapWidth = bitmap.getWidth();
	    mBitmapHeight = bitmap.getHeight();
	    if (AppConfig.DEBUG)
		Log.d("PHONEBACKUP", TAG + "mBitmapWidth=" + mBitmapWidth);
	    if (AppConfig.DEBUG)
		Log.d("PHONEBACKUP", TAG + "mBitmapHeight=" + mBitmapHeight);
	    mImage.setImageBitmap(bitmap);

	    // resize bitmap
	    mResizeWidth = intent.getIntExtra(EXTRA_RESIZE_WIDTH, -1);

	    // circle
	    mCircle = intent.getBooleanExtra(EXTRA_CIRCLE, false);

	    // init the value for the crop zone
	    initCropZoneAndHandle();

	    // OK button
	    Button buttonOk = (Button) findViewById(/*R.id.image_cropping_ok*/0);
	    buttonOk.setOnClickListener(mButtonOkOnClickListener);
	    // Cancel button
	    Button buttonCancel = (Button) findViewById(/*R.id.image_cropping_cancel*/0);
	    buttonCancel.setOnClickListener(mButtonCancelOnClickListener);
	}

    }

    /**
     * Called when focus has been changed
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);

	// Runs the layout-dependent setup once, on the first focus change, when getWidth and getHeight
	// are non-zero.
	if (mFirstTime) {
	    // coordinates of the image
	    initImageValues();

	    // center the crop zone and resize it to 100dp
	    int size = (int) (100 * mDensity);
	    // Resizing before moving matters: moveCropZone clamps with the new width and height. For a
	    // 1080x1500 view at density 3, size is 300 and the zone is placed at (390, 600).
	    resizeCropZone(size, size);
	    moveCropZone((mImageWidth - size) / 2, (mImageHeight - size) / 2);

	    mFirstTime = false;
	}
    }

    /**
     * Listener for the image cropping zone
     */
    private final View.OnTouchListener mCropZoneOnTouchListener = new View.OnTouchListener() {
	private int mDragOriginX;
	private int mDragOriginY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    final int eventaction = event.getAction();

	    switch (eventaction) {
	    case MotionEvent.ACTION_DOWN:
		// the gesture has begun
		mDragOriginX = ((int) event.getRawX()) - mCropZoneLayoutParams.leftMargin;
		mDragOriginY = ((int) event.getRawY()) - mCropZoneLayoutParams.topMargin;

		break;
	    case MotionEvent.ACTION_MOVE:

		// the gesture is continuing
		final int x = ((int) event.getRawX()) - mDragOriginX;
		final int y = ((int) event.getRawY()) - mDragOriginY;

		moveCropZone(x, y);

		break;
	    }

	    // Returning true consumes the down event so the following move events reach this listener.
	    return true;
	}
    };

    /**
     * Listener for the handle
     */
    private final View.OnTouchListener mHandleOnTouchListener = new View.OnTouchListener() {
	private int mDragHandleOriginX;
	private int mDragHandleOriginY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    final int eventaction = event.getAction();

	    switch (eventaction) {
	    case MotionEvent.ACTION_DOWN:
		// the gesture has begun
		mDragHandleOriginX = ((int) event.getRawX()) - (mCropZoneLayoutParams.leftMargin + mCropZoneLayoutParams.width);
		mDragHandleOriginY = ((int) event.getRawY()) - (mCropZoneLayoutParams.topMargin + mCropZoneLayoutParams.height);
		break;
	    case MotionEvent.ACTION_MOVE:
		// the gesture is continuing
		final int x = ((int) event.getRawX()) - mDragHandleOriginX;
		final int y = ((int) event.getRawY()) - mDragHandleOriginY;

		// Double division, so a zero vertical offset gives infinity, or NaN when both offsets are
		// zero, which takes the else branch instead of throwing.
		double ratio = (double) (x - mCropZoneLayoutParams.leftMargin)
			/ (y - mCropZoneLayoutParams.topMargin);
		// keep the crop zone square, following the larger of the two moves
		int cursorX;
		int cursorY;
		// Example: zone at (100, 200), corner dragged to (400, 350): ratio 300/150 = 2, so cursorX
		// = 400 and cursorY = 400 - 100 + 200 = 500, a 300x300 square.
		if (ratio > 1) {
		    cursorX = x;
		    cursorY = x - mCropZoneLayoutParams.leftMargin + mCropZoneLayoutParams.topMargin;
		} else {
		    cursorY = y;
		    cursorX = y - mCropZoneLayoutParams.topMargin + mCropZoneLayoutParams.leftMargin;
		}

		// do not make the crop zone inside its frame stroke smaller than 15 pixels
		float minSize = 15 + STROKE_WIDTH * mDensity * 4;
		// At density 2, minSize = 15 + 3 * 2 * 4 = 39 pixels; smaller requests are ignored and the
		// zone keeps its size.
		if ((cursorX > mCropZoneLayoutParams.leftMargin + minSize) && (cursorY > mCropZoneLayoutParams.topMargin + minSize)) {
		    resizeCropZone(cursorX - mCropZoneLayoutParams.leftMargin, cursorY - mCropZoneLayoutParams.topMargin);
		}

		break;
	    }

	    return true;
	}
    };

    /**
     * Listener for the OK button
     */
    private final View.OnClickListener mButtonOkOnClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    // get bitmap
	    BitmapDrawable drawable = (BitmapDrawable) mImage.getDrawable();
	    Bitmap bitmap = drawable.getBitmap();
	    int bitmapWidth = bitmap.getWidth();
	    int bitmapHeight = bitmap.getHeight();

	    if (AppConfig.DEBUG)
		Log.d("PHONEBACKUP", TAG + "bitmapWidth=" + bitmapWidth);
	    if (AppConfig.DEBUG)
		Log.d("PHONEBACKUP", TAG + "bitmapHeight=" + bitmapHeight);

	    // real drawable's start
	    float drawableLeft = mCropZoneLayoutParams.leftMargin - mLeftMargin + STROKE_WIDTH * mDensity * 2;
	    float drawableTop = mCropZoneLayoutParams.topMargin - mTopMargin + STROKE_WIDTH * mDensity * 2;
	    // real drawable's size
	    float stroke = STROKE_WIDTH * mDensity * 4;
	    float drawableWidth = mCropZoneLayoutParams.width - stroke;
	    float drawableHeight = mCropZoneLayoutParams.height - stroke;

	    // start in bitmap coordinates
	    int extractX = (int) (drawableLeft / mScaleFactor);
	    int extractY = (int) (drawableTop / mScaleFactor);
	    // size in bitmap coordinates
	    int extractWidth = (int) (drawableWidth / mScaleFactor);
	    int extractHeight = (int) (drawableHeight / mScaleFactor);

	    if (AppConfig.DEBUG)
		Log.d("PHONEBACKUP", TAG + "extractX=" + extractX);
	    if (AppConfig.DEBUG)
		Log.d("PHONEBACKUP", TAG + "extractY=" + extractY);
	    if (AppConfig.DEBUG)
		Log.d("PHONEBACKUP", TAG + "extractWidth=" + extractWidth);
	    if (AppConfig.DEBUG)
		Log.d("PHONEBACKUP", TAG + "extractHeight=" + extractHeight);

	    Matrix matrix = null;
	    if (AppConfig.DEBUG)
		Log.d("PHONEBACKUP", TAG + "mResizeWidth=" + mResizeWidth);
	    if (mResizeWidth != -1) {
		matrix = new Matrix();
		// One factor for both axes keeps the extracted square square; for example, mResizeWidth
		// 200 over extractWidth 400 gives 0.5.
		float resizeFactor = ((float) mResizeWidth) / extractWidth;

		if (AppConfig.DEBUG)
		    Log.d("PHONEBACKUP", TAG + "resizeFactor=" + resizeFactor);

		matrix.preScale(resizeFactor, resizeFactor);
	    }

	    // create scaled bitmap
	    Bitmap scaledBitmap;
	    try {
		// The matrix applies the optional scaling during the copy; passing false turns off bitmap
		// filtering.
		scaledBitmap = Bitmap.createBitmap(bitmap, extractX, extractY, extractWidth, extractHeight,
			matrix, false);
	    } catch (OutOfMemoryError e) {
		// One retry after requesting a garbage collection; a second failure ends the activity with
		// RESULT_MEMORY_ISSUE.
		Log.w("PHONEBACKUP", TAG + "Couldn't extract bitmap: retrying once", e);
		System.gc();
		try {
		    scaledBitmap = Bitmap.createBitmap(bitmap, extractX, extractY, extractWidth, extractHeight,
			    matrix, false);
		} catch (OutOfMemoryError e2) {
		    Log.w("PHONEBACKUP", TAG + "Couldn't extract bitmap after trying twice: giving up", e2);
		    setResult(RESULT_MEMORY_ISSUE);
		    finish();
		    return;
		}

	    }

	    // write bitmap
	    try {
		File file = new File(mOutputUri.getPath());
		// Creates missing parent directories so the output stream can be opened.
		file.getParentFile().mkdirs();
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
		try {
		    // A failed close is only logged, and the activity still reports RESULT_OK.
		    fileOutputStream.close();
		} catch (IOException e) {
		    Log.w("PHONEBACKUP", TAG + "close", e);
		}
	    } catch (FileNotFoundException e) {
		Log.e("PHONEBACKUP", TAG + "Cannot create FileOutputStream", e);
		setResult(RESULT_CANCELED);
		finish();
		return;
	    }

	    setResult(RESULT_OK);
	    finish();
	}
    };

    /**
     * Listener for the Cancel button
     */
    private final View.OnClickListener mButtonCancelOnClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    setResult(RESULT_CANCELED);
	    finish();
	}
    };

    /**
     * Initializes cropping zone and handle
     */
    private void initCropZoneAndHandle() {
	// Exactly one of the two zone views stays active and the other is hidden; every later
	// operation goes through mCropZone.
	if (mCircle) {
	    mCropZone = findViewById(/*R.id.image_cropping_zone_circle*/0);
	    findViewById(/*R.id.image_cropping_zone_square*/0).setVisibility(View.GONE);
	} else {
	    mCropZone = findViewById(/*R.id.image_cropping_zone_square*/0);
	    findViewById(/*R.id.image_cropping_zone_circle*/0).setVisibility(View.GONE);
	}
	// The zone is positioned through FrameLayout margins, and this same params object is changed
	// and reapplied by later moves and resizes.
	mCropZoneLayoutParams = (FrameLayout.LayoutParams) mCropZone.getLayoutParams();

	mCropZone.setOnTouchListener(mCropZoneOnTouchListener);

	mHandle = (ImageView) findViewById(/*R.id.image_cropping_handle*/0);
	mHandleLayoutParams = (FrameLayout.LayoutParams) mHandle.getLayoutParams();
	mHandleWidth = mHandle.getDrawable().getIntrinsicWidth();
	mHandle.setOnTouchListener(mHandleOnTouchListener);
    }

    /**
     * Calculates values of mImageRatio, mScaleFactor, mTopMargin, mLeftMargin
     */
    private void initImageValues() {
	mImageWidth = mImage.getWidth();
	mImageHeight = mImage.getHeight();

	if (AppConfig.DEBUG)
	    Log.d("PHONEBACKUP", TAG + "mImageWidth=" + mImageWidth);
	if (AppConfig.DEBUG)
	    Log.d("PHONEBACKUP", TAG + "mImageHeight=" + mImageHeight);

	// Aspect ratios decide which dimension fills the view under fit-center scaling.
	mDrawableRatio = ((double) mBitmapWidth) / mBitmapHeight;
	mImageRatio = ((double) mImageWidth) / mImageHeight;

	if (AppConfig.DEBUG)
	    Log.d("PHONEBACKUP", TAG + "drawableRatio=" + mDrawableRatio);
	if (AppConfig.DEBUG)
	    Log.d("PHONEBACKUP", TAG + "imageRatio=" + mImageRatio);

	// top margin and left margin are equal to 0 or so that the drawable is
	// centered
	if (mDrawableRatio < mImageRatio) {
	    mScaleFactor = ((double) mImageHeight) / mBitmapHeight;
	    mTopMargin = 0;
	    mLeftMargin = (int) ((mImageWidth - (mScaleFactor * mBitmapWidth)) / 2);
	} else {
	    mScaleFactor = ((double) mImageWidth) / mBitmapWidth;
	    mLeftMargin = 0;
	    mTopMargin = (int) ((mImageHeight - (mScaleFactor * mBitmapHeight)) / 2);
	}

	if (AppConfig.DEBUG)
	    Log.d("PHONEBACKUP", TAG + "mScaleFactor=" + mScaleFactor);
	if (AppConfig.DEBUG)
	    Log.d("PHONEBACKUP", TAG + "mTopMargin=" + mTopMargin);
	if (AppConfig.DEBUG)
	    Log.d("PHONEBACKUP", TAG + "mLeftMargin=" + mLeftMargin);

    }

    /**
     * Move the cropping zone to the desired position
     * 
     * @param x
     *            X-coordinate of the new location
     * @param y
     *            Y-coordinate of the new location
     */
    void moveCropZone(int x, int y) {
	int leftMargin = x;
	int topMargin = y;

	// check collision
	if (leftMargin < mLeftMargin) {
	    leftMargin = mLeftMargin;
	}
	if (topMargin < mTopMargin) {
	    topMargin = mTopMargin;
	}
	// The right and bottom tests use the unclamped x and y; the -1 keeps the far edge strictly
	// inside the parent minus the image offset.
	if (x >= (mParent.getWidth() - mLeftMargin - mCropZoneLayoutParams.width)) {
	    leftMargin = mParent.getWidth() - mLeftMargin - mCropZoneLayoutParams.width - 1;
	}
	if (y >= (mParent.getHeight() - mTopMargin - mCropZoneLayoutParams.height)) {
	    topMargin = mParent.getHeight() - mTopMargin - mCropZoneLayoutParams.height - 1;
	}

	mCropZoneLayoutParams.leftMargin = leftMargin;
	mCropZoneLayoutParams.topMargin = topMargin;

	// Reapplying the params makes the parent lay the zone out at its new margins.
	mCropZone.setLayoutParams(mCropZoneLayoutParams);

	updateHandlePosition();
    }

    /**
     * @brief Resizes the cropping zone
     * 
     * The cropping zone is never bigger than the bitmap
     * 
     * @param width
     *            new width of the cropping zone
     * @param height
     *            new height of the cropping zone
     * 
     */
    void resizeCropZone(int width, int height) {
	// cropping zone must be completely displayed on the image
	if (((mCropZoneLayoutParams.leftMargin + width) < (mParent.getWidth() - mLeftMargin))
		&& ((mCropZoneLayoutParams.topMargin + height) < (mParent.getHeight() - mTopMargin))) {
	    mCropZoneLayoutParams.width = width;
	    mCropZoneLayoutParams.height = height;
	    mCropZone.setLayoutParams(mCropZoneLayoutParams);

	    updateHandlePosition();
	}
    }

    /**
     * Update the position of the handle
     */
    private void updateHandlePosition() {
	// for the circular zone, put the handle a little inside the bounding square
	if (mCircle) {
	    // For the circle, the handle sits 80% along the bounding square's diagonal, centered on
	    // that point by subtracting half its width.
	    mHandleLayoutParams.leftMargin = (int) (mCropZoneLayoutParams.leftMargin + (mCropZoneLayoutParams.width * 0.8) - (mHandleWidth / 2));
	    mHandleLayoutParams.topMargin = (int) (mCropZoneLayoutParams.topMargin + (mCropZoneLayoutParams.height * 0.8) - (mHandleWidth / 2));
	} else {
	    // For the square, the handle is centered on the zone's bottom-right corner.
	    mHandleLayoutParams.leftMargin = (mCropZoneLayoutParams.leftMargin + mCropZoneLayoutParams.width)
		    - (mHandleWidth / 2);
	    mHandleLayoutParams.topMargin = (mCropZoneLayoutParams.topMargin + mCropZoneLayoutParams.height)
		    - (mHandleWidth / 2);
	}
	mHandle.setLayoutParams(mHandleLayoutParams);
    }
}
