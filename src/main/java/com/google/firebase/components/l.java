package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class l extends a_2 {

    private static final c.a.c.g.a_2<Set<Object>> e =
            k.a();

    private final r d;
    private final Map<d_2<?>, s<?>> a;
    private final Map<Class<?>, s<?>> b;
    private final Map<Class<?>, s<Set<?>>> c;

    public l(
            Executor defaultEventExecutor, Iterable<h> componentRegistrars, d_2<?>... additionalComponents) {
        a = new HashMap<>();
        b = new HashMap<>();
        c = new HashMap<>();
        d = new r(defaultEventExecutor);

        // The event bus r is registered first as a component providing r, d_2 and c_2, so other
        // components can depend on it.
        List<d_2<?>> components = new ArrayList<>();
        components.add(
                d_2.a(d, r.class, c.a.c.e.d_2.class, c.a.c.e.c_2.class));

        for (h registrar : componentRegistrars) {
            components.addAll(registrar.getComponents());
        }

        // Null entries among the extra components are skipped.
        for (d_2<?> component : additionalComponents) {
            if (component != null) {
                components.add(component);
            }
        }

        // m.a gets the complete list before any provider is created.
        m.a(components);
        for (d_2<?> component : components) {
            a.put(component, new s<>(i.a(this, component)));
        }
        // a() fills the single-value map and then, through c(), throws t on any unmet required
        // dependency; b() then builds the set providers.
        a();
        b();
    }

    /**
     * Components where g() holds are mapped per interface; if two list the same interface, the one
     * visited later in HashMap order wins.
     */
    private void a() {
        for (Map.Entry<d_2<?>, s<?>> entry : a.entrySet()) {
            d_2<?> component = entry.getKey();

            if (component.g()) {
                s<?> provider = entry.getValue();
                for (Class<?> anInterface : component.c()) {
                    b.put(anInterface, provider);
                }
            }
        }
        c();
    }

    /**
     * Components where g() is false are grouped per interface, and each group becomes one provider
     * returning a read-only set of their values.
     */
    private void b() {
        Map<Class<?>, Set<s<?>>> intermediateMap = new HashMap<>();
        for (Map.Entry<d_2<?>, s<?>> entry : a.entrySet()) {
            d_2<?> component = entry.getKey();
            if (component.g()) {
                continue;
            }
            s<?> provider = entry.getValue();
            for (Class<?> intf : component.c()) {
                if (!intermediateMap.containsKey(intf)) {
                    intermediateMap.put(intf, new HashSet());
                }
                intermediateMap.get(intf).add(provider);
            }
        }

        for (Map.Entry<Class<?>, Set<s<?>>> entry : intermediateMap.entrySet()) {
            Set<s<?>> value = entry.getValue();

            c.put(entry.getKey(), new s<>(j.a(value)));
        }
    }

    private void c() {
        for (d_2<?> component : a.keySet()) {
            for (n dependency : component.a()) {
                // Only dependencies where c() holds are checked, and only against the single-value
                // map b; set-valued components never satisfy them.
                if (dependency.c() && !b.containsKey(dependency.a())) {
                    throw new t(
                            String.format(
                                    "Unsatisfied dependency for component %s: %s", component, dependency.a()));
                }
            }
        }
    }

    /**
     * Creates components where e() holds, plus those where f() holds when this is the default app,
     * then has d.a() deliver the events queued until now.
     */
    public void a(boolean isDefaultApp) {
        for (Map.Entry<d_2<?>, s<?>> entry : a.entrySet()) {
            d_2<?> component = entry.getKey();
            s<?> provider = entry.getValue();
            if (component.e() || (component.f() && isDefaultApp)) {
                provider.get();
            }
        }
        d.a();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> c.a.c.g.a_2<T> c(Class<T> anInterface) {
        u.a(anInterface, "Null interface requested.");

        // Null when no component provides the interface.
        return (c.a.c.g.a_2<T>) b.get(anInterface);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> c.a.c.g.a_2<Set<T>> d(Class<T> type) {
        s<Set<?>> provider = c.get(type);
        if (provider != null) {
            return (s) provider;
        }
        // With no matching set component, the shared provider from k.a() is returned.
        return (c.a.c.g.a_2<Set<T>>) (c.a.c.g.a_2) e;
    }
}
