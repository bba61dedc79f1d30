/*
 * Sends error reports through ErrorReportHandler to a local TestServer and checks the path, query
 * and User-Agent of what arrives. Each test gets a fresh handler singleton and content parsed from
 * a fixture whose error URL it sets; an empty URL sends the report to the /ual/report/error path
 * instead.
 */
package com.bratetix.sdk.media.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bratetix.sdk.media.TestServer;
import com.bratetix.sdk.media.content.BratetixContent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportHandlerTest {
    private Context context;
    private TestServer server;
    private ErrorReportHandler handler;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(ErrorReportHandler.class, "instance", null);
        handler = ErrorReportHandler.getInstance(context);
        server = new TestServer();
        // Both report paths answer with an empty body, so a request sent to either target is
        // accepted.
        server.serve("/report/error", "");
        server.serve("/ual/report/error", "");
    }

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    /**
     * Builds content from the media_info.json fixture with result.common.apis.error_report
     * replaced; the second test passes an empty string here.
     */
    private BratetixContent content(String errorReportUrl) throws Exception {
        JSONObject json = new JSONObject(server.resource("media_info.json"));
        json.getJSONObject("result").getJSONObject("common").getJSONObject("apis").put("error_report", errorReportUrl);
        BratetixContent content = new BratetixContent();
        content.setByJson(json.toString());
        return content;
    }

    private RecordedRequest report(BratetixContent content, int code, String msg) throws InterruptedException {
        handler.sendError(content, code, msg);
        // Idling the main looper lets the queued send run first; if nothing arrives within 5
        // seconds takeRequest gives null and the caller fails on it.
        shadowOf(Looper.getMainLooper()).idle();
        return server.server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void reportGoesToTheContentsErrorUrl() throws Exception {
        BratetixContent content = content(server.url("/report/error"));
        RecordedRequest request = report(content, -8602, "download failed");

        // For -8602 and "download failed" the query is i_err=-8602&n_msg=download+failed, the
        // space encoded as +, then the fixed tag kmpa and the content's extra info.
        assertEquals("/report/error?i_err=-8602&n_msg=download+failed&n_tag=kmpa&" + content.getErrorAdditionalInfo(), request.getPath());
        assertTrue(request.getHeader("User-Agent").startsWith("BratetixPlayer Android/"));
        assertTrue(request.getHeader("User-Agent").endsWith(" 3.1.1_r7/cpk-01 kp-mobile/-"));
    }

    @Test
    public void ualUrlWithoutAnErrorUrlAndNoReportForTheSilentRange() throws Exception {
        BratetixContent content = content("");
        // Both ends of the silent range, -9000 and -10999, must send nothing; the final count of 1
        // proves it, since idling in report() would flush them too.
        handler.sendError(content, -9000, "silent");
        handler.sendError(content, -10999, "silent");
        // Switching to xlarge before sending turns "kp-mobile" into "kp-tablet" at the end of the
        // User-Agent.
        RuntimeEnvironment.setQualifiers("xlarge");
        // A null message is expected to arrive as an empty n_msg.
        RecordedRequest request = report(content, -11000, null);

        assertTrue(request.getPath().startsWith("/ual/report/error?i_err=-11000&n_msg=&n_tag=kmpa&msi=7"));
        assertTrue(request.getHeader("User-Agent").endsWith(" 3.1.1_r7/cpk-01 kp-tablet/-"));
        assertEquals(1, server.server.getRequestCount());
    }
}
