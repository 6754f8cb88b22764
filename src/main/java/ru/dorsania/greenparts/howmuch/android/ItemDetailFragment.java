package ru.dorsania.greenparts.howmuch.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ru.dorsania.common.BaseItemDetailFragment;

/**
 * A listing's detail screen in TabActivity. It downloads its item unless one was restored, uses
 * TabActivity's progress overlay and offers the ad's link for sharing.
 */
public class ItemDetailFragment extends BaseItemDetailFragment {

    private static final int MENU_SHARE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment is filled from its saved state instead, once its item had arrived.
        if (mItem == null) {
            startDownload();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // An archived ad has no link to share; the base class rebuilds the menu when it finds one.
        if (!mIsArchivedAd) {
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Поделиться")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE) {
            shareContent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void hideProgressBar() {
        ((TabActivity) getActivity()).hideProgressBar();
    }

    @Override
    protected void showProgressBar() {
        ((TabActivity) getActivity()).showProgressBar();
    }
}
