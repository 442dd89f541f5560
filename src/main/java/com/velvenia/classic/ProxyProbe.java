/*
 * Checks whether a server socket accepts a loopback connection. works() runs up to two once()
 * attempts on a worker thread, and each attempt connects a client to the socket's port and accepts
 * it with a 1.5 s timeout. It waits at most 4 s, logs the outcome, and on failure sets the shared
 * dead flag and closes the socket.
 */
package com.velvenia.classic;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class ProxyProbe {
    /** Set once a probe has failed. */
    static volatile boolean dead = false;

    private ProxyProbe() {}

    private static boolean once(ServerSocket s) {
        Socket c = null;
        try {
            c = new Socket(InetAddress.getByName("127.0.0.1"), s.getLocalPort());
            s.setSoTimeout(1500);
            s.accept().close();
            // Restores an unlimited accept timeout so later accepts on this socket don't time out.
            s.setSoTimeout(0);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (c != null) try { c.close(); } catch (Throwable t) {}
        }
    }

    /**
     * @return whether a local connection to the socket is accepted within two
     * tries; otherwise marks the proxy dead and closes the socket
     */
    static boolean works(final ServerSocket s) {
        final boolean[] ok = new boolean[1];
        Thread t = new Thread(new Runnable() { public void run() {
            for (int k = 0; k < 2 && !ok[0]; k++) {
                ok[0] = once(s);
                if (!ok[0]) try { Thread.sleep(200); } catch (InterruptedException e) { return; }
            }
        } });
        t.start();
        try { t.join(4000); } catch (InterruptedException e) {}
        CrashLog.crumb("proxy probe " + (ok[0] ? "ok" : "FAILED") + " port " + s.getLocalPort());
        if (!ok[0]) {
            dead = true;
            try { s.close(); } catch (Throwable x) {}
        }
        return ok[0];
    }
}
