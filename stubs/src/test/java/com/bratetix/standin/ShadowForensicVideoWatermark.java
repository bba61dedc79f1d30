/*
 * Stand-in for the SDK's native watermark library (libBratetixMedia_VWM), as a Robolectric shadow
 * of ForensicVideoWatermark. vwm_initialize is a licence check: it refuses every key.
 */
package com.bratetix.standin;

import com.bratetix.sdk.media.ForensicVideoWatermark;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ForensicVideoWatermark.class)
public class ShadowForensicVideoWatermark {
    private static final int LICENSE_REFUSED = -2103;
    /**
     * The downloaded patterns, as "message:alpha".
     */
    private static final Set<String> patterns = ConcurrentHashMap.newKeySet();

    @Implementation
    protected long vwm_initialize(Object obj, long storageInstance, String key, String expireDate, String packageName) {
        return LICENSE_REFUSED;
    }

    /**
     * Drops the downloaded patterns of a message, whatever their alpha.
     */
    static void removePatterns(long message) {
        patterns.removeIf(pattern -> pattern.startsWith(message + ":"));
    }
}
