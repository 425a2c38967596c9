/*
 * Shows one location on a Google map with a titled marker, and offers a button that passes the
 * same coordinates to a directions launcher. onCreate copies the title, coordinates and address
 * from the launching intent's extras into fields. It then finds or adds the map fragment and asks
 * for the map asynchronously. onMapReady later reads those same fields to place the marker and set
 * the camera. onResume requests the map again, so onMapReady can run more than once. Both buttons
 * set RESULT_OK, but only the close button finishes the activity.
 */
package com.ixvino.android.etizen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import app.core.util.location.LocationMapLauncher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MapViewActivity extends CompatNavDrawerActivity implements OnMapReadyCallback {
	private SupportMapFragment mapFragment;
	private GoogleMap map;
	/**
	 * These defaults stay in place when the activity starts without extras; a latitude or
	 * longitude of 0 keeps the directions button from launching anything.
	 */
	private String title = "";
	private float latitude = 0;
	private float longitude = 0;
	private String address = "";
	
	public MapViewActivity() {
		super(R.layout.map_view);
	}
	
	/**
	 * Does nothing until onCreate has found or added the map fragment; after that, the fragment
	 * calls onMapReady on this activity once the map is available.
	 */
	private void requestMap() {
		if (mapFragment == null) {
			return;
		}
		mapFragment.getMapAsync(this);
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// An empty title falls back to the localized "here" string, so the marker always has a
		// label.
		String markerTitle = title.equals("") ? getString(R.string.here) : title;
		MarkerOptions mapMarker = new MarkerOptions();
		mapMarker.position(new LatLng(latitude, longitude));
		mapMarker.title(markerTitle);
		mapMarker.snippet(address);
		map = googleMap;
		if (map != null) {
			map.addMarker(mapMarker);
	    	// The camera first jumps in close to the point at zoom 30, then animates out to zoom
	    	// 15 over 2000 ms.
	    	map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 30));
	    	map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
		}
		if (mapFragment != null) {
			Fragment fmap = mapFragment;
			View fView = fmap.getView();
	    	// Asks the fragment's view to redraw after the marker and camera changes.
	    	fView.invalidate();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageButton closeBtn = (ImageButton) findViewById(R.id.pic_view_back);
		final ImageButton   dirBtn = (ImageButton) findViewById(R.id.btn_map_view_direction);
		
		// The extras must use these exact keys, with floats for the coordinates; a missing float
		// key reads as 0 and a missing string key reads as null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			title = extras.getString("com.ixvino.android.etizen/key.map.view._title");
			latitude  = extras.getFloat("com.ixvino.android.etizen/key.map.view._latitude");
			longitude = extras.getFloat("com.ixvino.android.etizen/key.map.view._longitude");
			address   = extras.getString("com.ixvino.android.etizen/key.map.view._address");
		}
		
		FragmentManager fMgr = getSupportFragmentManager();
		mapFragment = (SupportMapFragment) fMgr.findFragmentById(R.id.map_view_map);
        View mapView = findViewById(R.id.map_view_map);
        // A new map fragment is added only when the container view exists and is visible.
        boolean mapref = (mapView != null && mapView.getVisibility() == View.VISIBLE);
        if (mapref) {
        	mapFragment = (SupportMapFragment) fMgr.findFragmentById(R.id.map_view_map);
        	
        	// The map container is shown but holds no fragment yet: add a new one
        	if (mapFragment == null) {
            	mapFragment = SupportMapFragment.newInstance();
	        	FragmentTransaction fTx = fMgr.beginTransaction();
	        	fTx.add(R.id.map_view_map, mapFragment);
	        	fTx.commit();

            }
        }
        
        // Runs straight after the fragment is found or added; the commit above is not waited for.
        requestMap();
		
		AdView adView = (AdView)this.findViewById(R.id.map_view_adView);
		AdRequest.Builder builder = new AdRequest.Builder();
		AdRequest adRequest = builder.build();
		// The ad loads only when the layout holds the ad view.
		if (adView != null) {
			adView.loadAd(adRequest);
		}
		MobileAds.initialize(this.getApplicationContext(), "YOUR_AD_UNIT_ID");

		if (closeBtn != null) {
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MapViewActivity.this.setResult(Activity.RESULT_OK);
					MapViewActivity.this.finish();
				}
			});
		}
		if (dirBtn != null) {
			dirBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Directions launch only when both coordinates are nonzero, so a point exactly
					// on the equator or the prime meridian is skipped, just like the 0,0 default.
					if (latitude != 0 && longitude != 0) {
						String dirTitle = title;
						if (dirTitle.equals("")) {
							dirTitle = getString(R.string.here);
						}
						try {
							// The title is percent-encoded as UTF-8 before it is passed on; if the
							// encoding is not supported, the unencoded title is used.
							dirTitle = URLEncoder.encode(dirTitle, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
	    				LocationMapLauncher.showDirections(v.getContext(), latitude, longitude, dirTitle);
					}
					// The result is set whether or not directions were launched, and the activity
					// stays open.
					MapViewActivity.this.setResult(Activity.RESULT_OK);
				}
				
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		requestMap();
	}
}
