// Stand-in for firebase's event handler interface under its shrunk name.
package com.google.firebase.a;

public interface b<T> {

    /** Handles one event. */
    void a(a_2<T> event);
}
