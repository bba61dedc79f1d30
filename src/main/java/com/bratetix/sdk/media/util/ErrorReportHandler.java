/*
 * Reports playback errors to a remote endpoint as HTTP GET requests. sendError filters out one
 * range of codes, wraps the rest in a Report and posts it to a handler on the main looper.
 * handleMessage then builds the URL and User-Agent and enqueues an asynchronous OkHttp call, so
 * the network work itself runs off the main thread. The report URL comes from the content when it
 * names one, with a fixed base URL as the fallback.
 */
package com.bratetix.sdk.media.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.HandlerWrapper;
import androidx.media3.common.util.UnstableApi;

import com.bratetix.sdk.media.content.BratetixContent;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ErrorReportHandler implements Handler.Callback{

    private static final String TAG = ErrorReportHandler.class.getSimpleName();

    /**
     * Used only when the content is null or names neither report URL.
     */
    private static final String BASE_URL = "https://report.example/report/preerror";

    private class Report
    {
        BratetixContent content;
        int code;
        String msg;
    }

    private HandlerWrapper handler;

    private Context mContext;
    private static ErrorReportHandler instance = null;

    private static final int SEND_ERROR = 1;

    public ErrorReportHandler(Context context) {
        mContext = context;

        // Bound to the main looper, so sendInternalError always runs on the main thread whichever
        // thread called sendError.
        handler = Clock.DEFAULT.createHandler(Looper.getMainLooper(), this);
    }

    /**
     * Lazily creates one shared instance without locking; the Context passed on the first call is
     * kept for every later report.
     */
    public static ErrorReportHandler getInstance(Context context){
        if (instance == null)
            instance = new ErrorReportHandler(context);
        return instance;
    }
    private boolean isEmptyString(final String value){
        return value == null || value.isEmpty();
    }
    private void sendInternalError(Report report){
        try {
            String versionName = "unknown";
            try{
                versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            }catch (PackageManager.NameNotFoundException ignore){}
            boolean isChromebook = mContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
            // Produces, for example, "BratetixPlayer Android/14 com.app/1.0 3.1.1_r7/cpk
            // kp-mobile/-" once the key and kind are appended below.
            String userAgent =  String.format("BratetixPlayer %s/%s %s/%s %s", isChromebook ? "ChromeOS" : "Android", Build.VERSION.RELEASE, mContext.getPackageName(), versionName, "3.1.1_r7");
            // The content's error report URL wins, then its UAL URL, then BASE_URL; the query
            // string is appended with '?' in every case.
            String strUrl = BASE_URL;
            String contentProviderKey = "-";
            if(report.content != null) {
                if (!isEmptyString(report.content.getErrorReportUrl())) {
                    strUrl = report.content.getErrorReportUrl();
                } else if(!isEmptyString(report.content.getUalErrorReportUrl())){
                    strUrl = report.content.getUalErrorReportUrl();
                }
                if (!isEmptyString(report.content.getContentProvierKey())) {
                    contentProviderKey = report.content.getContentProvierKey();
                }
            }
            String kind = "kp-mobile";
            // Tablets report kp-tablet and every other device kp-mobile as the last User-Agent
            // token.
            if(Utils.getDeviceType(mContext) == Utils.DEVICE_TYPE.DEVICE_TABLET) {
                kind = "kp-tablet";
            }
            userAgent += String.format("/%s %s/-", contentProviderKey, kind);
            strUrl += "?i_err=" + report.code;
            // The message is URL-encoded as UTF-8, while the additional info below is appended as
            // given, so it must already be a valid query fragment.
            strUrl += "&n_msg=" + URLEncoder.encode(report.msg, "UTF-8");
            strUrl += "&n_tag=kmpa";
            if(report.content != null && !isEmptyString(report.content.getErrorAdditionalInfo()))
                strUrl += "&" + report.content.getErrorAdditionalInfo();

            // A fresh client per report; the call is enqueued, so this method returns before the
            // request completes.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                .header("User-Agent", userAgent)
                .url(strUrl)
                .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, String.format("sendError failed userAgent '%s' url '%s'", call.request().header("User-Agent"), call.request().url()));
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        // Throwing here ends the callback; try-with-resources still closes the
                        // body.
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                        Headers responseHeaders = response.headers();
                        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                        }
                        Log.d(TAG, String.format("sendError userAgent '%s' url '%s' res %d", call.request().header("User-Agent"), call.request().url(), response.code()));
                    }
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }catch (Error e){
            e.printStackTrace();
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    public void sendError(BratetixContent content, int errorcode, String msg){
        // Codes from -9000 down to -10999 are dropped; for example -9500 is logged and ignored,
        // while -11000 and -8999 are reported.
        if(errorcode <= -9000 && errorcode > -11000) {
            Log.w(TAG, "Unhandled error codes " + errorcode);
            return;
        }
        Report report = new Report();
        report.content = content;
        report.code = errorcode;
        // A null message becomes empty so URLEncoder.encode later has a string to encode.
        report.msg = msg != null ? msg : "";

        handler.obtainMessage(SEND_ERROR, report).sendToTarget();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what){
            case SEND_ERROR:
                sendInternalError((Report)msg.obj);
                break;
            default:
                break;
        }
        // Returns true for every message, so unknown what values are consumed without further
        // handling.
        return true;
    }
}
