/*
 * Stand-in for the BottomBar library (com.roughike.bottombar), which no registry here serves; not
 * the real library. Written from TabActivity's calls alone.
 */
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnMenuTabClickListener {
    void onMenuTabSelected(@IdRes int menuItemId);

    void onMenuTabReSelected(@IdRes int menuItemId);
}
