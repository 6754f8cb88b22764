package ru.dorsania.common;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Adapter for the app's spinners: one row of the given layout per string. The layout's root must
 * be a TextView.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {
    public SpinnerAdapter(Context context, int layout, String[] items) {
        super(context, layout, items);
    }
}
