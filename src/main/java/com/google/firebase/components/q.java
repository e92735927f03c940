package com.google.firebase.components;

import com.google.android.gms.common.internal.o;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Event bus keyed by event class: each class maps to its subscribers and the executor each one
 * runs on. Events published before a() are held in a queue.
 */
class q implements com.google.firebase.a.c, com.google.firebase.a.d {
    private final Executor c;
    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>> a = new HashMap();

    private synchronized Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> b(com.google.firebase.a.a_2<?> event) {
        ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor> concurrentHashMap;
        concurrentHashMap = this.a.get(event.a());
        return concurrentHashMap == null ? Collections.emptySet() : concurrentHashMap.entrySet();
    }

    /**
     * Publishes an event. It is queued while the queue still exists, and delivered directly after
     * a() has drained it.
     */
    public void a(final com.google.firebase.a.a_2<?> event) {
        o.a(event);
        synchronized (this) {
            if (this.b != null) {
                this.b.add(event);
                return;
            }
        }
        // The entry set is read outside the lock. Subscribers added during this loop may or may
        // not receive the event.
        for (Map.Entry<com.google.firebase.a.b<Object>, Executor> entry : b(event)) {
            entry.getValue().execute(() -> ((com.google.firebase.a.b) entry.getKey()).a(event));
        }
    }

    /**
     * Non-null only until a() runs. After that, publishing never queues again.
     */
    private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque();

    q(Executor executor) {
        this.c = executor;
    }

    /**
     * Replays queued events once. The queue is detached under the lock, so replayed and concurrent
     * publishes deliver directly instead of re-queuing.
     */
    void a() {
        Queue<com.google.firebase.a.a_2<?>> queue;
        synchronized (this) {
            if (this.b != null) {
                queue = this.b;
                this.b = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            Iterator<com.google.firebase.a.a_2<?>> it = queue.iterator();
            while (it.hasNext()) {
                a(it.next());
            }
        }
    }

    @Override
    public <T> void a(Class<T> cls, com.google.firebase.a.b<? super T> subscriber) {
        a(cls, this.c, subscriber);
    }

    /**
     * Re-subscribing the same subscriber for a class replaces its executor rather than adding a
     * second entry.
     */
    public synchronized <T> void a(Class<T> cls, Executor executor, com.google.firebase.a.b<? super T> subscriber) {
        o.a(cls);
        o.a(subscriber);
        o.a(executor);
        if (!this.a.containsKey(cls)) {
            this.a.put(cls, new ConcurrentHashMap<>());
        }
        this.a.get(cls).put((com.google.firebase.a.b<Object>) subscriber, executor);
    }
}
