package ru.dorsania.common;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for dates, assets, colours and the screen density.
 */
public class Utilities {

    /**
     * The current local time as SQLite DATETIME text, for example "2016-05-14 09:30:00".
     */
    public static String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * The date part of a DATETIME text for display: "2016-05-14 09:30:00" gives "14.05.2016".
     * Text that does not start with a date comes back unchanged.
     */
    public static String getDateOnly(String dateTime) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateTime);
            return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date);
        } catch (ParseException e) {
            return dateTime;
        }
    }

    /**
     * The whole asset as UTF-8 text, or null when it cannot be read.
     */
    public static String loadJSONFromAsset(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
