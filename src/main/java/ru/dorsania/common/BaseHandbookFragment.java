/*
 * An abstract list fragment that shows rows from a content provider through a SimpleCursorAdapter,
 * which a CursorLoader feeds. Subclasses supply the row layout, the column-to-view mapping, the
 * content URI and the filter and sort strings. The reload menu action deletes the rows matching
 * WHERE_STATEMENT, resets the list and calls startDownload to fetch fresh data. The loader
 * callbacks only swap cursors into the adapter, so the list shows whatever the provider returns
 * for the same filter.
 */
package ru.dorsania.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;

import java.util.ArrayList;

public abstract class BaseHandbookFragment extends BaseListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener  {

    //globals
    protected ListView mListView;

    /**
     * Created with no cursor; rows appear only after onLoadFinished swaps one in.
     */
    protected SimpleCursorAdapter mSimpleCursorAdapter;
    protected ArrayList<Object> mItemsList = new ArrayList<>();

    protected DBHelper mDBHelper;

    /**
     * The reload delete and the CursorLoader query both use this selection, so the rows that are
     * cleared are the same rows that are displayed.
     */
    protected String WHERE_STATEMENT = "";
    /**
     * Passed to the CursorLoader as its sort order.
     */
    protected String ORDER_BY_STATEMENT = "";

    /**
     * Handle for an asynchronous JSON request.
     */
    protected Future<JsonObject> mFutureJson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The abstract getters run inside super.onCreate of the subclass chain, so they must not
        // depend on state a subclass sets later in its own onCreate. Passing 0 as the flags means
        // the adapter does not watch the cursor itself; new data arrives through the loader.
        mSimpleCursorAdapter = new SimpleCursorAdapter(
                getContext(),
                getLayoutItemList(),
                null,
                getFromColumns(),
                getToViews(),
                0
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout must contain a ListView with the id android.R.id.list, or the cast and the
        // listener call fail.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        return view;
    }

    /**
     * Default mapping to a single view: the adapter binds column i of getFromColumns() to view i
     * of this array, so subclasses using the default should return one column.
     */
    protected int[] getToViews() {
        //Отображаемые поля
        return new int[]{R.id.text1};
    }

    protected abstract int getLayoutItemList();
    protected abstract String[] getFromColumns();
    protected abstract ContentValues createEntry(Object item);
    protected abstract void populateItemsList(JsonArray json);
    protected abstract String getColumnName();
    protected abstract Uri getContentUri();
    protected abstract String getSelection(String where_statement);
    protected abstract int getCountRowsInDB();
    protected abstract String getParamsString();
    protected abstract String getHeaderTitle();
    protected abstract String getHandbookName();
    protected abstract void handleError(Exception ex);

    @Override
    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_reload) {
            // Clears the cached rows first, so the following download starts from an empty table
            // for this selection.
            int count_deleted = getActivity().getContentResolver().delete(getContentUri(), WHERE_STATEMENT, null);
            DLog.d(LOG_TAG, "count_deleted = " + count_deleted);
            resetListView();
            DLog.d(LOG_TAG, "mItemsList.size() " + mItemsList.size());
            startDownload();
        }

        // Always defers to super, even after handling reload.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection asks for all columns, and null selection arguments mean
        // WHERE_STATEMENT must be complete literal SQL with no placeholders.
        return new CursorLoader(getActivity(), getContentUri(), null, WHERE_STATEMENT, null, ORDER_BY_STATEMENT);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        DLog.d(LOG_TAG, "onLoadFinished");
        // swapCursor does not close the old cursor, because the loader owns and closes the cursors
        // it delivers.
        mSimpleCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        DLog.d(LOG_TAG, "onLoaderReset");
        // Drops the adapter's reference before the loader closes the cursor.
        mSimpleCursorAdapter.swapCursor(null);
    }

}
