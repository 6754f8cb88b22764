/*
 * Covers a listing's detail screen. tapListing makes a "Фара" estimate, opens its listings and
 * taps the one with a given title and price; openListing then waits for the detail to show. The
 * tests check the shown fields and seller contacts, and that the thumbnails open GalleryActivity
 * at the tapped page. They also check the dial, mail, copy and share actions, and that an archived
 * listing shows a status banner with no contacts and no sharing. installApp, shareItem and chosen
 * set up and read the intents the activity starts.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import ru.dorsania.common.BaseItem;
import ru.dorsania.common.GalleryActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A listing's detail, its seller's contacts, photos and sharing. */
public class ItemDetailTest extends AppHarness {

    static View openListing(TabActivity tabs, String title, String price) {
        tapListing(tabs, title, price);
        View detail = fragment(tabs, "ItemDetailFragment").getView();
        // Waits for rootLayout to become VISIBLE before any field is read.
        waitUntil(() -> detail.findViewById(R.id.rootLayout).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Estimates "Фара" for cars, opens "Как считали" and taps the row with this title and price. */
    static void tapListing(TabActivity tabs, String title, String price) {
        openFilter(tabs, R.id.carLayout);
        calculate(tabs, "Фара");
        tabs.findViewById(R.id.button_how_calculate).performClick();
        ItemsListFragment list = (ItemsListFragment) fragment(tabs, "ItemsListFragment");
        // All 20 rows of the first page must be present before the search; a row that is not
        // loaded cannot be found.
        waitUntil(() -> list.getItemsList().size() == 20);
        ListView rows = list.getListView();
        for (int i = 0; i < list.getItemsList().size(); i++) {
            BaseItem item = (BaseItem) rows.getItemAtPosition(i);
            // A row is chosen only when both its title and its price match.
            if (item.getTitle().equals(title) && item.getPriceWithCurrency().equals(price)) {
                // The row's own view is passed, so the click reaches the list's item listener the
                // way a real tap would.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + title + " " + price);
    }

    @Test
    public void detailShowsThePartTheSellerAndPhotosThatOpenTheGallery() {
        TabActivity tabs = signIn().get();
        View detail = openListing(tabs, "Фара Toyota Corolla NZE121 1NZ-FE", "4500 ₽");
        // The contacts get their own wait, separate from the rest of the detail.
        waitUntil(() -> detail.findViewById(R.id.rootContactView).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Фара Toyota Corolla NZE121 1NZ-FE", "4500 ₽", "Москва", "б/у",
                        "Без сколов, крепления целы", "Объявление № 1", "01.03.2024"),
                Arrays.asList(text(detail, R.id.titleTextView), text(detail, R.id.priceTextView),
                        text(detail, R.id.townTextView), text(detail, R.id.conditionTextView),
                        text(detail, R.id.remarkTextView), text(detail, R.id.adNumberTextView),
                        text(detail, R.id.adDateTextView)));
        // The two phones of the contact show on two lines.
        assertEquals(Arrays.asList("Авторазбор «Восток»", "+7 495 123-45-67\n+7 916 765-43-21",
                        "vostok@parts.example", "www.vostok-parts.example", "skype: vostok.parts",
                        "Работаем ежедневно с 9 до 21. Отправка в регионы."),
                Arrays.asList(text(detail, R.id.contactNameTextView), text(detail, R.id.contactPhoneTextView),
                        text(detail, R.id.contactEmailTextView), text(detail, R.id.contactWebTextView),
                        text(detail, R.id.contactSkypeTextView), text(detail, R.id.contactInfoTextView)));

        ViewGroup thumbs = detail.findViewById(R.id.linear);
        // One thumbnail per photo.
        assertEquals(3, thumbs.getChildCount());
        View decor = tabs.getWindow().getDecorView();
        // Drawing the window onto a bitmap lays out and renders the thumbnails. The wait repeats
        // the draw until all three drawables have a real width.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        waitUntil(() -> {
            decor.draw(canvas);
            for (int i = 0; i < 3; i++) {
                ImageView thumb = (ImageView) thumbs.getChildAt(i);
                if (thumb.getDrawable() == null || thumb.getDrawable().getIntrinsicWidth() <= 0) return false;
            }
            return true;
        });

        // Tapping the third thumbnail must open the gallery with all three URLs at index 2.
        thumbs.getChildAt(2).performClick();
        Intent gallery = shadowOf(tabs).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        ArrayList<String> urls = gallery.getStringArrayListExtra("photoGalleryURLs");
        assertEquals(3, urls.size());
        assertTrue(urls.get(2).endsWith("/photos/1-3.png?w=1280"));
        assertEquals(2, gallery.getIntExtra("pageNumber", -1));
        // Building the gallery from the recorded intent checks that the pager holds three pages
        // and opens on page 2.
        GalleryActivity pager = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        ViewPager viewPager = pager.findViewById(R.id.galleryViewPager);
        assertEquals(3, viewPager.getAdapter().getCount());
        assertEquals(2, viewPager.getCurrentItem());
    }

    /** Lets intent.resolveActivity find an app of another package for this action and scheme. */
    static void installApp(Context context, String action, String scheme) throws Exception {
        ComponentName app = new ComponentName("other.app", "other.app.Main");
        // The activity is registered first, so the package manager knows it before a filter is
        // attached.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents resolve only to filters with CATEGORY_DEFAULT, so the filter needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The detail's options menu as the activity builds it, or null when it has no share item. */
    static MenuItem shareItem(TabActivity tabs) {
        // The PopupMenu just provides an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(tabs, null).getMenu();
        tabs.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            // The share item is found by its shown title.
            if ("Поделиться".contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    static Intent chosen(TabActivity tabs) {
        // Dial and share go through a chooser; the intent actually sent is in its EXTRA_INTENT.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void contactRowsDialMailAndCopyAndTheMenuSharesTheLink() throws Exception {
        TabActivity tabs = signIn().get();
        View detail = openListing(tabs, "Фара Toyota Corolla NZE121 1NZ-FE", "4500 ₽");
        waitUntil(() -> detail.findViewById(R.id.rootContactView).getVisibility() == View.VISIBLE);

        // The phone row's context menu: one item per phone; the chosen one goes to the dialer.
        detail.findViewById(R.id.contactPhoneLayout).performClick();
        // Tapping the phone row opens a list dialog with one entry per phone.
        ListView phones = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, phones.getAdapter().getCount());
        assertEquals("+7 495 123-45-67", phones.getAdapter().getItem(0).toString());
        // Taps the second phone, whose number then goes to the dialer through the chooser.
        phones.performItemClick(phones.getAdapter().getView(1, null, phones), 1, 1);
        Intent dial = chosen(tabs);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+7 916 765-43-21", dial.getData().toString());

        // Gives resolveActivity an app for mailto, so the mail row has a target; that intent is
        // started directly, not through a chooser.
        installApp(tabs, Intent.ACTION_SENDTO, "mailto");
        ((View) detail.findViewById(R.id.contactEmailTextView).getParent()).performClick();
        Intent mail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is the bare mailto scheme. The address travels in EXTRA_EMAIL, and the subject
        // carries the listing's number 1.
        assertEquals("mailto:", mail.getData().toString());
        assertArrayEquals(new String[]{"vostok@parts.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Вопрос по объявлению 1 на сайте AutoBazaar.example", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The copy row puts the e-mail address on the clipboard.
        detail.findViewById(R.id.contactEmailCopyLayout).performClick();
        ClipboardManager clipboard = (ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("vostok@parts.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Selecting share must report the item as handled.
        assertTrue(tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shareItem(tabs)));
        Intent share = chosen(tabs);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the listing's page address, ending in its section and its id.
        assertEquals("https://autobazaar.example/carparts/1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void archivedListingShowsTheBannerWithoutContactsOrSharing() {
        TabActivity tabs = signIn().get();
        View detail = openListing(tabs, "Фара Toyota Corolla ZRE151 1ZR-FE", "1500 ₽");
        // A contact request, had one started, shows this bar until it answers.
        waitUntil(() -> detail.findViewById(R.id.progressBarContact).getVisibility() == View.GONE);
        // The status banner shows, and the contacts stay hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.adStatusView).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.rootContactView).getVisibility());
        // The menu of an archived listing has no share item.
        assertNull(shareItem(tabs));
    }
}
