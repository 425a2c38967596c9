package com.google.firebase.analytics.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.concurrent.ConcurrentHashMap;

public class b_2 implements a_2 {

  private static volatile a_2 b;

  private final AppMeasurement a;

  private b_2(AppMeasurement appMeasurement) {
    Preconditions.checkNotNull(appMeasurement);
    this.a = appMeasurement;
    new ConcurrentHashMap<>();
  }

  public static a_2 a(
      FirebaseApp firebaseApp, Context context, Subscriber subscriber) {
    Preconditions.checkNotNull(firebaseApp);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    // Double-checked locking on the volatile field: only the first call builds the instance, and
    // later calls return it without taking the lock.
    if (b == null) {
      synchronized (b_2.class) {
        if (b == null) {
          Bundle bundle = new Bundle(1);
          // When isDefaultApp() is false, no listener is registered and the bundle stays empty.
          if (firebaseApp.isDefaultApp()) {
            subscriber.subscribe(
                DataCollectionDefaultChange.class,
                Runnable::run,
                event -> {
                  // The flag is applied under the class lock, the same lock held while the
                  // instance is assigned.
                  boolean enabled = ((DataCollectionDefaultChange) event.getPayload()).enabled;
                  synchronized (b_2.class) {
                    ((b_2) b).a.a(enabled);
                  }
                });
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
          }
          b = new b_2(AppMeasurement.a(context, bundle));
        }
      }
    }
    return b;
  }

}
