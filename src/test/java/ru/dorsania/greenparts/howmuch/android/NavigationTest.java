/*
 * Exercises TabActivity's Up and Back handling and what survives activity recreation under
 * Robolectric, using AppHarness helpers and the StandInServer. Each test signs in first, then
 * navigates by clicking views or calling lifecycle methods. It then rebuilds the activity with
 * ActivityController.recreate and checks which screen, tab and downloaded data come back. The last
 * test depends on call order: server failures are set or cleared before each recreate, so the
 * rebuilt detail screen's fresh downloads get the intended answer.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Navigation and recreation. */
public class NavigationTest extends AppHarness {

    @Test
    public void upPopsTheStackBackWithNoStackSendsTheTaskBackAndTheTabSurvivesRecreation() {
        ActivityController<TabActivity> controller = signIn();
        TabActivity tabs = controller.get();
        openFilter(tabs, R.id.carLayout);
        // Up with a filter on the stack must be handled (returns true) and pop that filter,
        // leaving the category screen visible.
        assertTrue(tabs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(fragment(tabs, "FilterFragment"));
        assertTrue(fragment(tabs, "CategoryFragment").isVisible());

        // With nothing left to pop, Back moves the task to the back rather than finishing the
        // activity.
        tabs.onBackPressed();
        assertTrue(shadowOf(tabs).isTaskMovedToBack());
        assertFalse(tabs.isFinishing());

        tabs.findViewById(R.id.bottomBarItemTwo).performClick();
        // The test checks both the selected tab view and the container's fragment, so it catches a
        // recreation that restores only one of them.
        controller.recreate();
        tabs = controller.get();
        assertTrue(tabs.findViewById(R.id.bottomBarItemTwo).isSelected());
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PricingHistoryFragment);
    }

    @Test
    public void recreationKeepsTheDetailScreen() {
        ActivityController<TabActivity> controller = signIn();
        View before = ItemDetailTest.openListing(controller.get(), "Фара Toyota Corolla NZE121 1NZ-FE", "4500 ₽");
        // Waiting for the contacts means recreation starts from a fully loaded detail, so the
        // later contact checks test what was kept.
        waitUntil(() -> before.findViewById(R.id.rootContactView).getVisibility() == View.VISIBLE);
        controller.recreate();
        View after = fragment(controller.get(), "ItemDetailFragment").getView();
        assertEquals(View.VISIBLE, after.findViewById(R.id.rootLayout).getVisibility());
        assertEquals("Фара Toyota Corolla NZE121 1NZ-FE", text(after, R.id.titleTextView));
        assertEquals(View.VISIBLE, after.findViewById(R.id.rootContactView).getVisibility());
        assertEquals("Авторазбор «Восток»", text(after, R.id.contactNameTextView));
    }

    /** A detail recreated before its item, then its contacts, had arrived downloads them again. */
    @Test
    public void recreationBeforeTheItemOrItsContactsArrivedDownloadsThemAgain() {
        ActivityController<TabActivity> controller = signIn();
        // The item download fails first, so the detail is recreated before its item ever arrived.
        StandInServer.failing.put("/v0/carparts/", UNAVAILABLE);
        ItemDetailTest.tapListing(controller.get(), "Фара Toyota Corolla NZE121 1NZ-FE", "4500 ₽");
        // The toast marks the end of the failed request; clearing the failure earlier could let
        // the item load in the first activity.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        StandInServer.failing.clear();
        // This time the item loads but the contacts fail, which covers a detail recreated with its
        // item but without contacts.
        StandInServer.failing.put("/v0/contacts/", UNAVAILABLE);
        controller.recreate();
        View detail = fragment(controller.get(), "ItemDetailFragment").getView();
        // Both conditions are needed: the item shown and the contact spinner gone together mean
        // the contact request has ended.
        waitUntil(() -> detail.findViewById(R.id.rootLayout).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.progressBarContact).getVisibility() == View.GONE);
        assertEquals(View.GONE, detail.findViewById(R.id.rootContactView).getVisibility());

        StandInServer.failing.clear();
        // With no failures left, this recreation must request the contacts again and show them.
        controller.recreate();
        View after = fragment(controller.get(), "ItemDetailFragment").getView();
        waitUntil(() -> after.findViewById(R.id.rootContactView).getVisibility() == View.VISIBLE);
        assertEquals("Авторазбор «Восток»", text(after, R.id.contactNameTextView));
    }
}
