/*
 * Wraps a native media storage engine that caches and downloads content, keeps a Java-side list of
 * downloadable contents, and passes native events on to registered listeners. getInstance returns
 * one reference-counted instance per process. That instance must be initialized, which creates the
 * native handle in mInstance, and then given a storage root through setDevice or setDeviceASync,
 * which also fills mDownloadContentList from native data and from the content database. There are
 * two kinds of content. BRATETIX_CONTENT items go through native load, download and unload by
 * index. EXT_DRM_CONTENT items (an .mpd media URL) are driven by per-content downloader objects
 * and persisted through BratetixContentDBHelper. Native events reach listeners through
 * postEventFromNative and BratetixStorageHandler, while downloader events arrive through
 * mPallyconDownloaderCallback.
 */
package com.bratetix.sdk.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.content.PallyconDownloader;
import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.os.Parcelable;
import com.bratetix.sdk.media.util.CpuInfo;
import com.bratetix.sdk.media.util.ErrorReportHandler;
import com.bratetix.sdk.media.util.KJsonArray;
import com.bratetix.sdk.media.util.KJsonObject;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BratetixStorage {

    private static final String TAG = "StorageManagerJ";

	/**
	 * Values for the type argument of getUsedSize, passed straight through to native_getUsedSize.
	 */
	public static final int TYPE_CACHE = 0;
	public static final int TYPE_DOWNLOAD = 1;
	public static final int TYPE_ALL = 2;

	// Event codes posted from native code
	private static final int SMCC_ERROR = 0;
	/**
	 * These values must equal the what codes the native side posts, since both postEventFromNative
	 * and handleMessage switch on them.
	 */
	private static final int SMCC_PROGRESS = 1;
	private static final int SMCC_COMPLETE = 2;
	private static final int SMCC_CACHE_THUMBNAIL = 3;
	private static final int SMCC_DRM_CALLBACK_KIND = 4;
	private static final int SMCC_DRM_CALLBACK_INFO = 5;
	private static final int SMCC_DRM_CALLBACK_REFRESH = 6;
	private static final int SMCC_PLAY_CALLBACK_KIND = 7;
	private static final int SMCC_LMS_CALLBACK_INFO = 8;

	// Request ids and keys for native invoke
	private static final int INVOKE_ID_GET_CONTENT_INFO = 1;
	/**
	 * Request ids go first in a native_invoke request. A preference request then adds one of the
	 * preference keys and that preference's int values; setNetworkTimeout and setCacheSize show
	 * the layouts.
	 */
	private static final int INVOKE_ID_GET_CONTENT_LIST_INFO = 2;
	private static final int INVOKE_ID_SET_PREPERENCE = 3;
	private static final int INVOKE_KEY_PREPERENCE_NETWORK_TIMEOUT = 1;
	private static final int INVOKE_KEY_PREPERENCE_SET_CACHE_SIZE = 2;

	private final boolean SUPPORT_DOWNLOAD_EXT_DRM_CONTENT = true;

	/**
	 * Singleton shared by getInstance. finish sets it back to null, so the next getInstance builds
	 * a new object with a fresh executor.
	 */
	private static BratetixStorage mStorageManager = null;

	private Context mContext;
	/**
	 * Native handle from native_initialize, where 0 means not initialized. Many methods check it
	 * and return a fallback such as -8613, 0, null or an empty string instead of calling native
	 * code.
	 */
	private long mInstance = 0;
	private String mStorageRootPath;
	private boolean mIsTablet;
	/**
	 * Kept from initialize only to hand to ForensicVideoWatermark in load, together with
	 * mExpireDate.
	 */
	private String mKey;
	private String mExpireDate;
	/**
	 * Raised by getInstance and lowered by releaseInstance. finish runs when the count falls to 0
	 * and also forces it back to 0.
	 */
	private int mRefCount = 0;
	/**
	 * Becomes true only after native_setDevice returns 0 and the content list has been refreshed.
	 * finish clears it.
	 */
	private boolean mReady;
	private ErrorReportHandler mErrorHandler;

	/**
	 * Every known downloadable content of both kinds, guarded by locking on the list itself.
	 * Indexes carried by native events are matched against each entry's uriIndex.
	 */
	private ArrayList<BratetixContent> mDownloadContentList;
	/**
	 * Active downloaders for EXT_DRM_CONTENT entries, matched to contents through same(). A
	 * downloader leaves the list on completion, error, unload or remove.
	 */
	private ArrayList<PallyconDownloader> mPallyconDownloaderList;

	/**
	 * A single worker thread, so DRMUpdater tasks run one at a time in submission order.
	 */
	private ExecutorService mExecutor;

	private BratetixContentDBHelper mDBHelper;

	/**
	 * Thrown by getMediaInfoJson for a URL that contains neither '/i/' nor '/si?' after rewriting.
	 */
	protected class InvalidParamError extends RuntimeException {
		public InvalidParamError(String msg) {
			super(msg);
		}
	}

	/**
	 * Thrown by getMediaInfoJson when there is no native handle yet.
	 */
	protected class NotInitializedError extends RuntimeException {
		public NotInitializedError(String msg) {
			super(msg);
		}
	}

	/**
	 * Sets up the Java-side state and loads the native libraries, which every native_ method needs
	 * before its first call. No native handle exists after this; initialize creates it.
	 */
	public BratetixStorage(Context context) {
		mContext = context;

		mDownloadContentList = new ArrayList<>();
		mPallyconDownloaderList = new ArrayList<>();
		mExecutor = Executors.newFixedThreadPool(1);

		mErrorHandler = ErrorReportHandler.getInstance(mContext);

		System.loadLibrary("c++_shared");
		System.loadLibrary("json");		
		System.loadLibrary("sqlite3");
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
		System.loadLibrary("curl");
		System.loadLibrary("StorageMgr");
		System.loadLibrary("BratetixMedia_CacheManager");

		mDBHelper = BratetixContentDBHelper.getInstance(mContext);
	}

	/**
	 * The context only matters on the first call, when the singleton is built. Later calls return
	 * the same object and only add a reference, so each getInstance needs a matching
	 * releaseInstance.
	 */
	synchronized static public BratetixStorage getInstance(Context context) {
		if (mStorageManager == null) {
			mStorageManager = new BratetixStorage(context);
		}

		mStorageManager.incRef();

		return mStorageManager;
	}

	/**
	 * Drops one reference; the last release tears down the native instance and the executor
	 * through finish.
	 */
	public void releaseInstance() {
		// getInstance's class lock, so a count change and the finish cannot interleave with it.
		synchronized (BratetixStorage.class) {
			this.decRef();
			if (0 == mRefCount) {
				finish();
			}
		}
	}

	/**
	 * Raw native handle, 0 before initialize and after finish.
	 */
	public long getNativeInstance() {return this.mInstance;}

	public String getVersion() {return native_getVersion(mInstance);}

	public String checkVersion() {return this.native_checkVersion();}

	/**
	 * Creates the native handle on the first call only; later calls skip straight to setting the
	 * user agent again. Returns 0 on success, or one of the codes -2103 to -2107 from
	 * native_initialize.
	 */
	public int initialize(final String key, final String expireDate, final String packageName) {
		Log.d(TAG, "initialize");

		if (this.mInstance == 0) {
			this.mKey = key;
			this.mExpireDate = expireDate;
			long ret = this.native_initialize(this.mContext, key, expireDate, packageName);
			// Each of these five codes is sent to the error handler and returned without being
			// stored, so mInstance stays 0 and a later initialize tries native_initialize again.
			// Any other result becomes the handle.
			if (ret == -2103 || ret == -2104
					|| ret == -2105 || ret == -2106
					|| ret == -2107) {
				this.mErrorHandler.sendError(null, (int)ret, null);

				return (int)ret;
			}

			this.mInstance = ret;

			// The app's own versionName; it falls back to 'unknown' when the package lookup
			// throws.
			String versionName = "unknown";
			try {
				versionName = this.mContext.getPackageManager()
						.getPackageInfo(this.mContext.getPackageName(), 0)
						.versionName;

			} catch (PackageManager.NameNotFoundException ignore) {}

			// The platform label is 'ChromeOS' when this system feature is present and 'Android'
			// otherwise. The same test feeds the user agent below.
			boolean isChromeOS = this.mContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");

			// Native QoE reporting starts once per handle. It receives the lower-cased CPU name,
			// the platform label, the OS release, the package name, the app version and the fixed
			// player version literal.
			this.native_start_qoe(this.mInstance, CpuInfo.getInstance().getCpuName().toLowerCase(), isChromeOS ? "ChromeOS" : "Android",
					android.os.Build.VERSION.RELEASE,
					this.mContext.getPackageName(), versionName,
					"3.1.1_r7");
			Log.d(TAG, "startQoe");
		}

        // Computed again here because the block above runs only when no handle exists, while the
        // user agent is set on every call.
        String versionName = "unknown";
        try {
            versionName = this.mContext.getPackageManager()
                    .getPackageInfo(this.mContext.getPackageName(), 0)
                    .versionName;

        } catch (PackageManager.NameNotFoundException ignore) {}

        boolean isChromeOS = this.mContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");

        // Sent on every call. Example: "BratetixPlayer Android/<release> <package>/<versionName>
        // 3.1.1_r7", with "ChromeOS" in place of "Android" when the ARC device-management feature
        // is present.
        this.native_setUserAgent(this.mInstance,
                String.format("BratetixPlayer %s/%s %s/%s %s",
                        isChromeOS ? "ChromeOS" : "Android",
                        android.os.Build.VERSION.RELEASE,
                        this.mContext.getPackageName(),
                        versionName,
                        "3.1.1_r7"));

		return 0;
	}

	/**
	 * Static native check that takes no handle, so it works before initialize.
	 */
	public int checkLiveStream(final String url) {return this.native_checkLiveStream(url);}

	/**
	 * Builds a header line that differs from the user agent in initialize. It starts with
	 * 'User-Agent: ', always says Android, puts the customer after the version literal, and ends
	 * with a device-type marker. For example, a tablet gives '... 3.1.1_r7/<customer>
	 * kp-tablet/-', and any other device type gives 'kp-mobile/-'.
	 */
	protected void sendCallback(final String customer, final String url) {
        String versionName = "unknown";
        try {
            versionName = this.mContext.getPackageManager()
                    .getPackageInfo(this.mContext.getPackageName(), 0)
                    .versionName;

        } catch (PackageManager.NameNotFoundException ignore) {}

        String userAgent = String.format("User-Agent: BratetixPlayer Android/%s %s/%s %s/%s ", android.os.Build.VERSION.RELEASE, this.mContext.getPackageName(), versionName, "3.1.1_r7", customer);
        if (Utils.getDeviceType(this.mContext) == Utils.DEVICE_TYPE.DEVICE_TABLET) {
            userAgent += "kp-tablet/-";

        } else {
            userAgent += "kp-mobile/-";
        }

        Log.d(TAG, String.format("sendCallback userAgent '%s' url '%s'", userAgent, url));

		this.native_sendCallback(this.mInstance, userAgent, url);
	}

	/**
	 * Frees the native handle, clears readiness, the content list and the reference count, drops
	 * the singleton and shuts the executor down. Any throwable is printed and swallowed, so
	 * callers never see a failure. Registered listeners and the downloader list are left as they
	 * are.
	 */
	public void finish() {
		Log.d(TAG, "finish");

		try{
			if (this.mInstance != 0) this.native_finalize(this.mInstance);

			this.mReady = false;
			this.mInstance = 0;
			// After this point the object is not handed out again. The executor is shut down
			// below, so a later DRM update on this object would have execute throw
			// RejectedExecutionException.
			mStorageManager = null;
			this.mDownloadContentList.clear();
			this.mRefCount = 0;
			this.mExecutor.shutdown();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// Functions about Synchronizing setDevice method
	public boolean isReady()
	{
		return this.mReady;
	}

	/**
	 * Device setup on the calling thread. It stores the root path and tablet flag, passes this
	 * object to native code so events can come back, and on a result of 0 pulls the content list
	 * and marks the object ready. A nonzero code is reported and returned. Without a handle
	 * nothing is stored and 0 is returned.
	 */
	public int setDevice(final String path, final boolean bTablet) {
        Log.d(TAG, "setDevice");

        int nRet = 0;

        if (0 != this.mInstance) {
            this.mStorageRootPath = path;
            this.mIsTablet = bTablet;

            // The three player-id forms come from Utils and are passed unchanged.
            nRet = this.native_setDevice(this, this.mInstance, this.mStorageRootPath,
                    Utils.getPlayerId(mContext), Utils.getPlayerIdSha1(mContext), Utils.getPlayerIdMd5(mContext), this.mIsTablet);

            if (nRet == 0) {
                refreshDownloadContentList();

                this.mReady = true;

            } else {
                this.mErrorHandler.sendError(null, nRet, null);
            }
        }

        return nRet;
    }

	/**
	 * Same setup as setDevice, but on a new thread, and results arrive through the listener
	 * instead of a return value. The path and flag are stored even without a handle; in that case
	 * the thread only reports start and then end. The listener sits in a field that the thread
	 * reads when it reports, so a second call replaces it.
	 */
	public void setDeviceASync(final String path, final boolean bTablet, OnBratetixStorageDeviceListener listener) {
        Log.d(TAG, "setDeviceASync");

        this.mStorageRootPath = path;
        this.mIsTablet = bTablet;

        this.mDeviceSettingListener = listener;

        this.mDeviceSetterThread = new Thread(this.mDeviceSetter);
        this.mDeviceSetterThread.start();
    }

	/**
	 * Listener callbacks here run on the setter thread, not on the handler's thread.
	 */
	private Runnable mDeviceSetter = new Runnable() {
        @Override
        public void run() {
            if (BratetixStorage.this.mDeviceSettingListener != null) BratetixStorage.this.mDeviceSettingListener.onDeviceSettingStart();

            int nRet = 0;
            if (0 != BratetixStorage.this.mInstance) {
                nRet = BratetixStorage.this.native_setDevice(BratetixStorage.this, BratetixStorage.this.mInstance, BratetixStorage.this.mStorageRootPath,
                        Utils.getPlayerId(BratetixStorage.this.mContext), Utils.getPlayerIdSha1(BratetixStorage.this.mContext), Utils.getPlayerIdMd5(BratetixStorage.this.mContext), BratetixStorage.this.mIsTablet);

                if (nRet == 0) {
                    refreshDownloadContentList();

                    BratetixStorage.this.mReady = true;

                } else {
                    BratetixStorage.this.mErrorHandler.sendError(null, nRet, null);
                }
            }

            if (BratetixStorage.this.mDeviceSettingListener != null) {
                if (nRet == 0) {
                    BratetixStorage.this.mDeviceSettingListener.onDeviceSettingEnd();

                } else {
                    BratetixStorage.this.mDeviceSettingListener.onDeviceSettingError(nRet);
                }
            }
        }
    };

	public String getRootPath() {return this.mStorageRootPath;}

	/**
	 * Returns a snapshot list so callers can iterate without holding the list lock. The entries
	 * themselves are the same objects as in the internal list.
	 */
	public ArrayList<BratetixContent> getDownloadContentList() {
		ArrayList<BratetixContent> list = new ArrayList<>();

		synchronized (this.mDownloadContentList) {
			list.addAll(this.mDownloadContentList);
		}

		return list;
	}
	/**
	 *	return : false means there is no bratetix content.
	 * */
	public boolean getBratetixContent(BratetixContent content, final String mediaContentKey) throws IllegalStateException{
		// Looks the content up by media content key and carries the loaded flag over first. For
		// BRATETIX_CONTENT, the caller's object is refreshed from native by the entry's index
		// before copy runs. External DRM entries only go through copy.
		BratetixContent tmp = this.findBratetixContent(mediaContentKey);
		if (tmp == null) {
			return false;
		}

		content.setLoaded(tmp.isLoaded());
		if (tmp.getContentType() == BratetixContent.ContentType.BRATETIX_CONTENT) {
			this.getBratetixContent(tmp.getUriIndex(), content);
			content.copy(tmp);

		} else {
			tmp.copy(content);
		}

		return true;
	}

	/**
	 * Picks the contents whose DRM needs renewing and hands them to a DRMUpdater on the executor.
	 * When nothing is picked, onDRMUpdateComplete runs at once on the calling thread. With bAll
	 * true every content is picked. The listener is also stored for SMCC_DRM_CALLBACK_REFRESH
	 * events.
	 */
	public void updateDownloadDRMInfo(BratetixPlayerDRMUpdateListener listener, boolean bAll) {
		this.mBratetixPlayerDRMUpdateListener = listener;
		synchronized (this.mDownloadContentList) {
			ArrayList<BratetixContent> expiredContentList = new ArrayList<>();
			for (BratetixContent iter : this.mDownloadContentList) {
				boolean bExpired = false;
				// Time in seconds since the epoch, compared with getExpirationDate. Each limit
				// applies only when its total or date is above 0. For example, an expiration date
				// of 1000 with the clock at 1001 s marks the content expired, while a date of 0 is
				// never checked. isContentExpirated can also pick a content.
				long currentDate = System.currentTimeMillis() / 1000;

				if (iter.getTotalExpirationCount() > 0) {
					if (iter.getExpirationCount() <= 0) {
						bExpired = true;
					}
				}
				if (iter.getExpirationDate() > 0) {
					if (currentDate > iter.getExpirationDate()) {
						bExpired = true;
					}
				}
				if (iter.getTotalExpirationPlaytime() > 0) {
					if (iter.getExpirationPlaytime() <= 0) {
						bExpired = true;
					}
				}

				if (bAll) {
					expiredContentList.add(iter);
				}
				else if (iter.isContentExpirated() || bExpired) {
					expiredContentList.add(iter);
				}
			}
			if (expiredContentList.size() > 0) {
				DRMUpdater drmUpdater = new DRMUpdater(listener, expiredContentList);
				this.mExecutor.execute(drmUpdater);
			}
			else {
				listener.onDRMUpdateComplete();
			}
		}
	}

	/**
	 * Same flow, but picks the contents whose media content key is in mckList. Keys with no
	 * matching entry are ignored.
	 */
	public void updateDownloadDRMInfo(BratetixPlayerDRMUpdateListener listener, ArrayList<String> mckList) {
		this.mBratetixPlayerDRMUpdateListener = listener;
		synchronized (this.mDownloadContentList) {
			ArrayList<BratetixContent> expiredContentList = new ArrayList<>();
			for (BratetixContent iter : this.mDownloadContentList) {
				if (mckList.contains(iter.getMediaContentKey())) {
					expiredContentList.add(iter);
				}
			}
			if (expiredContentList.size() > 0) {
				DRMUpdater drmUpdater = new DRMUpdater(listener, expiredContentList);
				this.mExecutor.execute(drmUpdater);

			} else {
				listener.onDRMUpdateComplete();
			}
		}
	}

	/**
	 * Runs on the single executor thread. It sends every selected key to native code in one
	 * refresh, re-reads each content so the in-memory entries match the renewed rights, and then
	 * reports completion to the listener on this thread.
	 */
	private class DRMUpdater implements Runnable {
		BratetixPlayerDRMUpdateListener mListener;
		/**
		 * A private copy of the selection, so later changes to the caller's list do not affect
		 * this run.
		 */
		ArrayList<BratetixContent> mExpiredContentList = new ArrayList<>();
		int mExpiredCount;

		DRMUpdater(BratetixPlayerDRMUpdateListener listener, ArrayList<BratetixContent> expiredContentList) {
			this.mListener = listener;
			this.mExpiredContentList.addAll(expiredContentList);
			this.mExpiredCount = this.mExpiredContentList.size();
		}

		@Override
		public void run() {
			this.mListener.onDRMUpdateStart();

			// Request layout: an int count, then one string per key, for example 2, 'k1', 'k2'. It
			// is rewound to 0 so native code reads from the start.
			Parcel request = Parcel.obtain();
			try {
				request.writeInt(this.mExpiredContentList.size());

				for (BratetixContent iter : this.mExpiredContentList) {
					request.writeString(iter.getMediaContentKey());
				}
				request.setDataPosition(0);

				native_refreshDrm(BratetixStorage.this.mInstance, request);

				// The lock is reentrant, so the nested lookups through findBratetixContent can take
				// it again.
				synchronized (BratetixStorage.this.mDownloadContentList) {
					for (BratetixContent iter : this.mExpiredContentList) {
						// For BRATETIX_CONTENT entries this queries native code again by index and
						// writes into the same entry object held in the list.
						getBratetixContent(iter, iter.getMediaContentKey());
					}
				}

				// Only reached when nothing threw. On an exception the stack trace is printed and
				// no completion callback fires, although onDRMUpdateStart already has.
				this.mListener.onDRMUpdateComplete();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				request.recycle();
			}

			this.mExpiredContentList.clear();
			this.mExpiredContentList = null;
			this.mExpiredCount = 0;
		}
	}

	/**
	 * Fetches one content's fields from native code by its index. The request holds
	 * INVOKE_ID_GET_CONTENT_INFO and the index. The reply holds an int that is 1 on success,
	 * followed by the fields read by setForDownload. Otherwise the failure is logged and content
	 * is not touched. A nonzero invoke code becomes the RuntimeException from the static invoke,
	 * which is caught here.
	 */
	private void getBratetixContent (int index, BratetixContent content) {
		Parcel request = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		boolean success;

		try {
			request.writeInt(INVOKE_ID_GET_CONTENT_INFO);
			request.writeInt(index);
			invoke(this, request, reply);

			success = reply.readInt() == 1;
			if (success) {
				content.setForDownload(reply);

			}else {
				Log.e(TAG, String.format("getBratetixContent of Index %d is Fail.", index));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			request.recycle();
			reply.recycle();
		}
	}

	private void dump(BratetixContent content) {
		Log.d(TAG, String.format("BratetixContent [%s]", content.toString()));
	}

	/**
	 * Linear search by media content key while holding the list lock. It returns the shared entry
	 * itself, or null. equals is called on each entry's key, so a null argument only finds
	 * nothing, but an entry with a null key would throw.
	 */
	private BratetixContent findBratetixContent(final String mediaContentKey) {
        synchronized (this.mDownloadContentList) {
            for (BratetixContent iter : this.mDownloadContentList) {
                if (iter.getMediaContentKey().equals(mediaContentKey)) {
                    Log.d(TAG, String.format("findBratetixContent %s -> %s", mediaContentKey, iter.toString()));

                    return iter;
                }
            }
        }

        return null;
    }

	/**
	 * Merges two sources into mDownloadContentList, skipping any key already present. The native
	 * list comes first, then the database rows for the storage root. Existing entries are left as
	 * they are, so repeated calls only add. A failed native query is printed, and the database
	 * pass still runs.
	 */
	private void refreshDownloadContentList() {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            request.writeInt(INVOKE_ID_GET_CONTENT_LIST_INFO);

            invoke(this, request, reply);
            // Reply parsing uses BratetixContent.CREATOR, and each native entry keeps the index it
            // was given there.
            ArrayList<BratetixContent> tmpList = reply.createTypedArrayList(BratetixContent.CREATOR);

            for (BratetixContent iter : tmpList) {
                if (this.findBratetixContent(iter.getMediaContentKey()) == null) {
                    synchronized (this.mDownloadContentList) {
                        this.mDownloadContentList.add(iter);

                        Log.d(TAG, "-------- refreshDownloadContentList --------");
                        Log.d(TAG, iter.toString());
                        Log.d(TAG, "++++++++ refreshDownloadContentList ++++++++");
                    }
                }
            }

            tmpList.clear();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            request.recycle();
            reply.recycle();
        }

        synchronized (this.mPallyconDownloaderList) {
            Vector<BratetixContent> list = this.mDBHelper.list(this.mStorageRootPath);
            for (BratetixContent iter : list) {
                if (this.findBratetixContent(iter.getMediaContentKey()) == null) {
                    synchronized (this.mDownloadContentList) {
                        // Database entries get the current list size as their index: with three
                        // entries already present, the next one gets 3.
                        iter.setUriIndex(this.mDownloadContentList.size());

                        this.mDownloadContentList.add(iter);

                        Log.d(TAG, "-------- refresh PallyconDownloaderList --------");
                        Log.d(TAG, iter.toString());
                        Log.d(TAG, "++++++++ refresh PallyconDownloaderList ++++++++");
                    }
                }
            }
        }
    }

	/**
	 * Rewinds the request before the native call and the reply after it, so callers write and read
	 * from position 0. Any nonzero code, including -8613 when there is no handle, becomes a
	 * RuntimeException that the callers here catch.
	 */
	private static void invoke(BratetixStorage manager, Parcel request, Parcel reply) {
		int retcode;

		request.setDataPosition(0);
		retcode = manager.invoke(request, reply);
		reply.setDataPosition(0);

		if (retcode != 0) {
			throw new RuntimeException("failure code: " + retcode);
		}
	}

	private static final Parcelable.Creator<BratetixContent> CREATOR =
			new Parcelable.Creator<BratetixContent>() {
				@Override
				public BratetixContent createFromParcel(Parcel in) {
					return new BratetixContent(in);
				}

				@Override
				public BratetixContent[] newArray(int size) {
					return new BratetixContent[size];
				}
			};

	/**
	 * Not synchronized itself. getInstance calls it under the class lock, and decRef runs under
	 * the same lock in releaseInstance.
	 */
	private void incRef() {
        this.mRefCount++;
    }

	private void decRef() {
        this.mRefCount--;
    }

	/**
	 * Returns -8613 instead of calling native code when there is no handle.
	 */
	private int invoke(Parcel request, Parcel reply) {
        if (this.mInstance != 0)
            return this.native_invoke(this.mInstance, request, reply);

        return -8613;
    }


	/**
	 * Returns 0 without a handle. Pass TYPE_CACHE, TYPE_DOWNLOAD or TYPE_ALL; the value is not
	 * checked here.
	 */
	public long getUsedSize(int type) {
        if (0 != this.mInstance) return this.native_getUsedSize(mInstance, type);

        return 0;
    }

	/**
	 * The folder from getNoBratetixStreamPath is deleted even without a native instance; the native
	 * cache is cleared only when one exists.
	 */
	public void clearCache() {
		Utils.deleteDirectory(Utils.getNoBratetixStreamPath(this.mStorageRootPath));

		if (0 != this.mInstance) this.native_clearCache(this.mInstance);
	}

	/**
	 * Returns an empty string, not null, when there is no handle.
	 */
	public String decrypt(final String encData) {
		if (0 != this.mInstance)
            return this.native_decrypt(this.mInstance, encData);

		return "";
	}

	/**
	 * Downloads a resource to a local path.
	 *
	 * @param path resource location
	 * @param savePath path for saving resource
	 * @return 0 on success or the native error code; -1000 when not initialized.
	 */
	protected int downloadFile(final String path, final String savePath) {
		if (0 != this.mInstance)
			return this.native_downloadFile(this.mInstance, path, savePath);

		return -1000;
	}

	/**
	 * Downloads synchronously, then calls every thumbnail listener with index 0, the download's
	 * result code and the save path. These calls happen on the calling thread, not through the
	 * handler.
	 */
	protected int downloadThumbnail(final String path, final String savePath) {
		int nErrorCode = this.downloadFile(path, savePath);

		synchronized (this.mBratetixPlayerThumbnailListener) {
			for (BratetixPlayerThumbnailListener listener : this.mBratetixPlayerThumbnailListener) {
				listener.onCached(0, nErrorCode, savePath);
			}
		}

		return nErrorCode;
	}

	/**
	 * Returns the media information in json string format that is ready to play the content from the Bratetix server.
	 * 
	 * @param uri
	 * @return json string, may be null
	 */
	protected String getMediaInfoJson(final Uri uri) {
        if (this.mInstance == 0) throw new NotInitializedError("BratetixStorage isn't Ready.");

        String url = uri.toString();

        if (url.contains("/s?")) url = url.replace("/s?", "/si?");

        if (!url.contains("/i/") && !url.contains("/si?")) {
            throw new InvalidParamError("UnKnown URL.");
        }

        Log.d(TAG, "getMediaInfoJson url:" + url);

        return this.native_getMediaInfoJson(this.mInstance, url);
    }

	/**
	 * Fetches the media information of the given path and registers the content for download.
	 * <br>The result is copied into the given content.
	 * 
	 * @param path
	 * @param extraDrmParam
	 * @param content
	 * @return int 0 is Success or Error Code
	 */
	public int load(String path, final String extraDrmParam, BratetixContent content) {
		// Fetches media info for the download form of the path and rejects a key whose entry is
		// already completed. It fetches a forensic watermark pattern when the item carries one. A
		// media URL naming an .mpd file then becomes an EXT_DRM_CONTENT handled here; anything
		// else goes through native_load. Returns 0 on success or the first failing code.
		if (0 == this.mInstance) return -8613;

		if (path.contains("?")) {
			path += "&download";

		} else {
			path += "?download";
		}

		String mediaInfoJson = this.native_getMediaInfoJson(this.mInstance, path);
		Log.d(TAG, String.format("strMediaInfo %s", mediaInfoJson == null ? "null" : "received"));

		if (mediaInfoJson == null) return -8802;
		// From here on, path carries the fetched JSON itself under this scheme, and it is what
		// native_load receives in the non-.mpd branch.
		path="media_info_d://" + mediaInfoJson;

		KJsonObject json = new KJsonObject(mediaInfoJson);
		// When error is false, result.items must hold exactly one item. The error branch instead
		// returns result.error_code.
		if (!json.getBoolean("error")) {
			KJsonArray items = json.getJSONObject("result").getJSONArray("items");
			if (items.length() != 1) return -8650;

    	    KJsonObject item = items.getJSONObject(0);
    	    String mck = item.getJSONObject("attr").getString("media_content_key");
       	    String mediaUrl = item.getJSONObject("file").getString("media_url");
            String fileName = mediaUrl.substring(mediaUrl.lastIndexOf('/') + 1);

			BratetixContent tmp = this.findBratetixContent(mck);
			// An existing entry that is not completed is reused as is, which also skips the
			// poster, thumbnail and subtitle downloads below.
			if (tmp != null && tmp.isCompleted()) {
				return -1631;
			}

			try {
				// The fm value is parsed as hex with no prefix stripping. A parse or JSON
				// exception is printed and loading carries on, while a nonzero result from
				// downloadPattern ends load with that code.
				if (item.has("xhttp") && item.getJSONObject("xhttp").has("fm")) {
					long fm = Long.parseLong(item.getJSONObject("xhttp").getString("fm"), 16);
					ForensicVideoWatermark wm = new ForensicVideoWatermark(this.mContext, this, this.mKey, this.mExpireDate);
					int nRet = wm.downloadPattern(fm);
					wm.release();

					if (nRet != 0) return nRet;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d(TAG, "MediaURL : " + mediaUrl);

			if (fileName.contains(".mpd")) {
				// Per-content folder under the storage root, named by the media content key.
				// remove deletes the same folder.
				String downloadFolder = Utils.getNoBratetixDownloadNoMediaPath(this.mStorageRootPath,
						item.getJSONObject("attr").getString("media_content_key"));

				if (!Utils.makeDirectory(downloadFolder)) {
					return -8463;
				}

				item.getJSONObject("drm").getString("license_url");

				item.getJSONObject("drm").getJSONObject("custom_header").getString("value");

				// Everything from here to the copy runs while holding the list lock, including the
				// synchronous downloads of the poster, thumbnail and subtitles.
				synchronized (this.mDownloadContentList) {
					boolean bChange = false;

					if (tmp == null) {
						if (item.getJSONObject("file").has("poster_url")) {
							String poster_url = item.getJSONObject("file").getString("poster_url");
							if (poster_url.startsWith("http://") || poster_url.startsWith("https://")) {
								// resolveDownloadPath returns null when the file would land
								// outside the folder. The download is then skipped with ret -1,
								// and the remote URL stays in the JSON.
								String downloadPath = resolveDownloadPath(downloadFolder, poster_url);

								int ret = downloadPath != null ? this.downloadFile(poster_url, downloadPath) : -1;
								if (ret == 0) {
									item.getJSONObject("file").put("poster_url", downloadPath);
									Log.d(TAG, "poster_url is " + downloadPath + " hasFile:" + new File(downloadPath).exists());

									bChange = true;

								}
							}

						} else {
							Log.d(TAG, "poster_url is null.");
						}

						if (item.getJSONObject("file").has("thumbnail_url")) {
							String bigThumbnail = item.getJSONObject("file").getJSONObject("thumbnail_url").getString("big");
							if (bigThumbnail.startsWith("http://") || bigThumbnail.startsWith("https://")) {
								String downloadPath = resolveDownloadPath(downloadFolder, bigThumbnail);

								int ret = downloadPath != null ? this.downloadFile(bigThumbnail, downloadPath) : -1;
								if (ret == 0) {
									item.getJSONObject("file").getJSONObject("thumbnail_url").put("big", downloadPath);
									Log.d(TAG, "thumbnail_url >>> big is " + downloadPath + " hasFile:" + new File(downloadPath).exists());

									bChange = true;

								}
							}

						} else {
							Log.d(TAG, "thumbnail_url is null.");
						}

						// play_at is reset to 0 for a new entry. Because bChange is set here, the
						// JSON is always serialised again below.
						item.getJSONObject("attr").put("play_at", 0);
						bChange = true;

						if (item.has("subtitles") && !item.isNull("subtitles")) {
							KJsonArray subtitles = item.getJSONArray("subtitles");
							for (int i = 0; i < subtitles.length(); i++) {
								String subtitleUrl = subtitles.getJSONObject(i).getString("subtitle_url");

								if (subtitleUrl.startsWith("http://") || subtitleUrl.startsWith("https://")) {
									String downloadPath = resolveDownloadPath(downloadFolder, subtitleUrl);

									int ret = downloadPath != null ? this.downloadFile(subtitleUrl, downloadPath) : -1;
									if (ret == 0) {
										subtitles.getJSONObject(i).put("subtitle_url", "file://" + downloadPath);

										bChange = true;
									}
								}
							}
						}

						if (item.has("subtitles_sub") && !item.isNull("subtitles_sub")) {
							KJsonArray subtitles = item.getJSONArray("subtitles_sub");

							for (int i = 0; i < subtitles.length(); i++) {
								String subtitleUrl = subtitles.getJSONObject(i).getString("subtitle_url");

								if (subtitleUrl.startsWith("http://") || subtitleUrl.startsWith("https://")) {
									String downloadPath = resolveDownloadPath(downloadFolder, subtitleUrl);

									int ret = downloadPath != null ? this.downloadFile(subtitleUrl, downloadPath) : -1;
									if (ret == 0) {
										subtitles.getJSONObject(i).put("subtitle_url", "file://" + downloadPath);

										bChange = true;
									}
								}
							}
						}

						if (bChange) mediaInfoJson = json.toString();

						tmp = new BratetixContent();
                        tmp.setByJson(mediaInfoJson);
                        tmp.setContentType(BratetixContent.ContentType.EXT_DRM_CONTENT);
                        // The index is the list size before the add, the same rule
                        // refreshDownloadContentList uses for database entries.
                        tmp.setUriIndex(this.mDownloadContentList.size());

						// Written so that refreshDownloadContentList finds this content again when
						// it reads the database for this root.
						this.mDBHelper.insert(this.mStorageRootPath, mck, json.getOrigin());

						this.mDownloadContentList.add(tmp);
					}

					// Runs for both new and reused entries: it clears any earlier download error
					// and marks the entry loaded before copy runs with the caller's object.
					tmp.setDownloadError(false);
					tmp.setLoaded(true);

					tmp.copy(content);

					Log.d(TAG, "load : " + tmp.toString());
				}

				return 0;
			}

        	// Non-.mpd content: native code returns the new index, or a negative code that is
        	// passed back unchanged.
        	int index = this.native_load(this.mInstance, path, extraDrmParam);
        	if ( index >= 0) {
                this.getBratetixContent(index, content);
				// When no entry exists yet for this key, a blank one is added to the list before
				// copy is called with it and the filled content.
				BratetixContent tmp1 = this.findBratetixContent(content.getMediaContentKey());
				synchronized (this.mDownloadContentList) {
					if (tmp1 == null) {
						tmp1 = new BratetixContent();
						this.mDownloadContentList.add(tmp1);
					}
					content.setDownloadError(false);
					content.setLoaded(true);

					content.copy(tmp1);
				}

				return 0;

            } else {
				return index;
			}

        } else {
            int errorCode = json.getJSONObject("result").getInt("error_code");
            Log.e(TAG, "getMediaInfo Error : " + errorCode);

            return errorCode;
        }
    }

	/**
	 * Joins the folder and the URL's last path segment, then requires the canonical target to sit
	 * inside the canonical folder. For example, folder '/s/f' with '.../img/p.jpg' gives
	 * '/s/f/p.jpg'. A last segment of '..' resolves to '/s' and returns null, and so does any
	 * IOException during canonicalisation.
	 */
	private static String resolveDownloadPath(final String folder, final String url) {
		String downloadPath = folder + "/" + Uri.parse(url).getLastPathSegment();
		try {
			String basePath = new File(folder).getCanonicalPath();
			String targetPath = new File(downloadPath).getCanonicalPath();
			if (!targetPath.startsWith(basePath + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return downloadPath;
	}

	/**
	 * Asks native code which index a local path belongs to. Returns a new object filled by copy
	 * from the matching list entry, or null when there is no handle or no match.
	 */
	public BratetixContent getDownloadBratetixContent(final String path) {
		if (0 != this.mInstance) {
			int index = this.native_getDownloadedContentByPath(this.mInstance, path);
			BratetixContent content;

			synchronized (this.mDownloadContentList) {
    	    	for (BratetixContent iter : this.mDownloadContentList) {
    	    		if (iter.getUriIndex() == index) {
    	    			content = new BratetixContent();

    	    			iter.copy(content);

    	    			return content;
    	    		}
    	    	}
			}
    	}

		return null;
    }

	/**
	 * Does nothing without a handle.
	 */
	public void cancelLoad() {
		if (0 != this.mInstance) this.native_cancelLoading(this.mInstance);
	}

	/**
	 * Unloads the content with the given media content key.
	 * 
	 * @param mediaContentKey
	 * @return the result of the native unload, the content index for external DRM content, or an error code.
	 */
	public int unload(final String mediaContentKey) {
		// -8613 is the result both for an unknown key and for a missing handle.
		int index = -8613;

		BratetixContent tmp = this.findBratetixContent(mediaContentKey);
		if (tmp != null) {
			synchronized (this.mDownloadContentList) {
    			index = tmp.getUriIndex();
    			tmp.setDownloading(false);
    			tmp.setLoaded(false);

                Log.d(TAG, "unload : " + tmp.toString());

    			// External DRM contents never reach native_unload. The matching downloader is
    			// deleted and dropped, and the entry's index is returned even when no downloader
    			// was running.
    			if (tmp.getContentType() == BratetixContent.ContentType.EXT_DRM_CONTENT) {
					for (PallyconDownloader downloader : this.mPallyconDownloaderList) {
						if (downloader.same(tmp)) {
							downloader.delete();

							// The break right after the removal keeps the enhanced for loop from
							// throwing ConcurrentModificationException.
							this.mPallyconDownloaderList.remove(downloader);

							break;
						}
					}

					return index;

				} else {
					// Refreshes the entry from native code before native_unload, still while
					// holding the list lock.
					this.getBratetixContent(index, tmp);
				}
    		}
    	}

		if (0 != this.mInstance && index >= 0) {
			return this.native_unload(this.mInstance, index);
    	}

		return -8613;
    }

	/**
	 * Starts downloading the loaded content.
	 * <br>Note: The same mediaContentKey as  the Load method must be used.
	 * 	
	 * @param mediaContentKey
	 * @return 0 or the content index on success, or an error code.
	 */
	public int download(final String mediaContentKey) {
		// The entry is marked as downloading before any branch, so the flag is set even on the
		// paths that return early.
		int index = -8613;

		BratetixContent tmp = this.findBratetixContent(mediaContentKey);
		if (tmp == null) {
            return -8638;
        }

		index = tmp.getUriIndex();
		tmp.setDownloading(true);

		if (tmp.getContentType() == BratetixContent.ContentType.EXT_DRM_CONTENT) {
			// External DRM content that has already finished is not downloaded again. Listeners
			// get onComplete on the handler's thread after 500 ms, and 0 is returned at once.
			if (tmp.isCompleted()) {
				Log.d(TAG, "Already Downloaded. Send DownloadComplete Message.");
				this.mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						synchronized (mOnBratetixStorageListener) {
							for (OnBratetixStorageListener listener : mOnBratetixStorageListener) {
								listener.onComplete(tmp);
							}
						}
					}
				}, 500);

				return 0;
			}

			synchronized (this.mPallyconDownloaderList) {
				for (PallyconDownloader downloader : this.mPallyconDownloaderList) {
					if (downloader.same(tmp)) {
						Log.d(TAG, "Exist Download List >>> " + mediaContentKey + " " + index);

						// A downloader for this content is already running, so its index is
						// returned instead of 0.
						return tmp.getUriIndex();
					}
				}

				PallyconDownloader downloader = new PallyconDownloader(this.mContext, tmp, this.mPallyconDownloaderCallback);
				// When init fails its code is returned, and the new downloader is not kept.
				int res = downloader.init(this.mStorageRootPath);
				if (res != 0) {
					return res;
				}

				this.mPallyconDownloaderList.add(downloader);

				downloader.download();

				Log.d(TAG, "multi-drm download >>> " + mediaContentKey + " " + index);

				return 0;
			}
		}

		Log.d(TAG, "download >>> " + mediaContentKey + " " + index);
		if (0 != this.mInstance && index >= 0) {
			// A received size equal to the file size counts as done, for example 5,000 of 5,000
			// bytes, and so does 0 of 0. Such content is answered like the finished external DRM
			// case, without calling native_download.
			if (tmp.getReceivedSize() == tmp.getFileSize()) {
				tmp.setDownloadCompleted(true);

				this.mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						synchronized (mOnBratetixStorageListener) {
							for (OnBratetixStorageListener listener : mOnBratetixStorageListener) {
								listener.onComplete(tmp);
							}
						}
					}
				}, 500);

				return 0;
			}

			return this.native_download(this.mInstance, index);
        }

		return -8613;
    }

	public String getLastError() {
		if (0 != this.mInstance) return this.native_getLastError(this.mInstance);

		return null;
	}

	/**
	 * Deletes BratetixContent.
	 * 
	 * @param mediaContentKey
	 * @return the content index or a non-negative native result on success, or a negative error code.
	 */
	public int remove(final String mediaContentKey) {
		// Clears the content's forensic watermark patterns first, then deletes by kind. External
		// DRM content is removed through its downloader, the database row, its folder and the list
		// entry. Native content goes through native_remove, and the entry is kept when that
		// returns a negative code. Returns -8613 for an unknown key or when there is no handle.
		BratetixContent tmp = this.findBratetixContent(mediaContentKey);
		if (0 != this.mInstance && tmp != null) {
			if (tmp.hasForensicWaterMark()) {
				String code = tmp.getForensicWaterMark();
				// Long.parseLong with radix 16 rejects the '0x' prefix, so it is stripped:
				// '0x1A2B' becomes '1A2B', which is 6699.
				if (code.startsWith("0x")) {
					code = code.substring(2);
				}

				this.native_removeEncryptPatterns(this.mInstance, Long.parseLong(code, 16));
			}

			if (tmp.getContentType() == BratetixContent.ContentType.EXT_DRM_CONTENT) {
				synchronized (this.mDownloadContentList) {
					for (PallyconDownloader downloader : this.mPallyconDownloaderList) {
						if (downloader.same(tmp)) {
							downloader.delete();

							synchronized (this.mPallyconDownloaderList) {
								this.mPallyconDownloaderList.remove(downloader);
							}

							this.mDBHelper.delete(this.mStorageRootPath, tmp.getMediaContentKey());
							Utils.deleteDirectory(Utils.getNoBratetixDownloadNoMediaPath(this.mStorageRootPath, tmp.getMediaContentKey()));
							this.mDownloadContentList.remove(tmp);

							return tmp.getUriIndex();
						}
					}

					// With no active downloader, a temporary one is built only to delete the
					// stored files. If its init fails, the database row, the folder and the list
					// entry are still removed.
					PallyconDownloader downloader = new PallyconDownloader(this.mContext, tmp,
							this.mPallyconDownloaderCallback);
					int res = downloader.init(this.mStorageRootPath);
					if (res == 0) {
						downloader.delete();

					}

					this.mDBHelper.delete(this.mStorageRootPath, tmp.getMediaContentKey());

					Utils.deleteDirectory(Utils.getNoBratetixDownloadNoMediaPath(this.mStorageRootPath, tmp.getMediaContentKey()));

					this.mDownloadContentList.remove(tmp);

					return tmp.getUriIndex();
				}

			} else {
				int nRet = this.native_remove(this.mInstance, tmp.getUriIndex());
				if (nRet >= 0) {
					synchronized (this.mDownloadContentList) {
						this.mDownloadContentList.remove(tmp);
					}
				}

				return nRet;
			}
		}

		return -8613;
	}

	/**
	 * The request holds the preference id, the network-timeout key, the timeout and the retry
	 * count. Errors are printed and not returned. Without a handle only the log line runs.
	 */
	public void setNetworkTimeout(final int timeout, final int retryCount) {
        Log.d(TAG, String.format("setNetworkTimeout timeout %d retry %d", timeout, retryCount));

        if (0 != this.mInstance) {
            Parcel request = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                request.writeInt(INVOKE_ID_SET_PREPERENCE);
                request.writeInt(INVOKE_KEY_PREPERENCE_NETWORK_TIMEOUT);
                request.writeInt(timeout);
                request.writeInt(retryCount);

                invoke(this, request, reply);

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                request.recycle();
                reply.recycle();
            }
        }
    }

	/**
	 * Same preference path with the cache-size key and a single int in megabytes, for example 512.
	 */
	public void setCacheSize(final int cacheSizeMB) {
        Log.d(TAG, String.format("setCacheSize %dMB", cacheSizeMB));

        if (0 != this.mInstance) {
            Parcel request = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                request.writeInt(INVOKE_ID_SET_PREPERENCE);
                request.writeInt(INVOKE_KEY_PREPERENCE_SET_CACHE_SIZE);
                request.writeInt(cacheSizeMB);

                invoke(this, request, reply);

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                request.recycle();
                reply.recycle();
            }
        }
    }

	/**
	 * Entry point called by the native library with the object handed to native_setDevice as
	 * manager_ref. DRM, thumbnail, play and LMS events carry a Parcel in obj. Error, progress and
	 * complete events carry arg2 boxed as a Long, which is what BratetixStorageHandler casts msg.obj
	 * to. A new event code has to go into the matching branch here. Listeners are reached later on
	 * the handler's thread, never inline.
	 */
	private static void postEventFromNative(Object manager_ref, int what, int arg1, long arg2, Object obj) {
		Log.d(TAG, String.format("postEventFromNative %d %d %d ", what, arg1, arg2));

		BratetixStorage sm = (BratetixStorage)manager_ref;
		if (sm == null) {
			Log.e(TAG, "StorageManager null");
			return;
		}

		if (sm.mHandler != null) {
			Message m = null;
			if (what == SMCC_DRM_CALLBACK_KIND || what == SMCC_DRM_CALLBACK_INFO || what == SMCC_DRM_CALLBACK_REFRESH
					|| what == SMCC_CACHE_THUMBNAIL || what == SMCC_PLAY_CALLBACK_KIND || what == SMCC_LMS_CALLBACK_INFO) {
				// For these events only arg1 and the Parcel travel on; arg2 is dropped.
				m = sm.mHandler.obtainMessage(what, arg1, 0, obj);

			} else {
				m = sm.mHandler.obtainMessage(what, arg1, 0,  new Long(arg2));
			}
			sm.mHandler.sendMessage(m);

		}else {
			Log.e(TAG, "Handler is NULL");
		}
	}

	/**
	 * Download events for both kinds of content. For native content they arrive on the handler's
	 * thread.
	 */
	public interface OnBratetixStorageListener {
		public abstract void onComplete (BratetixContent content);
		public abstract void onProgress (BratetixContent content);
		public abstract void onError (BratetixContent content, int errorCode);
	}

	/**
	 * Listeners live in a Vector and are called while it is locked, so a register or unregister
	 * from another thread during a callback waits until the loop ends.
	 */
	public void registerBratetixStorageListener (OnBratetixStorageListener listener){
		synchronized (this.mOnBratetixStorageListener) {
			this.mOnBratetixStorageListener.add(listener);
		}
	}

	public void unregisterBratetixStorageListener (OnBratetixStorageListener listener) {
		synchronized (this.mOnBratetixStorageListener) {
			this.mOnBratetixStorageListener.remove(listener);
		}
	}

	private Vector<OnBratetixStorageListener> mOnBratetixStorageListener = new Vector<>();

	public void registerBratetixPlayerDRMListener (BratetixPlayerDRMListener listener){
		synchronized (this.mBratetixPlayerDRMListener) {
			this.mBratetixPlayerDRMListener.add(listener);
		}
	}

	public void unregisterBratetixPlayerDRMListener (BratetixPlayerDRMListener listener){
		synchronized (this.mBratetixPlayerDRMListener) {
			this.mBratetixPlayerDRMListener.remove(listener);
		}
	}

	private Vector<BratetixPlayerDRMListener> mBratetixPlayerDRMListener = new Vector<>();
	/**
	 * A single slot that each updateDownloadDRMInfo call replaces. Only SMCC_DRM_CALLBACK_REFRESH
	 * events use it.
	 */
	private BratetixPlayerDRMUpdateListener mBratetixPlayerDRMUpdateListener;

	protected void registerBratetixPlayerLMSListener (BratetixPlayerLMSListener listener){
		synchronized (this.mBratetixPlayerLMSListener) {
			this.mBratetixPlayerLMSListener.add(listener);
		}
	}

	protected void unregisterBratetixPlayerLMSListener (BratetixPlayerLMSListener listener){
		synchronized (this.mBratetixPlayerLMSListener) {
			this.mBratetixPlayerLMSListener.remove(listener);
		}
	}

	private Vector<BratetixPlayerLMSListener> mBratetixPlayerLMSListener = new Vector<>();

	public void registerBratetixPlayerThumbnailListener (BratetixPlayerThumbnailListener listener){
		synchronized (this.mBratetixPlayerThumbnailListener) {
			this.mBratetixPlayerThumbnailListener.add(listener);
		}
	}

	public void unregisterBratetixPlayerThumbnailListener (BratetixPlayerThumbnailListener listener){
		synchronized (this.mBratetixPlayerThumbnailListener) {
			this.mBratetixPlayerThumbnailListener.remove(listener);
		}
	}

	private Vector<BratetixPlayerThumbnailListener> mBratetixPlayerThumbnailListener = new Vector<>();

	public void registerBratetixPlayerCallbackListener (BratetixPlayerCallbackListener listener){
		synchronized (this.mBratetixPlayerCallbackListener) {
			this.mBratetixPlayerCallbackListener.add(listener);
		}
	}

	public void unregisterBratetixPlayerCallbackListener (BratetixPlayerCallbackListener listener){
		synchronized (this.mBratetixPlayerCallbackListener) {
			this.mBratetixPlayerCallbackListener.remove(listener);
		}
	}

	private Vector<BratetixPlayerCallbackListener> mBratetixPlayerCallbackListener = new Vector<>();

	protected String getCallback(final String customer, final String callbackUrl, final String sendData) {
		return this.native_getCallback(this.mInstance, customer, callbackUrl, sendData);
	}

	/**
	 * Sends the stored LMS data on a new thread and reports on that same thread, even when there
	 * is no handle. For example, nRet 0x00020005 gives status 2 and code 5. A negative nRet gives
	 * a negative status, because >> keeps the sign.
	 */
	public void sendStoredLMS(StoredLMSListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int nRet = BratetixStorage.this.native_sendStoredLMS(BratetixStorage.this.mInstance, Utils.getPlayerId(BratetixStorage.this.mContext),
                        android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);

                // upper 16 bits: status, lower 16 bits: error code
                listener.onSendComplete((nRet & 0xFFFF0000) >> 16, (nRet & 0x0000FFFF));
            }
        }).start();
    }

	private native void native_setUserAgent(final long instance, final String userAgent);
	private native String native_getVersion(final long instance);
	private native String native_checkVersion();
	private native long native_initialize(Object context, final String key, final String expireDate, final String packageName);
	private native int native_checkLiveStream(final String url);
	private native void native_sendCallback(final long instance, final String userAgent, final String url);
	private native void native_loadLibrary(final long instance, final String libPath);
	private native void native_finalize(final long instance);
	private native int native_setDevice(Object storageManager, long instance, final String storagePath, final String playerId, final String playerIdSha1, final String playerIdMd5, final boolean isTablet);
	private native String native_getMediaInfoJson(final long instance, final String path);
	private native int native_load(final long instance, final String path, final String extra);
	private native int native_loadByIndex(final long instance, final int index, final String extra);
	private native int native_refreshDrm(final long instance, final int index);
	private native int native_refreshDrm(final long instance, Parcel request);
	private native int native_getDownloadedContentByPath(final long instance, final String path);
	private native int native_getDownloadedContent(final long instance);
	private native void native_cancelLoading(final long instance);
	private native int native_unload(final long instance, final int index);
	private native String native_getLastError(final long instance);
	private native int native_download(final long instance, final int index);
	private native int native_remove(final long instance, final int index);
	private native int native_invoke(final long instance, Parcel request, Parcel reply);
	private native long native_getUsedSize(final long instance, final int type);
	private native void native_clearCache(final long instance);
	private native int native_downloadFile(final long instance, final String path, final String savePath);
	private native String native_getCallback(final long instance, final String customer, final String callbackUrl, final String sendData);
	private native String native_decrypt(final long instance, final String encData);
	private native int native_sendStoredLMS(final long instance, final String playerId, final String model, final String osVersion);
	private native void native_removeEncryptPatterns(final long instance, final long pattern);
	private native void native_start_qoe(final long instance, final String cpuName, final String platform, final String osVersion, final String bundleID, final String versionName, final String playerVersion);

	/**
	 * Runs on the Looper it was bound to when this object was constructed and turns native events
	 * into listener calls. The first switch only picks a name used in log messages.
	 */
	private class BratetixStorageHandler extends Handler implements Serializable {
        @Override
		public void handleMessage(Message msg) {
			String what = "UnKnown";
			switch (msg.what) {
                case SMCC_ERROR:
                    what = "DownloadError";
                    break;
                case SMCC_PROGRESS:
                    what = "DownloadProgress";
                    break;
                case SMCC_COMPLETE:
                    what = "DownloadComplete";
                    break;
                case SMCC_CACHE_THUMBNAIL:
                    what = "ThumbnailCached";
                    break;
                case SMCC_DRM_CALLBACK_KIND:
                    what = "DrmCallbackKind";
                    break;
                case SMCC_DRM_CALLBACK_INFO:
                    what = "DrmCallbackInfo";
                    break;
                case SMCC_DRM_CALLBACK_REFRESH:
                    what = "CallbackRefresh";
                    break;
                case SMCC_PLAY_CALLBACK_KIND:
                    what = "PlayCallbackKind";
                    break;
                case SMCC_LMS_CALLBACK_INFO:
                    what = "LmsCallbackInfo";
                    break;
            }

            switch (msg.what) {
                case SMCC_ERROR:
                case SMCC_PROGRESS:
                case SMCC_COMPLETE: {
                    // Only BRATETIX_CONTENT entries are matched by index here; external DRM
                    // downloads report through mPallyconDownloaderCallback. An index with no
                    // entry, for example after remove, is logged and the event dropped.
                    if (BratetixStorage.this.mOnBratetixStorageListener != null) {
                        BratetixContent content = null;
                        synchronized (BratetixStorage.this.mDownloadContentList) {
                            for (BratetixContent iter : BratetixStorage.this.mDownloadContentList) {
                                if (iter.getUriIndex() == msg.arg1
                                        && iter.getContentType() == BratetixContent.ContentType.BRATETIX_CONTENT) {
                                    content = iter;

                                    break;
                                }
                            }
                        }

                        if (content == null) {
                            Log.e(TAG, String.format("[%s] Can not find content from the list.\n" +
                                    "It may be the content is deleted.", what));

                            break;
                        }

                        switch (msg.what) {
                            case SMCC_ERROR: {
                                synchronized (BratetixStorage.this.mDownloadContentList) {
                                    // The entry is refreshed from native code before it is
                                    // reported, so listeners see native's current view of the
                                    // content.
                                    BratetixStorage.this.getBratetixContent(content.getUriIndex(), content);
                                }

                                BratetixStorage.this.mErrorHandler.sendError(content, (int) ((Long) msg.obj).longValue(), null);
                                content.setDownloadError(true);
                                content.setDownloading(false);

                                synchronized (BratetixStorage.this.mOnBratetixStorageListener) {
                                    for (OnBratetixStorageListener listener : BratetixStorage.this.mOnBratetixStorageListener) {
                                        if (listener != null) listener.onError(content, (int) ((Long) msg.obj).longValue());
                                    }
                                }

                            } break;

                            case SMCC_PROGRESS: {
                                // Progress is applied only while the entry is marked downloading.
                                // After unload clears that flag, late progress events are only
                                // logged.
                                if (content.isDownloading() && msg.obj != null) {
                                    long receiveSize = (Long) msg.obj;
                                    content.setReceivingSize(receiveSize);

                                    synchronized (BratetixStorage.this.mOnBratetixStorageListener) {
                                        for (OnBratetixStorageListener listener : BratetixStorage.this.mOnBratetixStorageListener) {
                                            if (listener != null) listener.onProgress(content);
                                        }
                                    }

                                } else {
                                    if (!content.isDownloading()) Log.w(TAG, "Content Not Downlaoding");

                                    if (msg.obj == null) Log.w(TAG, "Progess Value is null.");
                                }

                            } break;

                            case SMCC_COMPLETE: {
                                content.setDownloading(false);

                                synchronized (BratetixStorage.this.mDownloadContentList) {
                                    BratetixStorage.this.getBratetixContent(content.getUriIndex(), content);
                                }

                                synchronized (BratetixStorage.this.mOnBratetixStorageListener) {
                                    for (OnBratetixStorageListener listener : BratetixStorage.this.mOnBratetixStorageListener) {
                                        if (listener != null) listener.onComplete(content);
                                    }
                                }

                            } break;
                        }
                    }

                } break;

                case SMCC_CACHE_THUMBNAIL: {
                    if (BratetixStorage.this.mBratetixPlayerThumbnailListener != null
                            && msg.obj != null
                            && msg.obj instanceof Parcel) {
                        // Parcel layout: int index, int error code, then the path as a byte array.
                        // Values not read before a failure keep the defaults -1, -1 and an empty
                        // path, and listeners are still called.
                        Parcel parcel = (Parcel)msg.obj;
                        parcel.setDataPosition(0);

                        int index = -1;
                        int nErrorCode = -1;
                        String path = "";

                        try {
                            index = parcel.readInt();
                            nErrorCode = parcel.readInt();

                            path = new String(parcel.createByteArray());

                        } catch (Exception e) {}

                        synchronized (BratetixStorage.this.mBratetixPlayerThumbnailListener) {
                            for (BratetixPlayerThumbnailListener listener : BratetixStorage.this.mBratetixPlayerThumbnailListener) {
                                if (listener != null) {
                                    listener.onCached(index, nErrorCode, path);
                                }
                            }
                        }
                    }

                } break;

                case SMCC_DRM_CALLBACK_KIND:
                case SMCC_DRM_CALLBACK_INFO: {
                    if (BratetixStorage.this.mBratetixPlayerDRMListener != null
                            && msg.obj != null
                            && msg.obj instanceof Parcel) {

                        Parcel parcel = (Parcel)msg.obj;
                        parcel.setDataPosition(0);

                        if (msg.what == SMCC_DRM_CALLBACK_KIND) {
                            // Layout: an int index that is skipped, five byte-array strings (key,
                            // organization, request, service, response), then an int response
                            // time. Only request and response reach the listeners.
                            parcel.readInt();
                            String mck = new String(parcel.createByteArray());
                            String organization= new String(parcel.createByteArray());
                            String request= new String(parcel.createByteArray());
                            String service= new String(parcel.createByteArray());
                            String response= new String(parcel.createByteArray());

                            int responseTime = parcel.readInt();

                            Log.d(TAG, String.format("onDRM req '%s' res '%s' time %d", request, response, responseTime));

                            synchronized (BratetixStorage.this.mBratetixPlayerDRMListener) {
                                for (BratetixPlayerDRMListener listener : BratetixStorage.this.mBratetixPlayerDRMListener) {
                                    if (listener != null) listener.onDRM(request, response);
                                }
                            }

                        } else if (msg.what == SMCC_DRM_CALLBACK_INFO) {
                            int nIndex = parcel.readInt();
                            int nInfo = parcel.readInt();
                            String serviceProviderMessage = new String(parcel.createByteArray());

                            BratetixContent content = null;
                            synchronized (BratetixStorage.this.mDownloadContentList) {
                                for (BratetixContent iter : BratetixStorage.this.mDownloadContentList) {
                                    Log.d(TAG, String.format("DRM Callback Parcel index %d index %d mck %s", nIndex, iter.getUriIndex(), iter.getMediaContentKey()));

                                    if (iter.getUriIndex() == nIndex
                                            && iter.getContentType() == BratetixContent.ContentType.BRATETIX_CONTENT) {
                                        // When nInfo is 0, the entry is taken out of the list and
                                        // listeners get a detached copy. Any other value passes
                                        // the live entry.
                                        if (nInfo == 0) {
                                            content = new BratetixContent();
                                            iter.copy(content);

                                            BratetixStorage.this.mDownloadContentList.remove(iter);

                                        } else {
                                            content = iter;
                                        }

                                        break;
                                    }
                                }
                            }

                            if (content == null) {
                                Log.e(TAG, String.format("[%s] Can not find content from the list.\n" +
                                        "It may be the content is deleted.", what));

                                break;
                            }

                            content.setServiceProviderMessage(serviceProviderMessage);

                            synchronized (BratetixStorage.this.mBratetixPlayerDRMListener) {
                                for (BratetixPlayerDRMListener listener : BratetixStorage.this.mBratetixPlayerDRMListener) {
                                    if (listener != null) listener.onDRMInfo(content, nInfo);
                                }
                            }
                        }
                    }

                } break;

                case SMCC_DRM_CALLBACK_REFRESH: {
                    if (BratetixStorage.this.mBratetixPlayerDRMUpdateListener != null
                            && msg.obj != null
                            && msg.obj instanceof Parcel) {

                        // Same layout as the DRM kind event. Only request and response go to the
                        // update listener stored by updateDownloadDRMInfo.
                        Parcel parcel = (Parcel)msg.obj;
                        parcel.setDataPosition(0);

                        int index = parcel.readInt();
                        String mck = new String(parcel.createByteArray());
                        String organization= new String(parcel.createByteArray());
                        String request= new String(parcel.createByteArray());
                        String service= new String(parcel.createByteArray());
                        String response= new String(parcel.createByteArray());

                        int responseTime = parcel.readInt();

                        Log.d(TAG, String.format("onDRMUpdateProcess req '%s'", request));
                        Log.d(TAG, String.format("onDRMUpdateProcess res '%s'", response));
                        Log.d(TAG, String.format("onDRMUpdateProcess time %d", responseTime));

                        BratetixStorage.this.mBratetixPlayerDRMUpdateListener.onDRMUpdateProcess(request, response);
                    }

                } break;

                case SMCC_PLAY_CALLBACK_KIND: {
                    if (BratetixStorage.this.mBratetixPlayerCallbackListener != null) {
                        if (msg.obj != null && msg.obj instanceof Parcel) {
                            Parcel parcel = (Parcel)msg.obj;
                            parcel.setDataPosition(0);

                            // Same layout again, delivered to every callback listener; when none
                            // are registered only a warning is logged.
                            int index = parcel.readInt();
                            String mck = new String(parcel.createByteArray());
                            String organization= new String(parcel.createByteArray());
                            String request= new String(parcel.createByteArray());
                            String service= new String(parcel.createByteArray());
                            String response= new String(parcel.createByteArray());

                            int responseTime = parcel.readInt();

                            Log.d(TAG, String.format("onPlayCallback req '%s' res '%s' time %d", request, response, responseTime));

                            synchronized (BratetixStorage.this.mBratetixPlayerCallbackListener) {
                                for (BratetixPlayerCallbackListener listener : BratetixStorage.this.mBratetixPlayerCallbackListener) {
                                    if (listener != null) listener.onCallbackMessage(request, response);
                                }
                            }
                        }

                    } else {
                        Log.w(TAG, "PlayCallbackListener null");
                    }

                } break;

                case SMCC_LMS_CALLBACK_INFO: {
                    if (BratetixStorage.this.mBratetixPlayerLMSListener != null
                            && msg.obj != null
                            && msg.obj instanceof Parcel) {

                        // Layout: request, then response, both as byte arrays.
                        Parcel parcel = (Parcel)msg.obj;
                        parcel.setDataPosition(0);

                        String request= new String(parcel.createByteArray());
                        String response= new String(parcel.createByteArray());

                        Log.d(TAG, String.format("onLMS req '%s' res '%s'", request, response));

                        synchronized (BratetixStorage.this.mBratetixPlayerLMSListener) {
                            for (BratetixPlayerLMSListener listener : BratetixStorage.this.mBratetixPlayerLMSListener) {
                                if (listener != null) listener.onLMS(request, response);
                            }
                        }
                    }

                } break;
            }

			super.handleMessage(msg);
        }
    }
	/**
	 * Created during field initialization, so it uses the Looper of the thread that constructed
	 * this object, and every native event is handled on that thread.
	 */
	private BratetixStorageHandler mHandler = new BratetixStorageHandler();
	/**
	 * Holds only the latest thread started by setDeviceASync.
	 */
	private Thread mDeviceSetterThread;

	/**
	 * Receives events from the external DRM downloaders. onComplete and onError drop the
	 * downloader from the active list before telling listeners, so a later download() for the same
	 * content starts a new one. Listeners run on whichever thread the downloader calls from.
	 */
	private PallyconDownloader.Callback mPallyconDownloaderCallback = new PallyconDownloader.Callback() {
        @Override
        public void onComplete(BratetixContent content) {
            Log.d(TAG, "onComplete");

            synchronized (BratetixStorage.this.mPallyconDownloaderList) {
                for (PallyconDownloader downloader : BratetixStorage.this.mPallyconDownloaderList) {
                    if (downloader.same(content)) {
                        // When IsInvalidFileSize is true, both size counters are set to
                        // getFileSize, so the finished content shows a full count.
                        if (content.IsInvalidFileSize()) {
                            content.setReceivingSize(content.getFileSize());
                            content.setReceivedSize(content.getFileSize());
                        }

                        BratetixStorage.this.mPallyconDownloaderList.remove(downloader);

                        break;
                    }
                }
            }

            // Stores the final state in the database, which refreshDownloadContentList reads back
            // for this root.
            BratetixStorage.this.mDBHelper.set(BratetixStorage.this.mStorageRootPath,
                    content);

            synchronized (BratetixStorage.this.mOnBratetixStorageListener) {
                for (OnBratetixStorageListener listener : BratetixStorage.this.mOnBratetixStorageListener) {
                    listener.onComplete(content);
                }
            }
        }

        @Override
        public void onProgress(BratetixContent content) {
            Log.d(TAG, "onProgress");

            try {
                // The database row is written on every progress event before listeners run. An
                // exception from either is printed and swallowed.
                BratetixStorage.this.mDBHelper.set(BratetixStorage.this.mStorageRootPath,
                        content);

                synchronized (BratetixStorage.this.mOnBratetixStorageListener) {
                    for (OnBratetixStorageListener listener : BratetixStorage.this.mOnBratetixStorageListener) {
                        listener.onProgress(content);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(BratetixContent content, int errorCode) {
            Log.d(TAG, "onError");

            synchronized (BratetixStorage.this.mPallyconDownloaderList) {
                for (PallyconDownloader downloader : BratetixStorage.this.mPallyconDownloaderList) {
                    if (downloader.same(content)) {
                        BratetixStorage.this.mPallyconDownloaderList.remove(downloader);

                        break;
                    }
                }
            }

            // Reported and flagged the same way as native SMCC_ERROR events, so listeners see the
            // same state in both cases.
            BratetixStorage.this.mErrorHandler.sendError(content, errorCode, null);
            content.setDownloadError(true);
            content.setDownloading(false);

            synchronized (BratetixStorage.this.mOnBratetixStorageListener) {
                for (OnBratetixStorageListener listener : BratetixStorage.this.mOnBratetixStorageListener) {
                    listener.onError(content, errorCode);
                }
            }
        }
    };

	/**
	 * Set by setDeviceASync and read by mDeviceSetter each time it reports.
	 */
	private OnBratetixStorageDeviceListener mDeviceSettingListener;

	/**
	 * Callbacks from setDeviceASync. All three run on its worker thread, start first and then
	 * either end or error.
	 */
	public interface OnBratetixStorageDeviceListener {
		public abstract void onDeviceSettingStart();
		public abstract void onDeviceSettingEnd();
		public abstract void onDeviceSettingError(final int errorCode);
	}
}
