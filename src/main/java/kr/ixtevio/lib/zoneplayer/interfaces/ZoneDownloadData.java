/*
 * Parcelable record describing one downloadable item: the site and user it belongs to, the file
 * and its quality, course and lecture details, subtitle and bookmark lists, drm and lms fields,
 * images and timing values. writeToParcel and readFromParcel walk the fields in one fixed
 * sequence, which is the whole wire format. CREATOR or the Parcel constructor rebuilds an instance
 * by running readFromParcel on a fresh object.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;

public class ZoneDownloadData implements Parcelable {

	public String siteID;
	public String siteName;
	public String siteInfo;
	public String siteImagePath;
	public int siteSeq;
	public String userID;

	/**
	 * Lists are created empty here because readFromParcel fills them with readList, which appends
	 * to an existing list rather than allocating one.
	 */
	public ArrayList<Wbi> wbiArrayList = new ArrayList<>();
	public int wbiStartIndex;

	/**
	 * fileID and lmsID start at -1, and userKey, etcInfo, extInfo, playCurTime, studyTime and
	 * progressTime at an empty string, only for objects built with the no-arg constructor;
	 * readFromParcel overwrites every one of them, with null strings too.
	 */
	public int fileID = -1;
	public String isWbi;
	public String reqVersion;
	public String fileName;
	public String videoQuality;
	public String videoQualityName;
	public long fileSize;
	public String durationTime;
	public String userKey = "";
	public String etcInfo = "";
	public String extInfo = "";

	public String courseID;
	public String courseName;
	public Bitmap courseImage;
	public String courseImagePath;
	public String teacherName;
	public String lectureID;
	public String lectureName;
	public String lectureImagePath;

	public int courseSeq;
	public int lectureSeq;
	public int lectureAllSeq;

	public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<>();

	public String drmURL;
	public String drmTime;

	public int lmsID = -1;
	public String lmsURL;
	public String lmsTime;
	public String playCurTime = "";
	public String studyTime = "";
	public String progressTime = "";
	public int progressRate;

	public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<>();

	public String pID;
	public String drmID;
	/**
	 * Flag-like values stored as single bytes and carried with writeByte and readByte.
	 */
	public byte isDrmAuth;
	public int limitUseTime;
	public String useLimitMessage;
	public String courseURL;

	public String filePath;
	public Bitmap picture;
	public byte pictureParsed;
	public byte isCert;
	public long createTime;

	public long certStartTime;
	public long certEndTime;
	public long totalSize;
	public long lastTime;
	public String playURL;
	public String playMaxTime;

	public ZoneDownloadData() {

	}

	/**
	 * Used by CREATOR; field initializers have already run, so the lists that readFromParcel
	 * appends to exist.
	 */
	public ZoneDownloadData(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The sequence here must match readFromParcel exactly, item for item and type for type; it
		// differs from declaration order, for example isWbi and wbiStartIndex precede
		// wbiArrayList, so new fields must go at the same position in both methods.
		dest.writeString(siteID);
		dest.writeString(siteName);
		dest.writeString(siteInfo);
		dest.writeString(siteImagePath);
		dest.writeInt(siteSeq);
		dest.writeString(userID);
		dest.writeString(isWbi);
		dest.writeInt(wbiStartIndex);
		// writeList records each element together with its type, which readList needs a class
		// loader to resolve.
		dest.writeList(wbiArrayList);
		dest.writeInt(fileID);
		dest.writeString(reqVersion);
		dest.writeString(fileName);
		dest.writeString(videoQuality);
		dest.writeString(videoQualityName);
		dest.writeLong(fileSize);
		dest.writeString(durationTime);
		dest.writeString(userKey);
		dest.writeString(etcInfo);
		dest.writeString(extInfo);
		dest.writeString(courseID);
		dest.writeString(courseName);
		// A null Bitmap is written as a null entry and read back as null.
		dest.writeParcelable(courseImage, flags);
		dest.writeString(courseImagePath);
		dest.writeString(teacherName);
		dest.writeString(lectureID);
		dest.writeString(lectureName);
		dest.writeString(lectureImagePath);
		dest.writeInt(courseSeq);
		dest.writeInt(lectureSeq);
		dest.writeInt(lectureAllSeq);
		dest.writeList(arrayListSubtitles);
		dest.writeString(drmURL);
		dest.writeString(drmTime);
		dest.writeInt(lmsID);
		dest.writeString(lmsURL);
		dest.writeString(lmsTime);
		dest.writeString(playCurTime);
		dest.writeString(studyTime);
		dest.writeString(progressTime);
		dest.writeInt(progressRate);
		dest.writeList(arrayListBookmark);
		dest.writeString(pID);
		dest.writeString(drmID);
		dest.writeByte(isDrmAuth);
		dest.writeInt(limitUseTime);
		dest.writeString(useLimitMessage);
		dest.writeString(courseURL);
		dest.writeString(filePath);
		dest.writeParcelable(picture, flags);
		dest.writeByte(pictureParsed);
		dest.writeByte(isCert);
		dest.writeLong(createTime);
		dest.writeLong(certStartTime);
		dest.writeLong(certEndTime);
		dest.writeLong(totalSize);
		dest.writeLong(lastTime);
		dest.writeString(playURL);
		dest.writeString(playMaxTime);
	}

	/**
	 * Overwrites every field from the parcel's current position; reading a parcel not produced by
	 * writeToParcel gives misaligned values, and calling this on an object whose lists already
	 * hold items appends duplicates.
	 */
	public void readFromParcel(Parcel in) {
		siteID = in.readString();
		siteName = in.readString();
		siteInfo = in.readString();
		siteImagePath = in.readString();
		siteSeq = in.readInt();
		userID = in.readString();
		isWbi = in.readString();
		wbiStartIndex = in.readInt();
		// The loader of Wbi lets readList rebuild its elements; the subtitle and bookmark lists
		// use their own element classes the same way.
		in.readList(wbiArrayList, Wbi.class.getClassLoader());
		fileID = in.readInt();
		reqVersion = in.readString();
		fileName = in.readString();
		videoQuality = in.readString();
		videoQualityName = in.readString();
		fileSize = in.readLong();
		durationTime = in.readString();
		userKey = in.readString();
		etcInfo = in.readString();
		extInfo = in.readString();
		courseID = in.readString();
		courseName = in.readString();
		courseImage = in.readParcelable(Bitmap.class.getClassLoader());
		courseImagePath = in.readString();
		teacherName = in.readString();
		lectureID = in.readString();
		lectureName = in.readString();
		lectureImagePath = in.readString();
		courseSeq = in.readInt();
		lectureSeq = in.readInt();
		lectureAllSeq = in.readInt();
		in.readList(arrayListSubtitles, SubtitlesData.class.getClassLoader());
		drmURL = in.readString();
		drmTime = in.readString();
		lmsID = in.readInt();
		lmsURL = in.readString();
		lmsTime = in.readString();
		playCurTime = in.readString();
		studyTime = in.readString();
		progressTime = in.readString();
		progressRate = in.readInt();
		in.readList(arrayListBookmark, BookmarkData.class.getClassLoader());
		pID = in.readString();
		drmID = in.readString();
		isDrmAuth = in.readByte();
		limitUseTime = in.readInt();
		useLimitMessage = in.readString();
		courseURL = in.readString();
		filePath = in.readString();
		picture = in.readParcelable(Bitmap.class.getClassLoader());
		pictureParsed = in.readByte();
		isCert = in.readByte();
		createTime = in.readLong();
		certStartTime = in.readLong();
		certEndTime = in.readLong();
		totalSize = in.readLong();
		lastTime = in.readLong();
		playURL = in.readString();
		playMaxTime = in.readString();
	}

	/**
	 * Rebuilds instances from a parcel via the Parcel constructor; newArray only allocates an
	 * array of nulls of the requested size.
	 */
	public static final Creator<ZoneDownloadData> CREATOR = new Creator<ZoneDownloadData>() {
		@Override
		public ZoneDownloadData createFromParcel(Parcel in) {
			return new ZoneDownloadData(in);
		}

		@Override
		public ZoneDownloadData[] newArray(int size) {
			return new ZoneDownloadData[size];
		}
	};
}
