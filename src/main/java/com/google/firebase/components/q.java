package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

final class q implements Runnable {
  private final Map.Entry<EventHandler<Object>, Executor> b;
  private final Event c;

  private q(Map.Entry<EventHandler<Object>, Executor> entry, Event event) {
    this.b = entry;
    this.c = event;
  }

  public static Runnable a(Map.Entry<EventHandler<Object>, Executor> entry, Event event) {
    return new q(entry, event);
  }

  @Override
  public void run() {
    // The entry's key handles the event; the executor that runs this task decides the thread.
    b.getKey().handle(c);
  }
}
