/*
 * Gets an API token from the auth endpoint and keeps it in app-private SharedPreferences. The
 * token is requested by posting either a device identifier or a login and password through Ion,
 * and the answer arrives asynchronously. When the JSON answer has a "token" field it is stored
 * through saveToken and the handler gets true. getToken reads the stored value back, and
 * removeToken deletes only the token key, leaving the authorized flag in place. The preferences
 * are opened once, when the class loads, so the application context must already exist by then.
 */
package ru.dorsania.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public abstract class GPToken {
    protected static final String LOG_TAG = "GPToken";
    private static final int REQUEST_READ_PHONE_STATE_PERMISSION = 225;
    private final static String APP_PREFERENCES = "mysettings";
    private static final String kTokenKey = "tokenKey";
    private static final String kIsAuthorized = "isAuthorized";
    /**
     * Shared by every static method here; set once by the static initializer and never replaced.
     */
    private static SharedPreferences mSettings;

    static {
        mSettings = CustomApplication.getCustomAppContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The request is only sent when an identifier is available; otherwise the handler is never
     * called.
     */
    public static void receiveTokenByUUID(final CustomHandler handler) {
        DLog.d(LOG_TAG, "receiveTokenByUUID");
        String kUrl = "https://api.autostore.example/v0/auth/token";
        String device = getUUID();

        if(device != null) {
            Future<JsonObject> future = Ion.with(CustomApplication.getCustomAppContext())
                    .load(kUrl)
                    .setBodyParameter("device", device)
                    .asJsonObject();

            // An error, or an answer without a token, gives the handler false. A success without
            // an error but with a null result calls no handler at all.
            future.setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (e != null) {
                        DLog.d(LOG_TAG, e.getMessage());
                        if(handler != null) handler.onCompleted(false);
                    } else if (result != null && !result.has("token")) {
                        if(handler != null) handler.onCompleted(false);
                    } else if (result != null) {
                        // Saving comes before the handler call, so a handler that runs getToken
                        // already sees the new value.
                        GPToken.saveToken(result.get("token").getAsString());
                        if(handler != null) handler.onCompleted(true);
                    }
                }
            });
        }
    }

    /**
     * Follows the same flow as receiveTokenByUUID but sends credentials in place of the device
     * identifier.
     */
    private static void receiveTokenByUser (String login, String pass, final CustomHandler handler) {
        DLog.d(LOG_TAG, "receiveTokenByUser");
        String kUrl = "https://api.autostore.example/v0/auth/token";

        Future<JsonObject> future = Ion.with(CustomApplication.getCustomAppContext())
            .load(kUrl)
            .setBodyParameter("login", login)
            .setBodyParameter("pass", pass)
            .asJsonObject();

        future.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if(e != null) {
                    DLog.d(LOG_TAG, e.getMessage());
                    if(handler != null) handler.onCompleted(false);
                } else if (result != null && !result.has("token")) {
                    if(handler != null) handler.onCompleted(false);
                } else if (result != null) {
                    GPToken.saveToken(result.get("token").getAsString());
                    if(handler != null) handler.onCompleted(true);
                }
            }
        });
    }

    /**
     * Builds the identifier from DeviceUuidFactory and logs it before returning it as a string.
     */
    private static String getUUID() {
        String UUID = new DeviceUuidFactory(CustomApplication.getCustomAppContext()).getDeviceUuid().toString();
        DLog.d(LOG_TAG, "UUID " + UUID);
        return UUID;
    }

    /**
     * An empty token is ignored and the previous token stays stored. The authorized flag is
     * written only while GPUser reports authorized, so this method can set it to true but never
     * back to false.
     */
    public static void saveToken(String token) {
        DLog.d(LOG_TAG, "saveToken");
        if(token.length() > 0) {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.remove(kTokenKey);
            editor.putString(kTokenKey, token);
            if(GPUser.getInstance().isAuthorized()) {
                editor.putBoolean(kIsAuthorized, GPUser.getInstance().isAuthorized());
            }
            editor.apply();
        }
    }

    /**
     * Returns null when no token has been saved, or after removeToken.
     */
    public static String getToken() {
        String token = null;
        if(mSettings.contains(kTokenKey)) {
            token = mSettings.getString(kTokenKey, null);
        }
        return token;
    }

    public static void removeToken() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.remove(kTokenKey);
        editor.apply();
    }
}
