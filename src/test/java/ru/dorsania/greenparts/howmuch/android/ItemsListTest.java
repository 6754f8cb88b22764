package ru.dorsania.greenparts.howmuch.android;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The listings behind an estimate, paged and sorted. */
public class ItemsListTest extends AppHarness {

    @Test
    public void howCalculatedPagesOnScrollAndSortsByPrice() {
        ItemsListFragment items = openItems(false);
        ListView list = items.getListView();
        waitUntil(() -> items.getAdapter().getCount() == 20); // page 1 of the 22 matches
        assertEquals("Фара Toyota Corolla ZRE151 1ZR-FE | 1500 ₽, Новосибирск", row(list, 0));
        assertEquals("Фара Hyundai Solaris HCR G4LC | 12800 ₽, Новосибирск", row(list, 19));

        // A touch scroll that reaches the end loads page 2.
        items.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        items.onScroll(list, 10, 11, 21);
        waitUntil(() -> items.getAdapter().getCount() == 22);
        assertEquals("Фара Land Rover Discovery 3 L319 276DT | 24000 ₽, Москва", row(list, 21));

        ((Spinner) list.getRootView().findViewById(R.id.priceOrderSpinner)).setSelection(1); // descending
        waitUntil(() -> items.getAdapter().getCount() == 20 && row(list, 0).contains("24000"));
        assertEquals("Фара Toyota Camry ASV50 2AR-FE | 15500 ₽, Санкт-Петербург", row(list, 1));
    }

    /**
     * The server forgot the estimate and the token: the 401 asks for a device token, which first fails and offers a
     * retry, then brings an empty page.
     */
    @Test
    public void listingsTheServerForgotShowOneNotFoundRow() {
        ItemsListFragment items = openItems(true);
        TabActivity tabs = (TabActivity) items.getActivity();
        waitUntil(() -> tabs.findViewById(R.id.snackbar_action) != null);
        assertEquals("Произошла ошибка", text(tabs, R.id.snackbar_text));
        StandInServer.failing.clear();
        tabs.findViewById(R.id.snackbar_action).performClick();
        ListView list = items.getListView();
        waitUntil(() -> items.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list); // list_item_1: no second line
        assertEquals("Ничего не найдено", text(row, R.id.text1));
        assertNull(row.findViewById(R.id.text2));
        list.performItemClick(row, 0, 0);
        assertNull(fragment((TabActivity) items.getActivity(), "ItemDetailFragment"));
    }

    /** An estimate of "Фара" for cars, then "how it was calculated"; the server may first forget it and refuse tokens. */
    private static ItemsListFragment openItems(boolean forget) {
        TabActivity tabs = signIn().get();
        openFilter(tabs, R.id.carLayout);
        calculate(tabs, "Фара");
        if (forget) {
            StandInServer.reset();
            StandInServer.failing.put("/v0/auth/token", UNAVAILABLE);
        }
        tabs.findViewById(R.id.button_how_calculate).performClick();
        return (ItemsListFragment) fragment(tabs, "ItemsListFragment");
    }
}
