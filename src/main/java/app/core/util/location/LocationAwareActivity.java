/*
 * Keeps a screen's last known position in currentLocation and persists it as two string
 * preferences, so a new instance starts with the last fix. onCreate rebuilds a Location from the
 * stored strings, and onLocationChanged replaces the field and writes the new coordinates back for
 * the next onCreate.
 */
package app.core.util.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

/**
 * A screen that knows the user's location: the last fix, saved under the two preference keys, when
 * it is created, and each new fix handed to onLocationChanged.
 */
public class LocationAwareActivity extends AppCompatActivity implements LocationListener {

    /**
     * Null until a fix is restored or received, so subclasses check it before use.
     */
    protected Location currentLocation;
    private final String latitudeKey;
    private final String longitudeKey;

    public LocationAwareActivity(String latitudeKey, String longitudeKey) {
        this.latitudeKey = latitudeKey;
        this.longitudeKey = longitudeKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String latitude = AppUtils.getStringPreference(this, latitudeKey);
        String longitude = AppUtils.getStringPreference(this, longitudeKey);
        // A Location is rebuilt only when both stored strings are non-empty.
        if (!latitude.equals("") && !longitude.equals("")) {
            currentLocation = new Location("saved");
            currentLocation.setLatitude(Double.parseDouble(latitude));
            currentLocation.setLongitude(Double.parseDouble(longitude));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        // Stored as decimal text such as "4.05", which Double.parseDouble in onCreate reads back.
        AppUtils.saveStringPref(this, latitudeKey, "" + location.getLatitude());
        AppUtils.saveStringPref(this, longitudeKey, "" + location.getLongitude());
    }
}
