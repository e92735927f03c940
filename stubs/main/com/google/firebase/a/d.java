// Stand-in for firebase's publisher interface under its shrunk name.
package com.google.firebase.a;

public interface d {

    /** Publishes one event. */
    void a(a_2<?> event);
}
