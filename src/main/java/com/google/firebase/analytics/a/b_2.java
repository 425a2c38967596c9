package com.google.firebase.analytics.a;

import android.content.Context;
import android.os.Bundle;

import c.a.c.c_2;
import c.a.c.e.d_2;

import com.google.android.gms.common.internal.q;
import com.google.android.gms.measurement.AppMeasurement;

import java.util.concurrent.ConcurrentHashMap;

public class b_2 implements a_2 {

  private static volatile a_2 b;

  private final AppMeasurement a;

  private b_2(AppMeasurement appMeasurement) {
    q.a(appMeasurement);
    this.a = appMeasurement;
    new ConcurrentHashMap<>();
  }

  public static a_2 a(
      c_2 firebaseApp, Context context, d_2 subscriber) {
    q.a(firebaseApp);
    q.a(context);
    q.a(subscriber);
    q.a(context.getApplicationContext());
    // Double-checked locking on the volatile field: only the first call builds the instance, and
    // later calls return it without taking the lock.
    if (b == null) {
      synchronized (b_2.class) {
        if (b == null) {
          Bundle bundle = new Bundle(1);
          // When f() is false, no listener is registered and the bundle stays empty.
          if (firebaseApp.f()) {
            subscriber.a(
                c.a.c.a_2.class,
                Runnable::run,
                event -> {
                  // The flag is applied under the class lock, the same lock held while the
                  // instance is assigned.
                  boolean enabled = ((c.a.c.a_2) event.a()).a;
                  synchronized (b_2.class) {
                    ((b_2) b).a.a(enabled);
                  }
                });
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.e());
          }
          b = new b_2(AppMeasurement.a(context, bundle));
        }
      }
    }
    return b;
  }

}
