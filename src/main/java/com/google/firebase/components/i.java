package com.google.firebase.components;

final class i implements com.google.firebase.inject.Provider {
  private final Component component;
  private final l runtime;

  private i(l runtime, Component component) {
    this.runtime = runtime;
    this.component = component;
  }

  public static com.google.firebase.inject.Provider a(l runtime, Component component) {
    return new i(runtime, component);
  }

  @Override
  public Object get() {
    // Each call creates a new RestrictedComponentContainer for this component and runtime and passes it to getFactory().create.
    return component.getFactory().create(new RestrictedComponentContainer(component, runtime));
  }
}
