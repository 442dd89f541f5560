/*
 * Static facade for program and article lists, whose loading is passed to V3, plus display
 * helpers. durationText turns seconds into m:ss or h:mm:ss. parseWhen reads epoch numbers or date
 * text into milliseconds, and whenText formats them. pics() normalizes image links to absolute
 * https addresses. Page, Article and Program are plain field holders with no logic.
 */
package com.velvenia.classic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class Api2 {
    public static final class Page {
        boolean end;
        /**
         * Page numbers are 1-based; a new Page counts as page 1 of 1.
         */
        int current = 1;
        int total = 1;
        final ArrayList items = new ArrayList();
    }

    public static final class Article {
        String id;
        String img;
        String title;
        String date;
        int duration;
    }

    public static final class Program {
        String id;
        String name;
        String[] imgs;
    }

    public static Page loadPrograms(int page) throws Exception {
        return V3.programs(page);
    }

    public static Page loadArticles(String programId, int page) throws Exception {
        return V3.articles(programId, page);
    }

    private Api2() {
    }

    public static String durationText(int duration) {
        String text;
        if (duration <= 0) {
            text = "";
        } else {
            // Example: 3725 gives hh 1, mm 2, ss 5, shown as 1:02:05; 65 gives 1:05 with no hour
            // part.
            int hh = duration / 3600;
            int mm = duration / 60 % 60;
            int ss = duration % 60;
            text = (hh > 0 ? hh+":"+(mm<10?"0":"") : "")		// hh:mm:ss
                    +mm+":"+(ss<10?"0":"")+ss;
        }
        return text;
    }

    public static long parseWhen(String when) {
        // -1 marks unparsable input; whenText tests ts < 0.
        long ts = -1;
        if (when == null)
            return ts;
        when = when.trim();
        if (when.length() == 0)
            return ts;
        boolean digits = true;
        for (int i = 0; i < when.length(); i++) {
            if (!Character.isDigit(when.charAt(i))) {
                digits = false;
                break;
            }
        }
        // A digit string too long for a long throws here and falls through to date parsing.
        try {
            // epoch seconds, or milliseconds from 12 digits on
            if (digits && when.length() >= 9) {
                long unix = Long.parseLong(when);
                // Example: "123456789" (9 digits) is read as seconds, giving 123456789000; a
                // 13-digit value is kept as milliseconds.
                ts = when.length() >= 12 ? unix : unix*1000;
                return ts;
            }
        } catch (Exception ignore) {
        }
        ts = NetFix.parseDate(when);
        if (ts >= 0) {
            return ts;
        }
        // retry without commas and trailing dots
        String[] p = when.replace(',',' ').split("\\s+");
        // Example: "Mon, 5 Jan." becomes "Mon 5 Jan" for the second attempt.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < p.length; i++) {
            String w = p[i];
            while (w.endsWith("."))
                w = w.substring(0, w.length()-1);
            if (w.length() > 0)
                b.append(w).append(' ');
        }
        ts = NetFix.parseDate(b.toString().trim());
        return ts;
    }

    public static String whenText(String when) {
        long ts = parseWhen(when);
        String text;
        if (ts < 0) {
            text = when != null ? when : "";
        } else {
            // Uses the device's default time zone; unparsable input is shown as given.
            text = new SimpleDateFormat("HH:mm:ss. dd.MM.yyyy").format(new Date(ts));
        }
        return text;
    }

    public static String[] pics(String[] raw) {
        ArrayList out = new ArrayList();
        for (int i = 0; i < raw.length; i++) {
            String url = url(raw[i]);
            if (url != null)
                url = url.replace("://api.velvenia.tv/", "://velvenia.tv/");
            if (url != null && !url.toLowerCase().endsWith(".lcr") && !out.contains(url))
                out.add(url);
        }
        return (String[]) out.toArray(new String[out.size()]);
    }

    /**
     * Blank gives null; "//" gets https:, "/" paths and bare names get the API host; text starting
     * with http is kept.
     */
    private static String url(String s) {
        String u;
        if (s == null) {
            u = null;
        } else if ((u = s.trim()).length() == 0) {
            u = null;
        } else if (u.startsWith("//")) {
            u = "https:" + u;
        } else if (u.startsWith("/")) {
            u = "https://api.velvenia.tv" + u;
        } else if (!u.startsWith("http")) {
            u = "https://api.velvenia.tv/" + u;
        }
        return u;
    }
    
}
