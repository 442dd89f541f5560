/*
 * Parses HLS playlist text into plain data, with no I/O. isMaster tells a master playlist apart so
 * the caller can choose parseMaster or parseMedia. parseMaster pairs each stream tag with the next
 * URI line to form a Variant, and pick then chooses one Variant by height. parseMedia collects
 * segment URIs with their durations. Both parsers make relative URIs absolute through resolve,
 * against the playlist's own URL.
 */
package com.velvenia.classic;

import java.net.URL;
import java.util.ArrayList;

/** Parse HLS .m3u8 text (master playlist -> variants, media playlist -> segments). Pure, no I/O. */
public final class Hls {
    private Hls() {}
    public static final class Variant { public int bandwidth, height; public String url; }
    public static final class Media {
        public final ArrayList<String> segs = new ArrayList<String>();
        public final ArrayList<Double> durs = new ArrayList<Double>(); // seconds per segment, parallel to segs
        public double total;      // sum of segment durations, sec
        public boolean endList;   // #EXT-X-ENDLIST present
        public long mediaSequence; // #EXT-X-MEDIA-SEQUENCE -> index of the first segment
    }
    public static boolean isMaster(String t) { return t.indexOf("#EXT-X-STREAM-INF") >= 0; }

    /**
     * Returns a raw list of Variant. A stream tag with no URI after it is dropped, and a URI with
     * no tag before it is ignored.
     */
    public static ArrayList parseMaster(String t, String base) {
        ArrayList out = new ArrayList();
        String[] ln = t.split("\n");
        Variant cur = null;
        for (int i = 0; i < ln.length; i++) {
            String s = ln[i].trim();
            if (s.startsWith("#EXT-X-STREAM-INF")) {
                cur = new Variant();
                cur.bandwidth = intAttr(s, "BANDWIDTH=");
                int r = s.indexOf("RESOLUTION=");
                // Height is the digits after the first 'x' that follows RESOLUTION=, so
                // "RESOLUTION=1280x720,CODECS=..." gives 720. When there are no digits, height
                // stays 0.
                if (r >= 0) { int x = s.indexOf('x', r); if (x > 0) { int a = x + 1, j = a; while (j < s.length() && Character.isDigit(s.charAt(j))) j++; try { cur.height = Integer.parseInt(s.substring(a, j)); } catch (Exception e) {} } }
            } else if (cur != null && s.length() > 0 && s.charAt(0) != '#') {
                cur.url = resolve(base, s); out.add(cur); cur = null;
            }
        }
        return out;
    }

    public static Media parseMedia(String t, String base) {
        Media m = new Media();
        String[] ln = t.split("\n");
        double durPend = 0;
        for (int i = 0; i < ln.length; i++) {
            String s = ln[i].trim();
            if (s.startsWith("#EXTINF:")) {
                // The duration lies between the 8-character "#EXTINF:" prefix and the first comma,
                // so "#EXTINF:9.976,intro" gives 9.976. Without a comma, the rest of the line is
                // used.
                int c = s.indexOf(','); if (c <= 0) c = s.length();
                durPend = 0; try { durPend = Double.parseDouble(s.substring(8, c).trim()); } catch (Exception e) {}
            } else if (s.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                try { m.mediaSequence = Long.parseLong(s.substring(22).trim()); } catch (Exception e) {}
            } else if (s.startsWith("#EXT-X-ENDLIST")) {
                m.endList = true;
            } else if (s.length() > 0 && s.charAt(0) != '#') {
                m.segs.add(resolve(base, s));
                // Resetting the pending duration means a URI with no EXTINF of its own records 0
                // seconds.
                m.durs.add(new Double(durPend)); m.total += durPend; durPend = 0;
            }
        }
        return m;
    }

    public static Variant pick(ArrayList vs, int reqHeight) { // variant nearest the request by height (or bandwidth / 3000); first wins ties
        Variant best = null; int dist = Integer.MAX_VALUE;
        for (int i = 0; i < vs.size(); i++) {
            // With no height, the height is estimated from bandwidth, so 2160000 gives 720.
            // Because the test is a strict <, the first variant wins ties, and an empty list
            // returns null.
            Variant v = (Variant) vs.get(i); int h = v.height > 0 ? v.height : (v.bandwidth > 0 ? v.bandwidth / 3000 : 0);
            int d = Math.abs(h - reqHeight); if (d < dist) { dist = d; best = v; }
        }
        return best;
    }

    public static String resolve(String base, String ref) {
        try { return new URL(new URL(base), ref).toString(); } catch (Exception e) { return ref; }
    }

    private static int intAttr(String s, String key) {
        int i = s.indexOf(key); if (i < 0) return 0;
        // Only the digits right after the key are read. If there are none, or the number overflows
        // int, the result is 0.
        int a = i + key.length(), j = a; while (j < s.length() && Character.isDigit(s.charAt(j))) j++;
        try { return Integer.parseInt(s.substring(a, j)); } catch (Exception e) { return 0; }
    }
}
