/*
 * Builds an XMLTV schedule string for one channel. xml() polls the main JSON feed and converts it
 * with convert(); if that fails, it tries backup() and then cached(). Both converters save their
 * output through remember() in the "epg" preferences, together with the newest programme start.
 * cached() returns that saved copy only while that start is still ahead of the current time. sLast
 * and SchedCache.fromCache carry the result state out to callers.
 */
package com.velvenia.classic;

import android.content.SharedPreferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** On-air schedule from the TV Rain JSON feed, converted to XMLTV. Falls back to the
 *  epg.pw feed and to the last good copy kept in preferences. */
final class Epg {
    private Epg() {}

    /**
     * xml() requests this URL as is on even tries and with a "?_=" millisecond query on odd tries.
     */
    static final String URL = "https://api.velvenia.tv/export/schedule/json/onair.json";

    /**
     * Set to "" after a success; otherwise holds String.valueOf of the last exception, which xml()
     * puts in its final error message.
     */
    static String sLast = "";                   // why xml() last failed

    /**
     * Returns the text between n=" and the next quote in t, or null; n.length()+2 skips the name,
     * '=' and the opening quote, so attr("<programme start=\"A\" stop=\"B\"", "stop") gives "B".
     */
    private static String attr(String t, String n) {
        int a = t.indexOf(n + "=\"");
        if (a < 0) return null;
        int e = t.indexOf('"', a + n.length() + 2);
        return e < 0 ? null : t.substring(a + n.length() + 2, e);
    }

    // Backup source: epg.pw XMLTV for channel 6042, today and tomorrow (UTC dates).
    private static String backup(long now) throws Exception {
        // dayF picks each request date in UTC, inF parses timestamps that carry an offset, and
        // outF writes them back without an offset in the default time zone.
        java.text.SimpleDateFormat dayF = new java.text.SimpleDateFormat("yyyyMMdd");
        dayF.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        java.text.SimpleDateFormat inF = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z");
        java.text.SimpleDateFormat outF = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>");
        long newest = 0;
        Exception lastEx = null;
        // d = 0 asks for the day of now and d = 1 for now + 24 h; a failed day only sets lastEx,
        // so the other day is still used.
        for (int d = 0; d < 2; d++) {                   // 2 days
            try {
                NetFix.Result r = NetFix.fetch(
                    "https://epg.pw/api/epg.xml?channel_id=6042&date="
                        + dayF.format(new java.util.Date(now + d * 86400000L)) + "&timezone=None",
                    new String[] { "Accept", "application/xml,text/xml,*/*" });
                if (r.status != 200) throw new java.io.IOException("HTTP " + r.status);
                String x = new String(r.body, "UTF-8");
                int p = 0;
                // Stops at the first element that lacks a closing tag or whose opening tag has no
                // '>' before it.
                while ((p = x.indexOf("<programme ", p)) >= 0) {
                    int end = x.indexOf("</programme>", p);
                    int gt = x.indexOf('>', p);
                    if (end < 0 || gt < 0 || gt > end) break;
                    String head = x.substring(p, gt);
                    // A <title> found after this element's end belongs to a later element, so it
                    // counts as missing.
                    int t1 = x.indexOf("<title", gt);
                    int t2 = (t1 < 0 || t1 > end) ? -1 : x.indexOf('>', t1);
                    int t3 = t2 < 0 ? -1 : x.indexOf("</title>", t2);
                    String st = attr(head, "start"), en = attr(head, "stop");
                    // 12 is the length of "</programme>", so p jumps past this element.
                    if (t3 < 0 || t3 > end || st == null || en == null) { p = end + 12; continue; }
                    String title = x.substring(t2 + 1, t3).trim();
                    // A ParseException here ends the rest of this day's scan through the catch
                    // below.
                    long s = inF.parse(st).getTime(), e2 = inF.parse(en).getTime();
                    p = end + 12;
                    // Drops empty titles, zero or negative lengths, and programmes that ended more
                    // than 6 h (21,600,000 ms) before now.
                    if (title.length() == 0 || e2 <= s || e2 < now - 6 * 3600000L) continue;
                    b.append("<programme start=\"").append(outF.format(new java.util.Date(s)))
                     .append("\" stop=\"").append(outF.format(new java.util.Date(e2)))
                     .append("\" channel=\"velvenia\"><title>").append(title)
                     .append("</title></programme>");
                    if (s > newest) newest = s;
                }
            } catch (Exception e) { lastEx = e; }
        }
        // If neither day kept a programme, the last error is rethrown; if both days loaded but
        // kept nothing, "empty" is thrown.
        if (newest == 0) throw lastEx != null ? lastEx : new Exception("empty");
        String out = b.append("</tv>").toString();
        remember(out, newest);
        return out;
    }

    private static String cached(long now) {
        try {
            // Without an application context there is no stored copy.
            if (CrashLog.ctx() == null) return null;
            SharedPreferences p = CrashLog.ctx().getSharedPreferences("epg", 0);
            // usable only while its newest programme start is still ahead of now
            return p.getLong("last", 0) > now ? p.getString("xml", null) : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Expects a JSON array of objects with unix-second times. Missing times read as 0, which makes
     * e <= s, so those entries are skipped.
     */
    private static String convert(String json, long now) throws Exception {
        JSONArray a = new JSONArray(json);
        java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>");
        long newest = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            long s = o.optLong("start_date_unix") * 1000L;
            long e = o.optLong("end_date_unix") * 1000L;
            String title = o.optString("name", "").trim();
            if (title.length() == 0 || e <= s || e < now - 6 * 3600000L) continue;
            String ep = o.optString("release_name", "").trim();
            // With name "News" and release_name "Part 2" the title becomes "News — Part 2".
            if (ep.length() > 0) title += " \u2014 " + ep;
            // '&' is escaped first so that the later &lt; and &gt; are not escaped twice.
            title = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            b.append("<programme start=\"").append(in.format(new java.util.Date(s)))
             .append("\" stop=\"").append(in.format(new java.util.Date(e)))
             .append("\" channel=\"velvenia\"><title>").append(title)
             .append("</title></programme>");
            if (s > newest) newest = s;
        }
        // newest stays 0 when no entry passed the filter.
        if (newest == 0) throw new Exception("empty");
        String out = b.append("</tv>").toString();
        remember(out, newest);
        return out;
    }

    /**
     * Writes synchronously with commit(); "last" is the newest start that cached() compares with
     * now. Any failure leaves the old copy in place.
     */
    private static void remember(String out, long newest) {
        try {
            if (CrashLog.ctx() != null)
                CrashLog.ctx().getSharedPreferences("epg", 0).edit().putString("xml", out)
                    .putLong("last", newest).commit();
        } catch (Throwable ig) {}
    }

    /** Fetches the schedule, alternating plain and cache-busting requests until a deadline,
     *  then falls back to the backup feed or the cached copy. The failure reason goes into sLast. */
    static String xml() throws Exception {
        // now is fixed for the whole call and passed to convert, backup and cached.
        long now = System.currentTimeMillis();
        // a usable cached copy shortens the retry budget
        boolean hadCache = cached(now) != null;
        // With a usable cached copy, retries stop after about 6 s instead of 40 s.
        long budget = hadCache ? 6000 : 40000;
        long deadline = now + budget;
        String lastErr = "EPG";
        // Runs until a return or a break; there is no try limit.
        for (int tries = 0; ; tries++) {
            try {
                NetFix.Result rr = NetFix.fetch(tries % 2 == 0
                        ? URL : URL + "?_=" + System.currentTimeMillis(),
                    new String[] { "Accept", "application/json,*/*",
                        "Cache-Control", "no-cache" });
                if (rr.status != 200) throw new java.io.IOException("HTTP " + rr.status);
                // A body under 32 bytes is logged but still handed to convert, which throws if it
                // yields nothing.
                if (rr.body.length < 32)
                    CrashLog.crumbSafe("epg short body [" + new String(rr.body, "UTF-8") + "]");
                String out = convert(new String(rr.body, "UTF-8"), now);
                sLast = "";
                SchedCache.fromCache = false;
                return out;
            } catch (Throwable ex) {
                sLast = String.valueOf(ex);
                // backup feed only after a failed retry and when nothing was cached
                if (tries >= 1 && !hadCache) {
                    try {
                        String b = backup(now);
                        sLast = "";
                        SchedCache.fromCache = true;
                        return b;
                    } catch (Throwable be) { CrashLog.crumbSafe("epg backup " + be); }
                }
                // Breaks when less than 2.5 s remain, since the 2 s sleep and the next request
                // would pass the deadline; without a cache that allows roughly 13 to 14 tries.
                if (System.currentTimeMillis() + 2500 >= deadline) break;
                try { Thread.sleep(2000); } catch (InterruptedException ie) { break; }
            }
        }
        // Re-reads the cache with the starting time; if there is none, the message is "EPG: " plus
        // the last failure.
        String c = cached(now);
        if (c == null) throw new Exception(lastErr + ": " + String.valueOf(sLast));
        SchedCache.fromCache = true;
        return c;
    }
}
