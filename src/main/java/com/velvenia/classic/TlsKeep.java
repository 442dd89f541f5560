/*
 * Sends HTTP/1.1 GET requests over Bouncy Castle TLS connections and keeps finished connections
 * pooled under a host:port key for reuse. get() either takes an idle pooled connection through
 * acquire() and take(), or opens a new one through open() under the enter()/leave() gate, which
 * admits one handshake at a time. It then runs request() and either hands the connection back with
 * give() or closes it. POOL, LIVE and PEND share the POOL monitor: LIVE lists open connections,
 * PEND counts handshakes in flight, and together they cap each key at MAX_CONNS. The expecting and
 * up flags, guarded by WARM, hold back other hosts until a stream host connection is up.
 */
package com.velvenia.classic;

import android.os.Looper;

import org.bouncycastle.tls.TlsClientProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/** Keep-alive TLS connection pool for plain HTTP/1.1 GET requests. */
public final class TlsKeep {
    /**
     * Idle connections per key, each a LinkedList of Conn: take() reuses from the tail (newest)
     * and give() evicts from the head (oldest). Its monitor also guards LIVE and PEND, and waiters
     * in acquire() sleep on it.
     */
    private static final HashMap POOL = new HashMap();
    /**
     * Monitor for the handshake gate; it guards activeCount and up and wakes threads waiting in
     * enter().
     */
    private static final Object WARM = new Object();
    /**
     * Non-null while this thread is inside open() called from get(). A nested get() on the same
     * thread then skips enter() instead of waiting up to 40s for the slot its own outer call
     * holds.
     */
    private static final ThreadLocal DEPTH = new ThreadLocal();
    /**
     * Per-key cap on live plus pending connections, and also on the idle connections kept in POOL.
     */
    private static final int MAX_CONNS = 2;
    /**
     * Open connections per key (ArrayList of Conn), whether idle or in use; open() adds to it and
     * close() removes from it.
     */
    private static final HashMap LIVE = new HashMap();
    /**
     * Per-key one-element counter of handshakes reserved by acquire() and not yet released by
     * open().
     */
    private static final HashMap PEND = new HashMap();
    /**
     * A pooled connection idle longer than two minutes is closed by take() instead of reused.
     */
    private static final long IDLE_MS = 120000L;
    // Set by expectStream(): other hosts briefly wait until a stream host connection is up.
    private static volatile boolean expecting;
    /**
     * True once a stream host handshake has finished since the last expectStream().
     */
    private static volatile boolean up;
    /**
     * Number of handshakes holding the gate; enter() admits one at a time.
     */
    private static int activeCount;
    /** Thread-local response-body sink: when set, request() streams an uncompressed 2xx body into it. */
    static final ThreadLocal SINK = new ThreadLocal();

    private TlsKeep() {}

    /**
     * Clears up, so enter() holds back non-stream hosts until open() completes a stream host
     * handshake or 12s pass.
     */
    static void expectStream() { expecting = true; up = false; }

    /**
     * Makes at most two attempts. Only the first may reuse a pooled connection: the second passes
     * false to acquire(), which then returns null, so a fresh connection is opened. The connection
     * is pooled again only when request() left keep set.
     */
    static TlsLite.Resp get(String host, int port, String path, int timeoutMs, String[] headers)
            throws IOException {
        String key = host + ":" + port;
        // Only non-main threads are lowered to background priority, and a failure to do so is
        // ignored.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); }
            catch (Throwable t) { }
        }
        // The breadcrumb keeps at most the first 70 characters of the path.
        CrashLog.crumbSafe("get " + host + (path.length() > 70 ? path.substring(0, 70) : path));
        IOException last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            // Null means no usable idle connection was found; acquire() has then reserved a
            // pending slot, which open() releases in its finally block.
            Conn c = acquire(key, attempt == 0);
            boolean fresh = (c == null);
            try {
                if (fresh) {
                    synchronized (POOL) {
                        java.util.LinkedList w = (java.util.LinkedList) POOL.get(key);
                        CrashLog.crumbSafe("tls why pool " + (w == null ? 0 : w.size())
                                + " live " + live(key) + " try " + attempt);
                    }
                    // A nested call already holds the gate through its outer call, so only the
                    // outermost call enters and leaves it.
                    boolean nested = DEPTH.get() != null;
                    if (!nested) enter(host);      // bound concurrent handshakes
                    try { DEPTH.set(Boolean.TRUE); c = open(host, port, timeoutMs, key); }
                    finally { if (!nested) { DEPTH.set(null); leave(); } }
                } else {
                    // A pooled connection may have been opened with another timeout, so this
                    // call's timeout is applied before use.
                    c.socket.setSoTimeout(timeoutMs);
                }
            } catch (LinkErr e) {
                last = e;
                if (attempt == 1) throw last;
                continue;
            } catch (IOException e) {
                last = e;
                if (fresh) throw e;
                CrashLog.crumbSafe("pooled conn failed " + e);
                close(c);
                continue;
            }
            try {
                TlsLite.Resp r = request(c, host, port, path, headers);
                CrashLog.crumbSafe("got " + r.status + " " + r.body.length + "B keep=" + c.keep);
                if (c.keep) give(key, c); else close(c);
                return r;
            } catch (LinkageError e) {
                close(c);
                StackTraceElement[] tr = e.getStackTrace();
                last = new LinkErr(e + (tr.length > 0 ? " @" + tr[0] : ""));
                if (attempt == 1) throw last;
            } catch (IOException e) {
                last = e;
                if (!fresh) CrashLog.crumbSafe("pooled conn failed " + e);
                close(c);
                // A broken pooled connection is retried on a fresh one, unless its body had begun
                // to go into the sink. A fresh one's failure is rethrown.
                if (c.sunk || fresh && (!(last instanceof LinkErr) || attempt != 0)) throw e;
            } catch (RuntimeException e) {
                // Runtime exceptions close the connection and end the call as an IOException,
                // without a retry.
                close(c);
                last = new IOException(String.valueOf(e));
                throw last;
            }
        }
        if (last != null) throw last;
        throw new IOException("TLS request failed");
    }

    /**
     * Empties every pool and wakes waiters, then closes the removed connections outside the
     * monitor. Connections currently in use are not in POOL and stay open.
     */
    static void reset() {
        java.util.LinkedList all = new java.util.LinkedList();
        synchronized (POOL) {
            for (java.util.Iterator it = POOL.values().iterator(); it.hasNext();)
                all.addAll((java.util.LinkedList) it.next());
            POOL.clear();
            POOL.notifyAll();
        }
        while (!all.isEmpty()) close((Conn) all.removeFirst());
    }

    /**
     * With allow set, returns the newest idle connection that is not stale. Otherwise it waits in
     * 300ms steps while live(key) is at MAX_CONNS, then reserves a pending handshake and returns
     * null. After 20s, or on interrupt, the reservation is made even over the cap. Example: two
     * busy connections give live 2, so the caller waits until give() offers one or close() drops
     * the count to 1.
     */
    private static Conn acquire(String key, boolean allow) {
        synchronized (POOL) {
            long deadline = System.currentTimeMillis() + 20000L;
            for (;;) {
                if (allow) {
                    Conn hit = take(key);
                    if (hit != null) return hit;
                }
                if (live(key) < MAX_CONNS || System.currentTimeMillis() > deadline) break;
                try { POOL.wait(300); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); break; }
            }
            pend(key)[0]++;
            return null;
        }
    }

    /**
     * Stamps the return time first, so take() measures idleness from here. If the key already
     * holds MAX_CONNS idle connections, the oldest is closed to make room.
     */
    private static void give(String key, Conn c) {
        c.last = System.currentTimeMillis();
        synchronized (POOL) {
            java.util.LinkedList w = (java.util.LinkedList) POOL.get(key);
            if (w == null) { w = new java.util.LinkedList(); POOL.put(key, w); }
            if (w.size() >= MAX_CONNS) close((Conn) w.removeFirst());
            w.addLast(c);
            POOL.notifyAll();
        }
    }

    /**
     * Closes each stale connection met while scanning from the newest, which also removes it from
     * LIVE; the POOL monitor is re-entered safely by close().
     */
    private static Conn take(String key) {
        synchronized (POOL) {
            java.util.LinkedList w = (java.util.LinkedList) POOL.get(key);
            long now = System.currentTimeMillis();
            while (w != null && !w.isEmpty()) {
                Conn c = (Conn) w.removeLast();
                // Example: a connection returned 90000ms ago is reused, while one returned
                // 130000ms ago exceeds IDLE_MS and is closed.
                if (now - c.last <= IDLE_MS) return c;
                close(c);
            }
            return null;
        }
    }

    /**
     * The caller must hold the POOL monitor; the counter is created on first use.
     */
    private static int[] pend(String key) {
        int[] p = (int[]) PEND.get(key);
        if (p == null) { p = new int[1]; PEND.put(key, p); }
        return p;
    }

    /**
     * Counts open connections, idle or busy, plus handshakes in flight; the caller holds POOL.
     */
    private static int live(String key) {
        java.util.ArrayList c = (java.util.ArrayList) LIVE.get(key);
        return (c == null ? 0 : c.size()) + pend(key)[0];
    }

    /**
     * The gone flag makes deregistration and notification happen once, while the protocol and
     * socket close is attempted on each call with errors ignored.
     */
    private static void close(Conn c) {
        synchronized (POOL) {
            if (!c.gone) {
                c.gone = true;
                java.util.ArrayList w = (java.util.ArrayList) LIVE.get(c.key);
                if (w != null) w.remove(c);
                POOL.notifyAll();
            }
        }
        try { if (c.protocol != null) c.protocol.close(); } catch (Throwable ignored) { }
        try { if (c.socket != null) c.socket.close(); } catch (Throwable ignored) { }
    }

    /**
     * Sends one GET and parses the status line, headers and body from c's buffer. The header array
     * holds name/value pairs: User-Agent and Accept replace the defaults, other names are copied
     * as given, and a trailing unpaired name is ignored. The method sets c.keep so get() knows
     * whether the connection may be pooled.
     */
    private static TlsLite.Resp request(Conn c, String host, int port, String path, String[] h)
            throws IOException {
        String ua = Old.ua();
        String accept = "*/*";
        StringBuffer extra = new StringBuffer();
        if (h != null) {
            for (int i = 0; i + 1 < h.length; i += 2)
                if ("User-Agent".equalsIgnoreCase(h[i])) ua = h[i + 1];
                else if ("Accept".equalsIgnoreCase(h[i])) accept = h[i + 1];
                else extra.append(h[i]).append(": ").append(h[i + 1]).append("\r\n");
        }
        // The Host header carries the port only when it is not 443.
        String req = "GET " + path + " HTTP/1.1\r\n" +
                "Host: " + (port == 443 ? host : host + ":" + port) + "\r\n" +
                "User-Agent: " + ua + "\r\n" +
                "Accept: " + accept + "\r\n" +
                extra +
                "Accept-Encoding: gzip\r\n" +
                "Connection: keep-alive\r\n\r\n";
        req = PostHook.wrap(req);
        c.pos = 0; c.lim = 0;  // discard read-ahead left by the previous exchange
        c.sunk = false;

        // ISO-8859-1 maps each char of the request to one byte.
        c.out.write(req.getBytes("ISO-8859-1"));
        c.out.flush();

        String status = c.line();
        while (status.length() == 0) status = c.line();  // skip leading blank lines
        // Example: "HTTP/1.1 200 OK" gives sp[0]="HTTP/1.1" and sp[1]="200".
        String[] sp = status.split(" ");
        if (sp.length < 2 || !sp[0].startsWith("HTTP/")) throw new IOException("Bad HTTP response");
        TlsLite.Resp r = new TlsLite.Resp();
        try { r.status = Integer.parseInt(sp[1].trim()); }
        catch (NumberFormatException e) { throw new IOException("Bad HTTP status"); }
        long len = -1L;
        boolean chunked = false, gzip = false;
        // Anything but HTTP/1.1 closes afterwards unless a Connection header says keep-alive; for
        // 1.1, a header containing close overrides.
        boolean closeAfter = !sp[0].equals("HTTP/1.1");
        for (;;) {
            String ln = c.line();
            if (ln.length() == 0) break;
            int j = ln.indexOf(':');
            // Lines with no name before the colon are skipped.
            if (j <= 0) continue;
            String key = ln.substring(0, j).trim().toLowerCase();
            String val = ln.substring(j + 1).trim();
            if (key.equals("location")) r.location = val;
            else if (key.equals("content-type")) r.contentType = val;
            else if (key.equals("content-length")) {
                // An unparsable length counts as absent, so a non-chunked body is then read to
                // EOF.
                try { len = Long.parseLong(val); } catch (NumberFormatException e) { len = -1L; }
            } else if (key.equals("transfer-encoding"))
                chunked = val.toLowerCase().indexOf("chunked") >= 0;
            else if (key.equals("content-encoding"))
                gzip = val.toLowerCase().indexOf("gzip") >= 0;
            else if (key.equals("connection")) {
                String v = val.toLowerCase();
                if (v.indexOf("close") >= 0) closeAfter = true;
                else if (v.indexOf("keep-alive") >= 0) closeAfter = false;
            }
        }

        // Framed bodies (chunked or Content-Length) leave the connection reusable; bodies read
        // to EOF do not. Only uncompressed 2xx bodies go to the sink, the rest are buffered.
        OutputStream sink = (gzip || r.status >= 300)
                ? null : (OutputStream) SINK.get();
        // Marked before any body byte is read, so get() will not retry once sink output may have
        // started.
        c.sunk = sink != null;
        // 1xx, 204 and 304 responses carry no body, so nothing is read after the headers.
        if (r.status < 200 || r.status == 204 || r.status == 304) {
            r.body = new byte[0];
            c.keep = !closeAfter;
        } else if (chunked) {
            // With a sink, chunks go straight to it and no copy is kept, so r.body stays empty.
            ByteArrayOutputStream b = (sink == null) ? new ByteArrayOutputStream() : null;
            byte[] buf = new byte[8192];
            for (;;) {
                String sz = c.line();
                int semi = sz.indexOf(';');
                // Chunk extensions after ';' are dropped before the hex size is parsed; for
                // example, "1a;x=y" gives 26 bytes.
                if (semi >= 0) sz = sz.substring(0, semi);
                long n;
                try { n = Long.parseLong(sz.trim(), 16); } catch (NumberFormatException e) { throw new IOException("Bad chunk"); }
                // A zero-size chunk ends the body; the trailer lines up to the blank line are then
                // consumed.
                if (n == 0) break;
                while (n > 0) {
                    int got = c.read(buf, 0, (int) Math.min(n, buf.length));
                    if (got < 0) throw new IOException("connection closed");
                    (sink != null ? sink : b).write(buf, 0, got);
                    // The 64 MiB cap (67108864 bytes) applies only to buffered bodies, not to sink
                    // output.
                    if (b != null && b.size() > 67108864) throw new IOException("body too large");
                    n -= got;
                }
                c.line();  // CRLF after chunk data
            }
            for (;;) { String t = c.line(); if (t.length() == 0) break; }  // trailers
            r.body = (b == null) ? new byte[0] : b.toByteArray();
            c.keep = !closeAfter;
        } else if (len < 0) {
            // With neither a length nor chunking, the body runs to EOF, so this connection cannot
            // be reused.
            ByteArrayOutputStream b = (sink == null) ? new ByteArrayOutputStream() : null;
            byte[] buf = new byte[8192];
            for (;;) {
                int got = c.read(buf, 0, buf.length);
                if (got < 0) break;
                (sink != null ? sink : b).write(buf, 0, got);
                if (b != null && b.size() > 67108864) throw new IOException("body too large");
            }
            r.body = (b == null) ? new byte[0] : b.toByteArray();
            c.keep = false;
        } else {
            // Content-Length body, capped at 64 MiB.
            if (len > 67108864L) throw new IOException("body too large");
            if (sink != null) {
                byte[] buf = new byte[8192];
                long rem = len;
                while (rem > 0) {
                    int got = c.read(buf, 0, (int) Math.min(rem, buf.length));
                    if (got < 0) throw new IOException("connection closed");
                    sink.write(buf, 0, got);
                    rem -= got;
                }
                r.body = new byte[0];
            } else {
                // Allocated at exactly len bytes, so the loop stops after the body even if the
                // peer sends more.
                byte[] body = new byte[(int) len];
                int o = 0;
                while (o < body.length) {
                    int got = c.read(body, o, body.length - o);
                    if (got < 0) throw new IOException("connection closed");
                    o += got;
                }
                r.body = body;
            }
            c.keep = !closeAfter;
        }
        // Gzip bodies never go to the sink, so any gzip body is in r.body here; an empty one is
        // left as it is.
        if (gzip && r.body.length > 0) r.body = gunzip(r.body);
        return r;
    }

    /**
     * Output starts at four times the compressed size. The check runs before each write, so the
     * result never passes 64 MiB: with 67108000 bytes held and got 8192, 67108000 exceeds 67100672
     * and it throws.
     */
    private static byte[] gunzip(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buf = new byte[8192];
        for (;;) {
            int got = in.read(buf, 0, buf.length);
            if (got < 0) return out.toByteArray();
            if (out.size() > 67108864 - got) throw new IOException("body too large");
            out.write(buf, 0, got);
        }
    }

    /** IOException standing for a LinkageError raised inside the TLS stack. */
    public static final class LinkErr extends IOException { LinkErr(String m) { super(m); } }

    /**
     * Admits one connection setup at a time. While a stream is expected but not yet up,
     * other hosts first wait up to 12s for it; then up to 40s for the active slot.
     */
    private static void enter(String host) {
        synchronized (WARM) {
            // Interrupts during either wait are recorded and re-asserted at the end, so both waits
            // run to their deadlines.
            int intr = 0;
            long readyWait = System.currentTimeMillis() + 12000L;
            // Stream hosts skip this wait; others wait only while expecting is set and no stream
            // connection is up.
            while (expecting && !up && !streamHost(host) && System.currentTimeMillis() < readyWait)
                try { WARM.wait(300L); } catch (InterruptedException e) { intr = 1; }
            // On timeout the slot is entered without being counted.
            long blkDeadline = System.currentTimeMillis() + 40000L;
            while (activeCount >= 1 && System.currentTimeMillis() < blkDeadline) {
                try { WARM.wait(2000L); } catch (InterruptedException e) { intr = 1; }
            }
            if (activeCount < 1) activeCount++;
            if (intr != 0) Thread.currentThread().interrupt();
        }
    }

    private static void leave() {
        // Wakes all waiters, since the ready wait and the slot wait both sleep on WARM.
        synchronized (WARM) { if (activeCount > 0) activeCount--; WARM.notifyAll(); }
    }

    /**
     * Hosts starting with "wl." or "wv." count as stream hosts, both for the wait in enter() and
     * for setting up in open().
     */
    private static boolean streamHost(String host) {
        return host.startsWith("wl.") || host.startsWith("wv.");
    }

    /**
     * Settle.await() runs before the socket opens. The connection joins LIVE only after the
     * handshake and stream setup succeed. On failure the partial connection is closed and the
     * error is rethrown: a LinkageError as LinkErr and a runtime exception as IOException.
     */
    private static Conn open(String host, int port, int timeout, String key) throws IOException {
        Conn c = new Conn();
        c.key = key;
        Settle.await();
        CrashLog.crumbSafe("tls open " + host);
        try {
            c.socket = Conn4.open(host, port, timeout);
            c.socket.setSoTimeout(timeout);
            // TlsClientProtocol in blocking mode wraps the socket streams, and connect() performs
            // the handshake with the given client.
            c.protocol = new TlsClientProtocol(c.socket.getInputStream(), c.socket.getOutputStream());
            c.protocol.connect(new TlsLite.Client(host));
            c.in = c.protocol.getInputStream();
            c.out = c.protocol.getOutputStream();
            synchronized (POOL) {
                java.util.ArrayList w = (java.util.ArrayList) LIVE.get(key);
                if (w == null) { w = new java.util.ArrayList(); LIVE.put(key, w); }
                w.add(c);
            }
            // A finished stream host connection sets up and releases threads held in enter().
            if (streamHost(host)) {
                synchronized (WARM) { up = true; WARM.notifyAll(); }
            }
        } catch (IOException e) {
            close(c);
            throw e;
        } catch (LinkageError e) {
            close(c);
            StackTraceElement[] tr = e.getStackTrace();
            throw new LinkErr(e + (tr.length > 0 ? " @" + tr[0] : ""));
        } catch (RuntimeException e) {
            close(c);
            throw new IOException(String.valueOf(e));
        } finally {
            // Release the pending-connect reservation; a successful connection is already
            // registered in LIVE above.
            synchronized (POOL) {
                int[] p = pend(key);
                if (p[0] > 0) p[0]--;
                POOL.notifyAll();
            }
        }
        return c;
    }

    /**
     * One TLS connection plus its own read buffer; buf[pos..lim) holds unread bytes shared by
     * line(), read() and read1().
     */
    public static final class Conn {
        /**
         * Set once by close(), so LIVE removal and notification happen a single time.
         */
        boolean gone;
        String key;
        InputStream in;
        OutputStream out;
        Socket socket;
        TlsClientProtocol protocol;
        /**
         * Time the connection went back to the pool, compared by take() against IDLE_MS.
         */
        long last;
        /**
         * Set by request(): whether the connection may be pooled after this exchange.
         */
        boolean keep;
        /** Set once this exchange's body goes to the sink: a retry would write it there again. */
        boolean sunk;
        final byte[] buf = new byte[8192];
        int pos, lim;

        private Conn() {}

        /** Reads one LF-terminated line, dropping a trailing CR; throws at EOF. */
        String line() throws IOException {
            StringBuffer sb = new StringBuffer();
            for (;;) {
                int b = read1();
                if (b < 0) throw new IOException("connection closed");
                if (b == '\n') {
                    int n = sb.length();
                    if (n > 0 && sb.charAt(n - 1) == '\r') sb.setLength(n - 1);
                    break;
                }
                sb.append((char) b);
                // Lines over 16384 chars fail, which bounds memory used for the status and header
                // lines.
                if (sb.length() > 16384) throw new IOException("header line too long");
            }
            return sb.toString();
        }

        /** Buffered read; returns -1 only at EOF with no data. */
        int read(byte[] b, int off, int len) throws IOException {
            // Refills only when the buffer is empty, so a call returns at most the buffered bytes
            // and may return fewer than asked.
            if (pos >= lim) {
                int got = in.read(buf, 0, buf.length);
                if (got < 0) return -1;
                pos = 0;
                lim = got;
            }
            int n = Math.min(len, lim - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }

        int read1() throws IOException {
            if (pos >= lim) {
                int got = in.read(buf, 0, buf.length);
                if (got < 0) return -1;
                pos = 0;
                lim = got;
                // A zero-byte read is retried instead of returning a byte from the old buffer
                // contents.
                if (got == 0) return read1();
            }
            return buf[pos++] & 0xff;
        }
    }
}
