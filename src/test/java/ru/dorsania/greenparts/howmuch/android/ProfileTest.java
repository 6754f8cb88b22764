/*
 * Tests the profile tab: what it shows for the signed-in account and how pull-to-refresh reloads
 * it from the StandInServer. It also covers how exit signs out and how the refill button and an
 * unknown token are handled. openProfile and pull are shared helpers that reach the tab and
 * trigger a refresh as a user gesture would, then wait for the fragment to finish.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import ru.dorsania.common.GPToken;
import ru.dorsania.common.GPUser;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile tab. */
public class ProfileTest extends AppHarness {

    static View openProfile(TabActivity tabs) {
        tabs.findViewById(R.id.bottomBarItemThree).performClick();
        // Idling the main looper lets the tab's fragment transaction commit, so findFragmentById
        // then finds the profile fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
    }

    /** Pulls to refresh: the layout turns refreshing on and calls its listener, the fragment. */
    static void pull(View profile) throws Exception {
        SwipeRefreshLayout layout = profile.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout.setRefreshing does not notify its listener, so the private listener
        // field is read by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // The wait relies on the fragment turning refreshing off once its reload ends.
        waitUntil(() -> !layout.isRefreshing());
    }

    @Test
    public void profileShowsTheAccountRefreshUpdatesTheFreeCountAndExitSignsOut() throws Exception {
        TabActivity tabs = signIn().get();
        openFilter(tabs, R.id.carLayout);
        calculate(tabs, "Фара");
        // The estimate used one free estimate on the server; the app learns it on refresh.
        View profile = openProfile(tabs);
        // Values are in view order, ending with an estimate count that is still 3 before any
        // refresh.
        assertEquals(Arrays.asList(EMAIL, "2001", "0 ₽", "0 бонусов(а)", "50 ₽", "3"),
                Arrays.asList(text(profile, R.id.emailTextView), text(profile, R.id.accountTextView),
                        text(profile, R.id.balanceTextView), text(profile, R.id.bonusTextView),
                        text(profile, R.id.priceTextView), text(profile, R.id.countTextView)));
        pull(profile);
        // After the refresh the count matches the server: three minus the one estimate is 2.
        assertEquals("2", text(profile, R.id.countTextView));

        profile.findViewById(R.id.button_exit).performClick();
        // Exit both finishes the activity and clears the in-memory session.
        assertTrue(tabs.isFinishing());
        assertFalse(GPUser.getInstance().isAuthorized());
        Cursor users = DBHelper.getInstance(tabs).getDatabase().rawQuery("SELECT token FROM users", null);
        assertTrue(users.moveToFirst());
        // The users row is kept but its token is emptied, so a later start has no session to
        // restore.
        assertEquals("", users.getString(0));
        users.close();
    }

    @Test
    public void refillOpensTheCabinetAndAnUnknownTokenAsksToSignInAgain() throws Exception {
        TabActivity tabs = signIn().get();
        View profile = openProfile(tabs);

        // Registering an app for https VIEW intents gives the refill click a target; chosen then
        // returns the intent that was offered.
        ItemDetailTest.installApp(tabs, Intent.ACTION_VIEW, "https");
        profile.findViewById(R.id.button_refill_balance).performClick();
        Intent browser = ItemDetailTest.chosen(tabs);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The cabinet link carries the current token as a query parameter.
        assertEquals("https://autostore.example/cabinet/login?token=" + GPToken.getToken(), browser.getDataString());

        StandInServer.reset();
        // After reset the server no longer knows the token, so the new balance can appear only
        // when the refresh is repeated after sign-in.
        StandInServer.account(EMAIL).balance = 700;
        pull(profile);
        Dialog signIn = ShadowDialog.getLatestDialog();
        assertTrue(signIn.isShowing());
        assertEquals(tabs.getString(R.string.title_token_expired), ((TextView) signIn.findViewById(R.id.titleTextView)).getText().toString());
        ((EditText) signIn.findViewById(R.id.emailEditText)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.passwordEditText)).setText(PASSWORD);
        signIn.findViewById(R.id.button_enter).performClick();
        // After signing in again the refresh is repeated and shows the new balance.
        waitUntil(() -> text(profile, R.id.balanceTextView).equals("700 ₽"));
    }
}
