/*
 * Wraps an HTTP response as an in-memory status code, fully read body bytes and headers. It is
 * built either from raw values or from a response of the older com.squareup.okhttp client or of
 * okhttp3. The response constructors read the body once through bytes(), which consumes it, so the
 * original body cannot be read again afterwards.
 */
package kr.ixtevio.lib.zoneplayer.util;

import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.Headers;

public class OkHttpResponse implements Serializable {
    public static final int BYTES_BUFFER_INITIAL_SIZE = 32768;
    public static final int READ_BUFFER_SIZE = 8192;
    public static final int FILE_BUFFER_SIZE = 8192;
    /**
     * Stays -1 when a constructor receives a null response.
     */
    private int httpStatusCode = -1;
    private byte[] httpResponseBody = null;
    private Headers headers = null;

    public OkHttpResponse(int code, byte[] body, Headers headers){
        httpStatusCode = code;
        httpResponseBody = body;
        this.headers = headers;
    }

    /**
     * Takes the older client's Response. This path never copies headers, so getHeaders returns
     * null for objects built here.
     */
    public OkHttpResponse(Response response) {
        if(response != null) {
            httpStatusCode = response.code();
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // On an IOException the error is only printed, which leaves the body null
                    // while the status code is already set.
                    httpResponseBody = body.bytes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Lib.log("response is null");
        }
    }

    public OkHttpResponse(okhttp3.Response response) {
        if(response != null) {
            httpStatusCode = response.code();
            okhttp3.ResponseBody body = response.body();
            if (body != null) {
                try {
                    httpResponseBody = body.bytes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Headers are copied only when a body exists, so a response with no body yields
                // null headers.
                headers = response.headers();
            }
        } else {
            Lib.log("response is null");
        }
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public byte[] getHttpResponseBody() {
        return httpResponseBody;
    }

    public Headers getHeaders() {
        return headers;
    }
}
