/*
 * Turns a category string and a data source into the matching catalogue item. The category picks
 * the item class and the source's runtime type picks its constructor.
 */
package ru.dorsania.common;

import android.database.Cursor;

import com.google.gson.JsonObject;

// За основу взят паттерн: Factory

public class ItemFactory {
    /**
     * These overloads pass isList as false.
     */
    public static BaseItem build(String type) {
        return build(type, null, false);
    }

    public static BaseItem build(String type, Cursor cursor) {
        return build(type, cursor, false);
    }

    public static BaseItem build(String type, JsonObject object) {
        return build(type, object, false);
    }

    /**
     * The four parts categories give SparepartItem and the two tires categories give
     * TirewheelItem; any other string throws TypeNotPresentException. A JsonObject source also
     * passes the type and isList, a Cursor is passed alone, and null builds an empty item for the
     * type. Any other source type returns null. For example, ("tires/car", cursor) gives a
     * TirewheelItem built from the cursor.
     */
    public static BaseItem build(String type, Object object, Boolean isList) {
        BaseItem item = null;
        switch (type) {
            case "carparts":
            case "motoparts":
            case "powerparts":
            case "waterparts":
                if(object instanceof JsonObject) {
                    item = new SparepartItem((JsonObject) object, type, isList);
                } else if(object instanceof Cursor) {
                    item = new SparepartItem((Cursor) object);
                } else if(object == null) {
                    item = new SparepartItem(type);
                }
                break;
            case "tires/car":
            case "tires/power":
                if(object instanceof JsonObject) {
                    item = new TirewheelItem((JsonObject) object, type, isList);
                } else if(object instanceof Cursor) {
                    item = new TirewheelItem((Cursor) object);
                } else if(object == null) {
                    item = new TirewheelItem(type);
                }
                break;
            default: throw new TypeNotPresentException(type, null);
        }

        return item;
    }
}
