package com.zalsaza.common;

import java.io.BufferedReader;
import java.io.FileReader;

public class CPUMemUtils {

    /** Feature bit of NEON in CPUInfo.mCPUFeature. */
    public static final int CPU_FEATURE_NEON = 0x100;

    public static class CPUInfo {
        public int mCPUFeature;
    }

    /**
     * Reads the processor's features from /proc/cpuinfo; NEON (neon, or asimd on 64-bit Arm) sets
     * CPU_FEATURE_NEON. Other machines report no features.
     */
    public static CPUInfo getCPUInfo() {
        CPUInfo info = new CPUInfo();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String lower = line.toLowerCase();
                if (lower.startsWith("features") && (lower.contains(" neon") || lower.contains(" asimd"))) {
                    info.mCPUFeature |= CPU_FEATURE_NEON;
                }
            }
        } catch (Exception e) {
            // No cpuinfo: no features.
        }
        return info;
    }
}
