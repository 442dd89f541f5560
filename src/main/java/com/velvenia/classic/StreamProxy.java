/*
 * Runs a loopback HTTP server that passes stream requests to Prefetch and returns the bytes,
 * rewriting HLS playlists so their entries point back at the server, and streams AacPipe audio.
 * get creates the single instance, bound to a port the system chooses. open checks the server with
 * ProxyProbe and starts a daemon accept loop that gives each connection its own thread. serve
 * reads the request line and sends /a?i= requests to serveAudio; otherwise it fetches the decoded
 * u= parameter. Because rewritten playlists carry /p?u= urls, each variant, segment and key
 * request a player makes comes back through serve.
 */
package com.velvenia.classic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Local loopback HTTP proxy: fetches streams through Prefetch, rewrites HLS playlists so every
 * referenced uri goes through the proxy again, and serves AacPipe audio.
 */
public final class StreamProxy {

    private static StreamProxy instance;

    /** The singleton, started on demand and restarted when its server is gone. */
    public static StreamProxy get() {
        synchronized (StreamProxy.class) {
            // A failed open leaves server null, so every later call tries to open a new server
            // until one succeeds.
            if (instance == null || instance.server == null || instance.server.isClosed()) {
                instance = new StreamProxy();
                instance.open();
            }
            return instance;
        }
    }

    /** Whether the url has to go through the proxy. */
    public static boolean needed(String url) {
        return Dns.proxyNeeded(url);
    }

    /** The url through the proxy when needed; wrap leaves it unchanged if the proxy could not start. */
    public static String maybe(String url) {
        return needed(url) ? get().wrap(url) : url;
    }

    private ServerSocket server;
    private int port;

    private StreamProxy() {
    }

    private void open() {
        try {
            // Port 0 lets the system pick a free port; the backlog is 8, and only the loopback
            // address is bound.
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            port = server.getLocalPort();
            // If the probe fails, server stays null and wrap returns urls unchanged.
            if (!ProxyProbe.works(server)) {
                server = null;
                return;
            }
        } catch (IOException e) {
            server = null;
            return;
        }
        Thread loop = new Thread(new Runnable() {
            public void run() {
                // Any accept failure, including a closed socket, ends the loop for good.
                while (server != null && !server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Runnable serve = new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        };
                        // Each connection gets its own thread, so a long audio stream does not
                        // hold up other requests.
                        new Thread(serve).start();
                    } catch (final Throwable t) {
                        break;
                    }
                }
            }
        });
        loop.setDaemon(true);
        loop.start();
    }

    /** The proxied form of a url, or the url itself when the proxy is not running. */
    public String wrap(String url) {
        if (server == null) return url;
        try {
            return "http://127.0.0.1:" + port + "/p?u=" + URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    public String pipeUrl(int id) {
        if (server == null) return null;
        // Example: id 42 gives /a?i=42.m4a, and serveAudio reads back the digits before the dot.
        return "http://127.0.0.1:" + port + "/a?i=" + id + ".m4a";
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            // ISO-8859-1 maps every byte to one char, so a raw non-ASCII byte in the request never fails to decode
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String request = in.readLine();
            String header;
            // Headers are read and discarded up to the blank line, so a Range or any other request
            // header has no effect.
            while ((header = in.readLine()) != null && header.length() > 0) {
            }
            OutputStream out = socket.getOutputStream();
            if (request == null) return;

            // audio endpoint: stream an AacPipe
            if (request.startsWith("GET /a?i=")) {
                serveAudio(socket, request);
                return;
            }

            // For GET /p?u=X HTTP/1.1, the value runs from after u= to the next space; if either
            // mark is missing, the reply is 400.
            int key = request.indexOf("u=");
            int end = request.indexOf(' ', key);
            if (key < 0 || end < 0) {
                out.write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
                return;
            }
            String url = URLDecoder.decode(request.substring(key + 2, end), "UTF-8");
            try {
                NetFix.Result result = Prefetch.fetch(url);
                String kind = "application/octet-stream";
                byte[] body = result.body;
                if (looksLikePlaylist(url, result.body)) {
                    String text = new String(result.body, "UTF-8");
                    // Relative entries are resolved against result.url when present, otherwise
                    // against the requested url.
                    String base = result.url != null ? result.url : url;
                    Prefetch.scan(text, base);
                    // Content-Length below is taken from the rewritten bytes, not from the fetched
                    // body.
                    body = rewrite(text, base).getBytes("UTF-8");
                    kind = "application/vnd.apple.mpegurl";
                }
                // The upstream status is passed on with a fixed reason phrase; Connection: close
                // matches closing the socket after one response.
                out.write(("HTTP/1.1 " + result.status + " X\r\nContent-Type: " + kind
                        + "\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(body);
                out.flush();
            } catch (Exception e) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".getBytes());
            }
        } catch (Exception ignored) {
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean looksLikePlaylist(String url, byte[] body) {
        if (url.indexOf(".m3u8") >= 0) return true;
        // A url containing .m3u8 anywhere, query included, counts as a playlist, as does a body
        // longer than 7 bytes that starts with #EXTM.
        return body.length > 7 && body[0] == '#' && body[1] == 'E' && body[2] == 'X' && body[3] == 'T'
                && body[4] == 'M';
    }

    /** Point every uri in the playlist at this proxy: segment and variant lines and URI="..." attributes;
     *  other tags stay as they are. */
    private String rewrite(String text, String base) {
        // trim also drops a trailing carriage return, so CRLF playlists come out with plain
        // newlines; blank lines are kept.
        String[] lines = text.split("\n");
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0) {
                out.append('\n');
                continue;
            }
            if (line.charAt(0) == '#') {
                // Only the first URI="..." on a tag line is rewritten; the quotes stay and only
                // the value between them changes.
                int tag = line.indexOf("URI=\"");
                if (tag >= 0) {
                    int close = line.indexOf('"', tag + 5);
                    if (close > 0) {
                        line = line.substring(0, tag + 5)
                                + wrap(Hls.resolve(base, line.substring(tag + 5, close)))
                                + line.substring(close);
                    }
                }
                out.append(line).append('\n');
            } else {
                // Every line that is not a tag is treated as a uri, resolved against base and
                // wrapped.
                out.append(wrap(Hls.resolve(base, line))).append('\n');
            }
        }
        return out.toString();
    }

    /** Serve an AacPipe's bytes as they arrive, after waiting up to 30 s for its total length. */
    private void serveAudio(Socket socket, String request) throws Exception {
        // A timeout of 0 means reads never time out, since the connection stays open for the whole
        // stream.
        socket.setSoTimeout(0);
        int dot = request.indexOf('.', 9);
        // GET /a?i= is nine characters, so the id runs from index 9 to the next dot; a non-numeric
        // id throws into serve's catch and the socket is closed.
        int id = Integer.parseInt(request.substring(9, dot));
        AacPipe pipe = AacPipe.find(id);
        OutputStream out = socket.getOutputStream();
        if (pipe == null) {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
            return;
        }
        int cursor = pipe.claim();
        long length = pipe.total(30000);
        CrashLog.crumbSafe("aud proxy open " + id + " owner " + cursor + " length " + length);
        // If the total is still 0 or less after waiting up to 30 s, the reply is 504.
        if (length <= 0) {
            out.write("HTTP/1.1 504 Gateway Timeout\r\nConnection: close\r\n\r\n".getBytes());
            return;
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mp4\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes());
        out.flush();
        long sent = 0;
        while (true) {
            // Each piece is written and flushed as it arrives, and null from take ends the stream;
            // sent is only logged.
            byte[] piece = pipe.take(cursor, 30000);
            if (piece == null) {
                break;
            }
            out.write(piece);
            out.flush();
            sent += piece.length;
        }
        CrashLog.crumbSafe("aud proxy end " + id + " sent " + sent);
    }
}
