// Stand-in for firebase's event type under its shrunk name: an event and the class it is keyed by.
package com.google.firebase.a;

public class a_2<T> {
    private final Class<T> type;

    public a_2(Class<T> type) {
        this.type = type;
    }

    /** The class the event is delivered under. */
    public Class<T> a() {
        return type;
    }
}
