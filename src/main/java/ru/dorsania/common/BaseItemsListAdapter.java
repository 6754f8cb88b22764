/*
 * A ListView adapter over a list of BaseItem with a "not found" mode: when the list is empty and
 * the flag is set, it reports one placeholder row of a second view type. getItem returns null
 * while the flag is set, and the base getView returns null, so row views come from subclasses.
 */
package ru.dorsania.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class BaseItemsListAdapter extends BaseAdapter {
    protected Context mContext;
    /**
     * A list passed to the constructor is stored by reference, not copied, so the caller's later
     * changes show after notifyDataSetChanged.
     */
    private List<BaseItem> mItems = new ArrayList<>();
    protected LayoutInflater mLayoutInflater;
    protected String mItemType = "";

    /**
     * The view-type values 0 and 1 must stay below getViewTypeCount() (2), because ListView uses
     * them as indexes for recycling views.
     */
    protected final int ITEM_TYPE_NORMAL;
    protected final int ITEM_TYPE_NOT_FOUND;


    private boolean mIsNotFound = false;

    public BaseItemsListAdapter(Context context) {
        // Delegates with nulls, giving an empty list and an empty item type.
        this(context, null, null);
    }

    public BaseItemsListAdapter(Context context, ArrayList<BaseItem> items, String itemType) {
        ITEM_TYPE_NORMAL = 0;
        ITEM_TYPE_NOT_FOUND = 1;

        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);

        if (items != null) {

            this.mItems = items;
        }

        if (itemType != null) {
            mItemType = itemType;
        }
    }

    public void setIsNotFound(boolean bool) {
        mIsNotFound = bool;
    }

    public boolean getIsNotFound() {
        return mIsNotFound;
    }

    @Override
    public int getCount() {
        // Example: with an empty list and the flag set, the count is 1 (the placeholder); with 3
        // items it is 3 whatever the flag.
        int count = mItems.size();
        if (count == 0) {
            if (mIsNotFound) {
                count = 1;
            }
        }
        return  count;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }



    @Override
    public int getItemViewType(int position) {
        // Uses the count, not the list size, so with the flag set and exactly one real item, that
        // item also gets ITEM_TYPE_NOT_FOUND.
        if (getCount() == 1 && mIsNotFound) {
            return ITEM_TYPE_NOT_FOUND;
        } else {
            return ITEM_TYPE_NORMAL;
        }
    }

    @Override
    public BaseItem getItem(int position) {

        BaseItem item;

        // Returns null for every position while the flag is set, even if the list is not empty.
        if (mIsNotFound) {
            item = null;
        } else {
            item = mItems.get(position);
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }


}
