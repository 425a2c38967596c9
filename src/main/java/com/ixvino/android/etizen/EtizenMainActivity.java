/*
 * Main screen of the app. It makes sure a home city is chosen, loads the stored reports from the
 * content provider into a list, and shows them as markers on a Google map centred on that city.
 * onCreate first reads the saved city and country, and sends users on a first run or without a
 * city to the user settings screen. It then wires the search bar, the ads and the add button, runs
 * a throttled auto update and loads the reports. The map callback turns the reports list into
 * markers tagged with report ids, and info-window clicks use those ids to open the detail screen.
 */
package com.ixvino.android.etizen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;
import com.ixvino.android.etizen.model.ReportItem;
import com.ixvino.android.etizen.util.ReportTypeResolver;

import app.util.AppUtils;
import app.util.CityRecord;
import app.util.LocationRepository;
import app.util.date.DateUtils;
import app.feed.FeedLoadTask;
import app.feed.ReportFeedHandler;
import app.core.util.location.LocationMapLauncher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class EtizenMainActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
	private TextView titleView;
	ArrayList<ReportItem> reports = new ArrayList<>();
	private com.google.android.gms.maps.SupportMapFragment mapFragment;
	private GoogleMap googleMap;
	private ReportTypesListFragment reportTypesFragment;
	private Menu optionsMenu;
	/**
	 * Zero means no home city is known yet; the city location is only looked up when this is
	 * positive.
	 */
	private long cityId = 0;
	private long countryId;
	private ImageButton searchButton;
	private ImageButton cancelSearchButton;
	private Location cityLocation;
	private ImageButton clearButton;
	private LocationRepository locationLookup;
	private View searchLayout;
	/**
	 * Mirrors whether searchLayout is shown; the search menu item reads it to pick its next title.
	 */
	private boolean searchVisible = false;
        private CharSequence searchQuery = "";
        private TextView searchInput;
	private String cityName = "Douala";


public EtizenMainActivity() {
		super(R.layout.main);
	}

/**
 * Builds a label such as "Today 5 Min" or "Yesterday 14:30h". The age is cut to whole minutes by
 * long division before it becomes a float, so 150000 ms gives 2 and "2 Min". Ages of an hour or
 * more show the clock time followed by "h". A future time today keeps the full date after the
 * prefix, and any day other than today or yesterday returns only the full date.
 */
private String formatReportTime(String input) {
		GregorianCalendar createdDate = DateUtils.parseCalendar(input, true);
		long occurredMinutesOld = new GregorianCalendar().getTimeInMillis() - createdDate.getTimeInMillis();
		String formattedTheTime = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(createdDate.getTime());

		//If occurred minutes ago is less than 60 minutes, print minutes
		if (occurredMinutesOld > 0) {
			float occurredMinutes = occurredMinutesOld / 1000/60;
			if (occurredMinutes < 60) {
				formattedTheTime = String.format("%.0f Min", occurredMinutes);
            		} else {
				formattedTheTime = new SimpleDateFormat("HH:mm").format(createdDate.getTime()) + "h";
			}
		}

		if (DateUtils.isToday(createdDate)) {
			return this.getString(R.string.today) + " " + formattedTheTime;
		} else if (DateUtils.isYesterday(createdDate)) {
			return this.getString(R.string.yesterday) + " " + formattedTheTime;
		}
		return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(createdDate.getTime());
	}

	private void openReportDetails(long id) {
		// open new activity
		Intent intent = new Intent(this, ReportDetailsActivity.class);

		// The detail screen gets both the item URI (the report URI, a slash and the id) and the
		// bare id.
		intent.putExtra("vnd.android.cursor.item/report", Uri.parse(EtizenContentProvider.reportUri + "/" + id));
		intent.putExtra("com.ixvino.android.etizen/key.current.report.id", id);

		this.startActivity(intent);
	}

	/**
	 * Calls updateReports only when auto update is on, the app is initialised, and more minutes
	 * than the configured period (15 if the setting is empty) have passed since the last auto
	 * update. With 15, a run 10 minutes ago returns early, while one 16 minutes ago updates. Both
	 * timestamps are saved before the update starts.
	 */
	private void scheduleAutoUpdate() {
		boolean app_initialized = AppUtils.getBooleanPref(this, "com.ixvino.android.etizen/key.pref.initialized");
		String period_min_str;
		int period_min_num = 15;
		boolean autoupdate = AppUtils.getBooleanPrefByResId(this, R.string.pref_key_automatically_update, true);

		if (!autoupdate || !app_initialized) {
			return;
		}

		long last_update_time = AppUtils.getLongPref(this, "com.ixvino.android.etizen/key._lastAutoUpdateTime", 0);

		period_min_str = AppUtils.getStringPrefByResId(this, R.string.pref_key_autoupdate_frequency);
		if (!period_min_str.equals("")) {
			// A non-numeric setting makes parseInt throw NumberFormatException.
			period_min_num = Integer.parseInt(period_min_str);
		}
		
		long update_time_millisec = (new Date()).getTime();

		// A stored 0 means no auto update has run yet, so the first eligible call always proceeds.
		if (last_update_time != 0) {
			Double min_ago = (update_time_millisec - last_update_time)/60000.0;
			
			if (min_ago <= period_min_num) {
				return;
			}
		}

		AppUtils.saveLongPref(this, "com.ixvino.android.etizen/key._lastAutoUpdateTime", update_time_millisec);
		AppUtils.saveLongPref(this, "com.ixvino.android.etizen/key._lastUpdateTime", update_time_millisec);

		updateReports();
	}

	/**
	 * Each permission goes through the rationale helper with its own request code, except the two
	 * location permissions, which share 5657.
	 */
	private void requestPermissions() {
		AppUtils.requestPermissionWithRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE , R.string.perm_reason_sd_card_access, 5654);
		AppUtils.requestPermissionWithRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE , R.string.perm_reason_sd_card_access, 5653);
		AppUtils.requestPermissionWithRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION, R.string.perm_reason_location, 5657);
		AppUtils.requestPermissionWithRationale(this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.perm_reason_location, 5657);
	}

	private void initMap() {
		// The fragment can be null when the layout has no visible map; then no markers are drawn.
		if (mapFragment == null) {
			return;
		}

		mapFragment.getMapAsync(this);
	}

	/**
	 * Rebuilds the reports list from every stored report, using SQLite strftime('%s', created_dt)
	 * as the sort key.
	 */
	private void loadReports() {
		reports.clear();

		String[] projection = new String[]{"_id", "report_type_id", "report_type", "city", "message", "city_id", "country_id", "remote_report_id", "area", "latitude", "longitude", "clicks", "area_id", "created_dt", "occured_dt", "pic_link", "pic_path"};
		Cursor cursor = this.getContentResolver().query(EtizenContentProvider.reportUri, projection, null, null, "strftime('%s',created_dt)");
		if (null == cursor) {
			return;
		}

		if (!cursor.moveToFirst()) {
			 cursor.close();
			 return;
		}

		do {
			Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String area = cursor.getString(cursor.getColumnIndexOrThrow("area"));
			Long areaId = cursor.getLong(cursor.getColumnIndexOrThrow("area_id"));
			String cityName = cursor.getString(cursor.getColumnIndexOrThrow("city"));
			String reportType = cursor.getString(cursor.getColumnIndexOrThrow("report_type"));
			String reportMessage = cursor.getString(cursor.getColumnIndexOrThrow("message"));
			cursor.getString(cursor.getColumnIndexOrThrow("pic_link"));
			cursor.getString(cursor.getColumnIndexOrThrow("pic_path"));
			String createdDt = cursor.getString(cursor.getColumnIndexOrThrow("created_dt"));
			String occurredDt = cursor.getString(cursor.getColumnIndexOrThrow("occured_dt"));
			String latitude = cursor.getString(cursor.getColumnIndexOrThrow("latitude"));
			String longitude = cursor.getString(cursor.getColumnIndexOrThrow("longitude"));
			cursor.getInt(cursor.getColumnIndexOrThrow("remote_report_id"));

			// Nulls become empty strings, so the title concatenation and the coordinate check
			// below never see null.
			if (area == null) {
				area = "";
			}

			if (reportMessage == null) {
				reportMessage = "";
			}

			if (cityName == null) {
				cityName = "";
			}

			if (createdDt == null) {
				createdDt = "";
			}

			if (latitude == null) {
				latitude = "";
			}

			if (longitude == null) {
				longitude = "";
			}

			// A missing occurrence time falls back to the creation time for the label.
			if (occurredDt == null || "".equals(occurredDt)) {
				occurredDt = createdDt;
			}

			// Known types are replaced by their localized string; a resource id that is not
			// positive keeps the raw stored type.
			int strId = ReportTypeResolver.getTypeStringResId(this, reportType);

			if (strId > 0) {
				reportType = getString(strId);
			}

			String formattedTime = formatReportTime(occurredDt);

			ReportItem item = new ReportItem();

			// Gives a title such as "Today 5 Min: Douala - Centre: Flood".
			item.setTitle(formattedTime + ": " + cityName + " - " + area + ": " + reportType);

			// Coordinates are set only when both strings are present. If either stored value is
			// zero, the area's location is used when an area id exists; otherwise the item's
			// coordinates stay unset.
			if (!"".equals(latitude) && !"".equals(longitude)) {
				double lat = Double.parseDouble(latitude);
				double lon = Double.parseDouble(longitude);

				if (lat != 0 && lon != 0) {
					item.setLatitude( lat );
					item.setLongitude( lon );
				} else if (areaId != 0) {
					Location areaLocation = locationLookup.getLocationById(areaId);

					if (null != areaLocation) {
						item.setLatitude( areaLocation.getLatitude() );
						item.setLongitude( areaLocation.getLongitude() );
					}
				}
			}

			item.setMessage(reportMessage);
			item.setAreaId(areaId);
			item.setId(id);
			reports.add(item);

		} while (cursor.moveToNext());
		cursor.close();
	}

	/**
	 * Marks the app as initialised on first run, then picks the city nearest to currentLocation
	 * within countryId and saves its id, name and country. The initialized flag is read before it
	 * is saved, so a first run always ends in UserSettingsActivity. Any run that still has no
	 * positive city id does too, and this activity then finishes.
	 */
	private void initUserCity() {
		boolean initialized = AppUtils.getBooleanPref(this.getApplicationContext(), "com.ixvino.android.etizen/key.pref.initialized");

		if (!initialized) {
			AppUtils.createExternalDir( "com.ixvino.android.etizen" );
			AppUtils.saveBooleanPref(this.getApplicationContext(), "com.ixvino.android.etizen/key.pref.initialized", true);
		}

		if (currentLocation != null) {
			CityRecord cityRecord = (new LocationRepository(this)).findNearestCity(currentLocation, countryId);

			if (cityRecord != null) {
				long cityId = cityRecord.getId();

				if (cityId > 0) {
					this.cityId = cityId;
					AppUtils.saveLongPref(this, "com.ixvino.android.etizen/key.pref.user.city.id", cityId);
					AppUtils.saveStringPref(this, "com.ixvino.android.etizen/key.pref.user.city", cityRecord.getName());
					AppUtils.saveLongPref(this, "com.ixvino.android.etizen/key.pref.user.country.id", cityRecord.getCountryId());
				}
			}
		}

		if (cityId <= 0 || !initialized) {
			Intent intent = new Intent(this, UserSettingsActivity.class);

			startActivity(intent);

			finish();
		}
	}

	/**
	 * Starts a fresh copy of this screen and closes this one, so onCreate reloads everything.
	 */
	private void restartActivity() {
		startActivity(new Intent(this, EtizenMainActivity.class));

		finish();
	}

	/**
	 * Starts the feed download and then, when a map fragment exists, reloads the list and restarts
	 * the screen.
	 */
	private void updateReports() {
		downloadReports(this, EtizenMainActivity.class);

		if (mapFragment != null) {
			loadReports();
			restartActivity();
		}
	}

	/**
	 * Starts a feed download for the saved city; its notification opens the given screen.
	 */
	static void downloadReports(Context context, Class<?> notifiedScreen) {
		// No download starts while no city has been saved (id 0 or less).
		long cityId = AppUtils.getLongPref(context, "com.ixvino.android.etizen/key.pref.user.city.id", 0);

		if (cityId > 0) {
			ReportFeedHandler handler = new ReportFeedHandler(context);
			FeedLoadTask task = new FeedLoadTask(context, handler, notifiedScreen, R.drawable.ic_launcher);

			// The stored feed base, or the built-in default, gets the city id appended, so city 42
			// ends in "cty=42".
			String feedUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("com.ixvino.android.etizen/key.pref.feed.url", "https://api.example/site/reports/xml_api.php?cty=") + cityId;
			task.execute(new String[]{feedUrl});
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		if (cityLocation == null) {
			Log.w(EtizenMainActivity.class.getName(), "cityLocation is NULL");
			return;
		}

		MarkerOptions m = new MarkerOptions();
		m.position(new LatLng(cityLocation.getLatitude(), cityLocation.getLongitude()));
		m.title("Welcome");
		m.snippet("Welcome");

		this.googleMap = googleMap;

		if (this.googleMap != null) {
			this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cityLocation.getLatitude(), cityLocation.getLongitude()), 12));

			if (reports.isEmpty()) {
				googleMap.addMarker(m);
			} else {
				for (ReportItem item : reports) {
					double lat = item.getLatitude();
					double lon = item.getLongitude();
					
					// Reports whose latitude or longitude is 0 are placed at the city centre.
					if (lat == 0 || lon == 0) {
						lat = cityLocation.getLatitude();
						lon = cityLocation.getLongitude();
					}

					MarkerOptions marker = new MarkerOptions();
					marker.position(new LatLng(lat, lon));
					marker.title(item.getTitle());
					marker.snippet(item.getMessage());

					// set report id
					Marker added = googleMap.addMarker(marker);
					// The tag carries the report id for onInfoWindowClick; the welcome marker has
					// no tag.
					added.setTag(item.getId());
				}
			}

			this.googleMap.setOnInfoWindowClickListener(this);
			this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {		
		Object id = marker.getTag();
		
		if (id != null) {
			long reportId = (Long)id;
			
			if (reportId > 0) {
				openReportDetails(reportId);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestPermissions();
		locationLookup = new LocationRepository(getApplicationContext());
		cityName = AppUtils.getStringPreference(this, "com.ixvino.android.etizen/key.pref.user.city");
		cityId = AppUtils.getLongPref(this, "com.ixvino.android.etizen/key.pref.user.city.id", 0);
		countryId = AppUtils.getLongPref(this, "com.ixvino.android.etizen/key.pref.user.country.id", 0);

		if (cityId == 0) {
			initUserCity();
		}

		if (cityId > 0) {
			cityLocation = locationLookup.getCityLocation(cityId);
		}

		searchLayout = findViewById(R.id.search_layout);
		titleView = (TextView) findViewById(R.id.text_main_title);
		// The title uses the city name read from prefs before initUserCity could change the saved
		// city.
		titleView.setText(getString(R.string.app_name) + " - " + cityName);
		searchInput = (EditText) findViewById(R.id.search_input);

        	if (searchInput != null) {
			searchInput.addTextChangedListener(searchWatcher);
        	}

        	searchButton = (ImageButton) findViewById(R.id.search_button);

		if (searchButton != null) {
		    searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
			    String searchstring = searchInput.getText().toString();

			    if (TextUtils.isEmpty(searchstring)) {
			        Toast.makeText(v.getContext(), R.string.enter_word, Toast.LENGTH_LONG).show();
			    } else {
			        Intent intent = new Intent(v.getContext(), ReportItemsActivity.class);
			        intent.putExtra("com.ixvino.android.etizen/key.reports.search.mode", true);
				// The search query is passed, not the field's text; the watcher keeps it
				// trimmed and up to date.
				intent.putExtra("com.ixvino.android.etizen/key.reports.search.input", searchQuery);

			        EtizenMainActivity.this.startActivity(intent);
			        EtizenMainActivity.this.setResult(RESULT_OK);
			    }
			    
			}
		    });
		}

		cancelSearchButton = (ImageButton) findViewById(R.id.cancel_search_button);

		if (cancelSearchButton != null) {
		    cancelSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
			    hideSearch();
			}
		    });
		}

		clearButton = (ImageButton) findViewById(R.id.clear_button);

		if (clearButton != null) {
		    clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
			    EtizenMainActivity.this.setResult(RESULT_OK);
			    searchInput.setText("");
			}
		    });

		}

		FragmentManager fm = getSupportFragmentManager();
		reportTypesFragment = (ReportTypesListFragment) fm.findFragmentById(R.id.drawer_categories);
		mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.main_map);

		View mapView = findViewById(R.id.main_map);
		// The map is only ensured when its container is visible; a fragment missing from a visible
		// container is created and added.
		boolean mapVisible = (mapView != null && mapView.getVisibility() == View.VISIBLE);
		
		if (mapVisible) {
			// Look up the SupportMapFragment again and create it if it is missing
			mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.main_map);
	
			if (mapFragment == null) {
				mapFragment = SupportMapFragment.newInstance();
				
				// Attach the SupportMapFragment to the layout
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.add(R.id.main_map, mapFragment);
				fragmentTransaction.commit();
			}
		}

		initMap();

		AdView adView = (AdView) this.findViewById(R.id.main_adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		// The first ad view is used without a null check, so the layout must contain main_adView;
		// the second is optional.
		adView.loadAd(adRequest);

		AdView adView2 = (AdView) this.findViewById(R.id.main_adView2);
		adRequest = new AdRequest.Builder().build();

		if (adView2 != null) {
			adView2.loadAd(adRequest);
		}
		
		MobileAds.initialize(this.getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);

		if (fab != null) {
			fab.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					Intent intent = new Intent(v.getContext(), ReportEditActivity.class);
					EtizenMainActivity.this.startActivity(intent);
					EtizenMainActivity.this.setResult(RESULT_OK);
				}
			});
		}

		scheduleAutoUpdate();
		loadReports();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.entry_add_button: {
				this.startActivity(new Intent(this, ReportEditActivity.class));
			}
			return true;

			case R.id.menu_settings: {
				this.startActivity(new Intent(this, MainPreferencesActivity.class));
				this.setResult(RESULT_OK);
			}
			return true;

			case R.id.menu_user_settings: {
				this.startActivity(new Intent(this, UserSettingsActivity.class));
			}
			return true;

			case R.id.menu_contact_us: {
				this.startActivity(new Intent(this, ContactUsActivity.class));
			}
			return true;

			// Besides updating reports, this restarts the report types loader when the drawer
			// fragment exists.
			case R.id.update_button: {
				updateReports();

				if (reportTypesFragment != null) {
					reportTypesFragment.restartLoader();
                		}
			}
			return true;

			case R.id.menu_search: {
				// The menu title is chosen from the state before toggling: opening the search bar
				// offers to cancel it, closing it offers search again.
				item.setTitle(searchVisible ? R.string.search : R.string.cancel_search);
				toggleSearch();
			}
			return true;

			case R.id.menu_show_location: {
				LocationMapLauncher.launch(this, currentLocation);
			}
			return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume requests the map again, and onMapReady then adds markers from the current
		// reports list.
		this.initMap();
	}

	/**
	 * Only hides a visible search bar. Unlike toggleSearch, it leaves the checkin menu item and
	 * the search menu title unchanged.
	 */
	public void hideSearch() {
		if (searchLayout == null || searchLayout.getVisibility() != View.VISIBLE) {
			return;
		}
                
                searchLayout.setVisibility(View.GONE);
                searchVisible = false;
		if(titleView != null){
                  titleView.setVisibility(View.VISIBLE);
                }
	}

	public void toggleSearch() {
		if (searchLayout == null) {
			return;
		}

		// Only GONE and VISIBLE are handled, so an INVISIBLE layout is left as it is. The checkin
		// menu item is hidden while searching and shown again when search closes.
		switch (searchLayout.getVisibility()) {
			case View.GONE:
				searchLayout.setVisibility(View.VISIBLE);
				searchVisible = true;
				if(titleView != null){
                  			titleView.setVisibility(View.GONE);
				}
			    if (optionsMenu != null) {
                                MenuItem menuItem = optionsMenu.findItem(R.id.menu_checkin);

				if (menuItem != null) {
					menuItem.setVisible(false);
				}
			    }
				break;

			case View.VISIBLE:
				searchLayout.setVisibility(View.GONE);
				searchVisible = false;
				if(titleView != null){
                  			titleView.setVisibility(View.VISIBLE);
                                        if (optionsMenu != null) {
                                          MenuItem menuItem = optionsMenu.findItem(R.id.menu_checkin);

					  if (menuItem != null) {
						menuItem.setVisible(true);
					  }
			    		}
                                }
				break;
		}
	}

	private TextWatcher searchWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			// Kept per screen, so each main screen searches for its own field's text.
			EtizenMainActivity.this.searchQuery = s.toString().trim();
		}
	};
	
}
