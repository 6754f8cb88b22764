/*
 * Feeds hand-written JSON to ItemFactory and Contact and checks the values their getters derive:
 * titles, translated codes, prices with currency and suffix, trimmed text and split phones. The
 * JSON uses unquoted keys and single quotes, which Gson's lenient JsonParser accepts. build takes
 * a section, the JSON and a flag for the list form, which reads fewer keys than the detail form.
 * Items and contacts are also written to a Parcel and read back. assertSameGetters then compares
 * every public getter by reflection, so a getter added later is covered without editing the tests.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import ru.dorsania.common.BaseItem;
import ru.dorsania.common.Contact;
import ru.dorsania.common.ItemFactory;
import ru.dorsania.common.SparepartItem;
import ru.dorsania.common.TirewheelItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Listings and contacts as the server sends them (list and detail forms) and as the app parcels them. */
public class ListingDataTest extends AppHarness {
    /**
     * A shared town object; its name is what getTownName returns.
     */
    static final String TOWN = "town:{id:5,name:'Москва',region:{id:77,name:'Москва'}}";

    /**
     * Adds the braces, so callers write only the members.
     */
    static JsonObject json(String text) {
        return new JsonParser().parse("{" + text + "}").getAsJsonObject();
    }

    /**
     * A spare part with every key the part tests read. The remark has spaces at both ends so that
     * trimming can be tested.
     */
    static JsonObject part() {
        return json("id:42,type:'Фара',mark:'Toyota',model:'Corolla',frame:'NZE121',engine:'1NZ-FE',oem:'81150',"
                + "price:4500," + TOWN + ",condition:'OLD',original:'ORIGINAL',defect:'DAMAGED',optics:'LED',"
                + "rightLeft:'LEFT',rearFront:'FRONT',upDown:'UP',producer:'Koito',producerCode:'12-345',"
                + "color:'белый',remark:' с кронштейном ',contactId:101,status:'ACTIVE',date:'2016-05-14 09:30:00'");
    }

    /**
     * Holds both a tire and a wheel; the type decides which of them the item uses.
     */
    static JsonObject tires(String type) {
        return json("id:7,type:'" + type + "',price:3000,price_for:'ONEPART',complect:4," + TOWN + ",condition:'NEW',"
                + "tire:{mark:'Nokian',model:'Hakka',width:'205',height:'55',diameter:'R16',weather:'WINTER',year:'2015'},"
                + "wheel:{mark:'Enkei',model:'RP01',width:'6.5',diameter:'R17',off:'45',holes:'5',pcd:'114.3'}");
    }

    @Test
    public void factoryPicksTheItemClassBySection() {
        // All four parts sections build the same class.
        for (String section : new String[]{"carparts", "motoparts", "powerparts", "waterparts"})
            assertTrue(ItemFactory.build(section, part(), true) instanceof SparepartItem);
        for (String section : new String[]{"tires/car", "tires/power"})
            assertTrue(ItemFactory.build(section, tires("TIRE"), true) instanceof TirewheelItem);
        // A section that matches none of these throws TypeNotPresentException.
        assertThrows(TypeNotPresentException.class, () -> ItemFactory.build("car", part(), true));
    }

    @Test
    public void partListFormReadsItsKeysOnlyAndDetailFormReadsAll() {
        // true selects the list form: title and OEM are read, while original and defect stay
        // empty.
        SparepartItem listed = (SparepartItem) ItemFactory.build("carparts", part(), true);
        assertEquals("Фара Toyota Corolla NZE121 1NZ-FE", listed.getTitle());
        assertEquals("81150", listed.getOem());
        assertEquals("", listed.getOriginal() + listed.getDefect());

        SparepartItem item = (SparepartItem) ItemFactory.build("carparts", part(), false);
        assertEquals("Фара Toyota Corolla NZE121 1NZ-FE", item.getTitle());
        // The detail form translates codes: ORIGINAL, DAMAGED, and LEFT FRONT UP as the three-part
        // position.
        assertEquals("оригинал", item.getOriginalTranslated());
        assertEquals("незначительные повреждения", item.getDefectTranslated());
        assertEquals("Лево Перед Верх", item.getPosition());
        // The price gets the rouble sign after a space.
        assertEquals("4500 ₽", item.getPriceWithCurrency());
        assertEquals("Москва", item.getTownName());
        // The remark is trimmed.
        assertEquals("с кронштейном", item.getRemark());
        assertEquals(101, item.getContactId());
        assertEquals("https://autobazaar.example/carparts/42", item.getAdURLString());
        String[][] conditions = {{"NEW", "новая"}, {"OLD", "б/у"}, {"CONTRACT", "контрактная"}};
        for (String[] c : conditions) {
            // A fresh object for each code, because addProperty changes the object in place.
            JsonObject o = part();
            o.addProperty("condition", c[0]);
            assertEquals(c[1], ItemFactory.build("carparts", o, false).getConditionTranslated());
        }

        // A JSON null reads as a missing key.
        JsonObject nulls = json("id:43,type:'Фара',mark:'Toyota',model:null,remark:null,optics:null,original:null,price:null");
        SparepartItem sparse = (SparepartItem) ItemFactory.build("carparts", nulls, false);
        // The title joins only the keys present, here type and mark.
        assertEquals("Фара Toyota", sparse.getTitle());
        // Missing keys read as empty strings. A missing price gives "" with no currency sign.
        assertEquals("", sparse.getRemark() + sparse.getOptics() + sparse.getOriginal() + sparse.getPriceWithCurrency());
    }

    @Test
    public void tiresWheelsAndBothReadTheirOwnParts() {
        TirewheelItem both = (TirewheelItem) ItemFactory.build("tires/car", tires("TIREWHEEL"), false);
        // TIREWHEEL joins the tire title, whose size 205/55R16 comes from width, height and
        // diameter, with the wheel title.
        assertEquals("Шины Nokian Hakka 205/55R16 на дисках Enkei RP01 R17", both.getTitle());
        // Holes and PCD combine as 5x114.3.
        assertEquals("5x114.3", both.getWheelPCDWithHoles());
        assertEquals("3000 ₽ (за штуку)", both.getPriceWithCurrency() + both.getPriceForTranslated());
        assertEquals(4, both.getComplect());
        // The list form has no price_for: no suffix.
        assertEquals("", ((TirewheelItem) ItemFactory.build("tires/car", tires("TIREWHEEL"), true)).getPriceForTranslated());

        TirewheelItem tire = (TirewheelItem) ItemFactory.build("tires/car", tires("TIRE"), false);
        assertEquals("Шины Nokian Hakka 205/55R16", tire.getTitle());
        // A tire alone has no wheel PCD.
        assertEquals("", tire.getWheelPCDWithHoles());

        TirewheelItem wheel = (TirewheelItem) ItemFactory.build("tires/power", tires("WHEEL"), false);
        assertEquals("Диски Enkei RP01 R17", wheel.getTitle());
        // A wheel alone has no tire size.
        assertEquals("", wheel.getTireSize());
    }

    @Test
    public void itemsSurviveTheSavedStateParcel() throws Exception {
        ArrayList<BaseItem> items = new ArrayList<>(Arrays.asList(ItemFactory.build("carparts", part(), false),
                ItemFactory.build("tires/car", tires("TIREWHEEL"), false)));
        Bundle state = new Bundle();
        // Parcelled inside a Bundle, as saved state would be.
        state.putParcelableArrayList("itemsList", items);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // Rewinds before reading, or the read would start past the written data.
        parcel.setDataPosition(0);
        // The class loader is needed to recreate the item classes from the parcel.
        ArrayList<BaseItem> back = parcel.readBundle(BaseItem.class.getClassLoader()).getParcelableArrayList("itemsList");
        parcel.recycle();
        assertEquals(2, back.size());
        // An empty skip list means every getter must survive the round trip.
        for (int i = 0; i < 2; i++) assertSameGetters(items.get(i), back.get(i), "");
    }

    @Test
    public void contactSplitsPhonesAndDefaultsMissingKeys() {
        // Phones split on commas and semicolons, with empty pieces dropped and each piece trimmed;
        // skype and text are trimmed too.
        Contact c = new Contact(json("id:101,firmId:9,name:'Восток',phone:'111, 222;;333 ',skype:' vostok ',text:' днём '"));
        assertEquals(Arrays.asList("111", "222", "333"), c.getPhonesList());
        assertEquals("111\n222\n333", c.getPhone());
        assertEquals("vostok", c.getSkype());
        assertEquals("днём", c.getInfo());

        // With only an empty phone, every string getter gives "", both ids give 0 and the phone
        // list is empty.
        Contact empty = new Contact(json("phone:''"));
        assertEquals("", empty.getPhone() + empty.getName() + empty.getAddress() + empty.getEmail() + empty.getWeb()
                + empty.getSkype() + empty.getInfo());
        assertTrue(empty.getPhonesList().isEmpty());
        assertEquals(0, empty.getId() + empty.getFirmId());
    }

    @Test
    public void contactParcelKeepsAllButItsIds() throws Exception {
        Contact c = new Contact(json("id:101,firmId:9,name:'Восток',address:'ул. Мира, 1',phone:'111;222',"
                + "email:'a@b.example',web:'b.example',skype:'vostok',text:'днём'"));
        Parcel parcel = Parcel.obtain();
        c.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Contact back = (Contact) Contact.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The ids are not parcelled, so they are skipped here and read back as 0.
        assertSameGetters(c, back, "getId getFirmId");
        assertEquals(0, back.getId() + back.getFirmId());
    }

    /** Every public getter of a gives what it gives on b, except those named in skip. */
    static void assertSameGetters(Object a, Object b, String skip) throws Exception {
        // The classes are checked first, so both objects expose the same getters.
        assertEquals(a.getClass(), b.getClass());
        // Only public, no-argument get methods not declared by Object are compared. skip is
        // searched as plain text, so several names can be listed separated by spaces.
        for (Method m : a.getClass().getMethods())
            if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class
                    && !skip.contains(m.getName()))
                assertEquals(m.getName(), m.invoke(a), m.invoke(b));
    }
}
