/*
 * Keeps a local SQLite log of beacon sightings in one table, TBL_LOG, where every column is stored
 * as text. Callers get the shared helper through getInstance, add rows with insertLog, read them
 * back as a JSON array with selectLog and clear them with deleteAll. Each insert stamps the row
 * with the current local time. selectLog sorts on that stamp so the newest rows come first, and
 * renames several columns in its output.
 */
package kr.go.velmerel.app.android.plugins.ackon;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempAckonLogManager extends SQLiteOpenHelper {
    private static final String NAME = TempAckonLogManager.class.getSimpleName();
    /**
     * Built from the simple class name, so its value is "TempAckonLogManager.ACTION_UPDATE".
     */
    public static final String ACTION_UPDATE = TempAckonLogManager.class.getSimpleName() + ".ACTION_UPDATE";
    /**
     * Raising this makes onUpgrade drop TBL_LOG and recreate it, so every stored row is lost.
     */
    private static final int DB_VERSION = 1;

    /**
     * Process-wide cached helper. getInstance creates it on first use and replaces it only when
     * its name differs from the requested one.
     */
    private static TempAckonLogManager manager = null;
    private final String dbName;

    private TempAckonLogManager(Context context, String dbName) {
        // An empty or null name falls back to the class name. The same fallback is stored in
        // dbName, so getDbName reports the file that was actually opened.
        super(context, TextUtils.isEmpty(dbName) ? NAME : dbName, null, DB_VERSION);

        this.dbName = TextUtils.isEmpty(dbName) ? NAME : dbName;

        // Create the log table if it does not exist yet
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name ='TBL_LOG'", null);
        if (cursor.getCount() < 1) {
            this.onCreate(this.getWritableDatabase());
        }
        cursor.close();
    }

    public static TempAckonLogManager getInstance(Context context) {
        final String dbName = NAME;

        if(manager == null)
            manager = new TempAckonLogManager(context, dbName);

        // A cached helper opened under another name is closed before its replacement is built, so
        // the old connection is released first.
        if (!manager.getDbName().equals(dbName)) {
            manager.close();
            manager = new TempAckonLogManager(context, dbName);
        }

        return manager;
    }

    /**
     * 전체 삭제
     *
     * @return number of deleted rows
     */
    public synchronized int deleteAll() {
        final SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;

        try {
            db.beginTransaction();
            count = db.delete("TBL_LOG", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return count;
    }



    /**
     * 정보 입력
     *
     * @param logId
     * @param logAlias
     * @param logUUID
     * @param logMajor
     * @param logMinor
     * @param logBattery
     * @param logRSSI
     * @param logDeviceId
     * @param jsonData
     */
    @SuppressLint("SimpleDateFormat")
    public synchronized void insertLog(String logId, String logAlias, String logUUID, String logMajor, String logMinor, String logBattery, String logRSSI, String logDeviceId, String jsonData) {

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("logId", logId);
            values.put("logAlias", logAlias);
            values.put("logUUID", logUUID);
            values.put("logMajor", logMajor);
            values.put("logMinor", logMinor);
            values.put("logBattery", logBattery);
            values.put("logRSSI", logRSSI);
            values.put("logDeviceId", logDeviceId);
            // The yyyyMMddHHmmss pattern gives a fixed 14-digit string whose text order matches
            // time order. That is what lets selectLog sort with a plain ORDER BY. The time is
            // formatted in the device's default time zone.
            values.put("logUpdateDate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            values.put("logJsonData", TextUtils.isEmpty(jsonData) ? "{}" : jsonData);

            db.insert("TBL_LOG", null, values);
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String cols = "";
        cols += "logId TEXT, ";
        cols += "logAlias TEXT, ";
        cols += "logUUID TEXT, ";
        cols += "logMajor TEXT, ";
        cols += "logMinor TEXT, ";
        cols += "logBattery TEXT, ";
        cols += "logRSSI TEXT, ";
        cols += "logDeviceId TEXT, ";
        cols += "logUpdateDate TEXT, ";
        cols += "logJsonData TEXT ";

        final String sql = String.format("CREATE TABLE %s ( %s )", "TBL_LOG", cols);

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table with all its rows and rebuilds the version-1 schema through onCreate.
        db.execSQL("DROP TABLE IF EXISTS TBL_LOG");

        this.onCreate(db);
    }

    /**
     * 리스트
     *
     * @return log rows, newest first
     */
    public JSONArray selectLog() {

        JSONArray result = new JSONArray();

        SQLiteDatabase db = this.getReadableDatabase();

        try {
            db.beginTransaction();

            // The cursor is read by position, so this list must stay in step with the getString
            // indexes below: index 0 is logId and index 9 is logJsonData.
            String cols = "";
            cols += "logId, ";
            cols += "logAlias, ";
            cols += "logUUID, ";
            cols += "logMajor, ";
            cols += "logMinor, ";
            cols += "logBattery, ";
            cols += "logRSSI, ";
            cols += "logDeviceId, ";
            cols += "logUpdateDate, ";
            cols += "logJsonData ";

            final String sql = "SELECT " + cols + " FROM TBL_LOG order by logUpdateDate DESC ";
            final Cursor cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                do {
                    Map<String, String> map = new HashMap<>();
                    // Output keys differ from the column names: logId becomes ssrId, logUpdateDate
                    // becomes requestDate, and the other keys drop the log prefix.
                    map.put("ssrId", cursor.getString(0));
                    map.put("alias", cursor.getString(1));
                    map.put("uuid", cursor.getString(2));
                    map.put("major", cursor.getString(3));
                    map.put("minor", cursor.getString(4));
                    map.put("battery", cursor.getString(5));
                    map.put("rssi", cursor.getString(6));
                    map.put("deviceId", cursor.getString(7));
                    map.put("requestDate", cursor.getString(8));
                    map.put("jsonData", cursor.getString(9));

                    result.put(new JSONObject(map));
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        return result;
    }

    public String getDbName() {
        return dbName;
    }
}
