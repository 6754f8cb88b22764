/*
 * Holds the spare-part fields of a listing item on top of BaseItem. It fills them from a database
 * Cursor row, a JSON object, a Parcel or a bare type string, and turns stored codes into Russian
 * display text. The setters map null to "", so the Cursor and type-string paths leave every string
 * field non-null. Titles, position and translated labels are rebuilt from the fields on each call.
 * writeToParcel and the Parcel constructor must stay in step, since both handle the base fields
 * first and then the fourteen strings in one fixed order.
 */
package ru.dorsania.common;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class SparepartItem extends BaseItem implements Parcelable {

    private String mark;
    private String model;
    private String frame;
    private String engine;
    private String optics;
    private String rightLeft;
    private String rearFront;
    private String upDown;
    /**
     * Unlike the other fields, this one and defect start as "", so a JSON item built with fromList
     * true keeps an empty value here rather than null.
     */
    private String original = ""; // "ORIGINAL", "NOT_ORIGINAL"
    private String defect = ""; // "GOOD", "SCRATCHED", "DAMAGED", "BAD"
    private String oem, producer, producerCode, color;

    /**
     * Reads the cursor's current row, looking up each column by name; getColumnIndex gives -1 for
     * a missing column, so the query must select all fourteen names. A null column value becomes
     * "" through the setter. With a null cursor only BaseItem's part runs and the fields keep
     * their initial values.
     */
    public SparepartItem(Cursor cursor) {
        super(cursor);
        if (cursor != null) {
            setOem(cursor.getString(cursor.getColumnIndex("oem")));
            setMark(cursor.getString(cursor.getColumnIndex("mark")));
            setModel(cursor.getString(cursor.getColumnIndex("model")));
            setFrame(cursor.getString(cursor.getColumnIndex("frame")));
            setEngine(cursor.getString(cursor.getColumnIndex("engine")));
            setOptics(cursor.getString(cursor.getColumnIndex("optics")));
            setRightLeft(cursor.getString(cursor.getColumnIndex("rightLeft")));
            setRearFront(cursor.getString(cursor.getColumnIndex("rearFront")));
            setUpDown(cursor.getString(cursor.getColumnIndex("upDown")));
            setOriginal(cursor.getString(cursor.getColumnIndex("original")));
            setDefect(cursor.getString(cursor.getColumnIndex("defect")));
            setProducer(cursor.getString(cursor.getColumnIndex("producer")));
            setProducerCode(cursor.getString(cursor.getColumnIndex("producerCode")));
            setColor(cursor.getString(cursor.getColumnIndex("color")));
        }
    }

    /**
     * Reads the base fields via super, then the fourteen strings in exactly the order
     * writeToParcel writes them; reordering either side would shift every later value into the
     * wrong field.
     */
    public SparepartItem(Parcel in) {
        super(in);
        this.mark = in.readString();
        this.model = in.readString();
        this.frame = in.readString();
        this.engine = in.readString();
        this.optics = in.readString();
        this.rightLeft = in.readString();
        this.rearFront = in.readString();
        this.upDown = in.readString();
        this.original = in.readString();
        this.defect = in.readString();
        this.oem = in.readString();
        this.producer = in.readString();
        this.producerCode = in.readString();
        this.color = in.readString();
    }

    /**
     * Mark, model, frame, engine and oem are read in every case, and a missing key gives "". The
     * detail fields (optics, original, defect, producer, producerCode, color and the three
     * position axes) are read only when fromList is false; otherwise they are left untouched, so
     * all of them except original and defect stay null. fromList is unboxed here, so it must not
     * be null when item is not null.
     */
    public SparepartItem(JsonObject item, String type, Boolean fromList) {
        super(item, type, fromList);

        if (item != null) {

            if (!fromList) {
                optics = item.has("optics") ? item.get("optics").getAsString() : "";
                original = item.get("original") != null ? item.get("original").getAsString() : "";
                defect = item.get("defect") != null ? item.get("defect").getAsString() : "";
                producer = item.has("producer") ? item.get("producer").getAsString() : "";
                producerCode = (item.has("producerCode") ? item.get("producerCode").getAsString() : "");
                color = item.has("color") ? item.get("color").getAsString() : "";
                rightLeft = item.get("rightLeft") != null ? item.get("rightLeft").getAsString() : "";
                rearFront = item.get("rearFront") != null ? item.get("rearFront").getAsString() : "";
                upDown = item.get("upDown") != null ? item.get("upDown").getAsString() : "";
            }

            mark = item.has("mark") ? item.get("mark").getAsString() : "";
            model = item.has("model") ? item.get("model").getAsString() : "";
            frame = item.has("frame") ? item.get("frame").getAsString() : "";
            engine = item.has("engine") ? item.get("engine").getAsString() : "";

            oem = item.has("oem") ? item.get("oem").getAsString() : "";

        }

    }

    /**
     * Blank item of the given type: every string field is set to "", giving the formatting methods
     * below a known non-null state.
     */
    public SparepartItem(String mType) {
        super(mType);
        setOem("");
        setMark("");
        setModel("");
        setFrame("");
        setEngine("");
        setOptics("");
        setRightLeft("");
        setRearFront("");
        setUpDown("");
        setOriginal("");
        setDefect("");
        setProducer("");
        setProducerCode("");
        setColor("");
    }


    /**
     * Null becomes "" here and in each setter below, so values that come through the setters are
     * never null, which getTech, getTitle and getPosition rely on when they call length() and
     * equals().
     */
    public void setMark(String mark) {
        if (mark == null) {
            this.mark = "";
        } else {
            this.mark = mark;
        }
    }

    public void setModel(String model) {
        if (model == null) {
            this.model = "";
        } else {
            this.model = model;
        }
    }

    public void setFrame(String frame) {
        if (frame == null) {
            this.frame = "";
        } else {
            this.frame = frame;
        }
    }

    public void setEngine(String engine) {
        if (engine == null) {
            this.engine = "";
        } else {
            this.engine = engine;
        }
    }

    public void setOptics(String optics) {
        if (optics == null) {
            this.optics = "";
        } else {
            this.optics = optics;
        }
    }

    public void setRightLeft(String rightLeft) {
        if (rightLeft == null) {
            this.rightLeft = "";
        } else {
            this.rightLeft = rightLeft;
        }
    }

    public void setRearFront(String rearFront) {
        if (rearFront == null) {
            this.rearFront = "";
        } else {
            this.rearFront = rearFront;
        }
    }

    public void setUpDown(String upDown) {
        if (upDown == null) {
            this.upDown = "";
        } else {
            this.upDown = upDown;
        }
    }

    public void setOriginal(String original) {
        if (original == null) {
            this.original = "";
        } else {
            this.original = original;
        }
    }

    public void setDefect(String defect) {
        if (defect == null) {
            this.defect = "";
        } else {
            this.defect = defect;
        }
    }

    public void setOem(String oem) {
        if (oem == null) {
            this.oem = "";
        } else {
            this.oem = oem;
        }
    }

    public void setProducer(String producer) {
        if (producer == null) {
            this.producer = "";
        } else {
            this.producer = producer;
        }
    }

    public void setProducerCode(String producerCode) {
        if (producerCode == null) {
            this.producerCode = "";
        } else {
            this.producerCode = producerCode;
        }
    }

    public void setColor(String color) {
        if (color == null) {
            this.color = "";
        } else {
            this.color = color;
        }
    }

    /**
     * Joins getType() with the tech, frame and engine parts, putting a leading space only before a
     * non-empty part so empty parts add nothing. Example: mark "A", model "B", frame "F1" and
     * engine "" give getType() + " A B F1".
     */
    @Override
    public String getTitle() {
        String tech = getTech().equals("") ? "" : " "+ getTech();
        String fr = getFrame().equals("") ? "" : " "+ getFrame();
        String en = getEngine().equals("") ? "" : " "+  getEngine();
        return getType() + tech + fr + en;
    }

    /**
     * The space before model is added only for a non-empty model, and trim removes the leading
     * space left by an empty mark, so mark "" with model "X" yields "X".
     */
    public String getTech() {
        String tech = mark;
        tech += model.length() > 0 ? " " + model : "";
        return tech.trim();
    }

    public String getMark() {
        return mark;
    }

    public String getModel() {
        return model;
    }

    public String getFrame() {
        return frame;
    }

    public String getEngine() {
        return engine;
    }

    public String getOptics() {
        return optics;
    }

    public String getOriginal() {
        return original;
    }

    /**
     * Maps the two stored codes to Russian labels; any other value, including "", gives "".
     */
    public String getOriginalTranslated() {
        String res = "";
        switch (original) {
            case "ORIGINAL":
                res = "оригинал";
                break;
            case "NOT_ORIGINAL":
                res = "не оригинал";
                break;
        }
        return res;
    }

    public String getDefect() {
        return defect;
    }

    /**
     * Maps the four defect grades to Russian labels; an unknown or empty code gives "".
     */
    public String getDefectTranslated() {
        String res = "";
        switch (defect) {
            case "GOOD":
                res = "без дефектов";
                break;
            case "SCRATCHED":
                res = "потертости";
                break;
            case "DAMAGED":
                res = "незначительные повреждения";
                break;
            case "BAD":
                res = "сильные повреждения";
                break;
        }
        return res;
    }

    public String getOem() {
        return oem;
    }

    public String getProducer() {
        return producer;
    }

    public String getProducerCode() {
        return producerCode;
    }

    public String getColor() {
        return color;
    }

    public String getRightLeft() {
        return rightLeft;
    }

    public String getRearFront() {
        return rearFront;
    }

    public String getUpDown() {
        return upDown;
    }

    /**
     * Each axis maps to a word or "" on its own, then the three are joined with single spaces and
     * only the ends are trimmed. Example: LEFT, an empty rearFront and UP give "Лево" + " " + "" +
     * " " + "Верх", which keeps a double space in the middle.
     */
    public String getPosition() {
        String pos, R_L = "", F_R = "", U_D = "";

        if (rightLeft.equals("LEFT")) {
            R_L = "Лево";
        } else if (rightLeft.equals("RIGHT")) {
            R_L = "Право";
        }

        if (rearFront.equals("FRONT")) {
            F_R = "Перед";
        } else if (rearFront.equals("REAR")) {
            F_R = "Зад";
        }

        if (upDown.equals("UP")) {
            U_D = "Верх";
        } else if (upDown.equals("DOWN")) {
            U_D = "Низ";
        }

        pos = R_L + " " + F_R + " " + U_D;
        return pos.trim();
    }


    /**
     * Base fields go first, then the fourteen strings in the order the Parcel constructor reads
     * them; a field added here must be read at the same place there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mark);
        dest.writeString(this.model);
        dest.writeString(this.frame);
        dest.writeString(this.engine);
        dest.writeString(this.optics);
        dest.writeString(this.rightLeft);
        dest.writeString(this.rearFront);
        dest.writeString(this.upDown);
        dest.writeString(this.original);
        dest.writeString(this.defect);
        dest.writeString(this.oem);
        dest.writeString(this.producer);
        dest.writeString(this.producerCode);
        dest.writeString(this.color);
    }

    /**
     * Lets Android rebuild items from a Parcel through the Parcel constructor; newArray only
     * allocates an empty typed array.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public SparepartItem createFromParcel(Parcel source) {
            return new SparepartItem(source);
        }

        public SparepartItem[] newArray(int size) {
            return new SparepartItem[size];
        }
    };

}
