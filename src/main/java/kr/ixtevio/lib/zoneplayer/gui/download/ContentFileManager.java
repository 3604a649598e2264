/*
 * Works out an internal and a removable storage root, then builds download directories, file names
 * and full file paths under whichever root a configuration flag selects. getInstance refreshes one
 * shared instance on every call: it recomputes both roots, appends the app's
 * "/Android/data/<package>/files" folder to the external root when it is missing, then calls
 * initialize to choose the root and create the "/.zoneplayer/" base folder. The directory and path
 * builders all read mUseExtSDPath, so their results follow the last initialize or setUseExtSDCard
 * call. The removable root is found by trying getExternalFilesDirs first, then /proc/mounts, then
 * a scan of "storage/".
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class ContentFileManager {

	private static ContentFileManager instance;
	private Context context;
	private final String DIR_NAME = "/.zoneplayer/";
	private boolean mUseExtSDPath;
	private String APP_DIR_NAME;

	public  String mIntSDCardPath;
	public  String mExtSDCardPath;

	/**
	 * Each call replaces the stored context and recomputes both paths, so the most recent caller's
	 * context decides the result. For example, a mount-point result such as "/mnt/sdcard2" does
	 * not contain APP_DIR_NAME, so it becomes "/mnt/sdcard2/Android/data/<package>/files" and that
	 * folder is created.
	 */
	public static ContentFileManager getInstance(Context context) {
		if (instance == null) {
			instance = new ContentFileManager();
		}
		instance.context = context;
		instance.APP_DIR_NAME = "/Android/data/" + context.getPackageName() + "/files";

		instance.mIntSDCardPath = instance.getIntSDCardPath();
		instance.mExtSDCardPath = instance.getExtSDCardPath2();

		// A path taken from getExternalFilesDirs already ends in the app folder, so only
		// mount-table or storage-scan results are extended here.
		if (StringUtil.isNotBlank(instance.mExtSDCardPath)) {
			if (!StringUtil.contains(instance.mExtSDCardPath, instance.APP_DIR_NAME)) {
				instance.mExtSDCardPath = instance.createExtAppDir(instance.mExtSDCardPath);
			}
		}

		instance.initialize();
		ContentFileManager.initThumbnailDirectory(context);
		return instance;
	}

	private ContentFileManager() {

	}

	/**
	 * setUseExtSDCard can refuse the external flag when that volume has less than 1 GiB in total,
	 * and the internal root is used instead. makeDirectoryFullPath creates only the last path
	 * level, so the chosen root must already exist.
	 */
	public void initialize() {
		setUseExtSDCard(ConfigurationManager.getUseExtSDCard(context));
		if (mUseExtSDPath) {
			makeDirectoryFullPath(mExtSDCardPath + DIR_NAME);
		}else{
			makeDirectoryFullPath(mIntSDCardPath + DIR_NAME);
		}
	}

	/**
	 * Returns -1 when the selected root does not exist, so callers can tell that case apart from a
	 * volume that reports zero bytes.
	 */
	public long getCurrentTotalSpace() {
		File file;
		if (mUseExtSDPath) {
			file = new File(mExtSDCardPath);
		} else {
			file = new File(mIntSDCardPath);
		}
		if (file.exists()) {
			return file.getTotalSpace();
		} else {
			return -1;
		}
	}

	public long getCurrentUsableSpace() {
		File file;
		if (mUseExtSDPath) {
			file = new File(mExtSDCardPath);
		} else {
			file = new File(mIntSDCardPath);
		}
		if (file.exists()) {
			return file.getUsableSpace();
		} else {
			return -1;
		}
	}

	/**
	 * Builds root + "/.zoneplayer/" + siteID + "_" + userID + "/" with an optional courseID level.
	 * For example, siteID "A", a blank userID and courseID "C1" give ".../.zoneplayer/A_/C1/". The
	 * site folder is created first because each call creates only one level. The File is returned
	 * even when creating the folder failed.
	 */
	public File makeSubDirectory(String siteID, String userID, String courseID) {
		userID = StringUtil.isBlank(userID) ? "" : userID;

		if (StringUtil.isNotBlank(courseID)) {
			if (mUseExtSDPath) {
				makeDirectoryFullPath(mExtSDCardPath + DIR_NAME + siteID + "_" + userID + "/");
				return makeDirectoryFullPath(mExtSDCardPath + DIR_NAME + siteID + "_" + userID + "/" + courseID + "/");
			} else {
				makeDirectoryFullPath(mIntSDCardPath + DIR_NAME + siteID + "_" + userID + "/");
				return makeDirectoryFullPath(mIntSDCardPath + DIR_NAME + siteID + "_" + userID + "/" + courseID + "/");
			}
		} else {
			if (mUseExtSDPath) {
				return makeDirectoryFullPath(mExtSDCardPath + DIR_NAME + siteID + "_" + userID + "/");
			} else {
				return makeDirectoryFullPath(mIntSDCardPath + DIR_NAME + siteID + "_" + userID + "/");
			}
		}
	}

	/**
	 * Builds the same path as makeSubDirectory but without the trailing slash and without touching
	 * the disk.
	 */
	public String getFullDirString(String siteID, String userID, String courseID) {

		userID = StringUtil.isBlank(userID) ? "" : userID;

		if (StringUtil.isNotBlank(courseID)) {
			if (mUseExtSDPath) {
				return mExtSDCardPath + DIR_NAME + siteID + "_" + userID + "/" + courseID;
			} else {
				return mIntSDCardPath + DIR_NAME + siteID + "_" + userID + "/" + courseID;
			}
		} else {
			if (mUseExtSDPath) {
				return mExtSDCardPath + DIR_NAME + siteID + "_" + userID;
			} else {
				return mIntSDCardPath + DIR_NAME + siteID + "_" + userID;
			}
		}
	}

	/**
	 * Unlike makeDirectoryFullPath, this creates every missing parent directory.
	 */
	public File makeDirs(String dirName) {
		File dir = new File(dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}


	/**
	 * The extension is always stripped from fileName; useExtension only decides whether the
	 * stripped name follows a non-blank id. For id "7", fileName "dir/video.mp4" and quality "HD",
	 * the result is "7_video_HD" when useExtension is true and "7_HD" when it is false. When id is
	 * blank, both cases give "video_HD".
	 */
	public String getFileNameString(String id, String fileName, String quality, boolean useExtension) {

		String tempFileName = parseFileName(fileName, true);
		String tempName = (StringUtil.isNotBlank(quality)) ? "_" + quality : "";
		String finalName = null;

		if (useExtension) {
			if (StringUtil.isNotBlank(id)) finalName = id + "_" + tempFileName + tempName;
			else finalName = tempFileName + tempName;
		} else {
			if (StringUtil.isNotBlank(id)) finalName = id + tempName;
			else finalName = tempFileName + tempName;
		}
		return finalName;
	}


	public void deleteFile(String fileString) {
		if (StringUtil.isNotBlank(fileString)) {
			File file = new File(fileString);
			delete(file);
		}
	}

	/**
	 * Returns null when an IOException is thrown, and also when dir is not an existing directory.
	 */
	public File makeFile(File dir, String id, String fileName, String quality, boolean isMakeNew) {
		File target = null;
		try {
			target = makeFileFullPath(dir, id, fileName, quality, isMakeNew);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return target;
	}

	public File makeFile(File dir, String fileName, boolean isMakeNew) {
		File target = null;
		try {
			target = makeFileFullPath(dir, fileName, isMakeNew);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return target;
	}


	/**
	 * Takes the text after the last '/'. It stops at the last '.' only when that dot comes after
	 * the slash. For example, "a/video.mp4" gives "video", while "a/b.c/file" gives "file" because
	 * the dot lies inside a folder name. A name with no dot keeps its full length. A blank input
	 * returns null.
	 */
	public String parseFileName(String oldName, boolean noExtension) {
		if (StringUtil.isBlank(oldName)) return null;
		int endPosition = (noExtension) ? oldName.lastIndexOf('.') : oldName.length();
		endPosition = (endPosition > oldName.lastIndexOf('/')) ? endPosition : oldName.length();
		return oldName.substring(oldName.lastIndexOf("/") + 1, endPosition);
	}


	/**
	 * Returns null when siteID is blank. Otherwise it returns the full path from
	 * getFullDirString's layout plus a file name. That name is id + "_" + quality when id is set,
	 * and otherwise the parsed fileName + "_" + quality, with the quality part dropped when
	 * quality is blank.
	 */
	public String parseCertificateFileName(String siteID, String userId, String courseId, String id, String fileName, String quality, boolean noExtension) {

		userId = StringUtil.isBlank(userId) ? "" : userId;

		if (StringUtil.isBlank(siteID)) return null;

		String tempFileName = parseFileName(fileName, noExtension);
		String tempName = (StringUtil.isNotBlank(quality)) ? "_" + quality : "";
		String finalName = null;

		if (StringUtil.isNotBlank(id)) finalName = id + tempName;
		else finalName = tempFileName + tempName;


		if (StringUtil.isNotBlank(courseId)) {
			if (mUseExtSDPath) {
				return mExtSDCardPath + DIR_NAME + siteID + "_" + userId + "/" + courseId + "/" + finalName;
			} else {
				return mIntSDCardPath + DIR_NAME + siteID + "_" + userId + "/" + courseId + "/" + finalName;
			}
		}else{
			if (mUseExtSDPath) {
				return mExtSDCardPath + DIR_NAME + siteID + "_" + userId + "/" + finalName;
			} else {
				return mIntSDCardPath + DIR_NAME + siteID + "_" + userId + "/" + finalName;
			}
		}
	}

	/**
	 * Returns false only when the external card was requested but fails isAvailSpace. In that case
	 * the flag is forced to internal storage.
	 */
	public boolean setUseExtSDCard(boolean isUse) {
		if (isUse) {
			if (!isAvailSpace(mExtSDCardPath)) {
				mUseExtSDPath = false;
				return false;
			}
			mUseExtSDPath = isUse;
		} else {
			mUseExtSDPath = false;
		}
		return true;
	}

	public boolean availExtSDCard(){
		return (isAvailSpace(mExtSDCardPath));
	}

	/**
	 * The thumbnails folder lives in the app's private files directory, separate from the download
	 * roots, and is created one level deep.
	 */
	private static void initThumbnailDirectory(Context context) {
		File filesDir = context.getFilesDir();
		File thumbDir = new File(filesDir + "/thumbnails");
		if (!thumbDir.exists()) {
			thumbDir.mkdir();
		}
	}

	private boolean isDirectoryExist(File f) {
		return (f != null && f.isDirectory());
	}

	/**
	 * Uses mkdir, so it creates only the last path component and fails when a parent is missing.
	 * The File is returned whether or not creation succeeded.
	 */
	private File makeDirectoryFullPath(String dir) {
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	/**
	 * Names the file classId + "_w_" + wbiId, adding ".mp4" unless isCert is true. For example,
	 * classId "10" and wbiId "3" give "10_w_3.mp4". When newCreate is true, an existing file is
	 * removed and an empty one is created. Failures are only logged. The method returns null when
	 * dir is not a directory.
	 */
	public File makeFileFullPath(File dir, String classId, String wbiId, boolean isCert, boolean newCreate) throws IOException {
		File f = null;
		String fileFullName;

		if (isCert) {
			fileFullName = classId + "_" + "w" + "_" + wbiId;
		} else {
			fileFullName = classId + "_" + "w" + "_" + wbiId + ".mp4";
		}
		if (isDirectoryExist(dir)) {
			f = new File(dir.getPath() + "/" + fileFullName);
			if (f.exists() && newCreate) {
				if (this.delete(f)) {
					Lib.log(fileFullName + " delete ok");
				} else {
					Lib.log(fileFullName + " delete fail");
				}
			}
			if (!f.exists()) {
				if (f.createNewFile()) {
					Lib.log(fileFullName + " createNewFile ok");
				} else {
					Lib.log(fileFullName + " createNewFile fail");
				}
			}
		}
		return f;
	}

	/**
	 * With a non-blank classId, the name is classId plus "_" + quality, and ".mp4" is kept only if
	 * filename ends with it. For example, "10", "a.mp4" and "HD" give "10_HD.mp4". In that case
	 * filename must be non-null. With a blank classId, quality is appended after the whole
	 * filename, so the same inputs give "a.mp4_HD".
	 */
	public File makeFileFullPath(File dir, String classId, String filename, String quality, boolean newCreate) throws IOException {
		File f = null;
		String tempQuality = (StringUtil.isNotBlank(quality)) ? "_" + quality : "";
		String fileFullName;

		if (StringUtil.isNotBlank(classId)) {
			fileFullName = (filename.endsWith(".mp4")) ? classId + tempQuality + ".mp4" : classId + tempQuality;
		} else {
			fileFullName = filename + tempQuality;
		}

		if (isDirectoryExist(dir)) {
			f = new File(dir.getPath() + "/" + fileFullName);
			if (f.exists() && newCreate) {
				if (this.delete(f)) {
					Lib.log(fileFullName + " delete ok");
				} else {
					Lib.log(fileFullName + " delete fail");
				}
			}
			if (!f.exists()) {
				if (f.createNewFile()) {
					Lib.log(fileFullName + " createNewFile ok");
				} else {
					Lib.log(fileFullName + " createNewFile fail");
				}
			}
		}
		return f;
	}

	/**
	 * Uses filename exactly as given. Existing-file handling and the null return for a missing
	 * directory are the same as in the other overloads.
	 */
	private File makeFileFullPath(File dir, String filename, boolean newCreate) throws IOException {
		File f = null;
		String fileFullName = filename;
		if (isDirectoryExist(dir)) {
			f = new File(dir.getPath() + "/" + fileFullName);
			if (f.exists() && newCreate) {
				if (this.delete(f)) {
					Lib.log(fileFullName + " delete ok");
				} else {
					Lib.log(fileFullName + " delete fail");
				}
			}
			if (!f.exists()) {
				if (f.createNewFile()) {
					Lib.log(fileFullName + " createNewFile ok");
				} else {
					Lib.log(fileFullName + " createNewFile fail");
				}
			}
		}
		return f;
	}

	/**
	 * Returns true whenever the file existed before the call; the result of File.delete is not
	 * checked.
	 */
	private boolean delete(File f) {
		if (f != null && f.exists()) {
			f.delete();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The first entry of getExternalFilesDirs is the app folder on primary external storage. When
	 * that entry is unavailable, the method falls back to the external storage root.
	 */
	private String getIntSDCardPath() {
		File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
		if (dirs == null || dirs.length <= 0)
			return Environment.getExternalStorageDirectory().getPath();
		if (dirs[0] != null) {
			return dirs[0].getPath();
		} else {
			return Environment.getExternalStorageDirectory().getPath();
		}
	}

	private String createExtAppDir(String path) {
		File target = new File(path + APP_DIR_NAME);
		if (!target.exists()) {
			target.mkdirs();
		}
		return target.getAbsolutePath();
	}

	/**
	 * The second entry of getExternalFilesDirs, if present, is the app folder on a secondary
	 * volume. If there is none, the method tries the single usable mount point and then the
	 * "storage/" scan, so it can return null.
	 */
	private String getExtSDCardPath2() {
			final File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
			if (dirs != null && dirs.length > 1) {
				if (dirs[1] != null) {
					return dirs[1].getPath();
				}
			}
			String mountFilePath = getMountPath();
			if (StringUtil.isNotBlank(mountFilePath)) {
				return mountFilePath;
			} else return getStoragePath();
	}

	/**
	 * On API 19 and above, this uses the secondary files dir or a "storage/" scan. Below that, it
	 * keeps only mount points that appear in both /proc/mounts and vold.fstab and that pass the
	 * directory, file-system and size checks.
	 */
	private String getExtSDCardPath() {
		int sdkVersion = Build.VERSION.SDK_INT;

		if (sdkVersion >= 19) {
			final File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
			if (dirs != null && dirs.length > 1) {
				if (dirs[1] != null) {
					return dirs[1].getPath();
				}
			} else {
				final String storagePath = "storage/";
				File rootpath = new File(storagePath);

				for (File f : rootpath.listFiles()) {
					if (f.getName().contains("sd") && f.canRead() && f.canWrite()) {
						return f.getPath();
					}
				}
			}
			return null;
		} else {
			final List<String> mountPoints = readMountsFile();//파일 읽기
			final List<String> voldPoints = readVoidFile();//파일 읽기

			// Each remove(i--) steps the index back so the element that shifted into slot i is
			// checked next.
			for (int i = 0; i < mountPoints.size(); i++) {
				String mountPoint = mountPoints.get(i);

				if (voldPoints.contains(mountPoint) == false) {
					mountPoints.remove(i--);
					continue;
				}

				File mountFile = new File(mountPoint);

				if (mountFile.exists() == false || mountFile.isDirectory() == false) {
					mountPoints.remove(i--);
					continue;
				}

				if (isAvailFileSystem(mountPoint) == false) {
					mountPoints.remove(i--);
					continue;
				}

				if (isAvailSpace(mountPoint) == false) {
					mountPoints.remove(i--);
					continue;
				}
			}

			// Exactly one surviving candidate is required; zero or several candidates give null.
			if (mountPoints.size() == 1) {
				return mountPoints.get(0);
			} else {
				return null;
			}
		}
	}

	//우선 원리는 위의 getExtSDCardPath()와 비슷.
	private String getMountPath() {
		// Applies the same filters as the legacy branch above, but without the vold.fstab
		// cross-check.
		final List<String> mounts = readMountsFile();

		for (int i = 0; i < mounts.size(); i++) {
			String mount = mounts.get(i);
			File mountFile = new File(mount);
			if (mountFile.exists() == false || mountFile.isDirectory() == false) {
				mounts.remove(i--);
				continue;
			}

			if (isAvailFileSystem(mount) == false) {
				mounts.remove(i--);
				continue;
			}

			if (isAvailSpace(mount) == false) {
				mounts.remove(i--);
			}
		}

		// Only an unambiguous single mount point is accepted.
		if (mounts.size() == 1) {
			return mounts.get(0);
		} else {
			return null;
		}
	}


	/**
	 * "storage/" is a relative path, so it is resolved against the process working directory. The
	 * first entry is accepted when its name contains "sd" in any case, it is readable and
	 * writable, and it is not the same volume as the internal root.
	 */
	private String getStoragePath() {
		final String storagePath = "storage/";
		File rootpath = new File(storagePath);
		File[] files = rootpath.listFiles();

		if (files != null) {
			for (File f : files) {
				if (f.getName().toLowerCase().contains("sd") && f.canRead() && f.canWrite() && checkDuplicatePath(f) == false) {
					return f.getPath();
				}
			}
		}

		return null;
	}

	// same total and usable space as the internal path means it is the same volume
	private boolean checkDuplicatePath(File extFile) {
		File intFile = new File(mIntSDCardPath);
		return (intFile.getTotalSpace() == extFile.getTotalSpace())
				&& (intFile.getUsableSpace() == extFile.getUsableSpace());
	}

	/**
	 * Keeps only lines that start with "/dev/block/vold/" and takes the second
	 * whitespace-separated field, which is the mount point. For example, "/dev/block/vold/179:33
	 * /mnt/sdcard2 vfat" yields "/mnt/sdcard2". If the file cannot be opened, an empty list is
	 * returned.
	 */
	private List<String> readMountsFile() {

		List<String> mounts = new ArrayList<String>();
		Scanner scanner = null;
		try {
			scanner = new Scanner(new File("/proc/mounts"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (scanner == null) return mounts;

		while (scanner.hasNext()) {
			String line = scanner.nextLine();
			if (line.startsWith("/dev/block/vold/")) {
				String[] lineElements = line.split("[ \t]+");
				String element = lineElements[1];
				mounts.add(element);
			}
		}
		scanner.close();
		return mounts;
	}

	/**
	 * Reads "dev_mount" lines and takes the third field, cutting it at the first ':'. For example,
	 * "dev_mount sdcard /mnt/sdcard:auto" yields "/mnt/sdcard". If the file cannot be opened, the
	 * list is empty.
	 */
	private List<String> readVoidFile() {
		List<String> mounts = new ArrayList<String>();

		Scanner scanner = null;
		try {
			scanner = new Scanner(new File("/system/etc/vold.fstab"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (scanner == null) return mounts;

		while (scanner.hasNext()) {

			String line = scanner.nextLine();
			if (line.startsWith("dev_mount")) {

				String[] lineElements = line.split("[ \t]+");
				String element = lineElements[2];

				if (element.contains(":")) {
					element = element.substring(0, element.indexOf(":"));
				}
				mounts.add(element);
			}
		}
		return mounts;
	}

	/**
	 * Checks total capacity, not free space, against 1 GiB (1,073,741,824 bytes). A blank path
	 * returns false. A path that does not exist reports a total of 0, so it also fails.
	 */
	public boolean isAvailSpace(String filePath) {
		if (StringUtil.isNotBlank(filePath)) {
			final long MIN_SPACE = 1024 * 1024 * 1024;
			File file = new File(filePath);

			return (file.getTotalSpace() >= MIN_SPACE) ? true : false;
		} else {
			return false;
		}
	}

	/**
	 * Rejects any path that contains one of these system prefixes anywhere in the string, and also
	 * rejects a path exactly equal to the primary external storage root.
	 */
	private boolean isAvailFileSystem(String filePath) {

		String[] fileSystems = {
				"/dev",
				"/mnt/asec",
				"/mnt/obb",
				"/system",
				"/data",
				"/cache",
				"/efs",
				"/firmware",
		};

		for (String fileSystem : fileSystems) {
			if (filePath.contains(fileSystem)) return false;
		}

		String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (StringUtil.equals(storage, filePath)) return false;

		return true;
	}
}
