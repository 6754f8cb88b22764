/*
 * An abstract list fragment for BaseItem rows that reads its item type and source URL from the
 * fragment arguments and keeps the loaded items across recreation as a parcelable list. It builds
 * a ListView with the inherited progress footer and registers itself for scroll and click events.
 * It sets the action-bar title from the item type whenever the fragment is created or shown again.
 * On destroy it cancels any pending JSON request; when the view is destroyed it dismisses the
 * snackbar. Loading, clicks and back presses are left as empty hooks for subclasses.
 */
package ru.dorsania.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;

import java.util.ArrayList;

public abstract class BaseItemsListFragment extends BaseListFragment
        implements AdapterView.OnItemClickListener, OnBackPressedListener {

    //globals
    protected final String LOG_TAG = getClass().toString();

    /**
     * Not created here; a subclass must assign it before onCreateView, or the list is given a null
     * adapter and shows no rows.
     */
    protected BaseItemsListAdapter mAdapter;

    protected String mSearchURLString  = "?";

    protected ListView mListView;

    /**
     * The in-flight JSON request; it is cancelled in onDestroy so its callback does not act on a
     * destroyed fragment.
     */
    protected Future<JsonObject> mFutureJson;

    protected String mUrlString = "";

    /**
     * putParcelableArrayList in onSaveInstanceState needs BaseItem to be Parcelable.
     */
    protected ArrayList<BaseItem> mItemsList = new ArrayList<>();


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Showing a hidden fragment does not run onActivityCreated again, so the title is
        // reapplied here.
        if (!hidden) {
            // показан
            setTitle();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.d(LOG_TAG, "savedInstanceState == null " + Boolean.toString(savedInstanceState == null));

        if (getArguments() != null) {
            // setTitle switches on this value, and a switch on a null String throws
            // NullPointerException, so the "itemType" argument must be supplied.
            mItemType = getArguments().getString("itemType");
            mUrlString = getArguments().getString("urlString", "");
        }

        if (savedInstanceState != null) {
            // Replaces the empty initial list with the items saved in onSaveInstanceState, so a
            // recreated fragment keeps its rows.
            mItemsList = savedInstanceState.getParcelableArrayList("itemsList");
        }

        float density = getActivity().getResources().getDisplayMetrics().density;
        DLog.d(LOG_TAG, "density " + Float.toString(density));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // отменяем задачу по загрузке данных при уничтожении фрагмента
        if (mFutureJson != null) {
            // Cancelling stops the pending request from delivering a result to this destroyed
            // fragment.
            mFutureJson.cancel();
        }

        if (this.getFragmentManager().getFragments() != null) {
            DLog.d(LOG_TAG, "fm.getFragments().toString() " + this.getFragmentManager().getFragments().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        DLog.d(LOG_TAG, "savedInstanceState == null " + Boolean.toString(savedInstanceState == null));

        View view = inflater.inflate(getRootViewResource(), container, false);

        // Set the adapter
        mListView = (ListView) view.findViewById(android.R.id.list);

        // The footer is added before setAdapter, which older Android versions require.
        // setOnScrollListener(this) compiles only because this type implements
        // AbsListView.OnScrollListener through its superclass.
        mListView.addFooterView(mProgressView);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);

        if (savedInstanceState != null) {
            DLog.d(LOG_TAG, "savedInstanceState.size() " + Integer.toString(savedInstanceState.size()));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses this fragment's snackbar so it does not outlive the view it belongs to.
        hideSnackBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate under the same "itemsList" key.
        outState.putParcelableArrayList("itemsList", mItemsList);
    }

    public BaseItemsListAdapter getAdapter() {
        return mAdapter;
    }

    public ArrayList<BaseItem> getItemsList() {
        return mItemsList;
    }

    public ListView getListView() {
        return mListView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void setTitle() {
        DLog.d(LOG_TAG, "setTitle()");
        String title = "";
        // Maps each known item type to its own section title, for example "tires/car" to the
        // passenger tires and wheels title; any other value leaves the title empty.
        switch (mItemType) {
            case "carparts":
                title = "Автозапчасти";
                break;
            case "waterparts":
                title = "Запчасти для водной техники";
                break;
            case "motoparts":
                title = "Мотозапчасти";
                break;
            case "powerparts":
                title = "Запчасти для спецтехники";
                break;
            case "tires/car":
                title = "Легковые шины и диски";
                break;
            case "tires/power":
                title = "Грузовые шины и диски";
                break;
        }

        // A missing support action bar throws NullPointerException here; it is caught and printed,
        // so the title stays unchanged.
        try {
            ((AppCompatActivity) getActivity())
                    .getSupportActionBar()
                    .setTitle(title);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void resetListView() {
        super.resetListView();
        // Clears the backing list after the superclass reset so no old items stay behind to be
        // saved or shown.
        mItemsList.clear();
    }

    @Override
    public void onBackPressed() {

    }

    protected  abstract int getRootViewResource();

    @Override
    protected void startDownload() {
    }

}
