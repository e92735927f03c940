package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Event bus keyed by event class: each class maps to its subscribers and the executor each one
 * runs on. Events published before enablePublishingAndFlushPending() are held in a queue.
 */
class EventBus implements Subscriber, Publisher {
    private final Executor defaultExecutor;
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap<>();

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlerMap.get(event.getType());
        return handlers == null ? Collections.emptySet() : handlers.entrySet();
    }

    /**
     * Publishes an event. It is queued while the queue still exists, and delivered directly after
     * enablePublishingAndFlushPending() has drained it.
     */
    public void publish(final Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // The entry set is read outside the lock. Subscribers added during this loop may or may
        // not receive the event.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    /**
     * Non-null only until enablePublishingAndFlushPending() runs. After that, publishing never
     * queues again.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    EventBus(Executor executor) {
        this.defaultExecutor = executor;
    }

    /**
     * Replays queued events once. The queue is detached under the lock, so replayed and concurrent
     * publishes deliver directly instead of re-queuing.
     */
    void enablePublishingAndFlushPending() {
        Queue<Event<?>> queue;
        synchronized (this) {
            if (this.pendingEvents != null) {
                queue = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            for (Event<?> event : queue) {
                publish(event);
            }
        }
    }

    @Override
    public <T> void subscribe(Class<T> cls, EventHandler<? super T> subscriber) {
        subscribe(cls, this.defaultExecutor, subscriber);
    }

    /**
     * Re-subscribing the same subscriber for a class replaces its executor rather than adding a
     * second entry.
     */
    public synchronized <T> void subscribe(Class<T> cls, Executor executor, EventHandler<? super T> subscriber) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(executor);
        if (!this.handlerMap.containsKey(cls)) {
            this.handlerMap.put(cls, new ConcurrentHashMap<>());
        }
        this.handlerMap.get(cls).put((EventHandler<Object>) subscriber, executor);
    }
}
