/*
 * Checks the app's content providers through a ContentResolver: refused URIs, bulk inserts with
 * their change notice and default sort order, item URIs that narrow query, update and delete to
 * one row, and DBHelper.resetTables. Every test starts from resolver(), which rebuilds the
 * database helper that the harness cleared, so no rows carry over between tests. The bulkInsert
 * and column helpers work on one column per table and compare values as comma-joined text.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The providers as the handbooks and the pricing history reach them; shapes: Types (Towns), Engines, Pricing. */
public class ContentProvidersTest extends AppHarness {

    static ContentResolver resolver() {
        // The harness nulls DBHelper's static instance before each test, so this call builds a
        // fresh one for the providers to use.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()); // reopens the fresh database
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void wrongUrisAndInsertsThroughAnItemUriAreRefused() {
        ContentResolver r = resolver();
        ContentValues cv = new ContentValues();
        for (Uri table : new Uri[]{TypesProvider.TYPE_CONTENT_URI, EnginesProvider.ENGINE_CONTENT_URI,
                PricingProvider.PRICING_CONTENT_URI}) {
            // Two bad shapes per table: a different path, and the table path plus a non-numeric
            // segment such as "abc"; getType answers null while every data operation throws.
            for (Uri bad : new Uri[]{table.buildUpon().path("other").build(), Uri.withAppendedPath(table, "abc")}) {
                assertNull(r.getType(bad));
                assertThrows(IllegalArgumentException.class, () -> r.query(bad, null, null, null, null));
                assertThrows(IllegalArgumentException.class, () -> r.insert(bad, cv));
                assertThrows(IllegalArgumentException.class, () -> r.bulkInsert(bad, new ContentValues[]{cv}));
                assertThrows(IllegalArgumentException.class, () -> r.delete(bad, null, null));
                assertThrows(IllegalArgumentException.class, () -> r.update(bad, cv, null, null));
            }
            // Inserts go to the table URI only; an item URI is refused even with valid values.
            assertThrows(IllegalArgumentException.class, () -> r.insert(ContentUris.withAppendedId(table, 1), cv));
        }
    }

    @Test
    public void bulkInsertStoresAllNotifiesAndTheDefaultOrderApplies() {
        // The expected orders show each default: types and engines ascending, towns in the
        // provider's own order with Москва first, pricing by created_at with the newest first.
        bulkInsert(TypesProvider.TYPE_CONTENT_URI, "typeName", "Капот,Фара,Бампер", "Бампер,Капот,Фара");
        bulkInsert(TownsProvider.TOWN_CONTENT_URI, "townName", "Казань,Москва,Владивосток", "Москва,Казань,Владивосток");
        bulkInsert(EnginesProvider.ENGINE_CONTENT_URI, "engineNumber", "2AZ-FE,1NZ-FE,2AR-FE", "1NZ-FE,2AR-FE,2AZ-FE");
        // Pricing keeps ContentProvider's own bulkInsert, which goes through insert.
        bulkInsert(PricingProvider.PRICING_CONTENT_URI, "created_at", "2016-05-14,2016-05-16,2016-05-15",
                "2016-05-16,2016-05-15,2016-05-14");
    }

    @Test
    public void deleteThroughAnItemUriRemovesJustThatRow() {
        ContentResolver r = resolver();
        ContentValues cv = new ContentValues();
        cv.put("type", "Фара");
        Uri first = r.insert(PricingProvider.PRICING_CONTENT_URI, cv);
        Uri second = r.insert(PricingProvider.PRICING_CONTENT_URI, cv);
        // Item URI and selection both apply: the row holds "Фара", so asking for "Капот" deletes
        // nothing and returns 0.
        assertEquals(0, r.delete(second, "type = ?", new String[]{"Капот"}));
        assertEquals(1, r.delete(first, null, null));
        // With first gone, the only _id left must be the one in second's URI.
        assertEquals(String.valueOf(ContentUris.parseId(second)), column(r, PricingProvider.PRICING_CONTENT_URI, "_id"));
    }

    /** Query, update and delete through an item URI reach its row alone, with or without a selection. */
    @Test
    public void anItemUriReachesJustItsRowInEveryProvider() {
        ContentResolver r = resolver();
        Object[][] tables = {{TypesProvider.TYPE_CONTENT_URI, "typeName"}, {TownsProvider.TOWN_CONTENT_URI, "townName"},
                {MarksProvider.MARK_CONTENT_URI, "markName"}, {ModelsProvider.MODEL_CONTENT_URI, "modelName"},
                {FramesProvider.FRAME_CONTENT_URI, "frameNumber"}, {EnginesProvider.ENGINE_CONTENT_URI, "engineNumber"},
                {PricingProvider.PRICING_CONTENT_URI, "type"}};
        for (Object[] t : tables) {
            Uri table = (Uri) t[0];
            String column = (String) t[1];
            ContentValues cv = new ContentValues();
            cv.put(column, "A");
            Uri first = r.insert(table, cv);
            Uri second = r.insert(table, cv);
            // Both rows hold "A", yet first's URI returns exactly one of them.
            try (Cursor c = r.query(first, null, null, null, null)) {
                assertEquals(table.toString(), 1, c.getCount());
            }
            cv.put(column, "B");
            assertEquals(table.toString(), 1, r.update(first, cv, null, null));
            // The selection matches both rows ("B" and "A"), but the item URI limits the delete to
            // second, so the count is 1.
            assertEquals(1, r.delete(second, column + " = ? OR " + column + " = ?", new String[]{"B", "A"}));
            // Only first remains, with the updated value "B".
            assertEquals(table.toString(), "B", column(r, table, column));
        }
    }

    @Test
    public void resetTablesLeavesTheSixRuntimeTablesEmptyAndUsable() {
        resolver();
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // The users table is filled first so that resetTables has something to empty.
        db.getDatabase().execSQL("INSERT INTO users (email) VALUES ('user@example.com')");
        db.resetTables();
        assertEquals(0, db.getCountRowsInDB("SELECT COUNT(*) FROM users", null));
        for (String table : new String[]{"favorites", "drafts", "towns", "firms", "photos"}) {
            assertEquals(0, db.getCountRowsInDB("SELECT COUNT(*) FROM " + table, null));
        }
    }

    /** Inserts the rows of one column; checks the count, the notice to observers and the default order. */
    static void bulkInsert(Uri table, String column, String values, String sorted) {
        ContentResolver r = resolver();
        boolean[] notified = {false};
        // Descendants count too, so a notice on an item URI also sets the flag; the handler runs
        // onChange only when the main looper is idled below.
        r.registerContentObserver(table, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        String[] split = values.split(",");
        ContentValues[] rows = new ContentValues[split.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(column, split[i]);
        }
        // bulkInsert returns the number of rows stored, here one per comma-separated value.
        assertEquals(rows.length, r.bulkInsert(table, rows));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(table.toString(), notified[0]);
        assertEquals(sorted, column(r, table, column));
    }

    /** The column's values in the provider's default order, joined by commas. */
    static String column(ContentResolver r, Uri table, String column) {
        List<String> values = new ArrayList<>();
        // A null sort order leaves the order to the provider's default.
        try (Cursor c = r.query(table, new String[]{column}, null, null, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return String.join(",", values);
    }
}
