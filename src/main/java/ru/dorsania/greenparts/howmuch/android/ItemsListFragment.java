/*
 * Shows a paged list of parts for one price hash and lets the user sort it by price, ascending or
 * descending. onCreate reads the hash from the arguments, builds the adapter over mItemsList and,
 * on a fresh start, calls startDownload. The spinner set up in onCreateView reports to
 * onItemSelected, which clears the list and downloads again when the order changes. startDownload
 * builds the request from the shared paging fields, then fills mItemsList and advances mPage. A
 * 401 or 403 reply goes through sign-in or token renewal before the same page is asked for again,
 * and tapping a row opens ItemDetailFragment.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Map;

import ru.dorsania.common.BaseItem;
import ru.dorsania.common.BaseItemsListFragment;
import ru.dorsania.common.CustomHandler;
import ru.dorsania.common.DLog;
import ru.dorsania.common.GPToken;
import ru.dorsania.common.GPUser;
import ru.dorsania.common.ItemFactory;
import ru.dorsania.common.SpinnerAdapter;

public class ItemsListFragment extends BaseItemsListFragment implements AdapterView.OnItemSelectedListener {

    final static String TAG = "ItemsListFragment";

    protected ViewGroup mHeaderView;
    protected View _rootView;

    /**
     * Price hash from the arguments, placed in the request path right after the item type; it
     * stays empty when there are no arguments.
     */
    private String mHash = "";
    private String mDescription = "";

    private Spinner mPriceOrderSpinner;
    /**
     * Sort direction sent as the order query parameter; only "asc" and "desc" are ever assigned,
     * matching spinner positions 0 and 1.
     */
    private String mPriceOrder = "asc";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DLog.d(LOG_TAG, "getArguments() != null " + Boolean.toString(getArguments() != null));
        DLog.d(LOG_TAG, "savedInstanceState != null " + Boolean.toString(savedInstanceState != null));

        //Вытаскиваем из аргументов хеш цены и отпарвляемся на сервер для скачивания данных
        if (getArguments() != null) {
            mHash = getArguments().getString("hash", "");
            mDescription = getArguments().getString("description", "");
        }
        // The adapter is built over mItemsList, the same list startDownload appends to, before any
        // download starts.
        mAdapter = new ItemsListAdapter(getActivity(), mItemsList, mItemType);

        // Only a fresh creation downloads; when the fragment is recreated with saved state, no
        // request is started here.
        if (savedInstanceState == null) {
            startDownload();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        DLog.d(LOG_TAG, "getArguments() != null " + Boolean.toString(getArguments() != null));
        DLog.d(LOG_TAG, "savedInstanceState != null " + Boolean.toString(savedInstanceState != null));
        DLog.d(LOG_TAG, "getArguments() " + getArguments());

        // The header and its spinner are looked up only when the base class returned a view.
        if (view != null) {
            // mHeaderView is the header container from the root layout, and the price order
            // spinner is found inside it.
            mHeaderView = (ViewGroup) view.findViewById(R.id.headerList);

            // настройка спинера
            initSpinner(mHeaderView, R.id.priceOrderSpinner);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("priceOrder", mPriceOrder);
    }

    @Override
    protected int getRootViewResource() {
        return R.layout.fragment_items_list;
    }

    @Override
    protected void showSnackBar(String message, @Nullable String actionTitle) {

        // The cast requires the host activity to be a TabActivity, or this logging line throws
        // before the snackbar is shown.
        DLog.d(LOG_TAG, "getBottomBarHeight() "+Integer.toString(((TabActivity)getActivity()).getBottomBarHeight()));
        super.showSnackBar(message, actionTitle);

    }

    /**
     * Only priceOrderSpinner is known: it gets its labels from price_order_array and this fragment
     * as selection listener. Any other id leaves spinner null, so nothing is set up.
     */
    protected void initSpinner(View rootView, int id) {
        Spinner spinner = null;
        SpinnerAdapter arrayAdapter = null;
        switch (id) {
            case R.id.priceOrderSpinner:
                spinner = (Spinner) rootView.findViewById(R.id.priceOrderSpinner);
                mPriceOrderSpinner = spinner;
                arrayAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item_without_border,
                        getResources().getStringArray(R.array.price_order_array));
                spinner.setAdapter(arrayAdapter);
                break;
            default:
                break;
        }
        if (spinner != null) {
            if (arrayAdapter != null) {
                arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            }
            spinner.setOnItemSelectedListener(this);
            DLog.d(LOG_TAG, Boolean.toString(spinner.isSelected()));
            DLog.d(LOG_TAG, Integer.toString(spinner.getSelectedItemPosition()));
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        DLog.d(LOG_TAG, "onItemSelected");
        DLog.d(LOG_TAG, parent.toString());
        DLog.d(LOG_TAG, Integer.toString(position));
        // Only priceOrderSpinner is handled, and only positions 0 and 1; other spinners and
        // positions are ignored.
        switch (parent.getId()) {
            case R.id.priceOrderSpinner:
                switch (position) {
                    case 0:
                        // A reload happens only when the order really changes, so a repeated
                        // report of the current selection keeps the list and page as they are. On
                        // a change the list is reset and the adapter notified before the new
                        // download starts.
                        if (!mPriceOrder.equals("asc")) {
                            mPriceOrder = "asc";
                            resetListView();
                            mAdapter.notifyDataSetChanged();
                            startDownload();
                        }
                        break;
                    case 1:
                        if (!mPriceOrder.equals("desc")) {
                            mPriceOrder = "desc";
                            resetListView();
                            mAdapter.notifyDataSetChanged();
                            startDownload();
                        }
                        break;
                }
                break;
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void setTitle() {
        DLog.d(LOG_TAG, "setTitle()");
        String title = "Как считали";
        // A missing activity or action bar ends in the caught NullPointerException, which is only
        // printed, leaving the title unchanged.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends "parts" to mItemType for the four base types car, moto, power and water; any other
     * value, or null, is left as it is.
     */
    private void configureItemType(){
        if(mItemType != null){
            switch (mItemType) {
                case "car":
                case "moto":
                case "power":
                case "water":
                    mItemType += "parts";
                    break;
            }
        }
    }

    @Override
    protected void startDownload() {

        // The progress view stays up until a callback path hides it or starts another download.
        showProgressView();

        DLog.d(LOG_TAG, "startDownload");
        // Query string for the request: mPage is advanced after each non-empty page, the page size
        // is fixed at 20, and the current token and order are added. For page 2 in descending
        // order it ends "page=2&limit=20&width=240&token=…&order=desc".
        String params = mSearchURLString
                + "page=" + mPage
                + "&limit=20"
                + "&width=240"
                + "&token=" + GPToken.getToken()
                + "&order=" + mPriceOrder;
        DLog.d(LOG_TAG, "params " + params);

        // The path joins the item type and hash, then mUrlString and the query; mSearchURLString
        // and mUrlString are used as they stand, with no separator added.
        String url = ("https://api.catalog.example/v0/services/howmuch/"
                + mItemType + "/"
                + mHash + mUrlString
                + params);
        DLog.d(LOG_TAG, "url " + url);

        // isLoading stays true until the callback runs, whatever the outcome.
        isLoading = true;

        mFutureJson = Ion.with(this)
                .load(url)
                .asJsonObject();

        mFutureJson.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                isLoading = false;
                // An error hides the progress view and offers a retry snackbar; result is then
                // checked on its own below.
                if (e != null) {
                    e.printStackTrace();
                    DLog.d(LOG_TAG, e.toString());
                    DLog.d(LOG_TAG, e.getClass().getSimpleName());
                    hideProgressView();
                    showSnackBar(getErrorString(e, null), "Повторить");
                }
                if (result != null) {
                    DLog.d(LOG_TAG, "result = " + result.toString());
                    if (result.get("code") != null) {
                        // code is read with toString, so it equals "401" only for a numeric JSON
                        // value; a JSON string would keep its quotes and fall through to the toast
                        // branch.
                        String code = result.get("code").toString();
                        if (code.equals("401")) {
                            DLog.d(LOG_TAG, "code 401");
                            // A signed-in user with a non-empty mUrlString is asked to sign in
                            // again. Anyone else gets a new token by device UUID, and the progress
                            // view stays up until the retry. In both cases a successful handler
                            // repeats the same page; a failed renewal offers a retry.
                            if (GPUser.getInstance().isAuthorized()
                                    && mUrlString.length() > 0) {
                                hideProgressView();
                                ((TabActivity) getActivity()).showSignInDialog(getResources().getString(R.string.title_token_expired),
                                        new CustomHandler() {
                                            @Override
                                            public void onCompleted(Boolean isSuccess) {
                                                if (isSuccess) {
                                                    startDownload();
                                                    DLog.d(LOG_TAG, GPToken.getToken());
                                                }
                                            }
                                        });

                            } else {
                                GPToken.receiveTokenByUUID(
                                        new CustomHandler() {
                                            @Override
                                            public void onCompleted(Boolean isSuccess) {
                                                if (isSuccess) {
                                                    startDownload();
                                                    DLog.d(LOG_TAG, GPToken.getToken());
                                                } else {
                                                    hideProgressView();
                                                    showSnackBar(getErrorString(null, null), "Повторить");
                                                }
                                            }
                                        });
                            }
                        } else if(code.equals("403")){
                            // On 403 the progress view is hidden at once; only a signed-in user
                            // with a non-empty mUrlString gets the sign-in dialog, and otherwise
                            // nothing more happens.
                            hideProgressView();
                            if (GPUser.getInstance().isAuthorized()
                                    && mUrlString.length() > 0) {
                                ((TabActivity) getActivity()).showSignInDialog(getResources().getString(R.string.title_token_expired),
                                        new CustomHandler() {
                                            @Override
                                            public void onCompleted(Boolean isSuccess) {
                                                if (isSuccess) {
                                                    startDownload();
                                                    DLog.d(LOG_TAG, GPToken.getToken());
                                                }
                                            }
                                        });
                            }
                        }else {
                            // Any other code shows the raw JSON reply as a short toast.
                            Toast.makeText(getActivity(), result.toString(), Toast.LENGTH_SHORT).show();
                            hideProgressView();
                        }
                    } else {
                        for (Map.Entry<String, JsonElement> entry : result.entrySet()) {
                            DLog.d(LOG_TAG, entry.getKey());
                            DLog.d(LOG_TAG, entry.getValue().toString());
                        }

                        // A reply without code must carry count and pages as primitives; they fill
                        // the base class's paging fields.
                        mTotalItemsCount = result.getAsJsonPrimitive("count").getAsInt();
                        mLimitPages = result.getAsJsonPrimitive("pages").getAsInt();

                        // A zero count switches the adapter to its not-found state and leaves
                        // mPage unchanged.
                        if (mTotalItemsCount == 0) {
                            mAdapter.setIsNotFound(true);
                            mAdapter.notifyDataSetChanged();
                            hideProgressView();

                        } else {
                            // mPage moves on before the items are parsed, so the next
                            // startDownload asks for the following page, mPage + 1.
                            mPage++;

                            String key = "parts";

                            JsonArray jsonArray = result.getAsJsonArray(key);
                            // Only object elements of the parts array become items. Other elements
                            // are skipped, and an element the factory rejects is printed and
                            // dropped without stopping the rest.
                            for (JsonElement jsonElement : jsonArray) {
                                if (jsonElement.isJsonObject()) {
                                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                                    DLog.d(LOG_TAG, jsonObject.toString());

                                    BaseItem mItem = null;
                                    try {
                                        // The factory type is mItemType with "parts" appended,
                                        // e.g. "car" becomes "carparts".
                                        mItem = ItemFactory.build(
                                                mItemType+"parts",
                                                jsonObject, true);
                                        mItemsList.add(mItem);
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                    }

                                }
                            }
                            mAdapter.notifyDataSetChanged();
                            hideProgressView();
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ListView listView = (ListView) parent;

        // Получаем выбранный объект
        BaseItem item = (BaseItem) listView.getItemAtPosition(position);
        // A null item at the tapped position opens nothing.
        if (item != null) {

            Fragment fragment = new ItemDetailFragment();

            // The detail fragment gets the item id and the same "parts" type used to build the
            // item.
            Bundle args = new Bundle();
            args.putLong("id", item.getId());
            args.putString("itemType", mItemType + "parts");
            fragment.setArguments(args);

            DLog.d(LOG_TAG, "fragment.getTag() " + fragment.getTag());
            DLog.d(LOG_TAG, "mListView.getSelectedItemPosition() " + Integer.toString(mListView.getSelectedItemPosition()));
            DLog.d(LOG_TAG, "position " + Integer.toString(position));

            FragmentManager fragmentManager = getFragmentManager();
            // The detail replaces this fragment in fragmentContainer and is added to the back
            // stack, so Back returns to this list.
            fragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, fragment, "ItemDetailFragment")
                    .addToBackStack("ItemDetailFragment")
                    .commit();

        }


    }


}
