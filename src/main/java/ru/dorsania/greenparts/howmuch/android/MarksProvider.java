/*
 * Exposes one SQLite table, marks, through a content provider with two URI forms: the whole table
 * and a single row by numeric id. A static UriMatcher maps each URI to URI_MARKS or URI_MARKS_ID.
 * Every data operation rejects other URIs with IllegalArgumentException, while getType returns
 * null for them. The database comes from DBHelper.getInstance, set in onCreate. Changes notify the
 * ContentResolver for the affected URI, and query cursors watch MARK_CONTENT_URI so they see those
 * changes.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import ru.dorsania.common.DLog;

public class MarksProvider extends ContentProvider {

    private static final String LOG_TAG = "MarksProvider";

    static final String AUTHORITY = "ru.dorsania.greenparts.howmuch.android.provider.MarksProvider";

    static final String MARK_PATH = "marks";

    /**
     * Base URI of the table; a row URI is this plus "/" and the id, e.g. marks/5.
     */
    public static final Uri MARK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MARK_PATH);

    /**
     * The MIME types follow the Android convention: the dir base type for many rows and the item
     * base type for one row.
     */
    static final String MARK_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + MARK_PATH;

    static final String MARK_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + MARK_PATH;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // общий Uri
    static final int URI_MARKS = 1;
    // Uri с указанным ID
    static final int URI_MARKS_ID = 2;

    static {
        uriMatcher.addURI(AUTHORITY, MARK_PATH, URI_MARKS);
        // The # wildcard matches only a numeric last segment, so any row id that reaches the
        // handlers below consists of digits.
        uriMatcher.addURI(AUTHORITY, MARK_PATH + "/#", URI_MARKS_ID);
    }

    // объект для работы с БД
    private DBHelper mDBHelper;

    @Override
    public boolean onCreate() {
        DLog.d(LOG_TAG, "onCreate");
        // The helper is fetched once here; every operation later works through its getDatabase().
        mDBHelper = DBHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        DLog.d(LOG_TAG, "getType, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_MARKS:
                return MARK_CONTENT_TYPE;
            case URI_MARKS_ID:
                return MARK_CONTENT_ITEM_TYPE;
        }
        // Unmatched URIs get null here instead of an exception.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DLog.d(LOG_TAG, "delete, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_MARKS:
                DLog.d(LOG_TAG, "URI_MARKS");
                break;
            case URI_MARKS_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_MARKS_ID, " + id);
                // The id condition is ANDed with any caller selection, so a row delete never
                // reaches past that row. For example, "markName = ?" with id 5 becomes "(markName
                // = ?) AND _id = 5".
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = " + id;
                } else {
                    selection = "(" + selection + ") AND _id = " + id;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // Without a URI id the caller's selection is used as is, so an empty selection on the
        // table URI deletes all rows. Listeners on the given URI are notified even when nothing
        // was deleted.
        int cnt = mDBHelper.getDatabase().delete("marks", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DLog.d(LOG_TAG, "insert, " + uri.toString());
        if (uriMatcher.match(uri) != URI_MARKS)
            throw new IllegalArgumentException("Wrong URI: " + uri);

        // SQLiteDatabase.insert returns -1 on failure; then null is returned.
        long rowID = mDBHelper.getDatabase().insert("marks", null, values);
        if (rowID < 0) return null;
        // The new row's URI is the table URI with the row id appended, e.g. row 12 gives marks/12.
        Uri resultUri = ContentUris.withAppendedId(MARK_CONTENT_URI, rowID);
        // уведомляем ContentResolver, что данные по адресу resultUri изменились
        getContext().getContentResolver().notifyChange(resultUri, null);
        DLog.d(LOG_TAG, "resultUri = " + resultUri.toString());
        return resultUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        DLog.d(LOG_TAG, "bulkInsert, " + uri.toString());
        if (uriMatcher.match(uri) != URI_MARKS)
            throw new IllegalArgumentException("Wrong URI: " + uri);

        int numInserted = 0;
        // All rows go in one transaction, so they are committed together or not at all.
        mDBHelper.getDatabase().beginTransaction();
        try {
            for (ContentValues cv : values) {
                // A row counts only when insert returns a positive id; a -1 failure is skipped
                // without ending the loop.
                if (mDBHelper.getDatabase().insert("marks", null, cv) > 0) {
                    numInserted++;
                }
            }
            mDBHelper.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            DLog.d(LOG_TAG, e.toString());
            e.printStackTrace();
            numInserted = 0;
        } finally {
            // After an exception the transaction was not marked successful, so its rows are rolled
            // back and 0 is returned.
            mDBHelper.getDatabase().endTransaction();
            if (numInserted > 0) {
                // если есть новые записи, нужно уведомить об этом ContentResolver
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return numInserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        DLog.d(LOG_TAG, "query, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_MARKS:
                DLog.d(LOG_TAG, "URI_MARKS");
                // Table queries default to ordering by markName ascending; row queries keep the
                // caller's order.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "markName ASC";
                }
                break;
            case URI_MARKS_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_MARKS_ID, " + id);
                // Row queries bind the id as a parameter appended after any caller arguments. For
                // example, selection "markName = ?" with args ["A"] and id 5 becomes "(markName =
                // ?) AND _id = ?" with ["A", "5"].
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = ?";
                } else {
                    selection = "(" + selection + ") AND _id = ?";
                }
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id});
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        Cursor cursor = mDBHelper.getDatabase().query("marks", projection, selection,
                selectionArgs, null, null, sortOrder);
        // просим ContentResolver уведомлять этот курсор
        // об изменениях данных в MARK_CONTENT_URI
        cursor.setNotificationUri(getContext().getContentResolver(), MARK_CONTENT_URI);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        DLog.d(LOG_TAG, "update, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_MARKS:
                DLog.d(LOG_TAG, "URI_MARKS");
                break;
            case URI_MARKS_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_MARKS_ID, " + id);
                // Row updates bind the id the same way query does; table updates apply to every
                // row matching the caller's selection, or to all rows if it is empty.
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = ?";
                } else {
                    selection = "(" + selection + ") AND _id = ?";
                }
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id});
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        int cnt = mDBHelper.getDatabase().update("marks", values, selection, selectionArgs);
        // Notification goes to the request URI whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }
}
