/*
 * Serves the engines table of the shared DBHelper database to ContentResolver callers through two
 * URI forms: the whole table, and engines/<id> for one row. Each operation matches the URI with
 * uriMatcher and, for the single-row form, narrows the caller's selection by _id. It then runs the
 * SQLite call through DBHelper.getDatabase() and notifies observers. Query cursors watch
 * ENGINE_CONTENT_URI, so changes notified on it or on a row URI under it refresh them. mDBHelper
 * is set in onCreate, which the platform calls before the other methods.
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

public class EnginesProvider extends ContentProvider {

    private static final String LOG_TAG = "EnginesProvider";

    // authority is the symbolic name for the provider class
    static final String AUTHORITY = "ru.dorsania.greenparts.howmuch.android.provider.EnginesProvider";

    // urls to access the content provider
    static final String ENGINE_PATH = "engines";
    public static final Uri ENGINE_CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/" + ENGINE_PATH);

    // constant to identify the requested operation
    static final int URI_ENGINES = 1;

    // Code for getting one engine
    static final int URI_ENGINES_ID = 2;

    private static final UriMatcher uriMatcher;

    // MIME types used for getting a set of data or single record
    static final String ENGINE_CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd." + AUTHORITY + ".engines";
    static final String ENGINE_CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd." + AUTHORITY + ".engines";

    static {
        // With NO_MATCH, unknown URIs make match return -1 and fall to each method's default
        // branch. "#" matches only digits, so engines/abc is rejected.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, ENGINE_PATH, URI_ENGINES);
        uriMatcher.addURI(AUTHORITY, ENGINE_PATH + "/#", URI_ENGINES_ID);
    }

    private DBHelper mDBHelper;

    public EnginesProvider() {
    }

    @Override
    public boolean onCreate() {
        DLog.d(LOG_TAG, "onCreate");
        // The provider shares the process-wide DBHelper singleton, which also reopens the database
        // if it was closed.
        mDBHelper = DBHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {

        DLog.d(LOG_TAG, "getType, " + uri.toString());

        switch (uriMatcher.match(uri)) {

            case URI_ENGINES:
                return ENGINE_CONTENT_TYPE;
            case URI_ENGINES_ID:
                return ENGINE_CONTENT_ITEM_TYPE;

        }
        // Unknown URIs yield null here, whereas the other methods throw IllegalArgumentException.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        DLog.d(LOG_TAG, "delete, " + uri.toString());

        switch (uriMatcher.match(uri)) {

            // For the whole table the caller's selection is used as is, so a null selection
            // deletes every row.
            case URI_ENGINES:
                DLog.d(LOG_TAG, "URI_ENGINES");
                break;

            case URI_ENGINES_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_ENGINES_ID, " + id);

                // The id is ANDed onto the caller's selection. For example, engines/5 with "type =
                // ?" becomes "(type = ?) AND _id = 5". The "#" pattern guarantees the id is numeric.
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = " + id;
                } else {
                    selection = "(" + selection + ") AND _id = " + id;
                }

                break;

            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);

        }

        // cnt is the number of rows removed; observers are notified even when it is 0.
        int cnt = mDBHelper.getDatabase().delete("engines", selection, selectionArgs);

        // Notify observers about changed data.
        getContext().getContentResolver().notifyChange(uri, null);

        return cnt;

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        DLog.d(LOG_TAG, "insert, " + uri.toString());

        switch (uriMatcher.match(uri)) {

            case URI_ENGINES:
                long rowID = mDBHelper.getDatabase().insert("engines", null, values);
                // SQLiteDatabase.insert returns -1 on failure, so the caller gets null and no
                // change is notified.
                if (rowID < 0) return null;

                // Generate new URI for inserted row
                Uri resultUri = ContentUris.withAppendedId(ENGINE_CONTENT_URI, rowID);

                // Notify observers about changed data.
                getContext().getContentResolver().notifyChange(resultUri, null);

                DLog.d(LOG_TAG, "resultUri = " + resultUri.toString());

                // For rowID 7, resultUri is ENGINE_CONTENT_URI followed by /7.
                return resultUri;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        DLog.d(LOG_TAG, "bulkInsert, " + uri.toString());

        int numInserted = 0;
        long rowID = 0;

        switch (uriMatcher.match(uri)) {

            case URI_ENGINES:

                // All rows go in one transaction. A failed insert returns -1 without throwing and
                // is simply left uncounted, so the other rows still commit; for example, three
                // values with one rejected return 2. Any exception, including one from a null
                // values array, resets the count to 0 and skips setTransactionSuccessful, so
                // endTransaction rolls everything back.
                mDBHelper.getDatabase().beginTransaction();
                try {
                    for (ContentValues cv: values) {
                        rowID = mDBHelper.getDatabase().insert("engines", null, cv);
                        if (rowID > 0) {
                            numInserted++;
                        }
                    }

                    mDBHelper.getDatabase().setTransactionSuccessful();
                } catch (Exception e) {
                    DLog.d(LOG_TAG, e.toString());
                    e.printStackTrace();
                    numInserted = 0;
                } finally {
                    // endTransaction commits only when setTransactionSuccessful ran, and observers
                    // hear of the change only when at least one row was counted.
                    mDBHelper.getDatabase().endTransaction();

                    // Notify observers about changed data.
                    if (numInserted > 0) getContext().getContentResolver().notifyChange(uri, null);
                }

                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        return numInserted;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        DLog.d(LOG_TAG, "query, " + uri.toString());

        switch (uriMatcher.match(uri)) {

            case URI_ENGINES:
                DLog.d(LOG_TAG, "URI_ENGINES");

                // Whole-table queries default to engineNumber ascending; the single-row branch
                // keeps the caller's sortOrder, which may be null.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "engineNumber ASC";
                }

                break;

            case URI_ENGINES_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_ENGINES_ID, " + id);

                // The id is bound as an argument appended after the caller's, so the trailing ?
                // lines up with it. For example, engines/5 with "type = ?" and {"x"} becomes
                // "(type = ?) AND _id = ?" with {"x", "5"}.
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

        // No GROUP BY or HAVING is applied; projection, selection and sortOrder pass straight to
        // SQLite.
        Cursor cursor = mDBHelper.getDatabase().query("engines", projection, selection, selectionArgs, null, null, sortOrder);

        // Watch the content URI for changes.
        cursor.setNotificationUri(getContext().getContentResolver(), ENGINE_CONTENT_URI);

        return cursor;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        DLog.d(LOG_TAG, "update, " + uri.toString());

        switch (uriMatcher.match(uri)) {

            case URI_ENGINES:
                DLog.d(LOG_TAG, "URI_ENGINES");
                break;

            // Same _id narrowing as query, with the id bound as a trailing argument.
            case URI_ENGINES_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_ENGINES_ID, " + id);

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
        // On engines, a null selection updates every row.
        int cnt = mDBHelper.getDatabase().update("engines", values, selection, selectionArgs);

        // Notify observers about changed data.
        getContext().getContentResolver().notifyChange(uri, null);

        // cnt counts the rows changed; observers of uri are notified even when it is 0.
        return cnt;

    }

}
