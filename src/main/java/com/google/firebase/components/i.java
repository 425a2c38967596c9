package com.google.firebase.components;

final class i implements c.a.c.g.a_2 {
  private final d_2 b;
  private final l a;

  private i(l runtime, d_2 component) {
    this.a = runtime;
    this.b = component;
  }

  public static c.a.c.g.a_2 a(l runtime, d_2 component) {
    return new i(runtime, component);
  }

  @Override
  public Object get() {
    // Each call creates a new v for this component and runtime and passes it to b().a.
    return b.b().a(new v(b, a));
  }
}
