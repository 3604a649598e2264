/*
 * Wraps the raw bytes of a reply body in a Parcelable so it can travel in a Bundle. writeToParcel
 * writes the array, and the Parcel constructor, reached through CREATOR, reads it back, so the two
 * must stay in step. The body can then be read back as UTF-8 text.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/**
 * The body of a reply, small enough to travel in a Message's Bundle (the status goes in arg1).
 */
public class SimpleHttpResponse implements Parcelable {
    private final byte[] httpResponseBody;

    public SimpleHttpResponse(byte[] httpResponseBody) {
        this.httpResponseBody = httpResponseBody;
    }

    protected SimpleHttpResponse(Parcel in) {
        // Reads back the single array that writeToParcel wrote; a null body written there comes
        // back as null.
        httpResponseBody = in.createByteArray();
    }

    public String getHttpResponseBodyAsString() {
        // Always decodes as UTF-8, whatever charset the server used; a null body gives null, not
        // an empty string.
        return httpResponseBody == null ? null : new String(httpResponseBody, StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(httpResponseBody);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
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
