/*
 * One process-wide SQLite helper for the downloaded lectures. addFileInfo and updateFileInfo each
 * write a files row and its lms row in one transaction, so both are saved or neither is. Each also
 * remembers the written file id, which getLMSIDofCurrentFileID reads back, so that method only
 * answers after one of those writes. Every lookup goes through queryId, which gives -1 for no
 * match or any null argument. The subtitle and wbi lists are stored as JSON text in their own
 * columns.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

/**
 * The downloaded lectures: one row in files per lecture file and, for each, one row in lms with
 * the learning-progress data that is reported for it.
 */
public class ContentsDatabase2 extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contents2.db";
    /**
     * SQLiteOpenHelper compares this with the stored database's version to choose between onCreate
     * and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_FILES = "files";
    private static final String TABLE_LMS = "lms";

    private static ContentsDatabase2 sInstance;

    /** The file row that the last add or update wrote. */
    private int mCurrentFileID = -1;

    /**
     * synchronized so that concurrent first calls share one helper built from the application
     * context.
     */
    public static synchronized ContentsDatabase2 getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ContentsDatabase2(context.getApplicationContext());
        }
        return sInstance;
    }

    private ContentsDatabase2(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FILES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id TEXT, site_name TEXT, user_id TEXT,"
                + " course_id TEXT, course_name TEXT, course_seq INTEGER, course_image_path TEXT, teacher_name TEXT,"
                + " lecture_id TEXT, lecture_name TEXT, lecture_seq INTEGER, file_name TEXT, file_path TEXT,"
                + " file_size INTEGER, video_quality TEXT, video_quality_name TEXT, duration_time TEXT,"
                + " is_cert INTEGER, cert_start_time INTEGER, cert_end_time INTEGER, drm_url TEXT, drm_time TEXT,"
                + " subtitles TEXT, wbi TEXT, ext_info TEXT, create_time INTEGER)");
        // Because file_id is UNIQUE, each file has at most one lms row and a second insert for the
        // same file fails. That is why updateFileInfo tries an update first.
        db.execSQL("CREATE TABLE " + TABLE_LMS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, file_id INTEGER UNIQUE, lms_url TEXT, lms_time TEXT,"
                + " play_cur_time TEXT, progress_time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Matches all four keys; when several rows match, the id of the first row the cursor returns
     * is used.
     */
    public int getFileIndex(String siteID, String userID, String courseID, String lectureID) {
        return queryId("SELECT _id FROM " + TABLE_FILES
                        + " WHERE site_id = ? AND user_id = ? AND course_id = ? AND lecture_id = ?",
                new String[]{siteID, userID, courseID, lectureID});
    }

    public int getFileIndexByFilePath(String filePath) {
        return queryId("SELECT _id FROM " + TABLE_FILES + " WHERE file_path = ?", new String[]{filePath});
    }

    /**
     * @return the lms row of the file that the last addFileInfo or updateFileInfo wrote, or -1
     */
    public synchronized int getLMSIDofCurrentFileID() {
        // Before any successful write mCurrentFileID is -1, which matches no row, so the answer is
        // -1.
        return queryId("SELECT _id FROM " + TABLE_LMS + " WHERE file_id = ?",
                new String[]{String.valueOf(mCurrentFileID)});
    }

    private int queryId(String sql, String[] args) {
        // Binding a null argument makes rawQuery throw IllegalArgumentException; checking first
        // turns that case into -1.
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) return -1;
        }
        // try-with-resources closes the cursor on every path; moveToFirst is false when no row
        // matched.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /**
     * @return the new file id, or -1 when the row could not be written
     */
    public synchronized int addFileInfo(ZoneDownloadReqData data) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long fileID = db.insert(TABLE_FILES, null, fileValues(data));
            // insert gives -1 on failure. Returning before setTransactionSuccessful makes
            // endTransaction in finally roll everything back.
            if (fileID < 0) return -1;
            ContentValues lms = lmsValues(data);
            lms.put("file_id", fileID);
            // A failed lms insert also undoes the files row written just before it.
            if (db.insert(TABLE_LMS, null, lms) < 0) return -1;
            db.setTransactionSuccessful();
            // Updated only after a successful commit, so a failed add leaves the previous current
            // file in place.
            mCurrentFileID = (int) fileID;
            return mCurrentFileID;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the number of file rows written (1), or -1 when the row could not be written
     */
    public synchronized int updateFileInfo(int fileID, ZoneDownloadReqData data) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(fileID)};
        db.beginTransaction();
        try {
            int rows = db.update(TABLE_FILES, fileValues(data), "_id = ?", args);
            // Zero rows means no file with this id exists; the return rolls back and reports -1.
            if (rows <= 0) return -1;
            // When no lms row matches yet, one is inserted with this file_id, so the updated file
            // ends with exactly one lms row.
            if (db.update(TABLE_LMS, lmsValues(data), "file_id = ?", args) <= 0) {
                ContentValues lms = lmsValues(data);
                lms.put("file_id", fileID);
                if (db.insert(TABLE_LMS, null, lms) < 0) return -1;
            }
            db.setTransactionSuccessful();
            mCurrentFileID = fileID;
            // _id is the primary key, so rows here is 1.
            return rows;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every files column except _id is filled from data; the subtitle and wbi lists become JSON
     * text below.
     */
    private ContentValues fileValues(ZoneDownloadReqData data) {
        ContentValues values = new ContentValues();
        values.put("site_id", data.siteID);
        values.put("site_name", data.siteName);
        values.put("user_id", data.userID);
        values.put("course_id", data.courseID);
        values.put("course_name", data.courseName);
        values.put("course_seq", data.courseSeq);
        values.put("course_image_path", data.courseImagePath);
        values.put("teacher_name", data.teacherName);
        values.put("lecture_id", data.lectureID);
        values.put("lecture_name", data.lectureName);
        values.put("lecture_seq", data.lectureSeq);
        values.put("file_name", data.fileName);
        values.put("file_path", data.filePath);
        values.put("file_size", data.fileSize);
        values.put("video_quality", data.videoQuality);
        values.put("video_quality_name", data.videoQualityName);
        values.put("duration_time", data.durationTime);
        values.put("is_cert", data.isCert);
        values.put("cert_start_time", data.certStartTime);
        values.put("cert_end_time", data.certEndTime);
        values.put("drm_url", data.drmURL);
        values.put("drm_time", data.drmTime);
        values.put("ext_info", data.extInfo);
        values.put("create_time", data.createTime);
        // If JSON building throws, the values built so far are still returned, possibly without
        // the subtitles or wbi column.
        try {
            JSONArray subtitles = new JSONArray();
            for (SubtitlesData item : data.arrayListSubtitles) {
                // JSONObject.put with a null value removes the key, so a null title, URL, charset
                // or path is simply absent from that object.
                subtitles.put(new JSONObject().put("title", item.subtitlesTitle).put("url", item.subtitlesURL)
                        .put("charset", item.subtitlesCharSet).put("path", item.subtitlesPath));
            }
            // An empty list is stored as "[]".
            values.put("subtitles", subtitles.toString());
            JSONArray wbi = new JSONArray();
            for (Wbi item : data.wbiArrayList) {
                wbi.put(new JSONObject().put("id", item.id).put("title", item.title)
                        .put("ext-info", item.extInfo).put("path", item.path));
            }
            values.put("wbi", wbi.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Only the progress columns are set here; each caller adds file_id itself when it inserts.
     */
    private ContentValues lmsValues(ZoneDownloadReqData data) {
        ContentValues values = new ContentValues();
        values.put("lms_url", data.lmsURL);
        values.put("lms_time", data.lmsTime);
        values.put("play_cur_time", data.playCurTime);
        values.put("progress_time", data.progressTime);
        return values;
    }
}
