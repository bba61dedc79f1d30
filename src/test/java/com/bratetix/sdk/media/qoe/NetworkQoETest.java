/*
 * Tests NetworkQoE. A session record is sent at once to the QoE session URL; network records are
 * queued and sent as one batch. Each request carries an X-Signature header, an HMAC-SHA256 over
 * only the session_id and timestamp, keyed with the secret.
 */
package com.bratetix.sdk.media.qoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratetix.sdk.media.TestServer;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.CpuInfo;
import com.bratetix.sdk.media.util.KJsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetworkQoETest {
    private Context context;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new TestServer();
        // Both endpoints answer with an empty body, which is enough for the sends to succeed.
        server.serve("/qoe/session", "");
        server.serve("/qoe/network", "");
    }

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    private BratetixContent content(String mediaUrl) throws Exception {
        JSONObject json = new JSONObject(server.resource("media_info.json"));
        // Only the media URL changes between calls, since its extension decides the streaming
        // protocol.
        json.getJSONObject("result").getJSONArray("items").getJSONObject(0).getJSONObject("file").put("media_url", mediaUrl);
        BratetixContent content = new BratetixContent();
        content.setByJson(json.toString());
        return content;
    }

    /**
     * The request's body, once its X-Signature is checked against the signed session_id and timestamp.
     */
    private JSONObject signedBody(RecordedRequest request) throws Exception {
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("qoe-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed text is a compact JSON with session_id first and then timestamp. The rest of
        // the body is not covered, and any spacing or order change would alter the signature.
        String signed = "{\"session_id\":\"" + body.getString("session_id") + "\",\"timestamp\":" + body.getLong("timestamp") + "}";
        // %064x gives 64 lowercase hex digits with leading zeros, the form the header must match.
        assertEquals(String.format("%064x", new BigInteger(1, mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)))),
                request.getHeader("X-Signature"));
        return body;
    }

    private JSONObject sessionRecord(String mediaUrl) throws Exception {
        new NetworkQoE(context, "qoe-secret").enqueueSessionInfo(content(mediaUrl));
        // takeRequest returns null after 5 seconds with no request, and the next line then fails.
        RecordedRequest request = server.server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/qoe/session", request.getPath());
        return signedBody(request);
    }

    @Test
    public void sessionRecordIsSignedAndSentAtOnce() throws Exception {
        JSONObject session = sessionRecord("http://cdn/video.mpd");
        assertEquals("Dash", session.getString("streaming_protocol"));
        assertEquals("mck-0001", session.getString("mck"));
        assertEquals("cpk-01", session.getString("cpk"));
        assertEquals("VOD", session.getString("kind"));
        assertEquals(CpuInfo.getInstance().getCpuName().toLowerCase(), session.getString("architecture"));

        // A .mpd URL gives "Dash", .m3u8 gives "HLS", and anything else gives "Other".
        assertEquals("HLS", sessionRecord("http://cdn/video.m3u8").getString("streaming_protocol"));
        assertEquals("Other", sessionRecord("http://cdn/video.mp4").getString("streaming_protocol"));
    }

    @Test
    public void networkRecordsGoInOneBatchToTheLastUrl() throws Exception {
        NetworkQoE qoe = new NetworkQoE(context, "qoe-secret");
        qoe.enqueueSessionInfo(content("http://cdn/video.mpd"));
        String sessionId = signedBody(server.server.takeRequest(5, TimeUnit.SECONDS)).getString("session_id");

        KJsonObject first = new KJsonObject();
        first.put("bandwidth", 800);
        KJsonObject second = new KJsonObject();
        second.put("bandwidth", 1500);
        // The two records name different URLs, and sendToServer is called directly instead of
        // waiting for the scheduler.
        qoe.enqueueNetworkInfo(server.url("/qoe/other"), first);
        qoe.enqueueNetworkInfo(server.url("/qoe/network"), second);
        ReflectionHelpers.callInstanceMethod(qoe, "sendToServer");

        RecordedRequest request = server.server.takeRequest(5, TimeUnit.SECONDS);
        // Both records go in one request to the last URL queued, in enqueue order, and carry the
        // session record's session_id.
        assertEquals("/qoe/network", request.getPath());
        JSONObject batch = signedBody(request);
        assertEquals(sessionId, batch.getString("session_id"));
        assertEquals(800, batch.getJSONArray("network_info").getJSONObject(0).getInt("bandwidth"));
        assertEquals(1500, batch.getJSONArray("network_info").getJSONObject(1).getInt("bandwidth"));

        qoe.release();
        // release shuts down the scheduler, which must terminate within 5 seconds.
        assertTrue(((ScheduledExecutorService) ReflectionHelpers.getField(qoe, "scheduler")).awaitTermination(5, TimeUnit.SECONDS));
    }
}
