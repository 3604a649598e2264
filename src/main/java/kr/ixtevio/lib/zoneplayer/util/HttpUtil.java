/*
 * Runs GET requests on one OkHttpClient with 15-second connect and read timeouts, building URLs
 * with HttpUrlUtil.withQuery so that both HTTP paths form the same query string. get2 blocks the
 * calling thread and returns an OkHttpResponse or null. getAsync returns at once, and its outcome
 * reaches the given Handler as a message with what 0, handled on the Handler's own thread.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET requests through OkHttp, blocking (get2) or on OkHttp's threads with the reply handed to a
 * Handler (getAsync).
 */
public class HttpUtil {
    /** The Bundle key of the SimpleHttpResponse that getAsync sends. */
    public static final String ASYNC_RESULT = "http-util.async.result";

    private static final HttpUtil sInstance = new HttpUtil();
    /**
     * One client serves all calls, so they share its connection pool and dispatcher threads.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static HttpUtil with() {
        return sInstance;
    }

    private Request request(String url, Map<String, String> headers, Map<String, String> params) throws IOException {
        // header replaces any earlier value for the same name.
        Request.Builder builder = new Request.Builder().url(HttpUrlUtil.withQuery(url, params));
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
        }
        return builder.build();
    }

    /**
     * @return the reply, whatever its status; null when no reply came.
     */
    public OkHttpResponse get2(String url, Map<String, String> headers, Map<String, String> params) {
        // The Response is closed when this block ends, right after the OkHttpResponse is built
        // from it.
        try (Response response = client.newCall(request(url, headers, params)).execute()) {
            return new OkHttpResponse(response);
        } catch (IOException | IllegalArgumentException e) {
            Lib.log("get2 " + url + ": " + e);
            return null;
        }
    }

    /**
     * Sends the reply to the handler: arg1 is the status (-1 when no reply came) and the data
     * Bundle holds a SimpleHttpResponse under ASYNC_RESULT.
     */
    public void getAsync(final Handler handler, String url, Map<String, String> headers, Map<String, String> params) {
        Request request;
        try {
            request = request(url, headers, params);
        } catch (IOException | IllegalArgumentException e) {
            Lib.log("getAsync " + url + ": " + e);
            // A bad URL is reported like a network failure, with arg1 -1 and no data, and it is
            // sent before any call is made.
            handler.sendMessage(handler.obtainMessage(0, -1, 0));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure runs on an OkHttp thread; sendMessage hands the message over to the
                // Handler's thread.
                handler.sendMessage(handler.obtainMessage(0, -1, 0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 4xx or 5xx reply also arrives here, with its status in arg1 and its body in
                // the data.
                Message msg = handler.obtainMessage(0, response.code(), 0);
                Bundle bundle = new Bundle();
                try {
                    // bytes() reads the whole body into memory.
                    bundle.putParcelable(ASYNC_RESULT, new SimpleHttpResponse(response.body() == null ? null : response.body().bytes()));
                } catch (IOException e) {
                    response.close();
                    // A body read that fails after a reply arrived sends the same -1 message as a
                    // network failure, so the receiver cannot tell the two apart.
                    handler.sendMessage(handler.obtainMessage(0, -1, 0));
                    return;
                }
                msg.setData(bundle);
                response.close();
                handler.sendMessage(msg);
            }
        });
    }
}
