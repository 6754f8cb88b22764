/*
 * Holds the tire and wheel fields of a listing item on top of BaseItem, filled from a type string,
 * a Cursor row, a JSON object or a Parcel, and formats them into titles, sizes and Russian labels.
 * The item's type decides which half is used: TIRE fills the tire fields, WHEEL the wheel fields
 * and TIREWHEEL both, and the JSON path blanks the unused half. The setters store values as given,
 * nulls included. writeToParcel and the Parcel constructor share one field order, with the base
 * fields first.
 */
package ru.dorsania.common;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class TirewheelItem extends BaseItem implements Parcelable {
    private String price_for;
    /**
     * Set only by the Cursor constructor, by the JSON constructor when fromList is false, or by
     * setComplect; the type-string constructor leaves it at 0.
     */
    private int complect;
    private String tireMark;
    private String tireModel;
    private String tireWidth;
    private String tireHeight;
    private String tireDiameter;
    private String tireWeather;
    private String tireYear;
    private String wheelMark;
    private String wheelModel;
    private String wheelDiameter;
    private String wheelHoles;
    private String wheelPCD;
    private String wheelWidth;
    private String wheelOff;

    /**
     * Blank item: every string becomes "", so getTitle, getTireSize and getWheelPCDWithHoles can
     * call length() without meeting null; complect keeps its default 0.
     */
    public TirewheelItem(String mType) {
        super(mType);
        setPrice_for("");
        setTireMark("");
        setTireModel("");
        setTireWidth("");
        setTireHeight("");
        setTireDiameter("");
        setTireWeather("");
        setTireYear("");
        setWheelMark("");
        setWheelModel("");
        setWheelWidth("");
        setWheelOff("");
        setWheelDiameter("");
        setWheelHoles("");
        setWheelPCD("");
    }

    /**
     * Reads the cursor's current row by column name; the query must select all sixteen columns,
     * since getColumnIndex gives -1 for a missing one. Unlike SparepartItem, null column values
     * are stored as null.
     */
    public TirewheelItem(Cursor cursor) {
        super(cursor);
        if (cursor!=null) {
            setComplect(cursor.getInt(cursor.getColumnIndex("complect")));
            setPrice_for(cursor.getString(cursor.getColumnIndex("price_for")));
            setTireMark(cursor.getString(cursor.getColumnIndex("tireMark")));
            setTireModel(cursor.getString(cursor.getColumnIndex("tireModel")));
            setTireWidth(cursor.getString(cursor.getColumnIndex("tireWidth")));
            setTireHeight(cursor.getString(cursor.getColumnIndex("tireHeight")));
            setTireDiameter(cursor.getString(cursor.getColumnIndex("tireDiameter")));
            setTireWeather(cursor.getString(cursor.getColumnIndex("tireWeather")));
            setTireYear(cursor.getString(cursor.getColumnIndex("tireYear")));
            setWheelMark(cursor.getString(cursor.getColumnIndex("wheelMark")));
            setWheelModel(cursor.getString(cursor.getColumnIndex("wheelModel")));
            setWheelWidth(cursor.getString(cursor.getColumnIndex("wheelWidth")));
            setWheelOff(cursor.getString(cursor.getColumnIndex("wheelOff")));
            setWheelDiameter(cursor.getString(cursor.getColumnIndex("wheelDiameter")));
            setWheelHoles(cursor.getString(cursor.getColumnIndex("wheelHoles")));
            setWheelPCD(cursor.getString(cursor.getColumnIndex("wheelPCD")));
        }
    }

    /**
     * price_for and complect are read only when fromList is false, while the tire and wheel
     * sub-objects are read by type regardless of fromList. Every string read here is trimmed.
     */
    public TirewheelItem(JsonObject item, String type, Boolean fromList) {
        super(item, type, fromList);

        if (item != null) {

            if (!fromList) {
                // Debug output of getCondition(); it does not change any field.
                DLog.d(LOG_TAG, "getCondition "+ getCondition());
                this.price_for = item.has("price_for") ? item.get("price_for").getAsString().trim() : "";
                // A missing complect gives 0, the same as the int default.
                this.complect = item.has("complect") ? item.get("complect").getAsInt() : 0;
            }

            // item.get returns null for an absent key, so an item of type TIRE or TIREWHEEL must
            // carry a "tire" object. Missing size parts default to "0", "0" and "R0", so
            // getTireSize gives "0/0R0" rather than an empty size.
            if (getType().equals("TIRE") || getType().equals("TIREWHEEL")) {
                JsonObject tire = item.get("tire").getAsJsonObject();
                tireMark = tire.has("mark") ? tire.get("mark").getAsString().trim() : "";
                tireModel = tire.has("model") ? tire.get("model").getAsString().trim() : "";
                tireWidth = tire.has("width") ? tire.get("width").getAsString().trim() : "0";
                tireHeight = tire.has("height") ? tire.get("height").getAsString().trim() : "0";
                tireDiameter = tire.has("diameter") ? tire.get("diameter").getAsString().trim() : "R0";
                tireWeather = tire.has("weather") ? tire.get("weather").getAsString().trim() : "";
                tireYear = tire.has("year") ? tire.get("year").getAsString().trim() : "";

                // A pure tire item blanks the wheel fields, so the wheel getters and
                // getWheelPCDWithHoles see "" instead of null; TIREWHEEL skips this because the
                // next block fills them.
                if (getType().equals("TIRE")) {
                    wheelMark = "";
                    wheelModel = "";
                    wheelWidth = "";
                    wheelDiameter = "";
                    wheelOff = "";
                    wheelHoles = "";
                    wheelPCD = "";
                }
            }

            // The same rule applies to the "wheel" object for WHEEL or TIREWHEEL. Only the
            // diameter has a non-empty default, "R0"; the other wheel parts default to "". For a
            // type that is none of the three, neither block runs and all tire and wheel fields
            // stay null.
            if (getType().equals("WHEEL") || getType().equals("TIREWHEEL")) {
                JsonObject wheel = item.get("wheel").getAsJsonObject();
                wheelMark = wheel.has("mark") ? wheel.get("mark").getAsString().trim() : "";
                wheelModel = wheel.has("model") ? wheel.get("model").getAsString().trim() : "";
                wheelWidth = wheel.has("width") ? wheel.get("width").getAsString().trim() : "";
                wheelDiameter = wheel.has("diameter") ? wheel.get("diameter").getAsString().trim() : "R0";
                wheelOff = wheel.has("off") ? wheel.get("off").getAsString().trim() : "";
                wheelHoles = wheel.has("holes") ? wheel.get("holes").getAsString().trim() : "";
                wheelPCD = wheel.has("pcd") ? wheel.get("pcd").getAsString().trim() : "";

                // Blanks the tire half for a pure wheel item, so getTireSize yields "" for it.
                if (getType().equals("WHEEL")) {
                    tireMark = "";
                    tireModel = "";
                    tireWidth = "";
                    tireHeight = "";
                    tireDiameter = "";
                    tireWeather = "";
                    tireYear = "";
                }
            }

        }
    }

    public void setComplect(int complect) {
        this.complect = complect;
    }

    public void setPrice_for(String price_for) {
        this.price_for = price_for;
    }

    public void setTireMark(String tireMark) {
        this.tireMark = tireMark;
    }

    public void setTireModel(String tireModel) {
        this.tireModel = tireModel;
    }

    public void setTireWidth(String tireWidth) {
        this.tireWidth = tireWidth;
    }

    public void setTireHeight(String tireHeight) {
        this.tireHeight = tireHeight;
    }

    public void setTireDiameter(String tireDiameter) {
        this.tireDiameter = tireDiameter;
    }

    public void setTireYear(String tireYear) {
        this.tireYear = tireYear;
    }

    public void setTireWeather(String tireWeather) {
        this.tireWeather = tireWeather;
    }

    public void setWheelMark(String wheelMark) {
        this.wheelMark = wheelMark;
    }

    public void setWheelModel(String wheelModel) {
        this.wheelModel = wheelModel;
    }

    public void setWheelWidth(String wheelWidth) {
        this.wheelWidth = wheelWidth;
    }

    public void setWheelDiameter(String wheelDiameter) {
        this.wheelDiameter = wheelDiameter;
    }

    public void setWheelOff(String wheelOff) {
        this.wheelOff = wheelOff;
    }

    public void setWheelHoles(String wheelHoles) {
        this.wheelHoles = wheelHoles;
    }

    public void setWheelPCD(String wheelPCD) {
        this.wheelPCD = wheelPCD;
    }

    /**
     * Each block below overwrites title. For TIREWHEEL the first two blocks also run and their
     * result is replaced, but they fill _tireMark, _tireModel, _wheelMark and _wheelModel, which
     * the third block reuses, so the blocks must stay in this order. Example: TIRE with mark "M",
     * an empty model and size "205/55R16" gives "Шины M 205/55R16". A type outside the three gives
     * "".
     */
    @Override
    public String getTitle() {
        String _tireMark = "";
        String _tireModel = "";
        String _wheelMark = "";
        String _wheelModel = "";
        String title = "";

        if (getType().equals("TIRE") || getType().equals("TIREWHEEL")) {
            _tireMark = tireMark.length() > 0 ? " " + tireMark : "";
            _tireModel = tireModel.length() > 0 ? " " + tireModel : "";
            title = "Шины" + _tireMark + _tireModel + " " + getTireSize();
        }
        if (getType().equals("WHEEL") || getType().equals("TIREWHEEL")) {
            _wheelMark = wheelMark.length() > 0 ? " " + wheelMark : "";
            _wheelModel = wheelModel.length() > 0 ? " " + wheelModel : "";
            title = "Диски" + _wheelMark + _wheelModel + " " + wheelDiameter;
        }
        if (getType().equals("TIREWHEEL")) {
            title = "Шины" + _tireMark +  _tireModel + " " + getTireSize() +
                    " на дисках" + _wheelMark + _wheelModel + " " + wheelDiameter;
        }
        // trim drops the trailing space left when the tire size or wheel diameter is empty; for
        // example, WHEEL with mark "X" and an empty diameter gives "Диски X".
        return title.trim();
    }

    public String getPrice_for() {
        return price_for;
    }

    /**
     * Only "ONEPART" yields a suffix. It starts with a space so it can be appended straight after
     * a price. Any other value, or none, gives "".
     */
    public String getPriceForTranslated() {
        String price_for_summary = "";
        // A switch on a null String throws NullPointerException, so null is turned into "" before
        // the switch.
        switch (price_for != null ? price_for : "") {
            case "ONEPART": price_for_summary = " (за штуку)"; break;
        }
        return price_for_summary;
    }

    public int getComplect() {
        return complect;
    }

    public String getTireMark() {
        return tireMark;
    }

    public String getTireModel() {
        return tireModel;
    }

    public String getTireWidth() {
        return tireWidth;
    }

    public String getTireHeight() {
        return tireHeight;
    }

    public String getTireDiameter() {
        return tireDiameter;
    }

    public String getTireWeather() {
        return tireWeather;
    }

    /**
     * Maps the four season codes to Russian adjectives; any other code gives "".
     */
    public String getTireWeatherTranslated() {
        String tireWeather_ = "";
        switch (tireWeather) {
            case "ALL":
                tireWeather_ = "всесезонная";
                break;
            case "SUMMER":
                tireWeather_ = "летняя";
                break;
            case "WINTER":
                tireWeather_ = "зимняя";
                break;
            case "DIRT":
                tireWeather_ = "грязевая";
                break;
        }
        return tireWeather_;
    }

    /**
     * Puts the width first, then the height prefixed with "/" only when present, then the diameter
     * directly. Example: "205", "55" and "R16" give "205/55R16"; an empty height gives "205R16".
     * All three fields must be non-null.
     */
    public String getTireSize() {
        String _tireWidth = tireWidth.length() > 0 ? tireWidth: "";
        String _tireHeight = tireHeight.length() > 0 ? "/" + tireHeight : "";
        String _tireDiameter = tireDiameter.length() > 0 ? tireDiameter : "";
        return (_tireWidth + _tireHeight + _tireDiameter).trim();
    }

    public String getTireYear() {
        return tireYear;
    }

    public String getWheelMark() {
        return wheelMark;
    }

    public String getWheelModel() {
        return wheelModel;
    }

    public String getWheelWidth() {
        return wheelWidth;
    }

    public String getWheelDiameter() {
        return wheelDiameter;
    }

    public String getWheelOff() {
        return wheelOff;
    }

    /**
     * Puts the number of holes followed by "x" before the PCD. Example: holes "5" and PCD "112"
     * give "5x112"; empty holes give just "112", and an empty PCD gives "5x".
     */
    public String getWheelPCDWithHoles() {
        String wheelPCDWithHoles = "";
        String _wheelHoles = wheelHoles.length() > 0 ? wheelHoles + "x": "";
        String _wheelPCD = wheelPCD.length() > 0 ? wheelPCD : "";
        wheelPCDWithHoles = _wheelHoles + _wheelPCD;
        return wheelPCDWithHoles;
    }

    public String getWheelHoles() {
        return wheelHoles;
    }

    public String getWheelPCD() {
        return wheelPCD;
    }

    /**
     * The order must match the Parcel constructor, which reads the base fields via super and then
     * these sixteen values; wheelOff comes before wheelDiameter here, unlike in the field
     * declarations.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.price_for);
        dest.writeInt(this.complect);
        dest.writeString(this.tireMark);
        dest.writeString(this.tireModel);
        dest.writeString(this.tireWidth);
        dest.writeString(this.tireHeight);
        dest.writeString(this.tireDiameter);
        dest.writeString(this.tireWeather);
        dest.writeString(this.tireYear);
        dest.writeString(this.wheelMark);
        dest.writeString(this.wheelModel);
        dest.writeString(this.wheelWidth);
        dest.writeString(this.wheelOff);
        dest.writeString(this.wheelDiameter);
        dest.writeString(this.wheelHoles);
        dest.writeString(this.wheelPCD);
    }

    /**
     * Protected, so outside code gets instances from a Parcel through CREATOR.
     */
    protected TirewheelItem(Parcel in) {
        super(in);
        this.price_for = in.readString();
        this.complect = in.readInt();
        this.tireMark = in.readString();
        this.tireModel = in.readString();
        this.tireWidth = in.readString();
        this.tireHeight = in.readString();
        this.tireDiameter = in.readString();
        this.tireWeather = in.readString();
        this.tireYear = in.readString();
        this.wheelMark = in.readString();
        this.wheelModel = in.readString();
        this.wheelWidth = in.readString();
        this.wheelOff = in.readString();
        this.wheelDiameter = in.readString();
        this.wheelHoles = in.readString();
        this.wheelPCD = in.readString();
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds items through the protected Parcel constructor; newArray allocates an empty typed
     * array.
     */
    public static final Creator<TirewheelItem> CREATOR = new Creator<TirewheelItem>() {
        @Override
        public TirewheelItem createFromParcel(Parcel source) {
            return new TirewheelItem(source);
        }

        @Override
        public TirewheelItem[] newArray(int size) {
            return new TirewheelItem[size];
        }
    };
}
