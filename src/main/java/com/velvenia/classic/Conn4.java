package com.velvenia.classic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Открывает сырой сокет до указанного хоста, поддерживая и ПРЯМОЕ, и ЧЕРЕЗ
 * ПРОКСИ подключение. Если прокси найден, сокет открывается через HTTP CONNECT
 * к прокси; если туннель не удался — напрямую к адресу хоста.
 *
 * Возвращает сокет, по которому уже идёт канал до `host:port`; дальше поверх
 * него работают обычные InputStream/OutputStream (например, для TLS).
 */
public final class Conn4 {

    /** Потолок на ОДИН адрес, мс. */
    private static final int PER_ADDRESS = 30_000;

    private Conn4() {}

    /**
     * Пытается подключиться по каждому адресу, не больше чем к четырём.
     * Сначала пробуются IPv4-адреса, затем остальные. Таймаут на адрес
     * ограничен сверху PER_ADDRESS.
     */
    private static Socket connectAll(String host, int port, int timeout,
                                              java.net.InetAddress[] addrs)
            throws IOException {
        java.util.ArrayList ordered = new java.util.ArrayList();
        for (int i = 0; i < addrs.length; i++)
            if (addrs[i].getAddress().length == 4) ordered.add(addrs[i]);
        for (int i = 0; i < addrs.length; i++)
            if (addrs[i].getAddress().length != 4) ordered.add(addrs[i]);

        // A non-positive timeout means PER_ADDRESS, and larger values are capped: 45000 becomes
        // 30000, while 5000 stays 5000.
        int per = Math.min(timeout <= 0 ? PER_ADDRESS : timeout, PER_ADDRESS);
        IOException last = null;
        // Each failed socket is closed before the next try, and the last failure is rethrown.
        for (int i = 0; i < ordered.size() && i < 4; i++) {
            Socket s = new Socket();
            try {
                s.connect(new java.net.InetSocketAddress(
                        (java.net.InetAddress) ordered.get(i), port), per);
                return s;
            } catch (IOException e) {
                last = e;
                try { s.close(); } catch (IOException x) {}
            }
        }
        if (last != null) throw last;
        // Reached only when the address list is empty.
        throw new IOException("no address for " + host);
    }

    /** Прямое подключение по имени хоста с таймаутом соединения; при неудаче — повтор со свежим DNS. */
    private static Socket direct(String host, int port, int connectTimeout) throws IOException {
        try {
            java.net.InetAddress[] addrs = Dns.all(host);
            return connectAll(host, port, connectTimeout, addrs);
        } catch (IOException err) {
            java.net.InetAddress[] fresh = Dns.refresh(host);
            // If the fresh lookup gives nothing, the first error is rethrown unchanged.
            if (fresh == null || fresh.length == 0) throw err;
            return connectAll(host, port, connectTimeout, fresh);
        }
    }

    /**
     * Адрес прокси через рефлексию: сначала android.net.Proxy, затем прокси,
     * который отдаёт сервис connectivity.
     */
    private static String[] fromSystem() {
        try {
            Class cls = Class.forName("android.net.Proxy");
            String h = (String) cls.getMethod("getDefaultHost").invoke(null);
            int p = ((Integer) cls.getMethod("getDefaultPort").invoke(null)).intValue();
            if (h != null && h.length() > 0 && p > 0) return new String[]{h, String.valueOf(p)};
        } catch (Throwable t) {}
        try {
            android.content.Context ctx = CrashLog.ctx();
            Object cm = (ctx == null) ? null : ctx.getSystemService("connectivity");
            String[] methods = new String[]{"getProxy", "getGlobalProxy"};
            for (int i = 0; cm != null && i < methods.length; i++) {
                try {
                    Object proxy = cm.getClass().getMethod(methods[i]).invoke(cm);
                    // A null result from getProxy moves on to getGlobalProxy.
                    if (proxy == null) continue;
                    String h = (String) proxy.getClass().getMethod("getHost").invoke(proxy);
                    int p = ((Integer) proxy.getClass().getMethod("getPort").invoke(proxy)).intValue();
                    if (h != null && h.length() > 0 && p > 0) return new String[]{h, String.valueOf(p)};
                } catch (Throwable t) {}
            }
        } catch (Throwable t) {}
        return null;
    }

    /** Есть ли активный прокси для этого хоста. */
    public static boolean hasProxy(String targetHost) {
        return proxyFor(targetHost) != null;
    }

    /**
     * @return сокет, к которому установлено соединение до host:port.
     */
    public static Socket open(String host, int port, int connectTimeout) throws IOException {
        String[] proxy = proxyFor(host);
        if (proxy != null) {
            try {
                return viaProxy(proxy, host, port, connectTimeout);
            } catch (IOException e) {
                // прокси не сработал — пробуем напрямую
                CrashLog.crumbSafe("proxy failed: " + e);
            }
        }
        // Errors from the direct connection propagate to the caller.
        return direct(host, port, connectTimeout);
    }

    private static String[] proxyFor(String targetHost) {
        try {
            String ph = System.getProperty("https.proxyHost");
            String pp = System.getProperty("https.proxyPort");
            if (ph == null || ph.length() == 0) {
                ph = System.getProperty("http.proxyHost");
                pp = System.getProperty("http.proxyPort");
            }
            if (ph == null || ph.length() == 0) {
                // Системные свойства пусты: спрашиваем систему через рефлексию.
                String[] sys = fromSystem();
                if (sys == null) return null;
                ph = sys[0];
                pp = sys[1];
            }
            // non-proxy list (как в java.net): хосты, которые минуют прокси
            String non = System.getProperty("http.nonProxyHosts");
            if (non != null) {
                String[] pats = non.split("\\|");
                for (int i = 0; i < pats.length; i++) {
                    String g = pats[i].trim();
                    if (g.length() == 0) continue;
                    // Matches either exactly or by suffix after a leading "*"; for example,
                    // "*.local" matches "tv.local".
                    if (g.equals(targetHost) ||
                        (g.startsWith("*") && targetHost.endsWith(g.substring(1)))) return null;
                }
            }
            // When the port property is missing or empty, the port defaults to 8080.
            return new String[]{ ph, (pp == null || pp.length() == 0) ? "8080" : pp };
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * HTTP CONNECT-туннель: шлём "CONNECT host:port HTTP/1.1" к прокси, читаем
     * ответ — если в начале статус-строки есть " 200", возвращаем тот же сокет,
     * уже «привязанный» к цели.
     */
    private static Socket viaProxy(String[] proxy, String host, int port, int connectTimeout)
            throws IOException {
        // The proxy itself is reached through direct, so it gets the same IPv4-first order and DNS
        // retry.
        Socket sock = direct(proxy[0], Integer.parseInt(proxy[1]), connectTimeout);
        try {
            // The read timeout is at least 8000 ms, so a zero connectTimeout cannot leave the read
            // blocking forever. The timeout stays set on the returned socket.
            sock.setSoTimeout(Math.max(connectTimeout, 8000));
            OutputStream os = sock.getOutputStream();
            String req = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n"
                + "Host: " + host + ":" + port + "\r\n\r\n";
            os.write(req.getBytes("US-ASCII"));
            os.flush();

            InputStream is = sock.getInputStream();
            StringBuffer buf = new StringBuffer();
            int c;
            // читаем до \r\n\r\n, но не больше ~8КБ
            while ((c = is.read()) >= 0) {
                // Reading one byte at a time means nothing after the blank line is taken from the
                // stream, so the tunnelled data stays intact for the caller.
                buf.append((char) c);
                int len = buf.length();
                if (len >= 4
                    && buf.charAt(len-1) == '\n' && buf.charAt(len-2) == '\r'
                    && buf.charAt(len-3) == '\n' && buf.charAt(len-4) == '\r') break;
                // Stops just past 8192 chars even without a blank line; the status check below
                // then decides.
                if (len > 8192) break;
            }
            String status = buf.toString();
            // The " 200" must start within the first 13 characters, i.e. in the status line. For
            // example, "HTTP/1.1 200 Connection established" has it at index 8, while a 200
            // appearing later in the headers does not count.
            if (status.indexOf(" 200") < 0 || status.indexOf(" 200") > 12)
                throw new IOException("proxy refused: " + (status.length() > 40 ? status.substring(0,40) : status));
            return sock;
        } catch (IOException e) {
            try { sock.close(); } catch (IOException c) {}
            throw e;
        }
    }
}
