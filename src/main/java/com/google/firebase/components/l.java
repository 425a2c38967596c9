package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class l extends AbstractComponentContainer {

    private static final com.google.firebase.inject.Provider<Set<Object>> EMPTY_PROVIDER =
            k.a();

    private final r eventBus;
    private final Map<Component<?>, Lazy<?>> components;
    private final Map<Class<?>, Lazy<?>> lazyInstanceMap;
    private final Map<Class<?>, Lazy<Set<?>>> lazySetMap;

    public l(
            Executor defaultEventExecutor, Iterable<ComponentRegistrar> componentRegistrars, Component<?>... additionalComponents) {
        components = new HashMap<>();
        lazyInstanceMap = new HashMap<>();
        lazySetMap = new HashMap<>();
        eventBus = new r(defaultEventExecutor);

        // The event bus r is registered first as a component providing r, Subscriber and Publisher, so other
        // components can depend on it.
        List<Component<?>> components = new ArrayList<>();
        components.add(
                Component.of(eventBus, r.class, Subscriber.class, Publisher.class));

        for (ComponentRegistrar registrar : componentRegistrars) {
            components.addAll(registrar.getComponents());
        }

        // Null entries among the extra components are skipped.
        for (Component<?> component : additionalComponents) {
            if (component != null) {
                components.add(component);
            }
        }

        // CycleDetector.detect gets the complete list before any provider is created.
        CycleDetector.detect(components);
        for (Component<?> component : components) {
            this.components.put(component, new Lazy<>(i.a(this, component)));
        }
        // processInstanceComponents() fills the single-value map and then, through validateDependencies(), throws
        // MissingDependencyException on any unmet required dependency; processSetComponents() then builds the set providers.
        processInstanceComponents();
        processSetComponents();
    }

    /**
     * Components where isValue() holds are mapped per interface; if two list the same interface, the one
     * visited later in HashMap order wins.
     */
    private void processInstanceComponents() {
        for (Map.Entry<Component<?>, Lazy<?>> entry : components.entrySet()) {
            Component<?> component = entry.getKey();

            if (component.isValue()) {
                Lazy<?> provider = entry.getValue();
                for (Class<?> anInterface : component.getProvidedInterfaces()) {
                    lazyInstanceMap.put(anInterface, provider);
                }
            }
        }
        validateDependencies();
    }

    /**
     * Components where isValue() is false are grouped per interface, and each group becomes one provider
     * returning a read-only set of their values.
     */
    private void processSetComponents() {
        Map<Class<?>, Set<Lazy<?>>> intermediateMap = new HashMap<>();
        for (Map.Entry<Component<?>, Lazy<?>> entry : components.entrySet()) {
            Component<?> component = entry.getKey();
            if (component.isValue()) {
                continue;
            }
            Lazy<?> provider = entry.getValue();
            for (Class<?> intf : component.getProvidedInterfaces()) {
                if (!intermediateMap.containsKey(intf)) {
                    intermediateMap.put(intf, new HashSet());
                }
                intermediateMap.get(intf).add(provider);
            }
        }

        for (Map.Entry<Class<?>, Set<Lazy<?>>> entry : intermediateMap.entrySet()) {
            Set<Lazy<?>> value = entry.getValue();

            lazySetMap.put(entry.getKey(), new Lazy<>(j.a(value)));
        }
    }

    private void validateDependencies() {
        for (Component<?> component : components.keySet()) {
            for (Dependency dependency : component.getDependencies()) {
                // Only dependencies where isRequired() holds are checked, and only against the single-value
                // map lazyInstanceMap; set-valued components never satisfy them.
                if (dependency.isRequired() && !lazyInstanceMap.containsKey(dependency.getInterface())) {
                    throw new MissingDependencyException(
                            String.format(
                                    "Unsatisfied dependency for component %s: %s", component, dependency.getInterface()));
                }
            }
        }
    }

    /**
     * Creates components where isAlwaysEager() holds, plus those where isEagerInDefaultApp() holds when this is the default app,
     * then has eventBus.enablePublishingAndFlushPending() deliver the events queued until now.
     */
    public void initializeEagerComponents(boolean isDefaultApp) {
        for (Map.Entry<Component<?>, Lazy<?>> entry : components.entrySet()) {
            Component<?> component = entry.getKey();
            Lazy<?> provider = entry.getValue();
            if (component.isAlwaysEager() || (component.isEagerInDefaultApp() && isDefaultApp)) {
                provider.get();
            }
        }
        eventBus.enablePublishingAndFlushPending();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> com.google.firebase.inject.Provider<T> getProvider(Class<T> anInterface) {
        Preconditions.checkNotNull(anInterface, "Null interface requested.");

        // Null when no component provides the interface.
        return (com.google.firebase.inject.Provider<T>) lazyInstanceMap.get(anInterface);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> com.google.firebase.inject.Provider<Set<T>> setOfProvider(Class<T> type) {
        Lazy<Set<?>> provider = lazySetMap.get(type);
        if (provider != null) {
            return (Lazy) provider;
        }
        // With no matching set component, the shared provider from k.a() is returned.
        return (com.google.firebase.inject.Provider<Set<T>>) (com.google.firebase.inject.Provider) EMPTY_PROVIDER;
    }
}
