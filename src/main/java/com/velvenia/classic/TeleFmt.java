package com.velvenia.classic;

/**
 * Формат времени таймлайна: текущая позиция выводится в том же виде и той же
 * ширины, что и длительность.
 */
final class TeleFmt {
    private TeleFmt() {}

    // Задаются в total(): число цифр старшего разряда и есть ли часы.
    private static int lead;
    private static boolean hours;

    private static String two(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    /** Дополняет нулями слева до ширины старшего разряда длительности. */
    private static String pad(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < lead; i++) b.append('0');
        return b.append(s).toString();
    }

    /**
     * Must run before cur(), which reuses the width and hours flag set here. Example: 3725000 ms
     * gives "1:02:05", with lead 1 and hours true.
     */
    static String total(int ms) {
        int s = Math.max(0, ms) / 1000;
        int h = s / 3600, m = s / 60 % 60, ss = s % 60;
        hours = h > 0;
        if (h > 0) { lead = String.valueOf(h).length(); return h + ":" + two(m) + ":" + two(ss); }
        lead = String.valueOf(m).length();
        return m + ":" + two(ss);
    }

    static String cur(int ms) {
        int s = Math.max(0, ms) / 1000;
        int h = s / 3600, m = s / 60 % 60, ss = s % 60;
        // Example after that total: cur(65000) gives "0:01:05". After total(754000) ("12:34", lead
        // 2), cur(5000) gives "00:05".
        if (h > 0 || hours) return pad(String.valueOf(h)) + ":" + two(m) + ":" + two(ss);
        return pad(String.valueOf(m)) + ":" + two(ss);
    }
}
