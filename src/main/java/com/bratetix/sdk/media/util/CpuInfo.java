/*
 * Gathers a device CPU profile once per process through a lazily created singleton. It reads
 * feature flags from /proc/cpuinfo, the CPUs both present and possible in sysfs, and each such
 * CPU's maximum frequency, sorted ascending. The CPU family comes from native code in the
 * cpufeatures library, which is loaded at the end of the constructor. Names, ABI support, grouped
 * frequency strings and the top frequency are all derived from that cached state on each call.
 */
package com.bratetix.sdk.media.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

public class CpuInfo {

    private static final String TAG = CpuInfo.class.getSimpleName();

    private static final int     ANDROID_CPU_FAMILY_UNKNOWN  = 0;
    private static final int     ANDROID_CPU_FAMILY_ARM      = 1;
    private static final int     ANDROID_CPU_FAMILY_X86      = 2;
    private static final int     ANDROID_CPU_FAMILY_MIPS     = 3;
    private static final int     ANDROID_CPU_FAMILY_ARM64    = 4;
    private static final int     ANDROID_CPU_FAMILY_X86_64   = 5;
    private static final int     ANDROID_CPU_FAMILY_MIPS64   = 6;

    /**
     * Indexed directly by the native family code, so entries must stay in the order of the
     * ANDROID_CPU_FAMILY constants, 0 to 6.
     */
    private static final String[] mCpuFamily = new String[] {"Unknown", "ARM", "X86", "MIPS", "ARM64", "X86_64", "MIPS64"};

    /**
     * Divisors for cpufreq values, which sysfs reports in kHz: 2400000 / GHz gives 2.4 and 800000
     * / MHz gives 800.
     */
    private static final int MHz = 1000;
    private static final int GHz = 1000000;

    private static CpuInfo mInstance = null;
    /**
     * Synchronized so concurrent first calls build one instance; the constructor's file reads and
     * library load run under this lock.
     */
    public  static synchronized CpuInfo getInstance() {
        if(mInstance == null) {
            Log.d(TAG, "getInstance Create");
            mInstance = new CpuInfo();
        } else {
            Log.d(TAG, "getInstance Already Created");
        }

        return mInstance;
    }

    /**
     * Any exception inside the try abandons the remaining steps; for instance, a CPU lacking a
     * cpufreq file stops the frequency reads and skips the sort. The library load below still
     * runs.
     */
    private CpuInfo() {
        StringBuffer sb      = new StringBuffer();
        File         cpuFile = new File("/proc/cpuinfo");
        if (cpuFile.exists() == true) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    // Splitting on ':' turns "Features : neon vfp" into key and value; a line with
                    // no colon throws on the second nextToken, which is caught and the line
                    // skipped.
                    StringTokenizer token = new StringTokenizer(aLine, ":");
                    while(token.hasMoreElements()) {
                        try {
                            String key = token.nextToken().trim();
                            String value = token.nextToken().trim();
                            if(key.equals("Features"))
                                mFeatures = value;
                            else if(key.equals("CPU architecture"))
                                mArchitecture = value;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (br != null) {
                    br.close();
                }

                br = new BufferedReader(new FileReader(new File("/sys/devices/system/cpu/present")));
                int present = 0x0;
                if ((aLine = br.readLine()) != null) {
                    present = cpulist_parse(aLine);
                }
                
                if (br != null) {
                    br.close();
                }

                br = new BufferedReader(new FileReader(new File("/sys/devices/system/cpu/possible")));
                int possible = 0x0;
                if ((aLine = br.readLine()) != null) {
                    possible = cpulist_parse(aLine);
                }
                
                if (br != null) {
                    br.close();
                }

                // Only CPUs listed in both files are kept; with "0-7" in each, the set is 0xFF and
                // mCpuCount becomes 8.
                int cpu_set = present & possible;
                Vector<Integer> cpu_list = new Vector<Integer>();
                for(int i = 0; i < 32; i++) {
                    if ((cpu_set  & (1 << i)) > 0)
                        cpu_list.add(new Integer(i));
                }
                
                // Set before the frequency reads, so the count survives even if a frequency file
                // fails.
                mCpuCount = Integer.bitCount(cpu_set);
                // Replaces the vector from the field initializer, which has already run before
                // this body; an earlier failure therefore leaves an empty list rather than null.
                mFrequence = new Vector<Integer>();
                for(Integer cpu : cpu_list) {
                    br = new BufferedReader(new FileReader(new File("/sys/devices/system/cpu/cpu" + cpu.intValue() + "/cpufreq/cpuinfo_max_freq")));
                    if ((aLine = br.readLine()) != null) {
                        mFrequence.add(Integer.valueOf(Integer.parseInt(aLine)));
                    }
                    
                    if (br != null) {
                        br.close();
                    }
                }
                
                // Ascending order puts the highest maximum frequency last, which
                // getFrequenceWithInt relies on, and keeps equal frequencies adjacent for
                // getFrequence.
                FrequenceComparator comp = new FrequenceComparator();
                Collections.sort(mFrequence, comp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Loaded whether or not the file reads worked; it supplies nativeGetCpuFamily.
        System.loadLibrary("cpufeatures");
    }

    private int cpulist_set(int resultset, int position) {
        resultset |= (1 << position);
        return resultset;
    }

    /**
     * Turns a sysfs CPU list into a bitmask, reading each digit character as a whole CPU number.
     * For "0-3,5": '0' starts, '-' is skipped, '3' ends, ',' sets bits 0 to 3, '5' starts, and the
     * final loop sets bit 5, giving 0x2F. An empty string still sets bit 0.
     */
    private int cpulist_parse(String text) {
        int resultset = 0x0;

        boolean set_start = false;
        boolean set_end = false;
        int start_position = 0x0;
        int end_position = 0x0;
        char cur;

        for(int i = 0 ; i < text.length() ; i++) {
            cur = text.charAt(i);

            if(cur == ',') {
                if(set_start == true) {
                    if(set_end == true) {
                        for(int num = start_position; num <= end_position; num++){
                            resultset = cpulist_set(resultset, num);
                        }

                        set_end = false;
                        set_start = false;
                    }
                    else {
                        resultset = cpulist_set(resultset, start_position);
                        set_end = false;
                        set_start = false;
                    }
                }
            }
            else if(cur == '-') {
                continue;
            }
            else {
                if(set_start == false) {
                    start_position = cur - '0';
                    set_start = true;
                }
                else if(set_end == false) {
                    end_position = cur - '0';
                    set_end = true;
                }
            }
        }

        // Flushes the last entry, which has no trailing comma; a lone number sets just its own
        // bit.
        for(int num = start_position; num <= (set_end ? end_position : start_position); num++) {
            resultset = cpulist_set(resultset, num);
        }

        return resultset;
    }

    private class FrequenceComparator implements Comparator<Integer> {
        /*
         * Compare two frequencies in ascending order
         */
        public int compare(Integer a, Integer b) {
            return a.compareTo(b);
        }
    }

    /**
     * Maximum frequencies in kHz, one per counted CPU whose file was read.
     */
    private Vector<Integer> mFrequence = new Vector<Integer>();
    private int             mCpuCount;
    private String          mProcessor;
    private String          mArchitecture;
    private String          mFeatures;
    
    /**
     * Returns the family name plus an optional suffix, for example "ARM (Neon)" or "ARM64"; the
     * suffix appears only for the 32-bit ARM family because hasFeature rejects neon and vfp
     * elsewhere.
     */
    public String getCpuName() {
        // Cached after the first native lookup.
        if (mProcessor == null)
            mProcessor = mCpuFamily[nativeGetCpuFamily()];
        
        String cpuName = new String(mProcessor);
        // Append NEON / VFP support to the CPU name
        if (hasFeature("neon"))
            cpuName += " (Neon)";
        else if (hasFeature("vfp"))
            cpuName += " (VFP)";
        
        Log.d(TAG, "CPU : " + cpuName);
        return cpuName;
    }

    /**
     * Returns true only when the family is x86, x86_64, arm64 or arm and the ABI string starts
     * with a listed prefix; the checks for API levels above 27 only log and never reject.
     */
    public boolean isSupportDevice() {
        String cpuName = getCpuName().toLowerCase();
        String abi = "";

        Log.d(TAG, "cpuName " + cpuName);
        // Strips the feature suffix, so "arm (neon)" compares as "arm".
        if(cpuName.indexOf(' ') > 0)
            cpuName = cpuName.substring(0, cpuName.indexOf(' '));

        if(cpuName.compareTo("x86") == 0) {
            if (android.os.Build.VERSION.SDK_INT > 27) {
                Log.e(TAG, "x86 device over 8.1");
            }
        }
        else if(cpuName.compareTo("x86_64") == 0) {
            if (android.os.Build.VERSION.SDK_INT > 27) {
                Log.e(TAG, "x86_64 device over 8.1");
            }
        }
        else if(cpuName.compareTo("arm64") == 0) {
            if (android.os.Build.VERSION.SDK_INT > 27) {
                Log.e(TAG, "arm64 device over 8.1");
            }
        }
        else if(cpuName.compareTo("arm") == 0) {
            if (android.os.Build.VERSION.SDK_INT > 27) {
                Log.e(TAG, "arm device over 8.1");
            }
        }
        else {
            Log.e(TAG, "unsupported device:" + cpuName);
            return false;
        }

        // Only the start of abi is tested below, so the primary ABI, SUPPORTED_ABIS[0], decides
        // the result.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            abi = Build.SUPPORTED_ABIS[0];
            for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
                abi += Build.SUPPORTED_ABIS[i];
                if (i < Build.SUPPORTED_ABIS.length - 1)
                    abi += ",";
            }
        }
        else {
            abi = Build.CPU_ABI + "," + Build.CPU_ABI2;
        }

        Log.d(TAG, "abi " + abi);

        // x86_64 already passes the x86 prefix test.
        if (!abi.startsWith("arm64-v8a") &&
                !abi.startsWith("armeabi-v7a") &&
                !abi.startsWith("x86") &&
                !abi.startsWith("x86_64")) {
            Log.e(TAG, "unsupported abi:" + abi);
            return false;
        }

        return true;
    }
    
    /**
     * Groups runs of equal formatted frequencies with their core count. Sorted [1800000 ×4,
     * 2400000 ×2] gives "1.8GHz, 4Cores" then "2.4GHz, 2Cores". A single core reads "1Core", and
     * an empty list yields the single entry ", 0Core".
     */
    public Vector<String> getFrequence() {
        Vector<String> freqs = new Vector<String>();
        String strfreq = "";
        String delim = "";
        int cnt = 0;
        for(Integer freq : mFrequence) {
            String strfreq_cpu = "";
            if(freq.intValue() >= GHz)
                strfreq_cpu = String.format("%1.1fGHz", (float)freq.intValue() / GHz);
            else
                strfreq_cpu = String.format("%dMHz", freq.intValue() / MHz);
            
            if(strfreq.length() == 0)
                strfreq = strfreq_cpu;
            else if(strfreq.equals(strfreq_cpu) == false) {
                delim = ", " + cnt + "Core";
                if(cnt > 1)
                    delim += "s";
                
                strfreq += delim;
                freqs.add(strfreq);
                
                strfreq = strfreq_cpu;
                 // Reset to 0 so the cnt++ below counts the CPU that starts the new group as 1.
                 cnt = 0;
            }
            
            cnt++;
        }
        
        delim = ", " + cnt + "Core";
        if(cnt > 1)
            delim += "s";
        
        strfreq += delim;
        freqs.add(strfreq);
        
        return freqs;
    }
    
    /**
     * Highest maximum frequency in kHz, read from the end of the ascending list, or 0 when none
     * were read.
     */
    public int getFrequenceWithInt() {
        if(mFrequence.isEmpty())
            return 0;
        
        return mFrequence.lastElement().intValue();
    }

    public int getCpuCount() {
        return mCpuCount;
    }
    
    /**
     * Substring match on the Features line, so "vfp" also matches "vfpv3"; returns false when
     * /proc/cpuinfo gave no Features line.
     */
    public boolean hasFeature(String feature) {
        
        if(feature == null || mFeatures == null)
            return false;
        
        if(feature.equals("neon") || feature.equals("vfp")) {
            if(nativeGetCpuFamily() == ANDROID_CPU_FAMILY_ARM)
                return mFeatures.contains(feature);
            else
                return false;
        }
        else
            return mFeatures.contains(feature);
    }
    
    private native int nativeGetCpuFamily();
}
