/*
 * Overlays a forensic watermark by filling a full-size child ImageView with a tiled bitmap that
 * changes every 100 ms. start passes the current layout size and the message to
 * ForensicVideoWatermark. On success it posts a runnable that renders the next pattern index and
 * reschedules itself. stop cancels the runnable, frees the native state and resets the timeline,
 * onLayout restarts on size changes, and mLocker serializes the runnable with start and stop.
 */
package com.bratetix.sdk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bratetix.sdk.media.util.Log;

public class ForensicWatermarkView extends RelativeLayout {
	private final String TAG = ForensicWatermarkView.class.getSimpleName();
	private final int INTERVAL = 100;

	private Context mContext;
	private boolean mDownload;
	private ForensicVideoWatermark mWaterMark;
	
	private ImageView mWatermarkImage;
	
	private int mDisplayWidth;
	private int mDisplayHeight;
	private long mMessage;
	
	private int mPatternIndex = 0;
	private long mWatermarkStartTime = 0;
	
	private Object mLocker = new Object();
	private Runnable mWatermarkRunnable = new Runnable() {
		@Override
		public void run() {			
			synchronized (mLocker) {
				Bitmap bitmap = mWaterMark.getBitmap(mDownload, mPatternIndex);
				
				BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
				// REPEAT tiling lets the small pattern bitmap cover the whole view.
				bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				mWatermarkImage.setBackgroundDrawable(bitmapDrawable);
				
				mPatternIndex++;
				
				long delay = INTERVAL;
				
				// The first run records the start time T and waits 100 ms; later runs aim at T
				// plus index × 100, so the delays do not drift. For example, a run that sets index
				// 2 and finishes at T+104 waits 200 + T − (T+104) = 96 ms.
				if( mWatermarkStartTime == 0 )
					mWatermarkStartTime = System.currentTimeMillis();
				else
					delay = (mPatternIndex * INTERVAL + mWatermarkStartTime) - System.currentTimeMillis();
				
				mHandler.postDelayed(mWatermarkRunnable, delay);	
			}	
		}
	};

	/**
	 * Created without a looper argument, so it posts to the thread that constructs the view.
	 */
	private Handler mHandler = new Handler();

	public ForensicWatermarkView(Context context, BratetixStorage storage, String key, String expire_date, boolean is_download) {
		super(context);

		mContext = context;
		mDownload = is_download;

		mWaterMark = new ForensicVideoWatermark(mContext, storage, key, expire_date);
		
		mWatermarkImage = new ImageView(context);
		addView(mWatermarkImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setStrength(int alpha) {
		mWaterMark.setAlpha(alpha);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		final int display_width = (r - l);
		final int display_height = (b - t);

		// Restarts when the width or the height changes, and only after a start has stored a
		// non-zero message.
		if( mDisplayWidth != display_width || mDisplayHeight != display_height ) {
			Log.d( TAG, String.format("onLayout (%d-%d) -> (%d-%d)", mDisplayWidth, mDisplayHeight, display_width, display_height) );
			mDisplayWidth = display_width;
			mDisplayHeight = display_height;
			
			if( mMessage != 0 ) {
				stop();
				start(mMessage);
			}
		}	
	}
	
	/**
	 * @return 
	 * 0:  Succeed to initialize. 
	 * less than 0 : Error
	 */
	protected int start(long message) {
		synchronized (mLocker) {
			// Stored before initialization, so a later size change retries with this message even
			// if this attempt fails.
			mMessage = message;

			Log.d( TAG, String.format("setDisplaySize %d-%d", mDisplayWidth, mDisplayHeight) );
			// Before the first layout both sizes are 0; onLayout then restarts with the real size.
			mWaterMark.setDisplaySize(mDisplayWidth, mDisplayHeight);
	
			int nErrorCode = mWaterMark.initialize(mDownload, message);
			if (nErrorCode != 0) {
				return nErrorCode;
			}

			// The first frame runs as soon as the handler reaches it, and the runnable times the
			// later frames itself.
			mHandler.post(mWatermarkRunnable);

			return 0;
		}
	}

	protected void stop() {
		synchronized (mLocker) {
			mHandler.removeCallbacks(mWatermarkRunnable);
	
			mWaterMark.release();
	
			// Reset so that the next start begins at pattern 0 and records a new start time.
			mPatternIndex = 0;
			mWatermarkStartTime = 0;
		}
	}
}
