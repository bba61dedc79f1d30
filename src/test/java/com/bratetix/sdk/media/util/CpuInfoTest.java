/*
 * Tests CpuInfo two ways: the singleton as read on the machine running the tests, and a fresh
 * instance whose private fields are overwritten by reflection, so grouping, feature matching and
 * the support check run on known values.
 */
package com.bratetix.sdk.media.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class CpuInfoTest {
    @Test
    public void cpuNameIsThisMachinesFamily() {
        String arch = System.getProperty("os.arch");
        // The expected name follows the host JVM: "aarch64" must give "ARM64", "amd64" or "x86_64"
        // must give "X86_64", and any other os.arch must come back unchanged.
        String expected = arch.equals("aarch64") ? "ARM64" : arch.equals("amd64") || arch.equals("x86_64") ? "X86_64" : arch;
        CpuInfo cpuInfo = CpuInfo.getInstance();
        assertEquals(expected, cpuInfo.getCpuName());
        assertTrue(cpuInfo.isSupportDevice());
        assertTrue(cpuInfo.getCpuCount() >= 1);
        assertFalse(cpuInfo.hasFeature("neon"));
        assertFalse(cpuInfo.hasFeature(null));
    }

    @Test
    public void frequenciesAreGroupedAndFeaturesMatched() {
        CpuInfo cpuInfo = ReflectionHelpers.callConstructor(CpuInfo.class);
        // Values are in kHz, as the labels show: 1800000 twice becomes "1.8GHz, 2Cores", while
        // 800000 stays below a gigahertz as "800MHz, 1Core".
        ReflectionHelpers.setField(cpuInfo, "mFrequence", new Vector<>(List.of(800000, 1800000, 1800000, 2400000)));
        assertEquals(List.of("800MHz, 1Core", "1.8GHz, 2Cores", "2.4GHz, 1Core"), cpuInfo.getFrequence());
        assertEquals(2400000, cpuInfo.getFrequenceWithInt());
        ReflectionHelpers.setField(cpuInfo, "mFrequence", new Vector<Integer>());
        assertEquals(0, cpuInfo.getFrequenceWithInt());

        ReflectionHelpers.setField(cpuInfo, "mFeatures", "fp asimd neon vfp");
        assertTrue(cpuInfo.hasFeature("asimd"));
        // vfp is in the string yet must not match, so hasFeature is expected to accept only some
        // names, not every listed word.
        assertFalse(cpuInfo.hasFeature("vfp"));
        ReflectionHelpers.setField(cpuInfo, "mProcessor", "MIPS");
        assertFalse(cpuInfo.isSupportDevice());
    }
}
