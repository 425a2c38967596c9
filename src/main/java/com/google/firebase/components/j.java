package com.google.firebase.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class j implements c.a.c.g.a_2 {
  private final Set<s<?>> a;

  private j(Set<s<?>> providers) {
    this.a = providers;
  }

  public static c.a.c.g.a_2 a(Set<s<?>> providers) {
    return new j(providers);
  }

  @Override
  public Object get() {
    // Builds a new read-only set from all providers on every call; equal values collapse to one
    // entry.
    Set result = new HashSet();
    for (s<?> provider : a) {
      result.add(provider.get());
    }
    return Collections.unmodifiableSet(result);
  }
}
