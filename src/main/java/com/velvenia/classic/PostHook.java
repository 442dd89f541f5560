package com.velvenia.classic;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Turns requests into JSON POSTs when a body has been set for the current
 * thread.
 */
final class PostHook {
    /**
     * The body is per thread, so requests on other threads stay GET. A body left set turns every
     * later request on this thread into a POST until clear().
     */
    private static final ThreadLocal BODY = new ThreadLocal();

    private PostHook() {}

    static void set(String body) { BODY.set(body); }
    static void clear() { BODY.set(null); }

    /** Sends the pending body as a JSON POST on the connection. */
    static void apply(HttpURLConnection conn) throws java.io.IOException {
        String body = (String) BODY.get();
        if (body == null) return;
        byte[] data = body.getBytes("UTF-8");
        // Must run before the connection is made, because the method and headers cannot change
        // after that. The stream is flushed but left open.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        // Byte count of the UTF-8 form, not the character count.
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));
        OutputStream out = conn.getOutputStream();
        out.write(data);
        out.flush();
    }

    /**
     * Rewrites a raw GET request into a POST carrying the pending body.
     *
     * @param request the raw HTTP request
     * @return the rewritten POST, or the original request if there is no body,
     * it is not a GET or it cannot be rewritten
     */
    static String wrap(String request) {
        String body = (String) BODY.get();
        if (body == null || !request.startsWith("GET ")) return request;
        try {
            int len = body.getBytes("UTF-8").length;

            // Drops "GET " and the final blank line, keeping the request line and headers. With no
            // blank line, substring throws and the request is returned unchanged.
            return "POST " + request.substring(4, request.lastIndexOf("\r\n\r\n")) + "\r\n"
                    + "Content-Type: application/json\r\n"
                    + "Content-Length: " + len + "\r\n"
                    + "\r\n"
                    + new String(body.getBytes("UTF-8"), "ISO-8859-1");
        } catch (Exception e) {
            return request;
        }
    }
}
