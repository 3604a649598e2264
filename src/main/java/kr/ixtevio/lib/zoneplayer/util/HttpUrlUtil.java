/*
 * Does a blocking GET with HttpURLConnection. withQuery builds the URL, the headers are set, and
 * the status and the whole body are packed into an OkHttpResponse; the body comes from the normal
 * stream or the error stream. The connection is disconnected on every path. withQuery is
 * package-visible and HttpUtil uses it too, so both clients build query strings the same way.
 */
package kr.ixtevio.lib.zoneplayer.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * GET requests through HttpURLConnection; the status and the whole body go into an OkHttpResponse
 * (no caller reads its headers).
 */
public class HttpUrlUtil {
    private static final int TIMEOUT_MS = 15000;
    private static final HttpUrlUtil sInstance = new HttpUrlUtil();

    public static HttpUrlUtil with() {
        return sInstance;
    }

    /** Accepts any named host. */
    public static boolean isHostnameVerifier(String host) {
        return StringUtil.isNotBlank(host);
    }

    /**
     * @return the reply, whatever its status; null when no reply came.
     */
    public OkHttpResponse get2(String url, Map<String, String> headers, Map<String, String> params) {
        HttpURLConnection con = null;
        try {
            // This blocks, so it must run off the main thread, where Android refuses network work.
            con = (HttpURLConnection) new URL(withQuery(url, params)).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    con.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            int code = con.getResponseCode();
            // Statuses of 400 and up are read from the error stream, so a 404 page is still
            // returned. That stream may be null, which gives a null body.
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream();
            byte[] body = in == null ? null : readAll(in);
            return new OkHttpResponse(code, body, null);
        } catch (IOException e) {
            Lib.log("get2 " + url + ": " + e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /** The URL with the parameters appended to its query, UTF-8 encoded; null values are left out. */
    static String withQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char sep = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Skipping a null value leaves the separator as it was, so the next pair still gets
            // '?' if none has been written yet.
            if (e.getValue() == null) {
                continue;
            }
            sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            sep = '&';
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the stream even when a read fails.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(OkHttpResponse.BYTES_BUFFER_INITIAL_SIZE);
            byte[] buf = new byte[OkHttpResponse.READ_BUFFER_SIZE];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
