/*
 * Each test builds EventBus with recording executors and handlers that all append to one list, so
 * a single assertion checks which executor ran each delivery, which handler got it and in what
 * order. Events published before enablePublishingAndFlushPending() must leave the list empty until
 * the flush.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The event bus: subscriptions per event class and executor, and the queue before publishing is enabled. */
public class EventBusTest {
    /**
     * Each delivery leaves two entries in order: the executor's name, then
     * "handlerName:EventSimpleType".
     */
    private final List<String> delivered = new ArrayList<>();

    /**
     * Runs the task on the caller's thread, so every delivery has finished by the time publish or
     * the flush returns and the assertions can follow at once.
     */
    private Executor executor(String name) {
        return task -> {
            delivered.add(name);
            task.run();
        };
    }

    private <T> EventHandler<T> handler(String name) {
        return event -> delivered.add(name + ":" + event.getType().getSimpleName());
    }

    @Test
    public void queuedEventsAreDeliveredByClassOnTheSubscribersExecutors() {
        EventBus bus = new EventBus(executor("default"));
        bus.subscribe(String.class, handler("text"));
        bus.subscribe(Integer.class, executor("numbers"), handler("number"));

        bus.publish(new Event<>(String.class));
        bus.publish(new Event<>(Integer.class));
        // No handler is subscribed for Long, so this queued event is later delivered to nobody and
        // leaves no entry.
        bus.publish(new Event<>(Long.class));
        assertEquals(List.of(), delivered);

        // Replays in publish order: String goes through the default executor, Integer through
        // "numbers", and Long finds an empty handler set.
        bus.enablePublishingAndFlushPending();
        assertEquals(List.of("default", "text:String", "numbers", "number:Integer"), delivered);
    }

    @Test
    public void subscribingAgainReplacesTheExecutor() {
        EventBus bus = new EventBus(executor("default"));
        EventHandler<String> text = handler("text");
        bus.subscribe(String.class, text);
        // Same handler object and class as before, so its executor is replaced; one publish then
        // yields exactly one executor entry.
        bus.subscribe(String.class, executor("other"), text);
        bus.enablePublishingAndFlushPending();

        bus.publish(new Event<>(String.class));
        assertEquals(List.of("other", "text:String"), delivered);
    }

    @Test
    public void nullArgumentsAreRefused() {
        EventBus bus = new EventBus(executor("default"));
        assertThrows(NullPointerException.class, () -> bus.publish(null));
        assertThrows(NullPointerException.class, () -> bus.subscribe(null, handler("text")));
        assertThrows(NullPointerException.class, () -> bus.subscribe(String.class, null, handler("text")));
        // The cast selects the two-argument overload, which passes the default executor on and
        // fails on the null handler.
        assertThrows(NullPointerException.class, () -> bus.subscribe(String.class, (EventHandler<String>) null));
    }
}
