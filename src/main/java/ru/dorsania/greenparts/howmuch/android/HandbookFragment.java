/*
 * Base for handbook list fragments. It shows rows from a subclass's content URI through the
 * inherited cursor adapter and loader. It downloads the handbook from the server when the local
 * count is zero, and offers a search box in the options menu. The download pages through JSON
 * replies, collecting names in mItemsList until the page counter passes the reported page count.
 * It then converts them with createEntry and writes them all in one bulkInsert. Subclasses supply
 * the table-specific pieces: count, URI, request parameters, JSON key, selection, column, header
 * title and header action.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Map;
import java.util.Set;

import ru.dorsania.common.BaseHandbookFragment;
import ru.dorsania.common.CustomHandler;
import ru.dorsania.common.DLog;
import ru.dorsania.common.FilterCursorWrapper.FilterCursorWrapper;
import ru.dorsania.common.GPToken;

public abstract class HandbookFragment extends BaseHandbookFragment
        implements View.OnClickListener{

    /**
     * Inflated in onCreate without a parent and titled with getHeaderTitle. Its clicks arrive in
     * onClick because this fragment is its listener.
     */
    protected LinearLayout mHeaderView;

    private Cursor mSearchCursor; // the cursor of the last search, closed by the next one

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mDBHelper = DBHelper.getInstance(getContext());
        LayoutInflater lInflater = (LayoutInflater) getActivity().getLayoutInflater();
        mHeaderView = (LinearLayout) lInflater.inflate(R.layout.header_handbook, null);
        TextView headerViewText = (TextView) mHeaderView.findViewById(R.id.headerTextView);
        headerViewText.setText(getHeaderTitle());
        mHeaderView.setOnClickListener(this);

        // initialize creates a loader if the ID is not being used,
        // and reuses the existing loader if the ID is being used
        getLoaderManager().initLoader(0, null, this);

        // A download starts only when the subclass's count for its filter is 0. Otherwise the
        // stored rows are used without contacting the server.
        int count = getCountRowsInDB();
        DLog.d(LOG_TAG, "count = " + Integer.toString(count));
        if (count == 0) {
            startDownload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The footer is added before setAdapter, which ListView on older Android versions
        // requires.
        mListView.addFooterView(mProgressView);
        mListView.setAdapter(mSimpleCursorAdapter);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search_reload, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = new SearchView(getContext());
        final MenuItem reloadItem = menu.findItem(R.id.action_reload);
        searchView.setQueryHint("Поиск");
        MenuItemCompat.setActionView(searchMenuItem, searchView);

        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        DLog.d(LOG_TAG, "onMenuItemActionExpand");
                        // The reload item is hidden while the search field is open and shown again
                        // when it closes.
                        reloadItem.setVisible(false);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        DLog.d(LOG_TAG, "onMenuItemActionCollapse");
                        reloadItem.setVisible(true);
                        return true;
                    }
                });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                DLog.d(LOG_TAG,"onQueryTextSubmit");
                DLog.d(LOG_TAG, "query " + query);
                // Returning false leaves submit to the SearchView's default handling; filtering
                // happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                DLog.d(LOG_TAG,"onQueryTextChange");
                DLog.d(LOG_TAG, "newText " + newText);
                // Filtering starts at two characters: "a" changes nothing, while "ab" filters.
                // Clearing the text runs showResults with "". On API 21 and above that gives LIKE
                // '%%', which matches every non-null value.
                if (newText.length() >= 2 || newText.isEmpty()) {
                    showResults(newText);
                }
                return true;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Leaving the search field collapses it and clears its text.
                    searchMenuItem.collapseActionView();
                    searchView.setQuery("", false);
                }
            }
        });
    }

    private void showResults(String query){

        // Skipped when the fragment is not attached, because the content resolver comes from the
        // activity.
        if (getActivity() != null) {
            // Below API 21, the unfiltered rows for WHERE_STATEMENT are queried again and wrapped
            // in FilterCursorWrapper. The wrapper gets the query and the index of getColumnName in
            // the adapter's current cursor. From API 21 on, the match is done in SQL through
            // getSelection.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Cursor c = (Cursor) mSimpleCursorAdapter.getCursor();
                mSimpleCursorAdapter.swapCursor(new FilterCursorWrapper(
                        getActivity().getContentResolver().
                                query(getContentUri(),
                                        null,
                                        WHERE_STATEMENT,
                                        null,
                                        ORDER_BY_STATEMENT),
                        query, c.getColumnIndex(getColumnName())));
            } else
            {
                String selection = getSelection(query);
                DLog.d(LOG_TAG, selection);

                mSimpleCursorAdapter.swapCursor(getActivity().getContentResolver().
                        query(getContentUri(),
                                null,
                                selection,
                                null,
                                ORDER_BY_STATEMENT));
            }
            // The last search's cursor is closed once replaced; the loader closes its own.
            if (mSearchCursor != null) mSearchCursor.close();
            // The new search cursor is remembered so the next search can close it.
            mSearchCursor = mSimpleCursorAdapter.getCursor();
        }
    }

    /**
     * Each subclass returns its ORDER BY clause, for example "frameNumber ASC".
     */
    protected abstract String createOrderStatement();

    @Override
    protected void populateItemsList(JsonArray json) {
        // Each page's names are appended, so mItemsList grows across pages until resetListView
        // clears it.
        for (int i=0;i<json.size();i++) {
            String name = json.get(i).getAsString();
            mItemsList.add(name);
        }
    }


    @Override
    protected void handleError(Exception e) {
        // Shows the error briefly as a toast. The download callback hides the progress view before
        // calling this.
        Toast.makeText(getActivity(), getErrorString(e, null), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void startDownload() {
        DLog.d(LOG_TAG, "startDownload");
        showProgressView();
        String params = getParamsString();
        DLog.d(LOG_TAG, "params "+params);
        // The request path is a fixed base followed by the subclass's parameters, for example
        // carparts/handbook?type=frame&token=... with the mark and model filter.
        String url = "http://api.parts-catalog.example/v0/" + params;
        DLog.d(LOG_TAG, "url "+url);


        // The future is kept in mFutureJson. Its callback handles the error case, service codes
        // and data pages.
        mFutureJson = Ion.with(this)
                .load(url)
                .asJsonObject();

        mFutureJson.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                    DLog.d(LOG_TAG, e.toString());
                    e.printStackTrace();
                    hideProgressView();
                    handleError(e);
                } else if (result != null) {
                    DLog.d(LOG_TAG, result.toString());
                    // A code member marks a service reply rather than data. Only 401 leads to a
                    // retry; any other code just hides the progress view.
                    if (result.get("code") != null)
                    {
                        // toString gives the element's JSON text, so the number 401 matches. A
                        // string "401" would print with its quotes and fall to the other branch.
                        if (result.get("code").toString().equals("401")) // заканчивается срок активности токена!
                        {
                            DLog.d(LOG_TAG, "code 401");
                            // On 401 a new token is requested, and startDownload runs again with
                            // the same page counter. The progress view stays shown meanwhile, and
                            // is hidden if the renewal fails.
                            GPToken.receiveTokenByUUID(new CustomHandler() {
                                @Override
                                public void onCompleted(Boolean isSuccess) {
                                    if (isSuccess){
                                        startDownload();
                                        DLog.d(LOG_TAG, GPToken.getToken());
                                    } else {
                                        hideProgressView();
                                    }
                                }
                            });
                        } else
                        {
                            hideProgressView();
                        }
                    } else
                    {
                        // The data array sits under the subclass's handbook key, for example
                        // frames. Without it, the progress view is hidden and nothing is stored.
                        JsonArray json = result.getAsJsonArray(getHandbookName());
                        if (json != null) {
                            Set<Map.Entry<String, JsonElement>> set = result.entrySet();
                            for (Map.Entry<String, JsonElement> entry: set) {
                                DLog.d(LOG_TAG, "entry.getKey() "+ entry.getKey());
                            }
                            // count and pages are optional. When they are absent, the values from
                            // an earlier page or the defaults stay.
                            if (result.has("count")) {
                                mTotalItemsCount = result.getAsJsonPrimitive("count").getAsInt();
                            }
                            if (result.has("pages")) {
                                mLimitPages = result.getAsJsonPrimitive("pages").getAsInt();
                            }

                            // The counter is raised before the comparison. With pages = 3, a reply
                            // received while mPage is 3 raises it to 4, which exceeds 3, so the
                            // collected names are stored. While mPage starts below 3,
                            // fetchNextPage is called instead.
                            mPage++;

                            DLog.d(LOG_TAG, "mTotalItemsCount "+Integer.toString(mTotalItemsCount));
                            DLog.d(LOG_TAG, "mLimitPages "+Integer.toString(mLimitPages));
                            DLog.d(LOG_TAG, "mPage "+Integer.toString(mPage));

                            populateItemsList(json);
                            DLog.d(LOG_TAG, mItemsList.toString());

                            if (mPage <= mLimitPages) {
                                fetchNextPage();
                            } else // next page > total pages
                            {
                                // One ContentValues per collected name, built by the subclass's
                                // createEntry, so every page reaches the provider in one
                                // bulkInsert call.
                                ContentValues[] values = new ContentValues[mItemsList.size()];
                                int i=0;
                                for (Object object: mItemsList) {
                                    ContentValues value = createEntry(object);
                                    values[i++] = value;
                                }

                                getActivity().getContentResolver()
                                        .bulkInsert(getContentUri(), values);

                                hideProgressView();
                            }
                        }
                        else {
                            hideProgressView();
                        }
                    }

                }
            }
        });
    }

    @Override
    protected void resetListView() {
        super.resetListView();

        // The collected names are cleared too, so a later download does not store earlier pages
        // again.
        mItemsList.clear();
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the view with id headerHandbook reach onHeaderViewClick.
        if (v.getId() == R.id.headerHandbook)
        {
            onHeaderViewClick();
        }
    }

    @Override
    protected int getLayoutItemList() {
        return R.layout.list_item_1;
    }

    /**
     * Subclasses report the header selection; the subclasses here pass an empty string to their
     * listener.
     */
    protected abstract void onHeaderViewClick();
}
