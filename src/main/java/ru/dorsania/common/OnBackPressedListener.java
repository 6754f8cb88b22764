/*
 * Declares one callback for reacting to a Back button press.
 */
package ru.dorsania.common;

public interface OnBackPressedListener {
    void onBackPressed();
}
