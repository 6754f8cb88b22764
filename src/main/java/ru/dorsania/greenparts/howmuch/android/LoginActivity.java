/*
 * Decides at start whether the sign-in form is needed at all: it opens the database, restores any
 * saved user, and goes straight to TabActivity when that user is authorized. Otherwise the form's
 * enter button chains two callbacks, checkInputData and then BaseActivity.logIn with the typed
 * email and password, and only a successful login opens the tabs. Both paths end by finishing this
 * activity.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ru.dorsania.common.BaseActivity;
import ru.dorsania.common.CustomHandler;
import ru.dorsania.common.GPUser;

/**
 * Launcher. A session saved in the users table opens the tabs at once. Otherwise the sign-in form
 * (dialog_login) is the screen, and the tabs open once BaseActivity.logIn succeeds.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is opened here because getUserFromDB, the next step, is where the saved
        // session is restored.
        mDBHelper = DBHelper.getInstance(this);
        mDB = mDBHelper.getDatabase();

        getUserFromDB();
        if (GPUser.getInstance().isAuthorized()) {
            showTabActivity();
            // Returning skips building the form for an activity that is already finishing.
            return;
        }

        final View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
        setContentView(view);
        view.findViewById(R.id.button_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkInputData answers only when both fields are filled.
                checkInputData(view, new CustomHandler() {
                    @Override
                    public void onCompleted(Boolean isSuccess) {
                        // The fields are read when the check answers, so the text sent is what the
                        // form holds at that moment.
                        logIn(((EditText) view.findViewById(R.id.emailEditText)).getText().toString(),
                                ((EditText) view.findViewById(R.id.passwordEditText)).getText().toString(),
                                new CustomHandler() {
                                    @Override
                                    public void onCompleted(Boolean isSuccess) {
                                        // On failure the form simply stays on screen for another
                                        // try.
                                        if (isSuccess) showTabActivity();
                                    }
                                });
                    }
                });
            }
        });
        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showTabActivity() {
        startActivity(new Intent(this, TabActivity.class));
        // Finishing removes the launcher from the back stack, so Back from the tabs does not bring
        // the form back.
        finish();
    }
}
