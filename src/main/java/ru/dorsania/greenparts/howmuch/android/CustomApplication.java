/*
 * Takes all behaviour from the shared base application class and adds nothing.
 */
package ru.dorsania.greenparts.howmuch.android;

public class CustomApplication extends ru.dorsania.common.CustomApplication {
}
