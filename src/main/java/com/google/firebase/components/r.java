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

class r implements Subscriber, Publisher {
  private final Executor c;
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a;
  private Queue<Event<?>> b;

  r(Executor executor) {
    a = new HashMap<>();
    b = new ArrayDeque<>();
    this.c = executor;
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> b(
      Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers;
    handlers = a.get(event.getType());
    return handlers == null
        ? Collections.emptySet()
        : handlers.entrySet();
  }

  void a() {
    Queue<Event<?>> events = null;
    synchronized (this) {
      if (b != null) {
        events = b;
        b = null;
      }
    }
    if (events != null) {
      for (Event<?> event : events) {
        publish(event);
      }
    }
  }

  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }
    for (Map.Entry<EventHandler<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(q.a(entry, event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, c, handler);
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }
    ((Map) a.get(type)).put(handler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);

    if (a.containsKey(type)) {
      a.get(type).remove(handler);
    }
  }
}
