/*
 * Stand-in for the SDK's native watermark library (libBratetixMedia_VWM), as a Robolectric shadow
 * of ForensicVideoWatermark. vwm_initialize is a licence check: it refuses every key, so a test
 * that works behind it sets ForensicVideoWatermark.mVMInstance itself. Behind it the patterns are
 * computed: 4x4 cells, each white or black as a bit of the 64-bit message chosen by the cell and
 * the frame index, at the given alpha. "Downloaded" patterns are kept per message and alpha;
 * vwm_cache_check answers -110 (-11110 after ForensicVideoWatermark's offset) for one not kept.
 */
package com.bratetix.standin;

import com.bratetix.sdk.media.ForensicVideoWatermark;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ForensicVideoWatermark.class)
public class ShadowForensicVideoWatermark {
    private static final int LICENSE_REFUSED = -2103;
    private static final int NOT_CACHED = -110;
    private static final int INVALID_ALPHA = 22;
    private static final int CELL = 4;
    /**
     * The downloaded patterns, as "message:alpha".
     */
    private static final Set<String> patterns = ConcurrentHashMap.newKeySet();

    private int alpha;
    private long message;
    private int width;
    private int height;
    private ByteBuffer buffer;

    @Implementation
    protected long vwm_initialize(Object obj, long storageInstance, String key, String expireDate, String packageName) {
        return LICENSE_REFUSED;
    }

    @Implementation
    protected int vwm_ins_init(long instance, int alpha, float frameRate, long message) {
        if (alpha < 0 || alpha > 255) return INVALID_ALPHA;
        this.alpha = alpha;
        this.message = message;
        return 0;
    }

    @Implementation
    protected int vwm_ins_init_download(long instance, int alpha, float frameRate, long message) {
        int ret = vwm_ins_init(instance, alpha, frameRate, message);
        if (ret == 0) patterns.add(message + ":" + alpha);
        return ret;
    }

    /**
     * A kept pattern becomes this instance's own, as vwm_ins_init makes it.
     */
    @Implementation
    protected int vwm_cache_check(long instance, int alpha, long message) {
        if (!patterns.contains(message + ":" + alpha)) return NOT_CACHED;
        this.alpha = alpha;
        this.message = message;
        return 0;
    }

    /**
     * An eighth of the display each way, from 8 to 256 pixels: width in the high 16 bits.
     */
    @Implementation
    protected int vwm_get_pattern_size(long instance, int displayWidth, int displayHeight) {
        width = Math.max(8, Math.min(256, displayWidth / 8));
        height = Math.max(8, Math.min(256, displayHeight / 8));
        buffer = ByteBuffer.allocateDirect(width * height * 4);
        return width << 16 | height;
    }

    @Implementation
    protected Object vwm_get_byte_buffer(long instance) {
        return buffer;
    }

    @Implementation
    protected int vwm_pattern_generator(long instance, int index) {
        fill(index, true);
        return 0;
    }

    /**
     * Draws from the downloaded pattern; without one the frame stays transparent.
     */
    @Implementation
    protected int vwm_pattern_generator_download(long instance, int index) {
        boolean cached = patterns.contains(message + ":" + alpha);
        fill(index, cached);
        return cached ? 0 : NOT_CACHED;
    }

    @Implementation
    protected void vwm_free(long instance) {
        buffer = null;
    }

    /**
     * Drops the downloaded patterns of a message, whatever their alpha.
     */
    static void removePatterns(long message) {
        patterns.removeIf(pattern -> pattern.startsWith(message + ":"));
    }

    private void fill(int index, boolean visible) {
        int columns = (width + CELL - 1) / CELL;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = x / CELL + y / CELL * columns;
                long bit = (message >>> Math.floorMod(cell + index, 64)) & 1;
                int argb = alpha << 24 | (bit == 1 ? 0xFFFFFF : 0);
                buffer.putInt((y * width + x) * 4, visible ? argb : 0);
            }
        }
    }
}
