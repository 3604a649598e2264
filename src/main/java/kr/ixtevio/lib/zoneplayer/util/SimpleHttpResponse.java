package kr.ixtevio.lib.zoneplayer.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/**
 * The status and body of a reply, small enough to travel in a Message's Bundle.
 */
public class SimpleHttpResponse implements Parcelable {
    private final int httpStatusCode;
    private final byte[] httpResponseBody;

    public SimpleHttpResponse(int httpStatusCode, byte[] httpResponseBody) {
        this.httpStatusCode = httpStatusCode;
        this.httpResponseBody = httpResponseBody;
    }

    protected SimpleHttpResponse(Parcel in) {
        httpStatusCode = in.readInt();
        httpResponseBody = in.createByteArray();
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getHttpResponseBodyAsString() {
        return httpResponseBody == null ? null : new String(httpResponseBody, StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(httpStatusCode);
        dest.writeByteArray(httpResponseBody);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SimpleHttpResponse> CREATOR = new Creator<SimpleHttpResponse>() {
        @Override
        public SimpleHttpResponse createFromParcel(Parcel in) {
            return new SimpleHttpResponse(in);
        }

        @Override
        public SimpleHttpResponse[] newArray(int size) {
            return new SimpleHttpResponse[size];
        }
    };
}
