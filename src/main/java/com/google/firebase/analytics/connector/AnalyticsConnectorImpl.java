/*
 * Provides one process-wide connector that wraps an AppMeasurement instance, created on the first
 * getInstance call under double-checked locking on the class. For the default app, it also
 * subscribes to DataCollectionDefaultChange events and forwards each event's enabled flag to
 * setMeasurementEnabled. It seeds AppMeasurement with the app's current data-collection default
 * through a bundle.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

  /**
   * Volatile so that the unlocked null check in getInstance sees a fully constructed instance
   * published by another thread.
   */
  private static volatile AnalyticsConnector singleton;

  private final AppMeasurement appMeasurement;

  private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
    Preconditions.checkNotNull(appMeasurement);
    this.appMeasurement = appMeasurement;
    new ConcurrentHashMap<>();
  }

  public static AnalyticsConnector getInstance(
      FirebaseApp firebaseApp, Context context, Subscriber subscriber) {
    Preconditions.checkNotNull(firebaseApp);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    // The first check skips the lock once the instance exists. The second check, inside the lock,
    // keeps two racing threads from both creating one.
    if (singleton == null) {
      synchronized (AnalyticsConnectorImpl.class) {
        if (singleton == null) {
          Bundle bundle = new Bundle(1);
          // When isDefaultApp() is false, no listener is registered and the bundle stays empty.
          if (firebaseApp.isDefaultApp()) {
            // Runnable::run runs the handler on the publishing thread. The handler takes the class
            // lock, so if it fires from another thread while creation is still inside this block,
            // it waits until singleton is assigned.
            subscriber.subscribe(
                DataCollectionDefaultChange.class,
                Runnable::run,
                event -> {
                  boolean enabled = ((DataCollectionDefaultChange) event.getPayload()).enabled;
                  synchronized (AnalyticsConnectorImpl.class) {
                    ((AnalyticsConnectorImpl) singleton).appMeasurement.setMeasurementEnabled(enabled);
                  }
                });
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
          }
          singleton = new AnalyticsConnectorImpl(AppMeasurement.getInstance(context, bundle));
        }
      }
    }
    return singleton;
  }

}
