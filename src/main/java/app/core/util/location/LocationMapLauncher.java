package app.core.util.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.ixvino.android.etizen.MapViewActivity;

/**
 * Opens places on the map screen or in a directions view, and starts location updates.
 */
public class LocationMapLauncher {

    /** Shows the given location on the map screen; nothing happens while no location is known. */
    public static void launch(Activity activity, Location location) {
        // Null means no fix is known yet.
        if (location == null) {
            return;
        }
        // Narrowed to float. Near 180 degrees a float steps by about 0.000015 degrees, under two
        // metres.
        showOnMap(activity, (float) location.getLatitude(), (float) location.getLongitude(), "");
    }

    public static void showOnMap(Context context, float latitude, float longitude, String title) {
        Intent intent = new Intent(context, MapViewActivity.class);
        intent.putExtra("com.ixvino.android.etizen/key.map.view._title", title);
        intent.putExtra("com.ixvino.android.etizen/key.map.view._latitude", latitude);
        intent.putExtra("com.ixvino.android.etizen/key.map.view._longitude", longitude);
        // The address is always sent empty, and launch always sends an empty title.
        intent.putExtra("com.ixvino.android.etizen/key.map.view._address", "");
        context.startActivity(intent);
    }

    /** The title comes URL-encoded, as a part of the query. */
    public static void showDirections(Context context, float latitude, float longitude, String title) {
        // Uri.parse encodes nothing, so the title goes in exactly as given.
        Uri uri = Uri.parse("geo:0,0?q=" + latitude + "," + longitude + "(" + title + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // With no app for geo: links, startActivity throws ActivityNotFoundException.
        context.startActivity(intent);
    }

    public static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts network and GPS updates where the user has granted location access. */
    public static void startLocationUpdates(Context context, LocationListener listener) {
        // Either fine or coarse access is enough; with neither, nothing is registered.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = getLocationManager(context);
        for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
            // Providers the device lacks are skipped, since requesting an unknown one throws.
            if (manager.getAllProviders().contains(provider)) {
                // At most one update a minute (60000 ms), and only after a move of 100 metres.
                manager.requestLocationUpdates(provider, 60000, 100, listener);
            }
        }
    }
}
