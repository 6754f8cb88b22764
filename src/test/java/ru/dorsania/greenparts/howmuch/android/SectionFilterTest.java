/*
 * Checks that each section tile opens its own filter. The car filter has handbook pickers for
 * mark, model, frame and engine; the moto filter takes a typed mark and has no type chooser.
 * Picker fragments are found by a tag built from "Handbook", the picker's name and "Fragment".
 */
package ru.dorsania.greenparts.howmuch.android;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A section tile on the first tab opens that section's filter. */
public class SectionFilterTest extends AppHarness {

    @Test
    public void carTileOpensTheCarFilterWithPickersAndMotoTheTechFilter() {
        TabActivity tabs = signIn().get();
        FilterFragment car = openFilter(tabs, R.id.carLayout);
        assertEquals("В разделе «Автозапчасти»", tabs.getSupportActionBar().getSubtitle());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.typeChooseLayout).getVisibility());
        assertFalse(car.getView().findViewById(R.id.markView) instanceof EditText);
        int[] rows = {R.id.markLayout, R.id.modelLayout, R.id.frameLayout, R.id.engineLayout};
        String[] pickers = {"Marks", "Models", "Frames", "Engines"};
        // Each picker opens while the filter is hidden, and Back must pop it, so every row is
        // tried from the filter again.
        for (int i = 0; i < rows.length; i++) {
            car.getView().findViewById(rows[i]).performClick();
            assertNotNull(pickers[i], fragment(tabs, "Handbook" + pickers[i] + "Fragment"));
            assertTrue(car.isHidden());
            tabs.onBackPressed();
            assertNull(fragment(tabs, "Handbook" + pickers[i] + "Fragment"));
        }

        // One more Back pops the car filter itself and returns to the category screen.
        tabs.onBackPressed();
        assertTrue(fragment(tabs, "CategoryFragment").isVisible());
        FilterFragment moto = openFilter(tabs, R.id.motoLayout);
        assertEquals("В разделе «Мотозапчасти»", tabs.getSupportActionBar().getSubtitle());
        // typeChooseLayout is looked up in the moto filter's own view, where it is hidden.
        assertEquals(View.GONE, moto.getView().findViewById(R.id.typeChooseLayout).getVisibility());
        // The tech layout takes the mark typed in: its row opens no picker.
        assertTrue(moto.getView().findViewById(R.id.markView) instanceof EditText);
        moto.getView().findViewById(R.id.markLayout).performClick();
        assertNull(fragment(tabs, "HandbookMarksFragment"));
    }
}
