/*
 * Stores downloaded lecture media and their metadata in two SQLite files. The contents database
 * holds site, file, course, WBI item, subtitle, LMS progress, bookmark and last-played rows. The
 * queue database holds pending download requests and their WBI items. One shared instance from
 * getInstance opens both through inner SQLiteOpenHelper subclasses, which build the schema and
 * fall back to a direct or in-memory database when the normal open fails. Writes start at a file
 * row: the site row is upserted first, then the file row, then child rows keyed by its generated
 * file_id. Readers map file_info columns by position, then query each related table once per row.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import kr.co.ixtevio.lib.zonedrm.CertificateInfo;
import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.RemoveItem;
import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class ContentsDatabase2
{
	/**
	 * File name of the download-queue database. It is public and static so callers of rawQuery can
	 * name it, and the queue helper opens the file under this same name.
	 */
	public static final String DB_DOWNLOAD_REQUEST  = "download.request.db";
	private       Context      context              = null;
	/**
	 * LMS row id of the file most recently passed to addFileInfo or updateFileInfo. There is one
	 * value for the whole instance, so a later call for a different file replaces it, whatever
	 * file a caller of getLMSIDofCurrentFileID has in mind.
	 */
	private       int          mLMS_ID_ofCurrentFileID;
	/**
	 * Both handles are opened once in the constructor and reused by every method. The queue handle
	 * is only used by the download-request methods near the end of the class.
	 */
	private       SQLiteDatabase mDB_Contents        = null;
	private       SQLiteDatabase mDB_DownloadRequest = null;
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private final String         DB_CONTENTS              = "contents.db";
	/**
	 * Schema version passed to both helpers. Raising it runs ContentsDatabaseHelper.onUpgrade,
	 * which only migrates from 4 to 5, and DownloadRequestDataBaseHelper.onUpgrade, which drops
	 * and recreates the queue tables.
	 */
	private final int            DB_VERSION               = 5;
	/**
	 * Same value SQLiteDatabase.insert returns when a row cannot be inserted. A test such as
	 * fileID > NO_DATA therefore means the insert succeeded or a row was found, since generated
	 * ids start at 1.
	 */
	private final int            NO_DATA                  = -1;
	/**
	 * Table names of the contents database. TABLE_DOWNLOAD_REQ_INFO and
	 * TABLE_WBI_DOWNLOAD_REQ_INFO further down belong to the queue database instead.
	 */
	private final String   TABLE_SITE_INFO                            = "site_info";
	private final String   TABLE_FILE_INFO                            = "file_info";
	private final String   TABLE_COURSE_INFO                        = "course_info";
	private final String   TABLE_WBI_INFO                                   = "wbi_info";
	private final String   TABLE_LMS_INFO                            = "lms_info";
	private final String   TABLE_SUBTITLES_INFO                    = "subtitles_info";
	private final String   TABLE_BOOKMARK_INFO                    = "bookmark_info";
	private final String   TABLE_LATEST_INFO                        = "latest_info";
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private final String   SITE_ID                                            = "site_id";
	private final String   SITE_NAME                                        = "site_name";
	private final String 	SITE_INFO                                        	= "site_info";
	private final String 	SITE_IMAGE_PATH                              = "site_image_path";
	private final String   SITE_SEQ                                            = "site_seq";

	/**
	 * file_id is the generated primary key of file_info and the link column in subtitles_info,
	 * wbi_info, lms_info and bookmark_info.
	 */
	private final String   FILE_ID                                            = "file_id";
	private final String   USER_ID                                            = "user_id";

	private final String   IS_WBI              = "is_wbi";
	private final String   WBI_START_INDEX                                  = "wbi_start_index";
	private final String   FILE_NAME                                                          = "file_name";
	private final String   FILE_PATH                                             = "file_path";
	private final String   FILE_SIZE                                                 = "file_size";
	private final String 	VIDEO_QUALITY                                    = "video_quality";
	private final String 	VIDEO_QUALITY_NAME                       = "video_quality_name";
	private final String   IS_CERT                                    = "is_cert";
	private final String   CERT_START_TIME                       = "cert_start_time";
	private final String   CERT_END_TIME                           = "cert_end_time";
	private final String 	DURATION_TIME                                    = "duration_time";
	private final String 	EXT_INFO                                              = "ext_info";
	private final String   LECTURE_ID                                         	= "lecture_id";
	private final String   LECTURE_NAME                               = "lecture_name";
	private final String   LECTURE_IMAGE_PATH                     = "lecture_image_path";
	private final String   LECTURE_SEQ                                         = "lecture_seq";
	private final String   LECTURE_ALL_SEQ                              = "lecture_all_seq";
	private final String 	CREATE_TIME                                       = "create_time";

	private final String 	DRM_URL                                            = "drm_url";
	private final String 	DRM_TIME                                          = "drm_time";
	private final String 	PID                                                        = "pid";
	private final String 	DRM_ID                                                 = "drm_id";
	private final String 	IS_DRM_AUTH                                   = "is_drm_auth";
	private final String   LIMIT_USE_TIME                                   = "limit_use_time";
	/**
	 * The column is stored as use_list_message. The migration SQL in onUpgrade spells that name
	 * out literally, so this string and that SQL must stay in step.
	 */
	private final String   USE_LIMIT_MESSAGE                          = "use_list_message";
	private final String 	LAST_TIME                                            = "last_time";
	private final String 	COURSE_ID                                           = "course_id";
	private final String   COURSE_NAME                                  = "course_name";
	private final String   COURSE_IMAGE_PATH                        = "course_image_path";
	private final String   TEACHER_NAME                                 = "teacher_name";
	private final String   COURSE_SEQ                                     = "course_seq";
	private final String 	COURSE_URL                                       = "course_url";

	/**
	 * Columns of wbi_info and wbi_download_req_info. ID holds the item's own string id, not a
	 * generated key.
	 */
	private final String   ID                                                = "id";
	private final String   URL                                                       = "url";
	private final String   TITLE                                                        = "title";
	private final String   CERT_CODE                                               = "cert_code";

	/**
	 * Columns of lms_info. lms_id is an autoincrement key and file_id links the row back to
	 * file_info.
	 */
	private final String   LMS_ID                                                         = "lms_id";
	private final String   LMS_URL                                                      = "lms_url";
	private final String   LMS_TIME                                                    = "lms_time";
	private final String   PLAY_CUR_TIME                                        = "play_cur_time";
	private final String   STUDY_TIME                                               = "study_time";
	private final String   PROGRESS_TIME                                   = "progress_time";
	private final String   PROGRESS_RATE                                   = "progress_rate";

	private final String 	SUBTITLES_ID                                      = "subtitles_id";
	private final String 	SUBTITLES_TITLE                             = "subtitles_title";
	private final String 	SUBTITLES_URL                                   = "subtitles_url";
	private final String 	SUBTITLES_PATH                                = "subtitles_path";
	private final String 	SUBTITLES_CHAR                                = "subtitles_char";
	
	private final String 	BOOKMARK_ID                                        = "bookmark_id";
	private final String 	BOOKMARK_TITLE                                 = "bookmark_title";
	private final String 	BOOKMARK_TIME                                   = "bookmark_time";

	/**
	 * latest_info columns. addLatestInfo always writes id 0 and getLatestInfo reads that id back.
	 */
	private final String 	LATEST_INFO_ID                                    = "latest_info_id";
	private final String 	MRL                                                              = "mrl";
	private final String 	PLAY_TITLE                                                = "play_title";
	private final String 	IS_LOCAL                                                    = "is_local";
	private final String 	PLAY_DATE                                             = "play_date";

	/**
	 * Queue-database columns. download_id is not a primary key, so its values come entirely from
	 * the index argument of addDownloadReqInfo.
	 */
	private final String   TABLE_DOWNLOAD_REQ_INFO                = "download_req_info";
	private final String   DOWNLOAD_ID                                                = "download_id";
	private final String   USER_KEY                                               = "user_key";
	private final String 	ETC_INFO                                              = "etc_info";
	private final String 	COURSE_IMAGE_URL                              = "course_image_url";
	private final String 	LECTURE_IMAGE_URL                          = "lecture_image_url";
	private final String   SUBTITLES_STRING                          = "subtitles_string";
	private final String 	BOOKMARK_STRING                         = "bookmark_string";
	private final String 	DOWN_URL                                            = "down_url";
	private final String   DOWNLOAD_INDEX                                   = "download_index";
	private final String   DOWNLOAD_STATUS                            = "download_status";
	private final String   DOWNLOAD_RESULT                         = "download_result";
	private final String   DOWNLOAD_LOCATION                         = "download_location";
	private final String 	DOWNLOAD_MSG                                   = "download_msg";
	private final String 	DOWNLOAD_TIME                                = "download_time";
	private final String 	DOWNLOAD_SIZE                                 = "download_size";
	private final String   DOWNLOAD_WBI_ITEM_SIZE                    = "download_wbi_item_size";
	private final String   DOWNLOAD_WBI_CURRENT_ITEM           = "download_wbi_current_item";

	/**
	 * Holds the WBI items of queued requests, linked to download_req_info rows through
	 * download_id.
	 */
	private final String   TABLE_WBI_DOWNLOAD_REQ_INFO         = "wbi_download_req_info";
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private        static ContentsDatabase2 instance = null;
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	private ContentsDatabase2( Context context )
	{
		// The context is kept for the fallback path lookups in both helpers and for getCertInfo.
		this.context         = context               ;
		// Both helpers are created and asked for writable databases at once. Schema creation or
		// upgrade therefore runs here, on the thread of the first getInstance call.
		ContentsDatabaseHelper 	      helper   = new ContentsDatabaseHelper(context)         ;
		mDB_Contents        = helper.getWritableDatabase()                           ;
		DownloadRequestDataBaseHelper drHelper = new DownloadRequestDataBaseHelper(context)  ;
		mDB_DownloadRequest = drHelper.getWritableDatabase()                           ;
	}

	/**
	 * Lazily builds the single shared instance. The method is synchronized so two threads cannot
	 * each build one. Only the first caller's context is used; later arguments are ignored.
	 */
	public synchronized static ContentsDatabase2 getInstance(Context context)
	{
		if(instance==null) instance = new ContentsDatabase2(context) ;
		return instance;
	}

	/**
	 * Adds a downloaded file with its dependent rows and returns the new file_id, or -1 when the
	 * file row insert fails. The site row is upserted first so later site lookups by site_id find
	 * a name. The id is also written into data.fileID, so callers see -1 there on failure. The
	 * method is synchronized with the other synchronized writers, so a concurrent updateFileInfo
	 * cannot interleave its child-table writes.
	 */
	public synchronized int addFileInfo(ZoneDownloadData  data  )
	{
		// Runs before the file insert, so the site row exists even when the file insert later
		// fails.
		addSiteInfo( data  )                                ;
		ContentValues values = new ContentValues()          ;
		values.put( SITE_ID                   	, data.siteID             )         ;
		values.put( USER_ID                   	, data.userID             )         ;

		values.put( IS_CERT                   	, data.isCert             )         ;
		values.put( CERT_START_TIME           	, data.certStartTime      )         ;
		values.put( CERT_END_TIME             	, data.certEndTime        )         ;
		values.put( CREATE_TIME               	, data.createTime         )         ;

		values.put( COURSE_ID                 	, data.courseID           )         ;
		values.put( LECTURE_ID                	, data.lectureID          )         ;
		values.put( LECTURE_NAME               	, data.lectureName        )         ;
		values.put( LECTURE_IMAGE_PATH         	, data.lectureImagePath   )         ;
		values.put( LECTURE_SEQ                	, data.lectureSeq         )         ;
		values.put( LECTURE_ALL_SEQ           	, data.lectureAllSeq      )         ;

		values.put( DRM_URL                   	, data.drmURL			  )         ;
		values.put( DRM_TIME                  	, data.drmTime            )         ;
		values.put( LMS_ID                    	, data.lmsID              )         ;
		values.put( PID                       	, data.pID                )         ;
		values.put( DRM_ID                    	, data.drmID              )         ;
		values.put( IS_DRM_AUTH               	, data.isDrmAuth          )         ;
		// Only the exact string "1" marks a WBI download. For those, only the flag and start index
		// are written; name, path, size, quality and usage-limit columns stay NULL because the
		// content is described by wbi_info rows instead. Any other value, such as "0", stores the
		// single-file columns.
		if( StringUtil.equals(data.isWbi, "1"))
		{
			values.put( IS_WBI                  , data.isWbi               )        ;
			values.put( WBI_START_INDEX         , data.wbiStartIndex       )        ;
		}
		else
		{
			values.put( FILE_NAME              	, data.fileName           )         ;
			values.put( FILE_PATH              	, data.filePath           )         ;
			values.put( FILE_SIZE              	, data.fileSize           )         ;
			values.put( VIDEO_QUALITY          	, data.videoQuality       )         ;
			values.put( VIDEO_QUALITY_NAME   	, data.videoQualityName   )         ;
			values.put( DURATION_TIME           , data.durationTime       )         ;
			values.put( EXT_INFO                , data.extInfo            )         ;
			values.put( LIMIT_USE_TIME        	, data.limitUseTime       )         ;
			values.put( USE_LIMIT_MESSAGE   	, data.useLimitMessage    )         ;
		}
		// insert returns the SQLite row id. Because file_id is INTEGER PRIMARY KEY AUTOINCREMENT,
		// that row id is the file_id used as the link in every child table.
		int fileID = (int)mDB_Contents.insert( TABLE_FILE_INFO , "" , values )  ;
		// Written back before the success check, so a failed insert leaves -1 in data.fileID.
		data.fileID = fileID                ;
		// Child rows are only written after a successful insert, because each of them stores this
		// fileID as its link.
		if(fileID>NO_DATA)
		{
			if( StringUtil.equals(data.isWbi, "1"))
			{
				addWbiInfo( fileID, data                )                 ;
			}
			
			// Subtitles, course and LMS rows are written for every file, WBI or not.
			// addSubtitlesInfo skips a null list, but addBookmarkInfo iterates
			// data.arrayListBookmark directly, so that list must not be null or the for-each
			// throws.
			addSubtitlesInfo( fileID  , data )                  ;
			addCourseInfo( data )                      			;
			// addLMSInfo always inserts a fresh lms_info row, even if one already exists for this
			// id. Its row id becomes the instance-wide current LMS id.
			int lmsID = addLMSInfo( fileID  , data )            ;
			mLMS_ID_ofCurrentFileID = lmsID                     ;
			addBookmarkInfo( fileID , data.arrayListBookmark )  ;
		}
		return fileID           ;
	}

	/**
	 * Rewrites cert_end_time for every row with this user_id and file_name and returns how many
	 * rows changed. If several qualities share one file name, all of them get the new end time.
	 * WBI rows keep file_name NULL, which never equals a bound value, so they are not reached this
	 * way. Android rejects a null bind argument, so a null userID or fileName makes the call
	 * throw.
	 */
	public synchronized int updateFileCertEndTime(ZoneDownloadData  data  )
	{
		ContentValues values = new ContentValues()                                                    ;
		values.put( CERT_END_TIME	, data.certEndTime  																				)	;		
		int ret = mDB_Contents.update( TABLE_FILE_INFO, values,
				USER_ID+"=? and "+FILE_NAME+"=?", new String[] { data.userID ,  data.fileName   } )	;		
		return ret          ;
	}
	/**
	 * Updates just one ordering column of the file row identified by data.fileID: lecture_all_seq
	 * when isAllSeq is true, otherwise lecture_seq. Returns the number of rows changed, 0 when no
	 * row has that id.
	 */
	public synchronized int updateFileInfoSeq(ZoneDownloadData  data , boolean isAllSeq  )
	{
		ContentValues values = new ContentValues()                                                    ;
		if(isAllSeq)
		{
			values.put( LECTURE_ALL_SEQ, data.lectureAllSeq  )	;        	
		}
		else
		{
			values.put( LECTURE_SEQ, data.lectureSeq  )	;
		}

		int ret = mDB_Contents.update( TABLE_FILE_INFO, values,
			FILE_ID+"=?", new String[] { Integer.toString(data.fileID) } )	;
		return ret          ;
	}

	/**
	 * Overwrites the file row with the given id from data and, when a row changed, refreshes its
	 * children. WBI items and subtitles are replaced by delete-then-insert. The course row is only
	 * updated if one exists for the same course, site and user. The LMS row keeps its play
	 * position and rate, and bookmarks are left untouched. Unlike addFileInfo, data.fileID is not
	 * written; the fileID argument alone picks the row.
	 */
	public synchronized int updateFileInfo(int fileID  ,  ZoneDownloadData data)
	{
		addSiteInfo( data  )                                ;
		ContentValues values = new ContentValues()          ;
		values.put( SITE_ID                   	, data.siteID         )           ;
		values.put( USER_ID                   	, data.userID         )           ;

		values.put( IS_CERT                   	, data.isCert             )     ;
		values.put( CERT_START_TIME           	, data.certStartTime      )     ;
		values.put( CERT_END_TIME             	, data.certEndTime        )     ;
		values.put( CREATE_TIME               	, data.createTime         )     ;

		values.put( COURSE_ID                 	, data.courseID           )     ;
		values.put( LECTURE_ID                	, data.lectureID          )     ;
		values.put( LECTURE_NAME               	, data.lectureName        )     ;
		values.put( LECTURE_IMAGE_PATH         	, data.lectureImagePath   )     ;
		values.put( LECTURE_SEQ                	, data.lectureSeq        )      ;
		values.put( LECTURE_ALL_SEQ           	, data.lectureAllSeq        )   ;

		values.put( DRM_URL                   	, data.drmURL             )     ;
		values.put( DRM_TIME                  	, data.drmTime            )     ;
		values.put( LMS_ID                    	, data.lmsID              )     ;
		values.put( PID                       	, data.pID                )     ;
		values.put( DRM_ID                    	, data.drmID              )     ;
		values.put( IS_DRM_AUTH               	, data.isDrmAuth          )     ;
		// Columns absent from the values keep their stored contents. Switching a row to WBI here
		// therefore leaves its earlier name, path and size columns in place.
		if( StringUtil.equals(data.isWbi, "1"))
		{
			values.put( IS_WBI                  , data.isWbi               )        ;
			values.put( WBI_START_INDEX         , data.wbiStartIndex       )        ;
		}
		else
		{
			values.put( FILE_NAME               , data.fileName           )           ;
			values.put( FILE_PATH              	, data.filePath           )           ;
			values.put( FILE_SIZE              	, data.fileSize           )           ;
			values.put( VIDEO_QUALITY          	, data.videoQuality        )          ;
			values.put( VIDEO_QUALITY_NAME    	, data.videoQualityName   )           ;
			values.put( DURATION_TIME          	, data.durationTime       )           ;
			values.put( EXT_INFO              	, data.extInfo            )           ;
			values.put( LIMIT_USE_TIME        	, data.limitUseTime       )           ;
			values.put( USE_LIMIT_MESSAGE   	, data.useLimitMessage    )           ;
		}
		// The whole row is rewritten from data except file_id, is_wbi and the WBI start index on
		// non-WBI calls, and last_time, which only saveFileLastTime sets.
		int ret = mDB_Contents.update( TABLE_FILE_INFO, values,
			FILE_ID+"=?", new String[] { Integer.toString(fileID) } )	;
		// ret counts updated rows. A value of 0 means no file has this id, and no child table is
		// touched.
		if(ret>0)
		{            
			if( StringUtil.equals(data.isWbi, "1"))
			{
				updateWbiInfo( fileID, data                ) 	;
			}
			
			updateSubtitlesInfo( fileID  , data )              	        ;
			// Overload resolution picks the private ZoneDownloadData version. It matches on
			// user_id as well as course and site, and never inserts.
			updateCourseInfo( data )                      ;
			// updateLMSInfo returns the existing lms_id, or the id of a row it inserts, so the
			// current LMS id is set in both cases.
			mLMS_ID_ofCurrentFileID = updateLMSInfo( fileID  , data )    ;
		}
		return ret                                       ;
	}

	/**
	 * Returns the file_id of a row whose file_path equals the argument, or -1 when there is none.
	 * No ORDER BY is given, so with several matches the first row SQLite returns is used.
	 */
	public int getFileIndexByFilePath( String filePath )
	{
		int fileIndex = -1                  				;
		Cursor cursor = mDB_Contents.query(
				TABLE_FILE_INFO ,
				new String[] { FILE_ID } ,
				FILE_PATH+"=?",
				new String[] { filePath },
				null    ,
				null    ,
				null    ,
				null    )                                   ;

		// getCount is checked before moveToFirst, so an empty result never reaches getInt.
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst()                        	;
			fileIndex = cursor.getInt(0)                    ;
		}
		if(cursor != null) cursor.close()                	;
		return fileIndex                                                                                    ;
	}

	/**
	 * Finds the file_id for a site, user, course and lecture, or -1 if absent. All four values are
	 * bound as arguments, so none may be null. Video quality is not part of this key, so when one
	 * lecture is stored in several qualities the first returned row wins.
	 */
	public int getFileIndex( String siteID    	, String userID
			, String    courseID  , String    lectureID     )
	{
		int fileIndex = -1                                                                                  ;
		Cursor cursor = mDB_Contents.query(
				TABLE_FILE_INFO             ,
				new String[] { FILE_ID }     ,
				SITE_ID+"=? and "+USER_ID+"=? and "+COURSE_ID+"=? and "+LECTURE_ID+"=?",
				new String[] { siteID     ,userID   ,courseID         ,lectureID    } ,
				null                        , null    , null    , null            )   ;

		if(cursor != null && cursor.getCount()> 0 )
		{
			cursor.moveToFirst()            ;
			fileIndex = cursor.getInt(0)    ;
		}
		if(cursor != null) cursor.close()   ;
		return fileIndex                                                                                    ;
	}

	/**
	 * Reports whether the contents database already holds the file a download request describes. A
	 * request with WBI items matches on site, user, course and lecture. Any other request matches
	 * on site, user, course, file name and video quality, so the same lecture in two qualities
	 * counts as two files. isExist starts true and is only cleared when the query yields no rows.
	 */
	public boolean existFileByDownloadReq( ZoneDownloadReqData data )
	{
		boolean isExist = true                       ;
		// A null or empty wbiArrayList selects the single-file rule below, even when isWbi is "1".
		if( data.wbiArrayList != null
				&& data.wbiArrayList.size() > 0      )
		{
			Cursor cursor = mDB_Contents.query(
					TABLE_FILE_INFO             ,
					new String[] { SITE_ID      ,USER_ID }     ,
					SITE_ID+"=? and "+USER_ID+"=? and "+COURSE_ID+"=? and "+LECTURE_ID+"=?",
					new String[] { data.siteID      ,data.userID  ,data.courseID     ,data.lectureID   } ,
					null                        , null    , null    , null               )   ;

			// Only the presence of a row matters; the selected site and user columns are never
			// read.
			if( cursor == null || cursor.getCount() <= 0 ) isExist = false                  ;
			if( cursor != null ) cursor.close()                                             ;
		}
		else
		{
			Cursor cursor = mDB_Contents.query(
					TABLE_FILE_INFO             ,
					new String[] { SITE_ID   	,USER_ID }     ,
					SITE_ID+"=? and "+USER_ID+"=? and "+COURSE_ID+"=? and "+FILE_NAME+"=? and "+VIDEO_QUALITY+"=?",
					new String[] { data.siteID		,data.userID	,data.courseID	,data.fileName	,data.videoQuality } ,
					null                        , null    , null    , null               )   ;
			if( cursor == null || cursor.getCount() <= 0 ) isExist = false 					;
			if( cursor != null ) cursor.close() 									;
		}
		return isExist                  ; 
	}

	/**
	 * Returns every file_info row as a ZoneDownloadData, filling only file_info columns. No site
	 * name, subtitles, course, LMS, WBI or bookmark data is joined in. Columns are read by
	 * position from SELECT *, which follows the order in createTableFileInfo; for example index 0
	 * is file_id, 4 is wbi_start_index, 21 is lecture_all_seq and 30 is last_time.
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfo()
	{
		ArrayList<ZoneDownloadData> listData = new ArrayList<ZoneDownloadData>()    ;
		String query    = "SELECT * FROM " + TABLE_FILE_INFO        				;
		// moveToFirst returns false on an empty table, so the loop is skipped and an empty list is
		// returned.
		Cursor cursor   = mDB_Contents.rawQuery( query, null )         				;
		if (cursor.moveToFirst())
		{
			do
			{
				ZoneDownloadData    data = new ZoneDownloadData()   ;
				data.fileID         = cursor.getInt       ( 0 )        ;
				data.siteID         = cursor.getString    ( 1 )        ;

				data.userID         = cursor.getString    ( 2 )        ;
				data.isWbi          = cursor.getString    ( 3 )        ;
				// wbi_start_index is a TEXT column and is NULL for non-WBI files and for rows
				// migrated from version 4. Integer.parseInt(null) throws NumberFormatException
				// too, so this catch covers both cases and leaves wbiStartIndex as constructed.
				try
				{
					data.wbiStartIndex= Integer.parseInt(cursor.getString ( 4 ) )           ;
				}
				catch(NumberFormatException e){ e.printStackTrace()                 ; }
				
				data.fileName       = cursor.getString    ( 5 )        ;
				data.filePath       = cursor.getString    ( 6 )        ;
				data.fileSize       = cursor.getLong      ( 7 )        ;
				data.videoQuality       = cursor.getString    ( 8 )    ;
				data.videoQualityName       = cursor.getString    ( 9 )    ;
				// is_cert and is_drm_auth are SMALLINT columns narrowed to byte. A stored value
				// above 127 would wrap negative in the cast, for example 200 becomes -56.
				data.isCert         = (byte)cursor.getInt ( 10 )       ; 
				data.certStartTime  = cursor.getLong    ( 11 )         ;
				data.certEndTime    = cursor.getLong    ( 12 )         ;
				data.createTime     = cursor.getLong    ( 13 )         ;

				data.durationTime   = cursor.getString   ( 14 )        ;
				data.extInfo    = cursor.getString    ( 15 )            ;
				data.courseID   = cursor.getString    ( 16 )            ;
				data.lectureID  = cursor.getString    ( 17 )            ;
				data.lectureName    = cursor.getString    ( 18 )        ;
				data.lectureImagePath = cursor.getString  ( 19 )        ;
				data.lectureSeq    = cursor.getInt     ( 20 )           ;
				data.lectureAllSeq    = cursor.getInt  ( 21 )        	;

				data.drmURL         = cursor.getString  ( 22 )          ;        
				data.drmTime        = cursor.getString  ( 23 )          ;
				data.lmsID          = cursor.getInt     ( 24 )          ;
				data.pID            = cursor.getString  ( 25 )          ;
				data.drmID          = cursor.getString  ( 26 )          ;
				data.isDrmAuth      = (byte)cursor.getInt( 27 )         ;

				data.limitUseTime      = cursor.getInt    ( 28 )        ;
				data.useLimitMessage     = cursor.getString  ( 29 )      ;

				// last_time stays NULL until saveFileLastTime runs for the file; the cursor then
				// reads it as 0.
				data.lastTime       = ( cursor.getLong  ( 30 ) )        ;

				listData.add( data )                                    ;
			}
			while (cursor.moveToNext())                                 ;
		}
		cursor.close()                                                  ;
		return listData                                                 ;
	}

	/**
	 * Returns every file with related data attached: site name, subtitles, course fields, LMS
	 * progress and bookmarks, but not WBI items. Each file costs up to five more queries, one per
	 * related table. For 10 files that all carry a course id, that is 1 + 10 × 5 = 51 queries on
	 * the calling thread.
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail()
	{
		ArrayList<ZoneDownloadData> listData = new ArrayList<ZoneDownloadData>()    ;
		String query    = "SELECT * FROM " + TABLE_FILE_INFO        				;
		Cursor cursor   = mDB_Contents.rawQuery( query, null )         				;
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				ZoneDownloadData    data = new ZoneDownloadData()   ;
				data.fileID                  = cursor.getInt       ( 0 )        ;
				data.siteID                  = cursor.getString    ( 1 )        ;

				data.userID                  = cursor.getString    ( 2 )        ;
				data.isWbi                   = cursor.getString    ( 3 )        ;
				try
				{
					data.wbiStartIndex= Integer.parseInt(cursor.getString ( 4 ) )           ;
				}
				catch(NumberFormatException e){ e.printStackTrace()                 ; }
				
				data.fileName                = cursor.getString    ( 5 )        ;
				data.filePath                = cursor.getString    ( 6 )        ;
				data.fileSize                = cursor.getLong      ( 7 )        ;
				data.videoQuality            = cursor.getString    ( 8 )    	;
				data.videoQualityName        = cursor.getString    ( 9 )    	;
				data.isCert                  = (byte)cursor.getInt ( 10 )       ; 
				data.certStartTime           = cursor.getLong    ( 11 )         ;
				data.certEndTime             = cursor.getLong    ( 12 )         ;
				data.createTime              = cursor.getLong    ( 13 )         ;

				data.durationTime          	 = cursor.getString   ( 14 )        ;
				data.extInfo                 = cursor.getString    ( 15 )        ;
				data.courseID                = cursor.getString    ( 16 )        ;
				data.lectureID               = cursor.getString    ( 17 )        ;
				data.lectureName             = cursor.getString    ( 18 )        ;
				data.lectureImagePath        = cursor.getString  ( 19 )       ;
				data.lectureSeq              = cursor.getInt     ( 20 )        ;
				data.lectureAllSeq           = cursor.getInt  ( 21 )        	;

				data.drmURL                  = cursor.getString  ( 22 )        ;        
				data.drmTime                 = cursor.getString  ( 23 )        ;
				data.lmsID                   = cursor.getInt     ( 24 )        ;
				data.pID                     = cursor.getString  ( 25 )        ;
				data.drmID                   = cursor.getString  ( 26 )        ;
				data.isDrmAuth               = (byte)cursor.getInt( 27 )       ;

				data.limitUseTime            = cursor.getInt    ( 28 )         ;
				data.useLimitMessage         = cursor.getString  ( 29 )        ;

				data.lastTime                = ( cursor.getLong  ( 30 ) )      ;

				// site_info has no unique key on site_id. addSiteInfo keeps one row per site, and
				// only the first returned row's name is used here.
				Cursor cursorSite = mDB_Contents.query(TABLE_SITE_INFO  	,
                        new String[] { SITE_NAME }              	,
                        SITE_ID+"=?"                        		,
                        new String[] { data.siteID }            	,
                        null                                        ,
                        null                                        ,
                        null                                        )   ;

				if (cursorSite != null && cursorSite.moveToFirst()) {
					data.siteName = cursorSite.getString(0)                     ;
				} 

				if (cursorSite != null) cursorSite.close()                      ;
				Cursor cursorSubtitles = mDB_Contents.query(TABLE_SUBTITLES_INFO,
                        new String[] { SUBTITLES_ID        					, 
                                SUBTITLES_TITLE         					, 
                                SUBTITLES_PATH       		        		, 
                                SUBTITLES_CHAR                   			},
                        FILE_ID+"=?"                        				,
                        new String[] { Integer.toString(data.fileID) }  	,
                        null                                            	,
                        null                                            	,
                        null                                            	)   ;
				// The subtitles list is replaced with a fresh one, so it is empty rather than null
				// when the file has no subtitles.
				data.arrayListSubtitles = new ArrayList<SubtitlesData>()    ;
				if (cursorSubtitles != null && cursorSubtitles.moveToFirst()) 
				{
					do 
					{
						SubtitlesData subtitlesData = new SubtitlesData()   	;
						subtitlesData.subtitlesID = cursorSubtitles.getInt(0)	;
						subtitlesData.subtitlesTitle = cursorSubtitles.getString(1)	;
						subtitlesData.subtitlesPath = cursorSubtitles.getString(2)	;
						subtitlesData.subtitlesCharSet = cursorSubtitles.getString(3)	;
						data.arrayListSubtitles.add( subtitlesData )				 	;
					} 
					while (cursorSubtitles.moveToNext()) 							;
				}
				if (cursorSubtitles != null) cursorSubtitles.close()          ;
				
				// COURSE TABLE
				if(data.courseID != null)
				{
					// course_info is looked up by course_id alone, not by site or user. When
					// several rows share a course id, the first one returned supplies the fields.
					Cursor cursorCourse = mDB_Contents.query	(TABLE_COURSE_INFO                       ,
							new String[] { COURSE_NAME          ,COURSE_IMAGE_PATH  ,TEACHER_NAME,
								COURSE_URL  		,COURSE_SEQ  				}    ,
								COURSE_ID+"=?" 				                    ,
								new String[] { data.courseID } 						,
								null                                ,
								null                                ,
								null                                )   ;

					if ( cursorCourse != null && cursorCourse.moveToFirst()) 
					{
						data.courseName = cursorCourse.getString    ( 0 )       ;
						data.courseImagePath=cursorCourse.getString ( 1 )       ;      
						data.teacherName =cursorCourse.getString    ( 2 )       ;
						data.courseURL  =cursorCourse.getString     ( 3 )       ;
						data.courseSeq  =cursorCourse.getInt        ( 4 )       ;
					}
					if (cursorCourse != null) cursorCourse.close()             ;
				}
				
				//LAST VIDEO TIME
				String queryLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""             ;
				// fileID is an int, so concatenating it into the SQL yields a plain number, e.g.
				// WHERE file_id = 12.
				Cursor cursorLms = mDB_Contents.rawQuery( queryLms, null )                  ;
				if (cursorLms != null && cursorLms.moveToFirst()) 
				{
					// Columns are read by position: 0 lms_id to 6 progress_rate, with 7, file_id,
					// not read. The lms_info row id here replaces the lms_id read from file_info
					// column 24.
					data.lmsID              = cursorLms.getInt    ( 0 )     ;
					data.lmsURL           = cursorLms.getString ( 1 )     ;
					data.lmsTime          = cursorLms.getString ( 2 )     ;
					data.playCurTime         = cursorLms.getString ( 3 )     ;
					data.studyTime         = cursorLms.getString ( 4 )     ;
					data.progressTime     = cursorLms.getString ( 5 )     ;
					data.progressRate     = cursorLms.getInt ( 6 )       	;
				}
				if (cursorLms != null) cursorLms.close()                    ;
				//BOOKMARK DATA
				String queryBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""             ;
				// Bookmarks are appended to data.arrayListBookmark rather than a fresh list, so
				// the list must already exist on a new ZoneDownloadData. Column 1 is the title and
				// column 2 the time; bookmark_id in column 0 is not read.
				Cursor cursorBookmark = mDB_Contents.rawQuery( queryBookmark, null )                  ;
				if (cursorBookmark != null && cursorBookmark.moveToFirst()) 
				{
					do
					{
						BookmarkData bookmarkData = new BookmarkData()          	;
						bookmarkData.title = cursorBookmark.getString( 1 )   		;
						bookmarkData.startTime = cursorBookmark.getString( 2 )  	;
						data.arrayListBookmark.add(bookmarkData)                    ;   
					}
					while (cursorBookmark.moveToNext())                             ;
				}
				if (cursorBookmark != null) cursorBookmark.close()              ;

				listData.add( data )                                    ;
			}
			while (cursor.moveToNext())                                 ;
		}
		if (cursor != null) cursor.close()                             ;
		return listData                                                 ;
	}

	/**
	 * Detailed file list for one site, ordered by lecture_all_seq ascending. A blank siteID
	 * returns an empty list without querying. Per file it joins the same site, subtitles, course,
	 * LMS and bookmark data as the unfiltered version, still without WBI items.
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteID)
	{
		ArrayList<ZoneDownloadData> listData = new ArrayList<ZoneDownloadData>()    ;
		if(StringUtil.isNotBlank(siteID))
		{
			
			// A null column list selects every column, so the positional reads below follow the
			// file_info table order.
			Cursor cursor = mDB_Contents.query(
					TABLE_FILE_INFO                     	,
					null                        			,
					SITE_ID+"=?"                         	,
					new String[] { siteID }             	,
					null                        			,
					null                        			,
					LECTURE_ALL_SEQ+" ASC"                  )   ;

			// Files with equal lecture_all_seq come back in whatever order SQLite chooses, since
			// no second sort key is given.
			if (cursor != null && cursor.moveToFirst()) 
			{       
				do 
				{
					ZoneDownloadData data = new ZoneDownloadData();
	
					data.fileID                  = cursor.getInt       ( 0 )        ;
					data.siteID                  = cursor.getString    ( 1 )        ;

					data.userID                  = cursor.getString    ( 2 )        ;
					data.isWbi                   = cursor.getString    ( 3 )        ;
					try
					{
						data.wbiStartIndex= Integer.parseInt(cursor.getString ( 4 ) )           ;
					}
					catch(NumberFormatException e){ e.printStackTrace()                 ; }
					
					data.fileName                = cursor.getString    ( 5 )        ;
					data.filePath                = cursor.getString    ( 6 )        ;
					data.fileSize                = cursor.getLong      ( 7 )        ;
					data.videoQuality            = cursor.getString    ( 8 )    	;
					data.videoQualityName        = cursor.getString    ( 9 )    	;
					data.isCert                  = (byte)cursor.getInt ( 10 )       ;
					data.certStartTime           = cursor.getLong    ( 11 )         ;
					data.certEndTime             = cursor.getLong    ( 12 )         ;
					data.createTime              = cursor.getLong    ( 13 )         ;

					data.durationTime          	 = cursor.getString   ( 14 )        ;
					data.extInfo                 = cursor.getString    ( 15 )        ;
					data.courseID                = cursor.getString    ( 16 )        ;
					data.lectureID               = cursor.getString    ( 17 )        ;
					data.lectureName             = cursor.getString    ( 18 )        ;
					data.lectureImagePath        = cursor.getString  ( 19 )        ;
					data.lectureSeq              = cursor.getInt     ( 20 )        ;
					data.lectureAllSeq           = cursor.getInt  ( 21 )        	;

					data.drmURL                  = cursor.getString  ( 22 )        ;        
					data.drmTime                 = cursor.getString  ( 23 )        ;
					data.lmsID                   = cursor.getInt     ( 24 )        ;
					data.pID                     = cursor.getString  ( 25 )        ;
					data.drmID                   = cursor.getString  ( 26 )        ;
					data.isDrmAuth               = (byte)cursor.getInt( 27 )        ;

					data.limitUseTime            = cursor.getInt    ( 28 )        ;
					data.useLimitMessage         = cursor.getString  ( 29 )        ;

					data.lastTime                = ( cursor.getLong  ( 30 ) )      ;   

					{		                                   
						// The site name repeats for every file of the site, but it is still
						// fetched once per row.
						Cursor cursorSite = mDB_Contents.query(
								TABLE_SITE_INFO     ,
		                        new String[] { SITE_NAME }              ,
		                        SITE_ID+"=?"                        	,
		                        new String[] { data.siteID }            ,
		                        null                        			,
		                        null                        			,
		                        null                        			)   ;
						if (cursorSite != null && cursorSite.moveToFirst()) 
						{
							data.siteName = cursorSite.getString(0)         ;
						} 
						if (cursorSite != null) cursorSite.close();
					}                               	
						                                                        	
					Cursor cursorSubtitles = mDB_Contents.query(
		                        TABLE_SUBTITLES_INFO                        ,
		                        new String[] { SUBTITLES_ID        			, 
		                                SUBTITLES_TITLE                     , 
		                                SUBTITLES_PATH        	        	, 
		                                SUBTITLES_CHAR                   	} ,
		                        FILE_ID+"=?"              					,
		                        new String[] { Integer.toString(data.fileID)  },
		                        null                                    	,
		                        null                                    	,
		                        null                                    	)   ;
					// A fresh list is set for every file, so subtitles of one row never leak into
					// the next.
					data.arrayListSubtitles = new ArrayList<SubtitlesData>()    ;
					if (cursorSubtitles != null && cursorSubtitles.moveToFirst()) 
					{
						do 
						{
							SubtitlesData subtitlesData = new SubtitlesData()   		;
							subtitlesData.subtitlesID = cursorSubtitles.getInt(0)    	;
							subtitlesData.subtitlesTitle = cursorSubtitles.getString(1) ;
							subtitlesData.subtitlesPath = cursorSubtitles.getString(2)  ;
							subtitlesData.subtitlesCharSet = cursorSubtitles.getString(3);         
							data.arrayListSubtitles.add( subtitlesData )                ;
						} 
						while (cursorSubtitles.moveToNext()) 							;   
					}
					if (cursorSubtitles != null) cursorSubtitles.close();
					
					// COURSE TABLE
					if(data.courseID != null)
					{
						// Skipped when the file has no course id; course fields then stay as
						// constructed.
						Cursor cursorCourse = mDB_Contents.query(
								TABLE_COURSE_INFO		,
		                        new String[] { COURSE_NAME          ,COURSE_IMAGE_PATH  ,TEACHER_NAME,
		                            COURSE_URL  		,COURSE_SEQ   				}   ,
		                        COURSE_ID+"=?"                      					,
		                        new String[] { data.courseID    }                   	,
		                        null                                                	,
		                        null                                                	,
		                        null                                				)   ;
						if ( cursorCourse != null && cursorCourse.moveToFirst()) 
						{
							data.courseName  = cursorCourse.getString  ( 0 ) 		;
							data.courseImagePath=cursorCourse.getString( 1 ) 		;        
							data.teacherName =cursorCourse.getString   ( 2 ) 		;
							data.courseURL  =cursorCourse.getString    ( 3 ) 		;
							data.courseSeq  =cursorCourse.getInt       ( 4 ) 		;
						}
						if (cursorCourse != null) cursorCourse.close();
					}
					
					//LAST VIDEO TIME
					String queryLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""             ;
					// At most the first lms_info row of the file is used, even if several exist.
					Cursor cursorLms = mDB_Contents.rawQuery( queryLms, null )                  ;
					if (cursorLms != null && cursorLms.moveToFirst()) 
					{
						data.lmsID              = cursorLms.getInt    ( 0 )                 ;
						data.lmsURL             = cursorLms.getString ( 1 )                 ;
						data.lmsTime            = cursorLms.getString ( 2 )                 ;
						data.playCurTime        = cursorLms.getString ( 3 )                 ;
						data.studyTime          = cursorLms.getString ( 4 )                 ;
						data.progressTime       = cursorLms.getString ( 5 )                 ;
						data.progressRate       = cursorLms.getInt ( 6 )                   	;
					}
					if (cursorLms != null) cursorLms.close();
					//BOOKMARK DATA
					String queryBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""             ;
					// The bookmark query has no ORDER BY, so bookmarks come back in storage order,
					// not sorted by time.
					Cursor cursorBookmark = mDB_Contents.rawQuery( queryBookmark, null )                  ;
					if (cursorBookmark != null && cursorBookmark.moveToFirst()) 
					{
						do
						{
							BookmarkData bookmarkData = new BookmarkData()              		;
							bookmarkData.title = cursorBookmark.getString( 1 )              	;
							bookmarkData.startTime = cursorBookmark.getString( 2 )          	;
							data.arrayListBookmark.add(bookmarkData)                       		;   
						}
						while (cursorBookmark.moveToNext()) 								;
					}
					if (cursorBookmark != null) cursorBookmark.close();

					listData.add( data )                                                    ;
				} 
				while (cursor.moveToNext()) 												;
			}
			if (cursor != null) cursor.close();
		}
		return listData                                                                    ;
	}

	/**
	 * Detailed list for a site, optionally narrowed to one course, in a caller-chosen order.
	 * sortTable and sortDirection are joined with a space into the ORDER BY clause exactly as
	 * given, so they must be a column name and ASC or DESC; for example lecture_seq and DESC give
	 * "lecture_seq DESC". WBI items are not loaded.
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteID   ,   String  courseID
			, String sortTable , String sortDirection)
	{
		ArrayList<ZoneDownloadData> listData = new ArrayList<ZoneDownloadData>()    ;
		// A blank siteID ends the call before any query runs.
		if(StringUtil.isBlank(siteID) == true) return listData                      ;
		Cursor cursor = null                                                        ;
		if(StringUtil.isNotBlank(courseID) == true)
		{
			// With a course id both site and course must match; without one, below, the whole site
			// is returned under the same ordering.
			cursor = mDB_Contents.query(TABLE_FILE_INFO                             ,
					null                                                 			,
					SITE_ID+"=? and "+COURSE_ID+"=?"                                ,
					new String[] { siteID, courseID  }             					,
					null                                                         	,
					null                                                         	,
					sortTable+" "+sortDirection   )   ;
		}
		else
		{
			cursor = mDB_Contents.query( TABLE_FILE_INFO                        		,
					null                                                        		,
					SITE_ID+"=?"                                                		,
					new String[] { siteID   } 		                                    ,
					null                                                                ,
					null                                                                ,
					sortTable+" "+sortDirection 			                        )   ;
		}

		// A null cursor and an empty result both fall through to the empty list.
		if (cursor != null && cursor.moveToFirst()) 
		{
			do	
			{
				ZoneDownloadData data = new ZoneDownloadData();
	
				data.fileID                              = cursor.getInt       ( 0 )        ;
				data.siteID                              = cursor.getString    ( 1 )        ;                                  

				data.userID                              = cursor.getString    ( 2 )        ;
				data.isWbi                               = cursor.getString    ( 3 )        ;
				try
				{
					data.wbiStartIndex= Integer.parseInt(cursor.getString ( 4 ) )           ;
				}
				catch(NumberFormatException e){ e.printStackTrace()                 ; }
				
				data.fileName                            = cursor.getString    ( 5 )        ;
				data.filePath                            = cursor.getString    ( 6 )        ;
				data.fileSize                            = cursor.getLong      ( 7 )        ;
				data.videoQuality                        = cursor.getString    ( 8 )    	;
				data.videoQualityName                    = cursor.getString    ( 9 )    	;
				data.isCert                              = (byte)cursor.getInt ( 10 )       ;
				data.certStartTime                       = cursor.getLong    ( 11 )         ;
				data.certEndTime                         = cursor.getLong    ( 12 )         ;
				data.createTime                          = cursor.getLong    ( 13 )         ;

				data.durationTime          				= cursor.getString   ( 14 )        	;
				data.extInfo                 			= cursor.getString    ( 15 )        ;
				data.courseID                			= cursor.getString    ( 16 )        ;
				data.lectureID                          = cursor.getString    ( 17 )        ;
				data.lectureName                        = cursor.getString    ( 18 )        ;
				data.lectureImagePath                   = cursor.getString    ( 19 )        ;
				data.lectureSeq                         = cursor.getInt     ( 20 )        ;
				data.lectureAllSeq                      = cursor.getInt     ( 21 )        ;

				data.drmURL                             = cursor.getString  ( 22 )        ;        
				data.drmTime                            = cursor.getString  ( 23 )        ;
				data.lmsID                              = cursor.getInt     ( 24 )        ;
				data.pID                                = cursor.getString  ( 25 )        ;
				data.drmID                              = cursor.getString  ( 26 )        ;
				data.isDrmAuth                          = (byte)cursor.getInt( 27 )        ;

				data.limitUseTime                       = cursor.getInt(28)               ;
				data.useLimitMessage                    = cursor.getString( 29 )          ;

				data.lastTime                           = ( cursor.getLong(30) )          ;

				{		                                   
					// Same per-row site lookup as the other detail readers.
					Cursor cursorSite = mDB_Contents.query(
							TABLE_SITE_INFO     	,
	                        new String[] { SITE_NAME }              ,
	                        SITE_ID+"=?"                        		,
	                        new String[] { data.siteID }            ,
	                        null                        			,
	                        null                        			,
	                        null                        			)   ;

					if (cursorSite != null && cursorSite.moveToFirst()) 
					{
						data.siteName = cursorSite.getString(0)         ;
					} 
					if (cursorSite != null) cursorSite.close();
				}

				Cursor cursorSubtitles = mDB_Contents.query(
						TABLE_SUBTITLES_INFO                         	,
						new String[] { SUBTITLES_ID        				, 
							SUBTITLES_TITLE              , 
							SUBTITLES_PATH      		        		, 
							SUBTITLES_CHAR               }      	,
						FILE_ID+"=?"                                	,
						new String[] { Integer.toString(data.fileID)  }	,
						null                                        	,
						null                                        	,
						null                                        	)   ;
				// Each file gets its own new list, empty when it has no subtitles.
				data.arrayListSubtitles = new ArrayList<SubtitlesData>()    ;
				if (cursorSubtitles != null && cursorSubtitles.moveToFirst()) 
				{
					do 
					{
						SubtitlesData subtitlesData = new SubtitlesData()   ;
						subtitlesData.subtitlesID = cursorSubtitles.getInt(0);
						subtitlesData.subtitlesTitle = cursorSubtitles.getString(1);
						subtitlesData.subtitlesPath = cursorSubtitles.getString(2);
						subtitlesData.subtitlesCharSet = cursorSubtitles.getString(3);
						data.arrayListSubtitles.add( subtitlesData )            ;    
					} 
					while (cursorSubtitles.moveToNext()) 						;   
				}
				if (cursorSubtitles != null) cursorSubtitles.close();
				// COURSE TABLE
				if(data.courseID != null)
				{
					// Course lookup by course_id alone, first matching row.
					Cursor cursorCourse = mDB_Contents.query(
							TABLE_COURSE_INFO    	,
	                        new String[] { COURSE_NAME          ,COURSE_IMAGE_PATH  ,TEACHER_NAME,
	                            COURSE_URL  		,COURSE_SEQ   			} ,
	                        COURSE_ID+"=?"                                      ,
	                        new String[] { data.courseID    }                   ,
	                        null                                                ,
	                        null                                                ,
	                        null                                			)   ;

					if ( cursorCourse != null && cursorCourse.moveToFirst()) 
					{
						data.courseName = cursorCourse.getString( 0 )           ;
						data.courseImagePath=cursorCourse.getString( 1 )        ;        
						data.teacherName =cursorCourse.getString( 2 )           ;
						data.courseURL  =cursorCourse.getString( 3 )            ;
						data.courseSeq  =cursorCourse.getInt( 4 )               ;
					}
					if (cursorCourse != null) cursorCourse.close();
				}
				//LAST VIDEO TIME
				String queryLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""			;
				// LMS values from lms_info, including its lms_id, override the lms_id from
				// file_info.
				Cursor cursorLms = mDB_Contents.rawQuery( queryLms, null )                  ;
				if (cursorLms != null && cursorLms.moveToFirst()) 
				{
					data.lmsID              = cursorLms.getInt    ( 0 )                 ;
					data.lmsURL             = cursorLms.getString ( 1 )                 ;
					data.lmsTime            = cursorLms.getString ( 2 )                 ;
					data.playCurTime        = cursorLms.getString ( 3 )                 ;
					data.studyTime          = cursorLms.getString ( 4 )                 ;
					data.progressTime       = cursorLms.getString ( 5 )                 ;
					data.progressRate       = cursorLms.getInt ( 6 )                   	;
				}
				if (cursorLms != null) cursorLms.close();
				//BOOKMARK DATA
				String queryBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""             ;
				// Appended to the existing bookmark list of the new object.
				Cursor cursorBookmark = mDB_Contents.rawQuery( queryBookmark, null )                  ;
				if (cursorBookmark != null && cursorBookmark.moveToFirst()) 
				{
					do
					{
						BookmarkData bookmarkData = new BookmarkData()              ;
						bookmarkData.title = cursorBookmark.getString( 1 )          ;
						bookmarkData.startTime = cursorBookmark.getString( 2 )      ;
						data.arrayListBookmark.add(bookmarkData)                    ;
					}
					while (cursorBookmark.moveToNext()) 							;
				}				                            
				if (cursorBookmark != null) cursorBookmark.close();
				listData.add( data )                                                ;
			}
			while (cursor.moveToNext()) 											;
		}
		if (cursor != null) cursor.close();
		return listData                                                             ;
	}

	/**
	 * Detailed list for a site. With a courseID it is limited to that course and ordered by
	 * lecture_seq; without one it spans the site and is ordered by lecture_all_seq. A blank siteID
	 * returns an empty list. WBI items are not loaded.
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteID
			,String courseID )
	{
		ArrayList<ZoneDownloadData> listData = new ArrayList<ZoneDownloadData>()    ;
		if(StringUtil.isBlank(siteID) == true) return listData                      ;
		Cursor cursor = null                                                        ;
		// The choice of sort column follows the filter: lecture_seq for a course, lecture_all_seq
		// for the whole site.
		if(StringUtil.isNotBlank(courseID) == true)
		{
			cursor = mDB_Contents.query(TABLE_FILE_INFO         ,
					null                                        ,
					SITE_ID+"=? and "+COURSE_ID+"=?"            ,
					new String[] { siteID, courseID  }			,
					null                                        ,
					null                                        ,
					LECTURE_SEQ+" ASC"                          );
		}
		else
		{
			// Site-wide branch, ordered by lecture_all_seq.
			cursor = mDB_Contents.query(
					TABLE_FILE_INFO                             ,
					null                                        ,
					SITE_ID+"=?"                                ,
					new String[] { siteID   } 		            ,
					null                                        ,
					null                                        ,
					LECTURE_ALL_SEQ+" ASC" 			            );
		}

		if (cursor != null && cursor.moveToFirst()) 
		{       
			do
			{
				ZoneDownloadData data = new ZoneDownloadData()      ;
				data.fileID                     = cursor.getInt      ( 0 )        ;
				data.siteID                     = cursor.getString   ( 1 )        ;                                  

				data.userID                     = cursor.getString   ( 2 )        ;
				data.isWbi                      = cursor.getString   ( 3 )        ;
				try
				{
					data.wbiStartIndex= Integer.parseInt(cursor.getString ( 4 ) )           ;
				}
				catch(NumberFormatException e){ e.printStackTrace()                 ; }
				
				data.fileName                   = cursor.getString   ( 5 )        ;
				data.filePath                   = cursor.getString   ( 6 )        ;
				data.fileSize                   = cursor.getLong     ( 7 )        ;
				data.videoQuality               = cursor.getString   ( 8 )    	;
				data.videoQualityName           = cursor.getString   ( 9 )    	;
				data.isCert                     = (byte)cursor.getInt( 10 )       ;
				data.certStartTime              = cursor.getLong     ( 11 )       ;
				data.certEndTime                = cursor.getLong     ( 12 )       ;
				data.createTime                 = cursor.getLong     ( 13 )       ;

				data.durationTime          		= cursor.getString   ( 14 )       ;
				data.extInfo                    = cursor.getString   ( 15 )       ;
				data.courseID                   = cursor.getString   ( 16 )       ;
				data.lectureID                  = cursor.getString   ( 17 )       ;
				data.lectureName                = cursor.getString   ( 18 )       ;
				data.lectureImagePath           = cursor.getString   ( 19 )       ;
				data.lectureSeq                 = cursor.getInt      ( 20 )       ;
				data.lectureAllSeq              = cursor.getInt      ( 21 )       ;

				data.drmURL                     = cursor.getString   ( 22 )       ;        
				data.drmTime                    = cursor.getString   ( 23 )       ;
				data.lmsID                      = cursor.getInt      ( 24 )       ;
				data.pID                        = cursor.getString   ( 25 )       ;
				data.drmID                      = cursor.getString   ( 26 )       ;
				data.isDrmAuth                  = (byte)cursor.getInt( 27 )       ;

				data.limitUseTime               = cursor.getInt     ( 28 )        ;
				data.useLimitMessage            = cursor.getString   ( 29 )       ;

				data.lastTime                   = cursor.getLong     ( 30 )       ;

				{		                                   
					// Site name lookup; siteName stays as constructed when no site row exists.
					Cursor cursorSite = mDB_Contents.query(
							TABLE_SITE_INFO     	,
	                        new String[] { SITE_NAME }              ,
	                        SITE_ID+"=?"                        		,
	                        new String[] { data.siteID }            ,
	                        null                        			,
	                        null                        			,
	                        null                        			)   ;

					if (cursorSite != null && cursorSite.moveToFirst()) 
					{
						data.siteName = cursorSite.getString(0)             ;
					} 
					if (cursorSite != null) cursorSite.close();
				}
				//Subtitles Data
				Cursor cursorSubtitles = mDB_Contents.query(
						TABLE_SUBTITLES_INFO                        ,
						new String[] { SUBTITLES_ID        			, 
							SUBTITLES_TITLE                 , 
							SUBTITLES_PATH       		        , 
							SUBTITLES_CHAR               	} ,
						FILE_ID+"=?"                                ,
						new String[] { Integer.toString(data.fileID)  },
						null                                        ,
						null                                        ,
						null                                        )   ;
				// Replaced per file, so the list is never null after this point.
				data.arrayListSubtitles = new ArrayList<SubtitlesData>()    ;
				if (cursorSubtitles != null && cursorSubtitles.moveToFirst()) 
				{
					do 
					{
						SubtitlesData subtitlesData = new SubtitlesData()   ;
						subtitlesData.subtitlesID = cursorSubtitles.getInt(0);
						subtitlesData.subtitlesTitle = cursorSubtitles.getString(1);
						subtitlesData.subtitlesPath = cursorSubtitles.getString(2);
						subtitlesData.subtitlesCharSet = cursorSubtitles.getString(3);
						data.arrayListSubtitles.add( subtitlesData )                ;   
					} 
					while (cursorSubtitles.moveToNext()) 							;
				}
				if (cursorSubtitles != null) cursorSubtitles.close();
				// COURSE TABLE
				if(data.courseID != null)
				{
					// Runs only for a non-null course id; an empty string still queries and simply
					// finds nothing.
					Cursor cursorCourse = mDB_Contents.query(
							TABLE_COURSE_INFO    	,
			                new String[] { COURSE_NAME          ,COURSE_IMAGE_PATH  ,TEACHER_NAME,
			                    COURSE_URL  		,COURSE_SEQ   				}   ,
			                COURSE_ID+"=?"                      ,
			                new String[] { data.courseID    }                   ,
			                null                                                ,
			                null                                                ,
			                null                                				)   ;
					if ( cursorCourse != null && cursorCourse.moveToFirst()) 
					{
						data.courseName  = cursorCourse.getString  ( 0 ) 		;
						data.courseImagePath=cursorCourse.getString( 1 ) 		;        
						data.teacherName =cursorCourse.getString   ( 2 ) 		;
						data.courseURL  =cursorCourse.getString    ( 3 ) 		;
						data.courseSeq  =cursorCourse.getInt       ( 4 ) 		;
					}
					if (cursorCourse != null) cursorCourse.close();
				}
				//LAST VIDEO TIME
				String queryLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""             ;
				// First lms_info row of the file, if any.
				Cursor cursorLms = mDB_Contents.rawQuery( queryLms, null )                  ;
				if (cursorLms != null && cursorLms.moveToFirst()) 
				{
					data.lmsID              = cursorLms.getInt    ( 0 )                 ;
					data.lmsURL             = cursorLms.getString ( 1 )                 ;
					data.lmsTime            = cursorLms.getString ( 2 )                 ;
					data.playCurTime        = cursorLms.getString ( 3 )                 ;
					data.studyTime          = cursorLms.getString ( 4 )                 ;
					data.progressTime       = cursorLms.getString ( 5 )                 ;
					data.progressRate       = cursorLms.getInt ( 6 )                   	;
				}
				if (cursorLms != null) cursorLms.close();
				//BOOKMARK DATA
				String queryBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""             ;
				// Bookmark rows in storage order.
				Cursor cursorBookmark = mDB_Contents.rawQuery( queryBookmark, null )                  ;
				if (cursorBookmark != null && cursorBookmark.moveToFirst()) 
				{
					do
					{
						BookmarkData bookmarkData = new BookmarkData()              ;
						bookmarkData.title = cursorBookmark.getString( 1 )          ;
						bookmarkData.startTime = cursorBookmark.getString( 2 )      ;
						data.arrayListBookmark.add(bookmarkData)                       ;                            
					}
					while (cursorBookmark.moveToNext()) 							;
				}
				if (cursorBookmark != null) cursorBookmark.close();
				listData.add( data )                                            ;
			} 
			while (cursor.moveToNext())											;
		}
		if (cursor != null) cursor.close();
		return listData                                                         ;
	}

	/**
	 * Same filtering and sort-column choice as the two-argument version, with desc picking DESC or
	 * ASC on that column. It also loads WBI items for files flagged "1".
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteID, 
			String courseID , boolean desc)
	{
		ArrayList<ZoneDownloadData> listData = new ArrayList<ZoneDownloadData>()    ;
		if(StringUtil.isBlank(siteID) == true) return listData                      ;
		Cursor cursor = null;
		if(StringUtil.isNotBlank(courseID) == true)
		{
			// For example desc true with a course id gives ORDER BY lecture_seq DESC.
			cursor = mDB_Contents.query(TABLE_FILE_INFO,
					null                                ,
					SITE_ID+"=? and "+COURSE_ID+"=?"      ,
					new String[] { siteID, courseID  }	,
					null                                ,
					null                                ,
					LECTURE_SEQ+(desc?" DESC":" ASC")                              );
		}
		else
		{            
			// Without a course id the order is on lecture_all_seq, e.g. "lecture_all_seq ASC" when
			// desc is false.
			cursor = mDB_Contents.query(TABLE_FILE_INFO,
					null                                ,
					SITE_ID+"=?"                          ,
					new String[] { siteID   } 		    ,
					null                                ,
					null                                ,
					LECTURE_ALL_SEQ+(desc?" DESC":" ASC")                                  );
		}

		if (cursor != null && cursor.moveToFirst()) 
		{       
			do
			{                
				ZoneDownloadData data = new ZoneDownloadData();
				data.fileID                  = cursor.getInt       ( 0 )        ;
				data.siteID                  = cursor.getString    ( 1 )        ;

				data.userID                  = cursor.getString    ( 2 )        ;
				data.isWbi                   = cursor.getString    ( 3 )        ;
				try
				{
					data.wbiStartIndex= Integer.parseInt(cursor.getString ( 4 ) )           ;
				}
				catch(NumberFormatException e){ e.printStackTrace()                 ; }
				
				data.fileName                = cursor.getString    ( 5 )        ;
				data.filePath                = cursor.getString    ( 6 )        ;
				data.fileSize                = cursor.getLong      ( 7 )        ;
				data.videoQuality            = cursor.getString    ( 8 )    	;
				data.videoQualityName        = cursor.getString    ( 9 )    	;
				data.isCert                  = (byte)cursor.getInt ( 10 )       ;
				data.certStartTime           = cursor.getLong    ( 11 )         ;
				data.certEndTime             = cursor.getLong    ( 12 )         ;
				data.createTime              = cursor.getLong    ( 13 )         ;

				data.durationTime          	 = cursor.getString   ( 14 )        ;
				data.extInfo                 = cursor.getString    ( 15 )        ;
				data.courseID                = cursor.getString    ( 16 )        ;
				data.lectureID               = cursor.getString    ( 17 )        ;
				data.lectureName             = cursor.getString    ( 18 )        ;
				data.lectureImagePath        = cursor.getString  ( 19 )        ;
				data.lectureSeq              = cursor.getInt     ( 20 )        ;
				data.lectureAllSeq           = cursor.getInt  ( 21 )        	;

				data.drmURL                  = cursor.getString  ( 22 )        ;        
				data.drmTime                 = cursor.getString  ( 23 )        ;
				data.lmsID                   = cursor.getInt     ( 24 )        ;
				data.pID                     = cursor.getString  ( 25 )        ;
				data.drmID                   = cursor.getString  ( 26 )        ;
				data.isDrmAuth               = (byte)cursor.getInt( 27 )        ;

				data.limitUseTime            = cursor.getInt    ( 28 )        ;
				data.useLimitMessage         = cursor.getString  ( 29 )        ;

				data.lastTime                = ( cursor.getLong  ( 30 ) )      ;

				{		                        			// SITE TABLE           
					// Same site name lookup as the other readers.
					Cursor cursorSite = mDB_Contents.query(
							TABLE_SITE_INFO                 ,
	                        new String[] { SITE_NAME }      ,
	                        SITE_ID+"=?"	             					,
	                        new String[] { data.siteID }    ,
	                        null                        			,
	                        null                                        ,
	                        null                        			)   ;
					if (cursorSite != null && cursorSite.moveToFirst()) {
						data.siteName = cursorSite.getString(0)                 ;
					} 
					if (cursorSite != null) cursorSite.close();
				}

				// WBI rows are read by position from wbi_info: 0 id, 2 file_path, 3 title, 4
				// ext_info, 5 cert_code. Column 1, the url, is not read back, so wbi.url stays as
				// constructed.
				if(data.isWbi != null && data.isWbi.equals("1"))
				{
					// WBI TABLE            
					Cursor cursorWbi = mDB_Contents.query(
							TABLE_WBI_INFO		,
	                        null  				,
	                        FILE_ID+"=?"        ,
	                        new String[] { Integer.toString(data.fileID)  },
	                        null                ,
	                        null                ,
	                        null                )   ;
	
					// wbiArrayList is only replaced for WBI files; for other files it keeps
					// whatever ZoneDownloadData starts with.
					data.wbiArrayList = new ArrayList<Wbi>()        ;       
					if (cursorWbi != null && cursorWbi.moveToFirst()) 
					{
						do 
						{
							Wbi wbi = new Wbi()                             ;
							wbi.id          = cursorWbi.getString        ( 0 )  ;
							wbi.path        = cursorWbi.getString        ( 2 )  ;
							wbi.title       = cursorWbi.getString        ( 3 )  ;
							wbi.extInfo     = cursorWbi.getString        ( 4 )  ;
							wbi.certCode    = cursorWbi.getString        ( 5 )  ;
							data.wbiArrayList.add( wbi )                 ;                                                    
						} 
						while ( cursorWbi.moveToNext() )                 ;
					}
					if (cursorWbi != null) cursorWbi.close();
				}
				
				// Subtitles Data
				{
					// Subtitles are read the same way for WBI and plain files.
					Cursor cursorSubtitles = mDB_Contents.query(
	                        TABLE_SUBTITLES_INFO                        ,
	                        new String[] { SUBTITLES_ID        			, 
	                                SUBTITLES_TITLE         			, 
	                                SUBTITLES_PATH        		        , 
	                                SUBTITLES_CHAR                    } ,
	                        FILE_ID+"=?"                                ,
	                        new String[] { Integer.toString(data.fileID)  },
	                        null                                        ,
	                        null                                        ,
	                        null                                        )   ;
					data.arrayListSubtitles = new ArrayList<SubtitlesData>()    ;
					if (cursorSubtitles != null && cursorSubtitles.moveToFirst()) 
					{
						do 
						{
							SubtitlesData subtitlesData = new SubtitlesData()   ;
							subtitlesData.subtitlesID = cursorSubtitles.getInt(0);
							subtitlesData.subtitlesTitle = cursorSubtitles.getString(1);
							subtitlesData.subtitlesPath = cursorSubtitles.getString(2);
							subtitlesData.subtitlesCharSet = cursorSubtitles.getString(3);
							data.arrayListSubtitles.add(subtitlesData)          ;
						} 
						while (cursorSubtitles.moveToNext()) 					;
					}
					if (cursorSubtitles != null) cursorSubtitles.close();
				}                              
				// COURSE TABLE
				if(data.courseID != null)
				{
					// Course fields, first row by course_id.
					Cursor cursorCourse = mDB_Contents.query(
							TABLE_COURSE_INFO	,
	                        new String[] { COURSE_NAME          ,COURSE_IMAGE_PATH  ,TEACHER_NAME,
	                            COURSE_URL  		,COURSE_SEQ   } ,
	                        COURSE_ID+"=?"                      ,
	                        new String[] { data.courseID    }   ,
	                        null                                ,
	                        null                                ,
	                        null                                )   ;

					if ( cursorCourse != null && cursorCourse.moveToFirst()) 
					{
						data.courseName = cursorCourse.getString    ( 0 )       ;    
						data.courseImagePath=cursorCourse.getString ( 1 )       ;
						data.teacherName =cursorCourse.getString    ( 2 )       ;
						data.courseURL  =cursorCourse.getString     ( 3 )       ;
						data.courseSeq  =cursorCourse.getInt        ( 4 )       ;
					}
					if (cursorCourse != null) cursorCourse.close();
				}
				//LAST VIDEO TIME
				{
					// Latest LMS values for the file.
					String queryLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""             ;
					Cursor cursorLms = mDB_Contents.rawQuery( queryLms, null )                  ;
					if (cursorLms != null && cursorLms.moveToFirst()) 
					{
						data.lmsID              = cursorLms.getInt    ( 0 )     ;
						data.lmsURL           = cursorLms.getString ( 1 )     ;
						data.lmsTime          = cursorLms.getString ( 2 )     ;
						data.playCurTime         = cursorLms.getString ( 3 )     ;
						data.studyTime         = cursorLms.getString ( 4 )     ;
						data.progressTime     = cursorLms.getString ( 5 )     ;
						data.progressRate     = cursorLms.getInt ( 6 )        ;
					}
					if (cursorLms != null) cursorLms.close();
				}
				//BOOKMARK DATA
				{
					// Bookmarks of the file, appended in storage order.
					String queryBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""             ;
					Cursor cursorBookmark = mDB_Contents.rawQuery( queryBookmark, null )                  ;
					if (cursorBookmark != null && cursorBookmark.moveToFirst()) 
					{
						do
						{
							BookmarkData bookmarkData = new BookmarkData()              ;
							bookmarkData.title = cursorBookmark.getString( 1 )          ;
							bookmarkData.startTime = cursorBookmark.getString( 2 )      ;
							data.arrayListBookmark.add(bookmarkData);     
						}
						while (cursorBookmark.moveToNext()) ;
					}
					if (cursorBookmark != null) cursorBookmark.close();
				}
				listData.add( data )                                            ;
			} 
			while (cursor.moveToNext()) 										;
		}
		if (cursor != null) cursor.close();
		return listData                                                         ;
	}

	/**
	 * Loads one file with all related data, including WBI items, by file_id. A negative id, or an
	 * id with no row, returns a freshly constructed ZoneDownloadData rather than null, so callers
	 * have to look at its fields to tell that nothing was found.
	 */
	public ZoneDownloadData getFileInfoDetail(int fileID)
	{
		ZoneDownloadData data = new ZoneDownloadData()                          ;
		// Negative ids skip the query; -1 is the not-found value returned by the index lookups
		// above.
		if(fileID>-1)
		{            
			// The ORDER BY cannot change the result, because file_id is the primary key and at
			// most one row matches.
			Cursor cursor = mDB_Contents.query(
					TABLE_FILE_INFO			,
	                null	               	,
	                FILE_ID+"=?"       		,
	                new String[] { Integer.toString(fileID)  },
	                null                ,
	                null                ,
	                LECTURE_ID+" ASC, "+VIDEO_QUALITY+" ASC")   ;

			if (cursor != null && cursor.moveToFirst()) 
			{
				data.fileID                  = cursor.getInt       ( 0 )        ;
				data.siteID                  = cursor.getString    ( 1 )        ;

				data.userID                  = cursor.getString    ( 2 )        ;
				data.isWbi                   = cursor.getString    ( 3 )        ;
				try
				{
					data.wbiStartIndex= Integer.parseInt(cursor.getString ( 4 ) )           ;
				}
				catch(NumberFormatException e){ e.printStackTrace()                 ; }
				
				data.fileName                = cursor.getString    ( 5 )        ;
				data.filePath                = cursor.getString    ( 6 )        ;
				data.fileSize                = cursor.getLong      ( 7 )        ;
				data.videoQuality            = cursor.getString    ( 8 )    	;
				data.videoQualityName        = cursor.getString    ( 9 )    	;
				data.isCert                  = (byte)cursor.getInt ( 10 )       ;
				data.certStartTime           = cursor.getLong    ( 11 )         ;
				data.certEndTime             = cursor.getLong    ( 12 )         ;
				data.createTime              = cursor.getLong    ( 13 )         ;

				data.durationTime          	 = cursor.getString   ( 14 )        ;
				data.extInfo                 = cursor.getString    ( 15 )        ;
				data.courseID                = cursor.getString    ( 16 )        ;
				data.lectureID               = cursor.getString    ( 17 )        ;
				data.lectureName             = cursor.getString    ( 18 )        ;
				data.lectureImagePath        = cursor.getString  ( 19 )        ;
				data.lectureSeq              = cursor.getInt     ( 20 )        ;
				data.lectureAllSeq           = cursor.getInt  ( 21 )        	;

				data.drmURL                  = cursor.getString  ( 22 )        ;        
				data.drmTime                 = cursor.getString  ( 23 )        ;
				data.lmsID                   = cursor.getInt     ( 24 )        ;
				data.pID                     = cursor.getString  ( 25 )        ;
				data.drmID                   = cursor.getString  ( 26 )        ;
				data.isDrmAuth               = (byte)cursor.getInt( 27 )        ;

				data.limitUseTime            = cursor.getInt    ( 28 )        ;
				data.useLimitMessage         = cursor.getString  ( 29 )        ;

				data.lastTime                = ( cursor.getLong  ( 30 ) )      ;

				{		                                   
					// Same site name lookup as the list readers.
					Cursor cursorSite = mDB_Contents.query(
							TABLE_SITE_INFO     	,
	                        new String[] { SITE_NAME }              ,
	                        SITE_ID+"=?"                        		,
	                        new String[] { data.siteID }            ,
	                        null                        			,
	                        null                                        ,
	                        null                        			)   ;

					if (cursorSite != null && cursorSite.moveToFirst()) 
					{
						data.siteName = cursorSite.getString(0)                 ;
					} 
					if (cursorSite != null) cursorSite.close();
				}

				// WBI items only for files flagged exactly "1".
				if(data.isWbi != null && data.isWbi.equals("1"))
				{
					// WBI Info
					Cursor cursorWbi = mDB_Contents.query(
							TABLE_WBI_INFO		,
	                        null  				,
	                        FILE_ID+"=?"        ,
	                        new String[] { Integer.toString(data.fileID)  },
	                        null                ,
	                        null                ,
	                        null                )   ;
	
					// Each item keeps id, path, title, ext_info and cert_code; url at index 1 is
					// not read.
					data.wbiArrayList = new ArrayList<Wbi>()        ;       
					if (cursorWbi != null && cursorWbi.moveToFirst()) 
					{
						do 
						{
							Wbi wbi = new Wbi()                             ;
							wbi.id          = cursorWbi.getString        ( 0 )  ;
							wbi.path        = cursorWbi.getString        ( 2 )  ;
							wbi.title       = cursorWbi.getString        ( 3 )  ;
							wbi.extInfo     = cursorWbi.getString        ( 4 )  ;
							wbi.certCode    = cursorWbi.getString        ( 5 )  ;
							data.wbiArrayList.add( wbi )                 ;                                                    
						} 
						while ( cursorWbi.moveToNext() )                 ;
					}
					if (cursorWbi != null) cursorWbi.close();
				}
				
				// Subtitles Info
				{
					// Subtitles for this file, an empty list when none exist.
					Cursor cursorSubtitles = mDB_Contents.query(
							TABLE_SUBTITLES_INFO                            ,
							new String[] { SUBTITLES_ID        		, 
								SUBTITLES_TITLE                 , 
								SUBTITLES_PATH        	        , 
								SUBTITLES_CHAR                  } ,
							FILE_ID+"=?"                                    ,
							new String[] { Integer.toString(data.fileID)  } ,
							null                                            ,
							null                                            ,
							null                                            )   ;
					data.arrayListSubtitles = new ArrayList<SubtitlesData>()    ;
					if (cursorSubtitles != null && cursorSubtitles.moveToFirst()) 
					{
						do 
						{
							SubtitlesData subtitlesData = new SubtitlesData()	;
							subtitlesData.subtitlesID = cursorSubtitles.getInt(0)	;
							subtitlesData.subtitlesTitle = cursorSubtitles.getString(1)	;
							subtitlesData.subtitlesPath = cursorSubtitles.getString(2)	;
							subtitlesData.subtitlesCharSet = cursorSubtitles.getString(3);
							data.arrayListSubtitles.add(subtitlesData)          		;
						} 
						while (cursorSubtitles.moveToNext()) 	;   
					}
					if (cursorSubtitles != null) cursorSubtitles.close();
				}                              
				// COURSE TABLE
				if(data.courseID != null)
				{
					// Course fields by course_id, first matching row.
					Cursor cursorCourse = mDB_Contents.query(
							TABLE_COURSE_INFO	,
	                        new String[] { COURSE_NAME          ,COURSE_IMAGE_PATH  ,TEACHER_NAME,
	                            COURSE_URL  		,COURSE_SEQ   } ,
	                        COURSE_ID+"=?"                      ,
	                        new String[] { data.courseID    }   ,
	                        null                                ,
	                        null                                ,
	                        null                                )   ;

					if ( cursorCourse != null && cursorCourse.moveToFirst()) 
					{
						data.courseName = cursorCourse.getString    ( 0 )       ;    
						data.courseImagePath=cursorCourse.getString ( 1 )       ;
						data.teacherName =cursorCourse.getString    ( 2 )       ;
						data.courseURL  =cursorCourse.getString     ( 3 )       ;
						data.courseSeq  =cursorCourse.getInt        ( 4 )       ;
					}
					if (cursorCourse != null) cursorCourse.close();
				}
				//LAST VIDEO TIME
				{
					// LMS values; lmsID becomes the lms_info key when a row exists.
					String queryLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""             ;
					Cursor cursorLms = mDB_Contents.rawQuery( queryLms, null )                  ;
					if (cursorLms != null && cursorLms.moveToFirst()) 
					{
						data.lmsID              = cursorLms.getInt    ( 0 )     ;
						data.lmsURL           = cursorLms.getString ( 1 )     ;
						data.lmsTime          = cursorLms.getString ( 2 )     ;
						data.playCurTime         = cursorLms.getString ( 3 )     ;
						data.studyTime         = cursorLms.getString ( 4 )     ;
						data.progressTime     = cursorLms.getString ( 5 )     ;
						data.progressRate     = cursorLms.getInt ( 6 )        ;
					}
					if (cursorLms != null) cursorLms.close();
				}
				//BOOKMARK DATA
				{
					// Bookmarks of the file, appended to the existing list.
					String queryBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = " + data.fileID + ""             ;
					Cursor cursorBookmark = mDB_Contents.rawQuery( queryBookmark, null )                  ;
					if (cursorBookmark != null && cursorBookmark.moveToFirst()) 
					{
							do
							{
								BookmarkData bookmarkData = new BookmarkData()              ;
								bookmarkData.title = cursorBookmark.getString( 1 )          ;
								bookmarkData.startTime = cursorBookmark.getString( 2 )      ;
								data.arrayListBookmark.add(bookmarkData)  ;
							}
							while (cursorBookmark.moveToNext()) 		  ;
					}
					if (cursorBookmark != null) cursorBookmark.close();
				}
			}
			if (cursor != null) cursor.close();
		}
		return  data                                                    ;
	}
	// Looks up the stored file (id and path) for an item to remove
	public ZoneDownloadData getFileInfo( RemoveItem  item )
	{            
		// Only fileID and filePath are filled. A null item, or no match, returns the object as
		// constructed.
		ZoneDownloadData    data = new ZoneDownloadData()   ;
		
		if(item != null)
		{
			Cursor cursor = null;
			// The match narrows by what the item carries. With extInfo it needs site, course,
			// lecture and ext_info; otherwise, with a courseID, it needs site, course and lecture;
			// otherwise only site and lecture. When extInfo is set, courseID is bound as well and
			// must not be null.
			if(StringUtil.isNotBlank(item.extInfo))
			{
				cursor = mDB_Contents.query(	TABLE_FILE_INFO			,
				new String[] { FILE_ID, FILE_PATH }					,
				SITE_ID +"=? and "+COURSE_ID+"=? and "+
	                LECTURE_ID+"=? and "+EXT_INFO+"=?"       		,
	                new String[] { item.siteID, item.courseID, item.lectureID, item.extInfo  },
	                null                ,
	                null                ,
	                LECTURE_ID+" ASC, "+VIDEO_QUALITY+" ASC") 	;
			}
			else if(StringUtil.isNotBlank(item.courseID))
			{
				// Course-level match; used when no ext_info is given but a course id is.
				cursor = mDB_Contents.query(
						TABLE_FILE_INFO			,
		                new String[] { FILE_ID, FILE_PATH }		,
		                SITE_ID+"=? and "+COURSE_ID+"=? and "+
		                    LECTURE_ID+"=?" 	       				,
		                new String[] { item.siteID, item.courseID, item.lectureID  },
		                null                ,
		                null                ,
		                LECTURE_ID+" ASC, "+VIDEO_QUALITY+" ASC") 	;
			}
			else
			{
				// Fallback that ignores course entirely, so the same lecture id under two courses
				// of one site can match either.
				cursor = mDB_Contents.query(
						TABLE_FILE_INFO			,
		                new String[] { FILE_ID, FILE_PATH }		,
		                SITE_ID+"=? and "+                    
		                    LECTURE_ID+"=?" 	       				,
		                new String[] { item.siteID, item.lectureID  },
		                null                ,
		                null                ,
		                LECTURE_ID+" ASC, "+VIDEO_QUALITY+" ASC") 	;
			}

			// Only the first row counts. video_quality is TEXT, so of several qualities the one
			// sorting lowest as text wins; for example "1080" sorts before "720".
			if (cursor != null && cursor.moveToFirst()) 
			{
				data.fileID = cursor.getInt(0);
				data.filePath = cursor.getString(1);
			}
			if (cursor != null) cursor.close();
		}
		return  data                                                    ;
	}

	/**
	 * Stamps the file row with the current time in milliseconds since the epoch and returns the
	 * number of rows changed.
	 */
	public int saveFileLastTime( String fileID )
	{
		// A blank fileID returns 0 without touching the database, the same value as an unknown id.
		if(StringUtil.isBlank(fileID)) return 0;
		
		long lastTime = System.currentTimeMillis();
			
		ContentValues values = new ContentValues()                                      ;
		values.put( LAST_TIME, lastTime  )	;        	
		int ret = mDB_Contents.update( TABLE_FILE_INFO, values,
		FILE_ID+"=?", new String[] { fileID } )	;       	
		return ret          ;
	}

	/**
	 * Lists the site_id of every site_info row in the order SQLite returns them, with no sorting.
	 */
	public ArrayList<String> getAllSiteID()
	{
		ArrayList<String> listData = new ArrayList<String>()                    ;
		String query = "SELECT "+SITE_ID+" FROM " + TABLE_SITE_INFO             ;
		Cursor cursor = mDB_Contents.rawQuery( query, null )                    ;
		if (cursor != null && cursor.moveToFirst()) 
		{
			do
			{
				listData.add( cursor.getString(0) )                             ;
			}
			while (cursor.moveToNext())                                         ;
		}    
		if (cursor != null) cursor.close();
		return listData                                                         ;
	}

	/**
	 * Returns every site ordered by site_seq ascending, read by position in the order of
	 * createTableSiteInfo. SQLite sorts NULL site_seq values first, and they read back as 0.
	 */
	public ArrayList<SiteInfoData> getAllSiteInfo()
	{
		ArrayList<SiteInfoData> listData = new ArrayList<SiteInfoData>()                    ;
		String query = "SELECT * FROM " + TABLE_SITE_INFO   +" ORDER BY "+SITE_SEQ+ " ASC"  ;
		Cursor cursor = mDB_Contents.rawQuery( query, null )                                ;
		if (cursor != null && cursor.moveToFirst()) 
		{
			do
			{
				SiteInfoData data = new SiteInfoData()          ;
				data.siteID     = cursor.getString  ( 0 )       ;
				data.siteName   = cursor.getString  ( 1 )       ;
				data.siteInfo   = cursor.getString  ( 2 )       ;
				data.siteImagePath=cursor.getString ( 3 )       ;
				data.siteSeq    = cursor.getInt     ( 4 )       ;
				listData.add( data )                                            ;
			}
			while (cursor.moveToNext())                                         ;
		}      
		if (cursor != null) cursor.close();
		return listData                                                         ;
	}

	/**
	 * Public update of an existing course row, matched by site and course but not user. Returns -1
	 * for a null data or course id, otherwise the number of rows changed, 0 when the course is not
	 * stored. site_id and user_id are rewritten from data, so a row can move to another user.
	 */
	public int updateCourseInfo( CourseInfoData data                    )
	{
		if(data==null
				|| data.courseID == null    ) return NO_DATA      		;
		ContentValues values = new ContentValues()                                      ;
		values.put( COURSE_ID             , data.courseID                   )	    ;
		values.put( COURSE_NAME           , data.courseName                 )	    ;
		// course_image_url is always cleared to an empty string here, as in addCourseInfo.
		values.put( COURSE_IMAGE_URL      , ""                              )       ;
		values.put( COURSE_IMAGE_PATH     , data.courseImagePath            )       ;
		values.put( TEACHER_NAME          , data.teacherName                )       ;
		values.put( COURSE_URL            , data.courseURL                  )	    ;
		values.put( COURSE_SEQ            , data.courseSeq                  )	    ;
		values.put( SITE_ID               , data.siteID                     )	    ;
		values.put( USER_ID          	  , data.userID                     )       ;            
		// site_id is bound as an argument, so a null data.siteID makes the update throw.
		int ret = mDB_Contents.update( TABLE_COURSE_INFO,values,
		SITE_ID+"=? and "+COURSE_ID+"=?", new String[]{ data.siteID, data.courseID } );
		return ret                  ;
	}

	/**
	 * Courses of one site and user, ordered by course_seq, keeping only those that still have at
	 * least one file row. The check calls getFileInfoByCourseID, which also loads site, WBI and
	 * course data for each file. Each course therefore costs one file query plus up to three more
	 * per file it holds.
	 */
	public ArrayList<CourseInfoData> getCourseInfoDataBySiteID_UserID( String siteID, String userID )
	{
		ArrayList<CourseInfoData> listData = new ArrayList<CourseInfoData>()    	;
		Cursor cursor = mDB_Contents.query(
				TABLE_COURSE_INFO   ,
				new String[] { COURSE_ID        ,COURSE_NAME        ,COURSE_IMAGE_PATH,
                    TEACHER_NAME    ,COURSE_URL         ,COURSE_SEQ},
				SITE_ID+"=? and "+USER_ID+"=?",
				new String[] { siteID, userID   }	,
				null                                ,
				null                                ,
				COURSE_SEQ                      )   ;

		if(cursor != null && cursor.moveToFirst()) 
		{
			do
			{
				CourseInfoData data = new CourseInfoData();
				data.courseID       = cursor.getString  ( 0 )   ;
				data.courseName     = cursor.getString  ( 1 )   ;
				data.courseImagePath= cursor.getString  ( 2 )   ;
				data.teacherName    = cursor.getString  ( 3 )   ;
				data.courseURL      = cursor.getString  ( 4 )   ;
				data.courseSeq      = cursor.getInt     ( 5 )   ;
				data.siteID         = siteID                    ;
				data.userID         = userID                    ;
				// only add course that has data
				if( getFileInfoByCourseID( siteID, userID, data.courseID ).size()>0)
				{
					// A course whose files were all deleted is left out here, although its
					// course_info row remains.
					listData.add( data )                                        ;
				}
			}
			while ( cursor.moveToNext() )                                       ;
		}   
		if (cursor != null) cursor.close();
		return listData             					                        ;
	}
	/**
	 * All courses of a site, ordered by course_seq ascending, including those without files.
	 * user_id comes from the row and site_id from the argument.
	 */
	public ArrayList<CourseInfoData> getCourseInfoDataBySiteID( String siteID )
	{
		ArrayList<CourseInfoData> listData = new ArrayList<CourseInfoData>()    	;
		Cursor cursor = mDB_Contents.query(
				TABLE_COURSE_INFO   ,
				new String[] { COURSE_ID        ,COURSE_NAME        ,COURSE_IMAGE_PATH,
					TEACHER_NAME    ,COURSE_URL         ,COURSE_SEQ,USER_ID },
					SITE_ID+"=?",
					new String[] { siteID   }	,
					null                                ,
					null                                ,
					COURSE_SEQ +" ASC"             		)   ;

		if(cursor != null && cursor.moveToFirst()) 
		{
			do
			{
				CourseInfoData data = new CourseInfoData()	;
				data.courseID       = cursor.getString  ( 0 )   	;
				data.courseName     = cursor.getString  ( 1 )   	;
				data.courseImagePath= cursor.getString  ( 2 )   	;
				data.teacherName    = cursor.getString  ( 3 )   	;
				data.courseURL      = cursor.getString  ( 4 )       ;
				data.courseSeq      = cursor.getInt     ( 5 )       ;
				data.userID         = cursor.getString  ( 6 )       ;
				data.siteID         = siteID                        ;
				listData.add( data )                                ;
			}
			while ( cursor.moveToNext() )                       	;
		}   
		if (cursor != null) cursor.close();
		return listData                                             ;
	}

	/**
	 * Every course row, read by position from SELECT *: 0 course_id, 1 course_name, 3
	 * course_image_path, 4 teacher_name, 5 course_url, 6 course_seq, 7 site_id and 8 user_id.
	 */
	public ArrayList<CourseInfoData> getAllCourseInfo()
	{
		ArrayList<CourseInfoData> listData = new ArrayList<CourseInfoData>()    ;
		String query = "SELECT * FROM " + TABLE_COURSE_INFO +" ORDER BY "+COURSE_SEQ   ;
		Cursor cursor = mDB_Contents.rawQuery( query, null )                            ;
		if (cursor != null && cursor.moveToFirst()) 
		{
			do
			{
				CourseInfoData data = new CourseInfoData()      ;
				data.courseID       = cursor.getString  ( 0 )   ;
				data.courseName     = cursor.getString  ( 1 )   ;
				// Index 2, course_image_url, is not read; every writer in this class stores an
				// empty string there.
				data.courseImagePath= cursor.getString  ( 3 )   ;
				data.teacherName    = cursor.getString  ( 4 )   ;
				data.courseURL      = cursor.getString  ( 5 )   ;
				data.courseSeq      = cursor.getInt     ( 6 )   ;
				data.siteID         = cursor.getString  ( 7 )   ;
				data.userID         = cursor.getString  ( 8 )   ;
				listData.add( data )                            ;
			}
			while (cursor.moveToNext())                         ;
		}      
		if (cursor != null) cursor.close();
		return listData                                        ;
	}

	/**
	 * Deletes the file row and, only if it existed, its WBI, subtitle, LMS and bookmark rows.
	 * Course and site rows stay even when no file refers to them any more. Returns the number of
	 * file rows deleted. data must not be null, since data.fileID is read at once.
	 */
	public int deleteFileInfoDetail( ZoneDownloadData data )
	{        
		int ret = deleteFileInfo( data.fileID )                         ;
		// Zero rows deleted means the id was unknown, and the child tables are left alone.
		if(ret > 0)
		{
			deleteWbiInfo( data.fileID )        ;
			deleteSubtitlesData( data.fileID )  ;
			deleteLMSInfo( data.fileID   )      ;            
			deleteBookmarkByFileID( data.fileID  ) ; 
		}
		return ret                                                         ;
	}

	/**
	 * Returns the course_id stored for a file, or null when the id is unknown or the column is
	 * NULL.
	 */
	public String getCourseIDByFileID( String fileID )
	{
		String courseID     = null                      ;
		Cursor cursor       = null                      ;
		cursor              = mDB_Contents.query(
				TABLE_FILE_INFO     ,
				                new String[] { COURSE_ID }              ,
				                FILE_ID+"=?"                       		,
				                new String[] { fileID } 	,
				                null                ,
				                null                ,
				                null                )   ;
				if (cursor != null && cursor.moveToFirst()) 
				{
					courseID = cursor.getString(0)              ;
				}
				if (cursor != null) cursor.close()          ;
		return courseID                                         ;
	}

	/**
	 * Files of one course on one site, ordered by lecture_id and then video_quality, both compared
	 * as text. siteID and courseID must both be non-blank, or the list is empty. Each file gets
	 * its site name, WBI items and course fields, but no subtitles, LMS progress or bookmarks.
	 */
	public ArrayList<ZoneDownloadData> getFileInfoByCourseID( String    siteID
	                                                         ,   String  userID
			                                                 ,   String  courseID)
	{
		ArrayList<ZoneDownloadData> listData = new ArrayList<ZoneDownloadData>()    ;
		if(StringUtil.isNotBlank(siteID) == true                    
				&& StringUtil.isNotBlank(courseID) )                    
		{
			Cursor cursor = null;
			// A blank userID drops the user filter, so files of every user of that course are
			// returned.
			if( StringUtil.isNotBlank(userID) )
			{
				cursor =  mDB_Contents.query(                           
						TABLE_FILE_INFO                     ,
						null                                ,
						SITE_ID+"=? and "
			                +USER_ID+"=? and "
			                +COURSE_ID+"=?"                     	,
			                new String[] { siteID   ,
			                	userID	, courseID   }      	    ,
			                null                                ,
			                null                                ,
			                LECTURE_ID+" ASC, "
			                +VIDEO_QUALITY+" ASC"   )   ;
			}
			else
			{
				cursor =  mDB_Contents.query(                           
						TABLE_FILE_INFO                     ,
						null                                ,
						SITE_ID+"=? and "
			                +COURSE_ID+"=?"                     	,
			                new String[] { siteID   ,
			                	courseID   }      	    ,
			                null                                ,
			                null                                ,
			                LECTURE_ID+" ASC, "
			                +VIDEO_QUALITY+" ASC"   )   ;
			}

			if ( cursor != null && cursor.moveToFirst()) 
			{
				do
				{
					ZoneDownloadData data = new ZoneDownloadData();
					data.fileID                  = cursor.getInt       ( 0 )        ;
					data.siteID                  = cursor.getString    ( 1 )        ;                                  

					data.userID                  = cursor.getString    ( 2 )        ;
					data.isWbi                   = cursor.getString    ( 3 )        ;
					try
					{
						data.wbiStartIndex= Integer.parseInt(cursor.getString ( 4 ) )           ;
					}
					catch(NumberFormatException e){ e.printStackTrace()                 ; }
					
					data.fileName                = cursor.getString    ( 5 )        ;
					data.filePath                = cursor.getString    ( 6 )        ;
					data.fileSize                = cursor.getLong      ( 7 )        ;
					data.videoQuality            = cursor.getString    ( 8 )    	;
					data.videoQualityName        = cursor.getString    ( 9 )    	;
					data.isCert                  = (byte)cursor.getInt ( 10 )       ;
					data.certStartTime           = cursor.getLong    ( 11 )         ;
					data.certEndTime             = cursor.getLong    ( 12 )         ;
					data.createTime              = cursor.getLong    ( 13 )         ;

					data.durationTime          	 = cursor.getString   ( 14 )        ;
					data.extInfo                 = cursor.getString    ( 15 )        ;
					data.courseID                = cursor.getString    ( 16 )        ;
					data.lectureID               = cursor.getString    ( 17 )        ;
					data.lectureName             = cursor.getString    ( 18 )        ;
					data.lectureImagePath        = cursor.getString  ( 19 )        ;
					data.lectureSeq              = cursor.getInt     ( 20 )        ;
					data.lectureAllSeq           = cursor.getInt  ( 21 )        	;

					data.drmURL                  = cursor.getString  ( 22 )        ;        
					data.drmTime                 = cursor.getString  ( 23 )        ;
					data.lmsID                   = cursor.getInt     ( 24 )        ;
					data.pID                     = cursor.getString  ( 25 )        ;
					data.drmID                   = cursor.getString  ( 26 )        ;
					data.isDrmAuth               = (byte)cursor.getInt( 27 )        ;

					data.limitUseTime            = cursor.getInt    ( 28 )        ;
					data.useLimitMessage         = cursor.getString  ( 29 )        ;

					data.lastTime                = ( cursor.getLong  ( 30 ) )      ;

					{		                                   
						// Site name for the file's own site_id, which equals siteID here.
						Cursor cursorSite = mDB_Contents.query(
								TABLE_SITE_INFO     	,
		                        new String[] { SITE_NAME }              ,
		                        SITE_ID+"=?"                        		,
		                        new String[] { data.siteID }            ,
		                        null                        			,
		                        null                                        ,
		                        null                        			)   ;

						if (cursorSite != null && cursorSite.moveToFirst()) 
						{
							data.siteName = cursorSite.getString(0)                 ;
						} 
						if (cursorSite != null) cursorSite.close();
					}

					// WBI items are loaded only for files flagged "1".
					if(data.isWbi != null && data.isWbi.equals("1"))
					{
						// WBI Info
						Cursor cursorWbi = mDB_Contents.query(
								TABLE_WBI_INFO		,
		                        null  				,
		                        FILE_ID+"=?"        ,
		                        new String[] { Integer.toString(data.fileID)  },
		                        null                ,
		                        null                ,
		                        null                )   ;
		
						data.wbiArrayList = new ArrayList<Wbi>()        ;       
						if (cursorWbi != null && cursorWbi.moveToFirst()) 
						{
							do 
							{
								Wbi wbi = new Wbi()                             ;
								wbi.id          = cursorWbi.getString        ( 0 )  ;
								wbi.path        = cursorWbi.getString        ( 2 )  ;
								wbi.title       = cursorWbi.getString        ( 3 )  ;
								wbi.extInfo     = cursorWbi.getString        ( 4 )  ;
								wbi.certCode    = cursorWbi.getString        ( 5 )  ;
								data.wbiArrayList.add( wbi )                 ;                                                    
							} 
							while ( cursorWbi.moveToNext() )                 ;
						}
						if (cursorWbi != null) cursorWbi.close();
					}
					// Here a blank course id also skips the course lookup, whereas the detail
					// readers only skip on null.
					if(StringUtil.isNotBlank(data.courseID))
					{
						Cursor cursorCourse = mDB_Contents.query(
								TABLE_COURSE_INFO	,
				                        new String[] { COURSE_NAME          ,COURSE_IMAGE_PATH  ,TEACHER_NAME,
				                            COURSE_URL  		,COURSE_SEQ   } ,
				                        COURSE_ID+"=?"                      ,
				                        new String[] { data.courseID    }   ,
				                        null                                ,
				                        null                                ,
				                        null                                )   ;

						if ( cursorCourse != null && cursorCourse.moveToFirst()) 
						{
							data.courseName = cursorCourse.getString ( 0 )          ;
							data.courseImagePath=cursorCourse.getString ( 1 )       ;        
							data.teacherName =cursorCourse.getString ( 2 )          ;
							data.courseURL  =cursorCourse.getString ( 3 )           ;
							data.courseSeq  =cursorCourse.getInt ( 4 )              ;
						}
						if (cursorCourse != null) cursorCourse.close();
					}

					listData.add( data )                                            ;
				}
				while (cursor.moveToNext())                                         ;
			}
			if (cursor != null) cursor.close();
		}
		return listData                                                             ;
	}

	/**
	 * Files of one site, ordered by lecture_id then video_quality, with WBI items for WBI files.
	 * Site name, course, subtitles, LMS and bookmarks are not loaded. A blank siteID returns an
	 * empty list.
	 */
	public ArrayList<ZoneDownloadData> getFileInfoBySiteID( String siteID )
	{
		ArrayList<ZoneDownloadData> listData = new ArrayList<ZoneDownloadData>()    ;
		if(StringUtil.isNotBlank(siteID) == true)
		{
			Cursor cursor = mDB_Contents.query(                                               
					TABLE_FILE_INFO     ,
					null                                ,
					SITE_ID+"=?"        		        	,
					new String[] { siteID   }    	    ,
					null                                ,
					null                                ,
					LECTURE_ID+" ASC, "+VIDEO_QUALITY+" ASC"   )   ;

			if ( cursor != null && cursor.moveToFirst()) 
			{
				do
				{
					ZoneDownloadData data = new ZoneDownloadData();
					data.fileID                  = cursor.getInt       ( 0 )        ;
					data.siteID                  = cursor.getString    ( 1 )        ;                                  

					data.userID                  = cursor.getString    ( 2 )        ;
					data.isWbi                   = cursor.getString    ( 3 )        ;
					try
					{
						data.wbiStartIndex= Integer.parseInt(cursor.getString ( 4 ) )           ;
					}
					catch(NumberFormatException e){ e.printStackTrace()                 ; }
					
					data.fileName                = cursor.getString    ( 5 )        ;
					data.filePath                = cursor.getString    ( 6 )        ;
					data.fileSize                = cursor.getLong      ( 7 )        ;
					data.videoQuality            = cursor.getString    ( 8 )    	;
					data.videoQualityName        = cursor.getString    ( 9 )    	;
					data.isCert                  = (byte)cursor.getInt ( 10 )       ;
					data.certStartTime           = cursor.getLong    ( 11 )         ;
					data.certEndTime             = cursor.getLong    ( 12 )         ;
					data.createTime              = cursor.getLong    ( 13 )         ;

					data.durationTime          	 = cursor.getString   ( 14 )        ;
					data.extInfo                 = cursor.getString    ( 15 )        ;
					data.courseID                = cursor.getString    ( 16 )        ;
					data.lectureID               = cursor.getString    ( 17 )        ;
					data.lectureName             = cursor.getString    ( 18 )        ;
					data.lectureImagePath        = cursor.getString  ( 19 )        ;
					data.lectureSeq              = cursor.getInt     ( 20 )        ;
					data.lectureAllSeq           = cursor.getInt  ( 21 )        	;

					data.drmURL                  = cursor.getString  ( 22 )        ;        
					data.drmTime                 = cursor.getString  ( 23 )        ;
					data.lmsID                   = cursor.getInt     ( 24 )        ;
					data.pID                     = cursor.getString  ( 25 )        ;
					data.drmID                   = cursor.getString  ( 26 )        ;
					data.isDrmAuth               = (byte)cursor.getInt( 27 )        ;

					data.limitUseTime            = cursor.getInt    ( 28 )        ;
					data.useLimitMessage         = cursor.getString  ( 29 )        ;

					data.lastTime                = ( cursor.getLong  ( 30 ) )      ;

					// WBI rows are read by the same positions as in the detail readers, url
					// excluded.
					if(data.isWbi != null && data.isWbi.equals("1"))
					{
						// WBI Info
						Cursor cursorWbi = mDB_Contents.query(
								TABLE_WBI_INFO		,
		                        null  				,
		                        FILE_ID+"=?"        ,
		                        new String[] { Integer.toString(data.fileID)  },
		                        null                ,
		                        null                ,
		                        null                )   ;
		
						data.wbiArrayList = new ArrayList<Wbi>()        ;       
						if (cursorWbi != null && cursorWbi.moveToFirst()) 
						{
							do 
							{
								Wbi wbi = new Wbi()                             ;
								wbi.id          = cursorWbi.getString        ( 0 )  ;
								wbi.path        = cursorWbi.getString        ( 2 )  ;
								wbi.title       = cursorWbi.getString        ( 3 )  ;
								wbi.extInfo     = cursorWbi.getString        ( 4 )  ;
								wbi.certCode    = cursorWbi.getString        ( 5 )  ;
								data.wbiArrayList.add( wbi )                 ;                                                    
							} 
							while ( cursorWbi.moveToNext() )                 ;
						}
						if (cursorWbi != null) cursorWbi.close();
					}
					listData.add( data )                                     ;
				}
				while ( cursor.moveToNext() )                                ;
			}
			if (cursor != null) cursor.close();
		}                
		return listData                                                     ;        
	}

	/**
	 * Public counterpart of deleteWbiInfo without its negative-id check. It deletes every wbi_info
	 * row of the file and returns how many were removed.
	 */
	public int deleteWbinfo(int file_id)
	{
		int ret = mDB_Contents.delete( TABLE_WBI_INFO , FILE_ID+"=?",
			new String[] { Integer.toString(file_id) } )                ;
		return ret                                                      ;
	}

	/**
	 * Deletes a course for every user of the site and returns the number of rows removed. The
	 * overload below also matches on user_id.
	 */
	public int deleteCourseInfo(String siteID  ,String courseID )
	{
		int ret =  mDB_Contents.delete( TABLE_COURSE_INFO , 
			SITE_ID+"=? and "+COURSE_ID+"=?"   ,
			new String[]{siteID, courseID }     )                               ;
		return ret                                                              ;
	}

	/**
	 * Deletes only the given user's copy of the course; rows of other users with the same site and
	 * course stay.
	 */
	public int deleteCourseInfo(String siteID  ,String userID,String courseID )
	{
		int ret =  mDB_Contents.delete( TABLE_COURSE_INFO ,                            
			SITE_ID+"=? and "+USER_ID+"=? and "+COURSE_ID+"=?",
			new String[]{siteID, userID, courseID }             )               ;
		return ret                                                              ;            
	}

	/**
	 * Removes the site row only. Files, courses and other rows carrying this site_id remain, and
	 * list readers then leave their siteName as constructed.
	 */
	public int deleteSiteInfo(String siteID)
	{            
		int ret = mDB_Contents.delete(TABLE_SITE_INFO , SITE_ID+"=?",
			new String[]{siteID})                                       ;
		return ret                  ;
	}
	
	//LMS
	
	public void savePlayCurTime( String fileID,String playCurTime )
	{
		// Upserts the playback position of a file. The file's first lms_info row is looked up; if
		// found it is updated by its lms_id, otherwise a new row is inserted with only file_id and
		// play_cur_time set. fileID is bound as an argument and must not be null.
		Cursor cursor = mDB_Contents.query( TABLE_LMS_INFO
				, new String[] { LMS_ID }
				, FILE_ID+"=?"
				, new String[] { fileID }
				, null
				, null
				, null 								);

		int lmsID = -1                                                  ;
		if (cursor != null && cursor.moveToFirst()) 
		{
			lmsID = cursor.getInt(0)                                    ;
		}
		if (cursor != null) cursor.close()                              ;
		ContentValues values = new ContentValues()                      ;
		values.put(PLAY_CUR_TIME, playCurTime)	                        ;        		   
		// lmsID stays -1 when no row exists, since autoincrement ids start at 1.
		if(lmsID > -1)
		{
			mDB_Contents.update( TABLE_LMS_INFO, values, LMS_ID+"=?",
				new String[] { Integer.toString(lmsID) });
		}
		else
		{
			// A row created here has NULL url, time, study and progress columns until another
			// write fills them.
			values.put( FILE_ID, fileID )                               ;        		    
			mDB_Contents.insert( TABLE_LMS_INFO , "" , values )         ;
		}
	}

	/**
	 * Same look-up-then-update-or-insert as savePlayCurTime, for study_time only.
	 */
	public void saveStudyTime( String fileID,String studyTime )
	{
		Cursor cursor = mDB_Contents.query( TABLE_LMS_INFO
				, new String[] { LMS_ID }
				, FILE_ID+"=?"
				, new String[] { fileID }
				, null
				, null
				, null 								);
		int lmsID = -1                                                  ;
		if (cursor != null && cursor.moveToFirst()) 
		{
			lmsID = cursor.getInt(0)                                    ;
		}
		if (cursor != null) cursor.close()                              ;
		ContentValues values = new ContentValues()                      ;
		values.put(STUDY_TIME, studyTime)                               ;        		   
		if(lmsID > -1)
		{
			mDB_Contents.update( TABLE_LMS_INFO, values, LMS_ID+"=?",
				new String[] { Integer.toString(lmsID) });
		}
		else
		{
			values.put( FILE_ID, fileID )                               ;        		    
			mDB_Contents.insert( TABLE_LMS_INFO , "" , values )         ;
		}
	}

	/**
	 * Same pattern again, for progress_time only.
	 */
	public void saveProgressTime( String fileID,String progressTime )
	{
		Cursor cursor = mDB_Contents.query(
				TABLE_LMS_INFO                          ,
				new String[] { LMS_ID }                 ,
				FILE_ID+"=?"                            ,
				new String[] { fileID }                 ,
				null                                    ,
				null                                    ,
				null                                    )   ;

		int lmsID = -1                                                  ;
		if (cursor != null && cursor.moveToFirst()) 
		{
			lmsID = cursor.getInt(0)                                    ;
		}
		if (cursor != null) cursor.close()                              ;
		ContentValues values = new ContentValues()                      ;
		values.put(PROGRESS_TIME, progressTime)                         ;        		   
		if(lmsID > -1)
		{
			mDB_Contents.update( TABLE_LMS_INFO, values, LMS_ID+"=?",
				new String[] { Integer.toString(lmsID) })               ;
		}
		else
		{
			values.put( FILE_ID, fileID )                               ;        		    
			mDB_Contents.insert( TABLE_LMS_INFO , "" , values )         ;
		}
	}

	/**
	 * Writes all four progress values in one step, using the same lookup. Blank strings are stored
	 * as empty strings rather than NULL, so an empty value clears the stored one; for example a
	 * null studyTime writes "" to study_time. progressRate is always written.
	 */
	public void saveStudyProgress(String fileID,
			String playCurTime, String studyTime,
			String progressTime,
			int progressRate    )
	{
		Cursor cursor = mDB_Contents.query( TABLE_LMS_INFO
				, new String[] { LMS_ID  }  ,
				FILE_ID+"=?"                ,
				new String[]{fileID   } 	,
				null                        ,
				null                        ,
				null                    	);

		int lmsID = -1                                                  ;
		if (cursor != null && cursor.moveToFirst()) 
		{
			lmsID = cursor.getInt(0)                                    ;
		}
		if (cursor != null) cursor.close()                              ;
		ContentValues values = new ContentValues()          ;
		// StringUtil.isNotBlank decides; a value made only of spaces also counts as blank and is
		// stored as "".
		if(StringUtil.isNotBlank(playCurTime))
		{
			values.put(PLAY_CUR_TIME, playCurTime)          ;        		   
		}
		else
		{
			values.put(PLAY_CUR_TIME, "")                   ;            
		}
		if(StringUtil.isNotBlank(studyTime))
		{
			values.put(STUDY_TIME, studyTime)               ;        		   
		}
		else
			values.put(STUDY_TIME, "")                      ;
		if(StringUtil.isNotBlank(progressTime))
		{
			values.put(PROGRESS_TIME, progressTime)         ;
		}
		else
		{
			values.put(PROGRESS_TIME, "")                   ;
		}
		// Stored as INTEGER and read back with getInt by the detail readers.
		values.put(PROGRESS_RATE, progressRate)             ;

		// NO_DATA is -1, so this is the same found-a-row test as lmsID > -1 in the methods above.
		if(lmsID > NO_DATA)
		{
			mDB_Contents.update(
					TABLE_LMS_INFO,values,
					LMS_ID+"=?", 
					new String[] { 
								Integer.toString(lmsID)      });
		}
		else
		{
			values.put( FILE_ID, fileID )                               ;        		    
			mDB_Contents.insert( TABLE_LMS_INFO , "" , values )         ;
		}
	}

	/**
	 * Returns the LMS id recorded by the latest addFileInfo or updateFileInfo on this instance,
	 * whichever file that was. Before either has run it is 0, the default for an int field.
	 */
	public int getLMSIDofCurrentFileID()
	{
		return mLMS_ID_ofCurrentFileID                                  ;
	}

	/**
	 * Clears the site, file, subtitle, course, LMS and bookmark tables. wbi_info, latest_info and
	 * the whole queue database keep their rows. Synchronized, so it cannot interleave with
	 * addFileInfo or updateFileInfo.
	 */
	public synchronized void emptyDatabase()
	{
		if( mDB_Contents != null )
		{
			mDB_Contents.delete( TABLE_SITE_INFO                , null, null )      ;
			mDB_Contents.delete( TABLE_FILE_INFO                , null, null )      ;
			mDB_Contents.delete( TABLE_SUBTITLES_INFO           , null, null )      ;
			mDB_Contents.delete( TABLE_COURSE_INFO              , null, null )      ;
			mDB_Contents.delete( TABLE_LMS_INFO                 , null, null )      ;
			mDB_Contents.delete( TABLE_BOOKMARK_INFO            , null, null )      ;            
		}            
	}
	////////////////////////////////////////////////////////////////////////////////////
	private boolean queryField( SQLiteDatabase          db			    ,
								String                  tableName	    ,
			                    String                  fieldName       )
	{
		// Tells whether a table has a column by running SELECT * on it and asking the result for
		// the column's index.
		boolean isExist = true;
		String query = "SELECT * FROM " + tableName                     ;
		Cursor c = db.rawQuery( query, null )                           ;
		// getColumnIndex returns -1 when the name is not among the result columns.
		if( c.getColumnIndex( fieldName ) == -1 ) isExist = false		;
		return                  isExist										;
	}
	////////////////////////////////////////////////////////////////////////////////////
	private boolean isSaveSiteInfo( String siteID )
	{
		// True when a site_info row with this site_id exists; addSiteInfo uses it to choose
		// between insert and update.
		Cursor cursor = mDB_Contents.query( TABLE_SITE_INFO ,
												new String[] { SITE_ID } 	,
												SITE_ID+"=?",
												new String[] { siteID   }  	,
												null                 		,
												null                      	,
												null                    )   ;
		boolean isExist = cursor != null && cursor.getCount()> 0 ;
		if(cursor != null) cursor.close()                        ;
		if(isExist)                                 return true ;
		else                                        return false;		
	}

	/**
	 * Upserts the site row from data. The insert branch returns the new row id and the update
	 * branch the count of rows changed, so the value shows success but not which branch ran.
	 */
	private int addSiteInfo( ZoneDownloadData data )
	{
		// The existence check and the write are separate statements; they are only kept together
		// by the synchronized callers addFileInfo and updateFileInfo.
		if ( isSaveSiteInfo( data.siteID ) ==  true)
		{
			return updateSiteInfo( data );
		}
		else
		{
			ContentValues values = new ContentValues()  ;            
			values.put( SITE_ID     	, data.siteID        )              ;
			values.put( SITE_NAME    	, data.siteName      )              ;
			values.put( SITE_INFO    	, data.siteInfo      )              ;
			values.put( SITE_IMAGE_PATH , data.siteImagePath )          ;
			// site_seq is set only on insert. Updates leave the order stored by updateSiteSeq in
			// place.
			values.put( SITE_SEQ    	, data.siteSeq       )              ; 
			return (int)mDB_Contents.insert(TABLE_SITE_INFO , "" , values)  ;
		}
	}

	/**
	 * Refreshes the descriptive site fields by site_id; site_seq is deliberately not in the
	 * values.
	 */
	private int updateSiteInfo( ZoneDownloadData data )
	{
		ContentValues values = new ContentValues()              ;
		values.put( SITE_ID     	, data.siteID               )   ;
		values.put( SITE_NAME    	, data.siteName             )   ;
		values.put( SITE_INFO    	, data.siteInfo             )   ;
		values.put( SITE_IMAGE_PATH, data.siteImagePath         )   ;
		int ret = mDB_Contents.update( TABLE_SITE_INFO, values,
			SITE_ID+"=?", new String[]{ data.siteID }               );
		return ret                                                  ;
	}

	/**
	 * Changes only the site_seq value that getAllSiteInfo sorts by, and returns the number of rows
	 * changed.
	 */
	public int updateSiteSeq( SiteInfoData data )
	{
		ContentValues values = new ContentValues()          ;
		values.put( SITE_SEQ    	, data.siteSeq           )  ;
		int ret = mDB_Contents.update( TABLE_SITE_INFO, values,
						SITE_ID+"=?", new String[]{ data.siteID } )   ;        
		return ret                                                  ;
	}
	
	/**
	 * True only when both ids are non-blank and a course_info row with that site and course
	 * exists, regardless of user.
	 */
	private boolean isCourseInfo(String siteId, String courseId)
	{
		if( StringUtil.isNotBlank(siteId)
				&& StringUtil.isNotBlank(courseId) )
		{                                                                
			Cursor cursor = mDB_Contents.query( 
					TABLE_COURSE_INFO                           ,
					new String[] { COURSE_ID }                  ,
					SITE_ID+"=? and "+COURSE_ID+"=?"            ,
					new String[] { siteId, courseId }           ,
					null                                        ,
					null                                        ,
					null                                        )   ;

			boolean isExist = cursor != null && cursor.getCount()> 0  ;
			if( cursor != null ) cursor.close()                       ;
			if( isExist )                                 return true ;
			else                                          return false;
		}            
		else return false;
	}

	/**
	 * Inserts one wbi_info row per item, each linked to fileId. A negative id or a null or empty
	 * list writes nothing.
	 */
	private void addWbiInfo( int fileId, ZoneDownloadData data)
	{
		// -1 is the failed-insert id, so it is never used as a link.
		if(fileId<0) return;
		if( data.wbiArrayList!=null
				&& data.wbiArrayList.size()>0 )
		{
			for (Wbi wbi : data.wbiArrayList) 
			{            
				ContentValues values = new ContentValues()      ;            
				values.put( ID           , wbi.id               )   ;
				values.put( URL          , wbi.url              )   ;
				values.put( FILE_PATH    , wbi.path             )   ;
				values.put( TITLE        , wbi.title            )   ;
				values.put( EXT_INFO     , wbi.extInfo          )   ;
				values.put( CERT_CODE    , wbi.certCode         )   ;

				values.put( FILE_ID       , fileId              )   ;
				mDB_Contents.insert( TABLE_WBI_INFO , "", values)   ;
			}
		}
	}

	/**
	 * Replaces a file's WBI items. Old rows are deleted first, so repeated updates do not
	 * duplicate them.
	 */
	private void updateWbiInfo( int fileId, ZoneDownloadData data)
	{            
		// Delete and insert are separate statements; an exception in between would leave the file
		// with no WBI rows.
		deleteWbiInfo(fileId);
		addWbiInfo(fileId, data);
	}

	/**
	 * Negative ids return 0 without touching the table.
	 */
	private int deleteWbiInfo( int file_id )
	{
		if(file_id<0) return 0                                    ;
		int ret = mDB_Contents.delete( TABLE_WBI_INFO , FILE_ID+"=?",
					new String[] { Integer.toString(file_id)   } )      ;
		return ret                                                      ;
	}

	/**
	 * Inserts one subtitles_info row per entry, leaving subtitles_id to autoincrement. Nothing is
	 * written for a negative id or a null list.
	 */
	private void addSubtitlesInfo( int fileID     ,ZoneDownloadData   data    )
	{
		if( fileID < 0                                    
				|| data.arrayListSubtitles == null ) return                 ;

		for(SubtitlesData subtitles : data.arrayListSubtitles)
		{
			ContentValues values = new ContentValues()              ;
			values.put ( SUBTITLES_TITLE  , subtitles.subtitlesTitle    )      	;
			values.put ( SUBTITLES_URL    , subtitles.subtitlesURL      )      	;
			values.put ( SUBTITLES_PATH   , subtitles.subtitlesPath     )      	;
			values.put( SUBTITLES_CHAR    , subtitles.subtitlesCharSet  )      	;          

			values.put( FILE_ID            , fileID                  )          	;

			mDB_Contents.insert( TABLE_SUBTITLES_INFO , "" , values )           ;
		}
	}

	/**
	 * Replaces all subtitle rows of a file with the entries in data, so an empty list removes
	 * every subtitle.
	 */
	private void updateSubtitlesInfo( int fileID  ,ZoneDownloadData   data    )
	{
		deleteSubtitlesData(fileID)                     ;
		addSubtitlesInfo(fileID, data)                  ;
	}

	/**
	 * Removes every subtitle row linked to the file and returns the count.
	 */
	private int deleteSubtitlesData( int    fileID          )
	{
		int ret = mDB_Contents.delete( TABLE_SUBTITLES_INFO , FILE_ID+"=?",
				new String[] { Integer.toString(fileID)   } )           ;    
		return ret                                                      ;
	}

	/**
	 * Upserts the course row of a file.
	 */
	private int addCourseInfo( ZoneDownloadData   data )
	{
		// Existence is checked by site and course only, but the update also matches user_id. When
		// the stored course belongs to another user, nothing changes and no row is inserted,
		// giving 0.
		if ( isCourseInfo( data.siteID, data.courseID ) ==  true         )
		{
			return updateCourseInfo( data )                 ;
		}
		else
		{
			// With no stored course and a blank course id nothing is written and -1 is returned.
			if(StringUtil.isNotBlank(data.courseID))
			{
				ContentValues values = new ContentValues()                      ;            
				values.put( COURSE_ID           , data.courseID                   )   ;
				values.put( COURSE_NAME         , data.courseName                 )   ;
				values.put( COURSE_IMAGE_URL    , ""                              )   ;
				values.put( COURSE_IMAGE_PATH   , data.courseImagePath            )   ;
				values.put( TEACHER_NAME        , data.teacherName                )   ;
				values.put( COURSE_URL          , data.courseURL                  )   ;
				values.put( COURSE_SEQ          , data.courseSeq                  )   ;
				values.put( SITE_ID             , data.siteID                     )   ;
				values.put( USER_ID             , data.userID                     )   ;
				return (int)mDB_Contents.insert( TABLE_COURSE_INFO , "" , values )  ;            
			}
			else return NO_DATA                                                     ;
		}
	}

	/**
	 * Updates the descriptive course fields, leaving the id columns and course_image_url as
	 * stored. Returns -1 for null data or a null course id, else the number of rows changed.
	 */
	private int updateCourseInfo(ZoneDownloadData data )
	{
		if(data == null
				|| data.courseID == null    ) return NO_DATA           ;

		ContentValues values = new ContentValues()                      ;        
		values.put( COURSE_NAME      , data.courseName                  )       ;
		values.put( COURSE_IMAGE_PATH  , data.courseImagePath           )       ;
		values.put( TEACHER_NAME      , data.teacherName                )       ;
		values.put( COURSE_URL        , data.courseURL                  )       ;
		values.put( COURSE_SEQ        , data.courseSeq                  )       ;            

		// All three ids are bound as arguments, so a null siteID or userID makes the update throw.
		int ret = mDB_Contents.update( 
			TABLE_COURSE_INFO,values,
			COURSE_ID+"=? and "+SITE_ID+"=? "+
			"and "+USER_ID+"=?" , 
            new String[] { data.courseID    ,       
                   data.siteID     ,
                   data.userID               } )                          ;
		return ret                  ;
	}

	/**
	 * Always inserts a new lms_info row for the file, with all progress fields from data, and
	 * returns its lms_id or -1 on failure. Callers that may already have a row go through
	 * updateLMSInfo instead.
	 */
	private int addLMSInfo( int fileIndex  ,ZoneDownloadData   data    )
	{
		ContentValues values = new ContentValues()                              ;
		values.put( LMS_URL             , data.lmsURL                 )			   ;
		values.put( LMS_TIME            , data.lmsTime                )			   ;
		values.put( PLAY_CUR_TIME       , data.playCurTime            )                ;
		values.put( STUDY_TIME          , data.studyTime              )                ;
		values.put( PROGRESS_TIME       , data.progressTime           )                ;
		values.put( PROGRESS_RATE       , data.progressRate           )                ;
		values.put( FILE_ID, fileIndex                                       )                ;
		return (int)mDB_Contents.insert( TABLE_LMS_INFO , "" , values )         ;
	}

	/**
	 * Finds the file's LMS row. When present, it rewrites url, time, study time and progress time
	 * and returns the found lms_id. When absent, it inserts a full row and returns its id.
	 */
	private int updateLMSInfo( int fileID  ,ZoneDownloadData   data    )
	{
		int ret = NO_DATA                                              ;
		Cursor cursor = mDB_Contents.query( TABLE_LMS_INFO
				, new String[] { LMS_ID }
				, FILE_ID+"=?"
				, new String[] { Integer.toString(fileID) }
				, null
				, null
				, null                              );
		if (cursor != null && cursor.moveToFirst()) 
		{
			ret = cursor.getInt(0)                                  ;
		}
		if (cursor != null) cursor.close()                          ;
		ContentValues values = new ContentValues()                      ;
		values.put( LMS_URL             , data.lmsURL                 )			   ;
		values.put( LMS_TIME            , data.lmsTime                )			   ;
		// The update is by file_id, not lms_id, so every lms_info row of the file gets these
		// values; play_cur_time and progress_rate are not in the values and keep their stored
		// contents.
		if(ret>NO_DATA)
		{
			values.put( STUDY_TIME          , data.studyTime              )                ;
			values.put( PROGRESS_TIME       , data.progressTime           )                ;
			mDB_Contents.update( TABLE_LMS_INFO, values,
					FILE_ID+"=?", new String[] { Integer.toString(fileID) } )	;

		}
		else
		{
			// A new row also takes the playback position and rate from data.
			values.put( PLAY_CUR_TIME       , data.playCurTime            )                ;
			values.put( STUDY_TIME          , data.studyTime              )                ;
			values.put( PROGRESS_TIME       , data.progressTime           )                ;
			values.put( PROGRESS_RATE       , data.progressRate           )                ;
			values.put( FILE_ID, fileID                                       )                ;
			ret = (int)mDB_Contents.insert(TABLE_LMS_INFO , "" , values )         ;
		}
		return ret                  ;
	}

	/**
	 * Adds or updates each bookmark in turn. The list must be non-null.
	 */
	private void addBookmarkInfo( int fileID, ArrayList<BookmarkData> arrayListBookmark)
	{
		for(BookmarkData bookmark : arrayListBookmark)
		{
			addBookmarkData(fileID, bookmark)                       ;
		}
	}

	/**
	 * Upserts a bookmark keyed by file and start time. A bookmark at an existing time replaces its
	 * title; otherwise a new row is added. data.startTime is bound as an argument, so it must not
	 * be null.
	 */
	public void addBookmarkData(int fileID, BookmarkData data)
	{
		boolean existBookmark = false;
		Cursor cursor = mDB_Contents.query( TABLE_BOOKMARK_INFO
		, new String[] { BOOKMARK_TIME }
		, FILE_ID+"=? and "+BOOKMARK_TIME+"=?"
		, new String[] { Integer.toString(fileID), data.startTime }
		, null
		, null
		, null );
        if (cursor != null && cursor.moveToFirst()) 
        {
            existBookmark = true                                        ;    
        }
        if (cursor != null) cursor.close();
        ContentValues values = new ContentValues()                      ;
        values.put( BOOKMARK_TITLE , data.title                       )	;
        values.put( BOOKMARK_TIME , data.startTime                 )	    ;            

        values.put( FILE_ID, fileID                                       ) ; 

        // For example, saving "Intro" and then "Chapter 1" at the same start time leaves one row
        // titled "Chapter 1".
        if(existBookmark)
        {
            mDB_Contents.update( TABLE_BOOKMARK_INFO, values,
            		FILE_ID+"=? and "+BOOKMARK_TIME+"=?", 
            		new String[] { Integer.toString(fileID), 
            					data.startTime  }	);
        }
        else
        {
            mDB_Contents.insert( TABLE_BOOKMARK_INFO , "" , values );
        }
	}

    /**
     * Deletes the bookmark of this file at data.startTime, if one exists; nothing happens when
     * none matches.
     */
    public void deleteBookmarkData(int fileID, BookmarkData data)
    {
        boolean existBookmark = false;
        Cursor cursor = mDB_Contents.query( TABLE_BOOKMARK_INFO
				, new String[] { BOOKMARK_TIME }
				, FILE_ID+"=? and "+BOOKMARK_TIME+"=?"
				, new String[] { Integer.toString(fileID), data.startTime }
				, null
				, null
				, null );

        if (cursor != null && cursor.moveToFirst()) 
        {
            existBookmark = true    ;    
        }
        if (cursor != null) cursor.close();

        if(existBookmark)
        {
            mDB_Contents.delete( TABLE_BOOKMARK_INFO,
				FILE_ID+"=? and "+BOOKMARK_TIME+"=?",                 
				new String[] { Integer.toString(fileID), data.startTime } );
        }
    }

    /**
     * Removes every bookmark of the file and returns the count.
     */
    private int deleteBookmarkByFileID(int fileID)
    {
        int ret = mDB_Contents.delete( TABLE_BOOKMARK_INFO , FILE_ID+"=?" 
        	, new String[] { 
        		Integer.toString(fileID) } )                        ;
        return ret                                                  ;
    }    

	/**
	 * Removes every lms_info row of the file and returns the count.
	 */
	private int deleteLMSInfo(int fileID)
	{
		int ret = mDB_Contents.delete(	TABLE_LMS_INFO , FILE_ID+"=?" 
			, new String[] { 
				Integer.toString(fileID) } )                    ;
		return ret                                              ;
	}

	/**
	 * Removes the file row itself; child rows are handled by deleteFileInfoDetail.
	 */
	private int deleteFileInfo(int fileID)
	{
		int ret = mDB_Contents.delete( TABLE_FILE_INFO , FILE_ID+"=?" 
		                             , new String[] { 
		                             	Integer.toString(fileID) } )    ;
		return ret                                                      ;
	}

	/**
	 * Reads the DRM certificate stored locally for a media path, through a new LibZoneDRM built on
	 * the kept context.
	 */
	private CertificateInfo getCertInfo( String filePath )
	{
		LibZoneDRM drm = new LibZoneDRM( context )                      ;
		return drm.getLocalCertificate( filePath )                      ;
	}

	/**
	 * Helper for the contents database file, versioned with DB_VERSION. As an inner class, it
	 * reads the outer class's table and column names and its context.
	 */
	private class ContentsDatabaseHelper extends SQLiteOpenHelper
    {            
		/**
		 * The name and version are read from the outer instance, whose fields are already
		 * initialised when the constructor runs.
		 */
		ContentsDatabaseHelper( Context context )
        {
         	super(context, ContentsDatabase2.this.DB_CONTENTS, null ,
        		ContentsDatabase2.this.DB_VERSION                       )   ;
        }

        /**
         * Creates all eight contents tables on a fresh database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            createTableSiteInfo( db )            ;
            createTableFileInfo( db )            ;
            createTableSubtitlesInfo( db )        ;
            createTableCourseInfo( db )            ;        
            createTableWbiInfo( db )            ;
            createTableLMSInfo( db )            ;
            createTableBookmarkInfo( db )         ;
            createTableLatestInfo( db )         ;
        }

        /**
         * Migrates only from version 4 to 5. file_info is renamed, recreated with the current
         * layout, and the 28 columns of the old layout are copied across. is_wbi, wbi_start_index
         * and last_time are absent from the copy, so they start NULL on migrated rows. Any other
         * version pair changes nothing here.
         */
        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion) 
        {                                
        	// Other tables are not touched by this step; their layout is the same in both
        	// versions.
        	if( newVersion == 5 && oldVersion == 4 ) 
        	{
        		db.execSQL( "BEGIN TRANSACTION;"                                                                                      ); 
        		db.execSQL( "ALTER TABLE file_info RENAME TO file_info_old;"           ); 
        		// Recreating the table puts the new columns at the positions the readers expect.
        		// ALTER TABLE ADD COLUMN would append them at the end instead.
        		createTableFileInfo( db );
        		// file_id values are copied, so existing links from subtitle, LMS and bookmark
        		// rows stay valid.
        		db.execSQL( "INSERT INTO file_info (file_id, site_id, user_id, file_name, file_path, file_size, video_quality, video_quality_name, is_cert, cert_start_time, cert_end_time, create_time, duration_time, ext_info, course_id, lecture_id, lecture_name, lecture_image_path, lecture_seq, lecture_all_seq, drm_url, drm_time, lms_id, pid, drm_id, is_drm_auth, limit_use_time, use_list_message)"
        					+" SELECT file_id, site_id, user_id, file_name, file_path, file_size, video_quality, video_quality_name, is_cert, cert_start_time, cert_end_time, create_time, duration_time, ext_info, course_id, lecture_id, lecture_name, lecture_image_path, lecture_seq, lecture_all_seq, drm_url, drm_time, lms_id, pid, drm_id, is_drm_auth, limit_use_time, use_list_message FROM file_info_old;" 	);            		
        		
        		// The old copy is dropped only after the data has been moved.
        		db.execSQL( "DROP TABLE IF EXISTS file_info_old;"   			                                                      );
        		db.execSQL( "COMMIT;"                                                                                                 );
        	}
        }

        /**
         * Falls back when the normal open fails. First the database file is opened directly; if
         * that also fails, an in-memory database is created. A database opened either way bypasses
         * the helper's own version handling, so the version is checked here and onCreate or
         * onUpgrade run inside a transaction before DB_VERSION is stored.
         */
        @Override
        public SQLiteDatabase getWritableDatabase() 
        {
            SQLiteDatabase db;
            try 
            {
            	// The normal path, in which SQLiteOpenHelper itself creates or upgrades the
            	// schema.
            	db = super.getWritableDatabase();
            }
            catch (SQLiteException ex) 
            {
                try 
                {
                	// Opens the same file this helper manages, by its path under the app's
                	// database directory.
                	db = SQLiteDatabase.openOrCreateDatabase(
                		ContentsDatabase2.this.context.getDatabasePath( DB_CONTENTS ),                		
                		null);
                }
                catch (SQLiteException ex2) 
                {
					Lib.log( 
						"SQLite database could not be created! "
						+ "zone.player contents db cannot be saved." );
					// SQLiteDatabase.create(null) gives an in-memory database, so the app keeps
					// running but nothing persists once it is closed.
					db = SQLiteDatabase.create(null) ;
                }

                // A new in-memory database reports version 0 and so always gets onCreate.
                int version = db.getVersion();
                if (version != DB_VERSION) 
                {
                	db.beginTransaction();
                	try 
                	{
                		// Version 0 means a brand-new file with no schema yet.
                		if (version == 0) 
                		{
                			onCreate(db);
                    	} 
                		else 
                		{
                			onUpgrade(db, version, DB_VERSION);
                    	}
                		// setVersion records DB_VERSION in the file, so this branch is not taken
                		// again on the next open.
                		db.setVersion(DB_VERSION);
                		db.setTransactionSuccessful();
                	} 
                	finally 
                	{
                		db.endTransaction();
                	}
                }
            }
            return db;
        }                      

        //////////////////////////////////////////////////////////////////////////////////////////////////////////
        private void createTableSiteInfo( SQLiteDatabase db )
        {
            // site_id is NOT NULL but not unique; one row per site is kept by addSiteInfo checking
            // first.
            String query =  "CREATE TABLE IF NOT EXISTS " + TABLE_SITE_INFO     + " ("
                                +SITE_ID+" VARCHAR(256)  NOT NULL, "
                                +SITE_NAME+" TEXT, "
                                +SITE_INFO+" TEXT, "
                                +SITE_IMAGE_PATH+" TEXT, "
                                +SITE_SEQ+" INTEGER" + ");"      ;
			db.execSQL( query )                                     ;
        }
        private void createTableFileInfo( SQLiteDatabase db )
        {  
        	// Column order here is the index map used by every positional file_info reader, for
        	// example file_id at 0 and last_time at 30. New columns must go at the end and the
        	// readers be extended to match.
        	String query =  
        		"CREATE TABLE IF NOT EXISTS " + TABLE_FILE_INFO   + " ("
        			+FILE_ID 			+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
        			+SITE_ID    			+" VARCHAR(256), "
        			+USER_ID    			+" TEXT, "
                    +IS_WBI                 +" TEXT, "
                    +WBI_START_INDEX 	+" TEXT, "
                    +FILE_NAME    		+" TEXT, "
                    +FILE_PATH    		+" TEXT, "
                    +FILE_SIZE    		+" BIGINT, "
                    +VIDEO_QUALITY    	+" TEXT, "
                    +VIDEO_QUALITY_NAME+" TEXT, "
                    +IS_CERT			+" SMALLINT, "
                    +CERT_START_TIME	+" BIGINT, "
                    +CERT_END_TIME    	+" BIGINT, "
                    +CREATE_TIME    	+" BIGINT, "

                    +DURATION_TIME    	+" TEXT, "
                    +EXT_INFO    		+" TEXT, "
                    +COURSE_ID			+" TEXT, "
                    +LECTURE_ID    		+" TEXT, "
                    +LECTURE_NAME    	+" TEXT, "
                    +LECTURE_IMAGE_PATH+" TEXT, "
                    +LECTURE_SEQ   		+" INTEGER, "
                    +LECTURE_ALL_SEQ		+" INTEGER, "

                	+DRM_URL    		+" TEXT, "
                	+DRM_TIME    		+" TEXT, "
                    +LMS_ID    			+" INTEGER, "
                    +PID    			+" TEXT, "
                    +DRM_ID    			+" TEXT, "
                    +IS_DRM_AUTH   		+" SMALLINT, "

                	+LIMIT_USE_TIME    	+" INTEGER, "
                	+USE_LIMIT_MESSAGE	+" TEXT, "
					+LAST_TIME			+" BIGINT"
					+");"         									;
            db.execSQL( query )                         			    ;
        }

        private void createTableSubtitlesInfo( SQLiteDatabase db )        
        {
            // subtitles_id is generated, and file_id links each subtitle to its file.
            String query = 
            	"CREATE TABLE IF NOT EXISTS " + TABLE_SUBTITLES_INFO     + " ("
            	+SUBTITLES_ID       	+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            	+SUBTITLES_TITLE    	+" TEXT, "
            	+SUBTITLES_URL       	+" TEXT, "
            	+SUBTITLES_PATH    		+" TEXT, "
            	+SUBTITLES_CHAR       	+" TEXT, "
            	+FILE_ID					+" INTEGER NOT NULL"
            	+ ");"                                                  					;
            db.execSQL( query )                                         		;
        }

        private void createTableCourseInfo( SQLiteDatabase db )
        {
            // course_info has no key; duplicates are avoided by the isCourseInfo check before
            // insert.
            String query = 
	                "CREATE TABLE IF NOT EXISTS " + TABLE_COURSE_INFO     + " ("
					  +COURSE_ID           		+" TEXT NOT NULL, "
					  +COURSE_NAME           	+" TEXT, "
					  +COURSE_IMAGE_URL    		+" TEXT, "
					  +COURSE_IMAGE_PATH    	+" TEXT, "
                      +TEACHER_NAME    			+" TEXT, "
                      +COURSE_URL           	+" TEXT, "
                      +COURSE_SEQ        		+" INTEGER, "
                      +SITE_ID        			+" VARCHAR(256), "
                      +USER_ID        			+" TEXT" + ");"
                ;
            db.execSQL( query )                                         ;
        }

        private void createTableWbiInfo( SQLiteDatabase db )
        {
            // WBI items have no key of their own and are found by file_id; url sits at index 1.
            String query =                                             
                "CREATE TABLE IF NOT EXISTS " + TABLE_WBI_INFO     + " ("
                    +ID             +" TEXT, "
                    +URL            +" TEXT, "
                    +FILE_PATH      +" TEXT, "
                    +TITLE          +" TEXT, "
                    +EXT_INFO       +" TEXT, "
                    +CERT_CODE      +" TEXT, "
	                +FILE_ID       +" INTEGER)"
					+ ";"                                          ;
            db.execSQL( query )                                         ;
        }

        private void createTableLMSInfo( SQLiteDatabase db )
        {
            // One LMS row per file is expected, found by file_id; lms_id is its generated key.
            String query = 	"CREATE TABLE IF NOT EXISTS " + TABLE_LMS_INFO     + " "+
                            "("+LMS_ID 			+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                            +LMS_URL    		+" TEXT, "
                            +LMS_TIME    		+" TEXT, "
                            +PLAY_CUR_TIME    	+" TEXT, "
                            +STUDY_TIME    		+" TEXT, "
                            +PROGRESS_TIME  	+" TEXT, "
                            +PROGRESS_RATE      +" INTEGER, "
                            +FILE_ID			+" INTEGER NOT NULL"
                            +");"                                                               	;
            db.execSQL( query )                                                                    	;
        }

        private void createTableBookmarkInfo( SQLiteDatabase db )
        {
            // Bookmarks are identified in practice by file_id plus bookmark_time, as
            // addBookmarkData and deleteBookmarkData use them.
            String query = 	"CREATE TABLE IF NOT EXISTS " + TABLE_BOOKMARK_INFO     + " ("
                            +BOOKMARK_ID			+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                            +BOOKMARK_TITLE    		+" TEXT, "
                            +BOOKMARK_TIME			+" TEXT, "
                            +FILE_ID				+" INTEGER NOT NULL"
                            +");"                                                               	;
            db.execSQL( query )                                                                    	;
        }

        /**
         * latest_info_id is INTEGER PRIMARY KEY, so the "0" written by addLatestInfo is stored as
         * integer 0 and a second insert with that id would conflict. addLatestInfo clears the
         * table first for that reason.
         */
        private void createTableLatestInfo( SQLiteDatabase db )
        {
            // LATEST INFO (STORE LATEST VIDEO/AUDIO)
            String query = 	"CREATE TABLE IF NOT EXISTS " + TABLE_LATEST_INFO    + " ("
                            +LATEST_INFO_ID 	+" INTEGER PRIMARY KEY, "
                            +SITE_ID    		+" TEXT, "
                            +USER_ID			+" TEXT, "
                            +MRL    			+" TEXT, "
                            +PLAY_TITLE    		+" TEXT, "
                            +COURSE_ID			+" TEXT, "
                            +COURSE_NAME 	    +" TEXT, "
                            +LECTURE_ID  		+" TEXT, "
                            +LECTURE_NAME 		+" TEXT, "
                            +IS_LOCAL 			+" TEXT, "
                            +FILE_ID			+" INTEGER, "
                            +PLAY_DATE 			+" TEXT"
                            +");"                                                           	;
            db.execSQL( query )                                                               	;
        }		
    }        
	
	/**
	 * Helper for the download-queue database, sharing DB_VERSION with the contents helper.
	 */
	private class DownloadRequestDataBaseHelper extends SQLiteOpenHelper
    {                        
        /**
         * Opened under DB_DOWNLOAD_REQUEST, a file separate from the contents database.
         */
        DownloadRequestDataBaseHelper( Context context )
        {
         	super(context, ContentsDatabase2.DB_DOWNLOAD_REQUEST, null, DB_VERSION);
        }

        /**
         * Creates the request table and its WBI item table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	createTableDownloadReqInfo(db)                          ;
        	createTableWbiDownloadReqInfo(db)                       ;
        }

        /**
         * Any version change drops and recreates both queue tables, so pending requests are
         * discarded.
         */
        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion) 
        {                        
        	dropTableDownloadReqInfo( db )                          ;
        	createTableDownloadReqInfo( db )                        ;
        	dropTableWbiDownloadReqInfo( db )                       ;
        	createTableWbiDownloadReqInfo( db )                     ;
        }

        /**
         * Same fallback chain as the contents helper, applied to the queue database file.
         */
        @Override
        public SQLiteDatabase getWritableDatabase() 
        {
            SQLiteDatabase db;
            try 
            {
                db = super.getWritableDatabase()                    ;
            } 
            catch (SQLiteException ex) 
            {
                try 
                {
                	db = SQLiteDatabase.openOrCreateDatabase(
                		ContentsDatabase2.this.context            
                		                   .getDatabasePath( DB_DOWNLOAD_REQUEST ), null );
                }
                catch (SQLiteException ex2) 
                {
					Lib.log( "SQLite database could not be created! "
						+ "zoneplayer contents db cannot be saved." );
					// In-memory fallback; queued requests then last only as long as the database
					// is open.
					db = SQLiteDatabase.create(null) ;
                }

                int version = db.getVersion()                       ;
                if (version != DB_VERSION) 
                {
                	db.beginTransaction();
                	try 
                	{
                		if (version == 0) 
                		{
                			onCreate( db )                          ;
                    	} 
                		else 
                		{
                			onUpgrade(db, version, DB_VERSION);
                    	}
                		db.setVersion( DB_VERSION )                 ;
                		db.setTransactionSuccessful()               ;
                	} 
                	finally 
                	{
                		db.endTransaction()                         ;
                	}
                }
            }
            return db;
        }            

        //////////////////////////////////////////////////////////////////////////////////////////////////////////
        private void createTableDownloadReqInfo( SQLiteDatabase db )
        {
            // Column order is the index map used by getDownloadReqInfo, from download_id at 0 to
            // download_wbi_current_item at 54. Some numeric values, such as file_size, is_cert,
            // course_seq and lecture_seq, are declared TEXT here.
            String query = 
                "CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD_REQ_INFO     + " ("
                    +DOWNLOAD_ID                +" INTEGER, "
                    +SITE_ID                   	+" TEXT, "
                    +SITE_NAME                  +" TEXT, "
                    +USER_ID                   	+" TEXT, "
                    +PID                        +" TEXT, "
                    +IS_WBI                     +" TEXT, "
                    +WBI_START_INDEX            +" TEXT, "
                    +FILE_NAME                  +" TEXT, "
                    +FILE_PATH                  +" TEXT, "
                    +FILE_ID                    +" INTEGER, "
                    +LMS_ID                     +" INTEGER, "
                    +FILE_SIZE                  +" TEXT, "
                    +VIDEO_QUALITY              +" TEXT, "
                    +VIDEO_QUALITY_NAME         +" TEXT, "
                    +IS_CERT        			+" TEXT, "
                    +DURATION_TIME             	+" TEXT, "
                    +USER_KEY                   +" TEXT, "
                    +ETC_INFO                  	+" TEXT, "
                    +EXT_INFO                  	+" TEXT, "
                    +CREATE_TIME               	+" BIGINT, "
					///////////////////////////////////////////////
					+COURSE_ID             		+" TEXT, "
					+COURSE_NAME           		+" TEXT, "
					+COURSE_IMAGE_URL      		+" TEXT, "
					+TEACHER_NAME         		+" TEXT, "
					+LECTURE_ID                	+" TEXT, "
					+LECTURE_NAME              	+" TEXT, "
					+LECTURE_IMAGE_URL    		+" TEXT, "
					//////////////////////////////////////////////
					+COURSE_URL             	+" TEXT, "
					+COURSE_SEQ                	+" TEXT, "
					+LECTURE_SEQ               	+" TEXT, "
					+SUBTITLES_STRING      		+" TEXT, "
					+DRM_URL                	+" TEXT, "
					+DRM_TIME					+" TEXT, "
					+DRM_ID						+" TEXT, "
					+IS_DRM_AUTH            	+" SMALLINT, "

					+LIMIT_USE_TIME         	+" INTEGER, "
                	+USE_LIMIT_MESSAGE			+" TEXT, "

					+CERT_START_TIME			+" BIGINT, "
					+CERT_END_TIME				+" BIGINT, "

					+LMS_URL                	+" TEXT, "
                    +LMS_TIME               	+" TEXT, "
                    +PLAY_CUR_TIME           	+" TEXT, "
                    +STUDY_TIME               	+" TEXT, "
                    +PROGRESS_TIME            	+" TEXT, "
                    +BOOKMARK_STRING        	+" TEXT, "
                    +DOWN_URL        			+" TEXT, "
					+DOWNLOAD_INDEX         	+" INTEGER, "
					+DOWNLOAD_STATUS        	+" INTEGER, "
					+DOWNLOAD_RESULT        	+" INTEGER, "
					+DOWNLOAD_LOCATION      	+" INTEGER, "
					+DOWNLOAD_MSG           	+" TEXT, "
					+DOWNLOAD_TIME           	+" BIGINT, "
					+DOWNLOAD_SIZE        	 	+" BIGINT, "
					+DOWNLOAD_WBI_ITEM_SIZE		+" INTEGER, "
					+DOWNLOAD_WBI_CURRENT_ITEM	+" INTEGER"
				+ ");"                                              ;       
            db.execSQL( query )                                     ;
        }            

        /**
         * Drops the request table; used only by onUpgrade before recreating it.
         */
        private void dropTableDownloadReqInfo( SQLiteDatabase db )
        {
            String query = 
                "DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_REQ_INFO + ";";
            db.execSQL( query )                                         ;
        }            

        private void createTableWbiDownloadReqInfo( SQLiteDatabase db )
        {
            // WBI items of a queued request, linked by download_id; id is at index 1 and url at 2.
            String query =
                "CREATE TABLE IF NOT EXISTS " + TABLE_WBI_DOWNLOAD_REQ_INFO + " ("
                    +DOWNLOAD_ID           +" INTEGER, "
					+ID                     +" TEXT, "
					+URL                    +" TEXT, "
                    +FILE_PATH              +" TEXT, "
                    +TITLE                  +" TEXT, "
                    +EXT_INFO               +" TEXT, "
                    +CERT_CODE              +" TEXT)"
                +";"                                            ;           
            db.execSQL( query )                                 ;
        }            

        /**
         * Drops the queued WBI item table; used only by onUpgrade.
         */
        private void dropTableWbiDownloadReqInfo( SQLiteDatabase db )
        {
            String query = 
                "DROP TABLE IF EXISTS " + TABLE_WBI_DOWNLOAD_REQ_INFO + ";";
            db.execSQL( query )                                             ;
        }            
    }

	/**
	 * Keeps a single last-played record. The table is emptied, then one row with id 0 is written
	 * from data, with the current time in milliseconds stored as text in play_date. Returns the
	 * row id, 0 on success, or -1 on failure.
	 */
	public int addLatestInfo(ZonePlayerData data)
	{
		// Clearing first keeps at most one row and avoids a key conflict on id 0.
		mDB_Contents.execSQL("DELETE FROM " + TABLE_LATEST_INFO);

        ContentValues values = new ContentValues()                      ;
        // "0" goes into an INTEGER PRIMARY KEY column and is stored as the integer 0.
        values.put( LATEST_INFO_ID 	, "0"                    			)	;
        values.put( SITE_ID            , data.siteID                   )   ;
        values.put( USER_ID            , data.userID                   )   ;
        values.put( MRL                , data.mrl                      )   ;
        values.put( PLAY_TITLE         , data.playTitle                   )   ;
        values.put( COURSE_ID          , ""                            )   ;
        values.put( COURSE_NAME        , ""                            )   ;
        values.put( LECTURE_ID         , ""                            )   ;
        values.put( LECTURE_NAME       , ""                            )   ;
        values.put( IS_LOCAL           , ""                            )   ;
        values.put( FILE_ID            , ""                            )   ;
        // Long.toString gives the millisecond count as digits, e.g. "1700000000000".
        values.put( PLAY_DATE          , Long.toString(System.currentTimeMillis())          )   ;

        // Course, lecture, local flag and file id were written as empty strings, so readers see ""
        // there rather than NULL.
        return (int)mDB_Contents.insert( TABLE_LATEST_INFO , "", values   );
	}

	/**
	 * Returns the cursor for the id-0 row, empty if addLatestInfo never ran; the caller must close
	 * it. The text '0' compares equal to the stored integer because the key column has integer
	 * affinity.
	 */
	public Cursor getLatestInfo()
	{
		String query = "SELECT * FROM " + TABLE_LATEST_INFO + " WHERE "+LATEST_INFO_ID+" = '0'";
		return mDB_Contents.rawQuery( query, null );
	}

	/**
	 * Queues a download request. The index, order and time arguments first overwrite
	 * data.downloadID, downloadIndex and downloadTime, so the caller's object reflects what was
	 * stored. WBI items go in separately through addWbiDownloadReqInfo with the same index.
	 * Returns the SQLite row id, or -1 on failure, not the download id.
	 */
	public synchronized int addDownloadReqInfo(ZoneDownloadReqData    data, int index, int order, long time)
    {
      ContentValues values = new ContentValues()                              ;

      // download_id is the caller's index, not a generated value; getLastIndexDownloadReq reports
      // the highest one stored.
      data.downloadID = index                                                 ;
      data.downloadIndex = order                                              ;
      data.downloadTime = time                                                ;
      values.put( DOWNLOAD_ID                , data.downloadID                )  ;            
      values.put( SITE_ID                     , data.siteID                   )  ;
      values.put( SITE_NAME                   , data.siteName                 )  ;
      values.put( USER_ID                     , data.userID                   )  ;
      values.put( PID                         , data.pID                      )  ;
   
      values.put( IS_WBI                      , data.isWbi                    )  ;            
      // Stored as text, matching the TEXT column that readers parse back with Integer.parseInt.
      values.put( WBI_START_INDEX,Integer.toString(data.wbiStartIndex    ))    ;
      values.put( FILE_NAME                   , data.fileName                 )  ;
      values.put( FILE_PATH                   , data.filePath                 )  ;
      values.put( FILE_ID                    , data.fileID                   )  ;
      values.put( LMS_ID                      , data.lmsID                    )  ;
      values.put( FILE_SIZE                   , data.fileSize                 )  ;
      values.put( VIDEO_QUALITY               , data.videoQuality             )  ;                        
      values.put( VIDEO_QUALITY_NAME          , data.videoQualityName         )  ;
      values.put( IS_CERT                     , data.isCert                  )  ;
      values.put( DURATION_TIME               , data.durationTime             )  ;
      values.put( USER_KEY                   , data.userKey                  )  ;
      values.put( ETC_INFO                   , data.etcInfo                  )  ;
      values.put( EXT_INFO                   , data.extInfo                  )  ;
      values.put( CREATE_TIME                 , data.createTime             )  ;                                                            
      values.put( COURSE_ID                   , data.courseID                 )  ;
      values.put( COURSE_NAME                 , data.courseName               )  ;
      values.put( COURSE_IMAGE_URL            , data.courseImageURL           )  ;
      values.put( TEACHER_NAME                , data.teacherName              )  ;            
      values.put( LECTURE_ID                  , data.lectureID                )  ;
      values.put( LECTURE_NAME                , data.lectureName              )  ;
      values.put( LECTURE_IMAGE_URL           , data.lectureImageURL          )  ;
      values.put( COURSE_URL                  , data.courseURL                )  ;
      values.put( COURSE_SEQ                  , data.courseSeq                )  ;
      values.put( LECTURE_SEQ                 , data.lectureSeq               )  ;

      // Subtitles and bookmarks are stored as the toString of their lists. getDownloadReqInfo
      // hands them back unparsed as jsonStringSubtitles and jsonStringBookmark. Both lists must be
      // non-null.
      values.put( SUBTITLES_STRING            , data.arrayListSubtitles.toString())               ;
      values.put( DRM_URL                     , data.drmURL                     )                ;
      values.put( DRM_TIME                    , data.drmTime                    )                ;
      values.put( DRM_ID                      , data.drmID                      )                ;
      values.put( IS_DRM_AUTH                 , data.isDrmAuth                  )   ;

      values.put( LIMIT_USE_TIME              , data.limitUseTime               )                ;
      values.put( USE_LIMIT_MESSAGE           , data.useLimitMessage             )                ;

      values.put( CERT_START_TIME             , data.certStartTime              )                ;
      values.put( CERT_END_TIME               , data.certEndTime                )                ;
 
      values.put( LMS_URL                   , data.lmsURL                 )            ;
      values.put( LMS_TIME                  , data.lmsTime                )            ;
      values.put( PLAY_CUR_TIME             , data.playCurTime            )            ;
      values.put( STUDY_TIME                , data.studyTime              )            ;
      values.put( PROGRESS_TIME             , data.progressTime           )            ;
      values.put( BOOKMARK_STRING           , data.arrayListBookmark.toString())        ;
      
      values.put( DOWN_URL                   , data.downURL                  )   ;
      values.put( DOWNLOAD_INDEX             , data.downloadIndex            )   ;
      values.put( DOWNLOAD_STATUS            , data.downloadStatus           )   ;
      values.put( DOWNLOAD_RESULT            , data.downloadResult           )   ;
      values.put( DOWNLOAD_LOCATION          , data.downloadLocation          )   ;
      values.put( DOWNLOAD_MSG               , data.downloadMsg              )   ;
      values.put( DOWNLOAD_TIME               , data.downloadTime             )   ;
      values.put( DOWNLOAD_SIZE              , data.downloadSize             )   ;
      values.put( DOWNLOAD_WBI_ITEM_SIZE     , data.wbiItemSize		  		)   ;
      values.put( DOWNLOAD_WBI_CURRENT_ITEM  , data.wbiCurrentItem		 	)   ;

      // Goes to the queue database, not the contents database.
      return (int)mDB_DownloadRequest.insert( TABLE_DOWNLOAD_REQ_INFO , "" , values );
	}

	/**
	 * Counts queued requests by fetching every download_id and taking the cursor's row count; 0
	 * when the query returns no cursor.
	 */
	public int getDownloadReqInfoCount()
	{
		String query = "SELECT "+DOWNLOAD_ID+" FROM " + TABLE_DOWNLOAD_REQ_INFO ;
		Cursor cursor = mDB_DownloadRequest.rawQuery( query, null )             ;		
		int count = 0                                                           ;		
		if(cursor != null)
		{
			count = cursor.getCount()                                           ;			
			cursor.close()                                                      ;
		}
		return count                                                            ;
	}

	/**
	 * Returns the largest download_id, or -1 when the queue is empty.
	 */
	public int getLastIndexDownloadReq()
	{
		String query = "SELECT "+DOWNLOAD_ID+" FROM " + TABLE_DOWNLOAD_REQ_INFO 
							+ " ORDER BY "+DOWNLOAD_ID+" ASC"                   ;		
		Cursor cursor = mDB_DownloadRequest.rawQuery( query, null )             ;       
		int downloadIndex = NO_DATA;

		if (cursor != null && cursor.getCount()> 0) 
		{
			// Ids are sorted ascending and the last row is read, so stored ids 3, 7 and 5 give 7.
			cursor.moveToLast()                                                 ;
			downloadIndex = cursor.getInt(0)                                    ;			
		}
		if (cursor != null) cursor.close();
		return downloadIndex                                                ;
	}

	/**
	 * Queue counterpart of existFileByDownloadReq, with the same two matching rules: it tells
	 * whether an equivalent request is already waiting.
	 */
	public boolean existDownloadReqInfo(ZoneDownloadReqData data)
	{
		boolean isExist = true                                                  ;              
		if( data.wbiArrayList != null     
				&& data.wbiArrayList.size() > 0        )
		{
			Cursor cursor = mDB_DownloadRequest.query(
					TABLE_DOWNLOAD_REQ_INFO ,   
					new String[] { SITE_ID  ,USER_ID }   ,   
					SITE_ID+"=? and "+USER_ID+"=? and "+COURSE_ID+"=? and "+LECTURE_ID+"=?",
					new String[] { data.siteID      	,data.userID        ,data.courseID      ,data.lectureID        },   
					null ,   null    , null    , null               )            ;

			if( cursor == null || cursor.getCount() <= 0 )  isExist = false     ;                                
			if( cursor != null ) cursor.close()                                 ;
		}
		else
		{
			Cursor cursor = mDB_DownloadRequest.query(
					TABLE_DOWNLOAD_REQ_INFO ,   
					new String[] { SITE_ID			   ,USER_ID }   ,   
					SITE_ID+"=? and "+USER_ID+"=? and "+COURSE_ID+"=? and "+FILE_NAME+"=? and "+VIDEO_QUALITY+"=?",
					new String[] { data.siteID, data.userID, data.courseID, data.fileName, data.videoQuality },   
					null ,   null    , null    , null               )            ;

			if( cursor == null || cursor.getCount() <= 0 )  isExist = false     ;            	
			if( cursor != null ) cursor.close()                                 ;
		}
        return isExist                                                          ;
	}

	/**
	 * Returns every queued request ordered by download_index, the order value given to
	 * addDownloadReqInfo, reading all 55 columns by position. WBI items are not included;
	 * getWbiDownloadReqInfo fetches them by download id.
	 */
	public ArrayList<ZoneDownloadReqData> getDownloadReqInfo()
    {
        ArrayList<ZoneDownloadReqData> listData = new ArrayList<ZoneDownloadReqData>()   ;
        // A null column list selects every column in table order, which the positional reads below
        // rely on.
        Cursor cursor =  mDB_DownloadRequest.query(
        	TABLE_DOWNLOAD_REQ_INFO , null  , null , null                   ,
        	null                    , null  ,DOWNLOAD_INDEX+" ASC" )        ;        

        if (cursor != null && cursor.moveToFirst()) 
        {
            do
            {
                ZoneDownloadReqData data = new ZoneDownloadReqData();                
                data.downloadID         = cursor.getInt       ( 0 )       ;
                data.siteID             = cursor.getString    ( 1 )       ;
                data.siteName           = cursor.getString    ( 2 )       ;
                data.userID             = cursor.getString    ( 3 )       ;
                data.pID                = cursor.getString    ( 4 )       ;
                data.isWbi              = cursor.getString    ( 5 )       ;
                // wbi_start_index was written as Integer.toString, so it normally parses. A NULL
                // or malformed value is caught and leaves the field as constructed.
                try
                {
                	data.wbiStartIndex= Integer.parseInt(cursor.getString ( 6 ) )           ;
                }
				catch(NumberFormatException e){ e.printStackTrace();}
                
                data.fileName           = cursor.getString    ( 7 )       ;
                data.filePath           = cursor.getString    ( 8 )       ;
                data.fileID             = cursor.getInt       ( 9 )       ;
                data.lmsID              = cursor.getInt       ( 10 )      ;
                data.fileSize           = cursor.getLong      ( 11 )      ;
                data.videoQuality       = cursor.getString    ( 12 )      ;
                data.videoQualityName   = cursor.getString    ( 13 )      ;
                data.isCert             = (byte)cursor.getInt ( 14 )      ;
                data.durationTime       = cursor.getString    ( 15 )      ;
                data.userKey            = cursor.getString    ( 16 )      ;
                data.etcInfo            = cursor.getString    ( 17 )      ;
                data.extInfo            = cursor.getString    ( 18 )      ;
                data.createTime         = cursor.getLong      ( 19 )      ;
				data.courseID           = cursor.getString    ( 20 )      ;
				data.courseName         = cursor.getString    ( 21 )      ;
				data.courseImageURL     = cursor.getString    ( 22 )      ;
				data.teacherName        = cursor.getString    ( 23 )      ;
				data.lectureID          = cursor.getString    ( 24 )      ;
				data.lectureName        = cursor.getString    ( 25 )      ;
				data.lectureImageURL    = cursor.getString    ( 26 )      ;
				data.courseURL          = cursor.getString    ( 27 )      ;
				data.courseSeq          = cursor.getInt       ( 28 )      ;
				data.lectureSeq         = cursor.getInt       ( 29 )      ;

                // Raw string from SUBTITLES_STRING, left for the caller to interpret.
                data.jsonStringSubtitles= cursor.getString    ( 30 )      ;
                data.drmURL             = cursor.getString    ( 31 )      ;
                data.drmTime            = cursor.getString    ( 32 )      ;
                data.drmID              = cursor.getString    ( 33 )      ;
                data.isDrmAuth          = (byte)cursor.getInt ( 34 )      ;

                data.limitUseTime       = cursor.getInt       ( 35 )      ;
				data.useLimitMessage    = cursor.getString    ( 36 );

                data.certStartTime      = cursor.getLong      ( 37 )      ;
                data.certEndTime        = cursor.getLong      ( 38 )      ;
                
                data.lmsURL             = cursor.getString    ( 39 )      ;
                data.lmsTime            = cursor.getString    ( 40 )      ;
                data.playCurTime        = cursor.getString    ( 41 )      ;
                data.studyTime          = cursor.getString    ( 42 )      ;
                data.progressTime       = cursor.getString    ( 43 )      ;

                data.jsonStringBookmark = cursor.getString    ( 44 )      ;		
                
                data.downURL            = cursor.getString    ( 45 )      ;
                data.downloadIndex        = cursor.getInt       ( 46 )      ;                
                data.downloadStatus   	= cursor.getInt       ( 47 )      ;
                data.downloadResult   	= cursor.getInt       ( 48 )      ;
                data.downloadLocation  = cursor.getInt      ( 49 )      ;                
                data.downloadMsg        = cursor.getString    ( 50 )      ;
                data.downloadTime       = cursor.getLong      ( 51 )      ;
                data.downloadSize       = cursor.getLong      ( 52 )      ;
                data.wbiItemSize  	   = cursor.getInt      ( 53 )      ;
                data.wbiCurrentItem 	= cursor.getInt      ( 54 )      ;

                listData.add( data )                                        ;
            }
            while (cursor.moveToNext())                                     ;
        }
        if (cursor != null) cursor.close();
        return listData                                                     ;
    }		

	/**
	 * Empties the request table only. Queued WBI items stay until deleteAllWbiDownloadReq runs.
	 */
	public void deleteAllDownloadReq()
	{
      String query = "DELETE FROM " + TABLE_DOWNLOAD_REQ_INFO             ;
      mDB_DownloadRequest.execSQL(query)                                  ;
	}

	/**
	 * Removes the request with this download id and returns the count. Its WBI items are removed
	 * separately by deleteWbiDownloadReq.
	 */
	public int deleteDownloadReq( int downloadID )
    {            
        int ret = mDB_DownloadRequest.delete( TABLE_DOWNLOAD_REQ_INFO, DOWNLOAD_ID+"=?",
                    new String[] { Integer.toString(downloadID) }           )       ;
        return ret                                                              ;        
    }	

    /**
     * Writes one queue row per WBI item of data under download id index, and returns how many
     * inserts succeeded. A result below wbiArrayList.size() means some inserts failed. The list
     * must be non-null.
     */
    public synchronized int addWbiDownloadReqInfo(int index, ZoneDownloadReqData data)
    {
    	int count = 0;
    	for (Wbi wbi : data.wbiArrayList) 
		{        
			ContentValues values = new ContentValues()      ;            
			
			values.put( DOWNLOAD_ID       , index                  )   ;
			values.put( ID                , wbi.id               )   ;
			values.put( URL               , wbi.url              )   ;
			values.put( FILE_PATH         , wbi.path             )   ;
			values.put( TITLE             , wbi.title            )   ;
			values.put( EXT_INFO          , wbi.extInfo          )   ;
			values.put( CERT_CODE         , wbi.certCode         )   ;            

			// insert returns -1 on failure, so only real row ids are counted.
			if( mDB_DownloadRequest.insert( TABLE_WBI_DOWNLOAD_REQ_INFO, "" , values ) > NO_DATA ) count++;
		}
    	return count;
    }

    /**
     * WBI items queued under a download id, in the order SQLite returns them.
     */
    public ArrayList<Wbi> getWbiDownloadReqInfo(int index)
    {
        ArrayList<Wbi> listData = new ArrayList<Wbi>()                      ;
        Cursor cursor = mDB_DownloadRequest.query(
        		TABLE_WBI_DOWNLOAD_REQ_INFO     , 
        		null                            , 
        		DOWNLOAD_ID+"=?"                ,
        		new String[] { String.valueOf(index) }			,
        		null                            ,
        		null                            ,
        		null                            )               ;

        if (cursor != null && cursor.moveToFirst()) 
        {
			do
			{
			    Wbi wbi = new Wbi();
			    
			    // Column 0, the download id, is skipped; the item fields start at index 1.
			    wbi.id      =cursor.getString    ( 1 )      ;
			    wbi.url     =cursor.getString    ( 2 )      ;
			    wbi.path    =cursor.getString    ( 3 )      ;
			    wbi.title   =cursor.getString    ( 4 )      ;
			    wbi.extInfo =cursor.getString    ( 5 )      ;
			    wbi.certCode		 =cursor.getString    ( 6 )      ;

			    listData.add( wbi )             ;
			}
			while (cursor.moveToNext())         ;
        }
        if (cursor != null) cursor.close();
        return listData                         ;
    }            

	/**
	 * Empties the queued WBI item table, independently of the request table.
	 */
	public void deleteAllWbiDownloadReq()
    {
        String query = "DELETE FROM " + TABLE_WBI_DOWNLOAD_REQ_INFO;
        mDB_DownloadRequest.execSQL(query);
    }            

    /**
     * Removes all WBI items queued under one download id and returns how many were removed.
     */
    public int deleteWbiDownloadReq(int index)
    {            
        int ret = mDB_DownloadRequest.delete( TABLE_WBI_DOWNLOAD_REQ_INFO, DOWNLOAD_ID+"=?",
                new String[] { Integer.toString(index) }        );
                                                                    
        return ret;
    }            	

	/**
	 * Runs arbitrary SQL against one of the two databases, chosen by file name: DB_CONTENTS or
	 * DB_DOWNLOAD_REQUEST. Any other name returns null. The caller owns the returned cursor and
	 * must close it.
	 */
	public Cursor rawQuery(String dbName, String sql, String []selectionArgs)
	{
		Cursor cursor = null;
		if( StringUtil.equals(dbName, DB_CONTENTS))
		{
			cursor = mDB_Contents.rawQuery(sql, selectionArgs);
		}
		else if( StringUtil.equals(dbName, DB_DOWNLOAD_REQUEST))
		{
		    cursor = mDB_DownloadRequest.rawQuery(sql, selectionArgs);
		}
		return cursor;
	}
}
