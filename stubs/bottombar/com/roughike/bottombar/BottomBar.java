/*
 * Stand-in for the BottomBar library (com.roughike.bottombar), which no registry here serves; not
 * the real library. Written from TabActivity's calls alone: a row of titled tabs, one per item of
 * a menu resource, below the view it is attached to.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class BottomBar extends LinearLayout {
    private static final String STATE_SELECTED = "BOTTOM_BAR_SELECTED_TAB";

    private int mSelected;
    private OnMenuTabClickListener mListener;

    private BottomBar(Context context, int selected) {
        super(context);
        mSelected = selected;
    }

    /**
     * Puts the view and a new bar below it into a vertical layout that takes the view's place, and
     * restores the selected tab from the saved state.
     */
    public static BottomBar attach(View view, Bundle savedInstanceState) {
        Context context = view.getContext();
        BottomBar bar = new BottomBar(context, savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_SELECTED, 0));
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeView(view);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        column.addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        parent.addView(column, index, params);
        return bar;
    }

    /**
     * One tab per menu item, showing its title. A tab's view id is its menu item id.
     */
    public void setItems(int menuRes) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setId(menu.getItem(i).getItemId());
            tab.setText(menu.getItem(i).getTitle());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        updateTabs();
    }

    public void setOnMenuTabClickListener(OnMenuTabClickListener listener) {
        mListener = listener;
    }

    private void selectTab(int position) {
        boolean reselected = position == mSelected;
        mSelected = position;
        updateTabs();
        if (mListener != null) {
            int id = getChildAt(position).getId();
            if (reselected) {
                mListener.onMenuTabReSelected(id);
            } else {
                mListener.onMenuTabSelected(id);
            }
        }
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == mSelected);
            tab.setBackgroundColor(i == mSelected ? Color.rgb(0x3F, 0x51, 0xB5) : Color.rgb(0xEE, 0xEE, 0xEE));
            tab.setTextColor(i == mSelected ? Color.WHITE : Color.rgb(0x42, 0x42, 0x42));
        }
    }

    /**
     * Calls the listener with the bar's height once the bar has been laid out.
     */
    public void getBarSize(final OnSizeDeterminedListener listener) {
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                removeOnLayoutChangeListener(this);
                listener.onSizeReady(bottom - top);
            }
        });
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_SELECTED, mSelected);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
