/*
 * A base support-library fragment that logs every lifecycle callback under the subclass's class
 * name and hides itself again after recreation if it was hidden when its state was saved. It also
 * gives subclasses shared helpers: action-bar titles, a string list read from a JSON asset,
 * mapping exceptions to user-facing messages, and a snackbar whose action calls the overridable
 * startDownload hook. The remaining helpers cover the keyboard, the clipboard and outgoing intents
 * for a browser, email, the dialer, or a chat app with a store fallback. Several helpers cast
 * getActivity(), so the host must be an AppCompatActivity, and a BaseActivity for the snackbar.
 */
package ru.dorsania.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonParseException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {

    //globals
    protected final String LOG_TAG = getClass().toString();

    /**
     * Left null here; BaseItemsListFragment fills it from the "itemType" argument and switches on
     * it when setting the title.
     */
    protected String mItemType;

    /**
     * Keeps the most recent snackbar so hideSnackBar can dismiss it; each showSnackBar call
     * replaces it.
     */
    protected Snackbar mSnackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.d(LOG_TAG, "onCreate");
        if (getArguments() != null) {
        }

        // The options menu is off by default, so a subclass must turn it on before
        // onOptionsItemSelected (for example the reload action in BaseHandbookFragment) is called.
        setHasOptionsMenu(false);
        // Reads back the "isHidden" flag written in onSaveInstanceState; a fragment saved while
        // hidden is hidden again with a new transaction, and a bundle without the key counts as
        // visible.
        if (savedInstanceState != null) {
            boolean hidden = savedInstanceState.getBoolean("isHidden", false);
            if (hidden) {
                getFragmentManager()
                        .beginTransaction()
                        .hide(this)
                        .commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DLog.d(LOG_TAG, "onDestroy");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DLog.d(LOG_TAG, "onCreateView");
        if (savedInstanceState != null) {
            // Debug dump of every restored key with its value and runtime class; null values are
            // printed as the text "null".
            DLog.d(LOG_TAG, "savedInstanceState.size() " + Integer.toString(savedInstanceState.size()));
            for (String key : savedInstanceState.keySet()) {
                Object obj = savedInstanceState.get(key);
                if (obj != null) {
                    DLog.d(LOG_TAG, String.format("%s %s (%s)", key, obj.toString(), obj.getClass().getName()));
                } else {
                    DLog.d(LOG_TAG, String.format("%s %s (%s)", key, "null", "null"));
                }
            }
        }
        // This base creates no view; both subclasses call super only for the logging and then
        // inflate their own layout.
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DLog.d(LOG_TAG, "onDestroyView");

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DLog.d(LOG_TAG, "onViewCreated");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DLog.d(LOG_TAG, "onActivityCreated");

        // Called here because setTitle needs the host activity and its support action bar to
        // exist.
        setTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DLog.d(LOG_TAG, "onSaveInstanceState");
        // Stores the current hidden state so onCreate can restore it after recreation.
        outState.putBoolean("isHidden", isHidden());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        DLog.d(LOG_TAG, "onViewStateRestored");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DLog.d(LOG_TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        DLog.d(LOG_TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        DLog.d(LOG_TAG, "onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        DLog.d(LOG_TAG, "onPause");

    }

    @Override
    public void onStart() {
        DLog.d(LOG_TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        DLog.d(LOG_TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        DLog.d(LOG_TAG, "onHiddenChanged");
        DLog.d(LOG_TAG, "hidden " + hidden);
    }

    /**
     * Clears both the title and the subtitle; a host without a support action bar makes
     * getSupportActionBar() return null and this throws NullPointerException.
     */
    protected void setTitle() {
        ((AppCompatActivity) getActivity())
                .getSupportActionBar()
                .setTitle("");
        ((AppCompatActivity) getActivity())
                .getSupportActionBar()
                .setSubtitle("");
    }

    /**
     * Unchecked cast: the host activity must be a BaseActivity, or this throws ClassCastException.
     */
    protected BaseActivity getMainActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Loads an asset file through Utilities.loadJSONFromAsset, takes the array under entry_name
     * and adds each element's toString() after an optional leading entry. Example: first_entry
     * "All" and array ["a","b"] give ["All","a","b"]. If the JSON is malformed or the key is
     * missing, the exception is only printed and the list holds just the first entry, or nothing.
     */
    protected List<String> getListFromJSONArray(String file_name, String entry_name, @Nullable String first_entry) {
        List<String> list = new ArrayList<>();
        if (first_entry != null) {
            list.add(first_entry);
        }
        try {
            JSONObject obj = new JSONObject(Utilities.loadJSONFromAsset(getContext(), file_name));
            JSONArray cmp_list = obj.getJSONArray(entry_name);
            if (cmp_list != null) {
                for (int i = 0; i < cmp_list.length(); i++) {
                    list.add(cmp_list.get(i).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Retry hook with no body here; the snackbar action calls it, and subclasses override it to
     * load data.
     */
    protected void startDownload() {
    }

    /**
     * Checks run in a fixed order. A null exception or a CancellationException always gives a
     * fixed generic text. An exception with no message, an UnknownHostException or a
     * JsonParseException gives default_msg, or a fixed load-error text when default_msg is null,
     * even if the exception carries a message. Any other exception returns its own message.
     */
    protected String getErrorString(Exception e, @Nullable  String default_msg) {
        String text;
        if (e == null || e instanceof CancellationException) { //При прерывании отображаем стандартное сообщение
            text = "Произошла ошибка";
        } else {
            String msg = e.getMessage();
            if (msg == null || e instanceof UnknownHostException || e instanceof JsonParseException) {
                if (default_msg != null) {
                    text = default_msg;
                } else {
                    text = "Ошибка загрузки данных";
                }
            } else {
                text = msg;
            }
        }
        return  text;
    }

    protected void showSnackBar(String text, @Nullable String action_title) {
        // Runs before the visibility check, so the host activity must already be attached.
        DLog.d(LOG_TAG, getMainActivity().toString());
        // Nothing is shown while the fragment is hidden or detached. LENGTH_INDEFINITE keeps the
        // bar up until hideSnackBar or the action dismisses it.
        if (isVisible()) {
            mSnackbar = Snackbar.make(getMainActivity().getSnackBarLayout(), text, Snackbar.LENGTH_INDEFINITE);
            // The retry action is added only when a title is given; pressing it calls
            // startDownload.
            if (null != action_title) {
                mSnackbar.setAction(action_title, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DLog.d(LOG_TAG, "v " + v.toString());
                        startDownload();
                    }
                });
            }
            DLog.d(LOG_TAG, "snackbar.getView() " + mSnackbar.getView().toString());
            mSnackbar.show();
        }

    }


    protected void hideSnackBar() {
        // mSnackbar is null until the first showSnackBar call, so both checks are needed.
        if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }
    }

    protected void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard state, so calling this while the keyboard is
        // already open may close it.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    protected void hideKeyboard() {
        DLog.d(LOG_TAG, "hideKeyboard()");
        DLog.d(LOG_TAG, "focus == null " + Boolean.toString(getActivity().getCurrentFocus() == null));
        // The hide call needs the window token of the focused view; with no focused view there is
        // nothing to hide and the call is skipped.
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void initiateSkypeUri(Context myContext, String mySkypeUri) {
        // If the package named below is not installed, this opens its store page and returns
        // without launching anything.
        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);
            return;
        }
        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
        // The explicit component routes the URI to that package's activity instead of letting the
        // system choose a handler.
        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        // FLAG_ACTIVITY_NEW_TASK allows startActivity from a Context that is not an Activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
        return;
    }

    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            // Used only as an existence test: getPackageInfo throws NameNotFoundException when the
            // package is absent.
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    public void goToMarket(Context myContext) {
        // Play services availability is checked against this fragment's context, not myContext; if
        // the result is not SUCCESS, only the code is logged and the user sees nothing.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if(code==ConnectionResult.SUCCESS) {
            Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
            Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myContext.startActivity(myIntent);
        } else {
            DLog.d(LOG_TAG, "code " + code);
        }
    }


    protected void openBrowser(String url) {
        // Null or empty input does nothing.
        if (url != null && !url.isEmpty()) {
            if (!url.startsWith("https://") && !url.startsWith("http://")){
                url = "http://" + url;
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            Intent chooser = Intent.createChooser(i, null);

            // Verify that the intent will resolve to an activity
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(chooser);
            } else {
                Toast.makeText(getContext(), "Некорректная ссылка на сайт", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void copyTextToClipboard(CharSequence text) {
        ClipboardManager clipboardManager = (ClipboardManager) (getContext().getSystemService(Context.CLIPBOARD_SERVICE));
        // "Copy" is only the clip label; the payload is the text itself.
        ClipData clipData = ClipData.newPlainText("Copy", text);
        clipboardManager.setPrimaryClip(clipData);
    }


    protected void sendEmail(String send_email, String subject, String body) {
        //Отправка email
        Intent i = new Intent(Intent.ACTION_SENDTO);
        // EXTRA_EMAIL expects a String array, even for a single recipient.
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { send_email });
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        i.setData(Uri.parse("mailto:")); // only email apps should handle this

        // Verify that the intent will resolve to an activity
        if (i.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(i);
        } else {
            Toast.makeText(getContext(), "Почтовый клиент не найден", Toast.LENGTH_SHORT).show();
        }
    }

    protected void makePhoneCall(String phone_number) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens a dialer with the number filled in, so no call permission is
        // needed and nothing is dialed automatically.
        intent.setData(Uri.parse("tel:" + phone_number));
        startActivity(Intent.createChooser(intent, null));
    }

}
