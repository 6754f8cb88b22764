/*
 * Shows a price estimate, minimum, average and maximum price with a parts count, for one set of
 * filter values. onCreate takes the filter values from the arguments, or from a stored "pricing"
 * row for a history entry, and may start the POST request; onCreateView builds the views once and
 * shows a stored row named by pricingItemId. The request callback fills the error panel, opens a
 * sign-in dialog that repeats the request on success, or stores the result through PricingProvider
 * and writes its id, hash and description back to the arguments, which carry the result across
 * recreation of the screen.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.Map;

import ru.dorsania.common.BaseFragment;
import ru.dorsania.common.CustomHandler;
import ru.dorsania.common.DLog;
import ru.dorsania.common.GPToken;
import ru.dorsania.common.GPUser;
import ru.dorsania.common.Utilities;

public class PricingFragment extends BaseFragment {

    static final String TAG = "PricingFragment";

    /**
     * Set true just before the request is sent and false at the start of its callback, whatever
     * the outcome.
     */
    protected boolean isLoading = false; // флаг загрузки

    private View mRootView;

    private ViewGroup mRootLayout, mErrorLayout; // корневые

    private TextView mErrorTextView;
    private Button mErrorButton;

    /**
     * Holds the latest request so onDestroy can cancel it; each startDownload replaces it.
     */
    private Future<Response<JsonObject>> mFutureJson;

    // Database
    private DBHelper mDBHelper;
    // use item data
    private String mHash = "";
    private String mDescription = "";
    private String mMinPrice = "";
    private String mMaxPrice = "";
    private String mAvgPrice = "";
    // user set data
    private String mType = "";
    private String mMark = "";
    private String mModel = "";
    private String mFrame = "";
    private String mEngine = "";
    private String mCondition = "";
    private String mOriginal = "";
    private String mTown = "";


    private TextView mDescriptionTextView; // Описание

    private TextView mMinPriceTextView; // минимальная цена

    private TextView mMaxPriceTextView; // максимальная цена

    private TextView mAvgPriceTextView; // средняя цена

    private TextView mInfoTextView; // Информация по запчастям


    /**
     * Creates the fragment without arguments, so onCreate leaves every field at its empty default.
     */
    public static PricingFragment newInstance() {
        PricingFragment fragment = new PricingFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        // Runs on each resume, so the up button and the titles come back when the screen returns
        // from the back stack.
        super.onResume();

        // Show home button(up button) on actionbar
        if (getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ((TabActivity)getActivity()).setActionBarTitle("Средняя цена");
        ((TabActivity)getActivity()).setActionBarSubtitle("По данным из Вашего фильтра");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Also used directly, without a provider, to read stored rows here and in onCreateView.
        mDBHelper = DBHelper.getInstance(getContext());

        Boolean fromHistory = false;
        if (savedInstanceState != null) {
            DLog.d(LOG_TAG, "savedInstanceState " + savedInstanceState.toString());
        }

        if (getArguments() != null) {
            DLog.d(LOG_TAG, "getArguments() " + getArguments().toString());
            mItemType = getArguments().getString("itemType");
            mHash = getArguments().getString("hash");
            mDescription = getArguments().getString("description");
            // Picks the source of the filter values: the arguments themselves, or the stored
            // pricing row named by pricingItemId.
            fromHistory = getArguments().getBoolean("fromHistory", false);
            if(!fromHistory){
                mType = getArguments().getString("type");
                mMark = getArguments().getString("mark");
                mModel = getArguments().getString("model");
                mFrame = getArguments().getString("frame");
                mEngine = getArguments().getString("engine");
                mCondition = getArguments().getString("condition");
                mOriginal = getArguments().getString("original");
                mTown = getArguments().getString("town");
            } else {
                Long itemId = getArguments().getLong("pricingItemId");
                // The id is written into the selection as a number; if no row matches, the filter
                // fields keep their empty defaults.
                Cursor cursor = mDBHelper.getDatabase().query("pricing", null, "_id = " + itemId, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    DLog.d(LOG_TAG, DatabaseUtils.dumpCursorToString(cursor));

                    mType = cursor.getString(cursor.getColumnIndex("type"));
                    mMark = cursor.getString(cursor.getColumnIndex("mark"));
                    mModel = cursor.getString(cursor.getColumnIndex("model"));
                    mFrame = cursor.getString(cursor.getColumnIndex("frame"));
                    mEngine = cursor.getString(cursor.getColumnIndex("engine"));
                    mCondition = cursor.getString(cursor.getColumnIndex("condition"));
                    mOriginal = cursor.getString(cursor.getColumnIndex("original"));
                    // getColumnIndex returns -1 for a column the table lacks; then mTown keeps its
                    // default instead of a lookup at -1.
                    if (cursor.getColumnIndex("townName") != -1){
                        mTown = cursor.getString(cursor.getColumnIndex("townName"));
                    }
                }
                if (cursor != null) cursor.close();
            }
        }
        // No automatic request on history entries, whose result is already stored. None either
        // when recreated after a result was stored (its id is in the arguments, and onCreateView
        // shows it), so rotation does not send a new request.
        if(!fromHistory && (savedInstanceState == null || getArguments().getLong("pricingItemId", 0) <= 0)){
            startDownload();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFutureJson != null) {
            mFutureJson.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // mRootView survives onDestroyView, so when the fragment returns from the back stack the
        // same view tree comes back with its listeners and shown values, and the setup below runs
        // only on the first call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_pricing, container, false);

            ((TabActivity) getActivity()).showBottomBar(false);

            mRootLayout = (ViewGroup) mRootView.findViewById(R.id.rootLayout);
            mErrorLayout = (ViewGroup) mRootView.findViewById(R.id.errorLayout);
            mErrorTextView = (TextView) mRootView.findViewById(R.id.errorTextView);
            mErrorButton = (Button) mRootView.findViewById(R.id.errorButton);
            mErrorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mErrorLayout.setVisibility(View.GONE);
                    startDownload();
                }
            });
            // Both panels stay hidden until a stored row, a response or an error makes one
            // visible; meanwhile only the activity's progress bar shows.
            mRootLayout.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.GONE);

            mDescriptionTextView = (TextView) mRootView.findViewById(R.id.descriptionTextView);
            mMinPriceTextView = (TextView) mRootView.findViewById(R.id.minPriceTextView);
            mMaxPriceTextView = (TextView) mRootView.findViewById(R.id.maxPriceTextView);
            mAvgPriceTextView = (TextView) mRootView.findViewById(R.id.avgPriceTextView);
            // Инфо о количестве запчастей и всё такое
            mInfoTextView = (TextView) mRootView.findViewById(R.id.infoTextView);

            // Button how calculate
            mRootView.findViewById(R.id.button_how_calculate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Replace ItemsListFragment
                    ItemsListFragment fragment = new ItemsListFragment();
                    Bundle args = new Bundle();
                    args.putString("itemType", mItemType);
                    args.putString("hash", mHash);
                    args.putString("description", mDescription);
                    fragment.setArguments(args);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragmentContainer, fragment, "ItemsListFragment")
                            .addToBackStack("ItemsListFragment")
                            .commit();
                }
            });

            // Button recalculate
            mRootView.findViewById(R.id.button_recalculate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the current result and any error before repeating the request with the
                    // same filter values.
                    mRootLayout.setVisibility(View.GONE);
                    mErrorLayout.setVisibility(View.GONE);
                    startDownload();
                }
            });

            // Nonzero only once a result is stored: by the caller for a history entry, or by the
            // response callback, which writes the new row id into the arguments.
            Long pricingItemId = 0l;

            if (getArguments() != null) {
                DLog.d(LOG_TAG, "getArguments() " + getArguments().toString());
                pricingItemId = getArguments().getLong("pricingItemId", 0);
            }
            // A stored result is shown from the database without a request. If the row is gone,
            // pricingItem stays null, updateViews does nothing, and the panel shows with whatever
            // the layout holds.
            if ( pricingItemId > 0) {
                Cursor cursor = mDBHelper.getDatabase().query("pricing", null, "_id = " + pricingItemId, null, null, null, null);

                PricingItem pricingItem = null;
                if (cursor != null && cursor.moveToFirst()) {
                    DLog.d(LOG_TAG, DatabaseUtils.dumpCursorToString(cursor));
                    pricingItem = new PricingItem(cursor);
                }
                if (cursor != null) cursor.close();
                mRootLayout.setVisibility(View.VISIBLE);
                updateViews(pricingItem);
            }
        }
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // Only logs the parent the reused view is still attached to at this point.
        if(mRootView.getParent() != null)  {
            DLog.d(LOG_TAG, "mRootView.getParent() " + mRootView.getParent().toString());
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no items of its own; setHasOptionsMenu(true) in onCreate is what routes menu clicks
        // to onOptionsItemSelected.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reload acts like the recalculate button; the base class still decides the return value.
        if (item.getItemId() == R.id.action_reload) {
            mRootLayout.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.GONE);
            startDownload();
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateViews(PricingItem pricingItem){
        // Does nothing for a null item. Prices come formatted with currency from PricingItem; the
        // info line is HTML so the date and the parts count show in bold, e.g. a count of 15 ends
        // the text with "запчасти - 15.".
        if (pricingItem != null) {
            mDescriptionTextView.setText(pricingItem.getDescription());
            mMinPriceTextView.setText(pricingItem.getPriceMinWithCurrency());
            mAvgPriceTextView.setText(pricingItem.getPriceAvgWithCurrency());
            mMaxPriceTextView.setText(pricingItem.getPriceMaxWithCurrency());
            String sourceString = "Расчет составлен <b>" + Utilities.getDateOnly(pricingItem.getDate()) + "</b>, " + "по данным: запчасти - <b>" + pricingItem.getPartsCount() + ".</b>";
            // Html.fromHtml with a mode flag exists from API 24; older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mInfoTextView.setText(Html.fromHtml(sourceString, Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                mInfoTextView.setText(Html.fromHtml(sourceString));
            }
        }
    }

    @Override
    protected void startDownload() {
        ((TabActivity)getActivity()).showProgressBar();
        DLog.d(LOG_TAG, "startDownload");
        // The item type selects the endpoint and the token goes in the query string; the log
        // prints baseUrl, which holds no token.
        final String baseUrl = "https://api.shop.example/v0/services/howmuch/" + mItemType;
        final String url = baseUrl + "?token=" + GPToken.getToken() + "&client=android";
        DLog.d(LOG_TAG, "url " + baseUrl);
        DLog.d(LOG_TAG, "mType " + mType + " mMark " + mMark + " mModel " + mModel + " mFrame " + mFrame + " mEngine " + mEngine + " mCondition " + mCondition + " mOriginal " + mOriginal + " mTown " + mTown);

        Builders.Any.B req = Ion.with(this).load("POST", url);
        // Every filter value is sent as a form field, empty strings included.
        req.setBodyParameter("type", mType)
                .setBodyParameter("mark", mMark)
                .setBodyParameter("model", mModel)
                .setBodyParameter("frame", mFrame)
                .setBodyParameter("engine", mEngine)
                .setBodyParameter("condition", mCondition)
                .setBodyParameter("original", mOriginal)
                .setBodyParameter("town", mTown);

        isLoading = true;
        // The parsed JSON object is kept together with its headers, so the callback can read the
        // HTTP status code and message.
        mFutureJson = req.asJsonObject().withResponse();
        mFutureJson.setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> result) {
                isLoading = false;
                // e and result are handled independently: an exception fills the error panel, then
                // a non-null result is still examined.
                if (e != null){
                    e.printStackTrace();
                    DLog.d(LOG_TAG, e.toString());
                    DLog.d(LOG_TAG, e.getClass().getSimpleName());
                    ((TabActivity)getActivity()).hideProgressBar();

                    mErrorTextView.setText(getErrorString(e, null));
                    mErrorButton.setVisibility(View.VISIBLE);
                    mErrorLayout.setVisibility(View.VISIBLE);
                }
                if (result != null) {
                    DLog.d(LOG_TAG, "result.getResult() = " + result.getResult());
                    DLog.d(LOG_TAG, "result.getHeaders().code() = " + result.getHeaders().code());
                    DLog.d(LOG_TAG, "result.getHeaders().message() = " + result.getHeaders().message());
                    int statusCode = result.getHeaders().code();
                    String statusMessage = result.getHeaders().message();

                    // Getting result and parse now
                    JsonObject responseObject = result.getResult();
                    if (responseObject  != null) {
                        if (responseObject.get("code") != null) {
                            // JsonElement.toString gives JSON text, so a numeric code 401 matches
                            // "401" while a string code keeps its quotes and falls to the last
                            // branch, which shows the HTTP status message.
                            String code = responseObject.get("code").toString();

                            if (code.equals("401")){
                                DLog.d(LOG_TAG, "code 401");
                                //show sign in dialog and repeat request after sign in
                                if (GPUser.getInstance().isAuthorized()) {
                                    ((TabActivity)getActivity()).hideProgressBar();
                                    ((TabActivity)getActivity()).showSignInDialog(getResources().getString(R.string.title_token_expired),  new CustomHandler() {
                                        @Override
                                        public void onCompleted(Boolean isSuccess) {
                                            if (isSuccess) {
                                                startDownload(); // Repeat request after sign in with new token
                                            }
                                        }
                                    });
                                } else {
                                    // Signed out: the error panel asks to sign in.
                                    ((TabActivity)getActivity()).hideProgressBar();
                                    mErrorTextView.setText(R.string.title_token_expired);
                                    mErrorLayout.setVisibility(View.VISIBLE);
                                }
                            } else if (code.equals("403")) {
                                ((TabActivity)getActivity()).hideProgressBar();
                                // For a user who is not authorized, a 403 only hides the progress
                                // bar.
                                if(GPUser.getInstance().isAuthorized()) {
                                    // A 403 with this message is shown as an error. Any other 403,
                                    // with or without a message, is treated like an expired token.
                                    if(responseObject.has("message") && responseObject.get("message").getAsString().equals("not enough money")){
                                        mErrorTextView.setText("Недостаточно денег на счете");
                                        mErrorLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        ((TabActivity)getActivity()).showSignInDialog(getResources().getString(R.string.title_token_expired), new CustomHandler() {
                                            @Override
                                            public void onCompleted(Boolean isSuccess) {
                                                if (isSuccess) {
                                                    startDownload(); // Repeat request after sign in with new token
                                                }
                                            }
                                        });
                                    }
                                }
                            } else {
                                ((TabActivity)getActivity()).hideProgressBar();
                                // Any other code in the body shows the HTTP status message from
                                // the headers, not text from the body.
                                mErrorTextView.setText(statusMessage);
                                mErrorLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            // A body without a code counts as a result only with status 200; for
                            // any other status the progress bar is hidden and nothing else
                            // changes.
                            if (statusCode == 200) {
                                mRootLayout.setVisibility(View.VISIBLE);

                                for (Map.Entry<String, JsonElement> entry : responseObject.entrySet()) {
                                    DLog.d(LOG_TAG, entry.getKey());
                                    DLog.d(LOG_TAG, entry.getValue().toString());
                                }

                                // Hash and description are taken from the response so the list
                                // button and the arguments match the shown result.
                                PricingItem item = new PricingItem(responseObject, mItemType);
                                // Update fields
                                mHash = item.getHash();
                                mDescription = item.getDescription();

                                // Insert to database
                                ContentValues value = new ContentValues();
                                // The stored row joins the response values with the filter values
                                // that produced them; onCreate reads those filter columns back for
                                // history entries, and onCreateView reads the whole row by id.
                                value.put("itemType", mItemType); // Тип формы
                                value.put("hashValue", item.getHash());
                                value.put("description", item.getDescription());
                                value.put("created_at", item.getDate());
                                value.put("priceMin", item.getPriceMin());
                                value.put("priceAvg", item.getPriceAvg());
                                value.put("priceMax", item.getPriceMax());
                                value.put("currency", item.getCurrency());
                                value.put("partsCount", item.getPartsCount());
                                // User data fields
                                value.put("type", mType);
                                value.put("mark", mMark);
                                value.put("model", mModel);
                                value.put("frame", mFrame);
                                value.put("engine", mEngine);
                                value.put("condition", mCondition);
                                value.put("original", mOriginal);
                                value.put("townName", mTown);

                                // A null result leaves pricingItemId in the arguments at its
                                // previous value.
                                Uri stored = getActivity().getContentResolver().insert(PricingProvider.PRICING_CONTENT_URI, value); // Notify observers about data changed
                                // Kept in the arguments, which outlive a recreation of this screen.
                                if (stored != null) getArguments().putLong("pricingItemId", ContentUris.parseId(stored));
                                // onCreate reads hash and description back from the arguments on
                                // recreation, so they are stored next to the row id.
                                getArguments().putString("hash", mHash);
                                getArguments().putString("description", mDescription);
                                updateViews(item);
                            }
                            ((TabActivity)getActivity()).hideProgressBar();
                        }
                    } else {
                        // No JSON body: 204 shows the no-parts text and hides the retry button;
                        // 500 and other statuses keep it visible.
                        if (statusCode == 204) {
                            mErrorTextView.setText(R.string.title_no_parts);
                            mErrorButton.setVisibility(View.GONE);
                        } else if (statusCode == 500){
                            mErrorTextView.setText("Ошибка загрузки данных");
                            mErrorButton.setVisibility(View.VISIBLE);
                        } else {
                            mErrorTextView.setText(statusMessage);
                            mErrorButton.setVisibility(View.VISIBLE);
                        }
                        mErrorLayout.setVisibility(View.VISIBLE);
                        ((TabActivity)getActivity()).hideProgressBar();
                    }
                }
            }
        });

    }
}
