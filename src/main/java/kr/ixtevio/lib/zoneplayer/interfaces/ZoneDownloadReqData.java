/*
 * Extends the download record with request and progress fields: download id, index, status,
 * result, location, message, sizes, item counters and certificate code and message. Its own
 * writeToParcel and readFromParcel replace the inherited ones, so the parcel holds only these
 * fields plus the subtitle list. toString dumps the whole object as pretty-printed JSON.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class ZoneDownloadReqData extends ZoneDownloadData implements
		Parcelable {

	public int downloadID;
	public String courseImageURL;
	public String lectureImageURL;
	public String jsonStringSubtitles;
	public String jsonStringBookmark;
	public String downURL;
	public int downloadIndex;
	public int downloadStatus = 0;
	public int downloadResult = 0;
	public int downloadLocation;
	public String downloadMsg;
	public long downloadTime;
	public long downloadSize;
	public int wbiItemSize;
	public int wbiCurrentItem;
	public int certificateCode;
	public String certificateMsg;

	public ZoneDownloadReqData() {
	}

	/**
	 * The implicit super() runs the inherited no-arg constructor and field initializers first,
	 * then the overridden readFromParcel fills this class's fields; inherited fields other than
	 * the subtitle list keep their defaults.
	 */
	public ZoneDownloadReqData(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match readFromParcel: downloadID, the subtitle list, then the remaining
		// fields as declared.
		dest.writeInt(downloadID);
		dest.writeList(arrayListSubtitles);
		dest.writeString(courseImageURL);
		dest.writeString(lectureImageURL);
		dest.writeString(jsonStringSubtitles);
		dest.writeString(jsonStringBookmark);
		dest.writeString(downURL);
		dest.writeInt(downloadIndex);
		dest.writeInt(downloadStatus);
		dest.writeInt(downloadResult);
		dest.writeInt(downloadLocation);
		dest.writeString(downloadMsg);
		dest.writeLong(downloadTime);
		dest.writeLong(downloadSize);
		dest.writeInt(wbiItemSize);
		dest.writeInt(wbiCurrentItem);
		dest.writeInt(certificateCode);
		dest.writeString(certificateMsg);
	}

	@Override
	public void readFromParcel(Parcel in) {
		downloadID = in.readInt();
		in.readList(arrayListSubtitles, ZoneDownloadReqData.class.getClassLoader());
		courseImageURL = in.readString();
		lectureImageURL = in.readString();
		jsonStringSubtitles = in.readString();
		jsonStringBookmark = in.readString();
		downURL = in.readString();
		downloadIndex = in.readInt();
		downloadStatus = in.readInt();
		downloadResult = in.readInt();
		downloadLocation = in.readInt();
		downloadMsg = in.readString();
		downloadTime = in.readLong();
		downloadSize = in.readLong();
		wbiItemSize = in.readInt();
		wbiCurrentItem = in.readInt();
		certificateCode = in.readInt();
		certificateMsg = in.readString();
	}

	@Override
	public String toString() {
		// Gson reflects over the fields of this class and of ZoneDownloadData, so the JSON covers
		// inherited fields that the parcel leaves out.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String strInfo = gson.toJson(this);
		return strInfo;
	}

	public static final Creator<ZoneDownloadReqData> CREATOR = new Creator<ZoneDownloadReqData>() {
		@Override
		public ZoneDownloadReqData createFromParcel(Parcel in) {
			return new ZoneDownloadReqData(in);
		}

		@Override
		public ZoneDownloadReqData[] newArray(int size) {
			return new ZoneDownloadReqData[size];
		}
	};
}
