/*
 * Reads and writes rows of the SQLite table TB_LMS as LMSDTO objects, one column per DTO property,
 * through a single shared helper obtained with with(). insert gives each new row the next lms_id.
 * update finds a row again by user, course, lecture and that lms_id, so a DTO passed to update
 * must carry the id it was read back with. delete removes rows matching user, course, lecture and
 * end timestamp. The three select overloads fill LMSDTOs with the same column-by-column mapping
 * and hand them out through a callback or as one return value, while insert, update and delete run
 * inside a transaction and report -2 when the database is not open.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.BaseProvider;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.interfaces.DBInterface;

public class LMSDBHelper extends DBHelper implements DBInterface {


    /**
     * Shared helper created by the first with() call and reused by every later one.
     */
    private static LMSDBHelper instance;

    private LMSDBHelper(Context  context){
        // Hands the table name TB_LMS and key column lms_id to DBHelper.
        super(context, "TB_LMS", "lms_id");
    }

    /**
     * Builds the helper with the given context only when none exists yet, so the context passed on
     * later calls is ignored.
     */
    public static LMSDBHelper with(Context context){
        if ( instance == null ){
            instance = new LMSDBHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs the base setup first, then creates the table; IF NOT EXISTS keeps a second run from
        // failing on a table that is already there.
        super.onCreate(sqLiteDatabase);
        // duration_time, current_time and progress_time are INTEGER and are read back with getInt;
        // every other column except lms_id is TEXT, so timestamps stored here compare as strings.
        String sbSql = "CREATE TABLE IF NOT EXISTS"
                + " " + tableName + " "
                + "(lms_id INTEGER, "
                + "site_id TEXT, "
                + "user_id TEXT, "
                + "ext_info TEXT, "
                + "network TEXT, "
                + "play_status TEXT, "
                + "play_mode TEXT, "
                + "start_time_stamp TEXT, "
                + "end_time_stamp TEXT, "
                + "course_id TEXT, "
                + "lecture_id TEXT, "
                + "lms_url TEXT, "
                + "lms_time TEXT, "
                + "duration_time INTEGER, "
                + "current_time INTEGER, "
                + "progress_time INTEGER, "
                + "normal_time TEXT, "
                + "rate_time TEXT, "
                + "bookmark_list TEXT, "
                + "rate TEXT, "
                + "video_quality TEXT, "
                + "subtitles_title TEXT, "
                + "device_info TEXT, "
                + "device_os TEXT, "
                + "device_os_version TEXT, "
                + "app_version TEXT);";
        db.execSQL(sbSql);
    }

    /**
     * LMS 데이터 전체 조회 (end_time_stamp 오름차순)
     */
    @Override
    public <T> void select(HashMap<String, String> param, BaseProvider.ProviderCallback<T> callback) {
        // Rows collected here reach the caller only through the callback; the method itself
        // returns nothing.
        List<T> lmsDTOs = new ArrayList<>();
        try{
            // param is not used. end_time_stamp is TEXT, so ascending order is string order: a
            // stored "9" sorts after "10", while fixed-width timestamps sort by time.
            String sql = String.format("SELECT * FROM %s ORDER BY %s ASC", "TB_LMS", "end_time_stamp");
            Cursor results = db.rawQuery(sql, null);
            // moveToFirst is false on an empty table, which leaves the list empty, and the
            // callback is still called with it.
            if (results.moveToFirst()) {
                do {
                    LMSDTO lmsDTO = new LMSDTO();
                    lmsDTO.setLmsID(results.getInt(results.getColumnIndex("lms_id")));
                    lmsDTO.setSiteId(results.getString(results.getColumnIndex("site_id")));
                    lmsDTO.setUserId(results.getString(results.getColumnIndex("user_id")));
                    lmsDTO.setExtInfo(results.getString(results.getColumnIndex("ext_info")));
                    lmsDTO.setNetwork(results.getString(results.getColumnIndex("network")));
                    lmsDTO.setPlayStatus(results.getString(results.getColumnIndex("play_status")));
                    lmsDTO.setPlayMode(results.getString(results.getColumnIndex("play_mode")));
                    lmsDTO.setStartTimeStamp(results.getString(results.getColumnIndex("start_time_stamp")));
                    lmsDTO.setEndTimeStamp(results.getString(results.getColumnIndex("end_time_stamp")));
                    lmsDTO.setCourseId(results.getString(results.getColumnIndex("course_id")));
                    lmsDTO.setLectureId(results.getString(results.getColumnIndex("lecture_id")));
                    lmsDTO.setLmsUrl(results.getString(results.getColumnIndex("lms_url")));
                    lmsDTO.setLmsTime(results.getString(results.getColumnIndex("lms_time")));
                    lmsDTO.setDurationTime(results.getInt(results.getColumnIndex("duration_time")));
                    lmsDTO.setCurrentTime(results.getInt(results.getColumnIndex("current_time")));
                    lmsDTO.setProgressTime(results.getInt(results.getColumnIndex("progress_time")));
                    lmsDTO.setNormalTime(results.getString(results.getColumnIndex("normal_time")));
                    lmsDTO.setRateTime(results.getString(results.getColumnIndex("rate_time")));
                    lmsDTO.setBookmarkList(results.getString(results.getColumnIndex("bookmark_list")));
                    lmsDTO.setRate(results.getString(results.getColumnIndex("rate")));
                    lmsDTO.setVideoQuality(results.getString(results.getColumnIndex("video_quality")));
                    lmsDTO.setSubtitlesTitle(results.getString(results.getColumnIndex("subtitles_title")));
                    lmsDTO.setDeviceInfo(results.getString(results.getColumnIndex("device_info")));
                    lmsDTO.setDeviceOs(results.getString(results.getColumnIndex("device_os")));
                    lmsDTO.setDeviceOsVersion(results.getString(results.getColumnIndex("device_os_version")));
                    lmsDTO.setAppVersion(results.getString(results.getColumnIndex("app_version")));
                    // Unchecked cast: callers must declare T as LMSDTO or a supertype of it to
                    // read the list.
                    lmsDTOs.add((T) lmsDTO);
                } while (results.moveToNext());
            }
            results.close();

            // Reached only when the query and the mapping succeed; after an exception the callback
            // is not invoked at all.
            if( callback != null ){
                callback.onResult(lmsDTOs);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public <T> T select(int id) {
        // Stays null when no row has this id or the query fails, and null is what the caller gets
        // back.
        LMSDTO lmsDTO = null;
        try{
            // The id goes in as a quoted text literal; SQLite converts it to a number when
            // comparing with the INTEGER lms_id column, so id 7 matches a stored 7.
            String sql  = String.format("SELECT * FROM %s WHERE %s = '%s'", tableName, tableKey, String.valueOf(id));
            Cursor results = db.rawQuery(sql, null);
            // Only the first matching row is mapped; any further rows with the same lms_id are
            // ignored.
            if (results.moveToFirst()){
                lmsDTO = new LMSDTO();
                lmsDTO.setLmsID(results.getInt(results.getColumnIndex("lms_id")));
                lmsDTO.setSiteId(results.getString(results.getColumnIndex("site_id")));
                lmsDTO.setUserId(results.getString(results.getColumnIndex("user_id")));
                lmsDTO.setExtInfo(results.getString(results.getColumnIndex("ext_info")));
                lmsDTO.setNetwork(results.getString(results.getColumnIndex("network")));
                lmsDTO.setPlayStatus(results.getString(results.getColumnIndex("play_status")));
                lmsDTO.setPlayMode(results.getString(results.getColumnIndex("play_mode")));
                lmsDTO.setStartTimeStamp(results.getString(results.getColumnIndex("start_time_stamp")));
                lmsDTO.setEndTimeStamp(results.getString(results.getColumnIndex("end_time_stamp")));
                lmsDTO.setCourseId(results.getString(results.getColumnIndex("course_id")));
                lmsDTO.setLectureId(results.getString(results.getColumnIndex("lecture_id")));
                lmsDTO.setLmsUrl(results.getString(results.getColumnIndex("lms_url")));
                lmsDTO.setLmsTime(results.getString(results.getColumnIndex("lms_time")));
                lmsDTO.setDurationTime(results.getInt(results.getColumnIndex("duration_time")));
                lmsDTO.setCurrentTime(results.getInt(results.getColumnIndex("current_time")));
                lmsDTO.setProgressTime(results.getInt(results.getColumnIndex("progress_time")));
                lmsDTO.setNormalTime(results.getString(results.getColumnIndex("normal_time")));
                lmsDTO.setRateTime(results.getString(results.getColumnIndex("rate_time")));
                lmsDTO.setBookmarkList(results.getString(results.getColumnIndex("bookmark_list")));
                lmsDTO.setRate(results.getString(results.getColumnIndex("rate")));
                lmsDTO.setVideoQuality(results.getString(results.getColumnIndex("video_quality")));
                lmsDTO.setSubtitlesTitle(results.getString(results.getColumnIndex("subtitles_title")));
                lmsDTO.setDeviceInfo(results.getString(results.getColumnIndex("device_info")));
                lmsDTO.setDeviceOs(results.getString(results.getColumnIndex("device_os")));
                lmsDTO.setDeviceOsVersion(results.getString(results.getColumnIndex("device_os_version")));
                lmsDTO.setAppVersion(results.getString(results.getColumnIndex("app_version")));
            }
            results.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Unchecked cast; the caller's T must accept an LMSDTO or null.
        return (T) lmsDTO;
    }

    /**
     * select By courseId 와 lectureId
     * @param param 0 = 코스 ID , 1 = 강의 ID
     */
    @Override
    public <T> void select(BaseProvider.ProviderCallback<T> callback, String... param) {

        // Filled in place and handed to the callback in the finally block, so the callback fires
        // even after an error, with whatever rows were read before it.
        List<T> lmsDTOs = new ArrayList<>();
        try{
            Cursor results = null;

            // The argument count picks the filter: ("C1","L2") matches course C1 and lecture L2,
            // ("C1") matches every lecture of course C1, and no arguments or three or more return
            // the whole table. Values are bound as parameters, not spliced into the SQL.
            if ( param.length == 2 ) {
                String sql = "SELECT * FROM TB_LMS WHERE course_id = ? and lecture_id = ?";
                results = db.rawQuery(sql, new String[]{param[0], param[1]});
            }else if ( param.length == 1 ){
                String sql = "SELECT * FROM TB_LMS WHERE course_id = ?";
                results = db.rawQuery(sql, new String[]{ param[0]});
            }else {
                String sql = "SELECT * FROM TB_LMS";
                // None of the three queries has an ORDER BY, so row order is whatever SQLite
                // yields.
                results = db.rawQuery(sql , null);
            }
            if (results.moveToFirst()) {
                do {
                    LMSDTO lmsDTO = new LMSDTO();
                    lmsDTO.setLmsID(results.getInt(results.getColumnIndex("lms_id")));
                    lmsDTO.setSiteId(results.getString(results.getColumnIndex("site_id")));
                    lmsDTO.setUserId(results.getString(results.getColumnIndex("user_id")));
                    lmsDTO.setExtInfo(results.getString(results.getColumnIndex("ext_info")));
                    lmsDTO.setNetwork(results.getString(results.getColumnIndex("network")));
                    lmsDTO.setPlayStatus(results.getString(results.getColumnIndex("play_status")));
                    lmsDTO.setPlayMode(results.getString(results.getColumnIndex("play_mode")));
                    lmsDTO.setStartTimeStamp(results.getString(results.getColumnIndex("start_time_stamp")));
                    lmsDTO.setEndTimeStamp(results.getString(results.getColumnIndex("end_time_stamp")));
                    lmsDTO.setCourseId(results.getString(results.getColumnIndex("course_id")));
                    lmsDTO.setLectureId(results.getString(results.getColumnIndex("lecture_id")));
                    lmsDTO.setLmsUrl(results.getString(results.getColumnIndex("lms_url")));
                    lmsDTO.setLmsTime(results.getString(results.getColumnIndex("lms_time")));
                    lmsDTO.setDurationTime(results.getInt(results.getColumnIndex("duration_time")));
                    lmsDTO.setCurrentTime(results.getInt(results.getColumnIndex("current_time")));
                    lmsDTO.setProgressTime(results.getInt(results.getColumnIndex("progress_time")));
                    lmsDTO.setNormalTime(results.getString(results.getColumnIndex("normal_time")));
                    lmsDTO.setRateTime(results.getString(results.getColumnIndex("rate_time")));
                    lmsDTO.setBookmarkList(results.getString(results.getColumnIndex("bookmark_list")));
                    lmsDTO.setRate(results.getString(results.getColumnIndex("rate")));
                    lmsDTO.setVideoQuality(results.getString(results.getColumnIndex("video_quality")));
                    lmsDTO.setSubtitlesTitle(results.getString(results.getColumnIndex("subtitles_title")));
                    lmsDTO.setDeviceInfo(results.getString(results.getColumnIndex("device_info")));
                    lmsDTO.setDeviceOs(results.getString(results.getColumnIndex("device_os")));
                    lmsDTO.setDeviceOsVersion(results.getString(results.getColumnIndex("device_os_version")));
                    lmsDTO.setAppVersion(results.getString(results.getColumnIndex("app_version")));
                    lmsDTOs.add((T) lmsDTO);
                } while (results.moveToNext());
            }
            results.close();

        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if ( callback != null ){
                // Called on success and on failure alike.
                callback.onResult(lmsDTOs);
            }
        }

    }

    @Override
    public <T> int insert(T data) {

        // lms_id is one above the largest stored id when the row is inserted. The id carried by
        // the DTO is never written here.
        int index = getRowCount();
        // The getRowCount() value survives only when the database is not open, and in that case
        // nothing is inserted below.
        if( db != null && db.isOpen() ){
            // IFNULL turns the NULL maximum of an empty table into -1, so the first row gets 0;
            // with ids 0, 1 and 4 stored, the next row gets 5.
            Cursor maxCursor = db.rawQuery("SELECT IFNULL(MAX(" + tableKey + "), -1) + 1 FROM " + tableName, null);
            if (maxCursor.moveToFirst()) {
                index = maxCursor.getInt(0);
            }
            maxCursor.close();
        }
        // The cast throws ClassCastException for anything that is not an LMSDTO, before any write
        // and outside the try block, so it reaches the caller.
        LMSDTO dto = (LMSDTO)data;
        ContentValues values = new ContentValues();
        values.put(tableKey, index);
        values.put("site_id", dto.getSiteId());
        values.put("user_id", dto.getUserId());
        values.put("ext_info", dto.getExtInfo());
        values.put("network", dto.getNetwork());
        values.put("play_status", dto.getPlayStatus());
        values.put("play_mode", dto.getPlayMode());
        values.put("start_time_stamp", dto.getStartTimeStamp());
        values.put("end_time_stamp", dto.getEndTimeStamp());
        values.put("course_id", dto.getCourseId());
        values.put("lecture_id", dto.getLectureId());
        values.put("lms_url", dto.getLmsUrl());
        values.put("lms_time", dto.getLmsTime());
        values.put("duration_time", dto.getDurationTime());
        values.put("current_time", dto.getCurrentTime());
        values.put("progress_time", dto.getProgressTime());
        values.put("normal_time", dto.getNormalTime());
        values.put("rate_time", dto.getRateTime());
        values.put("bookmark_list", dto.getBookmarkList());
        values.put("rate", dto.getRate());
        values.put("video_quality", dto.getVideoQuality());
        values.put("subtitles_title", dto.getSubtitlesTitle());
        values.put("device_info", dto.getDeviceInfo());
        values.put("device_os", dto.getDeviceOs());
        values.put("device_os_version", dto.getDeviceOsVersion());
        values.put("app_version", dto.getAppVersion());

        long result = -1;
        if( db != null && db.isOpen() ){
            try{
                db.beginTransaction();
                // tableKey is the null-column hack for an insert with no values. The return is
                // SQLite's row id of the new row, which is separate from the lms_id put above, or
                // -1 if the insert failed.
                result = db.insertWithOnConflict(tableName, tableKey, values, SQLiteDatabase.CONFLICT_REPLACE);
                // Marks the transaction to commit; if the insert throws, this is skipped and
                // endTransaction rolls the work back.
                db.setTransactionSuccessful();
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                db.endTransaction();
            }
        }else{
            // -2 tells the caller the database was not open, as distinct from -1 for a write that
            // failed.
            result = -2;
        }

        // The long row id is narrowed to int for the interface.
        return (int)result;
    }

    @Override
    public <T> int delete(T data) {
        long result = -1;
        LMSDTO dto = (LMSDTO) data;
        // All four values must match, so every stored row for the same user, course, lecture and
        // end timestamp is removed together.
        String clause = "user_id = ? and course_id = ? and lecture_id = ? and end_time_stamp = ?";
        // String.valueOf turns a null field into the text "null", which never equals a SQL NULL,
        // so a DTO with a null field deletes only rows that store that text.
        String[] clauseArgs = new String[]{String.valueOf(dto.getUserId()),
                                           String.valueOf(dto.getCourseId()),
                                           String.valueOf(dto.getLectureId()),
                                           String.valueOf(dto.getEndTimeStamp())};

        if( db != null && db.isOpen() ){
            try{
                db.beginTransaction();
                // Gives the count of rows removed, 0 when none matched.
                result =  db.delete(tableName, clause, clauseArgs);
                db.setTransactionSuccessful();
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                db.endTransaction();
            }
        }else{
            result = -2;
        }
        return (int) result;
    }

    @Override
    public int deleteAll(){
        // Removes every row with no transaction and without checking that the database is open.
        int nRet = db.delete(tableName, null, null);
        return nRet;
    }

    @Override
    public <T> int update(T data) {
        long result = -1;
        LMSDTO dto = (LMSDTO) data;
        ContentValues values = new ContentValues();
        // lms_id is written back with the same value it is matched on below, so it does not
        // change.
        values.put("lms_id", dto.getLmsID());
        // Every column is overwritten from the DTO, so a property left null in the DTO clears that
        // column.
        values.put("site_id", dto.getSiteId());
        values.put("user_id", dto.getUserId());
        values.put("ext_info", dto.getExtInfo());
        values.put("network", dto.getNetwork());
        values.put("play_status", dto.getPlayStatus());
        values.put("play_mode", dto.getPlayMode());
        values.put("start_time_stamp", dto.getStartTimeStamp());
        values.put("end_time_stamp", dto.getEndTimeStamp());
        values.put("course_id", dto.getCourseId());
        values.put("lecture_id", dto.getLectureId());
        values.put("lms_url", dto.getLmsUrl());
        values.put("lms_time", dto.getLmsTime());
        values.put("duration_time", dto.getDurationTime());
        values.put("current_time", dto.getCurrentTime());
        values.put("progress_time", dto.getProgressTime());
        values.put("normal_time", dto.getNormalTime());
        values.put("rate_time", dto.getRateTime());
        values.put("bookmark_list", dto.getBookmarkList());
        values.put("rate", dto.getRate());
        values.put("video_quality", dto.getVideoQuality());
        values.put("subtitles_title", dto.getSubtitlesTitle());
        values.put("device_info", dto.getDeviceInfo());
        values.put("device_os", dto.getDeviceOs());
        values.put("device_os_version", dto.getDeviceOsVersion());
        values.put("app_version", dto.getAppVersion());

        if( db != null && db.isOpen() ){
            try{
                db.beginTransaction();
                // The match uses user, course, lecture and lms_id, so only the one session read
                // back with that id changes, and other sessions of the same lecture stay.
                String clause  = "user_id = ? and course_id = ? and lecture_id = ? and " + tableKey + " = ?";
                String[] clauseArgs = new String[]{String.valueOf(dto.getUserId()),
                                                   String.valueOf(dto.getCourseId()),
                                                   String.valueOf(dto.getLectureId()),
                                                   String.valueOf(dto.getLmsID())};
                // Gives the number of rows changed; 0 means no row had this user, course, lecture
                // and id.
                result = db.update(tableName, values, clause, clauseArgs);
                db.setTransactionSuccessful();
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                db.endTransaction();
            }
        }else{
            result = -2;
        }
        return (int) result;
    }

    /**
     * Empty: a database version change makes no change to the TB_LMS schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
