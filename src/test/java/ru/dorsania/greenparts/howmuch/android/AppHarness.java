package ru.dorsania.greenparts.howmuch.android;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import ru.dorsania.common.GPToken;
import ru.dorsania.common.GPUser;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the stand-in server, the app's static state cleared between tests
 * (user, token and database live in statics, as in one process), waiting for Ion's callbacks on
 * the main looper, and signing in through the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String EMAIL = "user@example.com";
    static final String PASSWORD = "secret1";
    /** An error object as a failing server path answers it (StandInServer.failing). */
    static final String UNAVAILABLE = "{\"code\":503,\"message\":\"Сервис недоступен\"}";

    @Before
    public void startServerAndClearApp() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        GPUser.getInstance().reset();
        GPToken.removeToken();
        setStatic(DBHelper.class, "mInstance");
        setStatic(ru.dorsania.common.DBHelper.class, "mDB");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds; Ion answers from its own thread. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Fills the launcher's sign-in form and taps "enter"; returns the launcher. */
    static LoginActivity submitLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.button_enter).performClick();
        return login;
    }

    /** Signs in through the launcher and starts the TabActivity it opens. */
    static ActivityController<TabActivity> signIn() {
        LoginActivity login = submitLogin(EMAIL, PASSWORD);
        waitUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(TabActivity.class, next).setup();
    }

    /** Taps a section's tile on the first tab and returns the filter it opens. */
    static FilterFragment openFilter(TabActivity tabs, int sectionTileId) {
        tabs.findViewById(sectionTileId).performClick();
        return (FilterFragment) fragment(tabs, "FilterFragment");
    }

    /** Types the part name into the open filter, taps "calculate" and waits for the answer. */
    static PricingFragment calculate(TabActivity tabs, String partName) {
        ((EditText) tabs.findViewById(R.id.typeEditText)).setText(partName);
        tabs.findViewById(R.id.button_calculate).performClick();
        PricingFragment pricing = (PricingFragment) fragment(tabs, "PricingFragment");
        waitUntil(() -> tabs.findViewById(R.id.decorLayout).getVisibility() == View.GONE);
        return pricing;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(TabActivity tabs, int id) {
        return text(tabs.getWindow().getDecorView(), id);
    }

    /** A list row as its two text views show it: "text1 | text2". */
    static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.text1) + " | " + text(row, R.id.text2);
    }

    static Fragment fragment(TabActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
