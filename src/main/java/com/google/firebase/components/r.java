package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class r implements c.a.c.e.d_2, c.a.c.e.c_2 {
  private final Executor c;
  private final Map<Class<?>, ConcurrentHashMap<c.a.c.e.b_2<Object>, Executor>> a;
  private Queue<c.a.c.e.a_2<?>> b;

  r(Executor executor) {
    a = new HashMap<>();
    b = new ArrayDeque<>();
    this.c = executor;
  }

  private synchronized Set<Map.Entry<c.a.c.e.b_2<Object>, Executor>> b(
      c.a.c.e.a_2<?> event) {
    Map<c.a.c.e.b_2<Object>, Executor> handlers;
    handlers = a.get(event.b());
    return handlers == null
        ? Collections.emptySet()
        : handlers.entrySet();
  }

  void a() {
    Queue<c.a.c.e.a_2<?>> events = null;
    synchronized (this) {
      if (b != null) {
        events = b;
        b = null;
      }
    }
    if (events != null) {
      for (c.a.c.e.a_2<?> event : events) {
        a(event);
      }
    }
  }

  @Override
  public void a(c.a.c.e.a_2<?> event) {
    u.a(event);
    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }
    for (Map.Entry<c.a.c.e.b_2<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(q.a(entry, event));
    }
  }

  @Override
  public <T> void a(Class<T> type, c.a.c.e.b_2<? super T> handler) {
    a(type, c, handler);
  }

  @Override
  public synchronized <T> void a(
      Class<T> type, Executor executor, c.a.c.e.b_2<? super T> handler) {
    u.a(type);
    u.a(handler);
    u.a(executor);

    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }
    ((Map) a.get(type)).put(handler, executor);
  }
}
