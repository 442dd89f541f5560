/*
 * Stand-in, not part of the app: the device's DNS resolver. A tiny UDP server on 127.0.0.1:53
 * that answers every A query with 127.0.0.1, so the app's own resolver (Dns, which asks the
 * servers named by the net.dns1.. properties) always ends on this machine and never goes on to
 * its fixed public resolvers. As a Robolectric lifecycle plugin (registered in
 * src/test/resources/META-INF/services) it starts before each test and sets net.dns1=127.0.0.1.
 * Binding port 53 needs root; SO_REUSEPORT lets several test JVMs share it.
 */
package com.velvenia.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowSystemProperties;

public final class DnsStandIn implements TestEnvironmentLifecyclePlugin {
    private static DatagramSocket sock;

    public void onSetupApplicationState() {
        ensure();
        ShadowSystemProperties.override("net.dns1", "127.0.0.1");
    }

    public static synchronized void ensure() {
        if (sock != null) return;
        try {
            final DatagramSocket s = new DatagramSocket(null);
            s.setOption(StandardSocketOptions.SO_REUSEPORT, Boolean.TRUE);
            s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 53));
            sock = s;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    byte[] b = new byte[512];
                    while (true) {
                        try {
                            DatagramPacket p = new DatagramPacket(b, b.length);
                            s.receive(p);
                            byte[] r = answer(b, p.getLength());
                            if (r != null) s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                        } catch (Exception e) {
                            if (s.isClosed()) return;
                        }
                    }
                }
            }, "dns-stand-in");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            throw new IllegalStateException("DNS stand-in cannot bind 127.0.0.1:53", e);
        }
    }

    /** The reply to one query: its question echoed and, for type A, the answer 127.0.0.1. */
    public static byte[] answer(byte[] q, int len) {
        int p = 12;
        while (p < len && q[p] != 0) p += (q[p] & 0xff) + 1;
        p += 5; // name end, QTYPE, QCLASS
        if (len < 12 || p > len) return null;
        boolean a = q[p - 4] == 0 && q[p - 3] == 1;
        byte[] r = new byte[p + (a ? 16 : 0)];
        System.arraycopy(q, 0, r, 0, p);
        r[2] = (byte) 0x81; r[3] = (byte) 0x80; // response, recursion desired and available
        r[4] = 0; r[5] = 1; r[6] = 0; r[7] = (byte) (a ? 1 : 0);
        r[8] = r[9] = r[10] = r[11] = 0;
        if (a) {
            byte[] rr = {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1};
            System.arraycopy(rr, 0, r, p, rr.length);
        }
        return r;
    }
}
