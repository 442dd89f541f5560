package com.velvenia.classic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Episode streams: the stream lookup and the quality levels of a master playlist. */
final class TeleshowApi {
    private TeleshowApi() {}

    /** One playable variant: its quality level (0..4, an index into LEVEL_NAMES) and its url. */
    static final class Variant {
        int level;
        String url;
    }

    /** Heights of the levels, 180p to 1080p. */
    private static final int[] HEIGHTS = { 180, 360, 480, 720, 1080 };

    /** Labels of the levels; Emu.ok reads the height from the "(NNNp)" suffix. */
    static final String[] LEVEL_NAMES = {
            Tr.t("Очень низкое (180p)"),
            Tr.t("Низкое (360p)"),
            Tr.t("Среднее (480p)"),
            Tr.t("Высокое (720p)"),
            Tr.t("Очень высокое (1080p)")
    };

    /** The stream url of an episode, or null; failures are appended to err. */
    static String lookupStream(String articleId, StringBuilder err) {
        return V3.stream(articleId, err);
    }

    /** Cleans an absolute url from the API (V3.absolute): trimmed, spaces escaped; never null. */
    static String fixUrl(String url) {
        return url.trim().replace(" ", "%20");
    }

    /**
     * Fetches the playlist and gives at most one variant per level, ordered by level. Each
     * variant goes to the level nearest its height (bandwidth / 3000 without a height, as in
     * Hls.pick); of two at one level the nearer one stays, the first on a tie. A playlist that is
     * not a master gives itself as the one variant, at 720p, the height V3.stream asks for first.
     */
    static List<Variant> variants(String master) throws IOException {
        NetFix.Result r = NetFix.fetch(master);
        if (r.status >= 400) throw new IOException("HTTP " + r.status);
        String text = new String(r.body, "UTF-8");
        List<Variant> out = new ArrayList<Variant>();
        if (!Hls.isMaster(text)) {
            Variant v = new Variant();
            v.level = 3;
            v.url = master;
            out.add(v);
            return out;
        }
        ArrayList found = Hls.parseMaster(text, r.url);
        Hls.Variant[] best = new Hls.Variant[HEIGHTS.length];
        int[] dist = new int[HEIGHTS.length];
        for (int i = 0; i < found.size(); i++) {
            Hls.Variant h = (Hls.Variant) found.get(i);
            int height = h.height > 0 ? h.height : h.bandwidth / 3000;
            int level = nearest(height);
            int d = Math.abs(height - HEIGHTS[level]);
            if (best[level] == null || d < dist[level]) {
                best[level] = h;
                dist[level] = d;
            }
        }
        for (int i = 0; i < best.length; i++) {
            if (best[i] == null) continue;
            Variant v = new Variant();
            v.level = i;
            v.url = best[i].url;
            out.add(v);
        }
        return out;
    }

    /** The variant whose level is nearest the wanted one by height, the lower on a tie; null for none. */
    static Variant pick(List<Variant> variants, int level) {
        int want = HEIGHTS[level];
        Variant best = null;
        int dist = Integer.MAX_VALUE;
        for (int i = 0; i < variants.size(); i++) {
            Variant v = variants.get(i);
            int d = Math.abs(HEIGHTS[v.level] - want);
            if (d < dist || (d == dist && v.level < best.level)) {
                dist = d;
                best = v;
            }
        }
        return best;
    }

    /** The level whose height is nearest h, the lower on a tie. */
    private static int nearest(int h) {
        int level = 0;
        for (int i = 1; i < HEIGHTS.length; i++) {
            if (Math.abs(h - HEIGHTS[i]) < Math.abs(h - HEIGHTS[level])) level = i;
        }
        return level;
    }
}
