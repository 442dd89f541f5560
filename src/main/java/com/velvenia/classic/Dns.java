/*
 * Resolves host names to IPv4 addresses through layered fallbacks: all() serves a five-minute
 * CACHE, and on a miss resolve() tries the platform resolver on a time-limited thread, then
 * direct() sends raw UDP queries to device and public resolvers, then DNS-over-HTTPS, then
 * addresses saved in the "dns" shared preferences or the SEED table. SYS separately records, for
 * each host, whether the platform resolver succeeded; systemOk() and proxyNeeded() read it and
 * reset() clears it. Each successful direct() answer writes its first address to preferences, and
 * known() reads those saved addresses back later. hostOk() matches an IP-literal host against a
 * certificate's IP subject alternative names.
 */
package com.velvenia.classic;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Dns {

    /**
     * A resolved address list plus its expiry time in epoch milliseconds; in SYS, a null addresses
     * array marks a failed platform lookup.
     */
    public static final class Entry {
        final InetAddress[] addresses;
        final long until;
        Entry(InetAddress[] addresses, long until) {
            this.addresses = addresses;
            this.until = until;
        }
    }

    /**
     * Raw HashMaps guarded by synchronizing on the map itself: CACHE maps host to Entry, SYS maps
     * host to the platform-lookup outcome, and LOCKS holds one monitor per host.
     */
    private static final HashMap CACHE = new HashMap();
    private static final HashMap SYS = new HashMap();
    private static final HashMap LOCKS = new HashMap();
    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms, used as the lifetime of both CACHE and SYS entries.
     */
    private static final long KEEP = 5L * 60 * 1000L;
    private static final SecureRandom RNG = new SecureRandom();
    private static final String[] PUBLIC = new String[] {"8.8.8.8", "1.1.1.1", "77.88.8.8"};
    // Last-resort addresses for hosts that neither resolver nor saved preferences know.
    private static final String[][] SEED = new String[][] {
        new String[] {"wl.streamhost.example", "203.0.113.10"},
        new String[] {"api.streamhost.example", "203.0.113.11"}
    };

    private Dns() {}

    /**
     * IP literals, null and empty input skip the cache. A fresh CACHE entry is returned directly;
     * otherwise the lookup runs under the host's own lock, with CACHE free for other hosts.
     */
    public static InetAddress[] all(String host) throws UnknownHostException {
        // literal() is true for null, empty, any string containing ':' and any string of only
        // digits and dots, so none of these are cached.
        if (literal(host)) return InetAddress.getAllByName(host);
        Object lock;
        synchronized (CACHE) {
            Entry hit = (Entry) CACHE.get(host);
            if (hit != null && hit.until > System.currentTimeMillis()) return hit.addresses;
            synchronized (LOCKS) {
                lock = LOCKS.get(host);
                // LOCKS is only ever taken while holding CACHE, so the lock order is CACHE then
                // LOCKS; per-host lock objects are created once and never removed.
                if (lock == null) { lock = new Object(); LOCKS.put(host, lock); }
            }
        }
        synchronized (lock) {
            // resolve() checks CACHE again, so a thread that waited here picks up the entry stored
            // by the thread that resolved the host before it.
            return resolve(host);
        }
    }

    // Sends a plain UDP DNS query for an A record and parses the reply.
    static InetAddress[] ask(final String host, String resolver) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Random 16-bit query id; parse() drops any reply whose id differs.
        int id = RNG.nextInt(0x10000);
        // Header: id, recursion desired, one question, no other records.
        b.write(id >> 8); b.write(id); b.write(0x01); b.write(0);
        b.write(0); b.write(1); b.write(0); b.write(0);
        b.write(0); b.write(0); b.write(0); b.write(0);
        // split() drops empty labels, so "a..b." is sent as the two labels "a" and "b".
        String[] parts = split(host);
        for (int i = 0; i < parts.length; i++) {
            byte[] bb = parts[i].getBytes("US-ASCII");
            b.write(bb.length); b.write(bb, 0, bb.length);
        }
        // Name terminator, QTYPE A, QCLASS IN.
        b.write(0); b.write(0); b.write(1); b.write(0); b.write(1);
        byte[] out = b.toByteArray();
        DatagramSocket s = new DatagramSocket();
        try {
            // On timeout receive() throws, and direct() catches it and moves on to the next
            // server.
            s.setSoTimeout(1800);
            s.send(new DatagramPacket(out, out.length,
                    new InetSocketAddress(InetAddress.getByName(resolver), 53)));
            // Replies longer than 1024 bytes arrive truncated; parse() bounds all reads by the
            // received length.
            byte[] in = new byte[1024];
            DatagramPacket p = new DatagramPacket(in, in.length);
            s.receive(p);
            return parse(in, p.getLength(), id, host);
        } finally {
            s.close();
        }
    }

    /**
     * Tries each UDP server in servers() order, then each DoH endpoint; the first non-empty answer
     * is returned and its first address saved. If all fail it returns the saved or seeded address
     * as a one-element array, or null, never an empty array.
     */
    static InetAddress[] direct(String host) {
        String[] servers = servers();
        for (int i = 0; i < servers.length; i++) {
            try {
                InetAddress[] r = ask(host, servers[i]);
                if (r != null && r.length > 0) { remember(host, r[0]); return r; }
            } catch (Throwable ignored) {}
        }
        // DoH endpoints are addressed by IP, and the host is appended to the query string without
        // URL encoding.
        String[][] doh = new String[][] {
            new String[] {"1.1.1.1", "/dns-query?name="},
            new String[] {"8.8.8.8", "/resolve?name="}
        };
        for (int i = 0; i < doh.length; i++) {
            try {
                InetAddress[] r = https(host, doh[i][0], doh[i][1] + host + "&type=A");
                if (r != null && r.length > 0) { remember(host, r[0]); return r; }
            } catch (Throwable ignored) {}
        }
        InetAddress k = known(host);
        return k == null ? null : new InetAddress[] {k};
    }

    public static String hostOf(String url) {
        // Returns "" rather than throwing for a malformed URL.
        try { return new URL(url).getHost(); } catch (Throwable t) { return ""; }
    }

    public static int hostOk(X509Certificate cert, String host) {
        // Returns -1 unless host is a non-empty string of only digits and dots; otherwise 1 when
        // the certificate lists it as an IP address name and 0 for no match, no names or any
        // error.
        if (host == null || host.indexOf(':') >= 0 || !literal(host) || host.length() == 0) return -1;
        try {
            Collection names = cert.getSubjectAlternativeNames();
            if (names == null) return 0;
            Iterator i = names.iterator();
            while (i.hasNext()) {
                List pair = (List) i.next();
                // 7 is the iPAddress entry type of a subject alternative name.
                if (((Integer) pair.get(0)).intValue() == 7
                        && host.equals(String.valueOf(pair.get(1)))) return 1;
            }
            return 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static InetAddress[] https(String host, String resolver, String path) throws Exception {
        // TlsKeep is reached by reflection: get(host, port, path, timeout ms, header pairs) is
        // called statically, and its result's private "body" byte field is read the same way.
        Class tls = Class.forName("com.velvenia.classic.TlsKeep");
        Method get = tls.getDeclaredMethod("get", new Class[] {String.class, Integer.TYPE,
            String.class, Integer.TYPE, String[].class});
        get.setAccessible(true);
        Object resp = get.invoke(null, new Object[] {resolver, Integer.valueOf(443), path,
            Integer.valueOf(6000), new String[] {"Accept", "application/dns-json"}});
        Field body = resp.getClass().getDeclaredField("body");
        body.setAccessible(true);
        String text = new String((byte[]) body.get(resp), "UTF-8");
        // Keeps only Answer entries of type 1 (A) whose data passes literal(), so CNAME entries
        // are skipped; a missing Answer yields an empty array, which direct() treats as failure.
        JSONArray ans = new JSONObject(text).optJSONArray("Answer");
        ArrayList out = new ArrayList();
        for (int i = 0; ans != null && i < ans.length(); i++) {
            JSONObject a = ans.optJSONObject(i);
            if (a == null || a.optInt("type") != 1) continue;
            String data = a.optString("data", "");
            if (literal(data)) out.add(InetAddress.getByName(data));
        }
        return (InetAddress[]) out.toArray(new InetAddress[out.size()]);
    }

    /**
     * Saved preferences win over SEED; getByName on an IP literal only parses it and does no
     * network lookup.
     */
    private static InetAddress known(String host) {
        try {
            Context ctx = CrashLog.ctx();
            String ip = null;
            if (ctx != null) {
                ip = ctx.getSharedPreferences("dns", 0).getString(host, null);
            }
            for (int i = 0; ip == null && i < SEED.length; i++) {
                if (SEED[i][0].equals(host)) ip = SEED[i][1];
            }
            return ip == null ? null : InetAddress.getByName(ip);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean literal(String host) {
        if (host == null || host.length() == 0) return true;
        if (host.indexOf(':') >= 0) return true;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if ((c < '0' || c > '9') && c != '.') return false;
        }
        return true;
    }

    /**
     * Validates id, rcode and answer count, skips the questions, then walks each answer as name,
     * type(2), class(2), TTL(4), rdlength(2), rdata.
     */
    private static InetAddress[] parse(byte[] in, int len, int id, String host) throws Exception {
        if (len > in.length) len = in.length;
        // Needs at least the 12-byte header and a matching id.
        if (len < 12 || (((in[0] & 0xff) << 8) | (in[1] & 0xff)) != id) return null;
        int rcode = in[3] & 0x0f;
        int qd = ((in[4] & 0xff) << 8) | (in[5] & 0xff);
        int an = ((in[6] & 0xff) << 8) | (in[7] & 0xff);
        if (rcode != 0 || an == 0) return null;
        int p = 12;
        // Skip the echoed questions (name + type + class).
        for (int q = 0; q < qd; q++) {
            p = skipName(in, p) + 4;
            if (p > len) return null;
        }
        ArrayList out = new ArrayList();
        for (int a = 0; a < an && p + 10 <= len; a++) {
            p = skipName(in, p);
            if (p + 10 > len) break;
            int type = ((in[p] & 0xff) << 8) | (in[p + 1] & 0xff);
            int rlen = ((in[p + 8] & 0xff) << 8) | (in[p + 9] & 0xff);
            p += 10;
            // Only A records with 4-byte rdata are kept; attaching the host name means the address
            // carries a name without a reverse lookup.
            if (type == 1 && rlen == 4 && p + 4 <= len) {
                out.add(InetAddress.getByAddress(host,
                        new byte[] {in[p], in[p + 1], in[p + 2], in[p + 3]}));
            }
            // Advances past any record's rdata, so a CNAME ahead of the A records is stepped over.
            p += rlen;
        }
        return (InetAddress[]) out.toArray(new InetAddress[out.size()]);
    }

    public static boolean proxyNeeded(String url) {
        // False for null, non-http(s), loopback hosts or unparsable URLs; true for https below SDK
        // 21, when Conn4 reports a proxy, or when the platform resolver fails, which can block up
        // to 6 s on an uncached host.
        if (ProxyProbe.dead || url == null) return false;
        boolean tls = url.startsWith("https:");
        if (!tls && !url.startsWith("http:")) return false;
        try {
            String host = new URL(url).getHost();
            if (host.equals("127.0.0.1") || host.equals("localhost")) return false;
            if (tls && Compat.sdk() < 21) return true;
            if (Conn4.hasProxy(host)) return true;
            return !systemOk(host);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Bypasses the platform resolver and goes straight to direct(); the old CACHE entry is dropped
     * first, and a new one is stored only on success. Returns null for literals or when every step
     * fails.
     */
    public static InetAddress[] refresh(String host) {
        if (literal(host)) return null;
        synchronized (CACHE) {
            CACHE.remove(host);
        }
        InetAddress[] r = direct(host);
        if (r != null && r.length > 0) {
            synchronized (CACHE) {
                CACHE.put(host, new Entry(r, System.currentTimeMillis() + KEEP));
            }
            CrashLog.crumbSafe("dns refresh: " + host + " -> " + r[0].getHostAddress());
        }
        return r;
    }

    /**
     * commit() writes synchronously; any failure is ignored because the address is only a fallback
     * hint.
     */
    private static void remember(String host, InetAddress addr) {
        try {
            Context ctx = CrashLog.ctx();
            if (ctx != null) ctx.getSharedPreferences("dns", 0).edit()
                .putString(host, addr.getHostAddress()).commit();
        } catch (Throwable ignored) {}
    }

    /**
     * Clears only the platform-lookup outcomes; CACHE entries stay until they expire.
     */
    public static void reset() {
        synchronized (SYS) {
            SYS.clear();
        }
    }

    private static InetAddress[] resolve(String host) throws UnknownHostException {
        synchronized (CACHE) {
            Entry hit = (Entry) CACHE.get(host);
            if (hit != null && hit.until > System.currentTimeMillis()) return hit.addresses;
        }
        boolean wantSys;
        synchronized (SYS) {
            Entry badSys = (Entry) SYS.get(host);
            // A fresh failure record in SYS skips the platform resolver for five minutes and goes
            // straight to direct().
            wantSys = !(badSys != null && badSys.until > System.currentTimeMillis()
                    && badSys.addresses == null);
        }
        InetAddress[] r = wantSys ? system(host, 6000) : null;
        if (r == null || r.length == 0) {
            r = direct(host);
            CrashLog.crumbSafe("dns own: " + host + " -> "
                + (r == null ? "none" : r[0].getHostAddress()));
        }
        // Failures are not cached, so the next call retries every step.
        if (r == null || r.length == 0) throw new UnknownHostException(host);
        synchronized (CACHE) {
            CACHE.put(host, new Entry(r, System.currentTimeMillis() + KEEP));
        }
        return r;
    }

    /**
     * Device resolver addresses come from the hidden SystemProperties class via reflection; values
     * of seven or more characters without ':' are kept, which excludes empty values and IPv6, and
     * duplicates are dropped. PUBLIC resolvers are appended after them, so device servers are
     * tried first.
     */
    private static String[] servers() {
        ArrayList out = new ArrayList();
        String[] keys = new String[] {"net.dns1", "net.dns2", "dhcp.wlan0.dns1",
            "dhcp.wlan0.dns2", "dhcp.eth0.dns1"};
        try {
            Class sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get", new Class[] {String.class});
            for (int i = 0; i < keys.length; i++) {
                String v = (String) get.invoke(null, new Object[] {keys[i]});
                if (v != null && v.length() > 6 && v.indexOf(':') < 0 && !out.contains(v)) out.add(v);
            }
        } catch (Throwable ignored) {}
        for (int i = 0; i < PUBLIC.length; i++) {
            if (!out.contains(PUBLIC[i])) out.add(PUBLIC[i]);
        }
        return (String[]) out.toArray(new String[out.size()]);
    }

    // Returns the offset just past a DNS name, handling compression pointers.
    private static int skipName(byte[] in, int p) {
        while (p < in.length) {
            int n = in[p] & 0xff;
            if (n == 0) return p + 1;
            if ((n & 0xc0) == 0xc0) return p + 2;
            p += n + 1;
        }
        return p;
    }

    /**
     * Splits on dots and skips empty pieces, e.g. "a.b." gives ["a", "b"].
     */
    private static String[] split(String host) {
        ArrayList out = new ArrayList();
        int start = 0;
        for (int i = 0; i <= host.length(); i++) {
            if (i == host.length() || host.charAt(i) == '.') {
                if (i > start) out.add(host.substring(start, i));
                start = i + 1;
            }
        }
        return (String[]) out.toArray(new String[out.size()]);
    }

    // System lookup bounded by a timeout; returns null if it did not finish in time.
    private static InetAddress[] system(final String host, final int maxMs) {
        final InetAddress[][] box = new InetAddress[1][];
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    box[0] = InetAddress.getAllByName(host);
                } catch (Throwable bad) {
                    box[0] = null;
                }
            }
        });
        t.start();
        try {
            t.join(maxMs);
        } catch (InterruptedException ignored) {}
        return box[0];
    }

    /**
     * Caches both success and failure in SYS for KEEP, so repeated checks within five minutes do
     * not block.
     */
    public static boolean systemOk(String host) {
        if (literal(host)) return true;
        synchronized (SYS) {
            Entry hit = (Entry) SYS.get(host);
            if (hit != null && hit.until > System.currentTimeMillis()) return hit.addresses != null;
        }
        InetAddress[] r = system(host, 6000);
        synchronized (SYS) {
            SYS.put(host, new Entry(r != null && r.length > 0 ? r : null,
                                    System.currentTimeMillis() + KEEP));
        }
        return r != null && r.length > 0;
    }
}
