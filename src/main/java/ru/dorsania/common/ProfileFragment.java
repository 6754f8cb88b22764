/*
 * Shows the signed-in user's profile, with a button that opens a browser at a cabinet login URL
 * carrying the stored token. It also offers a password recovery dialog that posts an e-mail to the
 * restore endpoint. A view is built only for an authorized user. updateViews fills the text fields
 * from GPUser and needs the views created by onCreateView. Subclasses can swap the layout through
 * getRootViewResource.
 */
package ru.dorsania.common;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class ProfileFragment extends BaseFragment {
    static final String TAG = "ProfileFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    protected TextView mEmailTextView;
    protected TextView mAccountTextView;
    protected TextView mBalanceTextView;
    protected TextView mBonusTextView;
    /**
     * Read from arguments in onCreate; newInstance sets no arguments, so they stay null for
     * fragments made there.
     */
    private String mParam1;
    private String mParam2;

    public ProfileFragment() { }

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        // The title follows the authorization state: the cabinet title when signed in, the sign-in
        // title otherwise.
        String title = GPUser.getInstance().isAuthorized() ? "Личный кабинет" : "Вход";
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // When the user is not authorized, the method returns null and the text fields stay unset.
        if(GPUser.getInstance().isAuthorized()) {
            rootView = inflater.inflate(getRootViewResource(), container, false);
            rootView.findViewById(R.id.button_refill_balance).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refillBalance();
                }
            });

            mEmailTextView = (TextView) rootView.findViewById(R.id.emailTextView);
            mAccountTextView = (TextView) rootView.findViewById(R.id.accountTextView);
            mBalanceTextView = (TextView) rootView.findViewById(R.id.balanceTextView);
            mBonusTextView = (TextView) rootView.findViewById(R.id.bonusTextView);
        }
        return rootView;
    }

    /**
     * Subclasses override this to show another layout in the authorized branch.
     */
    protected int getRootViewResource() {
        DLog.d(LOG_TAG, "getRootViewResource");
        return R.layout.fragment_profile_logged;
    }

    protected void passwordRecovery() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_recovery, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(view);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        view.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Kept for the callback, which may run after this fragment has left its activity.
                final BaseActivity activity = getMainActivity();
                activity.showProgressBar();

                // The address is trimmed before it is sent as the "login" parameter.
                String email = ((EditText) view.findViewById(R.id.emailEditText)).getText().toString().trim();

                String kUrl = "https://api.autostore.example/v0/auth/restore";
                Future<JsonObject> future = Ion.with(getActivity())
                    .load(kUrl)
                    .setBodyParameter("login", email)
                    .asJsonObject();

                future.setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The progress bar is hidden first, whatever the outcome.
                        activity.hideProgressBar();

                        // An error and a result are checked separately, so an error toast does not
                        // stop a result from being handled.
                        if(e != null) {
                            DLog.d(LOG_TAG, e.toString());
                            e.printStackTrace();
                            Toast.makeText(activity.getApplicationContext(), getErrorString(e, null), Toast.LENGTH_SHORT).show();
                        }
                        if (result != null) {
                            DLog.d(LOG_TAG, result.toString());
                            // Code "200" shows a fixed success text. Any other code shows the
                            // "message" field, or an empty text when there is none; for example,
                            // code "404" with message "x" shows "x".
                            if(result.has("code")) {
                                String msg = "";
                                if(result.has("message")) {
                                    msg = result.get("message").getAsString();
                                }
                                String resultCode = result.get("code").getAsString();

                                String resultText = resultCode.equals("200")
                                        ? "На указанный e-mail было отправлено письмо с ссылкой для восстановления пароля" : msg;

                                Toast.makeText(activity, resultText, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    protected void refillBalance() {
        DLog.d(LOG_TAG, "refillBalance()");
        String kLoginUrl = "https://autostore.example/cabinet/login?token=";
        String token = GPToken.getToken();
        // When no token is stored, string concatenation appends the text "null".
        kLoginUrl += token;
        openBrowser(kLoginUrl);
    }

    protected void updateViews() {
        mEmailTextView.setText(GPUser.getInstance().getEmail());
        // The firm id is shown as a plain decimal, for example 42 gives "42".
        mAccountTextView.setText(String.format("%d", GPUser.getInstance().getFirmId()));
        mBalanceTextView.setText(GPUser.getInstance().getBalanceWithCurrency());
        // The bonus count gets a word suffix, for example "5" becomes "5 бонусов(а)".
        mBonusTextView.setText(GPUser.getInstance().getBonus() + " бонусов(а)");
    }
}
