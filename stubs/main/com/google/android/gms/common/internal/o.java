// Stand-in for play-services' Preconditions under its shrunk name: only the null check q calls.
package com.google.android.gms.common.internal;

public class o {

    /** Returns the reference, or throws NullPointerException when it is null. */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
