/*
 * Makes two estimates at least a second apart, then opens the history tab from the bottom bar. It
 * checks that the tab lists the estimates newest first, each with its type and date. It then taps
 * the older one and checks the pricing screen is filled from the stored record: the account's
 * remaining count stays at one, so no new estimate was requested. newestDate reads created_at from
 * the first row PricingProvider returns.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The history tab lists saved estimates, newest first, and reopens one with no request. */
public class HistoryTest extends AppHarness {

    @Test
    public void historyListsNewestFirstAndReopensFromTheDatabase() {
        TabActivity tabs = signIn().get();
        openFilter(tabs, R.id.carLayout);
        calculate(tabs, "Фара");
        // The first estimate's timestamp, used both for the wait below and to check the older
        // history row.
        String first = newestDate(tabs);
        // The server dates estimates to the second: the next one must come a second later.
        waitUntil(() -> LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).compareTo(first) > 0);
        tabs.onBackPressed(); // back to the filter
        // Waits until the filter's type field is back before the second estimate.
        waitUntil(() -> tabs.findViewById(R.id.typeEditText) != null);
        calculate(tabs, "Капот");
        // After the two estimates, one remains on the account.
        assertEquals(1, StandInServer.account(EMAIL).remain());

        tabs.findViewById(R.id.bottomBarItemTwo).performClick();
        waitUntil(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PricingHistoryFragment);
        ListView list = tabs.findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() == 2);
        assertEquals("Капот | " + newestDate(tabs), row(list, 0));
        assertEquals("Фара | " + first, row(list, 1));

        // The row view may be null here. Position 1 is the older estimate, Фара.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1)); // the older one
        PricingFragment pricing = (PricingFragment) fragment(tabs, "PricingFragment");
        waitUntil(() -> tabs.findViewById(R.id.decorLayout).getVisibility() == View.GONE);
        View view = pricing.getView();
        assertEquals("Фара", text(view, R.id.descriptionTextView));
        assertEquals("1500 ₽", text(view, R.id.minPriceTextView));
        assertEquals("6814 ₽", text(view, R.id.avgPriceTextView));
        assertEquals("24000 ₽", text(view, R.id.maxPriceTextView));
        assertTrue(text(view, R.id.infoTextView).endsWith("запчасти - 22."));
        assertEquals(1, StandInServer.account(EMAIL).remain()); // no estimate was requested
    }

    private static String newestDate(TabActivity tabs) {
        try (Cursor c = tabs.getContentResolver().query(PricingProvider.PRICING_CONTENT_URI, null, null, null, null)) {
            // Takes the provider's first row as the newest estimate, relying on the order the
            // provider returns.
            c.moveToFirst();
            return c.getString(c.getColumnIndex("created_at"));
        }
    }
}
