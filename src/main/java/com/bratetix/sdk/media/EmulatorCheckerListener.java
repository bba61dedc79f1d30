/*
 * Callbacks for detected emulator, rooting and debugging-mode conditions.
 */
package com.bratetix.sdk.media;

public interface EmulatorCheckerListener {
    public void onRunningEmulator();
    public void onDetectRooting();
    public void onDetectDebuggingMode();
}
