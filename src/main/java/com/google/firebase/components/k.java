package com.google.firebase.components;

import java.util.Collections;

final class k implements com.google.firebase.inject.Provider {

  private k() {
  }

  /**
   * Each call builds a new provider; every one returns the immutable empty set.
   */
  public static com.google.firebase.inject.Provider a() {
    return new k();
  }

  @Override
  public Object get() {
    // The shared provider for an interface that no set component provides.
    return Collections.emptySet();
  }
}
