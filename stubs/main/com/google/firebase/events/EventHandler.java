// Stand-in for firebase-components' EventHandler interface (served only as an AAR).
package com.google.firebase.events;

public interface EventHandler<T> {

    /** Handles one event. */
    void handle(Event<T> event);
}
