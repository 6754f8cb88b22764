package ru.dorsania.greenparts.howmuch.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dorsania.common.BaseItem;
import ru.dorsania.common.BaseItemsListAdapter;

/**
 * Rows of ItemsListFragment: a listing's title over its price and town, or the one "nothing
 * found" row.
 */
public class ItemsListAdapter extends BaseItemsListAdapter {

    public ItemsListAdapter(Context context, ArrayList<BaseItem> items, String itemType) {
        super(context, items, itemType);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getViewTypeCount keeps the two row kinds apart, so a recycled view has this row's layout.
        if (getItemViewType(position) == ITEM_TYPE_NOT_FOUND) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_1, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.text1)).setText("Ничего не найдено");
        } else {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_2, parent, false);
            }
            BaseItem item = getItem(position);
            ((TextView) convertView.findViewById(R.id.text1)).setText(item.getTitle());
            ((TextView) convertView.findViewById(R.id.text2)).setText(item.getPriceWithCurrency() + ", " + item.getTownName());
        }
        return convertView;
    }
}
