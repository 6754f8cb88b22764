/*
 * Lists the models of one mark, read from the models table through ModelsProvider and scoped by
 * markId, with a header row for all models of that mark. The mark arrives as the fragment
 * arguments markName and markId. The name goes into the server request, and the id goes into the
 * local filter and into every stored row. A tap on a row or the header sends a map with modelId
 * and modelName, plus this fragment's tag, to the hosting activity, which must implement
 * OnModelSelectedListener. onCreate fills mMarkName, mMarkId and WHERE_STATEMENT before the base
 * onCreate runs.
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

public class HandbookModelsFragment extends HandbookFragment {
    static final String TAG = "HandbookModelsFragment";

    public interface OnModelSelectedListener {
        void onModelSelected(String fragment, Map<String, String > valuesSelectedItem);
    }

    private OnModelSelectedListener mCallback;

    /**
     * The defaults "" and 0 stay when there are no arguments, which gives the filter "markId = 0".
     */
    protected String mMarkName = "";
    protected int mMarkId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The default values also cover a bundle that lacks one of the keys.
            mMarkName = getArguments().getString("markName", "");
            mMarkId = getArguments().getInt("markId", 0);
        }

        DLog.d(LOG_TAG, "mMarkName " + mMarkName);
        DLog.d(LOG_TAG, "mMarkId " + mMarkId);

        // The id is an integer, so it needs no quoting; mark 12 gives "markId = 12", which scopes
        // the count, the search and the cached rows. It must be built before super.onCreate. A
        // subclass that has already scoped it by the model too (frames, engines) keeps its own.
        if (WHERE_STATEMENT.isEmpty()) WHERE_STATEMENT = "markId = " + mMarkId;
        ORDER_BY_STATEMENT = createOrderStatement();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View inflatedLayout = super.onCreateView(inflater, container, savedInstanceState);

        mListView.addHeaderView(mHeaderView);

        return inflatedLayout;
    }

    @Override
    protected String createOrderStatement() {
        return "modelName ASC";
    }

    @Override
    protected String[] getFromColumns() { return new String[] {"modelName"}; }

    @Override
    protected int getCountRowsInDB() {
        // Example: for mark 12 the query is "SELECT COUNT (*) FROM models WHERE markId = 12", so
        // only that mark's models are counted.
        return mDBHelper.getCountRowsInDB(
                "SELECT COUNT (*) FROM models WHERE " + WHERE_STATEMENT, null);
    }

    @Override
    protected Uri getContentUri() {
        return ModelsProvider.MODEL_CONTENT_URI;
    }

    @Override
    protected String getParamsString() {
        // Uri.encode keeps the listed characters as they are and percent-encodes the rest, such as
        // spaces and non-ASCII letters. Example: "Land Rover" gives
        // "carparts/handbook?type=model&token=<token>&mark=Land%20Rover".
        String params = "/handbook?type=model&token=" + GPToken.getToken()
                + "&mark=" + Uri.encode(mMarkName, "@#&=*+-_.,:!?()/~'%");

        String urlString = "carparts";
        urlString = urlString + params;

        return urlString;
    }

    @Override
    protected String getHandbookName() {
        return "models";
    }

    @Override
    protected ContentValues createEntry(Object object) {
        ContentValues value = new ContentValues();
        // Each stored model is tagged with the current mark id, which is what lets the markId
        // filter find it again.
        value.put("markId", mMarkId);
        value.put("modelName", ((String) object));
        return value;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;

        Cursor cursor = (Cursor) listView.getItemAtPosition(position);

        if (cursor != null) {
            Map<String , String > modelMap = new HashMap<String, String>();

            // modelId comes from the local _id column, sent as decimal text.
            modelMap.put("modelId", Integer.toString(
                    cursor.getInt(cursor.getColumnIndex("_id"))));

            modelMap.put("modelName", cursor.getString(
                    cursor.getColumnIndex("modelName")));

            DLog.d(LOG_TAG, modelMap.toString());
            mCallback.onModelSelected(getTag(), modelMap);
        }
    }

    @Override
    protected String getHeaderTitle() {
        return getResources().getString(R.string.models_all);
    }

    @Override
    protected String getSelection(String searchTerm) {
        // Single quotes are doubled so the term stays inside the SQL literal
        String escapedTerm = searchTerm != null ? searchTerm.replace("'", "''") : null;
        // Example: mark 12 and term "co" give "markId = 12 AND modelName LIKE '%co%'".
        return WHERE_STATEMENT + " AND modelName LIKE '%" + escapedTerm + "%'";
    }

    @Override
    protected String getColumnName() {
        return "modelName";
    }

    @Override
    protected void onHeaderViewClick() {
        Map<String, String> modelMap = new HashMap<String, String>();

        // The header row means no particular model: id "0" and an empty name.
        modelMap.put("modelId", Integer.toString(0));
        modelMap.put("modelName", "");

        DLog.d(LOG_TAG, modelMap.toString());
        mCallback.onModelSelected(getTag(), modelMap);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host without the listener fails here at attach time rather than on the first tap.
            mCallback = (OnModelSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnModelSelectedListener");
        }
    }
}
