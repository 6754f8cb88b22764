/*
 * Shows the list of marks stored in the marks table, read through MarksProvider, with the sort
 * order set to markName ascending and a header row standing for all marks. Each server handbook
 * item is a plain string that createEntry stores as a row holding only markName. A tap on a row or
 * on the header builds a map with markId and markName. That map goes, with this fragment's tag, to
 * the hosting activity, which onAttach requires to implement OnMarkSelectedListener.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import ru.dorsania.common.DLog;
import ru.dorsania.common.GPToken;

public class HandbookMarksFragment extends HandbookFragment {
    static final String TAG = "HandbookMarksFragment";

    public interface OnMarkSelectedListener {
        void onMarkSelected(String fragment, Map<String, String> valuesSelectedItem);
    }

    private OnMarkSelectedListener mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the order clause is already set when the base onCreate
        // runs.
        ORDER_BY_STATEMENT = createOrderStatement();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedLayout = super.onCreateView(inflater, container, savedInstanceState);
        // The header is added only after the base onCreateView has run. It takes position 0, and
        // getItemAtPosition returns null for a header added without data, which the null check in
        // onItemClick covers.
        mListView.addHeaderView(mHeaderView);
        return inflatedLayout;
    }

    @Override
    protected String createOrderStatement() {
        return "markName ASC";
    }

    @Override
    protected String[] getFromColumns() { return new String[] {"markName"}; }

    @Override
    protected int getCountRowsInDB() {
        // Counts every row in marks; unlike the models and towns lists, no filter is applied.
        return mDBHelper.getCountRowsInDB("SELECT COUNT (*) FROM marks", null);
    }

    @Override
    protected Uri getContentUri() {
        return MarksProvider.MARK_CONTENT_URI;
    }

    @Override
    protected String getParamsString() {
        // Builds a path such as "carparts/handbook?type=mark&token=<token>", with the token
        // appended as it is.
        String params = "/handbook?type=mark&token=" + GPToken.getToken();

        String urlString = "carparts";
        urlString = urlString + params;

        return urlString;
    }

    @Override
    protected String getHandbookName() {
        return "marks";
    }

    @Override
    protected ContentValues createEntry(Object object) {
        ContentValues value = new ContentValues();
        // The handbook item is cast to String, so each server item must be a plain string;
        // anything else throws ClassCastException here.
        value.put("markName", ((String) object));
        return value;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;

        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        if (cursor != null) {
            Map<String, String> markMap = new HashMap<String, String>();

            // markId is taken from the local _id column and passed as decimal text, e.g. row 7
            // gives "7".
            markMap.put("markId", Integer.toString(
                    cursor.getInt(cursor.getColumnIndex("_id"))));

            markMap.put("markName", cursor.getString(
                    cursor.getColumnIndex("markName")));

            DLog.d(LOG_TAG, markMap.toString());
            mCallback.onMarkSelected(getTag(), markMap);
        }
    }

    @Override
    protected String getHeaderTitle() {
        return getResources().getString(R.string.marks_all);
    }

    @Override
    protected String getSelection(String searchTerm) {
        // Single quotes are doubled so the term stays inside the SQL literal
        String escapedTerm = searchTerm != null ? searchTerm.replace("'", "''") : null;
        // Example: term "al" gives WHERE_STATEMENT followed by " markName LIKE '%al%'". The % on
        // both sides matches the term anywhere in the name.
        return WHERE_STATEMENT + " markName LIKE '%" + escapedTerm + "%'";
    }

    @Override
    protected String getColumnName() {
        return "markName";
    }

    @Override
    protected void onHeaderViewClick() {
        Map<String, String> markMap = new HashMap<String, String>();

        // The header row stands for no particular mark: id "0" and an empty name. These are the
        // same defaults HandbookModelsFragment uses when it gets no mark arguments.
        markMap.put("markId", Integer.toString(0));
        markMap.put("markName", "");

        DLog.d(LOG_TAG, markMap.toString());
        mCallback.onMarkSelected(getTag(), markMap);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting at attach time makes a host without the listener fail at once. The message
            // is rethrown so it names the missing interface.
            mCallback = (OnMarkSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnMarkSelectedListener");
        }
    }
}
