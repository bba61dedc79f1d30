/*
 * Robolectric tests of three audio level controls. GainAudioProcessor runs on 16-bit PCM through
 * configure, flush and queueInput, and its output is compared with the input. LoudnessController
 * and DynamicsController are read back through reflection to check the platform effect each one
 * keeps and the settings each level gives it.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.LoudnessEnhancer;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class AudioEnhancerTest {
    private static ByteBuffer pcm(short... samples) {
        // Samples are written as 16-bit PCM in native byte order; flip then readies the buffer to
        // be read from the start.
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.nativeOrder());
        for (short sample : samples) buffer.putShort(sample);
        buffer.flip();
        return buffer;
    }

    private static short[] process(GainAudioProcessor processor, int channels, short... samples) throws Exception {
        processor.configure(new AudioFormat(48000, channels, C.ENCODING_PCM_16BIT));
        // configure only records the format and flush puts it in effect, so the input queued next
        // is processed with it.
        processor.flush();
        processor.queueInput(pcm(samples));
        ByteBuffer output = processor.getOutput();
        // Two bytes per 16-bit sample, so 20000 input samples come back as 20000 shorts.
        short[] result = new short[output.remaining() / 2];
        output.asShortBuffer().get(result);
        return result;
    }

    @Test
    public void gainProcessorRaisesSamplesWithinRange() throws Exception {
        short[] samples = new short[20000];
        // Even samples at 8000 and odd ones at 32767 give, in stereo, a quiet left channel and a
        // full-scale right channel.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (i % 2 == 0 ? 8000 : 32767);

        GainAudioProcessor passThrough = new GainAudioProcessor();
        // A new processor with no level applied returns the samples unchanged.
        assertEquals(1000, process(passThrough, 1, (short) 1000, (short) -1000)[0]);
        assertEquals(-1000, process(passThrough, 1, (short) 1000, (short) -1000)[1]);

        GainAudioProcessor loud = new GainAudioProcessor();
        loud.applyGainLevel(5);
        short[] out = process(loud, 2, samples);
        assertEquals(samples.length, out.length);
        // At level 5 the first quiet sample comes out below its input, while late quiet samples
        // exceed 15000. No sample clips or turns negative. The last two left-channel samples
        // differ by at most 10, which shows the gain has settled.
        assertTrue(out[0] < 8000);
        assertTrue(out[out.length - 2] > 15000);
        for (short sample : out) assertTrue(sample <= 32767 && sample > 0);
        assertEquals(out[out.length - 4], out[out.length - 2], 10);
    }

    @Test
    public void loudnessControllerSetsTheTargetGainPerLevel() {
        LoudnessController controller = new LoudnessController();
        controller.applyGainLevel(3);
        controller.attach(7);
        LoudnessEnhancer enhancer = ReflectionHelpers.getField(controller, "enhancer");
        assertTrue(enhancer.getEnabled());
        // The asserted target gains are 260 per level for levels 1, 3 and 5; levels 9 and 0
        // disable the enhancer instead of setting a gain.
        assertEquals(780f, enhancer.getTargetGain(), 0f);

        controller.applyGainLevel(5);
        assertEquals(1300f, enhancer.getTargetGain(), 0f);
        controller.applyGainLevel(9);
        assertFalse(enhancer.getEnabled());
        controller.applyGainLevel(1);
        assertTrue(enhancer.getEnabled());
        assertEquals(260f, enhancer.getTargetGain(), 0f);
        controller.applyGainLevel(0);
        assertFalse(enhancer.getEnabled());

        // Attaching to session 0 keeps the existing enhancer object; release then drops it.
        controller.attach(0);
        assertTrue(enhancer == ReflectionHelpers.getField(controller, "enhancer"));
        controller.release();
        assertNull(ReflectionHelpers.getField(controller, "enhancer"));
    }

    @Test
    public void dynamicsControllerCompressesPerLevel() {
        DynamicsController controller = new DynamicsController();
        controller.applyGainLevel(3);
        // A level applied before attach creates no effect.
        assertNull(ReflectionHelpers.getField(controller, "dp"));

        controller.attach(7);
        DynamicsProcessing dp = ReflectionHelpers.getField(controller, "dp");
        // Attach alone leaves the effect disabled until a level is applied.
        assertFalse(dp.getEnabled());

        controller.applyGainLevel(3);
        assertTrue(dp.getEnabled());
        DynamicsProcessing.MbcBand band = dp.getMbcBandByChannelIndex(0, 0);
        // For level 3 the test checks the first compressor band's pre-gain, threshold and ratio on
        // channel 0 and one post-EQ band gain on channel 1; level 8 then raises channel 1's
        // pre-gain to 18.
        assertEquals(10.5f, band.getPreGain(), 0.001f);
        assertEquals(-22f, band.getThreshold(), 0.001f);
        assertEquals(4f, band.getRatio(), 0.001f);
        assertEquals(2f, dp.getPostEqBandByChannelIndex(1, 1).getGain(), 0.001f);

        controller.applyGainLevel(8);
        assertEquals(18f, dp.getMbcBandByChannelIndex(1, 0).getPreGain(), 0.001f);
        // A negative level disables the effect.
        controller.applyGainLevel(-2);
        assertFalse(dp.getEnabled());

        controller.release();
        assertNull(ReflectionHelpers.getField(controller, "dp"));
    }
}
