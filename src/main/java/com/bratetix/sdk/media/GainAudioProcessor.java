package com.bratetix.sdk.media;

import androidx.annotation.OptIn;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.util.UnstableApi;

import com.bratetix.sdk.media.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads input as 16-bit samples, while onConfigure passes every format through unchanged.
 */
@UnstableApi
public class GainAudioProcessor extends BaseAudioProcessor {
    private final static String TAG = GainAudioProcessor.class.getSimpleName();

    private int channelCount = 1;
    private final float MAX_GAIN = 2.16f; // 최대 증폭량을 안전하게 제한
    private float targetGain = 1.0f;
    private float currentGain = 1.0f;
    private float smoothingFactor = 0.001f;

    // 0~5까지의 레벨에 따라 gain 적용이 선형으로 변함
    public void applyGainLevel(int level) {
        // Level 0 gives 1.0, level 2 gives 1.464 and level 5 gives 2.16, which equals MAX_GAIN.
        targetGain = 1.0f+(level/5.0f)*1.16f;
        Log.d(TAG, String.format("applyGainLevel level %d gain %f", level, targetGain) );
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws AudioProcessor.UnhandledAudioFormatException {
        channelCount = inputAudioFormat.channelCount;
        return inputAudioFormat;
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int remaining = inputBuffer.remaining();
        if(remaining == 0) return;

        // The output is the same byte count as the input.
        ByteBuffer outputBuffer = replaceOutputBuffer(remaining);

        // 1의 gain 일 때는 아무 효과가 없으므로 오디오 샘플 조작을 안해도 무방하다.
        // 차라리 현재 남은 출력 버퍼에 입력 데이터를 그대로 넣어주는 것이 성능 상 훨씬 나음
        if( Math.abs(targetGain - 1.0f) < 0.01f && Math.abs(currentGain - 1.0f) < 0.01f) {
            outputBuffer.put(inputBuffer);
            ((Buffer) outputBuffer).flip();
            return;
        }

        while (inputBuffer.hasRemaining()) {
            // 채널까지 고려할 필요없이 루프 돌면서 갱신
            currentGain += (targetGain - currentGain) * smoothingFactor;
            currentGain = Math.min(currentGain, MAX_GAIN);

            for (int i = 0; i < channelCount && inputBuffer.hasRemaining(); i++) {
                // Uses the buffer's own byte order.
                float sample = inputBuffer.getShort() / 32768.0f;

                // 1. 이득 증폭
                float amplified = sample * currentGain;

                // 2. Soft Limiter
                float processed = (float) Math.tanh(amplified);

                // 3. 최종 값 전송 (클리핑은 이미 tanh가 처리했으므로 안심)
                int finalSample = (int) (processed * 32767.0f);
                outputBuffer.putShort((short) finalSample);
            }
        }

        ((Buffer) outputBuffer).flip();
    }
}
