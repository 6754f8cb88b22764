/*
 * Serves the "models" table to other components through content URIs: the table URI addresses all
 * rows, and the table URI plus a numeric id addresses one row. The static uriMatcher turns each
 * incoming URI into one of two codes, and every method switches on that code, narrowing the
 * caller's selection to the row for id URIs. All reads and writes go through the database obtained
 * from DBHelper in onCreate. Delete and update always post a change notice, insert and bulkInsert
 * only after adding rows, and query cursors watch the table URI to pick those notices up.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import ru.dorsania.common.DLog;

public class ModelsProvider extends ContentProvider {
    private static final String LOG_TAG = "ModelsProvider";

    /**
     * Codes returned by uriMatcher.match; any other URI yields UriMatcher.NO_MATCH, which getType
     * maps to null and the other methods reject with IllegalArgumentException.
     */
    static final int URI_MODELS = 1;
    static final int URI_MODELS_ID = 2;

    // authority
    static final String AUTHORITY = "ru.dorsania.greenparts.howmuch.android.provider.ModelsProvider";

    // path
    static final String MODEL_PATH = "models";

    // Общий Uri
    public static final Uri MODEL_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + MODEL_PATH);

    // Типы данных
    // набор строк
    static final String MODEL_CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + "." + MODEL_PATH;

    // одна строка
    static final String MODEL_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
            + AUTHORITY + "." + MODEL_PATH;

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, MODEL_PATH, URI_MODELS);
        // The "#" wildcard matches only a segment of digits, so ".../models/7" gives URI_MODELS_ID
        // while ".../models/abc" gives no match.
        uriMatcher.addURI(AUTHORITY, MODEL_PATH + "/#", URI_MODELS_ID);
    }

    private DBHelper mDBHelper;

    @Override
    public boolean onCreate() {
        DLog.d(LOG_TAG, "onCreate");
        // Every later call uses this helper's database; returning true reports that the provider
        // loaded.
        mDBHelper = DBHelper.getInstance(getContext());
        return true;
    }


    @Override
    public String getType(Uri uri) {
        DLog.d(LOG_TAG, "getType, " + uri.toString());
        // Stays null for a URI the matcher does not know.
        String type = null;
        switch (uriMatcher.match(uri)) {
            case URI_MODELS:
                type = MODEL_CONTENT_TYPE;
                break;
            case URI_MODELS_ID:
                type = MODEL_CONTENT_ITEM_TYPE;
                break;
        }

        return type;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DLog.d(LOG_TAG, "delete, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_MODELS:
                DLog.d(LOG_TAG, "URI_MODELS");
                break;
            case URI_MODELS_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_MODELS_ID, " + id);
                // A caller's selection is kept and narrowed to the row. For example, "modelName =
                // ?" on ".../models/7" becomes "(modelName = ?) AND _id = 7", and selectionArgs
                // still bind to the caller's placeholders.
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = " + id;
                } else {
                    selection = "(" + selection + ") AND _id = " + id;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        // For the table URI the caller's selection goes through unchanged, so a null selection
        // removes every row of models. The notice is sent even when cnt is 0.
        int cnt = mDBHelper.getDatabase().delete("models", selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DLog.d(LOG_TAG, "insert, " + uri.toString());

        // Only the table URI is accepted; a row URI throws here, since the new id comes from the
        // database.
        if (uriMatcher.match(uri) != URI_MODELS)
            throw new IllegalArgumentException("Wrong URI: " + uri);

        long rowID = mDBHelper.getDatabase().insert("models", null, values);
        // SQLiteDatabase.insert reports a failed row as -1 instead of throwing, which ends here as
        // a null result with no change notice.
        if (rowID < 0) return null;
        // The new row's URI is the table URI plus its id: rowID 12 gives ".../models/12", which is
        // also the URI notified.
        Uri resultUri = ContentUris.withAppendedId(MODEL_CONTENT_URI, rowID);
        getContext().getContentResolver().notifyChange(resultUri, null);
        DLog.d(LOG_TAG, "resultUri = " + resultUri.toString());
        return resultUri;
    }
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        DLog.d(LOG_TAG, "bulkInsert, " + uri.toString());
        if (uriMatcher.match(uri) != URI_MODELS)
            throw new IllegalArgumentException("Wrong URI: " + uri);

        int numInserted = 0;
        // All inserts share one transaction. A row that insert reports as -1 is skipped and not
        // counted while the others still commit; only an exception escaping the loop leaves
        // setTransactionSuccessful uncalled, so endTransaction rolls every row back and
        // numInserted is reset to 0 to match.
        mDBHelper.getDatabase().beginTransaction();
        try {
            for (ContentValues value : values) {
                long newID = mDBHelper.getDatabase().insert("models", null, value);
                if(newID>0){
                    numInserted++;
                }
            }
            mDBHelper.getDatabase().setTransactionSuccessful();
        } catch (Exception e){
            DLog.d(LOG_TAG, e.toString());
            e.printStackTrace();
            numInserted = 0;
        } finally {
            mDBHelper.getDatabase().endTransaction();
            // Observers hear of the batch once, and only when at least one row was kept.
            if(numInserted>0){
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return numInserted;
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        DLog.d(LOG_TAG, "query, " + uri.toString());
        // Если сортировка не указана, ставим свою - по тексту
        switch (uriMatcher.match(uri)) {
            case URI_MODELS:
                DLog.d(LOG_TAG, "URI_MODELS");
                // Only the table URI gets this default order; a row URI keeps the caller's
                // sortOrder, which may be null.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "modelName ASC";
                }
                break;
            case URI_MODELS_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_MODELS_ID, " + id);
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = ?";
                } else {
                    selection = "(" + selection + ") AND _id = ?";
                }
                // The id is bound as a parameter appended after the caller's arguments, matching
                // the order of "?" in the combined selection: "modelName = ?" with ["X"] on
                // ".../models/7" becomes "(modelName = ?) AND _id = ?" with ["X", "7"].
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id});
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        Cursor cursor = mDBHelper.getDatabase().query("models", projection, selection,
                selectionArgs, null, null, sortOrder);

        // просим ContentResolver уведомлять этот курсор
        // об изменениях данных в MODEL_CONTENT_URI
        cursor.setNotificationUri(getContext().getContentResolver(),
                MODEL_CONTENT_URI);

        // setNotificationUri registers for the table URI and its descendants, so notices posted on
        // a row URI by delete or update also reach this cursor.
        return cursor;
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        DLog.d(LOG_TAG, "update, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_MODELS:
                DLog.d(LOG_TAG, "URI_MODELS");

                break;
            case URI_MODELS_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_MODELS_ID, " + id);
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
        // For the table URI the caller's selection is used as is, so a null selection updates all
        // rows; the id case binds its id the same way query does. The notice goes out even when no
        // row changed.
        int cnt = mDBHelper.getDatabase().update("models", values, selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }
}
