/*
 * Lists towns for one section (car, moto, water or power), read from the towns table through
 * TownsProvider and shown with town and region names on a two-line row. The section comes from the
 * itemType argument. It is used in the local filter, in the paged server request and in each
 * stored row. Server items are JSON objects that populateItemsList flattens into maps of town and
 * region names and ids, and createEntry turns each map into a row tagged with the section. A tap
 * on a row or the header sends townId and townName, with this fragment's tag, to the hosting
 * activity, which must implement OnTownSelectedListener.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import ru.dorsania.common.DLog;
import ru.dorsania.common.GPToken;

public class HandbookTownsFragment extends HandbookFragment {
    static final String TAG = "HandbookTownsFragment";

    /**
     * Page size for the server request, sent as the limit parameter next to mPage.
     */
    public static final int kNumberRows = 1000;

    public interface OnTownSelectedListener {
        void onTownSelected(String fragment, Map<String, String> valuesSelectedItem);
    }

    protected OnTownSelectedListener mCallback;

    @Override
    protected void onHeaderViewClick() {
        Map<String, String> townMap = new HashMap<String, String>();

        townMap.put("townId", Integer.toString(0));
        townMap.put("townName", "");

        DLog.d(LOG_TAG, townMap.toString());
        mCallback.onTownSelected(getTag(), townMap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ORDER_BY_STATEMENT = createOrderStatement();

        // mItemType must be read before WHERE_STATEMENT is built, because getSection switches on
        // it.
        if (getArguments() != null) mItemType = getArguments().getString("itemType");

        // Example: itemType "moto" gives "section LIKE 'moto'". The pattern has no wildcards, so
        // it matches only that section value. It is built before super.onCreate so the filter is
        // set when the base onCreate runs.
        WHERE_STATEMENT = "section LIKE '" + getSection() + "'";

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedLayout = super.onCreateView(inflater, container, savedInstanceState);
        mListView.addHeaderView(mHeaderView);

        return inflatedLayout;
    }

    // Maps the item type to the server section; unknown types give an empty section
    private String getSection() {
        String result = "";
        // Each known type maps to a section with the same spelling.
        switch (mItemType) {
            case "car": result = "car";
                break;
            case "moto": result = "moto";
                break;
            case "water": result = "water";
                break;
            case "power": result = "power";
                break;
        }

        return result;
    }

    @Override
    protected String[] getFromColumns() {
        // The columns pair by position with getToViews: townName goes to text1 and regionName to
        // text2.
        return new String[] {"townName", "regionName"};
    }

    @Override
    protected int[] getToViews() {
        return new int[] {R.id.text1, R.id.text2};
    }

    @Override
    protected int getCountRowsInDB() {
        // Counts only the current section, e.g. "SELECT COUNT (*) FROM towns WHERE section LIKE
        // 'car'".
        return mDBHelper.getCountRowsInDB("SELECT COUNT (*) FROM towns WHERE " + WHERE_STATEMENT, null);
    }

    @Override
    protected Uri getContentUri() {
        return TownsProvider.TOWN_CONTENT_URI;
    }

    @Override
    protected String getParamsString() {
        // Unlike the other handbooks, this path has no "carparts" prefix and carries paging.
        // Example: section car on page 2 gives
        // "/towns/presence?section=car&page=2&limit=1000&token=<token>".
        return "/towns/presence?section=" + getSection() + "&page=" + mPage + "&limit=" + kNumberRows + "&token=" + GPToken.getToken();
    }

    @Override
    protected String getHandbookName() {
        return "towns";
    }

    @Override
    protected void populateItemsList(JsonArray jsonPartsArray) {
        // Each element must be an object with name and id and a nested region object with name and
        // id. A missing key gives null from Gson and then a NullPointerException, and a
        // non-numeric id makes getAsInt throw.
        for (int i = 0; i < jsonPartsArray.size(); i++) {
            JsonObject jsonObject = jsonPartsArray.get(i).getAsJsonObject();

            String townName = jsonObject.get("name").getAsString();

            int townId = jsonObject.getAsJsonPrimitive("id").getAsInt();

            JsonObject jsonObjectRegion = jsonObject.getAsJsonObject("region");

            String regionName = jsonObjectRegion.get("name").getAsString();

            int regionId = jsonObjectRegion.getAsJsonPrimitive("id").getAsInt();

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("townName", townName);
            item.put("townId", townId);
            item.put("regionName", regionName);
            item.put("regionId", regionId);

            // Each item is appended to what mItemsList already holds rather than replacing it.
            mItemsList.add(item);
        }
    }

    @Override
    protected ContentValues createEntry(Object object) {
        ContentValues value = new ContentValues();
        // The object must be one of the maps built by populateItemsList; the unchecked cast and
        // the Integer and String casts rely on that shape.
        HashMap<String, Object> map = (HashMap<String, Object>) object;
        value.put("townId", (Integer) map.get("townId"));
        // The section is written from getSection, so stored rows match the filter in
        // WHERE_STATEMENT.
        value.put("section", getSection());
        value.put("townName", (String) map.get("townName"));
        value.put("regionId", (Integer) map.get("regionId"));
        value.put("regionName", (String) map.get("regionName"));
        return value;
    }

    @Override
    protected String getHeaderTitle() {
        return getResources().getString(R.string.towns_all);
    }

    @Override
    protected String getSelection(String searchTerm) {
        // Single quotes are doubled so the term stays inside the SQL literal
        String escapedTerm = searchTerm != null ? searchTerm.replace("'", "''") : null;
        // Example: section car and term "sk" give "section LIKE 'car' AND townName LIKE '%sk%'".
        return WHERE_STATEMENT + " AND townName LIKE '%" + escapedTerm + "%'";
    }

    @Override
    protected String getColumnName() {
        return "townName";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;

        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        if (cursor != null) {
            Map<String, String> townMap = new HashMap<String, String>();
            // townId is read from the townId column, which holds the server id stored by
            // createEntry, not the local _id used by the marks and models lists.
            townMap.put("townId", Integer.toString(
                    cursor.getInt(cursor.getColumnIndex("townId"))));
            townMap.put("townName", cursor.getString(
                    cursor.getColumnIndex("townName")));

            DLog.d(LOG_TAG, townMap.toString());
            mCallback.onTownSelected(getTag(), townMap);
        }
    }

    @Override
    protected int getLayoutItemList() {
        // The two-line layout supplies the text1 and text2 views named in getToViews.
        return R.layout.list_item_2;
    }

    @Override
    protected String createOrderStatement() {
        return "townName ASC";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host without the listener fails here at attach time rather than on the first tap.
            mCallback = (OnTownSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnTownSelectedListener");
        }
    }
}
