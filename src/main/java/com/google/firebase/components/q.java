package com.google.firebase.components;

import java.util.Map;
import java.util.concurrent.Executor;

final class q implements Runnable {
  private final Map.Entry<c.a.c.e.b_2<Object>, Executor> b;
  private final c.a.c.e.a_2 c;

  private q(Map.Entry<c.a.c.e.b_2<Object>, Executor> entry, c.a.c.e.a_2 event) {
    this.b = entry;
    this.c = event;
  }

  public static Runnable a(Map.Entry<c.a.c.e.b_2<Object>, Executor> entry, c.a.c.e.a_2 event) {
    return new q(entry, event);
  }

  @Override
  public void run() {
    // The entry's key handles the event; the executor that runs this task decides the thread.
    b.getKey().a(c);
  }
}
