/*
 * Shared string and number constants used across the app. They cover the server base URL, the
 * section and item-type path pieces, JSON field names, enum-like option values, bundled JSON file
 * names, handbook keys, image sizes and a row count. Many keys are the same text as DBHelper's
 * column names, so one string can name a JSON field, a bundle extra and a column. Several
 * constants share one text as well, so they are interchangeable at runtime.
 */
package ru.dorsania.common;

import android.os.Build;

/**
 * Abstract with only static members, so it acts as a namespace and is never instantiated; kAPIId,
 * kId, kAPIRegionId and kAPITownId are all id, and kAPIFirmName, kAPIRegionName and kAPITownName
 * are all name.
 */
abstract public class Constants {

    /**
     * Ends with a slash, so section and type strings are appended directly as path segments.
     */
    public static final String kServerURL = "http://api.sample-shop.example/v0/";

    public static final String kCarSection = "car";
    public static final String kCarpartsType = "carparts";
    /**
     * Contains a slash, so appended to the base URL it adds two segments, tires then car, unlike
     * the single-segment part types.
     */
    public static final String kCartiresType = "tires/car";
    public static final String kMotoSection = "moto";     /* Мототехника */
    public static final String kMotopartsType = "motoparts";
    public static final String kPowerSection = "power";     /* Спецтехника */
    public static final String kPowerpartsType = "powerparts";
    /**
     * Shares the tires segment with kCartiresType and differs only in the last one.
     */
    public static final String kPowertiresType = "tires/power";
    public static final String kWaterSection = "water";      /* Водный транспорт */
    public static final String kWaterpartsType = "waterparts";

    public static final String kAPIId = "id";
    /**
     * Same text as kFirmId in the user block, so both read the same field.
     */
    public static final String kAPIFirmId = "firmId";
    public static final String kAPIFirmName = "name";

    // Fields for User
    public static final String kFirmId = "firmId";
    public static final String kFirmName = "firmName";
    /**
     * The user keys match DBHelper columns, e.g. kTownId and DBHelper.KEY_TOWN_ID are both townId,
     * and kRegionName and KEY_REGION_NAME are both regionName.
     */
    public static final String kRegionId = "regionId";
    public static final String kRegionName = "regionName";
    public static final String kTownId = "townId";
    public static final String kTownName = "townName";
    private static final String kContactId = "contactId";
    private static final String kContactName = "contactName";
    
    // Fields for Towns
    public static final String kAPIRegionId = "id";
    public static final String kAPIRegionName = "name";
    public static final String kAPITownId = "id";
    public static final String kAPITownName = "name";
    
    // Fields for Drafts
    public static final String kId = "id";
    public static final String kItemId = "itemId";
    private static final String kOem = "oem";

    private static final String kProducer = "producer";
    private static final String kRemark = "remark";
    public static final String kORDER_DESC = "desc";
    public static final String kORDER_ASC = "asc";

    public static final String kKEY_ITEM = "item";

    /**
     * kKEY_ITEMTYPE, kKEY_Type, kPrice, kKEY_Mark, kKEY_Model, kKEY_Engine and kKEY_Condition have
     * the same text as DBHelper's itemType, type, price, mark, model, engine and condition
     * columns.
     */
    public static final String kKEY_ITEMTYPE = "itemType";
    public static final String kKEY_Type = "type";
    public static final String kKEY_Town = "town";
    public static final String kPrice = "price";
    public static final String kKEY_Mark = "mark";
    public static final String kKEY_Model = "model";
    public static final String kKEY_Engine = "engine";
    public static final String kKEY_Condition = "condition";
    /**
     * Key followed by its two values kFRONT and kREAR; kU_D and kR_L use the same key-then-values
     * pattern, and the three key texts equal DBHelper's KEY_REAR_FRONT, KEY_UP_DOWN and
     * KEY_RIGHT_LEFT.
     */
    public static final String kF_R = "rearFront";
    public static final String kFRONT = "FRONT";
    public static final String kREAR = "REAR";
    public static final String kU_D = "upDown";
    public static final String kUP = "UP";
    public static final String kDOWN = "DOWN";
    public static final String kR_L = "rightLeft";
    public static final String kLEFT = "LEFT";
    public static final String kRIGHT = "RIGHT";
    public static final String kDAMAGED = "DAMAGED";
    public static final String kSCRATCHED = "SCRATCHED";
    public static final String kTIRE = "TIRE";
    public static final String kWHEEL = "WHEEL";
    public static final String kTIREWHEEL = "TIREWHEEL";
    public static final String kKEY_Frame = "frame";
    /**
     * Key for the kNOT_ORIGINAL and kORIGINAL pair that follows, same text as
     * DBHelper.KEY_ORIGINAL.
     */
    public static final String kKEY_Original = "original";
    public static final String kNOT_ORIGINAL = "NOT_ORIGINAL";
    public static final String kORIGINAL = "ORIGINAL";

    public static final String kSUMMER = "SUMMER";
    public static final String kWINTER = "WINTER";

    public static final String kNEW = "NEW";
    public static final String kGOOD = "GOOD";
    public static final String kONEPART = "ONEPART";
    public static final String kCOMPLECT = "COMPLECT";
    public static final String kCONTRACT = "CONTRACT";
    public static final String kOLD = "OLD";
    public static final String kDIRT = "DIRT";
    public static final String kBAD = "BAD";

    public static final String kKEY_DESCRIPTION = "description";
    public static final String kKEY_HASH = "hash";

    // JSON file names
    public static final String kJSON_FILE_TIRE_DIAMETERS = "tire_diameters.json";
    /**
     * Each file name is a DBHelper table name plus .json, e.g. tire_widths.json and
     * TABLE_TIRE_WIDTHS, and towns.json and TABLE_TOWNS.
     */
    public static final String kJSON_FILE_TIRE_WIDTHS = "tire_widths.json";
    public static final String kJSON_FILE_TIRE_HEIGHTS = "tire_heights.json";
    public static final String kJSON_FILE_WHEEL_DIAMETERS = "wheel_diameters.json";
    public static final String kJSON_FILE_WHEEL_WIDTHS = "wheel_widths.json";
    public static final String kJSON_FILE_WHEEL_PCD = "wheel_pcd.json";
    public static final String kJSON_FILE_TOWNS = "towns.json";

    // Tire parameters
    public static final String kHANDBOOK_KEY_HEIGHTS = "heights";
    public static final String kHANDBOOK_KEY_WIDTHS = "widths";
    public static final String kHANDBOOK_KEY_DIAMETERS = "diameters";

    // wheel parameters
    public static final String kHANDBOOK_KEY_PCD = "pcd";

    public static final String kHANDBOOK_KEY_TOWNS = "towns";

    /**
     * Chosen once when Constants is first loaded, the ruble sign at LOLLIPOP or later and the text
     * abbreviation below it; since it is a runtime expression, it is not a compile-time constant
     * and is not inlined into other classes.
     */
    public static final String kCurrencyRuble = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? "₽" : "руб.";

    public static final String kKEY_DRAFT_ID = "draftId";
    public static final String kKEY_PHOTOS_LIST = "photosList";

    /**
     * These four match DBHelper's KEY_MARK_ID, KEY_MARK_NAME, KEY_MODEL_NAME and KEY_MODEL_ID, as
     * kKEY_DRAFT_ID above matches KEY_DRAFT_ID.
     */
    public static final String kKEY_MARK_ID = "markId";
    public static final String kKEY_MARK_NAME = "markName";
    public static final String kKEY_MODEL_NAME = "modelName";
    public static final String kKEY_MODEL_ID = "modelId";
    public static final String kANY = "";
    public static final String kALL = "ALL";

    /**
     * Package-private, unlike its neighbours, so only classes in ru.dorsania.common can see it.
     */
    static final String kPhotoPreviews = "photoPreviews";

    public static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /* Size of images/photos in pixels */
    public static final int kImageWidthList = 240;
    /**
     * Twice the list width of 240; both are plain pixel counts, while the next two constants are
     * in dp.
     */
    public static final int kImageWidthDetail = 480;
    /**
     * A dimension string with its unit, whereas the gallery width below is a bare int.
     */
    public static final String kIMAGE_LIST_WIDTH_DP = "80dp";

    public static final int kIMAGE_GALLERY_WIDTH_DP = 140;

    public static final int kNumberRows = 20;        /* Количество показываемых на экран строк за один раз */
}
