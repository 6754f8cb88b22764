/*
 * Exposes the SQLite table "types" through content URIs in the same shape as the towns provider,
 * backed by the DBHelper obtained in onCreate. A static UriMatcher splits URIs into the whole
 * table or one numeric row. getType maps anything else to null, and the data methods throw on it.
 * Row URIs have their id joined onto the caller's selection, and every write notifies the
 * ContentResolver. Cursors from query watch TYPE_CONTENT_URI, so they refresh after inserts,
 * updates and deletes made through this provider.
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

public class TypesProvider extends ContentProvider {

    /**
     * Protected, like mDBHelper, so subclasses and classes in this package can reach it.
     */
    protected static final String LOG_TAG = "TypesProvider";

    /**
     * Shared by TYPE_CONTENT_URI and the matcher registrations, which keeps URIs built from
     * TYPE_CONTENT_URI matchable.
     */
    static final String AUTHORITY = "ru.dorsania.greenparts.howmuch.android.provider.TypesProvider";

    static final String TYPE_PATH = "types";

    public static final Uri TYPE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TYPE_PATH);

    /**
     * Resolves to "vnd.android.cursor.dir/vnd." followed by the authority and ".types" for the
     * whole table. TYPE_CONTENT_ITEM_TYPE swaps in the item base type for a single row.
     */
    static final String TYPE_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + TYPE_PATH;

    static final String TYPE_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + TYPE_PATH;

    static final int URI_TYPES = 1;
    static final int URI_TYPES_ID = 2;

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, TYPE_PATH, URI_TYPES);
        // "#" accepts only digits: types/3 gives URI_TYPES_ID, while types/x gives NO_MATCH and
        // therefore an exception in the data methods.
        uriMatcher.addURI(AUTHORITY, TYPE_PATH + "/#", URI_TYPES_ID);
    }

    protected DBHelper mDBHelper;

    public TypesProvider() {
    }

    @Override
    public boolean onCreate() {
        DLog.d(LOG_TAG, "onCreate");
        // Each later call re-fetches the database from this helper through getDatabase.
        mDBHelper = DBHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        DLog.d(LOG_TAG, "getType, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_TYPES:
                return TYPE_CONTENT_TYPE;
            case URI_TYPES_ID:
                return TYPE_CONTENT_ITEM_TYPE;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DLog.d(LOG_TAG, "delete, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_TYPES:
                DLog.d(LOG_TAG, "URI_TYPES");
                break;
            case URI_TYPES_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_TYPES_ID, " + id);
                // The id condition is ANDed onto the caller's selection, e.g. "typeName = ?" on
                // types/3 becomes "(typeName = ?) AND _id = 3".
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = " + id;
                } else {
                    selection = "(" + selection + ") AND _id = " + id;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // With the whole-table URI and a null selection, SQLiteDatabase.delete receives no WHERE
        // clause and clears the table. notifyChange fires even when nothing was deleted.
        int cnt = mDBHelper.getDatabase().delete("types", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DLog.d(LOG_TAG, "insert, " + uri.toString());
        // Inserting at a row URI such as types/3 throws; the id of a new row is assigned by the
        // database.
        if (uriMatcher.match(uri) != URI_TYPES)
            throw new IllegalArgumentException("Wrong URI: " + uri);

        // SQLiteDatabase.insert returns -1 on failure; then null is returned.
        long rowID = mDBHelper.getDatabase().insert("types", null, values);
        if (rowID < 0) return null;
        // The returned URI is TYPE_CONTENT_URI plus the new id, for example types/8. Notifying it
        // also reaches cursors on TYPE_CONTENT_URI, since a cursor's notification URI covers
        // descendants.
        Uri resultUri = ContentUris.withAppendedId(TYPE_CONTENT_URI, rowID);
        getContext().getContentResolver().notifyChange(resultUri, null);
        DLog.d(LOG_TAG, "resultUri = " + resultUri.toString());
        return resultUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        DLog.d(LOG_TAG, "bulkInsert, " + uri.toString());
        if (uriMatcher.match(uri) != URI_TYPES)
            throw new IllegalArgumentException("Wrong URI: " + uri);

        int numInserted = 0;
        // One transaction wraps the loop, so all rows are committed together at endTransaction.
        mDBHelper.getDatabase().beginTransaction();
        try {
            for (ContentValues cv : values) {
                long rowID = mDBHelper.getDatabase().insert("types", null, cv);
                // Rows count only for positive ids. With an empty array the count stays 0, and the
                // finally block sends no notification.
                if (rowID > 0) {

                    numInserted++;
                }
            }
            mDBHelper.getDatabase().setTransactionSuccessful();
        }
        catch(Exception e){
            DLog.d(LOG_TAG, e.toString() );
            e.printStackTrace();
            numInserted = 0;
        }
        finally{
            // Marked successful only at the end of the loop, so rows inserted before an exception
            // are rolled back, and 0 is returned.
            mDBHelper.getDatabase().endTransaction();
            if (numInserted > 0) {
                // уведомляем ContentResolver об изменении данных по адресу uri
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
            case URI_TYPES:
                DLog.d(LOG_TAG, "URI_TYPES");
                // Single-row queries skip this default and keep the caller's sortOrder.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "typeName ASC";
                }
                break;
            case URI_TYPES_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_TYPES_ID, " + id);
                // On types/3 with selection "typeName = ?" and args {"Bolts"}, the database sees
                // "(typeName = ?) AND _id = ?" with args {"Bolts", "3"}. The id is appended last,
                // matching its placeholder.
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
        // Every cursor, including one from a single-row URI, is registered on the table URI below,
        // so changes to any type reach it.
        Cursor cursor = mDBHelper.getDatabase().query("types", projection, selection, selectionArgs, null, null, sortOrder);
        // просим ContentResolver уведомлять этот курсор
        // об изменениях данных в TYPE_CONTENT_URI
        cursor.setNotificationUri(getContext().getContentResolver(), TYPE_CONTENT_URI);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        DLog.d(LOG_TAG, "update, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_TYPES:
                DLog.d(LOG_TAG, "URI_TYPES");
                break;
            case URI_TYPES_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_TYPES_ID, " + id);
                // The id is bound as a trailing argument, exactly as in query.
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
        // A whole-table URI with no selection updates every row. The notification goes out
        // regardless of cnt.
        int cnt = mDBHelper.getDatabase().update("types", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }
}
