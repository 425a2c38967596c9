/*
 * Tests the component runtime with small hand-made components: provider lookup, sets, a required
 * dependency, eager start-up and event delivery. Every runtime built by the helper includes a
 * StringBuilder that needs a String, which lets each test check how dependencies are resolved. The
 * last test connects the runtime's publisher to the analytics connector.
 */
package com.google.firebase.components;

import static org.junit.Assert.*;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.analytics.connector.AnalyticsConnectorImpl;
import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseComponentsTest {

    /**
     * Runnable::run runs each task on the calling thread, so work and events complete before the
     * next assertion.
     */
    private static l runtime(Component<?>... components) {
        return new l(Runnable::run, Collections.singletonList(() -> Collections.singletonList(
                Component.builder(StringBuilder.class).add(Dependency.required(String.class))
                        .factory(c -> new StringBuilder(c.get(String.class))).build())), components);
    }

    @Test
    public void providersSetsAndDependencies() {
        // intoSet adds 1 and 2 to one Integer set instead of making two providers.
        l runtime = runtime(Component.of("name", String.class), Component.intoSet(1, Integer.class), Component.intoSet(2, Integer.class));
        assertEquals("name", runtime.get(StringBuilder.class).toString());
        // Getting the same instance twice means the StringBuilder factory ran once.
        assertSame(runtime.get(StringBuilder.class), runtime.get(StringBuilder.class));
        assertEquals(Set.of(1, 2), runtime.setOf(Integer.class));
        // Nothing provides Long, so an empty set and a null provider are expected.
        assertTrue(runtime.setOf(Long.class).isEmpty());
        assertNull(runtime.getProvider(Long.class));
    }

    /**
     * With no String component the built-in StringBuilder cannot be satisfied, so building the
     * runtime itself is expected to throw.
     */
    @Test(expected = MissingDependencyException.class)
    public void missingRequiredDependencyIsRefused() {
        runtime();
    }

    @Test
    public void eagerComponentsStartAndHeldEventsArePublished() {
        List<String> created = new ArrayList<>();
        l runtime = runtime(Component.of("name", String.class),
                Component.builder(Long.class).factory(c -> { created.add("always"); return 1L; }).alwaysEager().build(),
                Component.builder(Double.class).factory(c -> { created.add("default app"); return 1.0; }).eagerInDefaultApp().build());
        List<Object> events = new ArrayList<>();
        Subscriber subscriber = runtime.get(Subscriber.class);
        subscriber.subscribe(Integer.class, event -> events.add(event.getPayload()));
        // The event is published before start-up, so it is expected to be held rather than
        // delivered.
        runtime.get(Publisher.class).publish(new Event<>(Integer.class, 5));
        assertTrue(events.isEmpty());

        // With false, only the always-eager Long is created, and the held event 5 is then
        // delivered.
        runtime.initializeEagerComponents(false);
        assertEquals(List.of("always"), created);
        assertEquals(List.of(5), events);
        runtime.get(Publisher.class).publish(new Event<>(Integer.class, 6));
        assertEquals(List.of(5, 6), events);
        // The component that is eager only in the default app is created on its first get.
        runtime.get(Double.class);
        assertEquals(List.of("always", "default app"), created);
    }

    @Test
    public void analyticsConnectorIsOneInstanceAndFollowsDataCollectionChanges() throws Exception {
        FirebaseApp app = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(),
                new FirebaseOptions.Builder().setApplicationId("1:1:android:1").build());
        l runtime = runtime(Component.of("name", String.class));
        runtime.initializeEagerComponents(true);
        Subscriber subscriber = runtime.get(Subscriber.class);
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(app, RuntimeEnvironment.getApplication(), subscriber);
        assertSame(connector, AnalyticsConnectorImpl.getInstance(app, RuntimeEnvironment.getApplication(), subscriber));

        // appMeasurement is private, so reflection reads it to check the setting.
        Field field = AnalyticsConnectorImpl.class.getDeclaredField("appMeasurement");
        field.setAccessible(true);
        AppMeasurement measurement = (AppMeasurement) field.get(connector);
        assertTrue(measurement.measurementEnabled);
        // Delivery runs on the calling thread, so the flag is expected to be false right after
        // publish.
        runtime.get(Publisher.class).publish(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));
        assertFalse(measurement.measurementEnabled);
    }
}
