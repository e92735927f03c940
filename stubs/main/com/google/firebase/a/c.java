// Stand-in for firebase's subscriber interface under its shrunk name.
package com.google.firebase.a;

public interface c {

    /** Subscribes the handler to events of the class. */
    <T> void a(Class<T> type, b<? super T> handler);
}
