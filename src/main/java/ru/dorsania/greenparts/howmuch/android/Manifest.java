/*
 * Holds the app's package-scoped C2D_MESSAGE permission name as a string constant.
 */
package ru.dorsania.greenparts.howmuch.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.dorsania.greenparts.howmuch.android.permission.C2D_MESSAGE";
    }
}
