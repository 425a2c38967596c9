/*
 * Provider for a set-valued interface. Each get call resolves every Lazy in the set and returns a
 * new read-only HashSet of the results, so equal values collapse into one element.
 */
package com.google.firebase.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class j implements com.google.firebase.inject.Provider {
  private final Set<Lazy<?>> providers;

  private j(Set<Lazy<?>> providers) {
    this.providers = providers;
  }

  public static com.google.firebase.inject.Provider a(Set<Lazy<?>> providers) {
    return new j(providers);
  }

  @Override
  public Object get() {
    Set result = new HashSet();
    for (Lazy<?> provider : providers) {
      result.add(provider.get());
    }
    return Collections.unmodifiableSet(result);
  }
}
