// Stand-in for firebase-components' Subscriber interface (served only as an AAR).
package com.google.firebase.events;

public interface Subscriber {

    /** Subscribes the handler to events of the class. */
    <T> void subscribe(Class<T> type, EventHandler<? super T> handler);
}
