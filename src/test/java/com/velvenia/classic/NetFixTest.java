package com.velvenia.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.velvenia.stubs.DnsStandIn;
import com.velvenia.stubs.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * The own network stack through NetFix as the app calls it, against the stand-in (and, where a
 * server must misbehave or carry another name, NetKit's small TLS server).
 */
@RunWith(RobolectricTestRunner.class)
public class NetFixTest {
    @Before
    public void up() {
        StandIn.ensure();
        NetFix.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Resets the process-wide switches the tests change. -1 makes Compat.sdk() read the real level
     * again, and the proxy properties set by proxyTunnelsOwnTls would otherwise stay in force for
     * later tests.
     */
    @After
    public void down() {
        NetKit.sdk(-1);
        NetGate.netBack();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void oldDeviceFetchesThroughOwnTls() throws Exception {
        NetKit.sdk(19);
        NetFix.Result r = NetFix.fetch(Epg.URL);
        assertEquals(200, r.status);
        // Checking the body's first bytes means a 200 that carries the wrong content still fails
        // the test.
        assertTrue(new String(r.body, "UTF-8").startsWith("[{\"start_date_unix\":"));
        assertEquals("", NetGate.lastNet()); // the first stack, the own one, answered
    }

    /**
     * Each phase drops exactly the requests the first-tried stack sends, told apart by their
     * Connection header, so the answer can only come from the other stack. That gives at least one
     * dropped and one answered request per phase, hence the count of four or more.
     */
    @Test
    public void failedStackRetriedOnTheOther() throws Exception {
        NetKit.Server srv = new NetKit.Server("localhost");
        srv.answer(NetKit.reply("HTTP/1.1 200 OK\r\nContent-Length: 2", "ok".getBytes()));
        String url = "https://localhost:" + srv.port() + "/x";
        try {
            NetKit.sdk(19); // own TLS first; its requests (keep-alive) are dropped
            srv.drop = "Connection: keep-alive";
            assertEquals("ok", NetFix.get(url, "UTF-8"));
            // NetGate is reset between the phases, as down() does between tests, so both phases
            // start from the same gate state.
            NetGate.netBack();
            NetKit.sdk(35); // the platform's first; its requests (close) are dropped
            srv.drop = "Connection: close";
            assertEquals("ok", NetFix.get(url, "UTF-8"));
            assertTrue(srv.requests.size() >= 4);
        } finally {
            srv.close();
        }
    }

    /**
     * Both stacks receive a 302 with a relative Location, which must be resolved against the
     * request's origin; r.url reports the final address.
     */
    @Test
    public void redirectsFollowed() throws Exception {
        NetKit.Server srv = new NetKit.Server("localhost");
        String base = "https://localhost:" + srv.port();
        try {
            for (int level : new int[] {19, 35}) {
                NetKit.sdk(level);
                // answer() is called again on each pass because, once the 302 has been used, the
                // 200 is the last reply and would otherwise repeat.
                srv.answer(NetKit.reply("HTTP/1.1 302 Found\r\nLocation: /b?n=1\r\nContent-Length: 0", new byte[0]),
                        NetKit.reply("HTTP/1.1 200 OK\r\nContent-Length: 4", "done".getBytes()));
                NetFix.Result r = NetFix.fetch(base + "/a");
                assertEquals(base + "/b?n=1", r.url);
                assertEquals("done", new String(r.body, "UTF-8"));
            }
            // A lone reply repeats for every request, so this 301 chain never ends and the
            // redirect limit must trip with exactly this message.
            srv.answer(NetKit.reply("HTTP/1.1 301 Moved\r\nLocation: /again\r\nContent-Length: 0", new byte[0]));
            try {
                NetFix.fetch(base + "/a");
                fail("endless redirects followed");
            } catch (IOException e) {
                assertEquals("Too many redirects", e.getMessage());
            }
        } finally {
            srv.close();
        }
    }

    @Test
    public void nameUnknownToSystemResolvedByOwnDns() throws Exception {
        // Not in the JVM's hosts file: the system lookup fails and Dns asks net.dns1, which
        // DnsStandIn sets to 127.0.0.1 where it answers, before each test.
        String name = "dns.velvenia.tv";
        NetKit.Server srv = new NetKit.Server(name);
        srv.answer(NetKit.reply("HTTP/1.1 200 OK\r\nContent-Length: 5", "found".getBytes()));
        Context app = RuntimeEnvironment.getApplication();
        // CrashLog's static context is set to the application for this test only and is put back
        // in finally, so later tests see the previous value.
        Object ctx = ReflectionHelpers.getStaticField(CrashLog.class, "sCtx");
        ReflectionHelpers.setStaticField(CrashLog.class, "sCtx", app);
        try {
            NetKit.sdk(19);
            assertEquals("found", NetFix.get("https://" + name + ":" + srv.port() + "/", "UTF-8"));
            assertEquals("127.0.0.1", app.getSharedPreferences("dns", 0).getString(name, null));
            // == rather than equals: both calls must return the very same object.
            assertTrue(Dns.all(name) == Dns.all(name)); // the answer is kept
        } finally {
            ReflectionHelpers.setStaticField(CrashLog.class, "sCtx", ctx);
            srv.close();
        }
    }

    @Test
    public void slowLookupHoldsUpNoOtherHost() throws Exception {
        // the device's resolver answers after 1.5 s
        final DatagramSocket slow = new DatagramSocket(53, InetAddress.getByName("127.0.0.2"));
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] b = new byte[512];
                    DatagramPacket q = new DatagramPacket(b, b.length);
                    slow.receive(q);
                    Thread.sleep(1500);
                    byte[] r = DnsStandIn.answer(b, q.getLength());
                    slow.send(new DatagramPacket(r, r.length, q.getSocketAddress()));
                } catch (Exception e) {
                }
            }
        }).start();
        ShadowSystemProperties.override("net.dns1", "127.0.0.2");
        Thread lookup = new Thread(new Runnable() {
            public void run() {
                try {
                    Dns.all("slow.velvenia.tv");
                } catch (IOException e) {
                }
            }
        });
        try {
            lookup.start();
            // The 300 ms pause lets the slow lookup send its query before the timed lookup starts.
            Thread.sleep(300);
            long t = System.currentTimeMillis();
            Dns.all("api.velvenia.tv");
            assertTrue(System.currentTimeMillis() - t < 800);
            lookup.join();
        } finally {
            slow.close();
        }
    }

    /**
     * A one-connection HTTPS proxy. It records the request line, connects to the host:port named
     * in CONNECT, answers 200 and then relays both ways. The test expects exactly one CONNECT to
     * port 443, and an empty NetGate.lastNet().
     */
    @Test
    public void proxyTunnelsOwnTls() throws Exception {
        final ServerSocket proxy = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Socket in = proxy.accept();
                    String head = NetKit.head(in.getInputStream());
                    asked.add(head.substring(0, head.indexOf("\r\n")));
                    // For "CONNECT host:port HTTP/1.1", the second space-separated token split on
                    // ':' gives the host and the port. Any IOException is added to asked, so the
                    // assertion shows it.
                    String[] target = head.split(" ")[1].split(":");
                    Socket out = new Socket(target[0], Integer.parseInt(target[1]));
                    in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    pipe(out.getInputStream(), in.getOutputStream());
                    pipe(in.getInputStream(), out.getOutputStream());
                } catch (IOException e) {
                    asked.add(String.valueOf(e));
                }
            }
        });
        t.setDaemon(true);
        t.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            NetKit.sdk(19);
            assertEquals(200, NetFix.fetch(Epg.URL).status);
            assertEquals("[CONNECT api.velvenia.tv:443 HTTP/1.1]", asked.toString());
            assertEquals("", NetGate.lastNet());
        } finally {
            proxy.close();
        }
    }

    /**
     * At level 19, StreamProxy.maybe turns the playlist URL into a loopback URL carrying the
     * original in the u parameter. Every segment line of the rewritten playlist must use the same
     * prefix followed by its percent-encoded https address. The third-last segment is then fetched
     * through the proxy and must be MPEG-TS: a whole number of 188-byte packets starting with sync
     * byte 0x47.
     */
    @Test
    public void streamProxyRewritesPlaylistAndServesSegments() throws Exception {
        NetKit.sdk(19); // https below 21 needs the proxy
        String wrapped = StreamProxy.maybe(RainTVActivity.STREAM_LOW_M3U8);
        String prefix = wrapped.substring(0, wrapped.indexOf("?u=") + 3);
        assertTrue(prefix, prefix.matches("http://127\\.0\\.0\\.1:\\d+/p\\?u="));
        List<String> segs = new ArrayList<String>();
        for (String line : new String(local(wrapped), "UTF-8").split("\n")) {
            if (line.length() > 0 && line.charAt(0) != '#') segs.add(line);
        }
        for (String seg : segs) {
            assertTrue(seg, seg.startsWith(prefix + "https%3A%2F%2Fwl.velvenia.tv%2Ftranscode%2Fses_360p%2F"));
        }
        byte[] ts = local(segs.get(segs.size() - 3)); // one that Prefetch fetches ahead of a live list
        assertTrue(ts.length > 0 && ts.length % 188 == 0 && ts[0] == 0x47);
    }

    /**
     * Proxy.NO_PROXY keeps any system proxy setting away from loopback fetches. Reading stops once
     * read() returns zero or less, and the connection is always disconnected.
     */
    private static byte[] local(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        try {
            assertEquals(200, c.getResponseCode());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) o.write(b, 0, n);
            return o.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Copies on a daemon thread until end of stream or an error, flushing each chunk so tunnelled
     * TLS records are forwarded at once. Two pipes, one per direction, make the tunnel full
     * duplex.
     */
    private static void pipe(final InputStream in, final OutputStream out) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] b = new byte[8192];
                try {
                    for (int n; (n = in.read(b)) > 0;) {
                        out.write(b, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // either side closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
