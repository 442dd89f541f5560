/*
 * Runs the catalogue, episode list, thumbnail loader, V3 client and pager rules against the
 * StandIn server, and holds the static helpers that PlayerTest also imports. The helpers read
 * private fields by reflection, step the main looper in 100 ms slices with short real sleeps so
 * background loads can finish, and wait on a screen's overlay and paging flags before asserting.
 * Tests switch the server into failure or revoke modes with StandIn.ctl; the @After hook sets it
 * back to ok, so a test that stops midway does not leave the next one failing.
 */
package com.velvenia.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvenia.stubs.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The shows part against the stand-in (jobs 13, 14, 19): the catalogue from the live screen's
 * Teleshows button, the episode list, thumbnails, and the rules they rest on (V3's token, the last
 * page, the pager's chips). Each screen is built from the intent the previous one started.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowsTest {

    @After
    public void serverBack() throws Exception {
        StandIn.ctl("ok");
    }

    /**
     * Advances the main looper 100 ms at a time and sleeps 30 ms of real time between steps so
     * network threads get to run; ms is rounded up to whole steps, e.g. idle(50) is one step and
     * idle(600) is six, about 180 ms of wall time.
     */
    static void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
    }

    /** A field of o (or a static one of the class o), looked up through the superclasses. */
    static Object field(Object o, String name) throws Exception {
        // A Class argument starts the walk at that class and serves as the ignored receiver for
        // static fields; the loop climbs superclasses up to Object, where a missing name is
        // rethrown.
        for (Class k = o instanceof Class ? (Class) o : o.getClass(); ; k = k.getSuperclass()) {
            try {
                java.lang.reflect.Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (k == Object.class) throw e;
            }
        }
    }

    /** Waits until the screen's page load is over. */
    static void loaded(Activity a) throws Exception {
        View overlay = (View) field(a, "overlay");
        // Both the overlay and the paging flag must be clear; after 400 rounds (40 s of looper
        // time) it returns without failing.
        for (int i = 0; i < 400 && (overlay.getVisibility() == View.VISIBLE || (Boolean) field(a, "paging")); i++) idle(100);
    }

    /** The next activity started for c, as the host starts it (other requests such as the permission one are not screens). */
    static Intent next(Activity from, Class<?> c) throws Exception {
        // Each poll pops one started intent: on null it idles and tries again, while intents for
        // other screens or with no component are dropped; 300 polls in all, dropped ones included,
        // before the error.
        for (int i = 0; i < 300; i++) {
            Intent it = shadowOf(from).getNextStartedActivity();
            if (it == null) idle(100);
            else if (it.getComponent() != null && it.getComponent().getClassName().equals(c.getName())) return it;
        }
        throw new AssertionError(c.getSimpleName() + " not started");
    }

    static String names(Activity a) throws Exception {
        StringBuilder b = new StringBuilder();
        // Items are either Api2.Program, named by name, or Api2.Article, named by title; each name
        // ends with ", ", so an empty list gives an empty string.
        for (Object o : (List) field(a, "items")) b.append(o instanceof Api2.Program ? ((Api2.Program) o).name : ((Api2.Article) o).title).append(", ");
        return b.toString();
    }

    static String chips(Activity a) throws Exception {
        ViewGroup g = (ViewGroup) field(field(a, "bar"), "chips");
        StringBuilder b = new StringBuilder();
        // Labels are joined by single spaces, e.g. "1 2 3 4 … 7", where the ellipsis chip stands
        // for skipped pages.
        for (int i = 0; i < g.getChildCount(); i++) b.append(i > 0 ? " " : "").append(((TextView) g.getChildAt(i)).getText());
        return b.toString();
    }

    static void chip(Activity a, String label) throws Exception {
        ViewGroup g = (ViewGroup) field(field(a, "bar"), "chips");
        for (int i = 0; i < g.getChildCount(); i++) {
            // Only the first chip whose label matches exactly is clicked.
            if (((TextView) g.getChildAt(i)).getText().toString().equals(label)) { g.getChildAt(i).performClick(); return; }
        }
        throw new AssertionError("no chip " + label + " in " + chips(a));
    }

    static ListView list(Activity a) throws Exception {
        return (ListView) field(a, "list");
    }

    /** Cell col of list row r, bound as the list binds it. */
    static TeleRow cell(Activity a, int r, int col) throws Exception {
        ListView l = list(a);
        // getView gets no recycled view, so a fresh group is built and bound for row r; rows holds
        // one cell per column.
        return ((TeleRow.Group) l.getAdapter().getView(r, null, l)).rows[col];
    }

    static String text(Object row, String view) throws Exception {
        return ((TextView) field(row, view)).getText().toString();
    }

    @Test
    public void fromTheLiveScreenThroughTheCatalogueToAnEpisode() throws Exception {
        StandIn.ensure();
        // The catalogue is reached through btn_pult and then btn_teleshow on the live screen, and
        // is built from the intent that click started.
        RainTVActivity live = Robolectric.buildActivity(RainTVActivity.class).setup().get();
        live.findViewById(R.id.btn_pult).performClick();
        live.findViewById(R.id.btn_teleshow).performClick();
        TeleshowActivity cat = Robolectric.buildActivity(TeleshowActivity.class, next(live, TeleshowActivity.class)).setup().get();
        loaded(cat);
        // First page of 20 shows; the one without videos (Press Notes) is left out.
        assertTrue(names(cat), names(cat).startsWith("Evening Brief, Talk Room, Culture Desk, "));
        assertFalse(names(cat).contains("Press Notes"));
        assertEquals("1 2", chips(cat));
        // Thumbnails of the laid-out rows come from the stand-in.
        TeleRow first = ((TeleRow.Group) list(cat).getChildAt(0)).rows[0];
        // A thumbnail's state is 0 while it loads and 1 once its bitmap is set; up to 30 s is
        // allowed.
        for (int i = 0; i < 300 && (Integer) field(first, "state") == 0; i++) idle(100);
        assertEquals(1, field(first, "state"));
        assertTrue(((ImageView) field(first, "img")).getDrawable() instanceof BitmapDrawable);
        // Page 2, with the loading overlay up while it is fetched (V3's lock holds the fetch back).
        synchronized (V3.class) {
            chip(cat, "2");
            assertEquals(View.VISIBLE, ((View) field(cat, "overlay")).getVisibility());
        }
        loaded(cat);
        assertEquals("Health Talk, Tech Review, Open Studio, Travel Diary, ", names(cat));
        chip(cat, "1");
        loaded(cat);

        // Row 1, column 0 of the one-column list is Talk Room, whose id 102 and name are passed on
        // to the episode list.
        cell(cat, 1, 0).performClick();
        Intent show = next(cat, ReleasesActivity.class);
        assertEquals("102", show.getStringExtra("id"));
        assertEquals("Talk Room", show.getStringExtra("name"));
        ReleasesActivity rel = Robolectric.buildActivity(ReleasesActivity.class, show).setup().get();
        loaded(rel);
        // At the default screen size the episode list has one column; the landscape xlarge test
        // gets two.
        assertEquals(1, ((TeleRow.Group) list(rel).getAdapter().getView(0, null, list(rel))).cols);
        TeleRow ep = cell(rel, 0, 0);
        assertEquals("Talk Room #130", text(ep, "title"));
        assertEquals("15:00", text(ep, "dur"));
        // The top line is a time then a date, in the form HH:MM:SS. DD.MM.20YY.
        assertTrue(text(ep, "top"), text(ep, "top").matches("\\d\\d:\\d\\d:\\d\\d\\. \\d\\d\\.\\d\\d\\.20\\d\\d"));
        ep.performClick();
        Intent play = next(rel, TeleshowPlayerActivity.class);
        assertEquals("https://wv.velvenia.tv/vod/602130/master.m3u8", play.getStringExtra("url"));
        assertEquals("Talk Room #130", play.getStringExtra("title"));
    }

    /** NATIVE graphics: the host then reports the window visible, as a device does, which the 5 s watcher asks. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void catalogueErrorViewRetryAndWatcher() throws Exception {
        StandIn.ensure();
        // Only requests to the API host fail; the error view shows and the list stays empty until
        // the retry button, found by its translated text, is clicked with the server back.
        StandIn.ctl("fail?host=api.velvenia.tv");
        TeleshowActivity cat = Robolectric.buildActivity(TeleshowActivity.class).setup().get();
        loaded(cat);
        View error = (View) field(cat, "errorView");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("", names(cat));
        StandIn.ctl("ok");
        find(error, Tr.t("Повторить")).performClick();
        loaded(cat);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(names(cat).startsWith("Evening Brief, "));

        // Again, now with no tap: the watcher loads the failed page once the server answers.
        StandIn.ctl("fail?host=api.velvenia.tv");
        cat = Robolectric.buildActivity(TeleshowActivity.class).setup().get();
        loaded(cat);
        assertEquals(View.VISIBLE, ((View) field(cat, "errorView")).getVisibility());
        StandIn.ctl("ok");
        // No click this time: the loop waits up to 30 s for the watcher's reload.
        for (int i = 0; i < 300 && names(cat).length() == 0; i++) idle(100);
        assertTrue(names(cat), names(cat).startsWith("Evening Brief, "));
        assertEquals(View.GONE, ((View) field(cat, "errorView")).getVisibility());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void episodesInTwoColumnsWithPagesLastPageGoToPageAndCache() throws Exception {
        StandIn.ensure();
        Intent show = new Intent(RuntimeEnvironment.getApplication(), ReleasesActivity.class)
                .putExtra("id", "102").putExtra("name", "Talk Room");
        ReleasesActivity rel = Robolectric.buildActivity(ReleasesActivity.class, show).setup().get();
        loaded(rel);
        // On the w1280dp landscape screen each list row holds two episodes, so row 0 is #130 and
        // #129.
        assertEquals(2, ((TeleRow.Group) list(rel).getAdapter().getView(0, null, list(rel))).cols);
        assertEquals("Talk Room #129", text(cell(rel, 0, 1), "title"));
        // A full page says "one more"; the last-page probe then finds all 7 pages (130 episodes).
        for (int i = 0; i < 300 && (Boolean) field(rel, "probing"); i++) idle(100);
        assertEquals("1 2 3 4 … 7", chips(rel));

        // The … chip asks for a page number in a dialog; page 6 covers the 101st to 120th episodes
        // from the newest, so it starts at #130 − 100 = #30.
        chip(rel, "…");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        find(ask.getWindow().getDecorView(), EditText.class).setText("6");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loaded(rel);
        assertEquals(6, field(rel, "cur"));
        assertTrue(names(rel).startsWith("Talk Room #30, "));

        // Page 1 again comes from the page cache: the server is not asked.
        StandIn.ctl("fail?host=api.velvenia.tv");
        chip(rel, "1");
        loaded(rel);
        assertTrue(names(rel).startsWith("Talk Room #130, "));
        assertEquals(View.GONE, ((View) field(rel, "errorView")).getVisibility());
        StandIn.ctl("ok");

        // A key pick of list row 1 opens that row's (first) episode.
        list(rel).performItemClick(list(rel).getAdapter().getView(1, null, list(rel)), 1, 1);
        assertEquals("Talk Room #128", next(rel, TeleshowPlayerActivity.class).getStringExtra("title"));
    }

    @Test
    public void episodeWithoutVideoGetsItsMessage() throws Exception {
        StandIn.ensure();
        Intent show = new Intent(RuntimeEnvironment.getApplication(), ReleasesActivity.class)
                .putExtra("id", "106").putExtra("name", "Press Notes");
        ReleasesActivity rel = Robolectric.buildActivity(ReleasesActivity.class, show).setup().get();
        loaded(rel);
        // Press Notes has an episode without video; clicking it shows a translated message dialog,
        // waited for up to 40 s, and starts no player.
        cell(rel, 0, 0).performClick();
        for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() == null; i++) idle(100);
        assertEquals(Tr.t("Видео этого выпуска недоступно."),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(rel).getNextStartedActivity());
    }

    /** A platform that cannot decode WebP (as before Android 4.0); every other picture it decodes. */
    @Implements(BitmapFactory.class)
    public static class NoWebpPlatform extends ShadowBitmapFactory {
        /**
         * Matches the WebP tag that a RIFF container puts at bytes 8 to 11; anything under 13
         * bytes counts as not WebP.
         */
        static boolean webp(byte[] b) {
            return b.length > 12 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P';
        }

        @Implementation
        protected static Bitmap decodeByteArray(byte[] b, int off, int len, BitmapFactory.Options o) {
            // Returning null for WebP leaves the caller to use its own decoder; every other
            // picture goes through the normal shadow decoding.
            return webp(b) ? null : ShadowBitmapFactory.decodeByteArray(b, off, len, o);
        }

        @Implementation
        protected static Bitmap decodeByteArray(byte[] b, int off, int len) {
            return webp(b) ? null : ShadowBitmapFactory.decodeByteArray(b, off, len);
        }
    }

    @Test
    @Config(shadows = NoWebpPlatform.class)
    public void webpThumbnailThroughThePureJavaDecoder() throws Exception {
        StandIn.ensure();
        // The row is filled directly with one WebP thumbnail URL, so the loader is exercised
        // without any screen.
        TeleRow row = new TeleRow(RuntimeEnvironment.getApplication(), 1);
        row.set(null, "Culture Desk", null, null, null, new String[] { "https://api.velvenia.tv/v3/images/578x324/bars.webp" });
        for (int i = 0; i < 300 && (Integer) field(row, "state") == 0; i++) idle(100);
        assertEquals(1, field(row, "state"));
        Bitmap b = ((BitmapDrawable) ((ImageView) field(row, "img")).getDrawable()).getBitmap();
        // Colour bars: the decoded pixels differ from left to right.
        assertEquals(0xff, b.getPixel(2, 2) >>> 24);
        assertNotEquals(b.getPixel(2, 2), b.getPixel(b.getWidth() - 3, 2));
    }

    @Test
    public void v3RegistersAndRegistersAgainAfterA401() throws Exception {
        StandIn.ensure();
        // The server is revoked before each call; both calls still return 8 articles, and the
        // token V3 keeps in sToken changes between them, so V3 registered afresh after its old
        // token was refused.
        StandIn.ctl("revoke");
        assertEquals(8, V3.articles("111", 1).items.size());
        String token = (String) field(V3.class, "sToken");
        assertTrue(token.length() > 0);
        StandIn.ctl("revoke");
        assertEquals(8, V3.articles("111", 1).items.size());
        assertNotEquals(token, field(V3.class, "sToken"));
    }

    @Test
    public void pagingRules() throws Exception {
        StandIn.ensure();
        // The last non-empty page: 75 episodes give 4 pages of 20, 8 episodes one.
        assertEquals(4, V3.lastPage("101", 1));
        assertEquals(1, V3.lastPage("111", 1));
        // Chips: first, last, cur +- window; a single skipped page shows as its number, more as 0 ("…").
        assertArrayEquals(new int[] { 1, 0, 7, 8, 9, 10, 11, 12, 13, 0, 20 }, PagerBar.layout(20, 10, 3));
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 20 }, PagerBar.layout(20, 6, 3));
        assertArrayEquals(new int[] { 1, 2, 3 }, PagerBar.layout(3, 9, 3));
    }

    static View find(View v, String text) {
        // Depth-first search; the text must match exactly, and null comes back when no view
        // matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    static <T> T find(View v, Class<T> c) {
        // v itself is checked first, then its children depth-first; the first match is returned,
        // or null if none.
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), c);
                if (r != null) return r;
            }
        }
        return null;
    }
}
