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

public class FramesProvider extends ContentProvider {

    /**
     * AUTHORITY and FRAME_PATH are reached through the class name because they are declared below.
     * Both are compile-time constant strings, so their values are already in place when this line
     * runs.
     */
    public final static Uri FRAME_CONTENT_URI =
            Uri.parse(
                    "content://" + FramesProvider.AUTHORITY + "/" + FramesProvider.FRAME_PATH);

    static final String AUTHORITY =
            "ru.dorsania.greenparts.howmuch.android.provider.FramesProvider";

    static final String FRAME_PATH = "frames";

    // Типы данных
    static final String FRAME_CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + FRAME_PATH;

    static final String FRAME_CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd." + AUTHORITY + "." + FRAME_PATH;


    // UriMatcher
    // общий Uri
    static final int URI_FRAMES = 1;

    // Uri с указанным ID
    static final int URI_FRAMES_ID = 2;

    // описание и создание UriMatcher
    private static final UriMatcher uriMatcher;

    /**
     * "#" matches one numeric segment only. So frames maps to URI_FRAMES, frames/42 maps to
     * URI_FRAMES_ID, and frames/abc or any other path maps to NO_MATCH.
     */
    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, FRAME_PATH, URI_FRAMES);
        uriMatcher.addURI(AUTHORITY, FRAME_PATH + "/#", URI_FRAMES_ID);
    }

    private static final String LOG_TAG = FramesProvider.class.getSimpleName();

    private DBHelper mDBHelper;

    @Override
    public boolean onCreate() {
        DLog.d(LOG_TAG, "onCreate");
        // onCreate must run before any other method, because every operation reaches the database
        // through mDBHelper. Returning true reports a successful start.
        mDBHelper = DBHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        DLog.d(LOG_TAG, "getType, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_FRAMES:
                return FRAME_CONTENT_TYPE;
            case URI_FRAMES_ID:
                return FRAME_CONTENT_ITEM_TYPE;
        }
        // Unmatched URIs yield null here rather than an exception.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DLog.d(LOG_TAG, "delete, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            // On the collection URI the caller's selection is passed through unchanged. A null
            // selection makes SQLiteDatabase.delete remove every row of the table.
            case URI_FRAMES:
                DLog.d(LOG_TAG, "URI_FRAMES");
                // не трогаем selection и selectionArgs
                break;
            case URI_FRAMES_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_FRAMES_ID, " + id);
                // The row id is ANDed onto any caller selection. For example, "frameNumber = ?"
                // with frames/42 becomes "(frameNumber = ?) AND _id = 42". The id is digits only
                // because of the "#" match.
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = " + id;
                } else {
                    selection = "(" + selection + ") AND _id = " + id;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        int cnt = mDBHelper.getDatabase().delete("frames", selection,
                selectionArgs);
        // The change is notified on the URI as given, even when cnt is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DLog.d(LOG_TAG, "insert, " + uri.toString());
        // Only the collection URI accepts inserts; an insert at frames/42 throws.
        if (uriMatcher.match(uri) != URI_FRAMES)
            throw new IllegalArgumentException("Wrong URI: " + uri);


        // insert returns -1 on failure; then null is returned and no notification is sent.
        long rowID = mDBHelper.getDatabase().insert("frames", null, values);
        if (rowID < 0) return null;
        Uri resultUri = ContentUris.withAppendedId(FRAME_CONTENT_URI, rowID);
        // уведомляем ContentResolver, что данные по адресу resultUri изменились
        getContext().getContentResolver().notifyChange(resultUri, null);
        DLog.d(LOG_TAG, "resultUri = " + resultUri.toString());
        return resultUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        DLog.d(LOG_TAG, "bulkInsert, " + uri.toString());
        if (uriMatcher.match(uri) != URI_FRAMES)
            throw new IllegalArgumentException("Wrong URI: " + uri);
        int numInserted = 0;
        // All inserts run in one transaction, so the batch is committed together or not at all.
        mDBHelper.getDatabase().beginTransaction();
        try {
            for (ContentValues cv:values)
            {
                long newID = mDBHelper.getDatabase().
                                    insert("frames",
                                            null, cv);
                // Only positive row ids are counted. A failed insert returns -1 and is skipped
                // without ending the batch.
                if (newID > 0)
                {
                    numInserted++;
                }
            }

            mDBHelper.getDatabase().setTransactionSuccessful();
        } catch (Exception e)
        {
            DLog.d(LOG_TAG, e.toString());
            e.printStackTrace();
            numInserted = 0;
        } finally {
            // After an exception the transaction is not marked successful, so the rows inserted
            // before it are rolled back. The exception is logged and swallowed, and 0 is returned.
            mDBHelper.getDatabase().endTransaction();
            // No notification is sent when nothing was counted, for example for an empty array or
            // after an exception.
            if (numInserted>0){
                // уведомляем ContentResolver, что данные по адресу uri изменились
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return numInserted;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DLog.d(LOG_TAG, "query, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_FRAMES:
                DLog.d(LOG_TAG, "URI_FRAMES");
                // The collection is ordered by frameNumber unless the caller gives an order. The
                // single-row case keeps the caller's sortOrder as it is.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "frameNumber ASC";
                }
                break;
            case URI_FRAMES_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_FRAMES_ID, " + id);
                if (TextUtils.isEmpty(selection)) {
                    // Unlike delete, the id is bound as a selection argument. For frames/42 with
                    // selection "frameNumber = ?" and args {"A1"}, the query gets "(frameNumber =
                    // ?) AND _id = ?" with args {"A1", "42"}. appendSelectionArgs puts the id
                    // after the caller's arguments, so it lines up with the trailing placeholder.
                    selection = "_id = ?";
                } else {
                    selection = "(" + selection + ") AND _id = ?";
                }
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id});
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        Cursor cursor = mDBHelper.getDatabase().query("frames", projection,
                selection, selectionArgs, null, null, sortOrder);

        // The cursor watches the collection URI even for a single-row query. The registration
        // includes descendant URIs, so the frames/<id> notifications sent by insert also reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), FRAME_CONTENT_URI);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        DLog.d(LOG_TAG, "update, " + uri.toString());
        switch (uriMatcher.match(uri)) {
            case URI_FRAMES:
                DLog.d(LOG_TAG, "URI_FRAMES");
                // не трогаем selection и selectionArgs
                break;
            case URI_FRAMES_ID:
                String id = uri.getLastPathSegment();
                DLog.d(LOG_TAG, "URI_FRAMES_ID, " + id);
                if (TextUtils.isEmpty(selection)) {
                    // The id is handled as in query: it is appended as the last argument to match
                    // the trailing placeholder.
                    selection = "_id = ?";
                } else {
                    selection = "(" + selection + ") AND _id = ?";
                }
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id});
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        int cnt = mDBHelper.getDatabase().update("frames", values, selection,
                selectionArgs);
        // As in delete, the incoming URI is notified no matter how many rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }
}
