/*
 * Wraps a JSON HTTP API for a catalogue of programs and their articles, keeping an installation id
 * and a bearer token in shared preferences. GET requests go through get, which makes sure a token
 * exists, registers again and retries once after a 401, then parses the body. programs, articles,
 * lastPage and stream turn those responses into Api2 pages and stream URLs, and use worker threads
 * to probe pages and check playability in parallel. Static maps shared between methods cache
 * article-to-video ids, playability results and last page numbers. articles fills the video map
 * that playable and stream read later.
 */
package com.velvenia.classic;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class V3 {
    private V3() {}

    static final String BASE = "https://api.velvenia.tv";
    static final String CLIENT = "android_beta_v1";
    private static final String PREF = "v3";

    /**
     * Read by lastPage before each probing round; when set, lastPage stops and returns -1.
     */
    static volatile boolean quit;
    /**
     * Token expiry in epoch milliseconds; ensure registers again once this is in the past, and 0
     * forces that.
     */
    private static long sExpires;
    /**
     * Set only after preferences were actually read, so load tries again while no context is
     * available.
     */
    private static boolean sLoaded;
    private static String sToken = "";
    private static String sGuid = "";
    /**
     * Maps article id to video id; articles fills it and playable and stream read it, always under
     * its own lock.
     */
    private static final HashMap VIDEO = new HashMap();
    /**
     * Maps program id to a Boolean playability result; only definite answers are stored.
     */
    private static final HashMap CHECKED = new HashMap();
    /**
     * Last status line with the clipped body, written by register and get for diagnostics.
     */
    static String sLast = "";

    /**
     * Loads persisted state first, so a stored unexpired token is reused instead of registering on
     * every start.
     */
    static synchronized void ensure() throws Exception {
        load();
        if (sToken.length() == 0 || sExpires < System.currentTimeMillis()) register();
    }

    static synchronized void register() throws Exception {
        load();
        // The installation id is created once and persisted with the token, so later registrations
        // send the same id.
        if (sGuid.length() == 0) sGuid = UUID.randomUUID().toString();
        JSONObject body = new JSONObject();
        body.put("client_id", CLIENT);
        body.put("installation_id", sGuid);
        // The body is handed to PostHook before the fetch; it is cleared right after the fetch and
        // again in finally, so a failed fetch does not leave it set.
        PostHook.set(body.toString());
        try {
            NetFix.Result response = NetFix.fetch(BASE + "/v3/auth/register", headers(false));
            PostHook.clear();
            String text = text(response);
            sLast = "register: HTTP " + response.status + " " + clip(text);
            // Both 200 and 201 count as success; any other status throws with the clipped body.
            if (response.status != 200 && response.status != 201) {
                throw new IOException("registration: HTTP " + response.status + " " + clip(text));
            }
            JSONObject json = new JSONObject(text);
            String token = json.optString("token", "");
            if (token.length() == 0) throw new IOException("registration: no token in response");
            long expires = Api2.parseWhen(json.opt("expires_at") == null ? null : String.valueOf(json.opt("expires_at")));
            // Without a parsable expiry the token gets 21600000 ms, which is six hours from now.
            if (expires < 0L) expires = System.currentTimeMillis() + 21600000L;
            // Token and expiry are replaced only after a non-empty token arrived, then written to
            // preferences.
            sToken = token;
            sExpires = expires;
            save();
        } finally {
            PostHook.clear();
        }
    }

    /**
     * Returns a flat array of alternating names and values, e.g. Api-Version, 1.0, Accept, ...;
     * Authorization is added only when requested and a token exists.
     */
    private static String[] headers(boolean auth) {
        ArrayList out = new ArrayList();
        out.add("Api-Version"); out.add("1.0");
        out.add("Accept"); out.add("application/json");
        out.add("Charset"); out.add("utf-8");
        out.add("App-OS"); out.add("android");
        if (auth && sToken.length() > 0) {
            out.add("Authorization"); out.add("Bearer " + sToken);
        }
        return (String[]) out.toArray(new String[0]);
    }

    static Object get(String path) throws Exception {
        ensure();
        // The token used is remembered so the 401 handling can tell whether another thread already
        // replaced it.
        String sent = sToken;
        NetFix.Result response = NetFix.fetch(BASE + path, headers(true));
        // On 401 the token is dropped and a new one registered, then the request is retried once.
        // A token that another call registered meanwhile is kept. A second 401 is thrown like any
        // other status.
        if (response.status == 401) {
            synchronized (V3.class) {
                if (sToken.equals(sent)) {
                    sToken = "";
                    register();
                }
            }
            response = NetFix.fetch(BASE + path, headers(true));
        }
        String text = text(response);
        sLast = "GET " + path + ": HTTP " + response.status + " " + clip(text);
        // Only 200 is accepted here, unlike register, which also accepts 201.
        if (response.status != 200) {
            throw new IOException("HTTP " + response.status + " " + path + " " + clip(text));
        }
        // The result may be a JSONObject, a JSONArray or a scalar, so callers test its type before
        // use.
        return new JSONTokener(text).nextValue();
    }

    public static Api2.Page programs(int page) throws Exception {
        Api2.Page result = new Api2.Page();
        // Shared by every add call in this method and keyed by id, so a program seen both as an
        // item and as a nested teleshow is listed once.
        HashMap seen = new HashMap();
        Object payload = null;
        try {
            payload = get("/v3/teleshows?page=" + page + "&limit=20");
            JSONArray list = teleshowsList(payload);
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item != null) {
                        add(result, seen, item);
                        // An item may wrap a nested teleshow object, which is added as a program
                        // of its own.
                        if (item.has("teleshow")) add(result, seen, item.optJSONObject("teleshow"));
                    }
                }
                result.current = page;
                result.end = list.length() == 0;
                int pages;
                if (payload instanceof JSONObject) {
                    JSONObject body = (JSONObject) payload;
                    // Uses the first of total_pages, pages and last_page that is present; when
                    // none is positive, a full page of 20 suggests one more page. For example,
                    // page 3 with 20 items gives 4, and with 12 items gives 3.
                    pages = body.optInt("total_pages", body.optInt("pages", body.optInt("last_page", 0)));
                    if (pages <= 0) pages = list.length() >= 20 ? page + 1 : page;
                } else {
                    pages = list.length() >= 20 ? page + 1 : page;
                }
                result.total = Math.max(page, pages);
                keepPlayable(result);
                return result;
            }
        } catch (Exception e) {
            // Errors on the first page are swallowed so the main-page fallback below can run;
            // later pages just end.
            if (page > 1) {
                result.end = true;
                return result;
            }
        }
        // Reached when no list was found in the response; again only the first page falls back.
        if (page > 1) {
            result.end = true;
            return result;
        }

        // Fallback for the first page: collect programs from the main page sections
        payload = get("/v3/mainpage/mobileapp-mainpage");
        JSONArray sections = sections(payload);
        if (sections == null) throw new Exception("no sections list on the main page: " + clip(String.valueOf(payload)));
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            // The four fields are joined and lower-cased, so one substring test covers all of
            // them.
            String kind = (str(section, "type") + " " + str(section, "title") + " " + str(section, "url") + " " + str(section, "layout")).toLowerCase();
            if (isScheduleSection(kind)) continue;
            // First pass: sections whose text contains a program keyword contribute their items
            // directly as programs.
            if (kind.indexOf("teleshow") >= 0 || kind.indexOf("телешоу") >= 0
                    || kind.indexOf("программ") >= 0 || kind.indexOf("передач") >= 0 || kind.indexOf("шоу") >= 0) {
                JSONArray items = section.optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++) add(result, seen, items.optJSONObject(j));
            }
        }
        // Second pass over every non-schedule section picks up nested teleshow objects on the
        // section and on each item; seen stops ids from the first pass being added twice.
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            String kind = (str(section, "type") + " " + str(section, "title") + " " + str(section, "url") + " " + str(section, "layout")).toLowerCase();
            if (isScheduleSection(kind)) continue;
            add(result, seen, section.optJSONObject("teleshow"));
            JSONArray items = section.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item != null) add(result, seen, item.optJSONObject("teleshow"));
            }
        }
        keepPlayable(result);
        // keepPlayable never empties a non-empty list, so this throws only when no section gave
        // any program; the message shows the payload's structure.
        if (result.items.isEmpty()) throw new Exception("no programs on the main page. Structure: " + skeleton(payload, 0));
        result.current = 1;
        result.total = 1;
        return result;
    }

    /**
     * Substring tests on the lower-cased section text, in Cyrillic and Latin. Any occurrence
     * counts, so a word that merely contains "live" or "epg" also matches.
     */
    private static boolean isScheduleSection(String text) {
        return text.indexOf("программа передач") >= 0 || text.indexOf("прямой эфир") >= 0
                || text.indexOf("сейчас в эфире") >= 0 || text.indexOf("расписан") >= 0
                || text.indexOf("schedule") >= 0 || text.indexOf("onair") >= 0
                || text.indexOf("epg") >= 0 || text.indexOf("live") >= 0;
    }

    /**
     * Reads one page of up to 20 articles, taken from an object's "articles" array or from a bare
     * array.
     */
    public static Api2.Page articles(String programId, int page) throws Exception {
        Object payload = get("/v3/teleshows/" + programId + "?page=" + page + "&limit=20");
        JSONArray list = null;
        if (payload instanceof JSONObject) list = ((JSONObject) payload).optJSONArray("articles");
        else if (payload instanceof JSONArray) list = (JSONArray) payload;
        Api2.Page result = new Api2.Page();
        if (list == null) throw new Exception("no articles list in response: " + clip(String.valueOf(payload)));
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            Api2.Article article = new Api2.Article();
            article.id = str(item, "id");
            article.title = str(item, "title");
            // Articles without an id or a title are skipped.
            if (article.id == null || article.title == null) continue;
            article.date = str(item, "published_at");
            String[] pictures = imgs(item);
            article.img = pictures.length > 0 ? pictures[0] : null;
            JSONObject video = item.optJSONObject("video");
            if (video != null) {
                article.duration = video.optInt("duration", 0);
                String videoId = str(video, "id");
                if (videoId != null) {
                    // The video id is recorded here for playable and stream; articles without a
                    // video object stay out of the map.
                    synchronized (VIDEO) { VIDEO.put(article.id, videoId); }
                }
            }
            result.items.add(article);
        }
        result.current = page;
        // end is set only for an empty page; total guesses one more page after a full one, e.g.
        // page 2 with 20 articles gives total 3.
        result.end = list.length() == 0;
        result.total = list.length() >= 20 ? page + 1 : page;
        return result;
    }

    /**
     * Sends the same request as articles but returns only the number of articles; a bare-array
     * payload counts as 0.
     */
    public static int count(String programId, int page) throws Exception {
        try {
            Object payload = get("/v3/teleshows/" + programId + "?page=" + page + "&limit=20");
            JSONArray list = payload instanceof JSONObject ? ((JSONObject) payload).optJSONArray("articles") : null;
            return list == null ? 0 : list.length();
        } catch (IOException e) {
            // get's messages begin with "HTTP " and the status, so any 4xx becomes an empty page
            // while other I/O errors propagate.
            if (String.valueOf(e.getMessage()).startsWith("HTTP 4")) return 0;
            throw e;
        }
    }

    /**
     * Probes all given pages at once, one thread per page, and reports for each whether it has any
     * articles.
     */
    private static boolean[] exist(final String programId, final int[] pages) throws Exception {
        final boolean[] result = new boolean[pages.length];
        final Throwable[] failed = new Throwable[1];
        Thread[] threads = new Thread[pages.length];
        for (int i = 0; i < threads.length; i++) {
            final int slot = i;
            threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(6);
                        result[slot] = count(programId, pages[slot]) > 0;
                    } catch (Throwable t) {
                        // Only one failure is kept; if several threads fail, which one is reported
                        // depends on timing.
                        failed[0] = t;
                    }
                }
            });
            threads[i].start();
        }
        // Waits for every thread before checking for failures, so all slots are filled when
        // returned.
        for (Thread thread : threads) thread.join();
        if (failed[0] != null) throw new Exception(String.valueOf(failed[0]));
        return result;
    }

    // Finds the last non-empty page: grows the bound exponentially, then narrows it with parallel probes
    public static int lastPage(String programId, int hint) {
        // Checks the in-memory cache first, then the value persisted per program in the "pages"
        // preferences.
        Integer cached = (Integer) LAST.get(programId);
        if (cached != null) return cached.intValue();
        try {
            // Number of pages probed in parallel per round.
            int probes = Compat.sdk() >= 11 ? 4 : 2;
            int low = Math.max(1, hint);
            int saved = 0;
            try { saved = CrashLog.ctx().getSharedPreferences("pages", 0).getInt(programId, 0); } catch (Throwable ignored) {}
            if (saved > 1) {
                // A saved answer is confirmed when page saved has articles and saved+1 has none;
                // if only saved still has articles, the search starts from it.
                boolean[] exists = exist(programId, new int[] { saved, saved + 1 });
                if (exists[0] && !exists[1]) {
                    LAST.put(programId, new Integer(saved));
                    return saved;
                }
                if (exists[0]) low = saved;
            }

            boolean[] exists = null;
            int[] page = null;
            int high = 0;
            while (high == 0) {
                // Gives up with -1 on quit or once the lower bound reaches 8192.
                if (quit || low >= 8192) return -1;
                page = new int[probes];
                // The shift is by i+1 bits, so with low 1 and four probes the pages are 2, 4, 8
                // and 16.
                for (int i = 0; i < probes; i++) page[i] = low << i + 1;
                exists = exist(programId, page);
                // splitAt counts the leading probes that have articles. If 2 and 4 do and 8 does
                // not, low becomes 4 and high 8; if all four do, low jumps to 16 and the bound
                // grows again.
                int splitAt = 0;
                while (splitAt < probes && exists[splitAt]) splitAt++;
                if (splitAt == probes) low = page[page.length - 1];
                else {
                    if (splitAt > 0) low = page[splitAt - 1];
                    high = page[splitAt];
                }
            }
            while (high - low > 1) {
                if (quit) return -1;
                int range = high - low;
                // Probes interior pages spaced evenly. Low 16 and high 32 with four probes checks
                // 19, 22, 25 and 28; low 4 and high 8 checks 5, 6 and 7, since only range-1 pages
                // lie between them.
                page = new int[Math.min(probes, range - 1)];
                for (int i = 0; i < page.length; i++) page[i] = low + range * (i + 1) / (page.length + 1);
                exists = exist(programId, page);
                int splitAt = 0;
                while (splitAt < exists.length && exists[splitAt]) splitAt++;
                // As in the first phase, low moves to the last probe with articles and high to the
                // first without; the loop ends when they are adjacent, leaving low as the answer.
                if (splitAt == exists.length) low = page[page.length - 1];
                else {
                    if (splitAt > 0) low = page[splitAt - 1];
                    high = page[splitAt];
                }
            }
            // Cached in memory and in preferences, so later calls and restarts skip the search.
            LAST.put(programId, new Integer(low));
            try { CrashLog.ctx().getSharedPreferences("pages", 0).edit().putInt(programId, low).commit(); } catch (Throwable ignored) {}
            return low;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * A program counts as playable when its first article page holds at least one article with a
     * recorded video id.
     */
    private static boolean playable(String programId) {
        synchronized (CHECKED) {
            Boolean cached = (Boolean) CHECKED.get(programId);
            if (cached != null) return cached.booleanValue();
        }
        boolean ok = false;
        try {
            Api2.Page page = articles(programId, 1);
            synchronized (VIDEO) {
                for (int i = 0; i < page.items.size() && !ok; i++) {
                    ok = VIDEO.containsKey(((Api2.Article) page.items.get(i)).id);
                }
            }
        } catch (IOException e) {
            // A 4xx marks the program unplayable and is cached; other errors count as playable
            // without caching, so the program is checked again next time.
            if (!String.valueOf(e.getMessage()).startsWith("HTTP 4")) return true;
        } catch (Throwable ignored) {
            return true;
        }
        synchronized (CHECKED) { CHECKED.put(programId, ok ? Boolean.TRUE : Boolean.FALSE); }
        return ok;
    }

    // Drops programs without playable videos, checking them on up to four threads
    private static void keepPlayable(final Api2.Page page) {
        final int count = page.items.size();
        if (count == 0) return;
        final boolean[] ok = new boolean[count];
        // Shared work counter: each thread takes the next index under its lock until count is
        // reached, so each program is checked exactly once.
        final int[] next = new int[1];
        Thread[] threads = new Thread[Math.min(4, count)];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try { android.os.Process.setThreadPriority(6); } catch (Throwable x) {}
                    while (true) {
                        int index;
                        synchronized (next) {
                            index = next[0];
                            next[0] = index + 1;
                        }
                        if (index >= count) return;
                        // Items are cast to Api2.Program, so the page must hold only programs, as
                        // programs builds it.
                        ok[index] = playable(((Api2.Program) page.items.get(index)).id);
                    }
                }
            });
            threads[i].start();
        }
        for (int i = 0; i < threads.length; i++) {
            // On interrupt the method returns and the page is left unfiltered.
            try { threads[i].join(); } catch (InterruptedException e) { return; }
        }
        ArrayList kept = new ArrayList();
        for (int i = 0; i < page.items.size(); i++) if (i >= count || ok[i]) kept.add(page.items.get(i));
        // If no program passed, the list is kept as it was instead of being emptied.
        if (!kept.isEmpty()) {
            page.items.clear();
            page.items.addAll(kept);
        }
    }

    /**
     * Resolves a stream URL for an article, appending each failure to diagnostics and returning
     * null when every source fails.
     */
    public static String stream(String articleId, StringBuilder diagnostics) {
        String videoId;
        // The video id cached by an earlier articles call is used if the article request gives no
        // URL.
        synchronized (VIDEO) { videoId = (String) VIDEO.get(articleId); }
        try {
            Object payload = get("/v3/articles/" + articleId);
            JSONObject article = payload instanceof JSONObject ? (JSONObject) payload : null;
            JSONObject video = article == null ? null : article.optJSONObject("video");
            if (video != null) {
                String domain = str(article, "video_domain");
                // url is tried before hd_url, each resolved against the article's video_domain.
                String[] names = new String[] { "url", "hd_url" };
                for (int i = 0; i < names.length; i++) {
                    String url = absolute(str(video, names[i]), domain);
                    if (url != null) return url;
                }
                // The video's own id is used only when no cached id exists.
                if (videoId == null) videoId = str(video, "id");
            }
        } catch (Throwable e) {
            diagnostics.append("article: ").append(e).append('\n');
        }
        if (videoId != null) {
            // Attempts 720p first, then 480p, then 1080p; the first response with a usable url
            // wins.
            String[] resolutions = new String[] { "720p", "480p", "1080p" };
            for (int i = 0; i < resolutions.length; i++) {
                try {
                    Object payload = get("/v3/videos/" + videoId + "?res=" + resolutions[i]);
                    if (payload instanceof JSONObject) {
                        String url = absolute(str((JSONObject) payload, "url"), null);
                        if (url != null) return url;
                    }
                } catch (Throwable e) {
                    diagnostics.append("videos ").append(resolutions[i]).append(": ").append(e).append('\n');
                }
            }
        }
        return null;
    }

    /**
     * A value starting with two slashes gets "https:" prepended; one starting with a single slash
     * gets the domain if that begins with http, else a fixed default host. Anything else must
     * already start with http or null is returned. The result passes through TeleshowApi.fixUrl.
     */
    private static String absolute(String value, String domain) {
        if (value == null) return null;
        if (value.startsWith("//")) value = "https:" + value;
        else if (value.startsWith("/")) value = (domain == null || !domain.startsWith("http") ? "https://wv.velvenia.tv" : domain) + value;
        return value.startsWith("http") ? TeleshowApi.fixUrl(value) : null;
    }

    /**
     * Accepts a bare array, or the first array found under the listed keys, checked in order.
     */
    private static JSONArray teleshowsList(Object payload) {
        if (payload instanceof JSONArray) return (JSONArray) payload;
        if (payload instanceof JSONObject) {
            JSONObject body = (JSONObject) payload;
            String[] keys = new String[] { "teleshows", "items", "data", "programs", "results" };
            for (int i = 0; i < keys.length; i++) {
                JSONArray value = body.optJSONArray(keys[i]);
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * Same lookup as teleshowsList, with section-oriented keys.
     */
    private static JSONArray sections(Object payload) {
        if (payload instanceof JSONArray) return (JSONArray) payload;
        if (payload instanceof JSONObject) {
            JSONObject body = (JSONObject) payload;
            String[] keys = new String[] { "sections", "blocks", "data", "items", "elements" };
            for (int i = 0; i < keys.length; i++) {
                JSONArray value = body.optJSONArray(keys[i]);
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * Adds a program only when it has an id and a name from title, teleshow_title or name, in that
     * order; a null show or an id already in seen is ignored.
     */
    private static void add(Api2.Page page, HashMap seen, JSONObject show) {
        if (show == null) return;
        String id = str(show, "id");
        String name = str(show, "title");
        if (name == null) name = str(show, "teleshow_title");
        if (name == null) name = str(show, "name");
        if (id == null || name == null || seen.containsKey(id)) return;
        seen.put(id, id);
        Api2.Program program = new Api2.Program();
        program.id = id;
        program.name = name;
        program.imgs = imgs(show);
        page.items.add(program);
    }

    /**
     * Image may be a string or an object with url, else src. Absolute values go to Api2.pics.
     * Relative paths get two size segments replaced by 578x324, and each of two hosts gets the
     * normalized path and then the original one, e.g. /p/1182x666/a.jpg yields four URLs and
     * /p/a.jpg two.
     */
    private static String[] imgs(JSONObject item) {
        Object raw = item.opt("image");
        if (raw instanceof JSONObject) {
            JSONObject image = (JSONObject) raw;
            raw = image.opt("url") != null ? image.opt("url") : image.opt("src");
        }
        if (raw == null || item.isNull("image") || String.valueOf(raw).length() == 0) return new String[0];
        String path = String.valueOf(raw).trim();
        if (path.startsWith("http")) return Api2.pics(new String[] { path });
        if (!path.startsWith("/")) path = "/" + path;
        String normalized = path.replace("/1182x666/", "/578x324/").replace("/636x358/", "/578x324/");
        String[] hosts = new String[] { BASE + "/v3", "https://velvenia.tv/v3" };
        ArrayList out = new ArrayList();
        for (int i = 0; i < hosts.length; i++) {
            out.add(hosts[i] + normalized);
            if (!normalized.equals(path)) out.add(hosts[i] + path);
        }
        return (String[]) out.toArray(new String[out.size()]);
    }

    /**
     * Returns a scalar field as text, or null for a missing key, JSON null, a nested object or
     * array, or empty text; a number 42 becomes "42".
     */
    private static String str(JSONObject json, String name) {
        if (json == null || json.isNull(name)) return null;
        Object value = json.opt(name);
        if (value instanceof JSONObject || value instanceof JSONArray) return null;
        String result = String.valueOf(value);
        return result.length() == 0 ? null : result;
    }

    /**
     * Decodes the body as UTF-8 and drops a leading byte-order mark before parsing.
     */
    private static String text(NetFix.Result response) throws Exception {
        String text = new String(response.body, "UTF-8");
        return text.length() > 0 && text.charAt(0) == '\uFEFF' ? text.substring(1) : text;
    }

    /**
     * Replaces line breaks with spaces and cuts to 160 characters, so bodies fit in one-line
     * messages.
     */
    private static String clip(String value) {
        value = value.replace('\n', ' ').replace('\r', ' ');
        return value.length() > 160 ? value.substring(0, 160) : value;
    }

    /**
     * Arrays show their length, up to eight elements at the top level and only the first deeper;
     * objects list every key, with scalars cut to 14 characters. Past depth 3, containers become
     * "[]" or "{..}". For example, [{"id":1}] renders as "[1x {id:1}]".
     */
    static String skeleton(Object value, int depth) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array.length() == 0 || depth > 3) return "[]";
            StringBuffer out = new StringBuffer("[" + array.length() + "x ");
            int limit = depth == 0 ? Math.min(array.length(), 8) : 1;
            for (int i = 0; i < limit; i++) {
                out.append(skeleton(array.opt(i), depth + 1));
                if (i + 1 < limit) out.append(" | ");
            }
            return out.append("]").toString();
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (depth > 3) return "{..}";
            StringBuffer out = new StringBuffer("{");
            for (Iterator i = object.keys(); i.hasNext(); ) {
                String key = (String) i.next();
                Object child = object.opt(key);
                out.append(key).append(':');
                if (child instanceof JSONObject || child instanceof JSONArray) out.append(skeleton(child, depth + 1));
                else {
                    String text = String.valueOf(child);
                    if (text.length() > 14) text = text.substring(0, 14);
                    out.append(text);
                }
                if (i.hasNext()) out.append(", ");
            }
            return out.append("}").toString();
        }
        return String.valueOf(value);
    }

    /**
     * Returns null when there is no context or the lookup throws; load and save then do nothing.
     */
    private static SharedPreferences prefs() {
        try { return CrashLog.ctx() == null ? null : CrashLog.ctx().getSharedPreferences(PREF, 0); } catch (Throwable x) { return null; }
    }

    /**
     * Reads token, installation id and expiry once; if preferences are unavailable, sLoaded stays
     * false and the next call tries again. An unparsable expiry becomes 0, which makes ensure
     * register.
     */
    private static synchronized void load() {
        if (sLoaded) return;
        SharedPreferences store = prefs();
        if (store != null) {
            sToken = store.getString("user.access_token", "");
            sGuid = store.getString("user.guid", "");
            try { sExpires = Long.parseLong(store.getString("user._expires_at", "0")); } catch (Exception e) { sExpires = 0L; }
            sLoaded = true;
        }
    }

    /**
     * Stores the expiry as a decimal string, matching load's parse; commit writes synchronously.
     */
    private static void save() {
        SharedPreferences store = prefs();
        if (store != null) store.edit()
                .putString("user.access_token", sToken)
                .putString("user.guid", sGuid)
                .putString("user._expires_at", String.valueOf(sExpires))
                .commit();
    }

    /**
     * Maps program id to the last non-empty page found by lastPage; it lives in memory only, and
     * Hashtable synchronizes each access.
     */
    private static final Hashtable LAST = new Hashtable();
}
