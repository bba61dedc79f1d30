/*
 * Downloads one DRM-protected BratetixContent through DrWvSDK and reports progress, errors and
 * completion to a Callback. The caller builds the downloader, then calls init(path), which sets
 * the download directory, creates the SDK instance in mWvSDK and registers the event listener.
 * Until init succeeds, mWvSDK is null, so isCompleted, download, cancel and delete depend on init
 * having run. download() either reports completion at once or asks for track info, picks which
 * tracks to fetch and starts the download on the main thread after a delay. The inner listener
 * gets events for every content, keeps only those whose URL matches this content, updates
 * mBratetixContent in place and forwards it to the Callback.
 */
package com.bratetix.sdk.media.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;

import com.doverunner.widevine.exception.WvException;
import com.doverunner.widevine.exception.WvLicenseServerException;
import com.doverunner.widevine.model.ContentData;
import com.doverunner.widevine.model.DownloadState;
import com.doverunner.widevine.model.DrmConfigration;
import com.doverunner.widevine.model.WvCallback;
import com.doverunner.widevine.model.WvEventListener;
import com.doverunner.widevine.sdk.DrWvSDK;
import com.doverunner.widevine.track.AudioTrackInfo;
import com.doverunner.widevine.track.DownloaderTracks;
import com.doverunner.widevine.track.TextTrackInfo;
import com.doverunner.widevine.track.VideoTrackInfo;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/*
DrWvSDK 를 이용해서 DRM 컨텐츠 다운로드 처리 하는 경우 사용합니다.
 */
public class PallyconDownloader {
    private final String TAG = PallyconDownloader.class.getSimpleName();

    /**
     * Every method receives the same mBratetixContent instance held by this downloader, already
     * updated by the listener before the call.
     */
    public interface Callback {
        void onProgress(BratetixContent downloadBratetixContent);

        /**
         * errorCode is one of the negative codes chosen in this file; download()'s failure path
         * can also pass 0 when it meets a license cipher exception.
         */
        void onError(BratetixContent downloadBratetixContent, int errorCode);

        void onComplete(BratetixContent downloadBratetixContent);
    }

    private Context mContext;
    private BratetixContent mBratetixContent;
    private Callback mCallback;
    private DrWvSDK mWvSDK;
    private DownloaderTracks mDownloadTracks;
    /**
     * Static, so the download directory is set only by the first successful init in the process;
     * later instances keep that directory even if they pass another path.
     */
    private static boolean mWvSettings = false;
    /**
     * Bound to the main looper; it delays the start of the track download, and cancel and delete
     * clear anything still pending on it.
     */
    private Handler mHandler;

    /**
     * One listener per downloader; it must be this same instance that is removed, which happens on
     * completion, on an already-completed download, and in cancel and delete.
     */
    private LocalPallyConEventListener mWvEventListener = new LocalPallyConEventListener();

    private class LocalPallyConEventListener implements WvEventListener//Listener in DrWvSDK (pallycon)
    {
        /**
         * Stop, pause, restart and remove events are only logged; they change no state and reach
         * no callback.
         */
        @Override
        public void onStopped(@NonNull ContentData contentData) {
            Log.d(TAG, "onStopped " + contentData.getUrl());
        }

        @Override
        public void onPaused(@NonNull ContentData contentData) {
            Log.d(TAG, "onPaused " + contentData.getUrl());
        }

        @Override
        public void onRestarting(@NonNull ContentData contentData) {
            Log.d(TAG, "onRestarting " + contentData.getUrl());
        }

        @Override
        public void onFailed(@NonNull ContentData contentData, @Nullable WvLicenseServerException exception) {
            Log.d(TAG, "onFailed " + contentData.getUrl());
            // The ownership check runs before any callback so another downloader's failures are
            // not reported as this content's.
            if (!mine(contentData)) return;
            if (null != exception) exception.printStackTrace();
            // Without an exception the failure is reported as the one download failure code.
            if (null != mCallback)
                mCallback.onError(mBratetixContent, null != exception ? exception.errorCode() : -7001);
        }

        /**
         * 컨탠츠 다운로드 중 오류 발생시 발생하는 Callback 메소드
         *
         * @param contentData 다운로드하다가 fail 난 컨탠츠
         * @param exception   error 정보
         */
        @Override
        public void onFailed(@NonNull ContentData contentData, @Nullable WvException exception) {
            Log.d(TAG, "onFailed " + (null != exception ? exception.getMsg() : null));
            if (!mine(contentData)) return;
            if (null != exception) exception.printStackTrace();

            // -7000 covers a null exception and any type not matched below.
            int errorCode = -7000;
            // Here errorCode only decides whether to report at all: any non-zero value leads to
            // the single code below, so a NetworkConnectedException sets -8028 but the callback
            // still receives -7001.
            if (exception instanceof WvException.DrmException) {
                errorCode = -7001;
                Log.d(TAG, "onFailed >>> DrmException");
            } else if (exception instanceof WvException.DownloadException) {
                errorCode = -8602;
                Log.d(TAG, "onFailed >>> DownloadException");
            } else if (exception instanceof WvException.DetectedDeviceTimeModifiedException) {
                errorCode = -8664;
                Log.d(TAG, "onFailed >>> DetectedDeviceTimeModifiedException");
            } else if (exception instanceof WvException.NetworkConnectedException) {
                errorCode = -8028;
                Log.d(TAG, "onFailed >>> NetworkConnectedException");
            } else if (exception instanceof WvException.WvLicenseCipherException) {
                // Zero marks the license cipher case, for which this handler reports no error.
                errorCode = 0;
                Log.d(TAG, "onFailed >>> PallyConLicenseCipherException");
            } else {
                Log.d(TAG, "onFailed >>> else Exception");
            }
            if (null != mCallback) {
                //Pallycon Error 가 Download Fail 은 한가지로 통일하여 처리
                if (errorCode != 0)
                    mCallback.onError(mBratetixContent, -7001);
            }
        }

        /**
         * invoke when download running
         *
         * @param contentData 다운로드중 contentdata
         * @param downPercent 다운로드 퍼센트
         * @param received    다운 성공한 사이즈
         */
        @Override
        public void onProgress(@NonNull ContentData contentData, float downPercent, long received) {
            Log.d(TAG, "onProgress " + contentData.getUrl() + " percent " + downPercent + " downloadedBytes " + received);
            if (!mine(contentData)) return;
            // The float percent is truncated, so 99.9 becomes 99.
            mBratetixContent.setDownloadPercent((int) downPercent);
            // Received bytes are stored only when the file size is already known (greater than
            // zero); otherwise the receiving size keeps its previous value.
            if (mBratetixContent.getFileSize() > 0)
                mBratetixContent.setReceivingSize(received);

            if (null != mCallback)
                mCallback.onProgress(mBratetixContent);
        }

        /**
         * 컨탠츠 다운로드가 완료된 경우
         */
        @Override
        public void onCompleted(@NonNull ContentData contentData) {
            Log.d(TAG, "onCompleted " + contentData.getUrl());
            if (!mine(contentData)) return;
            mBratetixContent.setDownloadCompleted(true);
            //Pallycon Download 완료된 컨텐츠를 Kollus에서 사용하는 방식으로 처리 하기 위해 LocalMediaUrl 갱신한다.
            mBratetixContent.setLocalMediaUrl(mBratetixContent.getMediaContentKey());

            // onComplete depends on BratetixContent's own isCompleted check, but the listener is
            // removed below either way, so if the check fails this downloader gets no further
            // events.
            if (null != mCallback && mBratetixContent.isCompleted())
                mCallback.onComplete(mBratetixContent);

            DrWvSDK.removeWvEventListener(mWvEventListener);
        }

        @Override
        public void onRemoved(@NonNull ContentData contentData) {
            Log.d(TAG, "onRemoved " + contentData.getUrl());
        }

        // Every downloader's listener hears every content's events; each takes only its own.
        private boolean mine(ContentData contentData) {
            // Exact, case-sensitive match against the media URL that init put into ContentData;
            // two downloaders for the same URL would both take the same events.
            return contentData.getUrl().equals(mBratetixContent.getMediaUrl());
        }
    }

    // 라이선스 요청을 컨텐츠 URL 로 POST 하여 응답을 반환한다.
    private class LocalPallyconCallback implements WvCallback {
        /**
         * Copies each header with addRequestProperty, writes the request body, then reads the
         * whole response into a byte array; URL and I/O errors are rethrown unchecked as
         * RuntimeException.
         */
        @OptIn(markerClass = UnstableApi.class)
        @NonNull
        @Override
        public byte[] executeKeyRequest(@NonNull ContentData contentData, @NonNull byte[] postBody, @NonNull Map<String, String> headers) {
            try {
                URL url = new URL(contentData.getUrl());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                for (String key : headers.keySet()) {
                    conn.addRequestProperty(key, headers.get(key));
                }
                OutputStream notificationStream = conn.getOutputStream();
                notificationStream.write(postBody, 0, postBody.length);

                byte[] result = Util.toByteArray(conn.getInputStream());
                Log.d(TAG, String.format("executeKeyRequest url:%s return size:%d", contentData.getUrl(), result.length));
                return result;

            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Only stores its arguments and creates the main-thread Handler; no SDK work happens until
     * init.
     */
    public PallyconDownloader(Context context, BratetixContent downloadBratetixContent, Callback callback) {
        mContext = context;
        mBratetixContent = downloadBratetixContent;
        mCallback = callback;

        mHandler = new Handler(Looper.getMainLooper());
        Log.d(TAG, "PallyconDownloader " + mBratetixContent);
    }

    /**
     * Compares content keys ignoring case, so "ABC" and "abc" count as the same; a null key on
     * target throws NullPointerException.
     */
    public boolean same(BratetixContent target) {
        return target.getMediaContentKey().equalsIgnoreCase(mBratetixContent.getMediaContentKey());
    }

    /**
     * Asks the SDK instance for its state rather than reading mBratetixContent.
     */
    public boolean isCompleted() {
        return DownloadState.COMPLETED == mWvSDK.getDownloadState();
    }

    @OptIn(markerClass = UnstableApi.class)
    public int init(String noBratetixFilePath) {
        String downloadDirectory = Utils.getNoBratetixDownloadMediaPath(noBratetixFilePath);
        if (!Utils.makeDirectory(downloadDirectory))
            return -8600;

        if (!mWvSettings) {
            DrWvSDK.setDownloadDirectory(mContext, downloadDirectory);
            mWvSettings = true;
        }

        // The upload file key serves as the SDK's unique id, while the media URL given here is
        // what the listener matches events against.
        ContentData contentData = new ContentData(mBratetixContent.getUploadFileKey(),//unique id
                mBratetixContent.getMediaUrl(),
                null,
                new DrmConfigration(mBratetixContent.getCencSiteId(), mBratetixContent.getLicenseToken()),
                null,
                null
        );
        Log.d(TAG, "Download ContentData:" + contentData);
        mWvSDK = DrWvSDK.createWvSDK(mContext, contentData);
        DrWvSDK.addWvEventListener(mWvEventListener);

        return 0;
    }

    @OptIn(markerClass = UnstableApi.class)
    public void download() {

        // Checking the state first avoids asking for track info for content already on the device.
        DownloadState downloadState = mWvSDK.getDownloadState();
        Log.d(TAG, "download " + mBratetixContent.getMediaContentKey() + " state " + downloadState);
        // On this path only the callback fires; mBratetixContent is not marked completed and its
        // local media URL is not updated here.
        if (DownloadState.COMPLETED == downloadState) {
            Log.d(TAG, "Already download completed.");
            DrWvSDK.removeWvEventListener(mWvEventListener);

            if (null != mCallback) {
                mCallback.onComplete(mBratetixContent);
            }//Main Download Callback
            return;
        }

        //컨텐츠의 video, audio, text 트랙 정보를 받아서 다운로드할 트랙을 선택한다.
        mWvSDK.getContentTrackInfo(new Function1<DownloaderTracks, Unit>() {
            @Override
            public Unit invoke(DownloaderTracks tracks) {
                // maxBitrate starts at 0 and the test is strict, so the first track with the
                // highest bitrate wins and tracks with bitrate 0 or less are never picked;
                // bitrates [800000, 2000000, 2000000] select index 1.
                int selectedIndex = -1;
                int maxBitrate = 0;

                ArrayList<VideoTrackInfo> videoTrackInfos = tracks.getVideo();
                for (int i = 0; i < videoTrackInfos.size(); i++) {
                    // Every flag is cleared first so that only the chosen track ends up marked for
                    // download.
                    videoTrackInfos.get(i).setDownload(false);

                    if (videoTrackInfos.get(i).getBitrate() > maxBitrate) {
                        selectedIndex = i;
                        maxBitrate = videoTrackInfos.get(i).getBitrate();
                    }
                }

                Log.d(TAG, "Download Video Info [");
                // If no track has a positive bitrate, no video track is marked at all.
                if (selectedIndex >= 0) {
                    Log.d(TAG, String.format("\tVideo %d/%dth Track Selected", selectedIndex + 1/*+1하면 보기 쉬어서*/, videoTrackInfos.size()));

                    VideoTrackInfo trackInfo = videoTrackInfos.get(selectedIndex);
                    Log.d(TAG, String.format("\t%dth ==> download %b w %d h %d fps %f bts %d",
                            selectedIndex, trackInfo.isDownload(), trackInfo.getWidth(), trackInfo.getHeight(), trackInfo.getFrameRate(), trackInfo.getBitrate()));

                    videoTrackInfos.get(selectedIndex).setDownload(true);
                }
                Log.d(TAG, "Download Video Info ]");

                // Reset so the audio pass applies the same highest-bitrate rule on its own.
                selectedIndex = -1;
                maxBitrate = 0;

                ArrayList<AudioTrackInfo> audioTrackInfos = tracks.getAudio();
                for (int i = 0; i < audioTrackInfos.size(); i++) {
                    audioTrackInfos.get(i).setDownload(false);

                    if (audioTrackInfos.get(i).getBitrate() > maxBitrate) {
                        selectedIndex = i;
                        maxBitrate = audioTrackInfos.get(i).getBitrate();
                    }
                }
                Log.d(TAG, "Download Audio Info [");
                if (selectedIndex >= 0) {
                    Log.d(TAG, String.format("\tAudio %d/%dth Track Selected", selectedIndex + 1/*+1하면 보기 쉬어서*/, audioTrackInfos.size()));

                    AudioTrackInfo trackInfo = audioTrackInfos.get(selectedIndex);
                    Log.d(TAG, String.format("\t%dth ==> download %b ch %d rate %d bts %d",
                            selectedIndex, trackInfo.isDownload(), trackInfo.getChannelCount(), trackInfo.getSampleRate(), trackInfo.getBitrate()));

                    audioTrackInfos.get(selectedIndex).setDownload(true);
                }
                Log.d(TAG, "Download Audio Info ]");

                // Text 는 첫번째 트랙만 사용
                selectedIndex = -1;

                // All text tracks are cleared, then only the first is marked, whatever its
                // language.
                ArrayList<TextTrackInfo> textTrackInfos = tracks.getText();
                for (int i = 0; i < textTrackInfos.size(); i++) {
                    textTrackInfos.get(i).setDownload(false);
                }
                Log.d(TAG, "Text Info [");
                if (!textTrackInfos.isEmpty()) {
                    selectedIndex = 0;
                    Log.d(TAG, String.format("\tText %d/%dth Track Selected", selectedIndex + 1/*+1하면 보기 쉬어서*/, textTrackInfos.size()));
                    textTrackInfos.get(selectedIndex).setDownload(true);

                    TextTrackInfo trackInfo = textTrackInfos.get(selectedIndex);
                    Log.d(TAG, String.format("\t%dth ==> download %b lang %s mime %s",
                            selectedIndex, trackInfo.isDownload(), trackInfo.getLanguage(), trackInfo.getSampleMimeType()));
                }
                Log.d(TAG, "Text Info ]");

                Log.d(TAG, "DownloadTracks is Selected. Thread:" + Thread.currentThread().getName());
                // Kept in a field so the delayed Runnable below can pass the chosen tracks to the
                // SDK.
                mDownloadTracks = tracks;

                // 잠시 후 메인 스레드에서 선택된 트랙 다운로드 시작
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWvSDK.download(mDownloadTracks);
                    }
                }, 500);

                return Unit.INSTANCE;
            }

        }, new Function1<WvException, Unit>() {
            @Override
            public Unit invoke(WvException exception) {
                // Unlike the listener, this path passes the mapped code itself to the callback, so
                // a DownloadException reports -8602 and a license cipher exception reports 0.
                exception.printStackTrace();
                if (null != mCallback) {

                    int errorCode = -7000;
                    if (exception instanceof WvException.DrmException) {
                        errorCode = -7001;
                        Log.d(TAG, "download >>> DrmException");
                    } else if (exception instanceof WvException.DownloadException) {
                        errorCode = -8602;
                        Log.d(TAG, "download >>> DownloadException");
                    } else if (exception instanceof WvException.DetectedDeviceTimeModifiedException) {
                        errorCode = -8664;
                        Log.d(TAG, "download >>> DetectedDeviceTimeModifiedException");
                    } else if (exception instanceof WvException.NetworkConnectedException) {
                        errorCode = -8028;
                        Log.d(TAG, "download >>> NetworkConnectedException");
                    } else if (exception instanceof WvException.WvLicenseCipherException) {
                        errorCode = 0;
                        Log.d(TAG, "download >>> PallyConLicenseCipherException");
                    } else {
                        Log.d(TAG, "download >>> else Exception");
                    }
                    mCallback.onError(mBratetixContent, errorCode);
                }//Main Download Callback
                return Unit.INSTANCE;
            }
        });
    }

    @OptIn(markerClass = UnstableApi.class)
    public void cancel() {
        // After cancel the listener is removed, so no further progress, error or completion events
        // reach mCallback, and a track download still waiting to start is dropped.
        Log.d(TAG, "cancel " + mBratetixContent.getMediaContentKey());
        // The pending delayed start is cleared before pausing so it cannot restart the download
        // afterwards.
        mHandler.removeCallbacksAndMessages(null);
        // Pauses this SDK instance's downloads; the content can be resumed later by calling
        // download() again.
        mWvSDK.pauseAll();
        DrWvSDK.removeWvEventListener(mWvEventListener);
    }

    @OptIn(markerClass = UnstableApi.class)
    public void delete() {
        // Any exception from remove() is caught and logged, with a DownloadException's own message
        // logged as well, so delete never throws.
        try {
            Log.d(TAG, "delete " + mBratetixContent.getMediaContentKey());
            mHandler.removeCallbacksAndMessages(null);
            mWvSDK.remove();
        } catch (Exception e) {
            if (e instanceof WvException.DownloadException)
                Log.e(TAG, ((WvException.DownloadException) e).getMsg());

            e.printStackTrace();
        } finally {
            // In finally so the listener is removed even when remove() fails.
            DrWvSDK.removeWvEventListener(mWvEventListener);
        }
    }
}
