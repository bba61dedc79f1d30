/*
 * Java side of a native forensic watermark engine whose state sits behind the long handle
 * mVMInstance. downloadPattern or initialize create the handle on first use and return 0 or a
 * negative error code, which they also send to the error report handler. initialize prepares the
 * pattern for a message and then sizes it from the values given to setDisplaySize, so that setter
 * has to run first. getBitmap has the engine render one pattern frame into the buffer taken during
 * initialize and copies it into a new ARGB bitmap. release frees the handle, and the next
 * initialize creates a new one.
 */
package com.bratetix.sdk.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.bratetix.sdk.media.util.ErrorReportHandler;
import com.bratetix.sdk.media.util.Log;

import java.nio.ByteBuffer;

public class ForensicVideoWatermark {
	private final String TAG = ForensicVideoWatermark.class.getSimpleName();
	
	private String mKey;
	private String mExpireDate;
	private int mAlpha = 2;
	
	/**
	 * Frame rate passed to both native init calls; ten patterns per second matches the 100 ms
	 * interval that ForensicWatermarkView uses.
	 */
	protected static final float FRAME_RATE = 10f;
	
	private Context mContext;
	private BratetixStorage mBratetixStorage;	
	private long mVMInstance;
	private int[] mIntArray;
	private ByteBuffer mBuffer;
	private int mDisplayWidth;
	private int mDisplayHeight;
	private int mWatermarkWidth;
	private int mWatermarkHeight;

	private ErrorReportHandler mErrorHandler;

	protected ForensicVideoWatermark(Context context, BratetixStorage storage, String key, String expire_date) {
		// Runs on every construction; the runtime ignores repeat loads of a library that is
		// already loaded.
		System.loadLibrary("crypto");
		System.loadLibrary("ssl");
		System.loadLibrary("curl");
		System.loadLibrary("BratetixMedia_VWM");

		mContext = context;
		mErrorHandler = ErrorReportHandler.getInstance(mContext);

		mBratetixStorage = storage;
		mKey = key;
		mExpireDate = expire_date;
	}

	protected void setAlpha(int alpha) {
		mAlpha = alpha;
	}
	
	/**
	 * @return
	 * (0 == result) The pattern is downloaded.
	 * (result < 0) An error occurred.
	 */
	protected int downloadPattern(long message) {
		if( mVMInstance == 0 ) {
			long error_code = vwm_initialize(mContext, mBratetixStorage.getNativeInstance(), mKey, mExpireDate, mContext.getPackageName());
			// vwm_initialize returns either one of these five error codes or the engine handle,
			// and any other value is stored as the handle.
			if(error_code == -2103 || error_code == -2104 || error_code == -2105 ||
				error_code == -2106 || error_code == -2107) {
				mErrorHandler.sendError(null, (int)error_code, null);
				return (int)error_code;
			}
			mVMInstance = error_code;
		}

		int nRet = vwm_ins_init_download(mVMInstance, mAlpha, FRAME_RATE, message);
		if (nRet != 0) {
			// Native step errors are shifted by -11000, so a native -5 is reported and returned as
			// -11005.
			mErrorHandler.sendError(null, (-11000 + nRet), null);
			return (-11000 + nRet);
		}

		return 0;
	}
	
	/**
	 * @return
	 * (0 == result) The watermark is initialized.
	 * (result < 0) An error occurred.
	 */
	protected int initialize(boolean is_download, long message) {
		Log.d( TAG, String.format("isDownload %b msg 0x%x alpha %d", is_download, message, mAlpha) );
		if( mVMInstance == 0 ) {
			long error_code = vwm_initialize(mContext, mBratetixStorage.getNativeInstance(), mKey, mExpireDate, mContext.getPackageName());
			if(error_code == -2103 || error_code == -2104 || error_code == -2105 ||
					error_code == -2106 || error_code == -2107) {
				mErrorHandler.sendError(null, (int)error_code, null);
				return (int)error_code;
			}
			
			mVMInstance = error_code;
		}
		
		int nRet = 0;
		if( is_download == true ) {
			nRet = vwm_cache_check(mVMInstance, mAlpha, message);
			
			// A cache check result of -110 (-11110 after the offset) triggers the download init
			// and a second check, and that second result decides success; any other non-zero
			// result falls through to the error below.
			if( (-11000 + nRet) == -11110 ) {
				nRet = vwm_ins_init_download(mVMInstance, mAlpha, FRAME_RATE, message);
				if (nRet != 0) {
					mErrorHandler.sendError(null, (-11000 + nRet), null);
					return (-11000 + nRet);
				}
				
				nRet = vwm_cache_check(mVMInstance, mAlpha, message);
			}
		} 
		else {
			// Without download the engine is initialized directly and no cache check runs.
			nRet = vwm_ins_init(mVMInstance, mAlpha, FRAME_RATE, message);		
		}

		if (nRet != 0) {
			mErrorHandler.sendError(null, (-11000 + nRet), "");
			return (-11000 + nRet);
		}
		
		// The result is packed with the width in the high 16 bits and the height in the low 16, so
		// 0x01000080 gives 256 by 128.
		int val = vwm_get_pattern_size(mVMInstance, mDisplayWidth, mDisplayHeight);
		mWatermarkWidth = (val >> 16) & 0xffff;
		mWatermarkHeight = (val & 0xffff);
		
		// Kept for getBitmap, which reads each rendered frame from this same buffer after the
		// generator call.
		mBuffer = (ByteBuffer)vwm_get_byte_buffer(mVMInstance);
		
		// One int per ARGB pixel of the pattern, reused by every getBitmap call.
		mIntArray = new int[mWatermarkWidth * mWatermarkHeight];
		
		return 0;
	}
	
	protected void release() {
		// No-op without a handle, so stop can call it even after initialize failed or never ran.
		if( mVMInstance == 0 )
			return;
		
		vwm_free(mVMInstance);
		mVMInstance = 0;		
	}
	
	protected void setDisplaySize(int width, int height) {
		mDisplayWidth = width;
		mDisplayHeight = height;		
	}
	
	/**
	 * Needs a successful initialize, because it uses the handle, mBuffer and mIntArray set there;
	 * isDownload picks the generator that matches the init path used.
	 */
	protected Bitmap getBitmap(boolean isDownload, int pattern_index) {
		if( isDownload ) {
			vwm_pattern_generator_download(mVMInstance, pattern_index);
		}
		else {
			vwm_pattern_generator(mVMInstance, pattern_index);
		}
		
		// Reads from the buffer's current position in its byte order; the buffer must hold at
		// least width × height ints.
		mBuffer.asIntBuffer().get(mIntArray);
		
		return Bitmap.createBitmap(mIntArray, mWatermarkWidth, mWatermarkHeight, Bitmap.Config.ARGB_8888);
	}


	private native long vwm_initialize(Object obj, long storageInstance, String key, String expire_date, String packageName);

	private native int vwm_ins_init(long vwmInstance, int alpha, float frameRate, long message);
	private native int vwm_ins_init_download(long vwmInstance, int alpha, float frameRate, long message);
	private native int vwm_get_pattern_size(long vwmInstance, int width, int height);
	private native Object vwm_get_byte_buffer(long vwmInstance);
	private native int vwm_pattern_generator(long vwmInstance, int i);
	private native int vwm_pattern_generator_download(long vwmInstance, int i);	
	private native int vwm_cache_check(long vwmInstance, int alpha, long message);
	private native void vwm_free(long vwmInstance);
}
