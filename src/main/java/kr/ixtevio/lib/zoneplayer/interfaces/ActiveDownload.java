/*
 * Pairs a download request with the listener that follows it and makes the pair Parcelable, though
 * only the request crosses the parcel.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

public class ActiveDownload implements Parcelable {

	public ZoneDownloadReqData DOWNLOAD_REQ_DATA = null;
	public IDownloadItemListener DOWNLOAD_LISTENER = null;

	/**
	 * An instance rebuilt by CREATOR has the request but a null DOWNLOAD_LISTENER, since the
	 * listener is never written.
	 */
	protected ActiveDownload(Parcel in) {
		DOWNLOAD_REQ_DATA = in.readParcelable(ZoneDownloadReqData.class
				.getClassLoader());
	}

	public ActiveDownload(ZoneDownloadReqData requestData,
			IDownloadItemListener listener) {
		DOWNLOAD_REQ_DATA = requestData;
		DOWNLOAD_LISTENER = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Flags pass through to the request's own writeToParcel.
		dest.writeParcelable(DOWNLOAD_REQ_DATA, flags);
	}

	public static final Creator<ActiveDownload> CREATOR = new Creator<ActiveDownload>() {
		@Override
		public ActiveDownload createFromParcel(Parcel in) {
			return new ActiveDownload(in);
		}

		@Override
		public ActiveDownload[] newArray(int size) {
			return new ActiveDownload[size];
		}
	};
}
