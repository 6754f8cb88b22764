/*
 * Wraps a five-row MatrixCursor in FilterCursorWrapper and checks which rows the wrapper exposes
 * and how cursor moves map onto them. The filter matches as a substring and ignores case, so "фАр"
 * keeps ids 1 and 4. A null name is passed over. An empty filter keeps every row, and a filter
 * that no row contains gives a cursor that is both before first and after last.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;

import ru.dorsania.common.FilterCursorWrapper.FilterCursorWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The handbook search's in-memory filter: the rows shown and the moves over them. */
public class FilterCursorWrapperTest extends AppHarness {

    /**
     * Each call builds a fresh cursor, so one test's moves never affect another's. The names being
     * matched are in column 1, the index passed last.
     */
    static Cursor filtered(String filter) {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "typeName"});
        // Row 3's null name must be skipped without a match or an exception. Row 4 is upper case,
        // so it matches only when case is ignored.
        Object[][] data = {{1, "Фара"}, {2, "Генератор"}, {3, null}, {4, "Противотуманная ФАРА"}, {5, "Капот"}};
        for (Object[] row : data) rows.addRow(row);
        return new FilterCursorWrapper(rows, filter, 1);
    }

    @Test
    public void movesStayOnTheRowsThatContainTheFilter() {
        Cursor c = filtered("фАр");
        assertEquals(2, c.getCount());
        assertTrue(c.isBeforeFirst());
        assertTrue(c.moveToNext());
        assertEquals(1, c.getInt(0));
        assertTrue(c.moveToNext());
        assertEquals(4, c.getInt(0));
        // Positions count only the kept rows: id 4 sits at underlying position 3 but at filtered
        // position 1.
        assertEquals(1, c.getPosition());
        assertTrue(c.isLast());
        assertFalse(c.moveToNext());
        assertTrue(c.isAfterLast());
        assertTrue(c.moveToPrevious());
        assertEquals(4, c.getInt(0));
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        // Moving back from the first kept row fails and leaves the cursor before first, as a plain
        // cursor would.
        assertFalse(c.moveToPrevious());
        assertTrue(c.isBeforeFirst());
        assertTrue(c.moveToLast());
        assertEquals(4, c.getInt(0));
        assertTrue(c.moveToPosition(0));
        assertEquals("Фара", c.getString(1));
    }

    @Test
    public void anEmptyFilterShowsAllRowsAndNoMatchNone() {
        Cursor all = filtered("");
        assertEquals(5, all.getCount());
        assertTrue(all.moveToLast());
        assertEquals(5, all.getInt(0));

        Cursor none = filtered("Двигатель");
        // No name contains this filter, so no move can land on a row.
        assertEquals(0, none.getCount());
        assertFalse(none.moveToFirst());
        assertTrue(none.isBeforeFirst());
        assertTrue(none.isAfterLast());
    }
}
