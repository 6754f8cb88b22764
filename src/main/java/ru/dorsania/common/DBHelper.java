/*
 * Abstract SQLiteAssetHelper base that holds the app's database schema: table names, column names
 * and CREATE statements. Both methods work on one static SQLiteDatabase handle, mDB, shared by all
 * instances. getCountRowsInDB runs a raw query and returns its first column as an int. resetTables
 * drops a fixed set of tables and builds them again from the CREATE strings.
 */
package ru.dorsania.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

abstract public class DBHelper extends SQLiteAssetHelper {

    /**
     * getSimpleName on DBHelper itself, so the tag reads DBHelper even when a subclass logs with
     * it.
     */
    protected static final String TAG = DBHelper.class.getSimpleName();

    public static final String
        DATABASE_NAME = "",
        DATABASE_PATH = "";

    /**
     * Static, so every instance and subclass shares one handle; getCountRowsInDB and resetTables
     * call it directly, so it must hold an open database first or they throw NullPointerException.
     */
    protected static SQLiteDatabase mDB;

    /**
     * Returns the shared static handle, not one opened per instance.
     */
    public SQLiteDatabase getDatabase() {
        return mDB;
    }

    /**
     * Passed only by the private constructor; subclasses using the protected one supply their own
     * version.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Plain names that the CREATE statements and resetTables concatenate straight into SQL.
     */
    public static final String
        TABLE_TIRE_DIAMETERS = "tire_diameters",
        TABLE_TIRE_HEIGHTS = "tire_heights",
        TABLE_TIRE_WIDTHS = "tire_widths",

        TABLE_WHEEL_DIAMETERS = "wheel_diameters",
        TABLE_WHEEL_PCD = "wheel_pcd",
        TABLE_WHEEL_WIDTHS = "wheel_widths",

        TABLE_USERS = "users",
        TABLE_FIRMS = "firms",
        TABLE_DRAFTS = "drafts",
        TABLE_PRICING = "pricing",
        TABLE_PHOTOS = "photos",
        TABLE_FAVORITES = "favorites",
        TABLE_TOWNS = "towns",
        TABLE_TYPES = "types",
        TABLE_MARKS = "marks",
        TABLE_MODELS = "models",
        TABLE_ENGINES = "engines",
        TABLE_FRAMES = "frames";

    /**
     * Every CREATE statement uses _id as its row key, the column name Android's CursorAdapter
     * requires; many names repeat Constants keys, such as itemType and townId.
     */
    public static final String
        KEY_ROW_ID = "_id",
        KEY_USER_ID = "userId",
        KEY_FIRM_ID = "firmId",
        KEY_ITEM_ID = "itemId",
        KEY_PHOTO_ID = "photoId",
        KEY_DRAFT_ID = "draftId",
        KEY_REGION_ID = "regionId",
        KEY_REGION_NAME = "regionName",
        KEY_TOWN_ID = "townId",
        KEY_TOWN_NAME = "townName",
        KEY_TITLE = "title",
        KEY_TYPE_NAME = "typeName",
        KEY_MARK_NAME = "markName",
        KEY_MODEL_NAME = "modelName",
        KEY_ENGINE_NUMBER = "engineNumber",
        KEY_FRAME_NUMBER = "frameNumber",
        KEY_SECTION = "section",
        KEY_ITEM_TYPE = "itemType",
        KEY_TYPE = "type",
        KEY_PRICE = "price",
        KEY_PRICE_FOR = "price_for",
        KEY_COMPLECT = "complect",
        KEY_PRICE_MIN = "priceMin",
        KEY_PRICE_MAX = "priceMax",
        KEY_PRICE_AVG = "priceAvg",
        KEY_CURRENCY = "currency",
        KEY_OEM = "oem",
        KEY_MARK_ID = "markId",
        KEY_MODEL_ID = "modelId",
        KEY_MARK = "mark",
        KEY_MODEL = "model",
        KEY_ENGINE = "engine",
        KEY_FRAME = "frame",
        KEY_OPTICS = "optics",
        KEY_RIGHT_LEFT = "rightLeft",
        KEY_REAR_FRONT = "rearFront",
        KEY_UP_DOWN = "upDown",
        KEY_ORIGINAL = "original",
        KEY_DEFECT = "defect",
        KEY_PRODUCER = "producer",
        KEY_PRODUCER_CODE = "producerCode",
        KEY_COLOR = "color",
        KEY_TIRE_MARK = "tireMark",
        KEY_TIRE_MODEL = "tireModel",

        KEY_TIRE_WIDTH = "tireWidth",
        KEY_TIRE_HEIGHT = "tireHeight",
        KEY_TIRE_DIAMETER = "tireDiameter",
        KEY_TIRE_WEATHER = "tireWeather",
        KEY_TIRE_YEAR = "tireYear",
        KEY_WHEEL_MARK = "wheelMark",
        KEY_WHEEL_MODEL = "wheelModel",
        KEY_WHEEL_WIDTH = "wheelWidth",
        KEY_WHEEL_OFF = "wheelOff",
        KEY_WHEEL_DIAMETER = "wheelDiameter",
        KEY_WHEEL_PCD = "wheelPCD",
        KEY_WHEEL_HOLES = "wheelHoles",
        KEY_TOKEN = "token",
        KEY_BALANCE = "balance",
        KEY_BONUS = "bonus",
        KEY_EMAIL = "email",
        KEY_HASH_VALUE = "hashValue",
        KEY_CONDITION = "condition",
        KEY_REMARK = "remark",
        KEY_DESCRIPTION = "description",
        KEY_PHOTO = "photo",
        KEY_IMAGE_DATA = "imageData",
        KEY_IMAGE_URL = "imageURL",
        KEY_SMALL_IMAGE_URL = "smallImageURL",
        KEY_IMAGE_LOCAL_PATH = "imageLocalPath",
        KEY_PARAMS = "params",
        KEY_FIRM_NAME = "firmName",
        KEY_CREATED_AT = "created_at",
        KEY_WAS_VIEWED = "wasViewed",
        KEY_WAS_CALLED = "wasCalled",
        KEY_PARTS_COUNT = "partsCount";

    private static DBHelper mInstance = null;

    /**
     * For subclasses, which pick the asset database name, cursor factory and version themselves.
     */
    protected DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the int in the first column of the first row, or 0 when there are no rows; e.g.
     * SELECT COUNT(*) FROM drafts WHERE itemType = ? with args {car} gives the number of matching
     * drafts.
     */
    public int getCountRowsInDB(String query, String[] selectionArgs) {
        int result = 0;
        // selectionArgs bind to the ? placeholders in order; pass null when the query has none.
        Cursor cursor = mDB.rawQuery(query, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            // Closed whenever a cursor came back, including when it was empty.
            cursor.close();
        }
        return result;
    }

    /**
     * Drops only the six tables the app creates at runtime, then creates them again empty on the
     * same database (SQLiteAssetHelper's onCreate does nothing). All drafts, photos, favorites,
     * firms, towns and users rows are lost. Tables such as types, marks, models and pricing are
     * untouched.
     */
    public void resetTables() {
        // Drops come before creates because the CREATE statements lack IF NOT EXISTS and would
        // fail on an existing table; nothing here wraps them in a transaction, so an exception
        // part way keeps the earlier drops and creates.
        mDB.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        mDB.execSQL("DROP TABLE IF EXISTS " + TABLE_DRAFTS);
        mDB.execSQL("DROP TABLE IF EXISTS " + TABLE_TOWNS);
        mDB.execSQL("DROP TABLE IF EXISTS " + TABLE_FIRMS);
        mDB.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTOS);
        mDB.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        // favorites stores its own title, town, price, currency and photo blob per itemId, so its
        // rows read without joining drafts; no unique key stops the same itemId being stored
        // twice.
        mDB.execSQL(CREATE_TABLE_FAVORITES);
        // In drafts, itemId is 0 when an insert omits it, and complect is the only INTEGER option
        // column; price and the tire and wheel sizes are TEXT, so they sort as strings, e.g. 9
        // after 10.
        mDB.execSQL(CREATE_TABLE_DRAFTS);
        // towns rows carry a section and have no unique key, so one townId can be stored under
        // several sections.
        mDB.execSQL(CREATE_TABLE_TOWNS);
        // firms pairs each firmId with an itemType and, likewise, has no unique key.
        mDB.execSQL(CREATE_TABLE_FIRMS);
        // photos point to a draft through draftId without a foreign key, so deleting a draft
        // leaves its photo rows; an image can be a blob, two URLs or a local path.
        mDB.execSQL(CREATE_TABLE_PHOTOS);
        // created_at columns are DATETIME, which SQLite gives NUMERIC affinity, and have no
        // default, so they stay null unless an insert sets them.
        mDB.execSQL(CREATE_TABLE_USERS);
    }

    // Table Creates

    // Table types
    private static final String CREATE_TABLE_TYPES = "CREATE TABLE "
            + TABLE_TYPES
            + "("
            + KEY_ROW_ID + " INTEGER PRIMARY KEY,"
            + KEY_TYPE_NAME + " TEXT"
            + ");";

    // Table users
    private static final String CREATE_TABLE_USERS = "CREATE TABLE "
            + TABLE_USERS
            + "("
            + KEY_ROW_ID + " INTEGER PRIMARY KEY,"
            + KEY_USER_ID + " INTEGER,"
            + KEY_FIRM_ID + " INTEGER,"
            + KEY_EMAIL + " TEXT,"
            + KEY_BALANCE + " TEXT,"
            + KEY_BONUS + " TEXT,"
            + KEY_TOKEN + " TEXT,"
            + KEY_CREATED_AT + " DATETIME"
            + ");";

    // Table towns
    private static final String CREATE_TABLE_TOWNS = "CREATE TABLE "
            + TABLE_TOWNS
            + "("
            + KEY_ROW_ID + " INTEGER PRIMARY KEY,"
            + KEY_TOWN_ID + " INTEGER,"
            + KEY_SECTION + " TEXT,"
            + KEY_TOWN_NAME + " TEXT,"
            + KEY_REGION_ID + " INTEGER,"
            + KEY_REGION_NAME + " TEXT"
            + ");";

    // Table firms
    private static final String CREATE_TABLE_FIRMS = "CREATE TABLE "
            + TABLE_FIRMS
            + "("
            + KEY_ROW_ID + " INTEGER PRIMARY KEY,"
            + KEY_FIRM_ID + " INTEGER,"
            + KEY_ITEM_TYPE + " TEXT,"
            + KEY_FIRM_NAME + " TEXT"
            + ");";

    // Table drafts
    private static final String CREATE_TABLE_DRAFTS = "CREATE TABLE "
            + TABLE_DRAFTS
            + "("
            + KEY_ROW_ID + " INTEGER PRIMARY KEY,"
            + KEY_ITEM_ID + " INTEGER DEFAULT 0,"
            + KEY_ITEM_TYPE + " TEXT,"
            + KEY_TYPE + " TEXT,"
            + KEY_TOWN_ID + " INTEGER,"
            + KEY_TOWN_NAME + " TEXT,"
            + KEY_PRICE + " TEXT,"
            + KEY_CURRENCY + " TEXT,"
            + KEY_OEM + " TEXT,"
            + KEY_MARK + " TEXT,"
            + KEY_MODEL + " TEXT,"
            + KEY_FRAME + " TEXT,"
            + KEY_ENGINE + " TEXT,"
            + KEY_OPTICS + " TEXT,"
            + KEY_RIGHT_LEFT + " TEXT,"
            + KEY_REAR_FRONT + " TEXT,"
            + KEY_UP_DOWN + " TEXT,"
            + KEY_ORIGINAL + " TEXT,"
            + KEY_DEFECT + " TEXT,"
            + KEY_PRODUCER + " TEXT,"
            + KEY_PRODUCER_CODE + " TEXT,"
            + KEY_COLOR + " TEXT,"
            + KEY_TIRE_MARK + " TEXT,"
            + KEY_TIRE_MODEL + " TEXT,"
            + KEY_TIRE_WIDTH + " TEXT,"
            + KEY_TIRE_HEIGHT + " TEXT,"
            + KEY_TIRE_DIAMETER + " TEXT,"
            + KEY_TIRE_WEATHER + " TEXT,"
            + KEY_TIRE_YEAR + " TEXT,"
            + KEY_WHEEL_MARK + " TEXT,"
            + KEY_WHEEL_MODEL + " TEXT,"
            + KEY_WHEEL_WIDTH + " TEXT,"
            + KEY_WHEEL_OFF + " TEXT,"
            + KEY_WHEEL_DIAMETER + " TEXT,"
            + KEY_WHEEL_PCD + " TEXT,"
            + KEY_WHEEL_HOLES + " TEXT,"
            + KEY_PRICE_FOR + " TEXT,"
            + KEY_COMPLECT + " INTEGER,"
            + KEY_CONDITION + " TEXT,"
            + KEY_REMARK + " TEXT,"
            + KEY_CREATED_AT + " DATETIME"
            + ");";

    // Table photos
    private static final String CREATE_TABLE_PHOTOS = "CREATE TABLE "
            + TABLE_PHOTOS
            + "("
            + KEY_ROW_ID + " INTEGER PRIMARY KEY,"
            + KEY_DRAFT_ID + " INTEGER,"
            + KEY_IMAGE_DATA + " BLOB,"
            + KEY_IMAGE_URL + " TEXT,"
            + KEY_SMALL_IMAGE_URL + " TEXT,"
            + KEY_IMAGE_LOCAL_PATH + " TEXT,"
            + KEY_CREATED_AT + " DATETIME"
            + ");";

    // Table favorites
    private static final String CREATE_TABLE_FAVORITES = "CREATE TABLE "
            + TABLE_FAVORITES
            + "("
            + KEY_ROW_ID + " INTEGER PRIMARY KEY,"
            + KEY_ITEM_ID + " INTEGER,"
            + KEY_ITEM_TYPE + " TEXT,"
            + KEY_PHOTO + " BLOB,"
            + KEY_TITLE + " TEXT,"
            + KEY_TOWN_NAME + " TEXT,"
            + KEY_PRICE + " TEXT,"
            + KEY_CURRENCY + " TEXT,"
            + KEY_CREATED_AT + " DATETIME"
            + ");";
}
