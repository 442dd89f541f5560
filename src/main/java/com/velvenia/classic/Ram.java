package com.velvenia.classic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Потолок качества видео по памяти устройства: MemTotal из /proc/meminfo,
 * лимит cgroup и максимум кучи. Плюс предохранители: relieve() и recreate()
 * освобождают плеер и картинки на устройствах с маленькой кучей.
 */
final class Ram {
    private static int sCap;          // мемоизированный потолок

    /** потолок высоты + пороги (/proc + heap): не качать то, что не влезет */
    private static final int[] HEIGHTS = {180, 360, 480, 720, 1080};
    private static final int[] HEAP_MB = {0, 16, 36, 72, 128};     // максимум кучи, МБ
    private static final int[] TOTAL_MB = {0, 96, 160, 256, 512};  // MemTotal, МБ

    public static synchronized int cap() {
        // 0 means not yet computed; cap is never 0, since the lowest tier is 180.
        if (sCap != 0) return sCap;
        long memMb = totalMb();
        // берём меньшее из MemTotal и лимита cgroup (-1 — лимит не найден)
        long lim = limitMb();
        // the cgroup limit wins when it is smaller, or when MemTotal could not be read.
        if (lim > 0 && (memMb < 0 || lim < memMb)) memMb = lim;
        long heap = Runtime.getRuntime().maxMemory() >> 20;   // максимум кучи, МБ
        int cap = HEIGHTS[0];
        // no break: the last tier whose two thresholds both pass wins, and unknown MemTotal
        // passes. With 200 MB and a 64 MB heap, tiers 360 and 480 pass but 720 fails on 256 MB, so
        // the cap is 480.
        for (int i = 1; i < HEIGHTS.length; i++)
            if ((memMb < 0 || memMb >= TOTAL_MB[i]) && heap >= HEAP_MB[i]) cap = HEIGHTS[i];
        sCap = cap;
        CrashLog.crumbSafe("ram " + memMb + "MB limit " + lim + "MB heap " + heap + "MB cap " + cap + "p");
        return sCap;
    }

    /** опускает сохранённое качество, пока его высота выше предела плеера */
    static void clamp(SharedPreferences p, boolean night) {
        int def = night ? 0 : 3;
        try {
            int saved = p.getInt("quality", def);
            int q = saved;
            // night quality q maps to HEIGHTS[q+1]. The loop stops at 0 even if that is still too
            // high, and an index out of range is swallowed by the catch.
            for (; q > 0 && HEIGHTS[q + (night ? 1 : 0)] > VidPlayer.maxHeight(); q--) {}
            if (q != saved) p.edit().putInt("quality", q).commit();
        } catch (Throwable t) {
        }
    }

    /** лимит памяти cgroup в МиБ; -1 — не найден или не читается */
    private static long limitMb() {
        String[] direct = {"/sys/fs/cgroup/memory/memory.limit_in_bytes",
                "/sys/fs/cgroup/memory.max",
                "/sys/fs/cgroup/memory/memory/memory.limit_in_bytes",
                "/dev/memcg/memory.limit_in_bytes"};
        for (int i = 0; i < direct.length; i++) {
            long b = readLong(direct[i]);
            // bytes to MiB. Values of 1 TiB and above are treated as no limit.
            if (b > 0 && b < (1L << 40)) return b >> 20;     // от 1 ТиБ и выше — считаем «без лимита»
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/self/cgroup"), 256);
            String line;
            while ((line = in.readLine()) != null) {
                // строки вида "N:контроллеры:/путь"; ищем контроллер memory
                int ctl = line.indexOf(":memory:");
                // memory may not be first in the list, as in "4:cpu,memory:/x"; then ctl moves to
                // the colon before the controller list.
                if (ctl < 0) { ctl = line.indexOf(",memory"); if (ctl >= 0) ctl = line.lastIndexOf(':', ctl); }
                if (ctl < 0) continue;
                String path = line.substring(line.indexOf(':', ctl + 1) + 1);
                long b = readLong("/sys/fs/cgroup/memory" + path + "/memory.limit_in_bytes");
                if (b > 0 && b < (1L << 40)) return b >> 20;
            }
            return -1;
        } catch (Throwable t) {
            return -1;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable t) {}
        }
    }

    private static long readLong(String path) {       // cgroup: "max"/мусор/нет файла = -1
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(path), 128);
            String line = in.readLine();
            // only the first line is read; "max" fails to parse and gives -1.
            return line == null ? -1 : Long.parseLong(line.trim());
        } catch (Throwable t) {
            return -1;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable t) {}
        }
    }

    /** повторный onCreate: освобождаем плеер и картинки, собираем мусор и вызываем
     *  onCreate0 снова; при новой ошибке — finish */
    static void recreate(Activity a, Bundle b) {
        CrashLog.crumbSafe("create retry");
        try {
            VidPlayer.stopActive();
            ImageLoader.clear();
            System.gc();
            // pause between the two collections so freed player and image memory can settle.
            Thread.sleep(400);
            System.gc();
            // getMethod finds only public methods, so onCreate0 must be public.
            java.lang.reflect.Method m = a.getClass().getMethod("onCreate0", new Class[]{Bundle.class});
            m.invoke(a, new Object[]{b});
        } catch (Throwable again) {
            CrashLog.crumbSafe("create failed " + again);
            a.finish();
        }
    }

    /** при куче меньше 24 МБ останавливаем плеер и чистим картинки */
    static void relieve() {
        // 24 << 20 is 24 MiB in bytes.
        if (Runtime.getRuntime().maxMemory() < (24 << 20)) {
            VidPlayer.stopActive();
            ImageLoader.clear();
            System.gc();
        }
    }

    /** MemTotal из /proc/meminfo в МиБ; -1 — не прочитан */
    private static long totalMb() {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/meminfo"), 256);
            String line;
            while ((line = in.readLine()) != null)
                if (line.startsWith("MemTotal:")) {
                    String kb = line.substring(9).trim();
                    int sp = kb.indexOf(' ');
                    if (sp > 0) kb = kb.substring(0, sp);
                    // the value is in kB: "MemTotal: 1024000 kB" gives 1000.
                    return Long.parseLong(kb) / 1024;
                }
        } catch (Throwable t) {
        } finally {
            if (in != null) try { in.close(); } catch (Throwable t) {}
        }
        return -1;
    }

    /**
     * При куче меньше 24 МБ ставим через VMRuntime setTargetHeapUtilization(0.8).
     */
    static void tune() {
        if (Runtime.getRuntime().maxMemory() < (24 << 20)) {
            try {
                // VMRuntime is reached by reflection; where it is absent, the failure is ignored.
                Class<?> vm = Class.forName("dalvik.system.VMRuntime");
                Object rt = vm.getMethod("getRuntime", new Class[0]).invoke(null, new Object[0]);
                vm.getMethod("setTargetHeapUtilization", new Class[]{float.class}).invoke(rt, new Object[]{new Float(0.8f)});
            } catch (Throwable ignored) {}
        }
    }

    /** строка расхода памяти: занятая куча, native heap и RSS процесса */
    static String use() {
        long java = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 20;
        long rss = -1;   // VmRSS из /proc/self/status, МБ
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/self/status"), 256);
            for (String s = in.readLine(); s != null; s = in.readLine())
                if (s.startsWith("VmRSS:")) {
                    s = s.substring(6).trim();
                    // kB to MiB. If there is no unit after the number, indexOf returns -1, the
                    // substring throws, and rss stays -1.
                    rss = Long.parseLong(s.substring(0, s.indexOf(' '))) >> 10;
                    break;
                }
        } catch (Throwable t) {
        } finally {
            if (in != null) try { in.close(); } catch (Throwable t) {}
        }
        // native heap is in KiB; the other figures are in MiB.
        return " heap=" + java + "M ext=" + (Debug.getNativeHeapAllocatedSize() >> 10) + "K rss=" + rss + "M";
    }

    private Ram() {}
}
