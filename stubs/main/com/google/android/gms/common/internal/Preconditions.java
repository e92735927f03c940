// Stand-in for play-services' Preconditions (served only as an AAR): only the null check EventBus calls.
package com.google.android.gms.common.internal;

public class Preconditions {

    /** Returns the reference, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
