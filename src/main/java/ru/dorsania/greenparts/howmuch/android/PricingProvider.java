/*
 * Content provider that exposes the "pricing" table of the DBHelper database under
 * PRICING_CONTENT_URI. The UriMatcher sorts URIs into the whole table or a single row
 * (".../pricing/<digits>"). For the single-row form, delete, query and update add an _id condition
 * to the caller's selection. Insert accepts only the table URI and returns the new row's URI.
 * Every write notifies the ContentResolver, and query cursors watch the table URI, so open cursors
 * learn of changes. onCreate fetches DBHelper, which all other methods need.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import ru.dorsania.common.DLog;

public class PricingProvider extends ContentProvider {
    private static final String LOG_TAG = "PricingProvider";

    // authority
    static final String AUTHORITY = "ru.dorsania.greenparts.howmuch.android.provider.PricingProvider";

    // path
    static final String PRICING_PATH = "pricing";

    // Общий Uri
    public static final Uri PRICING_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + PRICING_PATH);

    // Типы данных
    // набор строк
    static final String PRICING_CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + "." + PRICING_PATH;

    // одна строка
    static final String PRICING_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
            + AUTHORITY + "." + PRICING_PATH;

    // Типы URI
    static final int URI_PRICING = 1;
    static final int URI_PRICING_ID = 2;

    // Описание и создание UriMatcher
    private static final UriMatcher uriMatcher;

    // Поля
    private DBHelper mDBHelper;

    static {
        // URIs not registered below match NO_MATCH, and every method sends them to its default
        // branch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, PRICING_PATH, URI_PRICING);
        // "#" matches only digits, so ".../pricing/abc" gives NO_MATCH and any id reaching the
        // methods below is numeric.
        uriMatcher.addURI(AUTHORITY, PRICING_PATH + "/#", URI_PRICING_ID);
    }

    public PricingProvider() {
    }

    @Override
    public boolean onCreate() {
        DLog.d(LOG_TAG, "onCreate");
        mDBHelper = DBHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        DLog.d(LOG_TAG, "getType, " + uri.toString());
        // Any URI outside the two registered forms returns null.
        String res = null;
        switch (uriMatcher.match(uri)) {
            case URI_PRICING:
                res = PRICING_CONTENT_TYPE;
                break;
            case URI_PRICING_ID:
                res = PRICING_CONTENT_ITEM_TYPE;
                break;
        }
        return res;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DLog.d(LOG_TAG, "delete, " + uri.toString());

        switch (uriMatcher.match(uri)) {
            case URI_PRICING:
                DLog.d(LOG_TAG, "URI_PRICING");
                break;
            case URI_PRICING_ID:
                // For example, ".../pricing/42" with selection "priceMin > 0" becomes "(priceMin >
                // 0) AND _id = 42". The parentheses keep an OR in the caller's selection from
                // escaping the id condition.
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_PRICING_ID, " + id);
                if (TextUtils.isEmpty(selection)) {
                    selection = BaseColumns._ID + " = " + id;
                } else {
                    selection = "(" + selection + ") AND " + BaseColumns._ID + " = " + id;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        SQLiteDatabase db = mDBHelper.getDatabase();
        // With the table URI and an empty selection, every row is deleted.
        int cnt = db.delete("pricing", selection, selectionArgs);
        // The change is announced on the URI that was passed in, even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DLog.d(LOG_TAG, "insert, " + uri.toString());

        // Rows are inserted only through the table URI; a row URI is rejected.
        if (uriMatcher.match(uri) != URI_PRICING) {
            throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        SQLiteDatabase db = mDBHelper.getDatabase();
        // On failure insert returns -1; then null is returned and nothing is notified.
        long rowID = db.insert("pricing", null, values);
        if (rowID < 0) return null;
        // For example, rowID 7 gives ".../pricing/7".
        Uri resultUri = ContentUris.withAppendedId(PRICING_CONTENT_URI, rowID);
        // уведомляем ContentResolver, что данные по адресу resultUri изменились
        getContext().getContentResolver().notifyChange(resultUri, null);

        DLog.d(LOG_TAG, "resultUri = " + resultUri.toString());

        return resultUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        DLog.d(LOG_TAG, "query, " +  uri.toString());

        switch (uriMatcher.match(uri)) {
            case URI_PRICING:
                DLog.d(LOG_TAG, "URI_PRICING");
                // если сортировка не указана, ставим свою - по дате создания
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "created_at DESC";
                }
                break;
            case URI_PRICING_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_PRICING_ID, " + id);
                if (TextUtils.isEmpty(selection)) {
                    // The id is bound as an argument here rather than pasted into the SQL.
                    // appendSelectionArgs puts it after the caller's arguments, which matches the
                    // placeholder order. For example, "mark = ?" with {"X"} on ".../pricing/5"
                    // becomes "(mark = ?) AND _id = ?" with {"X", "5"}.
                    selection = BaseColumns._ID + " = ?";
                } else {
                    selection = "(" + selection + ") AND " + BaseColumns._ID + " = ?";
                }
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id});
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        // A single-row query applies sortOrder only if the caller gave one; the default by
        // created_at applies only to the table URI.
        SQLiteDatabase db = mDBHelper.getDatabase();
        Cursor cursor = db.query("pricing", projection, selection,
                selectionArgs, null, null, sortOrder);
        // просим ContentResolver уведомлять этот курсор
        // об изменениях данных в PRICING_CONTENT_URI
        cursor.setNotificationUri(getContext().getContentResolver(),
                PRICING_CONTENT_URI);

        // Because the cursor watches the table URI, notifications sent for a row URI under it also
        // reach the cursor.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        DLog.d(LOG_TAG, "update, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_PRICING:
                DLog.d(LOG_TAG, "URI_PRICING");
                break;
            case URI_PRICING_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_PRICING_ID, " + id);
                if (TextUtils.isEmpty(selection)) {
                    selection = BaseColumns._ID + " = ?";
                } else {
                    selection = "(" + selection + ") AND " + BaseColumns._ID + " = ?";
                }
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id});
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        SQLiteDatabase db = mDBHelper.getDatabase();
        // The selection is built the same way as in query; with the table URI and an empty
        // selection, every row is updated.
        int cnt = db.update("pricing", values, selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

}
