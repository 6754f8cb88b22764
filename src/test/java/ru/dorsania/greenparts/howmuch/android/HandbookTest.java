/*
 * Drives the filter screen's handbook pickers for types, marks, models, frames, engines and towns
 * through TabActivity against StandInServer. It checks what each list shows, when a picker
 * downloads or reads its cache, and what a tap writes back to the filter. Helpers at the end do
 * the shared work: open taps a filter row and returns the picker by its tag, await polls shown
 * until enough data rows appear, shown reads the rendered row texts and skips non-cursor items,
 * and pick taps a row by its text.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.dorsania.common.GPToken;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The handbook pickers, and the rules they rest on. */
public class HandbookTest extends AppHarness {
    /**
     * The six marks the marks picker must show, in this order; each pickFrom on the marks picker
     * waits for six rows.
     */
    static final List<String> MARKS = List.of("Honda", "Hyundai", "Lada", "Land Rover", "Nissan", "Toyota");

    @Test
    public void markPickerDownloadsWithADeviceTokenAfterA401AndHandsTheMarkBack() {
        TabActivity tabs = signIn().get();
        FilterFragment filter = openFilter(tabs, R.id.carLayout);
        String userToken = GPToken.getToken();
        StandInServer.reset(); // the server forgets every token: the handbook request gets 401

        // Opening the picker starts the download. The 401 from the reset server makes the app
        // fetch a device token and retry, which is why the token differs below.
        Fragment marks = open(tabs, R.id.markLayout, "HandbookMarksFragment");
        assertEquals(MARKS, await(marks, 6));
        assertNotNull(GPToken.getToken());
        assertNotEquals(userToken, GPToken.getToken());
        // The downloaded marks are also kept in the local marks table, which must hold exactly the
        // six rows.
        Cursor stored = DBHelper.getInstance(tabs).getDatabase().rawQuery("SELECT markName FROM marks", null);
        assertEquals(6, stored.getCount());
        stored.close();
        ListView list = marks.getView().findViewById(android.R.id.list);
        // Adapter position 0 is the header row, not a mark; shown skips it because its item is not
        // a Cursor.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Все марки", ((TextView) header.findViewById(R.id.headerTextView)).getText().toString());

        // A pick writes the name back, removes the picker and leaves the filter visible.
        pick(tabs, marks, "Toyota");
        assertEquals("Toyota", text(tabs, R.id.markView));
        assertNull(fragment(tabs, "HandbookMarksFragment"));
        assertFalse(filter.isHidden());
    }

    @Test
    public void typesCachedAreSortedWithoutDownloadReloadReplacesThemSearchNeedsTwoLetters() {
        TabActivity tabs = signIn().get();
        openFilter(tabs, R.id.carLayout);
        // Rows kept from an earlier download, stored out of order; one is gone from the server since.
        for (String name : new String[]{"Фара", "Амортизатор", "Капот"}) {
            // Inserted through TypesProvider, the way an earlier download would have cached them.
            ContentValues row = new ContentValues();
            row.put("typeName", name);
            tabs.getContentResolver().insert(TypesProvider.TYPE_CONTENT_URI, row);
        }
        Fragment types;
        synchronized (StandInServer.class) { // the stand-in answers nothing meanwhile: a download would stay pending
            types = open(tabs, R.id.typeChooseLayout, "HandbookTypesFragment");
            // Zero pending requests means the cached rows were enough and no download started when
            // the fragment opened.
            assertEquals(0, Ion.getDefault(tabs).getPendingRequestCount(tabs));
        }
        // Cached rows come back sorted by name even though they were inserted out of order.
        assertEquals(List.of("Амортизатор", "Капот", "Фара"), await(types, 3));
        ListView list = (ListView) types.getView().findViewById(android.R.id.list);
        // The last adapter row is not a data row and must be GONE while the list shows cached
        // rows.
        assertEquals(View.GONE, list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).getVisibility());

        // The PopupMenu only supplies an empty Menu. The fragment fills it as it would the action
        // bar, so its reload and search items can be driven directly.
        Menu menu = new PopupMenu(tabs, types.getView()).getMenu();
        types.onCreateOptionsMenu(menu, new MenuInflater(tabs));
        // Reload downloads the full list and replaces the cache. Амортизатор, which the server no
        // longer has, is gone, and eight rows remain.
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_reload));
        List<String> all = List.of("Бампер передний", "Генератор", "Двигатель", "Зеркало боковое", "Капот",
                "Рычаг подвески", "Стартер", "Фара");
        assertEquals(all, await(types, 8));

        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // The loader's cursor, taken before any search replaces what the adapter shows.
        Cursor loaded = cursor(types);
        // A single letter does not filter, so all eight rows stay.
        search.setQuery("Ф", false);
        assertEquals(all, shown(types));
        // Two letters filter by substring: "ат" occurs only in Генератор and Двигатель.
        search.setQuery("ат", false);
        assertEquals(List.of("Генератор", "Двигатель"), shown(types));
        // Kept so the test can check that it is closed once the next query replaces it.
        Cursor searched = cursor(types);
        search.setQuery("", false);
        assertEquals(all, shown(types));
        assertTrue(searched.isClosed()); // each search closes the one before; the loader's cursor is its own
        assertFalse(loaded.isClosed());
        // A query with an apostrophe yields an empty list rather than an error.
        search.setQuery("O'", false);
        assertEquals(List.of(), shown(types));
        search.setQuery("ат", false);
        // Picking from a filtered list still writes the tapped name back.
        pick(tabs, types, "Двигатель");
        assertEquals("Двигатель", text(tabs, R.id.typeEditText));
    }

    @Test
    public void modelsFramesAndEnginesAreThoseOfTheChosenMarkAndModelOnly() {
        TabActivity tabs = signIn().get();
        openFilter(tabs, R.id.carLayout);
        // Choosing a mark first scopes the models list to that mark.
        pickFrom(tabs, R.id.markLayout, "HandbookMarksFragment", 6, "Toyota");
        Fragment models = open(tabs, R.id.modelLayout, "HandbookModelsFragment");
        assertEquals(List.of("Camry", "Corolla"), await(models, 2));
        pick(tabs, models, "Corolla");
        Fragment frames = open(tabs, R.id.frameLayout, "HandbookFramesFragment");
        assertEquals(List.of("NZE121", "ZRE151"), await(frames, 2));
        pick(tabs, frames, "ZRE151");
        // Model and frame are read from two views and joined, so one assertion covers both.
        assertEquals("Corolla ZRE151", text(tabs, R.id.modelView) + " " + text(tabs, R.id.frameTextView));

        // Another model of the same mark: its own frames are downloaded, not the cached ones of Corolla.
        pickFrom(tabs, R.id.modelLayout, "HandbookModelsFragment", 2, "Camry");
        assertEquals(List.of("ACV40", "ASV50"), await(open(tabs, R.id.frameLayout, "HandbookFramesFragment"), 2));
        // Back closes the picker without a choice and returns to the filter.
        tabs.onBackPressed();
        // Engines follow the chosen model in the same way.
        assertEquals(List.of("2AR-FE", "2AZ-FE"), await(open(tabs, R.id.engineLayout, "HandbookEnginesFragment"), 2));
        tabs.onBackPressed();

        // Another mark clears the model and frame and gets its own models (a name with a space).
        pickFrom(tabs, R.id.markLayout, "HandbookMarksFragment", 6, "Land Rover");
        // The concatenation is "" only if both views are empty.
        assertEquals("", text(tabs, R.id.modelView) + text(tabs, R.id.frameTextView));
        assertEquals(List.of("Discovery 3"), await(open(tabs, R.id.modelLayout, "HandbookModelsFragment"), 1));
    }

    @Test
    public void townsAreThoseOfTheSectionWithRegionsAndTheAllRowClearsTheTown() {
        TabActivity tabs = signIn().get();
        openFilter(tabs, R.id.carLayout);
        Fragment towns = open(tabs, R.id.townLayout, "HandbookTownsFragment");
        // Towns in this section carry a region; shown joins text1 and text2 with " / ".
        List<String> car = await(towns, 7);
        assertEquals(7, car.size());
        assertEquals("Владивосток / Приморский край", car.get(0));
        // pick matches text1 alone, so the bare town name is enough, and only that name is written
        // back without the region.
        pick(tabs, towns, "Казань");
        assertEquals("Казань", text(tabs, R.id.townTextView));

        tabs.onBackPressed();
        fragment(tabs, "CategoryFragment"); // Back is done: the tiles are shown again
        // A different section gets its own towns: three of them, sorted.
        openFilter(tabs, R.id.motoLayout);
        towns = open(tabs, R.id.townLayout, "HandbookTownsFragment");
        assertEquals(List.of("Краснодар / Краснодарский край", "Москва / Москва", "Сочи / Краснодарский край"),
                await(towns, 3));
        pick(tabs, towns, "Сочи");
        assertEquals("Сочи", text(tabs, R.id.townTextView));
        towns = open(tabs, R.id.townLayout, "HandbookTownsFragment");
        ListView list = towns.getView().findViewById(android.R.id.list);
        // Position 0 is the all-towns row. Tapping it closes the picker and clears the chosen
        // town.
        list.getAdapter().getView(0, null, list).performClick();
        assertNull(fragment(tabs, "HandbookTownsFragment"));
        assertEquals("", text(tabs, R.id.townTextView));
    }

    @Test
    public void aFailedDownloadSaysSo() {
        TabActivity tabs = signIn().get();
        openFilter(tabs, R.id.carLayout);
        // Handbook requests now get an error page instead of data. Both the types picker and the
        // marks picker must show the same toast.
        StandInServer.failing.put("/v0/carparts/handbook", "<html>Service Unavailable</html>");
        open(tabs, R.id.typeChooseLayout, "HandbookTypesFragment");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка загрузки данных", ShadowToast.getTextOfLatestToast());
        tabs.onBackPressed();
        // Cleared so the second wait cannot pass on the first toast.
        ShadowToast.reset();
        open(tabs, R.id.markLayout, "HandbookMarksFragment");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка загрузки данных", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps the filter row and returns the picker fragment registered under this tag.
     */
    static Fragment open(TabActivity tabs, int rowId, String tag) {
        tabs.findViewById(rowId).performClick();
        return fragment(tabs, tag);
    }

    /**
     * Waits for the expected row count before picking, so that the row list comes from the current
     * download.
     */
    static void pickFrom(TabActivity tabs, int rowId, String tag, int rows, String name) {
        Fragment handbook = open(tabs, rowId, tag);
        await(handbook, rows);
        pick(tabs, handbook, name);
    }

    /** Waits until the handbook shows at least n rows, and returns them. */
    static List<String> await(Fragment handbook, int n) {
        // The check is "at least n" rather than "exactly n", and the rows are read again after the
        // wait so the caller gets the settled list.
        waitUntil(() -> shown(handbook).size() >= n);
        return shown(handbook);
    }

    /** The data rows as the list shows them: text1, and " / " text2 when the row has one. */
    static List<String> shown(Fragment handbook) {
        ListView list = handbook.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items that are not Cursor rows, such as the header, are skipped.
            if (!(adapter.getItem(i) instanceof Cursor)) continue;
            View row = adapter.getView(i, null, list);
            // text2 is null in one-line layouts, which gives the bare name.
            TextView second = row.findViewById(R.id.text2);
            rows.add(((TextView) row.findViewById(R.id.text1)).getText()
                    + (second == null ? "" : " / " + second.getText()));
        }
        return rows;
    }

    static Cursor cursor(Fragment handbook) {
        ListView list = handbook.getView().findViewById(android.R.id.list);
        // Unwraps the header adapter to reach the CursorAdapter and the cursor it currently shows.
        return ((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor();
    }

    /** Taps the data row whose first text is name. */
    static void pick(TabActivity tabs, Fragment handbook, String name) {
        ListView list = handbook.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView first = row.findViewById(R.id.text1);
            // first is null for rows without text1, such as a header. contentEquals compares the
            // CharSequence directly.
            if (first != null && name.contentEquals(first.getText())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                // The lookup of FilterFragment checks that the tap went back to the filter.
                fragment(tabs, "FilterFragment");
                return;
            }
        }
        // A name that never appears fails the test and reports the name, instead of tapping
        // nothing.
        throw new AssertionError(name + " not shown");
    }
}
