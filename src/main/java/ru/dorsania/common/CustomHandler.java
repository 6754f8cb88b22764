package ru.dorsania.common;

/**
 * Single-method callback. The Boolean tells the receiver whether the operation completed.
 */
public interface CustomHandler {
    void onCompleted(Boolean completed);
}
