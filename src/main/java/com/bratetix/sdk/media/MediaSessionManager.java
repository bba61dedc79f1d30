/*
 * Wraps a native media session manager whose libraries the constructor loads. start obtains a
 * native handle, and every other call passes that handle along; most wrappers fall back to a fixed
 * value or do nothing when it is zero. Native code reports events through postEventFromNative,
 * which forwards them to the supplied Handler as Messages. ItemSession objects, cached by playlist
 * index, run native loads on a shared thread pool. prepare blocks until its load finishes, and
 * release cancels or unloads it. stop tears this down in order: it cancels loads, releases
 * sessions, drains the pool and finally stops the native side.
 */
package com.bratetix.sdk.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class MediaSessionManager {
    private static final String TAG = MediaSessionManager.class.getSimpleName();

    private Context mContext;
    /**
     * Native handle, where zero means not started, failed or stopped; the wrappers check it before
     * each native call.
     */
    private long mMediaSessionManagerInstance;
    private Handler mHandler;
    /**
     * Holds the result of the last loadPlayList, or -1 without a handle, and is the upper bound
     * for preloading the next item.
     */
    private int mPlaylistCount;

    /**
     * Shared by every ItemSession for its native_load call; stop shuts it down.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Keyed by playlist index: getSession overwrites an entry at the same index, while
     * getSessionAndPreloadNext reuses it.
     */
    private final Map<Integer, ItemSession> itemSessions = new HashMap<>();

    protected static final int STATE_START = 100;
    protected static final int STATE_INIT = 101;
    protected static final int STATE_PLAY = 102;
    protected static final int STATE_PAUSE = 103;
    protected static final int STATE_STOP = 104;
    protected static final int STATE_ERROR = 105;

    protected static final int MEDIA_TYPE_STREAM = 1;
    protected static final int MEDIA_TYPE_DOWNLOAD = 2;

    public MediaSessionManager(Context context, Handler handler, int port) {
        mContext = context;
        mHandler = handler;

        // System.loadLibrary throws UnsatisfiedLinkError if a library cannot be found, so
        // construction fails; repeated loads by later instances are ignored within one class
        // loader.
        System.loadLibrary("c++_shared");
        System.loadLibrary("json");
        System.loadLibrary("UniversalCharDetector");
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("curl");
        System.loadLibrary("StorageMgr");
        System.loadLibrary("BratetixMedia_Session");
    }

    public String getVersion() {
        return native_getVersion();
    }

    /**
     * Native code calls this with the WeakReference given to native_start, so it holds no strong
     * reference to this object; once the object is collected the event is dropped.
     */
    private static void postEventFromNative(Object server_ref, int what, int arg1, int arg2, Object obj) {
        MediaSessionManager server = (MediaSessionManager)((WeakReference)server_ref).get();
        if (server == null) {
            return;
        }

        Log.d(TAG, String.format("postEventFromNative what %d arg1 %d arg2 %d", what, arg1, arg2));

        if (server.mHandler != null) {
            // obtainMessage carries what, arg1, arg2 and obj unchanged, and sendMessage delivers
            // them on the Handler's own thread.
            Message m = server.mHandler.obtainMessage(what, arg1, arg2, obj);
            server.mHandler.sendMessage(m);
        }
    }

    public boolean start() {
        // A zero handle from native_start reports failure, and every later wrapper then takes its
        // no-handle branch.
        mMediaSessionManagerInstance = native_start(new WeakReference(this));
        if (mMediaSessionManagerInstance != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Synchronized with getSession and getSessionAndPreloadNext, so no session is added to the
     * cache during teardown.
     */
    public synchronized void stop() {
        // The field is zeroed first so that concurrent wrapper calls take their no-handle branch,
        // while the local copy still reaches the native cleanup below.
        long mgrInstance = mMediaSessionManagerInstance;
        mMediaSessionManagerInstance = 0;

        // A prepare waiting for its load holds the session lock that release takes, so the running
        // loads are cancelled first and can return.
        if (mgrInstance != 0) native_cancelLoading(mgrInstance);

        // Release all cached sessions
        for (ItemSession session : itemSessions.values()) {
            // Each release cancels any pending load and unloads a loaded item.
            session.release();
        }
        itemSessions.clear();

        // Shutdown executor
        executor.shutdown();
        try {
            // Running loads get up to 500 ms to finish before shutdownNow interrupts their
            // threads.
            if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }

        // Native stop comes last, after the worker loads that use this handle have finished or
        // been interrupted.
        if (mgrInstance != 0) {
            native_stop(mgrInstance);
        }
    }

    public int startHls(String strMasterURL) {
        if (mMediaSessionManagerInstance != 0) {
            return native_startHls(mMediaSessionManagerInstance, strMasterURL);
        } else {
            // Returned when start has not succeeded or stop has run.
            return -1000;
        }
    }

    public void setStorageManager(long lStorageManage) {
        if (mMediaSessionManagerInstance != 0) {
            native_setStorageManager(mMediaSessionManagerInstance, mContext, lStorageManage);
        }
    }

    public int loadPlayList(String strPlayList) {
        // Reset first, so a call without a handle leaves -1 and disables preloading.
        mPlaylistCount = -1;
        if (mMediaSessionManagerInstance != 0) {
            mPlaylistCount = native_loadPlayList(mMediaSessionManagerInstance, strPlayList);
        }

        return mPlaylistCount;
    }

    public int invoke(Parcel request, Parcel reply) {
        if (mMediaSessionManagerInstance != 0) {
            return native_invoke(mMediaSessionManagerInstance, request, reply);
        } else {
            // Returned when there is no native handle.
            return -1010;
        }
    }

    public int getErrorCode() {
        if (mMediaSessionManagerInstance != 0) {
            return native_getErrorCode(mMediaSessionManagerInstance);
        } else {
            // Without a handle this and the getters below report 0 or null instead of calling
            // native code.
            return 0;
        }
    }

    public String getErrorString() {
        if (mMediaSessionManagerInstance != 0) {
            return native_getErrorString(mMediaSessionManagerInstance);
        } else {
            return null;
        }
    }

    public int getPlayAt() {
        if (mMediaSessionManagerInstance != 0) {
            return native_getPlayAt(mMediaSessionManagerInstance);
        } else {
            return 0;
        }
    }

    public void setCurrentTime(int time) {
        if (mMediaSessionManagerInstance != 0) {
            native_setCurrentTime(mMediaSessionManagerInstance, time);
        }
    }

    public void setSeekedTime(int time) {
        if (mMediaSessionManagerInstance != 0) {
            native_setSeekedTime(mMediaSessionManagerInstance, time);
        }
    }

    public void setPlayType(int type) {
        if (mMediaSessionManagerInstance != 0) {
            native_setPlayType(mMediaSessionManagerInstance, type);
        }
    }

    public void setState(int status) {
        if (mMediaSessionManagerInstance != 0) {
            native_setPlayStatus(mMediaSessionManagerInstance, status);
        }
    }

    public void setMediaInfo(String strMediaInfo) {
        if (mMediaSessionManagerInstance != 0) {
            native_setMediaInfo(mMediaSessionManagerInstance, strMediaInfo);
        }
    }

    public void sendError(int what, int extra) {
        if (mMediaSessionManagerInstance != 0) {
            native_sendError(mMediaSessionManagerInstance, what, extra);
        }
    }

    /**
     * Tracks the load of one playlist item. Its states are not started, loading (loadFuture set),
     * loaded (isLoaded with mediaIndex) and canceled, and canceled is final.
     */
    public static class ItemSession {
        private final MediaSessionManager sessionManager;
        /**
         * Captured at creation, so it keeps the value it had then even after stop zeroes the
         * manager's field.
         */
        private final long managerInstance;
        private final ExecutorService executor;
        private final int type;
        private final int playlistIndex;
        private final String extraDrmParam;

        private Future<Integer> loadFuture;
        private volatile boolean isLoaded = false;
        private volatile boolean isCanceled = false;
        /**
         * Volatile because readers call getMediaIndex without taking the session lock.
         */
        private volatile int mediaIndex;

        public ItemSession(MediaSessionManager sessionManager, long managerInstance, int type, int playlistIndex, String extraDrmParam, ExecutorService executor) {
            this.sessionManager = sessionManager;
            this.managerInstance = managerInstance;
            this.type = type;
            this.playlistIndex = playlistIndex;
            this.extraDrmParam = extraDrmParam;
            this.executor = executor;
        }

        public synchronized void startLoad() {
            // Submits at most one load per session, and never after cancellation or a finished
            // load.
            if (loadFuture != null || isLoaded || isCanceled) {
                return;
            }

            loadFuture = executor.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return sessionManager.native_load(managerInstance, type, playlistIndex, extraDrmParam);
                }
            });
        }

        /**
         * Holds the session lock while waiting, so release from another thread waits until the
         * load returns; startLoad is called here so prepare also works when no preload was
         * started.
         */
        public synchronized void prepare() throws IOException {
            if (isLoaded) {
                return;
            }
            if (isCanceled) {
                throw new IOException("ItemSession canceled.");
            }

            startLoad();

            try {
                // Blocks until native_load returns; a non-negative result is the media index later
                // passed to getData and native_unload.
                int ret = loadFuture.get();

                // The code treats -999 as a cancelled load, as distinct from other negative error
                // codes.
                if (isCanceled || ret == -999) {
                    throw new IOException("StorageManager load canceled.");
                }
                if (ret < 0) {
                    throw new IOException("StorageManager load failed. Error Code: " + ret);
                }

                isLoaded = true;
                // For example, a result of 3 makes getMediaIndex return 3 for reads.
                mediaIndex = ret;
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get cleared, so callers further up can still
                // see the interruption.
                Thread.currentThread().interrupt();
                release();
                throw new IOException("StorageManager load interrupted.", e);
            } catch (ExecutionException e) {
                release();
                throw new IOException("StorageManager load failed.", e.getCause());
            }
        }

        public int getMediaIndex() {
            return mediaIndex;
        }

        public boolean isLoaded() {
            // Stays false after release, even though mediaIndex keeps its last value.
            return isLoaded && !isCanceled;
        }

        public synchronized void release() {
            // Makes release idempotent: stop, prepare failures and callers may each invoke it.
            if (isCanceled) {
                return;
            }

            isCanceled = true;
            // native_cancelLoading receives only the manager handle, not this item's index.
            sessionManager.native_cancelLoading(managerInstance);

            if (loadFuture != null && !loadFuture.isDone()) {
                // Passing true interrupts the worker thread if the load is running.
                loadFuture.cancel(true);
            }

            // Unloads only an item that prepare completed, using the index prepare recorded.
            if (isLoaded) {
                isLoaded = false;
                sessionManager.native_unload(managerInstance, mediaIndex);
            }
        }
    }

    public synchronized ItemSession getSession(int currentIdx, String extraDrmParam) {
        // Always creates a fresh MEDIA_TYPE_DOWNLOAD session and starts its load right away.
        ItemSession itemSession = new ItemSession(this, mMediaSessionManagerInstance, MEDIA_TYPE_DOWNLOAD, currentIdx, extraDrmParam, executor);
        itemSessions.put(currentIdx, itemSession);
        itemSession.startLoad();
        return itemSession;
    }

    /**
     * Reuses or creates a MEDIA_TYPE_STREAM session, starts its load, and preloads only the
     * following index.
     */
    public synchronized ItemSession getSessionAndPreloadNext(int currentIdx, String extraDrmParam) {
        ItemSession session = itemSessions.get(currentIdx);
        if (session == null) {
            session = new ItemSession(this, mMediaSessionManagerInstance, MEDIA_TYPE_STREAM, currentIdx, extraDrmParam, executor);
            itemSessions.put(currentIdx, session);
        }
        session.startLoad();

        // Preload next item
        int nextIdx = currentIdx + 1;
        // With mPlaylistCount 5, index 3 preloads 4 and index 4 preloads nothing; -1 or 0 disables
        // preloading entirely.
        if (nextIdx < mPlaylistCount) {
            ItemSession nextSession = itemSessions.get(nextIdx);
            if (nextSession == null) {
                nextSession = new ItemSession(this, mMediaSessionManagerInstance, MEDIA_TYPE_STREAM, nextIdx, extraDrmParam, executor);
                itemSessions.put(nextIdx, nextSession);
            }
            nextSession.startLoad();
        }

        return session;
    }

    public int getData(int mediaIndex, long fileOffset, int size, byte[] byteBuffer) {
        // Passes the current handle without checking it, unlike the other wrappers.
        return native_getData(mMediaSessionManagerInstance, mediaIndex, fileOffset, size, byteBuffer);
    }

    /**
     * The native methods below are implemented in the libraries loaded by the constructor.
     */
    private native String native_getVersion();

    private native long native_start(Object MediaSessionManager_this);

    private native void native_stop(long lSessionManager);

    private native int native_startHls(long lSessionManager, String strMasterURL);

    private native void native_setStorageManager(long lSessionManager, Object context, long lStorageManager);

    private native int native_loadPlayList(long lSessionManager, String strPlayList);

    /**
     * Returns the media index on success or a negative code, which prepare interprets.
     */
    private native int native_load(long lSessionManager, int type, int index, String extraDrm);

    private native void native_unload(long lSessionManager, int reqIndex);

    private native int native_getData(long lSessionManager, int reqIndex, long position, int size, byte[] byteBuffer);

    private native void native_cancelLoading(long lSessionManager);

    private native int native_invoke(long lSessionManager, Parcel request, Parcel reply);

    private native int native_getErrorCode(long lSessionManager);

    private native String native_getErrorString(long lSessionManager);

    private native int native_getPlayAt(long lSessionManager);

    private native void native_setCurrentTime(long lSessionManager, int time);

    private native void native_setSeekedTime(long lSessionManager, int time);

    private native void native_setPlayType(long lSessionManager, int type);

    private native void native_setPlayStatus(long lSessionManager, int status);

    private native void native_setMediaInfo(long lSessionManager, String strMediaInfo);

    private native void native_sendError(long lSessionManager, int what, int extra);
}
