/*
 * Abstract fragment that downloads one classified ad and shows its fields, a strip of photo
 * thumbnails and the seller's contacts. onCreate reads the item type and id from the arguments and
 * restores earlier state. onCreateView inflates the layout once and binds either the tire and
 * wheel section or the spare part section, chosen by the item type. startDownload fetches the item
 * JSON, builds mItem, collects photo URLs and fills the views, then calls getContacts unless the
 * ad is archived. mItem, mContact, the photo lists, the archived flag and the date are saved and
 * restored so a recreated fragment can skip the downloads, and subclasses supply the progress
 * indicator and the markAsCalled hook.
 */
package ru.dorsania.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

/**
 * Subclasses must implement showProgressBar and hideProgressBar, which startDownload calls around
 * the item request; mItemType is inherited and must be a non-null type string before onCreateView
 * runs.
 */
abstract public class BaseItemDetailFragment extends BaseFragment {

    static final String TAG = "BaseItemDetailFragment";

    private TextView mPriceTextView;
    private TextView mTownTextView;
    private TextView mRemarkTextView;
    private TextView mTitleTextView;

    private TextView mAdNumberTextView;
    private TextView mAdDateTextView;

    private View mAdStatusView;

    private TextView mTypeTextView;
    private TextView mTechTextView;
    private TextView mFrameTextView;
    private TextView mEngineTextView;
    private TextView mOpticsTextView;
    private TextView mPositionTextView;
    private TextView mConditionTextView;
    private TextView mOriginalTextView;
    private TextView mDefectTextView;
    private TextView mOemTextView;
    private TextView mProducerTextView;
    private TextView mProducerCodeTextView;
    private TextView mColorTextView;

    private TextView mComplect;
    private TextView mTireMark;
    private TextView mTireModel;
    private TextView mTireWeather;
    private TextView mTireSize;
    private TextView mTireYear;

    private TextView mWheelMark;
    private TextView mWheelModel;
    private TextView mWheelWidth;
    private TextView mWheelOff;
    private TextView mWheelDiameter;
    private TextView mWheelPCD;

    private View mRootView;
    private View mGalleryView;
    private View mContactView;
    private View mTireView;
    private View mWheelView;
    private LinearLayout mRootLayout;
    private TextView mContactAddressTextView;
    private TextView mContactNameTextView;
    private TextView mContactPhoneTextView;
    private LinearLayout mProgressBarContact;
    private TextView mContactEmailTextView;
    private TextView mContactWebTextView;
    private TextView mContactSkypeTextView;
    private TextView mContactInfoTextView;



    /**
     * Not assigned in this class; left for subclasses that wire a share action into their menu.
     */
    protected ShareActionProvider mShareActionProvider;
    /**
     * Holds the most recent request only, so getContacts replaces the item request here and
     * onDestroy cancels whichever is still pending.
     */
    private Future<JsonObject> mFutureJson;

    protected DBHelper mDBHelper;
    /**
     * Set only from a contacts response or from saved state; the contact block is made visible
     * only after this is non-null, so its click handlers can dereference it.
     */
    private Contact mContact;

    protected BaseItem mItem;
    /**
     * Read from the arguments and defaults to 0 when absent; this class does not use it further.
     */
    protected int mFirmId = 0;
    protected long mItemId;
    /**
     * Thumbnail URLs from the "photoPreviews" key; their count decides how many images the strip
     * gets.
     */
    protected ArrayList<String> mPhotoSmallURLs = new ArrayList<>();
    /**
     * Full gallery URLs from "otherPhotoPreviews", handed whole to GalleryActivity; a thumbnail's
     * index is used as the page number in this list.
     */
    private ArrayList<String> mPhotoGalleryURLs = new ArrayList<>();

    /**
     * URLs from the "photo" key; saved and restored with the other lists but not shown by this
     * class.
     */
    protected ArrayList<String> mPhotoURLs = new ArrayList<>();

    /**
     * True when the item response has status "DELETED"; it then shows the status banner instead of
     * loading contacts.
     */
    protected boolean mIsArchivedAd = false;
    /**
     * Starts empty so configureTextView hides the date row when the response carries no date.
     */
    private String mAdDate = "";
    private LinearLayout mContactEmailCopyLayout;
    private LinearLayout mContactWebCopyLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // getLong and getInt return 0 for missing keys, while getString returns null, and a null
        // type would fail at the first equals in onCreateView.
        if (getArguments() != null) {
            mItemType = getArguments().getString("itemType");
            mItemId = getArguments().getLong("id");
            mFirmId = getArguments().getInt("firmId");
        }

        // These keys must match the ones written in onSaveInstanceState; with no saved state the
        // fields keep their initial values and the download path fills them.
        if (savedInstanceState != null) {
            mItem = savedInstanceState.getParcelable("item");
            mContact = savedInstanceState.getParcelable("contact");
            mPhotoSmallURLs = savedInstanceState.getStringArrayList("photoSmallURLs");
            mPhotoGalleryURLs = savedInstanceState.getStringArrayList("photoGalleryURLs");
            mPhotoURLs = savedInstanceState.getStringArrayList("photoURLs");
            mIsArchivedAd = savedInstanceState.getBoolean("isArchivedAd");
            mAdDate = savedInstanceState.getString("adDate");

            if (mItem != null){
                DLog.d(LOG_TAG, "mItem.getType() " + mItem.getType());
                DLog.d(LOG_TAG, "mItem " + mItem);
            }
            Log.d(LOG_TAG, "savedInstanceState.size() " + Integer.toString(savedInstanceState.size()));
            for ( String key: savedInstanceState.keySet()
                 ) {
                DLog.d(LOG_TAG, "key " + key);
            }
        }

        DLog.d(LOG_TAG, "mPhotoSmallURLs.toString() " + mPhotoSmallURLs.toString());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a late callback from touching views and the activity after the fragment
        // is gone.
        if (mFutureJson != null) mFutureJson.cancel();
    }



    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The root view is cached in a field, so a fragment instance that gets its view created
        // again returns the same hierarchy without inflating or looking views up twice.
        DLog.d(LOG_TAG, "mRootView == null " + Boolean.toString(mRootView == null));

        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_detail, container, false);
            View rootView = mRootView;

            mRootLayout = (LinearLayout) rootView.findViewById(R.id.rootLayout);
            // Stays hidden until item data has been bound, either by startDownload's callback or
            // by the restore branch below.
            mRootLayout.setVisibility(View.GONE);

            DLog.d(LOG_TAG, "isVisible() " + this.isVisible());

            mTitleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
            mPriceTextView = (TextView) rootView.findViewById(R.id.priceTextView);
            mTownTextView = (TextView) rootView.findViewById(R.id.townTextView);
            mRemarkTextView = (TextView) rootView.findViewById(R.id.remarkTextView);

            // This test must match the one in configureItemViews: fields of the branch not taken
            // stay null, and configureItemViews only touches the fields of the same branch.
            if (mItemType.equals("tires/car") ||
                    mItemType.equals("tires/power")) {
                rootView.findViewById(R.id.tirewheel).setVisibility(View.VISIBLE);

                // Both sub-blocks start hidden; configureItemViews shows the tire block for types
                // TIRE and TIREWHEEL and the wheel block for WHEEL and TIREWHEEL.
                mTireView = rootView.findViewById(R.id.tireView);
                mTireView.setVisibility(View.GONE);
                mWheelView = rootView.findViewById(R.id.wheelView);
                mWheelView.setVisibility(View.GONE);
                // The condition field is bound to a different view in each branch, so
                // configureItemViews can fill it with one call.
                mConditionTextView = (TextView) rootView.findViewById(R.id.tirewheelConditionTextView);
                mComplect = (TextView) rootView.findViewById(R.id.complectTextView);


                mTireMark = (TextView) rootView.findViewById(R.id.tireMarkTextView);
                mTireModel = (TextView) rootView.findViewById(R.id.tireModelTextView);
                mTireSize = (TextView) rootView.findViewById(R.id.tireSizeTextView);
                mTireYear = (TextView) rootView.findViewById(R.id.tireYearTextView);
                mTireWeather = (TextView) rootView.findViewById(R.id.tireWeatherTextView);

                mWheelMark = (TextView) rootView.findViewById(R.id.wheelMarkTextView);
                mWheelModel = (TextView) rootView.findViewById(R.id.wheelModelTextView);
                mWheelWidth = (TextView) rootView.findViewById(R.id.wheelWidthTextView);
                mWheelOff = (TextView) rootView.findViewById(R.id.wheelOffTextView);
                mWheelDiameter = (TextView) rootView.findViewById(R.id.wheelDiameterTextView);
                mWheelPCD = (TextView) rootView.findViewById(R.id.wheelPCDTextView);
            } else {
                rootView.findViewById(R.id.sparepart).setVisibility(View.VISIBLE);

                mTypeTextView = (TextView) rootView.findViewById(R.id.typeTextView);
                mTechTextView = (TextView) rootView.findViewById(R.id.techTextView);

                // Only the "carparts" type relabels the tech row; other spare part types keep the
                // layout's label.
                if (mItemType.equals("carparts")){
                    TextView techTitleTextView = (TextView) rootView.findViewById(R.id.techTitleTextView);
                    techTitleTextView.setText(R.string.item_title_car);
                }

                mFrameTextView = (TextView) rootView.findViewById(R.id.frameTextView);
                mEngineTextView = (TextView) rootView.findViewById(R.id.engineTextView);
                mOpticsTextView = (TextView) rootView.findViewById(R.id.opticsTextView);
                mPositionTextView = (TextView) rootView.findViewById(R.id.positionTextView);
                mConditionTextView = (TextView) rootView.findViewById(R.id.conditionTextView);
                mOriginalTextView = (TextView) rootView.findViewById(R.id.originalTextView);
                mDefectTextView = (TextView) rootView.findViewById(R.id.defectTextView);
                mOemTextView = (TextView) rootView.findViewById(R.id.oemTextView);
                mProducerTextView = (TextView) rootView.findViewById(R.id.producerTextView);
                mProducerCodeTextView = (TextView) rootView.findViewById(R.id.producerCodeTextView);
                mColorTextView = (TextView) rootView.findViewById(R.id.colorTextView);
            }

            // Hidden until a Contact has been bound, which keeps the click handlers below from
            // running with mContact null.
            mContactView = rootView.findViewById(R.id.rootContactView);
            mContactView.setVisibility(View.GONE);

            mProgressBarContact = (LinearLayout) rootView.findViewById(R.id.progressBarContact);
            mContactNameTextView = (TextView) rootView.findViewById(R.id.contactNameTextView);
            mContactAddressTextView = (TextView) rootView.findViewById(R.id.contactAddressTextView);
            mContactPhoneTextView = (TextView) rootView.findViewById(R.id.contactPhoneTextView);
            // The phone row's parent is the view passed to onCreateContextMenu, which recognises
            // it by the id contactPhoneLayout, so that parent must carry that id.
            registerForContextMenu((ViewGroup) mContactPhoneTextView.getParent());

            ((ViewGroup) mContactPhoneTextView.getParent()).setOnClickListener( new View.OnClickListener() {
                // A plain tap opens the same context menu a long press would, listing every phone
                // number.
                @Override
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });

            mContactEmailTextView = (TextView) rootView.findViewById(R.id.contactEmailTextView);
            ((ViewGroup) mContactEmailTextView.getParent()).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The subject carries the ad id and the body the ad's URL, so the seller can
                    // tell which ad the mail is about.
                    String subject = "Вопрос по объявлению " + mItem.getId() + " на сайте AutoBazaar.example";
                    String body = "\n\n\nСсылка:\n" + mItem.getAdURLString();
                    sendEmail(mContact.getEmail(), subject, body);
                }
            });

            // Copies the address rather than opening a mail app; the short toast confirms the
            // copy.
            mContactEmailCopyLayout = (LinearLayout) rootView.findViewById(R.id.contactEmailCopyLayout);
            mContactEmailCopyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyTextToClipboard(mContact.getEmail());
                    Toast.makeText(getContext(), "Скопировано", Toast.LENGTH_SHORT).show();
                }
            });

            mContactWebTextView = (TextView) rootView.findViewById(R.id.contactWebTextView);
            ((ViewGroup) mContactWebTextView.getParent()).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBrowser(mContact.getWeb());
                }
            });

            // Same copy behaviour as the email row, applied to the web address.
            mContactWebCopyLayout = (LinearLayout) rootView.findViewById(R.id.contactWebCopyLayout);
            mContactWebCopyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyTextToClipboard(mContact.getWeb());
                    Toast.makeText(getContext(), "Скопировано", Toast.LENGTH_SHORT).show();
                }
            });

            mContactSkypeTextView = (TextView) rootView.findViewById(R.id.contactSkypeTextView);
            mContactInfoTextView = (TextView) rootView.findViewById(R.id.contactInfoTextView);

            mAdNumberTextView = (TextView) rootView.findViewById(R.id.adNumberTextView);
            mAdDateTextView = (TextView) rootView.findViewById(R.id.adDateTextView);
            mAdStatusView = rootView.findViewById(R.id.adStatusView);

            mGalleryView = rootView.findViewById(R.id.gallery);
        }

        // On recreation the views are filled from the restored fields. The archived flag decides
        // between the status banner and the contact block, as in the download path. An item or
        // contact that had not arrived yet is downloaded again instead.
        if (savedInstanceState != null && mItem != null) {
            if (mItem != null) {
                DLog.d(LOG_TAG, "mItem.getType() " + mItem.getType());
                DLog.d(LOG_TAG, "mItem " + mItem);
            }

            // Rebuilds the item fields and thumbnails from restored data instead of downloading
            // again.
            configureItemViews();
            setupGalleryWithPhotos(mPhotoSmallURLs, mPhotoGalleryURLs);

            mRootLayout.setVisibility(View.VISIBLE);

            // A contact restored as null means the contact request had not finished before the
            // state was saved, so it is issued again here.
            if(mIsArchivedAd) {
                mAdStatusView.setVisibility(View.VISIBLE);
            } else if (mContact == null) {
                getContacts();
            } else {
                configureContactViews();

                mContactView.setVisibility(View.VISIBLE);
            }
        }

        // The same cached view is returned on every call once it has been inflated.
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        DLog.d(LOG_TAG, "onCreateOptionsMenu");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        DLog.d(LOG_TAG, v.toString());
        DLog.d(LOG_TAG, this.getResources().getResourceName(v.getId()));

        // Each phone goes into group contactPhoneLayout, so onContextItemSelected can tell these
        // entries apart by group id and read the number back from the title.
        if (v.getId() == R.id.contactPhoneLayout){
            menu.setHeaderTitle("Выберите номер телефона");
            for (String phone : mContact.getPhonesList()
                    ) {
                menu.add(R.id.contactPhoneLayout, 0, 0, phone);
            }
        }



    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items with no title cannot be phone entries, so they go straight to the superclass.
        if (item != null && item.getTitle() != null) {
            DLog.d(LOG_TAG, "item.getGroupId() " + this.getResources().getResourceName(item.getGroupId()));
            DLog.d(LOG_TAG, (String) item.getTitle());
            if (item.getGroupId() == R.id.contactPhoneLayout) {
                makePhoneCall((String) item.getTitle());
                // The hook runs only after a number chosen from the context menu has been dialled.
                markAsCalled();
                return true;
            }
        }

        // Items from other groups, such as menus built by subclasses, are left to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds a popup listing each phone number as a title and dials the one tapped; unlike the
     * context menu path it does not call markAsCalled, and its false return leaves the click
     * unconsumed.
     */
    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);

        for (String phone : mContact.getPhonesList()
                ) {
            popup.getMenu().add(phone);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                DLog.d(LOG_TAG, String.valueOf(item.getOrder()));
                DLog.d(LOG_TAG, (String) item.getTitle());
                makePhoneCall((String) item.getTitle());
                return false;
            }
        });

        popup.show();
    }

    /**
     * Hook called after a phone call is started from the contact context menu; empty here, so
     * subclasses can record the call.
     */
    protected void markAsCalled() {
        // override it in subclass
    }

    protected abstract void hideProgressBar();

    protected abstract void showProgressBar();


    /**
     * Stores every field that the restore branch in onCreateView needs, under the keys that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mItem != null){
            DLog.d(LOG_TAG, "mItem.getType() "+mItem.getType());
        }
        outState.putParcelable("item", mItem);

        outState.putParcelable("contact", mContact);

        outState.putStringArrayList("photoSmallURLs", mPhotoSmallURLs);
        outState.putStringArrayList("photoGalleryURLs", mPhotoGalleryURLs);

        outState.putStringArrayList("photoURLs", mPhotoURLs);

        outState.putBoolean("isArchivedAd", mIsArchivedAd);

        outState.putString("adDate", mAdDate);
    }

    /**
     * Sends the ad URL as plain text through the system chooser, so any app that accepts text can
     * receive it; mItem must already be loaded.
     */
    protected void shareContent(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mItem.getAdURLString());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Поделиться"));
    }

    /**
     * Requests the item as JSON, then either renews the token and repeats, reports an error, or
     * parses the item and fills the views before loading contacts.
     */
    @Override
    protected void startDownload() {
        DLog.d(LOG_TAG, "startDownload");

        showProgressBar();

        // For example type "carparts" and id 42 give "carparts/42?token=<token>&width=480,1280",
        // asking for images in two widths.
        String params = mItemType + "/" + mItemId + "?token=" + GPToken.getToken() + "&width=480,1280";
        DLog.d(LOG_TAG, "params " + params);
        String url = "https://api.autobazaar.example/v0/" + params;
        DLog.d(LOG_TAG, "url " + url);

        mFutureJson = Ion.with(BaseItemDetailFragment.this)
                .load(url)
                .asJsonObject();

        mFutureJson.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Ion passes either an exception or a result, so after a failure only the progress
                // bar and toast apply and the result branch is skipped.
                if (e != null) {
                    e.printStackTrace();
                    DLog.d(LOG_TAG, e.toString());
                    hideProgressBar();
                    Toast.makeText(getActivity().getApplicationContext(), getErrorString(e, null), Toast.LENGTH_SHORT).show();
                }
                if (result != null) {
                    DLog.d(LOG_TAG, "result = " + result.toString());
                    // A "code" member marks an error reply instead of an item;
                    // JsonElement.toString of the number 401 is "401", which is the case that
                    // triggers a token renewal.
                    if (result.get("code") != null) {
                        if (result.get("code").toString().equals("401")) {
                            // получаем token
                            DLog.d(LOG_TAG, "code 401");
                            // After a new token is obtained the whole download restarts, including
                            // showProgressBar and a new request in mFutureJson; if renewal fails
                            // the user sees a generic error.
                            GPToken.receiveTokenByUUID(new CustomHandler() {
                                @Override
                                public void onCompleted(Boolean isSuccess) {
                                    if (isSuccess) {
                                        startDownload();
                                        DLog.d(LOG_TAG, GPToken.getToken());
                                    } else {
                                        hideProgressBar();
                                        Toast.makeText(getActivity(), getErrorString(null, null), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            // Any other error code is shown to the user as the raw JSON reply.
                            Toast.makeText(BaseItemDetailFragment.this.getActivity(), result.toString(), Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                        }
                    } else {


                        // ItemFactory picks the item class from the type string;
                        // configureItemViews later casts mItem to TirewheelItem or SparepartItem
                        // by the same type.
                        mItem = ItemFactory.build(mItemType, result);
                        DLog.d(LOG_TAG, "mItem "+mItem);

                        // Only the status "DELETED" marks the ad as archived; any other status
                        // leaves the flag as it was.
                        if (result.has("status") && result.get("status").getAsString().equals("DELETED")) {
                            mIsArchivedAd = true;
                        }

                        // Only the date part of the server's date string is kept for display.
                        if (result.has("date") && result.get("date") != null) {
                            mAdDate = Utilities.getDateOnly(result.get("date").getAsString());
                        }

                        if (result.has("photo")){
                            for (JsonElement phone: result.get("photo").getAsJsonArray()
                                 ) {
                                mPhotoURLs.add(phone.getAsString());
                            }
                        }

                        if (result.has("photoPreviews")){
                            for (JsonElement photoPreviews: result.get("photoPreviews").getAsJsonArray()) {
                                mPhotoSmallURLs.add(photoPreviews.getAsString());
                            }
                        }
                        // Entries may be nested arrays or plain strings; both are flattened in
                        // order, so [["a","b"],"c"] yields a, b, c.
                        if (result.has("otherPhotoPreviews")){
                            for (JsonElement otherPhotoPreview: result.get("otherPhotoPreviews").getAsJsonArray()
                                 ) {
                                if (otherPhotoPreview.isJsonArray()){
                                    for (JsonElement photo: otherPhotoPreview.getAsJsonArray()){
                                        mPhotoGalleryURLs.add(photo.getAsString());
                                    }
                                } else {
                                    mPhotoGalleryURLs.add(otherPhotoPreview.getAsString());
                                    DLog.d("result.get(photo)", mPhotoGalleryURLs.toString());
                                }
                            }
                        }

                        // Views are filled before the root layout becomes visible, so the user
                        // never sees the empty layout.
                        configureItemViews();

                        setupGalleryWithPhotos(mPhotoSmallURLs, mPhotoGalleryURLs);

                        hideProgressBar();

                        mRootLayout.setVisibility(View.VISIBLE);

                        if(mIsArchivedAd) {
                            // The options menu is rebuilt so it is created again now that the ad
                            // is known to be archived.
                            mAdStatusView.setVisibility(View.VISIBLE);
                            ((AppCompatActivity)getActivity()).getSupportActionBar().invalidateOptionsMenu();
                        } else {
                            mAdStatusView.setVisibility(View.GONE);
                            // The contact request needs mItem's contact id, so it can only start
                            // after the item has been parsed.
                            getContacts();
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the seller's contacts for the item just parsed, so mItem must be set. A 401 here
     * renews the token and repeats only the contact request.
     */
    private void getContacts() {

        // Shows a spinner inside the contact area only; the page-level progress bar was already
        // hidden by the item callback.
        mProgressBarContact.setVisibility(View.VISIBLE);

        // Only the token is appended here; the item request's width parameter has no role for
        // contacts.
        String params = "contacts/" + mItem.getContactId() + "?token=" + GPToken.getToken();
        DLog.d(LOG_TAG, "params " + params);
        String url = "https://api.autobazaar.example/v0/" + params;
        DLog.d(LOG_TAG, "url " + url);
        mFutureJson = Ion.with(BaseItemDetailFragment.this)
                .load(url)
                .asJsonObject();

        mFutureJson.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The spinner is hidden for every outcome, including a failed token renewal or an
                // error code other than 401.
                mProgressBarContact.setVisibility(View.GONE);

                if (e != null) {
                    e.printStackTrace();
                    DLog.d(LOG_TAG, e.toString());
                    mProgressBarContact.setVisibility(View.GONE);
                }
                if (result != null) {
                    DLog.d(LOG_TAG, "result = " + result.toString());

                    if (result.get("code") != null) {
                        if (result.get("code").toString().equals("401")) {
                            // получаем token
                            DLog.d(LOG_TAG, "code 401");
                            // Renewal repeats only this request; if renewal fails, contacts simply
                            // stay hidden with no message.
                            GPToken.receiveTokenByUUID(new CustomHandler() {
                                @Override
                                public void onCompleted(Boolean isSuccess) {
                                    if (isSuccess) {
                                        getContacts();
                                        DLog.d(LOG_TAG, GPToken.getToken());
                                    }
                                }
                            });
                        }
                    } else {
                        DLog.d(LOG_TAG, result.toString());
                        // The Contact is built from the raw reply and must be assigned before the
                        // contact views are filled and shown, since their handlers read it.
                        mContact = new Contact(result);
                        configureContactViews();
                        mContactView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Creates one ImageView per thumbnail URL and appends it to the gallery's horizontal layout;
     * with no thumbnails the whole gallery is hidden.
     */
    private void setupGalleryWithPhotos(final ArrayList<String> photoSmallURLs, final ArrayList<String> photoGalleryURLs) {

        // An empty list means there is nothing to show, so the gallery area is removed from the
        // layout instead of left blank.
        if (photoSmallURLs.size() == 0){
            mGalleryView.setVisibility(View.GONE);
            return;
        }

        LinearLayout linearLayout = (LinearLayout) mGalleryView.findViewById(R.id.linear);

        for (int i = 0; i < photoSmallURLs.size(); i++) {

            ImageView imageView= new ImageView(getActivity());

            // The gray background marks the slot while the image is still loading or if it fails.
            imageView.setBackgroundColor(Utilities.getColor(getContext(), R.color.item_color_gray));

            // A copy of the index is captured for the click handler, so each thumbnail opens the
            // gallery at its own page, such as page 2 for the third image.
            final int finalI = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLog.d(LOG_TAG, Integer.toString(finalI));
                    Intent intent = new Intent(getActivity(), GalleryActivity.class);
                    // The full gallery list is passed whole and the page number selects the
                    // starting image, so the thumbnail and gallery lists must keep the same order.
                    intent.putExtra("photoGalleryURLs", photoGalleryURLs);
                    intent.putExtra("pageNumber", finalI);
                    startActivity(intent);
                }
            });

            String photoSmallURL = photoSmallURLs.get(i);

            // Ion loads the image into the view in the background; the callback only logs the
            // outcome and sizes.
            Ion.with(imageView)
                    .load(photoSmallURL)
                    .setCallback(new FutureCallback<ImageView>() {
                        @Override
                        public void onCompleted(Exception e, ImageView result) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                            if (result != null) {
                                DLog.d(LOG_TAG, String.valueOf(Utilities.getDensity(getContext())));
                                DLog.d(LOG_TAG, result.toString());

                                DLog.d(LOG_TAG, "result.getScaleX() " + result.getScaleX());
                                DLog.d(LOG_TAG, "result.getScaleY() " + result.getScaleY());
                                DLog.d(LOG_TAG, "result.getScaleType() " + result.getScaleType());
                                DLog.d(LOG_TAG, "getResources().getDisplayMetrics().scaledDensity " + getResources().getDisplayMetrics().scaledDensity);
                                DLog.d(LOG_TAG, "getResources().getDisplayMetrics().densityDpi " + getResources().getDisplayMetrics().densityDpi);
                                DLog.d(LOG_TAG, "DisplayMetrics.DENSITY_DEFAULT " + DisplayMetrics.DENSITY_DEFAULT);
                                DLog.d(LOG_TAG, "result.getWidth() " + result.getWidth());
                                DLog.d(LOG_TAG, "result.getHeight() " + result.getHeight());
                                DLog.d(LOG_TAG, "result.getDrawable() " + result.getDrawable());
                                DLog.d(LOG_TAG, "result.getDrawable().getBounds() " + result.getDrawable().getBounds());
                                DLog.d(LOG_TAG, "result.getDrawable().getIntrinsicWidth() " + result.getDrawable().getIntrinsicWidth());
                                DLog.d(LOG_TAG, "result.getDrawable().getIntrinsicHeight() " + result.getDrawable().getIntrinsicHeight());
                            }
                        }
                    });
            DLog.d(LOG_TAG, "photoSmallURL " + photoSmallURL);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // A one-pixel right margin separates neighbouring thumbnails.
            layoutParams.setMargins(0,0,1,0);
            imageView.setLayoutParams(layoutParams);

            linearLayout.addView(imageView);

        }
    }

    /**
     * Fills every item field through configureTextView, which hides a row whose value is null or
     * empty, so absent fields leave no blank rows.
     */
    private void configureItemViews() {
        configureTextView(mTitleTextView, mItem.getTitle());
        configureTextView(mPriceTextView, mItem.getPriceWithCurrency());
        // The town row passes false, so an empty town hides only the text and keeps its parent
        // layout visible.
        configureTextView(mTownTextView, mItem.getTownName(), false);
        configureTextView(mConditionTextView, mItem.getConditionTranslated());
        configureTextView(mRemarkTextView, mItem.getRemark());

        configureTextView(mAdNumberTextView, mItem.getAdNumber());

        configureTextView(mAdDateTextView, mAdDate);

        // Must use the same type test as onCreateView, since the casts below assume the branch's
        // views were bound and the item class matches.
        if (mItemType.equals("tires/car") ||
                mItemType.equals("tires/power")) {

            // Overwrites the price set above, adding the translated "price for" suffix that
            // applies to tires and wheels.
            configureTextView(mPriceTextView, mItem.getPriceWithCurrency() +
                            ((TirewheelItem)mItem).getPriceForTranslated());

            // The complect count is an int, so it is always converted to text and never hides its
            // row, even when it is 0.
            configureTextView(mComplect, Integer.toString(((TirewheelItem)mItem).getComplect()));



            // A TIREWHEEL item passes both this test and the wheel test below, so both blocks are
            // shown.
            if (mItem.getType().equals("TIRE") || mItem.getType().equals("TIREWHEEL")){
                mTireView.setVisibility(View.VISIBLE);

                configureTextView(mTireMark, ((TirewheelItem)mItem).getTireMark());
                configureTextView(mTireModel, ((TirewheelItem)mItem).getTireModel());
                configureTextView(mTireWeather, ((TirewheelItem)mItem).getTireWeatherTranslated());
                configureTextView(mTireSize, ((TirewheelItem)mItem).getTireSize());
                configureTextView(mTireYear, ((TirewheelItem)mItem).getTireYear());
            }


            if (mItem.getType().equals("WHEEL") || mItem.getType().equals("TIREWHEEL")){
                mWheelView.setVisibility(View.VISIBLE);

                configureTextView(mWheelMark, ((TirewheelItem)mItem).getWheelMark());
                configureTextView(mWheelModel, ((TirewheelItem)mItem).getWheelModel());
                configureTextView(mWheelWidth, ((TirewheelItem)mItem).getWheelWidth());
                configureTextView(mWheelDiameter, ((TirewheelItem)mItem).getWheelDiameter());
                configureTextView(mWheelOff, ((TirewheelItem)mItem).getWheelOff());
                configureTextView(mWheelPCD, ((TirewheelItem)mItem).getWheelPCDWithHoles());
            }

        } else {
            // For spare parts the raw type string from the item is shown as the type row.
            configureTextView(mTypeTextView, mItem.getType());
            configureTextView(mTechTextView, ((SparepartItem)mItem).getTech());
            configureTextView(mFrameTextView, ((SparepartItem)mItem).getFrame());
            configureTextView(mEngineTextView, ((SparepartItem)mItem).getEngine());
            configureTextView(mOpticsTextView, ((SparepartItem)mItem).getOptics());
            configureTextView(mPositionTextView, ((SparepartItem)mItem).getPosition());

            configureTextView(mOriginalTextView, ((SparepartItem)mItem).getOriginalTranslated());
            configureTextView(mDefectTextView, ((SparepartItem)mItem).getDefectTranslated());
            configureTextView(mOemTextView, ((SparepartItem)mItem).getOem());
            configureTextView(mProducerTextView, ((SparepartItem)mItem).getProducer());
            configureTextView(mProducerCodeTextView, ((SparepartItem)mItem).getProducerCode());
            configureTextView(mColorTextView, ((SparepartItem)mItem).getColor());
        }
    }

    /**
     * Fills the contact block from mContact and hides the contact spinner; the caller makes the
     * block visible afterwards.
     */
    private void configureContactViews() {

        mProgressBarContact.setVisibility(View.GONE);

        configureTextView(mContactNameTextView, mContact.getName());
        configureTextView(mContactAddressTextView, mContact.getAddress());
        configureTextView(mContactPhoneTextView, mContact.getPhone());
        configureTextView(mContactEmailTextView, mContact.getEmail());
        configureTextView(mContactWebTextView, mContact.getWeb());
        // The "skype: " prefix is added only to a non-empty name, and an empty result hides the
        // row; getSkype must not return null here.
        configureTextView(mContactSkypeTextView, !mContact.getSkype().isEmpty() ? "skype: " + mContact.getSkype() : "");
        // Passing false keeps the info row's parent visible when the info text is empty.
        configureTextView(mContactInfoTextView, mContact.getInfo(), false);

    }

    /**
     * Defaults to hiding the parent layout as well, so the row's label disappears with an empty
     * value.
     */
    private void configureTextView(TextView textView, String data) {
        configureTextView(textView, data,true);
    }

    /**
     * The text view's direct parent is treated as the row, so every configured text view must sit
     * inside a ViewGroup.
     */
    private void configureTextView(TextView textView, String data, boolean shouldGoneParent) {
        ViewGroup parent = (ViewGroup) textView.getParent();
        // For example null or "" with shouldGoneParent true hides both the row and the text; with
        // false only the text view is hidden.
        if (data == null || data.equals("")){
            if (shouldGoneParent) parent.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        } else {
            // A row hidden earlier is shown again once a value arrives, so the same views can be
            // filled more than once.
            if (parent.getVisibility() == View.GONE || parent.getVisibility() == View.INVISIBLE) {
                parent.setVisibility(View.VISIBLE);
            }
            textView.setText(data);
        }
    }

    /**
     * The base title is set first and then cleared, leaving the action bar with an empty title on
     * this screen.
     */
    @Override
    protected void setTitle() {
        super.setTitle();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("");
    }
}
