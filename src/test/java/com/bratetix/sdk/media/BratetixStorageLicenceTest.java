/*
 * Checks that initialize with a key the licence check refuses returns -2103, queues an error
 * report and leaves the native handle at 0. Without a handle, setDevice returns 0 yet the storage
 * stays not ready, and the callback calls return null and send nothing to the server.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.common.util.HandlerWrapper;

import com.bratetix.sdk.media.util.ErrorReportHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BratetixStorageLicenceTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A fresh error reporter, so the handler checked below belongs to this test.
        ReflectionHelpers.setStaticField(ErrorReportHandler.class, "instance", null);
        BratetixStorage.getInstance(context).finish();
    }

    @Test
    public void initializeIsRefusedAndNothingRunsWithoutAnInstance() throws Exception {
        BratetixStorage storage = BratetixStorage.getInstance(context);

        assertEquals(-2103, storage.initialize("any-key", "2099-01-01", context.getPackageName()));
        HandlerWrapper reports = ReflectionHelpers.getField(ErrorReportHandler.getInstance(context), "handler");
        // Message 1 pending on the reporter's handler shows the refusal was queued for reporting.
        assertTrue(reports.hasMessages(1));
        assertEquals(0, storage.getNativeInstance());

        // setDevice returns 0 here even though nothing gets set up.
        assertEquals(0, storage.setDevice(context.getFilesDir().getPath(), false));
        assertFalse(storage.isReady());
        assertNull(storage.getRootPath());

        TestServer server = new TestServer();
        server.serve("/lms", "ok");
        assertNull(storage.getCallback("customer-1", server.url("/lms"), "data=1"));
        storage.sendCallback("customer-1", server.url("/lms"));
        // No request arrives within 500 ms, so sendCallback sent nothing without an instance.
        assertNull(server.server.takeRequest(500, TimeUnit.MILLISECONDS));
        server.server.shutdown();
        storage.releaseInstance();
    }
}
