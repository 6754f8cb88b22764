/*
 * Covers LoginActivity. The tests check that sign-in opens TabActivity and saves the session in
 * the users table, and that a later start restores it. They also check the outcome logIn reports
 * and the handling of form and server errors. submitLogin from AppHarness fills in and submits the
 * form. GPUser is a shared singleton, so resetting it stands for a new process.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.dorsania.common.GPUser;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and sign in. */
public class SignInTest extends AppHarness {

    @Test
    public void signInOpensTabsAndTheSavedSessionSkipsTheFormNextTime() {
        LoginActivity login = submitLogin(EMAIL, PASSWORD);
        // The activity finishes only after the sign-in request completes, so the test waits for
        // that.
        waitUntil(login::isFinishing);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        // A new account has no package: sign-in asked for the bonus one.
        assertEquals("3", GPUser.getInstance().getCount());
        Cursor users = DBHelper.getInstance(login).getDatabase().rawQuery("SELECT email, token FROM users", null);
        assertTrue(users.moveToFirst());
        assertEquals(EMAIL, users.getString(0));
        // A non-empty stored token is what lets a later start skip the form.
        assertFalse(users.getString(1).isEmpty());
        users.close();

        // The next start, in a new process, restores the session from the users table.
        GPUser.getInstance().reset();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the saved row present, setup alone finishes LoginActivity and starts TabActivity
        // without the form.
        assertTrue(again.isFinishing());
        assertEquals(TabActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(EMAIL, GPUser.getInstance().getEmail());
    }

    /** Sign-in reports its outcome: another service's package first still signs in, a refused bonus says false. */
    @Test
    public void anotherServicesPackageStillSignsInAndARefusedBonusReportsFailure() {
        LoginActivity first = submitLogin(EMAIL, PASSWORD); // a new account gets the bonus package
        waitUntil(first::isFinishing);
        first.logOut();
        // The account's packageId is changed between sign-ins, so the second sign-in finds a
        // different package already present.
        StandInServer.account(EMAIL).packageId = 7000;
        LoginActivity again = submitLogin(EMAIL, PASSWORD);
        waitUntil(again::isFinishing);
        assertEquals(TabActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.logOut();

        // Failing the bonus request makes a first sign-in of a new address fail at that step.
        StandInServer.failing.put("/v0/user/bonus", UNAVAILABLE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A one-slot array lets the lambda record the result; null means logIn has not reported
        // yet.
        Boolean[] outcome = {null};
        login.logIn("second@example.com", "secret2", isSuccess -> outcome[0] = isSuccess);
        waitUntil(() -> outcome[0] != null);
        assertFalse(outcome[0]);
    }

    @Test
    public void emptyFieldsAreMarkedRequiredAndNothingIsSent() {
        // A single space counts as empty, so both fields get the required error.
        LoginActivity login = submitLogin("", " ");
        String required = login.getString(R.string.error_field_required);
        assertEquals(required, ((EditText) login.findViewById(R.id.emailEditText)).getError().toString());
        assertEquals(required, ((EditText) login.findViewById(R.id.passwordEditText)).getError().toString());
        assertFalse(login.isFinishing());
        // The login screen stays open and starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = submitLogin(EMAIL, "wrong");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Неверный e-mail или пароль", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A wrong password also leaves GPUser unauthorized.
        assertFalse(GPUser.getInstance().isAuthorized());
    }
}
