/*
 * Runs an Android DynamicsProcessing effect on one audio session as a level-based speech enhancer.
 * attach builds the effect with an empty pre-EQ, a one-band compressor, two post-EQ bands and a
 * limiter, and leaves it disabled. applyGainLevel then sets the compressor and post-EQ for a level
 * and enables the effect, or disables it at level 0. applyGainLevel does nothing until attach has
 * created the effect, and release drops the effect again.
 */
package com.bratetix.sdk.media;

import android.annotation.TargetApi;
import android.media.audiofx.DynamicsProcessing;

import com.bratetix.sdk.media.util.Log;

@TargetApi(28)
public class DynamicsController implements IAudioEnhancerController {
    private final static String TAG = DynamicsController.class.getSimpleName();

    private final static int PRIORITY = 0;
    /**
     * Upper bound for the clamp in applyGainLevel; levels 1 to 5 each select one compressor
     * setting.
     */
    private final static int MAX_LEVEL = 5;

    private DynamicsProcessing dp;
    private int channelCount = 2;
    private int currentLevel = 0;

    @Override
    public void attach(int audioSessionId) {
        // Non-positive session ids are ignored, which leaves any existing effect attached.
        if( audioSessionId <= 0 ) return;
        // The previous effect is freed first, so re-attaching to a new session does not keep two
        // instances alive.
        release();

        DynamicsProcessing.Config config = new DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, channelCount,
                // pre 이퀄라이져 사용 (밴드 없음)
                true, 0,
                // 멀티밴드 컴프레서 1밴드 사용
                true, 1,
                // post 이퀄라이져 사용
                true, 2,
                // 리미터 사용
                true)
                .build();
        dp = new DynamicsProcessing(PRIORITY, audioSessionId, config);

        // 초기화 직후 disable 설정
        dp.setEnabled(false);

        Log.d(TAG, "Audio attach SessionId:"+audioSessionId);
    }

    @Override
    public void applyGainLevel(int level) {
        if(dp == null) return;

        // Out-of-range levels are clamped, so -1 becomes 0 (effect off) and 9 becomes 5.
        if( level < 0 ) level = 0;
        if( level > MAX_LEVEL ) level = MAX_LEVEL;
        currentLevel = level;

        if(level == 0) {
            dp.setEnabled(false);
        }
        else {
            // These defaults are always overwritten by the switch, because the level here is 1 to
            // 5 after clamping.
            float threshold = -24.0f;
            float ratio = 3.0f;

            float preGainDb = 0;
            float clarityGainDb = 0;

            // Gains rise linearly with level: level 3 gives a pre-gain of 3 + 2 × 3.75 = 10.5 dB
            // and a clarity boost of 1 + 2 × 0.5 = 2.0 dB, and level 5 gives 18 dB and 3.0 dB.
            preGainDb = 3.0f + (level-1) * 3.75f;
            clarityGainDb = 1.0f + (level-1) * 0.5f;
            switch (level) {
                case 1: // Soft padding area
                    threshold = -26.0F;
                    ratio = 2.0F;
                    break;
                case 2: // Standard
                    threshold = -24.0F;
                    ratio = 3.0F;
                    break;
                case 3:   // Small room
                    threshold = -22.0F;
                    ratio = 4.0F;
                    break;
                case 4:   // Quite room
                    threshold = -20.0F;
                    ratio = 5.0F;
                    break;
                case 5: // Auditorium
                    threshold = -18.0F;
                    ratio = 6.0F;
                    break;
            }

            Log.d(TAG, String.format("applyGainLevel level %d gain %f", level, preGainDb) );

            float cutoffFrequency = 0.0f;
            float attackTime = 2.0f;
            float releaseTime = 50.0f;
            float noiseGate = -90.0f;
            float expanderRatio = 1.0f;
            float kneeWidth = 0.0f;

            // The ratio and threshold come from the level, the pre-gain boosts the signal before
            // compression, and the post-gain stays at 0 dB.
            DynamicsProcessing.MbcBand mbcBand = new DynamicsProcessing.MbcBand(true, cutoffFrequency, attackTime, releaseTime, ratio, threshold, kneeWidth,
                noiseGate, expanderRatio, preGainDb, 0.0f);

            DynamicsProcessing.Mbc mbc = new DynamicsProcessing.Mbc(true,true,  1);
            mbc.setBand(0, mbcBand);
            // One band, matching the single compressor band declared in the config that attach
            // builds.
            dp.setMbcAllChannelsTo(mbc);

            // Set up equalizer for voice clarity
            DynamicsProcessing.EqBand lowCut = new DynamicsProcessing.EqBand(true,  200f, -3.0f); // Cut lows below 200Hz
            // Post-EQ indexes 0 and 1 fill the two post-EQ bands declared in attach's config.
            dp.setPostEqBandAllChannelsTo(0, lowCut);

            DynamicsProcessing.EqBand clarity = new DynamicsProcessing.EqBand(true,4000f, clarityGainDb); // 음성 1~4kHz
            dp.setPostEqBandAllChannelsTo(1, clarity);

            dp.setEnabled(true);
            Log.d(TAG, "Audio dp enabled=" + dp.getEnabled());
        }
    }

    @Override
    public void release() {
        // Does nothing when no effect is attached; afterwards applyGainLevel returns early until
        // attach runs again.
        if(dp != null ) {
            dp.release();
            dp = null;
        }
    }
}
