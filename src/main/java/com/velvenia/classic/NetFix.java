/*
 * Fetches URLs through a manual redirect loop in fetch0, sending each https hop to TlsKeep or to
 * HttpURLConnection depending on NetGate.tlsLimit. fetch() retries a failed attempt once after
 * NetGate.fallback has marked the current thread, which changes what tlsLimit returns. factory()
 * builds the shared socket factory used by these connections and, after init(), by every
 * HttpsURLConnection in the process. parseDate, with month() and offsetMinutes(), turns schedule
 * timestamps into epoch milliseconds and reads zoneless times as UTC+3.
 */
package com.velvenia.classic;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/*
 * HTTP(S) fetching. HTTPS goes through the app's own TLS stack (TlsKeep) where NetGate says the system one
 * is not to be used, otherwise through HttpURLConnection with a socket factory that enables modern TLS versions.
 * Also parses the date formats of the schedule.
 */
public final class NetFix {
    private NetFix() {}

    private static SSLSocketFactory socketFactory;
    /**
     * Built once and then cached under the class lock. If Trust.get() throws, tm stays null and
     * SSLContext.init uses the platform's default trust managers. If neither a TLSv1.2 nor a TLS
     * context can be set up, the platform default factory is wrapped instead.
     */
    public static synchronized SSLSocketFactory factory() {
        if (socketFactory == null) {
            TrustManager[] tm = null;
            try { tm = new TrustManager[]{Trust.get()}; } catch (Throwable ignore) {}
            SSLSocketFactory ctxFactory = null;
            String[] protos = new String[]{"TLSv1.2", "TLS"};
            for (int i = 0; i < protos.length && ctxFactory == null; i++) {
                try { SSLContext ctx = SSLContext.getInstance(protos[i]); ctx.init(null, tm, null); ctxFactory = ctx.getSocketFactory(); } catch (Throwable ignore) {}
            }
            SSLSocketFactory base = ctxFactory != null ? ctxFactory : (SSLSocketFactory) SSLSocketFactory.getDefault();
            socketFactory = new TlsFactory(base);
        }
        return socketFactory;
    }

    /** HTTP response: status, body and the URL that answered. */
    public static final class Result {
        public final int status;
        public final byte[] body;
        public final String url;
        Result(int status, byte[] body, String url) {
            this.status = status;
            this.body = body;
            this.url = url;
        }
    }

    public static Result fetch(String url) throws IOException { return fetch(url, null); }

    /** GET that follows up to 8 redirects itself. Returns the raw body for status>=400 too.
     * On failure it is retried once over the other TLS stack when NetGate allows it.
     */
    public static Result fetch(String url, String[] headers) throws IOException {
        Result r;
        // Only an IOException from the first attempt reaches NetGate.fallback; a RuntimeException
        // or Error propagates at once. When fallback returns true, this thread is marked, so the
        // second fetch0 routes its https hops differently.
        try {
            r = fetch0(url, headers);
            NetGate.seen(url, r);
        } catch (IOException first) {
            if (!NetGate.fallback(first)) { NetGate.api(url, first); throw first; }
            try {
                r = fetch0(url, headers);
                // done() runs on every exit from the retry, success or failure, so the thread mark
                // never outlives this call.
                NetGate.done();
                NetGate.seen(url, r);
            } catch (IOException second) { NetGate.done(); NetGate.api(url, second); throw second; }
            catch (RuntimeException re)   { NetGate.done(); NetGate.api(url, re);     throw re; }
            catch (Error er)              { NetGate.done(); NetGate.api(url, er);     throw er; }
        }
        return r;
    }
    
    public static Result fetch0(String url, String[] headers) throws IOException {
        int hops = 0;
        String cur = url;
        // hops counts requests, not redirects. At most eight requests are made, so if the eighth
        // still answers with a redirect, the call ends with Too many redirects.
        while (hops++ < 8) {
            // The check runs again on every hop, so a redirect to https or to another host can
            // switch stacks mid-chain. A tlsLimit of 1000 sends every https hop to TlsKeep, 21
            // does so only when Compat.sdk() is below 21, and 0 never does.
            if (cur.startsWith("https://") && Compat.sdk() < NetGate.tlsLimit(cur)) {
                try {
                    URL v = new URL(cur);
                    int port = v.getPort() >= 0 ? v.getPort() : 443;
                    String path = v.getFile().length() > 0 ? v.getFile() : "/";
                    TlsLite.Resp r = TlsKeep.get(v.getHost(), port, path, 30000, headers);
                    // A 3xx answer without a location is returned here as a normal result, whereas
                    // the HttpURLConnection branch throws for it.
                    if (r.status >= 300 && r.status < 400 && r.location != null) cur = new URL(v, r.location).toString();
                    else return new Result(r.status, r.body, cur);
                    continue;
                } catch (Throwable tls) {
                    // Every throwable from this stack, runtime errors included, becomes an
                    // IOException carrying only its text, so fetch() can treat it as a retry
                    // candidate.
                    throw new IOException(String.valueOf(tls));
                }
            }
            HttpURLConnection conn = null;
            try {
                URL u = new URL(cur);
                conn = (HttpURLConnection) u.openConnection();
                if (conn instanceof HttpsURLConnection) ((HttpsURLConnection)conn).setSSLSocketFactory(factory());
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", Old.ua());
                conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Connection", "close");	
				if (headers != null) {
					// headers holds name, value pairs and a trailing unpaired element is ignored;
					// with length 3, only headers[0] is set, to headers[1].
					for (int i = 0; i + 1 < headers.length; i += 2) conn.setRequestProperty(headers[i], headers[i + 1]);
				}
                // Runs before getResponseCode, which opens the connection, because request
                // properties can no longer be set after that.
                PostHook.apply(conn);
                int status = conn.getResponseCode();
                if (status >= 300 && status < 400) {
                    String loc = conn.getHeaderField("Location");
                    if (loc == null) throw new IOException("Redirect without Location");
                    cur = new URL(u, loc).toString();
                    continue;
                }
                InputStream is;
                // Statuses of 400 and up are read from the error stream. If the input stream
                // throws anyway, the error stream is tried, and a null stream gives an empty body
                // rather than an exception.
                try { is = status >= 400 ? conn.getErrorStream() : conn.getInputStream(); }
                catch (IOException e) { is = conn.getErrorStream(); }
                byte[] data = is == null ? new byte[0] : readBytes(is);
                return new Result(status, data, cur);
            } finally {
                // Also runs on the redirect's continue, so each hop's connection is released
                // before the next one opens.
                if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) {}
            }
        }
        throw new IOException("Too many redirects");
    }
    
    public static String get(String url, String charset) throws IOException {
        Result r = fetch(url);
        // Only 400 and above throws, so a 3xx returned by the TlsKeep branch is decoded as text.
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        if (r.status >= 400) throw new IOException("HTTP " + r.status);
        String s = new String(r.body, charset);
        if (s.length() > 0 && s.charAt(0) == '\ufeff') s = s.substring(1);
        return s;
    }

    public static void init(Context ctx) {
        if (ctx == null) return;
        try {
            // Trust gets the assets before factory() is first built here. If factory() was already
            // built earlier, that cached instance is the one installed as the process default.
            Trust.setAssets(ctx.getApplicationContext() != null ? ctx.getApplicationContext().getAssets() : ctx.getAssets());
            HttpsURLConnection.setDefaultSSLSocketFactory(factory());
        } catch (Throwable ignore) {}
    }

	public static String loadSchedule(String url) throws Exception {
		return Epg.xml();
	}

	private static String optText(JSONObject j, String k) { return j.isNull(k) ? null : j.optString(k, null); }

    /** Parses ISO-like ("2024-01-31T18:00:00+03:00") or textual ("Wed, 31 Jan 2024 18:00 +0300") dates; -1 if it fails. */
    public static long parseDate(String s) {
        try {
            s = s.trim();
            int y, mo, d, h, mi, se;
            String zone = null;
            // The ISO branch is chosen by position: a dash at index 4 and T or a space at index
            // 10. For 2024-05-01 09:30Z there is no colon at index 16, so seconds stay 0, the zone
            // is Z and the result is 09:30 UTC.
            if (s.length() >= 16 && s.charAt(4) == '-' && (s.charAt(10) == 'T' || s.charAt(10) == ' ')) {
                y  = Integer.parseInt(s.substring(0, 4));
                mo = Integer.parseInt(s.substring(5, 7)) - 1;
                d  = Integer.parseInt(s.substring(8, 10));
                h  = Integer.parseInt(s.substring(11, 13));
                mi = Integer.parseInt(s.substring(14, 16));
                int i = 16;
                se = 0;
                if (s.length() >= 19 && s.charAt(16) == ':') { se = Integer.parseInt(s.substring(17, 19)); i = 19; }
                if (i < s.length() && s.charAt(i) == '.') { i++; while (i < s.length() && Character.isDigit(s.charAt(i))) i++; }
                if (i < s.length()) zone = s.substring(i).trim();
            } else {
                String[] p = s.replace(',', ' ').trim().split("\\s+");
                // Commas become spaces, and a leading word starting with a letter, such as a
                // weekday, is skipped. For 1 мая 24 7:05, j is 0, the month is 4 through the
                // genitive check and year 24 becomes 2024. With no zone, 180 minutes are
                // subtracted, giving 04:05 UTC.
                int j = (p.length > 0 && p[0].length() > 0 && Character.isLetter(p[0].charAt(0))) ? 1 : 0;
                d  = Integer.parseInt(p[j]);
                mo = month(p[j + 1]);
                y  = Integer.parseInt(p[j + 2]);
                if (y < 100) y += 2000;
                String[] tt = p[j + 3].split(":");
                h  = Integer.parseInt(tt[0]);
                mi = Integer.parseInt(tt[1]);
                se = tt.length > 2 ? Integer.parseInt(tt[2]) : 0;
                if (p.length > j + 4) zone = p[j + 4];
            }
            // month() signals an unknown name with -1, and any other bad field throws into the
            // catch, so every failure reaches the caller as -1.
            if (mo < 0) return -1L;
            // Fields go into a cleared UTC calendar and the offset is then subtracted; for
            // example, 18:00 with +03:00 gives 15:00 UTC. Calendar is lenient by default, so
            // out-of-range fields roll over instead of failing.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.clear();
            cal.set(y, mo, d, h, mi, se);
            return cal.getTimeInMillis() - offsetMinutes(zone) * 60000L;
        } catch (Exception e) {
            return -1L;
        }
    }

    private static final String[] MON_EN = {"jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec"};
    private static final String[] MON_RU = {"янв","фев","мар","апр","май","июн","июл","авг","сен","окт","ноя","дек"};
    private static int month(String token) {
        if (token == null) return -1;
        String t = token.toLowerCase();
        // Numeric months 1 to 12 map to 0 to 11, and other numbers give -1. Names match on their
        // first three letters in either table, so September gives 8.
        try { int n = Integer.parseInt(t); return (n >= 1 && n <= 12) ? n - 1 : -1; } catch (NumberFormatException ignore) {}
        if (t.length() < 3) return -1;
        String pre = t.substring(0, 3);
        for (int i = 0; i < 12; i++) if (pre.equals(MON_EN[i]) || pre.equals(MON_RU[i])) return i;
        // genitive "мая"
        return pre.equals("\u043c\u0430\u044f") ? 4 : -1;
    }

    // Zone offset in minutes; without a readable zone UTC+3 is assumed.
    private static int offsetMinutes(String zone) {
        if (zone == null) return 180;
        if (zone.equals("Z")) return 0;
        // Zones shorter than three characters other than Z, and zones without a sign such as EST,
        // give 180. For -05:30 the digits 0530 give 5*60+30 = 330, which is returned as -330.
        if (zone.length() < 3) return 180;
        char c = zone.charAt(0);
        if (c == '+' || c == '-') {
            String s = zone.substring(1).replace(":", "");
            try {
                int min = Integer.parseInt(s.substring(0, 2)) * 60 + (s.length() >= 4 ? Integer.parseInt(s.substring(2, 4)) : 0);
                return c == '-' ? -min : min;
            } catch (Exception ignore) {}
        }
        return 180;
    }
    
    private static byte[] readBytes(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = is.read(buf)) != -1; ) bos.write(buf, 0, r);
            return bos.toByteArray();
        } finally {
            try { is.close(); } catch (Throwable ignore) {}
        }
    }
    
    /** Socket factory that enables every supported protocol from TLSv1 up to TLSv1.3 on the sockets it creates. */
    static final class TlsFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        TlsFactory(SSLSocketFactory delegate) { this.delegate = delegate; }
		/**
		 * Enables the wanted protocols that the socket supports, newest first. If none match, or
		 * anything throws, the socket keeps its own settings.
		 */
		private static Socket fix(Socket s) {
			if (s instanceof SSLSocket) {
				try {
					SSLSocket ss = (SSLSocket)s;
					String[] avail = ss.getSupportedProtocols();
					String[] want = new String[]{"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"};
					ArrayList pick = new ArrayList();
					for (int i = 0; i < want.length; i++) {
						for (int j = 0; j < avail.length; j++) {
							if (want[i].equals(avail[j])) pick.add(want[i]);
						}
					}
					if (pick.size() > 0) ss.setEnabledProtocols((String[])pick.toArray(new String[pick.size()]));
				} catch (Throwable ignore) {}
			}
			return s;
		}

        @Override public Socket createSocket(String host, int port) throws IOException { return fix(delegate.createSocket(host, port)); }
        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return fix(delegate.createSocket(host, port, localHost, localPort)); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return fix(delegate.createSocket(host, port)); }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return fix(delegate.createSocket(address, port, localAddress, localPort)); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return fix(delegate.createSocket(s, host, port, autoClose)); }
        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    }
}
