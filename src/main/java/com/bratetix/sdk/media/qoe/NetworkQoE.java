/*
 * Collects playback quality records for one session and uploads them as signed JSON posts over
 * HTTP. Records wait in a lock-free queue and are sent only from the single scheduler thread, so
 * two drains never overlap. A send runs on the 60-second periodic flush, or right after session
 * info is enqueued. The first send after construction posts just the head of the queue on its own,
 * which is the session record when enqueueSessionInfo came first. Every later send drains all
 * queued records into one network_info array. Each post carries an HMAC-SHA256 signature over the
 * session id and timestamp in the X-Signature header.
 */
package com.bratetix.sdk.media.qoe;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.media3.common.C;
import androidx.media3.common.util.Util;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.CpuInfo;
import com.bratetix.sdk.media.util.KJsonObject;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkQoE {
    private final String TAG = NetworkQoE.class.getSimpleName();
    /**
     * Filled from caller threads and drained only on the scheduler thread; polled records are not
     * put back, so a failed upload loses them.
     */
    private final Queue<NetworkQoEInfo> qoeQueue = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build();
    /**
     * Random per instance, so every record from this object shares one session id and a new
     * NetworkQoE starts a new session.
     */
    private final String sessionId;
    /**
     * Stops a second immediate send from being queued while one is pending; it is cleared once
     * sendToServer returns, which is when the HTTP call has been enqueued, not when it completes.
     */
    private final AtomicBoolean isSending = new AtomicBoolean(false);
    /**
     * Once set, sends switch from single-record mode to batch mode; it is never cleared, so the
     * single-record post happens once per instance.
     */
    private final AtomicBoolean hasSentSessionData = new AtomicBoolean(false);

    private Context context;
    private String secretKey;

    public NetworkQoE(Context context, String secretKey) {
        this.sessionId = UUID.randomUUID().toString();
        this.context = context;
        this.secretKey = secretKey;

        // The first periodic flush runs 60 seconds after construction; network records enqueued
        // before then wait for it or for the send triggered by enqueueSessionInfo.
        scheduler.scheduleAtFixedRate(this::sendToServer, 60, 60, TimeUnit.SECONDS);
    }

    public void enqueueSessionInfo(BratetixContent content) {
        // The ARC device-management feature marks ChromeOS, which is reported in place of Android
        // in the os field.
        boolean isChromebook = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        String versionName = "unknown";
        try{
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }catch (PackageManager.NameNotFoundException ignore){}

        // Media3 infers the protocol from the URL, such as an .m3u8 or .mpd extension, and that
        // result selects the streaming_protocol value below.
        int inferredContentType = Util.inferContentType(Uri.parse(content.getMediaUrl()));
        KJsonObject sessionInfoTemp = new KJsonObject();
            sessionInfoTemp.put("session_id", sessionId);
            sessionInfoTemp.put("architecture", CpuInfo.getInstance().getCpuName().toLowerCase());
            sessionInfoTemp.put("os", isChromebook ? "ChromeOS" : "Android");
            sessionInfoTemp.put("os_version", Build.VERSION.RELEASE);
            sessionInfoTemp.put("app_name", context.getPackageName());
            sessionInfoTemp.put("app_version", versionName);
            sessionInfoTemp.put("player_id", "kmpa");
            sessionInfoTemp.put("sdk_version", "3.1.1_r7");
        // SmoothStreaming, RTSP and unknown URLs all report "Other".
        switch (inferredContentType){
            case C.CONTENT_TYPE_DASH:
                sessionInfoTemp.put("streaming_protocol", "Dash");
                break;
            case C.CONTENT_TYPE_HLS:
                sessionInfoTemp.put("streaming_protocol", "HLS");
                break;
            default:
                sessionInfoTemp.put("streaming_protocol", "Other");
        }
            sessionInfoTemp.put("kind", content.isLive() ? "Live" : "VOD");
            sessionInfoTemp.put("cpk", content.getContentProvierKey());
            sessionInfoTemp.put("mck", content.getMediaContentKey());
            sessionInfoTemp.put("ufkey", content.getUploadFileKey());
            sessionInfoTemp.put("channel_key", content.getChannelKey());
            // This timestamp and the session id are the two fields the upload signature covers.
            sessionInfoTemp.put("timestamp", System.currentTimeMillis());
        NetworkQoEInfo qoeInfo = new NetworkQoEInfo(content.getQoeSessionUrl(), sessionInfoTemp);
        qoeQueue.offer(qoeInfo);

        // Only the caller that flips the flag schedules an immediate send; a concurrent caller
        // just logs, and its record goes out with that send or the next periodic flush.
        if(isSending.compareAndSet(false, true)) {
            scheduler.execute(() -> {
                sendToServer();
                isSending.set(false);
            });
        } else{
            Log.e(TAG, "SessionInfo >>> isSending false.");
        }
    }

    /**
     * Called once when the playback session ends, after its last record: the periodic flush stops
     * and the scheduler thread ends once a pending send has run.
     */
    public void release() {
        // After shutdown the executor rejects new tasks, so enqueueSessionInfo must not run after
        // release or its execute call throws RejectedExecutionException.
        scheduler.shutdown();
    }

    /**
     * Does not trigger a send; the record waits for the next periodic flush.
     */
    public void enqueueNetworkInfo(String qoeItemUrl, KJsonObject networkInfoTemp) {
        NetworkQoEInfo qoeInfo = new NetworkQoEInfo(qoeItemUrl, networkInfoTemp);
        qoeQueue.offer(qoeInfo);
    }

    private void sendToServer() {
        // With nothing queued nothing is posted, not even an empty network_info batch.
        if (qoeQueue.isEmpty()) return;

        String url = "";
        KJsonObject dataToSend;

        // The first successful poll is posted unwrapped to its own URL, and the flag is set even
        // if that upload later fails.
        if (hasSentSessionData.get() == false) {
            NetworkQoEInfo sessionInfo = qoeQueue.poll();
            if (sessionInfo == null) return;

            url = sessionInfo.url;
            dataToSend = sessionInfo.json;
            hasSentSessionData.set(true);
        } else {
            KJsonObject combinedInfo = new KJsonObject();
            JSONArray qoeArray = new JSONArray();

            // Draining until empty also takes records offered during the loop; each record
            // overwrites url, so a batch whose records name different URLs is posted only to the
            // last one.
            while(!qoeQueue.isEmpty()){
                NetworkQoEInfo qoeInfo = qoeQueue.poll();
                url = qoeInfo.url;
                qoeArray.put(qoeInfo.json.getOrigin());
            }

            // 최종 JSON 생성
            combinedInfo.put("session_id", sessionId);
            combinedInfo.put("timestamp", System.currentTimeMillis());
            combinedInfo.put("network_info", qoeArray);
            dataToSend = combinedInfo;
        }

        Log.d(TAG, String.format("SendQoE url '%s' data '%s'", url, dataToSend.toString()));

        try {
            // TreeMap fixes the key order to session_id then timestamp, so the signed JSON string
            // is built the same way on every call.
            Map<String, Object> signData = new TreeMap<>();
            signData.put("session_id", dataToSend.getOrigin().get("session_id"));
            signData.put("timestamp", dataToSend.getOrigin().get("timestamp"));
            JSONObject signDataJson = new JSONObject(signData);
            String signDataStr = signDataJson.toString();
            String sign = Utils.generateHmacSHA256(secretKey, signDataStr);
            // The body is created without a media type, so the Content-Type header below supplies
            // it.
            RequestBody body = RequestBody.create(dataToSend.toString(), null);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .header("X-Signature", sign)
                    .post(body)
                    .build();

            // The call runs on OkHttp's dispatcher threads, so sendToServer returns before the
            // response arrives.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "onFailure >>> QoE upload failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        Log.d(TAG, "onResponse >>> QoE Response Code : " + response.code());

                        // Any code other than 200, including other 2xx codes, is logged together
                        // with the response body.
                        if (response.code() != 200) {
                            Log.d(TAG, "onResponse >>> QoE Response Fail : " + response.body().string());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Closing outside the try releases the connection even when reading the error
                    // body threw.
                    response.close();
                }
            });
        } catch (Exception e) {
            // Signing or request-building failures are only printed; the records were already
            // polled and are not retried.
            e.printStackTrace();
        }
    }
}
