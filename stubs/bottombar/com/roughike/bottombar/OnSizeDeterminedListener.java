/*
 * Stand-in for the BottomBar library (com.roughike.bottombar), which no registry here serves; not
 * the real library. Written from TabActivity's calls alone.
 */
package com.roughike.bottombar;

public interface OnSizeDeterminedListener {
    void onSizeReady(int size);
}
