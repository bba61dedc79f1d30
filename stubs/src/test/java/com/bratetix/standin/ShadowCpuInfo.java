/*
 * Stand-in for the SDK's native cpufeatures library (a Robolectric shadow of CpuInfo): the CPU
 * family of this machine, read from os.arch.
 */
package com.bratetix.standin;

import com.bratetix.sdk.media.util.CpuInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CpuInfo.class)
public class ShadowCpuInfo {
    /**
     * The index into CpuInfo's family names: 1 ARM, 2 X86, 3 MIPS, 4 ARM64, 5 X86_64, 6 MIPS64.
     */
    @Implementation
    protected int nativeGetCpuFamily() {
        switch (System.getProperty("os.arch")) {
            case "arm":
                return 1;
            case "x86":
            case "i386":
            case "i686":
                return 2;
            case "mips":
                return 3;
            case "aarch64":
            case "arm64":
                return 4;
            case "x86_64":
            case "amd64":
                return 5;
            case "mips64":
                return 6;
            default:
                return 0;
        }
    }
}
