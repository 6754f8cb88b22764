/*
 * A contact record built from a Gson JsonObject. Each field is read when its key exists and
 * otherwise gets 0 or an empty string. The phone text is split into a list and rejoined with
 * newlines. The class is also Parcelable, and the parcel constructor reads fields in the same
 * order writeToParcel writes them.
 */
package ru.dorsania.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Joiner;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Contact implements Parcelable {

    private int id = 0;
    private int firmId = 0;
    private String name;
    private String address;
    private String phone;
    private String email;
    private String web;
    private String skype;
    private String info;
    /**
     * getPhonesList returns this list itself, not a copy, so a caller's edits change the contact.
     */
    private ArrayList<String> phonesList = new ArrayList<>();

    /**
     * Built from getClass(), so a subclass logs under its own name; field initializers run before
     * any constructor body, so the parcel constructor can log with it.
     */
    private final String LOG_TAG = getClass().toString();

    public void setId(int id) {
        this.id = id;
    }

    public void setFirmId(int firmId) {
        this.firmId = firmId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * phone must be non-null because equals is called on it; an empty string skips splitting and
     * leaves the list empty.
     */
    private void setPhone(String phone) {
        if (!phone.equals("")) {
            // Commas and semicolons both separate numbers; e.g. "8-800, 123;456 " becomes 8-800,
            // then 123 and 456 after trimming, and blank pieces are dropped.
            String[] phonesArray = phone.replace(",", ";").split(";");
            if (phonesList == null) {
                phonesList = new ArrayList<>();
            }
            if (phonesArray.length > 0) {
                for (String singlePhone : phonesArray) {
                    if (singlePhone != null && !singlePhone.trim().isEmpty()) {
                        phonesList.add(singlePhone.trim());
                    }
                }
            }
            // The stored phone is the cleaned list joined with newlines, e.g. 8-800, 123 and 456
            // on three lines; because the list is only appended to, a second call would also
            // repeat earlier numbers.
            phone = Joiner.on("\n").join(phonesList);
        }
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public void setSkype(String skype) {
        // trim throws on null, so callers must pass a string; the constructor substitutes an empty
        // one.
        this.skype = skype.trim();
    }

    public void setInfo(String info) {
        this.info = info.trim();
    }

    public int getId() {
        return id;
    }

    public int getFirmId() {
        return firmId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public ArrayList<String> getPhonesList() {
        return phonesList;
    }

    public String getEmail() {
        return email;
    }

    public String getWeb() {
        return web;
    }

    public String getSkype() {
        return skype;
    }

    public String getInfo() {
        return info;
    }

    public Contact(JsonObject jObject) {
        // An absent key gets the default; a key present with a JSON null still passes has(), and
        // Gson's JsonNull then throws from the getAs call.
        id = jObject.has(Constants.kId) ? jObject.get(Constants.kId).getAsInt() : 0;
        // getAsJsonPrimitive casts, so a firmId given as an object or array throws
        // ClassCastException instead of defaulting.
        firmId = jObject.has(Constants.kFirmId) ? jObject.getAsJsonPrimitive(Constants.kFirmId).getAsInt() : 0;
        name = jObject.has("name") ? jObject.get("name").getAsString() : "";
        address = jObject.has("address") ? jObject.get("address").getAsString() : "";
        setPhone(jObject.has("phone") ? jObject.get("phone").getAsString() : "");
        email = jObject.has("email") ? jObject.get("email").getAsString() : "";
        web = jObject.has("web") ? jObject.get("web").getAsString() : "";
        setSkype(jObject.has("skype") ? jObject.get("skype").getAsString() : "");
        // info is taken from the JSON key text.
        setInfo(jObject.has("text") ? jObject.get("text").getAsString() : "");
    }


    /**
     * Reads name, address, phone, email, web, skype, info and then the phone list, the exact order
     * writeToParcel writes; changing one side alone shifts every later field.
     */
    protected Contact(Parcel in) {
        DLog.d(LOG_TAG, "Contact(Parcel parcel)");
        name = in.readString();
        address = in.readString();
        phone = in.readString();
        email = in.readString();
        web = in.readString();
        skype = in.readString();
        info = in.readString();
        // Fills the list the field initializer already created, which is why it can be passed in
        // directly.
        in.readStringList(phonesList);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android finds this public static CREATOR field by reflection to rebuild Contact objects from
     * a parcel.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        DLog.d(LOG_TAG, "writeToParcel");
        out.writeString(name);
        out.writeString(address);
        out.writeString(phone);
        out.writeString(email);
        out.writeString(web);
        out.writeString(skype);
        out.writeString(info);
        out.writeStringList(phonesList);
    }
}
