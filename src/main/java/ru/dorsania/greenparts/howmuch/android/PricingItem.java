/*
 * Holds one pricing result: its hash, description, date, part count and minimum, maximum and
 * average prices, plus vehicle filter fields (type, mark, model, frame, engine, condition,
 * original, town). An item is built empty, from the current row of a database cursor, or from a
 * JSON object returned for an item type. Only the cursor path fills the filter fields; the JSON
 * path leaves them as "". The ...WithCurrency methods format a price with the ruble sign chosen
 * once per process from the API level.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.database.Cursor;
import android.os.Build;

import com.google.gson.JsonObject;

public class PricingItem {

    protected final String LOG_TAG = getClass().toString();

    /**
     * Devices on API level 21 or higher get the ruble sign. Older ones get the Cyrillic letter.
     */
    public static final String kCurrencyRuble = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "\u20BD" : "Р"; // U+20BD

    /**
     * Stays null for the no-argument constructor and when a null cursor or JSON object is passed;
     * the other string fields start as "".
     */
    private String mItemType = null;

    private String mHash = "";
    private String mDescription = "";
    private String mDate = "";
    private int mPartsCount = 0;
    private int mPriceAvg = 0;
    private int mPriceMax = 0;
    private int mPriceMin = 0;

    /**
     * Starts as "RUB" and is replaced by kCurrencyRuble the first time any ...WithCurrency method
     * runs, so getCurrency returns different values before and after formatting.
     */
    private String mCurrency = "RUB";

    // хранятся только в репозитории
    private String mType = "";
    private String mMark = "";
    private String mModel = "";
    private String mFrame = "";
    private String mEngine = "";
    private String mCondition = "";
    private String mOriginal = "";
    private String mTown = "";

    public PricingItem() {}

    /**
     * A null cursor leaves every default in place; otherwise the cursor must already be positioned
     * on a row.
     */
    public PricingItem(Cursor cursor) {
        if (cursor == null)  {
            return;
        }

        // Each column read here must be in the cursor's projection, because only townName is
        // checked for presence.
        mItemType = cursor.getString(cursor.getColumnIndex("itemType"));

        mHash = cursor.getString(cursor.getColumnIndex("hashValue"));
        mDescription = cursor.getString(cursor.getColumnIndex("description"));
        mDate = cursor.getString(cursor.getColumnIndex("created_at"));
        mPartsCount = cursor.getInt(cursor.getColumnIndex("partsCount"));
        mPriceMin = cursor.getInt(cursor.getColumnIndex("priceMin"));
        mPriceMax = cursor.getInt(cursor.getColumnIndex("priceMax"));
        mPriceAvg = cursor.getInt(cursor.getColumnIndex("priceAvg"));

        mType = cursor.getString(cursor.getColumnIndex("type"));
        mMark = cursor.getString(cursor.getColumnIndex("mark"));
        mModel = cursor.getString(cursor.getColumnIndex("model"));
        mFrame = cursor.getString(cursor.getColumnIndex("frame"));
        mEngine = cursor.getString(cursor.getColumnIndex("engine"));
        mCondition = cursor.getString(cursor.getColumnIndex("condition"));
        mOriginal = cursor.getString(cursor.getColumnIndex("original"));
        // getColumnIndex returns -1 when the column is absent, so a cursor without townName keeps
        // mTown as "".
        if (cursor.getColumnIndex("townName") != -1)
        {
            mTown = cursor.getString(cursor.getColumnIndex("townName"));
        }
    }

    /**
     * "hash", "description", "count", "min", "max" and "avg" are required keys; only "date" is
     * optional and falls back to "". The filter fields stay "".
     */
    public PricingItem(JsonObject jsonObj, String itemType) {
        if (jsonObj == null) {
            return;
        }

        mHash = jsonObj.get("hash").getAsString();
        mDescription = jsonObj.get("description").getAsString();
        mDate = jsonObj.has("date") ? jsonObj.get("date").getAsString() : "";
        mPartsCount = jsonObj.get("count").getAsInt();
        mPriceMin = jsonObj.get("min").getAsInt();
        mPriceMax = jsonObj.get("max").getAsInt();
        mPriceAvg = jsonObj.get("avg").getAsInt();
        mItemType = itemType;

    }

    public String getHash() {
        return mHash;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDate() {
        return mDate;
    }

    public int getPartsCount() {
        return mPartsCount;
    }

    public int getPriceAvg() {
        return mPriceAvg;
    }

    public int getPriceMax() {
        return mPriceMax;
    }

    public int getPriceMin() {
        return mPriceMin;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPriceAvgWithCurrency() { return getPriceWithCurrency(mPriceAvg); }
    public String getPriceMaxWithCurrency() { return getPriceWithCurrency(mPriceMax); }
    public String getPriceMinWithCurrency() { return getPriceWithCurrency(mPriceMin); }

    /**
     * For example, price 1500 gives "1500", a space, then the ruble sign on API 21+ or the
     * Cyrillic letter below that. Each call also writes mCurrency.
     */
    private String getPriceWithCurrency(int price) {
        // зашит рубль так Unicode-символ "ур" на некоторых устройствах не поддерживается
        mCurrency = kCurrencyRuble;
        return price + " " + mCurrency; }

    public String getType() {
        return mType;
    }

    public String getMark() {
        return mMark;
    }

    public String getModel() {
        return mModel;
    }

    public String getFrame() {
        return mFrame;
    }

    public String getEngine() {
        return mEngine;
    }

    public String getCondition() {
        return mCondition;
    }

    public String getOriginal() {
        return mOriginal;
    }
}
