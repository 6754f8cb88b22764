/*
 * Shows the engines handbook for one mark and model by reusing HandbookFramesFragment. That
 * includes its argument handling and the markId/modelId filter built in its onCreate. The column,
 * table, content URI, download parameters and stored entry are replaced with engine ones. A tapped
 * row or the header is reported to the hosting activity through OnEngineSelectedListener.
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

import ru.dorsania.common.DLog;
import ru.dorsania.common.GPToken;

public class HandbookEnginesFragment extends HandbookFramesFragment {

    @SuppressWarnings("unused")
    static final String TAG = HandbookEnginesFragment.class.getSimpleName();

    public interface OnEngineSelectedListener {
        void onEngineSelected(String frame, String engine);
    }

    // Activity который создал фрагмент должен имплементировать данный интерфейс
    private OnEngineSelectedListener mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String createOrderStatement() {
        return "engineNumber ASC";
    }

    @Override
    protected String[] getFromColumns() {
        return new String[] {"engineNumber"};
    }

    @Override
    protected int getCountRowsInDB() {
        // Counts rows of engines, not frames, under the inherited mark and model filter. A count
        // of 0 makes HandbookFragment start a download.
        return mDBHelper.getCountRowsInDB("SELECT COUNT (*) FROM engines WHERE " + WHERE_STATEMENT, null);
    }

    @Override
    protected Uri getContentUri() {
        return EnginesProvider.ENGINE_CONTENT_URI;
    }

    @Override
    protected String getParamsString() {
        // The names are appended raw, then Uri.encode keeps the listed characters, including & and
        // =. So the parameter separators survive, while a space, as in "Land Cruiser", becomes
        // %20. The token is added unencoded.
        String filterStringUri = "&mark="+mMarkName+"&model="+mModelName;
        String query =
                "/handbook?type=engine"+
                        "&token="+ GPToken.getToken()+
                        Uri.encode(filterStringUri,"@#&=*+-_.,:!?()/~'%");

        return "carparts" + query;
    }

    @Override
    protected String getHandbookName() {
        return "engines";
    }

    @Override
    protected String getSelection(String query) {
        // одинарные кавычки экранируются для SQL-литерала
        return WHERE_STATEMENT + " AND engineNumber LIKE '%" + query.replace("'", "''") + "%'";
    }

    @Override
    protected String getColumnName() {
        return "engineNumber";
    }

    @Override
    protected ContentValues createEntry(Object object) {
        ContentValues value = new ContentValues();
        value.put("markId", mMarkId);
        value.put("modelId", mModelId);
        // The cast relies on mItemsList holding the strings that populateItemsList read from the
        // JSON array.
        value.put("engineNumber", (String) object);
        return value;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;
        // getItemAtPosition returns the adapter's cursor moved to the tapped row. The fragment's
        // tag is passed as the first argument.
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        if (cursor != null) {
            String engine = cursor.getString(cursor.getColumnIndex("engineNumber"));
            DLog.d(LOG_TAG, engine);
            mCallback.onEngineSelected(getTag(), engine);
        }
    }

    @Override
    protected String getHeaderTitle() {
        return getResources().getString(R.string.engines_all);
    }

    @Override
    protected void onHeaderViewClick() {
        // A header click reports an empty string instead of an engine number.
        String engine = "";
        DLog.d(LOG_TAG, engine);
        mCallback.onEngineSelected(getTag(),engine);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The listener is taken here, so onItemClick and onHeaderViewClick rely on the
            // fragment having been attached first.
            mCallback = (OnEngineSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnEngineSelectedListener");
        }
    }
}
