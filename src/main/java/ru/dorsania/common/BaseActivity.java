/*
 * A base activity that screens extend to share a progress overlay, a sign-in dialog, the login
 * flow against a JSON web API, and a local SQLite "users" table holding the signed-in user. logIn
 * posts the credentials and saves the returned token. getUserData then fetches the profile, fills
 * the GPUser singleton, may request a bonus package, and writes the user row before reporting to
 * the caller's CustomHandler. refreshUserData refetches the profile with the stored token and
 * reopens the sign-in dialog when the server reports an expired token. This class never assigns
 * mDecorLayout, mDBHelper or mDB, so they must be set before the methods that use them run.
 */
package ru.dorsania.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.concurrent.CancellationException;

public class BaseActivity extends AppCompatActivity{

    /**
     * Built from the runtime class, so log lines carry the subclass name with the "class " prefix
     * that Class.toString adds.
     */
    protected final String LOG_TAG = getClass().toString();

    /**
     * Compared only with the first entry of the packages array; that entry's "remain" value
     * becomes the user's count only when its id equals this constant.
     */
    public static final int    kAPIIdPackageHowMuch5000   = 5444;
    public static final String kServerURL                 = "https://api.service.example/v0/";
    /**
     * Key of the packages array in the user profile response.
     */
    public static final String kAPIPackagesKey            = "packages";

    /**
     * Overlay used as the progress indicator; showProgressBar and hideProgressBar do nothing while
     * it is null.
     */
    protected           FrameLayout     mDecorLayout;
    protected           ViewGroup       mSnackBarLayout;
    protected           DBHelper        mDBHelper;
    protected           SQLiteDatabase  mDB;
    /**
     * Holds only the most recent logIn, getUserData or refreshUserData request, because each call
     * replaces the reference; getBonusPackage keeps its future local, so it is not held here.
     */
    protected           Future<JsonObject> mFutureJson;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the request still referenced here; logIn's callback shows no toast for a
        // CancellationException but still reports false.
        if(mFutureJson != null) mFutureJson.cancel();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        DLog.d(LOG_TAG, "onSaveInstanceState()");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        DLog.d(LOG_TAG, "onRestoreInstanceState()");
    }

    public void showProgressBar() {
        if (mDecorLayout != null) {
            DLog.d(LOG_TAG, "showProgressBar()");
            mDecorLayout.setVisibility(View.VISIBLE);
            mDecorLayout.setEnabled(true);
            // The low-profile flag dims the system bars while the overlay is up.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    public void hideProgressBar() {
        if (mDecorLayout != null) {
            DLog.d(LOG_TAG, "hideProgressBar()");
            mDecorLayout.setVisibility(View.GONE);
            mDecorLayout.setEnabled(false);
            // Passing 0 clears every system UI flag, not only the low-profile one set in
            // showProgressBar.
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    public FrameLayout getDecorLayout() {
        return mDecorLayout;
    }

    public ViewGroup getSnackBarLayout() {
        return mSnackBarLayout;
    }

    // Вытаскиваем данные пользователя из базы
    protected void getUserFromDB() {
        // The cursor is handed to GPUser.init and closed right after, so init must finish reading
        // it before returning.
        DLog.d(LOG_TAG, "count users " + mDBHelper.getCountRowsInDB("SELECT count(*) FROM users", null));
        // Rows whose token is NULL or empty are skipped; addUserInDB and logOut blank tokens
        // rather than deleting rows, so only a signed-in row matches.
        Cursor c = mDB.query("users", null, "token IS NOT NULL AND token != ?", new String[]{""}, null, null, null);
        if (c != null) {
            DLog.d(LOG_TAG, "users with token " + c.getCount());
            GPUser.getInstance().init(c);
            c.close();
        }
    }

    // Сохраняем данные пользователя в базу
    protected void addUserInDB() {
        DLog.d(LOG_TAG, "addUserInDB()");
        ContentValues cv = new ContentValues();
        cv.put("token", "");
        // Blanking every row's token before the insert leaves the new row as the only one that can
        // carry a token, which is the row getUserFromDB then finds.
        int updated_count = mDB.update("users", cv, null, null);
        DLog.d(LOG_TAG, "updated_count " + Integer.toString(updated_count));
        cv.clear();
        cv.put("userId", GPUser.getInstance().getId());
        cv.put("firmId", GPUser.getInstance().getFirmId());
        cv.put("email", GPUser.getInstance().getEmail());
        cv.put("balance", GPUser.getInstance().getBalance());
        cv.put("bonus", GPUser.getInstance().getBonus());
        cv.put("token", GPToken.getToken());
        cv.put("created_at", Utilities.getDateTime());
        // Always adds a new row; earlier rows for the same user stay, with empty tokens.
        mDB.insert("users", null, cv);
    }

    /**
     * Both fields are trimmed before the emptiness test. If both are empty, focus ends on the
     * password field because it is checked second. The handler is called only when both fields
     * have text; on failure nothing is reported, so the sign-in dialog stays open. A null view
     * does nothing.
     */
    public void checkInputData(View view, final CustomHandler handler){
        if(view != null) {
            EditText mEmailView    = (EditText) view.findViewById(R.id.emailEditText);
            EditText mPasswordView = (EditText) view.findViewById(R.id.passwordEditText);
            mEmailView.setError(null);
            mPasswordView.setError(null);

            boolean cancel = false;
            View focusView = null;

            String email = mEmailView.getText().toString().trim();
            String password = mPasswordView.getText().toString().trim();

            if (TextUtils.isEmpty(email)) {
                mEmailView.setError(getString(R.string.error_field_required));
                focusView = mEmailView;
                cancel = true;
            }

            if (TextUtils.isEmpty(password)) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            }

            if (cancel) {
                // focusView is never null here, because every branch that sets cancel also sets
                // it.
                focusView.requestFocus();
            } else {
                if(handler != null) handler.onCompleted(true);
            }
        }
    }

    /**
     * The dialog is not cancelable, so Back cannot close it; only the two buttons do. Cancel
     * reports false at once, while Enter hands the handler to logIn, which reports the outcome
     * after the network calls.
     */
    public void showSignInDialog(String title, final CustomHandler handler) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(view);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        ((TextView) view.findViewById(R.id.titleTextView)).setText(title);
        view.findViewById(R.id.button_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInputData(view, new CustomHandler() {
                    @Override
                    public void onCompleted(Boolean isSuccess) {
                        if (isSuccess) {
                            // Запрос токена
                            logIn(((EditText) view.findViewById(R.id.emailEditText)).getText().toString(), ((EditText) view.findViewById(R.id.passwordEditText)).getText().toString(), handler);
                            // The dialog closes as soon as the request starts; errors surface
                            // later as toasts and through the handler.
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });
        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if(handler != null) handler.onCompleted(false);
            }
        });
        alertDialog.show();
    }

    public void logIn(final String email, String password) {
        logIn(email, password, null);
    }

    /**
     * The progress overlay shown here stays up on success until getUserData's callback hides it,
     * so it covers both requests.
     */
    public void logIn(final String email, String password, final CustomHandler handler) {
        showProgressBar(); // Показываем прогрессбар
        DLog.d(LOG_TAG, "logIn");
        String url = kServerURL.concat("auth/token");
        DLog.d(LOG_TAG, "url " + url);
        mFutureJson = Ion.with(this)
                .load(url)
                .setBodyParameter("login", email)
                .setBodyParameter("pass", password)
                .asJsonObject();
        mFutureJson.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                    hideProgressBar(); // Скрываем прогрессбар
                    e.printStackTrace();
                    // A cancelled request gets no toast but still reports false to the handler.
                    if (!(e instanceof CancellationException)) {
                        // Falls back to a fixed Russian message when the exception carries none.
                        String message = ((e.getMessage() != null) ? e.getMessage() : "Ошибка загрузки данных");
                        if(message != null) Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                    if(handler != null) handler.onCompleted(false);
                } else if (result != null) {
                    DLog.d(LOG_TAG, "code " + result.get("code"));
                    // Any "code" key marks an error response, and only code 400 shows the server's
                    // message. Gson's toString of a numeric 400 gives "400", but a string "400"
                    // would give "\"400\"" with quotes and would not match.
                    if (result.get("code") != null) {
                        hideProgressBar(); // Скрываем прогрессбар
                        if(result.get("code").toString().equals("400")) {
                            Toast.makeText(BaseActivity.this, result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                        }
                        if(handler != null) handler.onCompleted(false);
                    } else {
                        // The token is saved before the profile request because getUserData builds
                        // its URL from GPToken.
                        GPToken.saveToken(result.get("token").getAsString());
                        // The email is forwarded because the profile response is combined with it
                        // in GPUser.init.
                        getUserData(email, handler);
                    }
                }
            }
        });
    }

    public void logOut() {
        GPUser.getInstance().reset();
        GPToken.removeToken();
        // Очищаем токен в базе
        ContentValues cv = new ContentValues();
        cv.put("token", "");
        int updated_count = mDB.update("users", cv, null, null);
        DLog.d(LOG_TAG, "updated_count " + Integer.toString(updated_count));
        DLog.d(LOG_TAG, "getSupportFragmentManager().getBackStackEntryCount() " + getSupportFragmentManager().getBackStackEntryCount());
    }

    protected void getUserData(final String email, final CustomHandler handler) {
        DLog.d(LOG_TAG, "getUserData");
        // The token travels in the query string; the log line below prints only the base path.
        String url = kServerURL + "user/?token=" + GPToken.getToken();
        DLog.d(LOG_TAG, "url " + kServerURL + "user/");
        mFutureJson = Ion.with(this)
                .load(url)
                .asJsonObject();
        mFutureJson.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Hidden before any branch, so the overlay goes away on error, success or the
                // bonus path alike.
                hideProgressBar(); // Скрываем прогрессбар
                if (e != null) {
                    DLog.d(LOG_TAG, e.toString());
                    e.printStackTrace();
                    if (handler != null) handler.onCompleted(false);
                } else if (result != null) {
                    DLog.d(LOG_TAG, "result " + result.toString());
                    GPUser.getInstance().init(email, result); // Запоминаем данные пользователя
                    // A missing array stores the user without a count. An empty array requests a
                    // bonus package first and stores the user only if that succeeds. Otherwise
                    // only the first package is read, and its count is taken only if it is ours.
                    if (result.getAsJsonArray(kAPIPackagesKey) != null) { // Получаем пакет
                        if (result.getAsJsonArray(kAPIPackagesKey).size() > 0) {
                            // The id and remain fields are read without null checks, so the first
                            // package is expected to have both; a different id leaves the count
                            // untouched but still stores the user.
                            if (result.getAsJsonArray(kAPIPackagesKey).get(0).getAsJsonObject().get("id").getAsInt() == kAPIIdPackageHowMuch5000) {
                                GPUser.getInstance().setCount(result.getAsJsonArray(kAPIPackagesKey).get(0).getAsJsonObject().get("remain").getAsString());
                            }
                            addUserInDB();
                            if (handler != null) handler.onCompleted(true);
                        } else { // Дарим пакет
                            getBonusPackage(new CustomHandler() {
                                @Override
                                public void onCompleted(Boolean isSuccess) {
                                    if (isSuccess) {
                                        addUserInDB();
                                        if (handler != null) handler.onCompleted(true);
                                    } else {
                                        if (handler != null) handler.onCompleted(false);
                                    }
                                }
                            });
                        }
                    } else {
                        addUserInDB();
                        if (handler != null) handler.onCompleted(true);
                    }
                }
            }
        });
    }

    /**
     * Uses the stored token, not credentials, and stops the SwipeRefreshLayout spinner instead of
     * the overlay, so refreshLayout must not be null.
     */
    public void refreshUserData(final SwipeRefreshLayout refreshLayout, final CustomHandler handler) { // Обновляем данные пользователя
        DLog.d(LOG_TAG, "refreshUserData");
        String url = kServerURL + "user/?token=" + GPToken.getToken();
        DLog.d(LOG_TAG, "url " + kServerURL + "user/");
        mFutureJson = Ion.with(this)
                .load(url)
                .asJsonObject();
        mFutureJson.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                refreshLayout.setRefreshing(false); // Отключаем ProgressBar
                if (e != null) {
                    DLog.d(LOG_TAG, e.toString());
                    e.printStackTrace();
                    if (handler != null) handler.onCompleted(false);
                } else if (result != null) {
                    if (result.get("code") != null) {
                        DLog.d(LOG_TAG, "result " + result.toString());
                        // Same string comparison as in logIn: a numeric 401 or 403 matches, a
                        // quoted string code does not.
                        String code = result.get("code").toString();
                        // 401 and 403 mean the token expired. After a successful re-login this
                        // method calls itself with the same layout and handler. Cancelling the
                        // dialog, or any other code, reports false.
                        if ((code.equals("401")) || (code.equals("403"))) { // Ошибка срока действия токена
                            showSignInDialog(getResources().getString(R.string.title_token_expired), new CustomHandler() {
                                @Override
                                public void onCompleted(Boolean isSuccess) {
                                    DLog.d(LOG_TAG, "token present " + (GPToken.getToken() != null));
                                    if (isSuccess) {
                                        // Retries with the fresh token; each new 401 or 403 opens
                                        // another dialog, so the cycle repeats until the server
                                        // accepts the token or the user cancels.
                                        refreshUserData(refreshLayout, handler);
                                    } else {
                                        if (handler != null) handler.onCompleted(false);
                                    }
                                }
                            });
                        } else {
                            if (handler != null) handler.onCompleted(false);
                        }
                    } else {
                        DLog.d(LOG_TAG, result.toString());
                        // Passes null as the email, unlike getUserData, since no credentials are
                        // known here.
                        GPUser.getInstance().init(null, result); // Запоминаем данные пользователя
                        if (result.getAsJsonArray(kAPIPackagesKey) != null) { // Получаем пакет
                            // An empty array reports true without requesting a bonus, unlike
                            // getUserData, and writes nothing to the database.
                            if ((result.getAsJsonArray(kAPIPackagesKey).size() > 0) && (result.getAsJsonArray(kAPIPackagesKey).get(0).getAsJsonObject().get("id").getAsInt() == kAPIIdPackageHowMuch5000)) {
                                GPUser.getInstance().setCount(result.getAsJsonArray(kAPIPackagesKey).get(0).getAsJsonObject().get("remain").getAsString());
                            }
                            if (handler != null) handler.onCompleted(true);
                        } else {
                            if (handler != null) handler.onCompleted(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts with type "howmuch" and the token in the query string. The future is kept local, so
     * onDestroy does not cancel it and the request does not replace mFutureJson. Success means the
     * response contains a "package" object.
     */
    private void getBonusPackage(final CustomHandler handler) {
        DLog.d(LOG_TAG, "getBonusPackage()");
        String url = kServerURL + "user/bonus?token=" + GPToken.getToken();
        DLog.d(LOG_TAG, "url " + kServerURL + "user/bonus");
        Future<JsonObject> futureJson = Ion.with(this)
                .load("POST", url)
                .setBodyParameter("type", "howmuch")
                .asJsonObject();
        futureJson.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                    DLog.d(LOG_TAG, e.toString());
                    e.printStackTrace();
                    if (handler != null) handler.onCompleted(false);
                }
                if (result != null) {
                    DLog.d(LOG_TAG, result.toString());
                    // The response's "package" object carries the new remaining count, stored as a
                    // string as in the other paths. An error object has none and reports false.
                    if (result.has("package")) {
                        GPUser.getInstance().setCount(result.getAsJsonObject("package").get("remain").getAsString());
                        if (handler != null) handler.onCompleted(true);
                    } else {
                        if (handler != null) handler.onCompleted(false);
                    }
                }
            }
        });
    }
}
