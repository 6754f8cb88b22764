/*
 * Main screen with a bottom bar of three tabs. Each tab replaces the contents of fragmentContainer
 * with a new instance of the category, pricing-history or profile fragment. The activity also
 * receives selections from the handbook picker fragments. Each callback finds the fragment tagged
 * "FilterFragment", passes it the chosen value and pops the back stack to return to it. Back pops
 * the back stack or sends the task to the background, so this activity is not finished by Back.
 * onCreate also opens the shared database through DBHelper.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;
import com.roughike.bottombar.OnSizeDeterminedListener;

import java.util.Map;

import ru.dorsania.common.BaseActivity;
import ru.dorsania.common.DLog;

public class TabActivity extends BaseActivity implements HandbookTypesFragment.OnTypeSelectedListener,
                                                            HandbookMarksFragment.OnMarkSelectedListener,
                                                            HandbookModelsFragment.OnModelSelectedListener,
                                                            HandbookFramesFragment.OnFrameSelectedListener,
                                                            HandbookEnginesFragment.OnEngineSelectedListener,
                                                            HandbookTownsFragment.OnTownSelectedListener {


    private BottomBar mBottomBar;


    /**
     * Stays 0 until the bar reports its size through getBarSize, so getBottomBarHeight returns 0
     * if called earlier.
     */
    private int mBottomBarHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DLog.d(LOG_TAG, "onCreate");

        setContentView(R.layout.activity_tab);
        // mDBHelper, mDB, mSnackBarLayout and mDecorLayout are inherited fields that this activity
        // fills once its layout is set.
        mDBHelper = DBHelper.getInstance(this);
        mDB = mDBHelper.getDatabase();

        configureActionBar();

        mSnackBarLayout = (ViewGroup)findViewById(R.id.snackBar);
        mDecorLayout = (FrameLayout) findViewById(R.id.decorLayout);

        // savedInstanceState is passed here, and mBottomBar.onSaveInstanceState is called in
        // onSaveInstanceState, so the bar keeps its state when the activity is recreated.
        mBottomBar = BottomBar.attach(findViewById(R.id.fragmentContainer), savedInstanceState); // сам привязывается к активити
        mBottomBar.setItems(R.menu.bottombar_menu);
        mBottomBar.setOnMenuTabClickListener(new OnMenuTabClickListener() {
            @Override
            public void onMenuTabSelected(@IdRes int menuItemId) {
                // Each tab selection builds a new fragment instance, so a tab's earlier screen
                // state is not kept.
                showFragment(menuItemId, false);
            }

            @Override
            public void onMenuTabReSelected(@IdRes int menuItemId) {
                // Tapping the current tab again only logs and leaves the fragment in place.
                DLog.d(LOG_TAG, "reselected");

            }
        });

        mBottomBar.getBarSize(new OnSizeDeterminedListener() {
            @Override
            public void onSizeReady(int size) {
                mBottomBarHeight = size;
            }
        });

        // The first tab is shown only on first creation. On recreation the FragmentManager
        // restores the fragment that was in the container, and another replace would discard it.
        if (savedInstanceState == null) {
            showFragment(R.id.bottomBarItemOne, false);
        }

        // Logs each saved key with its value and class, or "null" for null values.
        if (savedInstanceState != null) {
            DLog.d(LOG_TAG, "savedInstanceState.size() " + Integer.toString(savedInstanceState.size()));
            for(String key : savedInstanceState.keySet()) {
                Object value = savedInstanceState.get(key);
                if (value != null) {
                    DLog.d(LOG_TAG, String.format("%s %s (%s)", key,
                            value.toString(), value.getClass().getName()));
                }
                else {
                    DLog.d(LOG_TAG, String.format("%s %s (%s)", key,
                            "null", "null"));
                }
            }
        }

    }

    public BottomBar getBottomBar() {
        return mBottomBar;
    }

    public int getBottomBarHeight() {
        return mBottomBarHeight;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DLog.d(LOG_TAG, "onSaveInstanceState");
        if (mBottomBar != null) {
            // The bar's state is added to the same bundle after the base class has saved its own.
            mBottomBar.onSaveInstanceState(outState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Заменяем контейнер фрагментом соответствующим меню
     */
    private void showFragment(int menuItemId, boolean useAnimations) {
        // Only the category fragment gets a tag, so findFragmentByTag("CategoryFragment") can find
        // it and the other two tabs cannot be found by tag.
        Fragment fragment = null;
        String fragTag = null;

        switch (menuItemId) {
            case R.id.bottomBarItemOne: fragment = CategoryFragment.newInstance();
                fragTag = "CategoryFragment";
                break;
            case R.id.bottomBarItemTwo: fragment = PricingHistoryFragment.newInstance();
                break;
            case R.id.bottomBarItemThree: fragment = ProfileFragment.newInstance();
                break;

            default:
                break;
        }

        FragmentManager fm = getSupportFragmentManager();
        // The replace is not added to the back stack, so Back does not step through earlier tabs.
        fm.beginTransaction().replace(R.id.fragmentContainer, fragment, fragTag).commit();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            // The up arrow goes through the same logic as the Back key.
            case android.R.id.home:
                // app icon in action bar clicked
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * функция управляет видимостью нижнего navigation bar
     */
    public void showBottomBar(boolean visibility) {
        // Does nothing before onCreate has attached the bar.
        if (mBottomBar != null) {
            if (visibility) {
                mBottomBar.show();
            } else {
                mBottomBar.hide();
            }
        }
    }

    public void configureActionBar() {
        if (getSupportActionBar() != null) {
            // Enabled for the whole activity; ProfileFragment turns it off in its onResume.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void setActionBarSubtitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(title);
        }
    }

    protected boolean progressBarIsShowing() {
        // The enabled flag of the decor layout is used as the record of whether the progress
        // indicator is showing.
        return mDecorLayout != null && mDecorLayout.isEnabled();
    }

    private void showLoginActivity() {
        // Starts the login screen on top of this activity without finishing it.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }



    @Override
    public void onBackPressed() {
        // Hiding the progress indicator does not consume Back; the back stack is still handled
        // below.
        if (progressBarIsShowing()) {
            hideProgressBar();
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
        else {
            // With an empty back stack the task goes to the background instead of finishing, so
            // the current tab survives.
            moveTaskToBack(true);
        }
    }


    @Override
    public void onTypeSelected(String tag, String selectedType) {
        FragmentManager fm = getSupportFragmentManager();
        // A picker is expected to be shown while FilterFragment is added but hidden. The choice is
        // delivered only in that state, and popBackStack then removes the picker and shows the
        // filter again. In any other state the selection is ignored and the picker stays.
        Fragment fragment = fm.findFragmentByTag("FilterFragment");
        if (fragment != null && fragment.isAdded() && fragment.isHidden()) {
            DLog.d(LOG_TAG, "fragment " + fragment);
            ((FilterFragment)fragment).updateTypeView(selectedType);
            fm.popBackStack();
        }
    }

    @Override
    public void onMarkSelected(String fragmentTag, Map<String, String> selectedMark) {
        FragmentManager fm = getSupportFragmentManager();
        // Same pattern as onTypeSelected, passing the chosen mark map to updateMarkView.
        Fragment fragment = fm.findFragmentByTag("FilterFragment");
        if (fragment != null && fragment.isAdded() && fragment.isHidden()) {
            DLog.d(LOG_TAG, "fragment " + fragment);
            ((FilterFragment)fragment).updateMarkView(selectedMark);
            fm.popBackStack();
        }
    }

    @Override
    public void onModelSelected(String fragmnetTag, Map<String, String> selectedModel) {
        FragmentManager fm = getSupportFragmentManager();
        // Same pattern, passing the chosen model map to updateModelView.
        Fragment fragment = fm.findFragmentByTag("FilterFragment");
        if (fragment != null && fragment.isAdded() && fragment.isHidden()) {
            DLog.d(LOG_TAG, "fragment " + fragment);
            ((FilterFragment)fragment).updateModelView(selectedModel);
            fm.popBackStack();
        }
    }

    @Override
    public void onFrameSelected(String fragmnetTag, String selectedFrame) {
        FragmentManager fm = getSupportFragmentManager();
        // Same pattern, passing the chosen frame string to updateFrameView.
        Fragment fragment = fm.findFragmentByTag("FilterFragment");
        if (fragment != null && fragment.isAdded() && fragment.isHidden()) {
            DLog.d(LOG_TAG, "fragment " + fragment);
            ((FilterFragment)fragment).updateFrameView(selectedFrame);
            fm.popBackStack();
        }
    }

    @Override
    public void onEngineSelected(String fragmentTag, String selectedEngine) {
        FragmentManager fm = getSupportFragmentManager();
        // Same pattern, passing the chosen engine string to updateEngineView.
        Fragment fragment = fm.findFragmentByTag("FilterFragment");
        if (fragment != null && fragment.isAdded() && fragment.isHidden()) {
            DLog.d(LOG_TAG, "fragment " + fragment);
            ((FilterFragment)fragment).updateEngineView(selectedEngine);
            fm.popBackStack();
        }
    }

    @Override
    public void onTownSelected(String fragmentTag, Map<String, String> selectedTown) {
        FragmentManager fm = getSupportFragmentManager();
        // Same pattern, passing the chosen town map to updateTownView.
        Fragment fragment = fm.findFragmentByTag("FilterFragment");
        if (fragment != null && fragment.isAdded() && fragment.isHidden()) {
            DLog.d(LOG_TAG, "fragment " + fragment);
            ((FilterFragment)fragment).updateTownView(selectedTown);
            fm.popBackStack();
        }
    }
}
