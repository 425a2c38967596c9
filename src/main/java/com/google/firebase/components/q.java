/*
 * Runnable that delivers one event to one subscriber's handler. The caller submits it to the
 * executor stored in the entry, so run only invokes the handler with the event.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

final class q implements Runnable {
  private final Map.Entry<EventHandler<Object>, Executor> entry;
  private final Event event;

  private q(Map.Entry<EventHandler<Object>, Executor> entry, Event event) {
    this.entry = entry;
    this.event = event;
  }

  public static Runnable a(Map.Entry<EventHandler<Object>, Executor> entry, Event event) {
    return new q(entry, event);
  }

  @Override
  public void run() {
    entry.getKey().handle(event);
  }
}
