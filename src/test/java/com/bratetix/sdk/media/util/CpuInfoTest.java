package com.bratetix.sdk.media.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuInfoTest {
    @Test
    public void cpuNameIsThisMachinesFamily() {
        String arch = System.getProperty("os.arch");
        String expected = arch.equals("aarch64") ? "ARM64" : arch.equals("amd64") || arch.equals("x86_64") ? "X86_64" : arch;
        assertEquals(expected, CpuInfo.getInstance().getCpuName());
    }
}
