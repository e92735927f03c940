// Stand-in for firebase-components' Event (served only as an AAR): an event and the class it is keyed by.
package com.google.firebase.events;

public class Event<T> {
    private final Class<T> type;

    public Event(Class<T> type) {
        this.type = type;
    }

    /** The class the event is delivered under. */
    public Class<T> getType() {
        return type;
    }
}
