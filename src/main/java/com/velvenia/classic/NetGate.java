/*
 * Keeps process-wide failure windows and a per-thread retry mark that together decide, through
 * otherFirst() and tlsLimit(), which stack each https hop uses. fetch() calls fallback() on a
 * first failure and done() after the retry. net() sorts each failure into the windows and into the
 * text lastNet() reports, while api() and seen() keep the latest api-host outcome. watch()
 * registers a connectivity receiver whose netBack() clears all of this state.
 */
package com.velvenia.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/*
 * Chooses which TLS stack, the app's own (TlsKeep) or the system's, an https request goes through.
 *  - After a failure the request is retried once with the other stack first (see fallback/otherFirst).
 *  - A failure of the first stack that is not network-level puts the other stack first for 10 minutes;
 *    a failure during the retry disables the retry for 10 minutes.
 *  - Keeps short diagnostics of the last failures and of the last api answer.
 *  - When the network comes back, everything is reset.
 */
public final class NetGate {
    private NetGate() {}

    /**
     * Until this time, otherFirst() is true on every thread.
     */
    private static long sBadUntil;
    /**
     * Until this time, fallback() grants no retry.
     */
    private static long sSysBad;
    // Set while the current thread retries with the other stack first
    private static final ThreadLocal FORCE = new ThreadLocal();

	private static boolean sWatching;
	private static long sLastBack;

	private static String sNet = "";
	private static String sFirst = "";

	private static String sApi = "";

	public static void api(String url, Throwable t) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(Dns.hostOf(url)).append(": ");
			Throwable c = t;
			// Follows at most four links of the cause chain and cuts each message to 140
			// characters; a null message prints as null.
			for (int i = 0; c != null && i < 4; i++, c = c.getCause()) {
				if (i > 0) sb.append(" <- ");
				String m = String.valueOf(c.getMessage());
				sb.append(c.getClass().getName().replace("org.bouncycastle.", "bc.")).append(": ");
				sb.append((m.length() > 140) ? m.substring(0, 140) : m);
			}
			sApi = sb.toString();
		} catch (Throwable ignore) {}
	}

	// Ends the retry with the other stack on this thread
    public static void done() { FORCE.set(null); }

	public static boolean fallback(IOException e) {
		// net() runs before FORCE is set, so this failure counts as a first-stack failure unless
		// the sBadUntil window is open.
		net(e);
		if (Compat.sdk() >= 16 && FORCE.get() == null && System.currentTimeMillis() >= sSysBad) {
			FORCE.set(Boolean.TRUE);
			return true;
		}
		return false;
	}

	public static String lastNet() {
		StringBuffer sb = new StringBuffer();
		if (sFirst.length() > 0) sb.append("own TLS: ").append(sFirst);
		if (sNet.length() > 0)   sb.append("\nsystem TLS: ").append(sNet);
		return sb.toString();
	}

	static void net(Throwable t) {
		try {
			StringBuffer sb = new StringBuffer();
			Throwable c = t;
			for (int i = 0; c != null && i < 3; i++, c = c.getCause()) {
				if (i > 0) sb.append(" <- ");
				String m = String.valueOf(c.getMessage());
				sb.append(c.getClass().getName().replace("org.bouncycastle.", "bc.")).append(": ");
				sb.append((m.length() > 90) ? m.substring(0, 90) : m);
			}
			long now = System.currentTimeMillis();
			// A failure during the retry, or while the window already routes first attempts
			// elsewhere, means both stacks failed. In that case the window closes and retries are
			// blocked for 600000 ms. Otherwise a failure netLevel() does not blame on the network,
			// such as an SSLException at time t, keeps otherFirst() true until t + 600000.
			if (FORCE.get() != null || now < sBadUntil) {
				sNet = sb.toString();
				sBadUntil = 0;
				sSysBad = now + 10 * 60 * 1000;
			} else {
				sFirst = sb.toString();
				if (!netLevel(t)) sBadUntil = now + 10 * 60 * 1000;
			}
			CrashLog.crumb("tls failed: " + sb);
		} catch (Throwable ignore) {}
	}

	public static void netBack() {
        sBadUntil = 0;
		sSysBad = 0;
		sNet = sFirst = "";
		Dns.reset();
		TlsKeep.reset();
		Retry.netBack();
		Warn.netBack();
    }
	
	/**
	 * Looks at up to six causes. Socket, timeout, unknown-host, interruption or TlsKeep.LinkErr
	 * causes count as network-level.
	 */
	private static boolean netLevel(Throwable t) {
		Throwable c = t;
		for (int i = 0; c != null && i < 6; i++, c = c.getCause()) {
			if (c instanceof TlsKeep.LinkErr) return true;
			if (c instanceof SocketException) return true;
			if (c instanceof SocketTimeoutException) return true;
			if (c instanceof UnknownHostException) return true;
			if (c instanceof InterruptedIOException) return true;
		}
		return false;
	}

	static boolean otherFirst() {
        return Compat.sdk() >= 16 && (FORCE.get() != null || System.currentTimeMillis() < sBadUntil);
    }

	// Records the last answer from the api host for diagnostics.
	public static void seen(String url, NetFix.Result res) {
		try {
			if (res == null || url == null || url.indexOf("api.velvenia.tv") < 0) return;
			String body = res.body == null ? "" : new String(res.body, 0, Math.min(res.body.length, 200), "UTF-8");
			sApi = "HTTP " + res.status + " " + url + " : " + body.replace('\n', ' ').replace('\r', ' ');
			sSeenOk = (res.status == 200);
		} catch (Throwable ignore) {}
	}
	
	private static boolean sSeenOk;
	
	// Lowest SDK level at which an https URL goes through the system stack.
	public static int tlsLimit(String url) {
	    // Normally, below 21 the result 21 sends https to TlsKeep; from 21 up, hosts Dns.systemOk
	    // accepts use the system stack and others use TlsKeep. otherFirst() turns below 21 into
	    // the system stack and 21 and up into TlsKeep.
	    if (otherFirst()) return Compat.sdk() < 21 ? 0 : 1000;
    	return Compat.sdk() < 21 || Dns.systemOk(Dns.hostOf(url)) ? 21 : 1000;
	}

	public static void watch(Context app) {
        if (sWatching || app == null) return;
        sWatching = true;
        try {
            BroadcastReceiver r = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    try {
                        if (!NetWatch.online(c)) return;
                        long now = System.currentTimeMillis();
                        // sLastBack starts at 0, so the first online broadcast passes, and a burst
                        // of broadcasts within 2500 ms causes only one netBack().
                        if (now - sLastBack > 2500) {
                            sLastBack = now;
                            CrashLog.crumbSafe("network is back");
                            netBack();
                        }
                    } catch (Throwable ignore) {}
                }
            };
            app.registerReceiver(r, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Throwable ignore) {
            // Clearing the flag lets a later watch() call try to register again.
            sWatching = false;
        }
    }
}
