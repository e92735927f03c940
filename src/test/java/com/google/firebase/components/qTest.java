package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.a.a_2;
import com.google.firebase.a.b;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** Job 18: the event bus. */
public class qTest {
    private final List<String> delivered = new ArrayList<>();

    private Executor executor(String name) {
        return task -> {
            delivered.add(name);
            task.run();
        };
    }

    private <T> b<T> handler(String name) {
        return event -> delivered.add(name + ":" + event.a().getSimpleName());
    }

    @Test
    public void queuedEventsAreDeliveredByClassOnTheSubscribersExecutors() {
        q bus = new q(executor("default"));
        bus.a(String.class, handler("text"));
        bus.a(Integer.class, executor("numbers"), handler("number"));

        bus.a(new a_2<>(String.class));
        bus.a(new a_2<>(Integer.class));
        bus.a(new a_2<>(Long.class));
        assertEquals(List.of(), delivered);

        bus.a();
        assertEquals(List.of("default", "text:String", "numbers", "number:Integer"), delivered);
    }

    @Test
    public void subscribingAgainReplacesTheExecutor() {
        q bus = new q(executor("default"));
        b<String> text = handler("text");
        bus.a(String.class, text);
        bus.a(String.class, executor("other"), text);
        bus.a();

        bus.a(new a_2<>(String.class));
        assertEquals(List.of("other", "text:String"), delivered);
    }

    @Test
    public void nullArgumentsAreRefused() {
        q bus = new q(executor("default"));
        assertThrows(NullPointerException.class, () -> bus.a((a_2<?>) null));
        assertThrows(NullPointerException.class, () -> bus.a(null, handler("text")));
        assertThrows(NullPointerException.class, () -> bus.a(String.class, null, handler("text")));
        assertThrows(NullPointerException.class, () -> bus.a(String.class, (b<String>) null));
    }
}
