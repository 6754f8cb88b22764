/*
 * Drives the estimate flow end to end: AppHarness opens a section filter, calculate submits a part
 * name, and the tests check the result panel, the error panel, the rows stored through
 * PricingProvider and the estimate count the StandInServer keeps for the account. The account
 * starts with three estimates, and each charged request lowers
 * StandInServer.account(EMAIL).remain() by one. The counts across a test therefore trace how many
 * requests were really charged. Failures come from StandInServer.reset, which forgets the token,
 * or from mapping a path in StandInServer.failing to a response body. storedRows reads the table
 * back as one space-joined string per row.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Calculating an estimate, and its error paths. */
public class PricingTest extends AppHarness {

    @Test
    public void estimateIsShownStoredRecalculatedAndKeptOnRecreation() {
        ActivityController<TabActivity> controller = signIn();
        TabActivity tabs = controller.get();
        openFilter(tabs, R.id.carLayout);
        calculate(tabs, "Фара");

        assertEquals(View.VISIBLE, tabs.findViewById(R.id.rootLayout).getVisibility());
        assertEquals("Фара", text(tabs, R.id.descriptionTextView));
        assertEquals("1500 ₽", text(tabs, R.id.minPriceTextView));
        assertEquals("6814 ₽", text(tabs, R.id.avgPriceTextView));
        assertEquals("24000 ₽", text(tabs, R.id.maxPriceTextView));
        String info = text(tabs, R.id.infoTextView);
        // The date changes with the day of the run, so only its shape is matched; the trailing 22
        // is the same parts count stored in the row below.
        assertTrue(info, info.matches("Расчет составлен \\d\\d\\.\\d\\d\\.\\d{4}, по данным: запчасти - 22\\."));
        // Fields follow storedRows' order: min 1500, avg 6814, max 24000, parts 22, then
        // description, item type and type.
        assertEquals("1500 6814 24000 22 Фара car Фара", storedRows(tabs).get(0));
        // Three estimates minus this one leaves two.
        assertEquals(2, StandInServer.account(EMAIL).remain());

        // Recalculate sends a new charged request, so a second row is stored and the count drops
        // from 2 to 1.
        tabs.findViewById(R.id.button_recalculate).performClick();
        waitUntil(() -> tabs.findViewById(R.id.rootLayout).getVisibility() == View.VISIBLE);
        assertEquals(2, storedRows(tabs).size());
        assertEquals(1, StandInServer.account(EMAIL).remain());

        // Recreated, the screen shows the stored result again without a new (paid) request.
        controller.recreate();
        TabActivity again = controller.get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.rootLayout).getVisibility());
        assertEquals("6814 ₽", text(again, R.id.avgPriceTextView));
        // Still 1: the recreated screen showed the stored row and sent nothing.
        assertEquals(1, StandInServer.account(EMAIL).remain());
        again.findViewById(R.id.button_how_calculate).performClick();
        ItemsListFragment items = (ItemsListFragment) fragment(again, "ItemsListFragment");
        // The wait is needed because ItemsListFragment fills its adapter asynchronously; the test
        // waits for 20 entries.
        waitUntil(() -> items.getAdapter().getCount() == 20);
    }

    @Test
    public void emptyPartNameOpensNothingAndNoMatchShowsNoRetry() {
        TabActivity tabs = signIn().get();
        openFilter(tabs, R.id.motoLayout);
        // No part name has been typed, so the click must stop at a toast without opening
        // PricingFragment.
        tabs.findViewById(R.id.button_calculate).performClick();
        assertEquals("Укажите название запчасти", ShadowToast.getTextOfLatestToast());
        assertNull(fragment(tabs, "PricingFragment"));

        // Moto listings in Сочи hold no "Фара": the server answers 204 and charges nothing.
        tabs.findViewById(R.id.townLayout).performClick();
        ListView towns = fragment(tabs, "HandbookTownsFragment").getView().findViewById(android.R.id.list);
        // Waiting for more than three rows makes sure the town list has loaded before it is
        // scanned.
        waitUntil(() -> towns.getCount() > 3);
        for (int i = 0; i < towns.getCount(); i++) {
            Object row = towns.getItemAtPosition(i);
            // The list rows are cursors, so the town is matched by its townName column rather than
            // by position.
            if (row instanceof Cursor && "Сочи".equals(((Cursor) row).getString(((Cursor) row).getColumnIndex("townName")))) {
                towns.performItemClick(null, i, towns.getItemIdAtPosition(i));
            }
        }
        assertEquals("Сочи", text(tabs, R.id.townTextView));
        calculate(tabs, "Фара");

        // The 204 answer shows the error panel with no retry button and hides the result; no row
        // is stored and all three estimates remain.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(tabs.getString(R.string.title_no_parts), text(tabs, R.id.errorTextView));
        assertEquals(View.GONE, tabs.findViewById(R.id.errorButton).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.rootLayout).getVisibility());
        assertEquals(0, storedRows(tabs).size());
        assertEquals(3, StandInServer.account(EMAIL).remain());
    }

    @Test
    public void signedOutEstimateAsksToSignInOnTheErrorPanel() {
        TabActivity tabs = signIn().get();
        // logOut ends the session while the activity stays open, so the next estimate goes out
        // without a valid session.
        tabs.logOut();
        openFilter(tabs, R.id.carLayout);
        calculate(tabs, "Фара");
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.errorLayout).getVisibility());
        // Signed out, the token message appears on the error panel itself, not in a sign-in
        // dialog.
        assertEquals(tabs.getString(R.string.title_token_expired), text(tabs, R.id.errorTextView));
    }

    /** The 403's message is compared as a string (a mended slip compared its JSON text, quotes and all). */
    @Test
    public void fourthEstimateWithoutMoneyShowsTheMessageAndNoSignIn() {
        TabActivity tabs = signIn().get();
        openFilter(tabs, R.id.carLayout);
        calculate(tabs, "Фара");
        // One calculate plus three recalculates make four requests against three estimates: 3 to
        // 2, 2 to 1, 1 to 0, then a 403 on the fourth.
        for (int i = 0; i < 3; i++) {
            tabs.findViewById(R.id.button_recalculate).performClick();
            // Waiting for decorLayout to be hidden lets each request settle before the next click.
            waitUntil(() -> tabs.findViewById(R.id.decorLayout).getVisibility() == View.GONE);
        }
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.errorLayout).getVisibility());
        assertEquals("Недостаточно денег на счете", text(tabs, R.id.errorTextView));
        assertEquals(View.GONE, tabs.findViewById(R.id.rootLayout).getVisibility());
        // A 403 that carries a message is shown on the panel and opens no sign-in dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // Only the three charged estimates were stored; the refused fourth adds no row.
        assertEquals(3, storedRows(tabs).size());
    }

    @Test
    public void expiredTokenAsksToSignInThenRepeatsTheRequest() {
        TabActivity tabs = signIn().get();
        openFilter(tabs, R.id.carLayout);
        StandInServer.reset(); // the server forgets the user's token
        // The server no longer knows the token, so it refuses the request and the app asks for
        // sign-in through a dialog.
        calculate(tabs, "Фара");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(tabs.getString(R.string.title_token_expired),
                ((TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
        // No result is shown while the dialog is waiting.
        assertEquals(View.GONE, tabs.findViewById(R.id.rootLayout).getVisibility());
        ((EditText) dialog.findViewById(R.id.emailEditText)).setText(EMAIL);
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText(PASSWORD);
        // Signing in from the dialog repeats the estimate request without another tap.
        dialog.findViewById(R.id.button_enter).performClick();

        waitUntil(() -> tabs.findViewById(R.id.rootLayout).getVisibility() == View.VISIBLE);
        assertEquals("6814 ₽", text(tabs, R.id.avgPriceTextView));
        assertEquals(1, storedRows(tabs).size());
        // Two remain, so only one estimate was charged across the refused request and its repeat.
        assertEquals(2, StandInServer.account(EMAIL).remain());

        // A 403 without a message is taken as an expired token too.
        StandInServer.failing.put("/v0/services/howmuch/", "{\"code\":403}");
        tabs.findViewById(R.id.button_recalculate).performClick();
        // The first dialog has already been used, so a new dialog instance shows that the 403 was
        // taken as an expired token again.
        waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The `pricing` rows, newest first, read through the app's provider. */
    private static List<String> storedRows(TabActivity tabs) {
        List<String> rows = new ArrayList<>();
        // With all-null arguments the query returns every row; try-with-resources closes the
        // cursor even if reading a column throws.
        try (Cursor c = tabs.getContentResolver().query(PricingProvider.PRICING_CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                // Each row is joined with spaces in a fixed column order, which the expected
                // strings in the tests must match.
                rows.add(c.getInt(c.getColumnIndex("priceMin")) + " " + c.getInt(c.getColumnIndex("priceAvg")) + " "
                        + c.getInt(c.getColumnIndex("priceMax")) + " " + c.getInt(c.getColumnIndex("partsCount")) + " "
                        + c.getString(c.getColumnIndex("description")) + " " + c.getString(c.getColumnIndex("itemType"))
                        + " " + c.getString(c.getColumnIndex("type")));
            }
        }
        return rows;
    }
}
