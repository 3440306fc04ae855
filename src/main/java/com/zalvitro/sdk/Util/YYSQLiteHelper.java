/*
 * Stores saved login accounts in one SQLite table with an auto-increment id, a user name, a
 * password, a login flag and a last-time text. getWritableDatabase decides where the database
 * lives. Below API 23 with mounted external storage, it opens or creates a file in a fixed
 * directory there and ensures the table exists. Otherwise it falls back to the app-private
 * database managed by SQLiteOpenHelper. Each query and write method opens a database through that
 * method, does one operation, closes it, and prints any exception instead of throwing it.
 */
package com.zalvitro.sdk.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class YYSQLiteHelper  extends SQLiteOpenHelper {

    public static final int MAX_COUNT = 10;//最多账户数量

    public static final String DATABASE_DIR = "/youyansdk/db";
    public static final String DATABASE_NAME = "youyan_sdk.db";
    public static final int VERSION = 1;
    public static final String TABLE_NAME = "youyan_account";
    public static final String ID = "id";
    public static final String USER_NAME = "user_name";
    public static final String PASSWORD = "password";
    public static final String IS_LOGIN = "is_login";
    public static final String LAST_TIME = "last_time";

    /**
     * IF NOT EXISTS lets this statement run on every external-storage open as well as once in
     * onCreate.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            USER_NAME + " TEXT," +
            PASSWORD + " TEXT," +
            IS_LOGIN + " INT," +
            LAST_TIME + " TEXT" +
            ");";

    public   YYSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * VERSION is 1 and this method does nothing, so raising VERSION alone changes no schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public SQLiteDatabase getWritableDatabase() {
        boolean sdCardExist = false;
        try {
            String cardStatus = Environment.getExternalStorageState();
            sdCardExist = Environment.MEDIA_MOUNTED.equals(cardStatus);
            // 23及以上密码不加密保存(见YYUserData)，帐号库只放在应用自己的目录
            if(sdCardExist && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                File outDirPath = Environment.getExternalStorageDirectory();
                File outDir = new File(outDirPath, DATABASE_DIR);
                String outPath = DATABASE_DIR + "/" + DATABASE_NAME;
                File outFile = new File(outDirPath, outPath);
                // The directory and an empty file are created if missing; if either step fails,
                // control drops to the app-private database.
                if (outDir.exists() || outDir.mkdirs()) {
                    if (outFile.exists() || outFile.createNewFile()) {
                        // This file bypasses SQLiteOpenHelper, so onCreate never runs for it and
                        // the table must be created here.
                        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(outFile, null);
                        db.execSQL(CREATE_TABLE);
                        return db;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on API 23 and up, without mounted storage, when the directory or file cannot be
        // created, or after any exception above.
        return super.getWritableDatabase();
    }

    public List<YYUserData> queryData(String whereStr, String order) {
        List<YYUserData> userList = new ArrayList<YYUserData>();
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // whereStr and order go in as raw SQL with no bound arguments; a null whereStr selects
            // every row and a null order leaves the order unspecified.
            Cursor cursor= db.query(TABLE_NAME, null, whereStr, null, null, null, order);
            int idIndex = cursor.getColumnIndex(ID);
            int userIndex = cursor.getColumnIndex(USER_NAME);
            int passwordIndex = cursor.getColumnIndex(PASSWORD);
            int isLoginIndex = cursor.getColumnIndex(IS_LOGIN);
            int timeIndex = cursor.getColumnIndex(LAST_TIME);
            // An empty result is already after the last row, so an empty list comes back; on an
            // exception, rows read so far are still returned.
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
                YYUserData userData = new YYUserData();
                userData.id = cursor.getInt(idIndex);
                userData.userName = cursor.getString(userIndex);
                userData.password = cursor.getString(passwordIndex);
                userData.isLogin = cursor.getInt(isLoginIndex) != 0;
                userData.time = cursor.getString(timeIndex);
                userList.add(userData);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(db != null) {
                db.close();
            }
        }
        return userList;
    }

    public int saveData(YYUserData userData) {
        int resultId = 0;
        SQLiteDatabase db = null;
        try {
            db= getWritableDatabase();
            ContentValues val = new ContentValues();
            // An id of 0 or less is left out so SQLite assigns a new one; a positive id makes
            // replace overwrite the row with that id.
            if(userData.id > 0) {
                val.put(ID, userData.id);
            }
            val.put(USER_NAME, userData.userName);
            val.put(PASSWORD, userData.password);
            val.put(IS_LOGIN, userData.isLogin ? 1 : 0);
            val.put(LAST_TIME, userData.time);
            // replace yields the new row id or -1 on failure, and an exception leaves 0.
            resultId = (int)db.replace(TABLE_NAME, ID, val);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(db != null) {
                db.close();
            }
        }
        return resultId;
    }

    public void deleteData(int id) {
        SQLiteDatabase db = null;
        try {
            db= getWritableDatabase();
            db.delete(TABLE_NAME, ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(db != null) {
                db.close();
            }
        }
    }

    public void clearData() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The where clause "1" is true for every row, so all saved accounts are removed.
            db.delete(TABLE_NAME, "1", null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(db != null) {
                db.close();
            }
        }
    }
}
