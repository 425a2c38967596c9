// Stand-in for the AppMeasurement analytics service that the analytics connector (AnalyticsConnectorImpl) drives:
// it sends nothing, and only keeps whether measurement is enabled.
package com.google.android.gms.measurement;

import android.content.Context;
import android.os.Bundle;

public class AppMeasurement {

    /** Whether collection is on: first from the bundle, then from the last setMeasurementEnabled(boolean). */
    public volatile boolean measurementEnabled;

    private AppMeasurement(boolean enabled) {
        measurementEnabled = enabled;
    }

    public static AppMeasurement getInstance(Context context, Bundle bundle) {
        return new AppMeasurement(bundle.getBoolean("dataCollectionDefaultEnabled", true));
    }

    public void setMeasurementEnabled(boolean enabled) {
        measurementEnabled = enabled;
    }
}
