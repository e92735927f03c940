// Stand-in for firebase-components' Publisher interface (served only as an AAR).
package com.google.firebase.events;

public interface Publisher {

    /** Publishes one event. */
    void publish(Event<?> event);
}
