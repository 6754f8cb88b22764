/*
 * Holds one in-memory profile of the signed-in user, filled from either a database row or a JSON
 * answer and cleared by reset. Both init methods mark the user authorized, and reset clears that
 * mark. GPToken.saveToken reads the mark when it saves a token. The getters that add a currency
 * turn the raw strings into display text.
 */
package ru.dorsania.common;

import android.database.Cursor;

import com.google.gson.JsonObject;

public class GPUser {
    protected static final String LOG_TAG = "GPUser";
    private String email = "";
    private int id = 0;
    private int firmId = 0;
    private String balance = "";
    private String bonus = "";
    /**
     * "-" marks an unknown price or count. reset uses "" instead, and getPriceWithCurrency treats
     * both the same way.
     */
    private String price = "-";
    private String count = "-";
    private boolean isAuthorized = false;

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static GPUser ourInstance = new GPUser();

    public static GPUser getInstance() {
        return ourInstance;
    }

    private GPUser() {
    }

    /**
     * Reads only the first row. A null or empty cursor leaves every field and the authorized mark
     * unchanged. The token is saved before isAuthorized is set, so during that save the authorized
     * flag is written only if the user was already authorized.
     */
    public void init(Cursor c) {
        if(c != null && c.moveToFirst()) {
            this.email = c.getString(c.getColumnIndex("email"));
            this.id = c.getInt(c.getColumnIndex("userId"));
            this.firmId = c.getInt(c.getColumnIndex("firmId"));
            this.balance = c.getString(c.getColumnIndex("balance"));
            this.bonus = c.getString(c.getColumnIndex("bonus"));

            // Сохранение токена
            String token = c.getString(c.getColumnIndex("token"));
            GPToken.saveToken(token);
            this.isAuthorized = true;
        }
    }

    /**
     * A null email keeps the current one. A null user object keeps every other field but still
     * marks the user authorized. The JSON must hold "user", "account", "balance" and "bonus", plus
     * nested "price.howmuch_price" and "count.howmuch_free".
     */
    public void init(String email, JsonObject user) {
        if(email != null) this.email = email;
        if(user != null) {
            this.id             = user.get("user").getAsInt();
            this.firmId         = user.get("account").getAsInt();
            this.balance        = user.get("balance").getAsString();
            this.bonus          = user.get("bonus").getAsString();
            this.price          = user.getAsJsonObject("price").get("howmuch_price").getAsString();
            this.count          = user.getAsJsonObject("count").get("howmuch_free").getAsString();
        }
        this.isAuthorized = true;
    }

    public void reset() {
        this.id = 0;
        this.email = "";
        this.firmId = 0;
        this.balance = "";
        this.bonus = "";
        this.price = "";
        this.count = "";
        this.isAuthorized = false;
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public int getFirmId() {
        return firmId;
    }

    public String getBalance() {
        return balance;
    }

    public String getBalanceWithCurrency() {
        // For example, a balance of "150" gives "150" plus a space and the ruble constant, while a
        // null or empty balance gives "".
        return (balance != null && !balance.isEmpty()) ? balance + " " + Constants.kCurrencyRuble : "";
    }

    public String getBonus() {
        return bonus;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceWithCurrency() {
        // "-" or "" means no price and is shown as "-" without a currency.
        return (price.equals("-") || price.isEmpty()) ? "-" : price + " " + Constants.kCurrencyRuble;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public boolean isAuthorized() { return  isAuthorized; }
}
