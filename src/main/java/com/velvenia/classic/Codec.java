/*
 * Answers, with a one-entry cache, whether any non-encoder codec on the device reports AVC
 * decoding at or above a given profile and level. avc serialises calls on the class and reuses the
 * last answer when the same pair is asked again. Otherwise it runs probe, which walks
 * MediaCodecList by reflection and compares each reported profile/level entry against bit values
 * from profileBit and levelBit. Below SDK 16, and on any reflection error, the answer is true.
 */
package com.velvenia.classic;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

final class Codec {

    private Codec() { }

    /**
     * Holds only the most recent pair; asking for a different pair replaces it, so alternating
     * between two pairs probes on every call.
     */
    private static Boolean cached;
    private static int cProfile = -1;
    private static int cLevel = -1;

    static boolean avc(int profile, int level) {
        synchronized (Codec.class) {
            if (cached != null && cProfile == profile && cLevel == level) {
                return cached;
            }
            boolean result = probe(profile, level);
            cached = result;
            cProfile = profile;
            cLevel = level;
            CrashLog.crumbSafe("codec avc " + profile + "/" + level + " -> " + result);
            return result;
        }
    }

    /**
     * Maps a level number to a single bit, e.g. 31 gives 1 << 9 = 512; any level not listed falls
     * to 1 << 15.
     */
    private static int levelBit(int level) {
        switch (level) {
            case 50:
                return 1 << 14;
            case 9:
                return 1 << 1;
            case 10:
                return 1 << 0;
            case 11:
                return 1 << 2;
            case 12:
                return 1 << 3;
            case 13:
                return 1 << 4;
            case 20:
                return 1 << 5;
            case 21:
                return 1 << 6;
            case 22:
                return 1 << 7;
            case 30:
                return 1 << 8;
            case 31:
                return 1 << 9;
            case 32:
                return 1 << 10;
            case 40:
                return 1 << 11;
            case 41:
                return 1 << 12;
            case 42:
                return 1 << 13;
            default:
                return 1 << 15;
        }
    }

    private static int profileBit(int profile) {
        // A profile of 100 or above gives 8, 88 gives 4, 77 gives 2, and anything else gives 1.
        return profile >= 100 ? 8 : profile == 88 ? 4 : profile == 77 ? 2 : 1;
    }

    private static boolean probe(int profile, int level) {
        if (Compat.sdk() < 16) {
            return true;
        }
        try {
            Class<?> list = Class.forName("android.media.MediaCodecList");
            int count = (Integer) list.getMethod("getCodecCount").invoke(null);
            Method infoAt = list.getMethod("getCodecInfoAt", int.class);
            int pBit = profileBit(profile);
            int lBit = levelBit(level);
            for (int i = 0; i < count; i++) {
                Object info = infoAt.invoke(null, new Integer(i));
                boolean encoder = (Boolean) info.getClass().getMethod("isEncoder").invoke(info);
                if (encoder) {
                    continue;
                }
                String[] types = (String[]) info.getClass().getMethod("getSupportedTypes").invoke(info);
                for (int t = 0; t < types.length; t++) {
                    if (!"video/avc".equalsIgnoreCase(types[t])) {
                        continue;
                    }
                    Method capsFor = info.getClass().getMethod("getCapabilitiesForType", String.class);
                    Object caps = capsFor.invoke(info, types[t]);
                    java.lang.reflect.Field plField = caps.getClass().getField("profileLevels");
                    Object arr = plField.get(caps);
                    int len = Array.getLength(arr);
                    for (int j = 0; j < len; j++) {
                        Object pl = Array.get(arr, j);
                        int p = pl.getClass().getField("profile").getInt(pl);
                        int l = pl.getClass().getField("level").getInt(pl);
                        // An entry matches when its profile and level values are both numerically
                        // at least the requested bits; the first match on any decoder ends the
                        // search with true.
                        if (p >= pBit && l >= lBit) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable problem) {
            // A missing class, method or field, or any other failure, counts as supported rather
            // than unsupported.
            return true;
        }
    }
}
