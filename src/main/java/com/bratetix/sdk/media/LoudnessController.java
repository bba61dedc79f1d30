/*
 * Level-based loudness boost built on Android's LoudnessEnhancer for one audio session. attach
 * replaces any earlier enhancer with a disabled one and then reapplies the stored level.
 * applyGainLevel maps the level to a millibel target, enabling the effect for a non-zero gain and
 * disabling it at zero. The level is remembered even with no enhancer attached.
 */
package com.bratetix.sdk.media;

import android.media.audiofx.LoudnessEnhancer;

import com.bratetix.sdk.media.util.Log;

public class LoudnessController implements IAudioEnhancerController {
    private final static String TAG = LoudnessController.class.getSimpleName();

    private LoudnessEnhancer enhancer;
    /**
     * Equal to the level-5 table entry, so the min in applyGainLevel never changes a table value.
     */
    private final int MAX_GAIN = 1300;
    private int currentGain = 0;
    private int currentLevel = 0;
    private boolean isEnabled = false;

    @Override
    public void attach(int audioSessionId) {
        if( audioSessionId <= 0 ) return;
        release();
        enhancer = new LoudnessEnhancer(audioSessionId);
        enhancer.setEnabled(false);

        // With level 0 stored the new enhancer stays disabled; otherwise it is enabled at the
        // stored gain.
        applyGainLevel(currentLevel);
    }

    @Override
    public void applyGainLevel(int level) {
        currentLevel = level;
        currentGain = Math.min(MAX_GAIN, getGain(level));
        Log.d( TAG, String.format("applyGainLevel level %d gain %f", level, (float)currentGain) );

        // Level 0, or any level outside 0 to 5, maps to gain 0 and only disables the effect; this
        // path runs even with no enhancer attached.
        if( currentGain == 0 ) {
            if( isEnabled == true && enhancer != null ) {
                enhancer.setEnabled(false);
                isEnabled = false;
                Log.d(TAG, "Audio >>> Enhance disable");
            }
            return;
        }

        if( enhancer == null ) return; // 죽지는 않지만 의미는 없는 루틴이겠다.

        // isEnabled mirrors the effect's state, so setEnabled is called only on a change.
        if( isEnabled == false ) {
            enhancer.setEnabled(true);
            isEnabled = true;
            Log.d(TAG, "Audio >>> Enhance enable");
        }

        enhancer.setTargetGain(currentGain);
    }

    @Override
    public void release() {
        if( enhancer != null ) {
            try {
                enhancer.release();
            } catch (Exception e) { }

            enhancer = null;
        }

        // Cleared so that the next attach enables its new enhancer once a non-zero level is
        // applied.
        isEnabled = false;
    }

    private int getGain(int level) {
        int raw = 0;

        // A linear table of 260 millibels per level, so level 3 gives 780 mB, a 7.8 dB target
        // gain.
        switch (level) {
            case 0: raw = 0; break;
            case 1: raw = 260; break;
            case 2: raw = 520; break;
            case 3: raw = 780; break;
            case 4: raw = 1040; break;
            case 5: raw = 1300; break;
        }

        return raw;
    }
}
