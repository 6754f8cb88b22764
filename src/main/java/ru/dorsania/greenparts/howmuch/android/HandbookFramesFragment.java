/*
 * Lists frame numbers for the mark and model given in the fragment arguments. They are stored
 * locally in the frames table through FramesProvider and downloaded when that table has no rows
 * for them. The class fills in the hooks HandbookFragment uses: filter, order, column, URI,
 * request parameters and the ContentValues built for each downloaded name. Selections go to the
 * hosting activity through OnFrameSelectedListener. HandbookEnginesFragment extends this class and
 * keeps its argument handling.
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

public class HandbookFramesFragment extends HandbookModelsFragment {

    @SuppressWarnings("unused")
    static final String TAG = HandbookFramesFragment.class.getSimpleName();

    public interface OnFrameSelectedListener {
        void onFrameSelected(String model, String frame);
    }

    // Activity который создал фрагмент должен имплементировать данный интерфейс
    private OnFrameSelectedListener mCallback;
    /**
     * The model name goes into the download request, while the model id goes into the SQL filter
     * and into each stored row.
     */
    protected String mModelName = "";
    protected int mModelId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Missing arguments leave the names empty and the ids 0, so the filter becomes "markId = 0
        // AND modelId = 0".
        if (getArguments() != null) {
            mMarkName = getArguments().getString("markName","");
            mMarkId = getArguments().getInt("markId",0);
            mModelName = getArguments().getString("modelName","");
            mModelId = getArguments().getInt("modelId",0);
        }

        // Set before super.onCreate because HandbookFragment.onCreate calls getCountRowsInDB,
        // which reads this filter. With markId 3 and modelId 7 it is "markId = 3 AND modelId = 7".
        WHERE_STATEMENT = "markId = " + mMarkId + " AND " +
                "modelId = " + mModelId;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected String createOrderStatement() {
        return "frameNumber ASC";
    }

    @Override
    protected String[] getFromColumns() {
        return new String[] {"frameNumber"};
    }

    @Override
    protected int getCountRowsInDB() {
        // HandbookFragment uses this count to decide whether a download is needed: 0 starts one.
        return mDBHelper.getCountRowsInDB("SELECT COUNT (*) FROM frames WHERE " + WHERE_STATEMENT, null);
    }

    @Override
    protected Uri getContentUri() {
        return FramesProvider.FRAME_CONTENT_URI;
    }

    @Override
    protected String getParamsString() {
        // The mark and model filter is percent-encoded except for the listed characters, so its &
        // and = separators stay intact. The token is added unencoded.
        String filterStringUri = "&mark="+mMarkName+"&model="+mModelName;
        String query =
                "/handbook?type=frame"+
                        "&token="+ GPToken.getToken()+
                        Uri.encode(filterStringUri,"@#&=*+-_.,:!?()/~'%");


        return "carparts" + query;
    }

    @Override
    protected String getHandbookName() {
        return "frames";
    }

    @Override
    protected String getSelection(String query) {
        // одинарные кавычки экранируются для SQL-литерала
        return WHERE_STATEMENT + " AND frameNumber LIKE '%" + query.replace("'", "''") + "%'";
    }

    @Override
    protected String getColumnName() {
        return "frameNumber";
    }

    @Override
    protected ContentValues createEntry(Object object) {
        // Each row stores the mark and model ids next to the name, which is what WHERE_STATEMENT
        // later matches.
        ContentValues value = new ContentValues();
        value.put("markId", mMarkId);
        value.put("modelId", mModelId);
        value.put("frameNumber", (String) object);
        return value;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        if (cursor != null) {
            // The frame number is read from the row the cursor is positioned at and sent with the
            // fragment's tag.
            String frame = cursor.getString(cursor.getColumnIndex("frameNumber"));
            DLog.d(LOG_TAG, frame);
            mCallback.onFrameSelected(getTag(), frame);
        }
    }

    @Override
    protected String getHeaderTitle() {
        return getResources().getString(R.string.frames_all);
    }

    @Override
    protected void onHeaderViewClick() {
        // A header click sends an empty frame string.
        String frame = "";
        DLog.d(LOG_TAG, frame);
        mCallback.onFrameSelected(getTag(),frame);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnFrameSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFrameSelectedListener");
        }
    }
}
