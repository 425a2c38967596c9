package com.google.firebase.components;

final class i implements com.google.firebase.inject.Provider {
  private final Component b;
  private final l a;

  private i(l runtime, Component component) {
    this.a = runtime;
    this.b = component;
  }

  public static com.google.firebase.inject.Provider a(l runtime, Component component) {
    return new i(runtime, component);
  }

  @Override
  public Object get() {
    // Each call creates a new RestrictedComponentContainer for this component and runtime and passes it to getFactory().create.
    return b.getFactory().create(new RestrictedComponentContainer(b, a));
  }
}
