/*
 * Exercises the TLS HTTP clients against NetKit.Server, a server on localhost that hands out
 * queued replies in order and records its connection count, SNI names and request texts. Each test
 * queues replies with answer, then makes requests in the same order. TlsKeep reuses pooled
 * connections and can stream a body into the sink set on TlsKeep.SINK, while TlsLite.get makes a
 * single request. down resets TlsKeep before closing the server, so the next test starts without a
 * pooled connection.
 */
package com.velvenia.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The own TLS 1.3 client's HTTP: bodies, the connection pool, SNI, and TlsLite.get. */
@RunWith(RobolectricTestRunner.class)
public class TlsTest {
    private NetKit.Server srv;

    @Before
    public void up() throws Exception {
        srv = new NetKit.Server("localhost");
    }

    @After
    public void down() throws Exception {
        TlsKeep.reset();
        srv.close();
    }

    @Test
    public void pooledConnectionCarriesEveryBodyKind() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream z = new GZIPOutputStream(gz);
        z.write("squeezed text".getBytes("UTF-8"));
        z.close();
        // The gzip bytes are split into a 5-byte chunk and the rest. If g were 33 bytes, the
        // second size line would read 1c;ext=1, so the reader must parse hex sizes and skip chunk
        // extensions.
        byte[] g = gz.toByteArray();
        ByteArrayOutputStream chunked = new ByteArrayOutputStream();
        chunked.write(("5\r\n").getBytes());
        chunked.write(g, 0, 5);
        chunked.write((String.format("\r\n%x;ext=1\r\n", g.length - 5)).getBytes());
        chunked.write(g, 5, g.length - 5);
        chunked.write("\r\n0\r\n\r\n".getBytes());
        srv.answer(NetKit.reply("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Encoding: gzip",
                chunked.toByteArray()),
                NetKit.reply("HTTP/1.1 200 OK\r\nContent-Length: 5", "plain".getBytes()),
                NetKit.reply("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked", "3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n".getBytes()));

        assertEquals("squeezed text", new String(TlsKeep.get("localhost", srv.port(), "/a", 5000, null).body, "UTF-8"));
        assertEquals("plain", new String(TlsKeep.get("localhost", srv.port(), "/b", 5000, null).body, "UTF-8"));
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // While a sink is set, TlsKeep.get writes the body there and returns an empty body; the
        // finally clears the sink even when the request throws.
        TlsKeep.SINK.set(sink);
        TlsLite.Resp r;
        try {
            r = TlsKeep.get("localhost", srv.port(), "/c", 5000, null);
        } finally {
            TlsKeep.SINK.set(null);
        }
        assertEquals(0, r.body.length);
        assertEquals("abcde", sink.toString("UTF-8"));

        // All three replies came over one connection with a single SNI name, so the pool reused
        // that connection.
        assertEquals(1, srv.connections);
        assertEquals("[localhost]", srv.sni.toString());
        assertTrue(srv.requests.get(0).startsWith("GET /a HTTP/1.1\r\nHost: localhost:" + srv.port() + "\r\n"));
    }

    @Test
    public void pooledConnectionLostMidBodyIsNotRetriedIntoTheSink() throws Exception {
        // The second reply declares 10 bytes but sends 4. A retry on a new connection would append
        // "whole body" after "part" in the sink, which the final assertion rules out.
        srv.answer(NetKit.reply("HTTP/1.1 200 OK\r\nContent-Length: 5", "first".getBytes()),
                NetKit.reply("HTTP/1.1 200 OK\r\nContent-Length: 10", "part".getBytes()),
                NetKit.reply("HTTP/1.1 200 OK\r\nContent-Length: 10", "whole body".getBytes()));
        // This first request leaves a pooled connection, so /b is sent on a reused one.
        TlsKeep.get("localhost", srv.port(), "/a", 5000, null);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        TlsKeep.SINK.set(sink);
        try {
            TlsKeep.get("localhost", srv.port(), "/b", 1000, null);
            fail("a cut body passed");
        } catch (IOException expected) {
        } finally {
            TlsKeep.SINK.set(null);
        }
        assertEquals("part", sink.toString("UTF-8"));
    }

    @Test
    public void oneShotGetParsesTheResponse() throws Exception {
        srv.answer(NetKit.reply("HTTP/1.1 302 Found\r\nLocation: /next\r\nContent-Type: text/plain\r\n"
                + "Transfer-Encoding: chunked\r\nConnection: close", "4\r\nmove\r\n1\r\nd\r\n0\r\n\r\n".getBytes()));
        // The chunked body "move" plus "d" decodes to "moved"; Location and Content-Type come from
        // the headers.
        TlsLite.Resp r = TlsLite.get("localhost", srv.port(), "/x", 5000, null);
        assertEquals(302, r.status);
        assertEquals("/next", r.location);
        assertEquals("text/plain", r.contentType);
        assertEquals("moved", new String(r.body, "UTF-8"));
        assertTrue(srv.requests.get(0).contains("\r\nConnection: close\r\n"));
    }
}
