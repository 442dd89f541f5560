/*
 * Starts an HTTP server on a free loopback port before each test and stops it after. The server
 * returns a five-entry master playlist for any path ending in master.m3u8 and a one-segment media
 * playlist for every other path. The tests fetch through TeleshowApi.variants and check the levels
 * it assigns and which variant pick chooses for a wanted level.
 */
package com.velvenia.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Quality levels of an episode's master playlist (job 15), fetched over loopback HTTP. */
@RunWith(RobolectricTestRunner.class)
public class TeleshowApiTest {
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String path = x.getRequestURI().getPath();
                String body = path.endsWith("master.m3u8")
                        ? "#EXTM3U\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=416x234\nv234.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x700\nv700.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nv720.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nv360.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=3300000\nhigh.m3u8\n"
                        : "#EXTM3U\n#EXTINF:4.0,\n0.ts\n#EXT-X-ENDLIST\n";
                byte[] b = body.getBytes("UTF-8");
                // Passing the byte length sends a Content-Length header, and close ends the
                // exchange.
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            }
        });
        server.start();
        // Variant URLs are resolved against this base, and the test strips it to compare relative
        // names such as v360.m3u8.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/e/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void oneVariantPerNearestLevelAndPickTakesTheNearest() throws Exception {
        List<TeleshowApi.Variant> vs = TeleshowApi.variants(base + "master.m3u8");
        // 234 -> 180p; 360 -> 360p; 720 beats 700 for 720p; no height: 3300000 / 3000 -> 1080p.
        List<String> got = new ArrayList<String>();
        for (TeleshowApi.Variant v : vs) got.add(v.level + " " + v.url.substring(base.length()));
        assertEquals("[0 v234.m3u8, 1 v360.m3u8, 3 v720.m3u8, 4 high.m3u8]", got.toString());
        // Level 3 is present, so pick returns it exactly.
        assertEquals(3, TeleshowApi.pick(vs, 3).level);
        // 480p is missing: 360p is 120 away, 720p 240.
        assertEquals(1, TeleshowApi.pick(vs, 2).level);
        // An empty list gives null, not an exception.
        assertNull(TeleshowApi.pick(new ArrayList<TeleshowApi.Variant>(), 2));
    }

    @Test
    public void mediaPlaylistIsItsOwnOnlyVariant() throws Exception {
        // media.m3u8 gets the response without stream entries, so the playlist URL itself comes
        // back as the single variant, and pick returns it for level 0.
        List<TeleshowApi.Variant> vs = TeleshowApi.variants(base + "media.m3u8");
        assertEquals(1, vs.size());
        assertEquals(base + "media.m3u8", TeleshowApi.pick(vs, 0).url);
    }
}
