package ru.dorsania.common;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Fields every listing has: id, item type, its own type, price, town, condition, remark and the
 * seller's contact id. Subclasses read and write their own fields after these. Every string field
 * is non-null.
 */
abstract public class BaseItem implements Parcelable {

    protected final String LOG_TAG = getClass().toString();

    private long id = 0;
    private String itemType = "";  // "carparts", "tires/car" ...
    private String type = "";      // a part name for spare parts, TIRE / WHEEL / TIREWHEEL for tires
    private String price = "";
    private int townId = 0;
    private String townName = "";
    private String condition = "";  // "NEW", "OLD", "CONTRACT"
    private String remark = "";
    private int contactId = 0;

    /**
     * Blank item of the given item type.
     */
    public BaseItem(String itemType) {
        this.itemType = itemType;
    }

    /**
     * Reads the base columns of the drafts row at the cursor's current position. A NULL column
     * becomes "" or 0.
     */
    public BaseItem(Cursor cursor) {
        if (cursor != null) {
            id = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_ITEM_ID));
            itemType = notNull(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ITEM_TYPE)));
            type = notNull(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_TYPE)));
            price = notNull(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_PRICE)));
            townId = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_TOWN_ID));
            townName = notNull(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_TOWN_NAME)));
            condition = notNull(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_CONDITION)));
            remark = notNull(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_REMARK)));
        }
    }

    /**
     * A listing from the server. The list form lacks remark and contactId, which then stay "" and
     * 0, as does any other missing key. The town is an object with "id" and "name".
     */
    public BaseItem(JsonObject item, String itemType, Boolean fromList) {
        this.itemType = itemType;
        if (item != null) {
            // A JSON null counts as a missing key, here and in the subclasses that read after this.
            Iterator<Map.Entry<String, JsonElement>> members = item.entrySet().iterator();
            while (members.hasNext()) {
                if (members.next().getValue().isJsonNull()) members.remove();
            }
            id = item.has(Constants.kAPIId) ? item.get(Constants.kAPIId).getAsLong() : 0;
            type = getString(item, Constants.kKEY_Type);
            price = getString(item, Constants.kPrice);
            condition = getString(item, Constants.kKEY_Condition);
            remark = getString(item, "remark");
            contactId = item.has("contactId") ? item.get("contactId").getAsInt() : 0;
            if (item.has(Constants.kKEY_Town)) {
                JsonObject town = item.getAsJsonObject(Constants.kKEY_Town);
                townId = town.get(Constants.kAPITownId).getAsInt();
                townName = town.get(Constants.kAPITownName).getAsString();
            }
        }
    }

    /**
     * Reads the base fields in the order writeToParcel writes them.
     */
    protected BaseItem(Parcel in) {
        id = in.readLong();
        itemType = in.readString();
        type = in.readString();
        price = in.readString();
        townId = in.readInt();
        townName = in.readString();
        condition = in.readString();
        remark = in.readString();
        contactId = in.readInt();
    }

    private static String notNull(String value) {
        return value == null ? "" : value;
    }

    private static String getString(JsonObject item, String key) {
        return item.has(key) ? item.get(key).getAsString().trim() : "";
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * Subclasses build their titles from their own fields.
     */
    public String getTitle() {
        return type;
    }

    /**
     * For example, "1500" gives "1500 ₽". No price gives "".
     */
    public String getPriceWithCurrency() {
        return price.isEmpty() ? "" : price + " " + Constants.kCurrencyRuble;
    }

    public String getTownName() {
        return townName;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * The condition codes the filter sends. Any other value gives "".
     */
    public String getConditionTranslated() {
        String res = "";
        switch (condition) {
            case "NEW":
                res = "новая";
                break;
            case "OLD":
                res = "б/у";
                break;
            case "CONTRACT":
                res = "контрактная";
                break;
        }
        return res;
    }

    public String getRemark() {
        return remark;
    }

    public String getAdNumber() {
        return "Объявление № " + id;
    }

    /**
     * The ad's page on the site, for example "https://autobazaar.example/carparts/42".
     */
    public String getAdURLString() {
        return "https://autobazaar.example/" + itemType + "/" + id;
    }

    public int getContactId() {
        return contactId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses call this first and then write their own fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(itemType);
        dest.writeString(type);
        dest.writeString(price);
        dest.writeInt(townId);
        dest.writeString(townName);
        dest.writeString(condition);
        dest.writeString(remark);
        dest.writeInt(contactId);
    }
}
