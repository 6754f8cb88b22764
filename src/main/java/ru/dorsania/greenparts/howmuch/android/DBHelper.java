/*
 * Keeps one helper per process for howmuch.db at schema version 2 and makes sure its shared
 * database handle is open.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.Context;

import ru.dorsania.common.DLog;

public class DBHelper extends ru.dorsania.common.DBHelper {

    public static final String DATABASE_PATH = "";
    public static final String DATABASE_NAME = "howmuch.db";
    private static final int DATABASE_VERSION = 2;

    private static DBHelper mInstance = null;

    private DBHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the helper once from the application context, so no Activity is held; each call also
     * reopens mDB if it is null or closed.
     */
    public static DBHelper getInstance(Context ctx) {

        if (mInstance == null) {
            DLog.d("DBHelper", "getInstance");
            mInstance = new DBHelper(ctx.getApplicationContext());
        }

        if (mDB == null || !mDB.isOpen()) {
            DLog.d("DBHelper", "!mDB.isOpen()");
            mDB = mInstance.getWritableDatabase();
        }

        return mInstance;
    }

}
