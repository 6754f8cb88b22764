/*
 * Lists handbook types from the types table through TypesProvider, with the sort order set to
 * typeName ascending, in a one-line row layout. Each server item is a plain string stored as a
 * single typeName row. Unlike the other handbook lists, this one adds no header view, gives no
 * header title and ignores header clicks. A tap passes only the type name, with this fragment's
 * tag, to the hosting activity, which must implement OnTypeSelectedListener.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ru.dorsania.common.DLog;
import ru.dorsania.common.GPToken;

public class HandbookTypesFragment extends HandbookFragment {
    public static final String TAG = "HandbookTypesFragment";

    public interface OnTypeSelectedListener {
        void onTypeSelected(String fragment, String valueSelectedItem);
    }

    private OnTypeSelectedListener mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ORDER_BY_STATEMENT = createOrderStatement();
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces the base error handling; the string from getErrorString is shown as a toast.
     */
    @Override
    protected void handleError(Exception e) {
        // Passes null as the second argument to getErrorString and uses the activity as the toast
        // context.
        Toast.makeText(getActivity(), getErrorString(e, null), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onHeaderViewClick() {
    }

    @Override
    protected String[] getFromColumns() {
        return new String[] {"typeName"};
    }

    @Override
    protected int getLayoutItemList() {
        return R.layout.list_item_1;
    }

    @Override
    protected String createOrderStatement() {
        return "typeName ASC";
    }

    @Override
    protected int getCountRowsInDB() {
        // Counts every row in types with no filter.
        return mDBHelper.getCountRowsInDB("SELECT COUNT (*) FROM types", null);
    }

    @Override
    protected Uri getContentUri() {
        return TypesProvider.TYPE_CONTENT_URI;
    }

    @Override
    protected String getParamsString() {
        // Builds "carparts/handbook?type=type&token=<token>".
        String params = "/handbook?type=type&token=" + GPToken.getToken();

        String urlString = "carparts";
        urlString = urlString + params;

        return urlString;
    }

    @Override
    protected String getHandbookName() {
        return "types";
    }

    @Override
    protected ContentValues createEntry(Object object) {
        ContentValues value = new ContentValues();
        // Each server item must be a String; anything else throws ClassCastException.
        value.put("typeName", (String) object);
        return value;
    }

    @Override
    protected String getHeaderTitle() {
        // Returns no title, in line with there being no header row in this list.
        return null;
    }

    @Override
    protected String getSelection(String searchTerm) {
        // Single quotes are doubled so the term stays inside the SQL literal
        String escapedTerm = searchTerm != null ? searchTerm.replace("'", "''") : null;
        // Example: term "oil" gives WHERE_STATEMENT followed by " typeName LIKE '%oil%'".
        return WHERE_STATEMENT + " typeName LIKE '%" + escapedTerm + "%'";
    }

    @Override
    protected String getColumnName() {
        return "typeName";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;

        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        if (cursor != null) {
            // Only the name is passed on, with no row id, so the listener gets the typeName text
            // as stored.
            String typeName = cursor.getString(cursor.getColumnIndex("typeName"));
            DLog.d(LOG_TAG, typeName);
            mCallback.onTypeSelected(getTag(), typeName);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host without the listener fails here at attach time rather than on the first tap.
            mCallback = (OnTypeSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnTypeSelectedListener");
        }
    }
}
