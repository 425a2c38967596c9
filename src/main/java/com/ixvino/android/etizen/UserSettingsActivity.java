/*
 * Setup screen where the user picks a country and a city from two spinners fed by the content
 * provider, then saves them to preferences. On create it asks for storage permissions, wires the
 * spinners, and restores the saved choice; if none is saved, it uses a guess from the nearest city
 * to the current location, and location fixes refine that guess while no country is chosen. Both
 * spinners put a placeholder at position 0, so spinner position p maps to list index p - 1 in
 * cityIds, countryIds and phoneCodes. Submit stays disabled until both ids are positive.
 */
package com.ixvino.android.etizen;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import app.util.AppUtils;
import app.util.CityRecord;
import app.util.LocationRepository;
import app.util.MessageDialog;
import app.core.util.location.LocationMapLauncher;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;
import com.ixvino.android.etizen.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class UserSettingsActivity extends BaseActivity {

	private String selectedCountryName;
	private Spinner countrySpinner;
	private Spinner citySpinner;	
	private Button submitButton;

	/**
	 * Spinner position of the chosen country, where 0 is the placeholder; the country listener
	 * uses it to skip repeat selections.
	 */
	private int selectedCountryIndex = 0;
	/**
	 * 0 means no country is chosen; isSelectionValid needs both this and cityId to be positive.
	 */
	private long countryId = 0L;
	private long cityId = 0L;
	private int phoneCode;

	/**
	 * cityNames has the placeholder at index 0 and cityIds does not, so spinner position p has the
	 * id cityIds.get(p - 1).
	 */
	private List<String> cityNames = new ArrayList<String>();
	private List<Long> cityIds = new ArrayList<Long>();
	private List<String> countryNames = new ArrayList<String>();
	private List<Long> countryIds = new ArrayList<Long>();
	private List<Integer> phoneCodes = new ArrayList<Integer>();

	private String cityName = "Douala";

	public UserSettingsActivity() {
		super(R.layout.welcome);
	}

	/**
	 * Does nothing when the permission is already granted. Otherwise it shows the rationale dialog
	 * when the platform asks for one, and requests the permission either way; the result reaches
	 * onRequestPermissionsResult, which only defers to the superclass.
	 */
	private void requestPermission(Activity activity, String permission, int reasonId, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // permission has not been granted
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // show rationale
                MessageDialog md = new MessageDialog(activity, reasonId);
                md.show();
            }
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
        }
	}

	private boolean isSelectionValid() {
		return cityId > 0 && countryId > 0;
	}

	private void requestStoragePermissions() {
		requestPermission(UserSettingsActivity.this, 
				permission.WRITE_EXTERNAL_STORAGE, 
				R.string.perm_reason_sd_card_access, 
				5654);
		requestPermission(UserSettingsActivity.this, 
				permission.READ_EXTERNAL_STORAGE, 
				R.string.perm_reason_sd_card_access, 
				5653);
	}

	/**
	 * Needs currentLocation from the location superclass. The current countryId is passed to the
	 * lookup; cityId changes only for a positive id, while countryId is taken from the found city
	 * as is.
	 */
	private void resolveLocation() {
		if (currentLocation != null) {
			LocationRepository locations = new LocationRepository(this);
			CityRecord city = locations.findNearestCity(currentLocation, countryId);
			if (city != null) {
				long id = city.getId();
				if (id > 0) {
					cityId = id;
				}
				countryId = city.getCountryId();
			}
		}
	}

	/**
	 * Runs on SaveSettingsTask's background thread. The two defaults differ: a missing country
	 * reads as -1, so any positive countryId is written on first save, whereas a missing city
	 * reads as 0, so a cityId of 0 writes nothing. A changed city also stores the city name and
	 * resets reports through DatabaseHelper.
	 */
	private void saveSelection() {
		long userCountryId = AppUtils.getLongPref(this,
				"com.ixvino.android.etizen/key.pref.user.country.id", -1L);
		long userCityId = AppUtils.getLongPref(this,
				"com.ixvino.android.etizen/key.pref.user.city.id", 0L);

		if ((countryId != userCountryId) && (countryId > 0)) {
			// update user country id
			AppUtils.saveLongPref(this,
					"com.ixvino.android.etizen/key.pref.user.country.id", countryId);
		}
		if (cityId != userCityId) {
			AppUtils.saveLongPref(this,
					"com.ixvino.android.etizen/key.pref.user.city.id", cityId);
			AppUtils.saveStringPref(this,
					"com.ixvino.android.etizen/key.pref.user.city", cityName);
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			dbHelper.resetReports();
		}
	}

	/**
	 * With nothing saved, both ids come from the location lookup; otherwise the saved ids win.
	 * Example: with countryIds [7, 3, 12] and countryId 3, selectPos is 1, which gives spinner
	 * position 2 and phoneCodes.get(1). A country not in the list gives selectPos -1, an index of
	 * 0 and an empty city list.
	 */
	private void restoreSelection() {
		long currentCountryId = AppUtils.getLongPref(this, 
				"com.ixvino.android.etizen/key.pref.user.country.id", 0L);
		long currentCityId = AppUtils.getLongPref(this,
				"com.ixvino.android.etizen/key.pref.user.city.id", 0L);

		loadCountries();
		if (currentCountryId == 0 && currentCityId == 0) {
			resolveLocation();
			currentCountryId = countryId;
			currentCityId = cityId;
		} else {
			countryId = currentCountryId;
			cityId = currentCityId;
		}

		if (currentCountryId > 0) {
			// a country is known; make it the active selection
			int selectPos = countryIds.indexOf(countryId);
			// Spinner positions are one past the list index, for the placeholder.
			selectedCountryIndex = selectPos + 1;
			if (selectPos >= 0) {
				// selectedCountryIndex is already set to this position, so when the country
				// listener fires for it, it returns early and does not reload cities over the
				// restored city.
				countrySpinner.setSelection(selectPos + 1, false);
				phoneCode = phoneCodes.get(selectPos);

				// load the list of cities in this country
				clearCityList();
				loadCities();
			} else {
				clearCityList();
			}

			// The city is selected only after loadCities has filled cityIds for the restored
			// country.
			if (currentCityId > 0) {
				cityId = currentCityId;
				selectPos = cityIds.indexOf(currentCityId);

				if (selectPos >= 0) {
					citySpinner.setSelection(selectPos + 1, false);
				}
			}
		}
	}

	private void populateCityAdapter() {
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, cityNames);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citySpinner.setAdapter(cityAdapter);
	}

	private void populateCountryAdapter() {
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, countryNames);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countryAdapter);
	}

	/**
	 * Clears both lists and attaches a fresh adapter, so the city spinner shows nothing until
	 * loadCities adds rows.
	 */
	private void clearCityList() {
		cityNames.clear();
		cityIds.clear();
		populateCityAdapter();
	}

	/**
	 * Adds the placeholder and then the country's cities sorted by name; with countryId 0, nothing
	 * is added. On an empty result the cursor is closed and the method returns before rebuilding
	 * the adapter.
	 */
	private void loadCities() {
		if (countryId > 0) {
			cityNames.add(getString(R.string.select_city));
			Cursor c = getContentResolver().query(
					EtizenContentProvider.cityUri, 
					new String[] { "name", BaseColumns._ID }, 
					"country_id=" + countryId, 
					null,
					"name");

			if (c != null) {
				if (!c.moveToFirst()) {
					c.close();
					return;
				}

				do {
					String cityName = c.getString(c.getColumnIndexOrThrow("name")).trim();
					long cityId = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
					cityNames.add(cityName);
					cityIds.add(cityId);
				} while (c.moveToNext());

				c.close();				
			}
		}

		populateCityAdapter();
	}

	/**
	 * Rebuilds the country names and ids with the placeholder first; phoneCodes gets one code
	 * appended per row, in the same order as countryIds.
	 */
	private void loadCountries() {
		countryNames.clear();
		countryIds.clear();

		countryNames.add(getString(R.string.select_country));
		Cursor c = getContentResolver().query(
				EtizenContentProvider.countryUri, 
				new String[] { "name", BaseColumns._ID, "phone_code" }, 
				null, null,
				"name");

		if (c != null) {
			if (!c.moveToFirst()) {
				c.close();
				return;
			}

			do {
				String name = c.getString(c.getColumnIndexOrThrow("name")).trim();
				long id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
				int code = c.getInt(c.getColumnIndexOrThrow("phone_code"));
				countryNames.add(name);
				countryIds.add(id);
				phoneCodes.add(code);
			} while (c.moveToNext());

			c.close();			
		}

		populateCountryAdapter();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// request sd card access
		requestStoragePermissions();

		citySpinner = (Spinner) findViewById(R.id.spn_city);
		countrySpinner = (Spinner) findViewById(R.id.spn_country);
		submitButton = (Button) findViewById(R.id.btn_submit);
		// Stays disabled until a listener finds both a country and a city chosen.
		submitButton.setEnabled(false);

		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long key) {
				cityName = (String) parent.getItemAtPosition(position);
				// Position 0 is the placeholder and maps to id 0; for example, position 3 gives
				// cityIds.get(2).
				cityId = position > 0 ? cityIds.get(position - 1) : 0;
				submitButton.setEnabled(isSelectionValid());
			}

			@Override
			public void onNothingSelected(AdapterView<?> av) {
				cityName = "";
				cityId = 0;
				submitButton.setEnabled(isSelectionValid());
			}
		});

		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long key) {
				selectedCountryName = (String) parent.getItemAtPosition(position);

				// Selecting the current position again, including the one set by restoreSelection,
				// does nothing, so a restored city is not wiped.
				if (position == selectedCountryIndex) {
					return;
				}
				selectedCountryIndex = position;
				if (selectedCountryIndex > 0) {
					// user has selected a real country. Load any cities within this country
					long countryId_ = countryIds.get(selectedCountryIndex - 1);
					// The index is already updated here, but the same country keeps its loaded
					// cities and the current submit state.
					if (countryId_ == countryId) {
						Log.v(getClass().getName(), "Country ID is same as before");
						return;
					}
					countryId = countryId_;
					selectedCountryName = countryNames.get(selectedCountryIndex);
					// countryNames holds the placeholder, so it is read at the spinner position,
					// while phoneCodes and countryIds are read one index lower.
					phoneCode = phoneCodes.get(selectedCountryIndex - 1);
					clearCityList();
					loadCities();
				} else {
					// Placeholder chosen: the city list is emptied and no country is set, so
					// choosing a country again loads its cities.
					countryId = 0;
					selectedCountryName = "";
					phoneCode = 0;
					clearCityList();
					populateCityAdapter();
				}
				submitButton.setEnabled(isSelectionValid());
			}

			@Override
			public void onNothingSelected(AdapterView<?> av) {
				// Resets the index and refills the cities for the countryId still held, which
				// keeps its value.
				selectedCountryName = "";
				selectedCountryIndex = 0;
				cityNames.clear();
				cityIds.clear();
				loadCities();
				submitButton.setEnabled(isSelectionValid());
			}

		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The chosen country's phone code is stored before the selection is saved.
				AppUtils.saveIntPref(getApplicationContext(),
						"com.ixvino.android.etizen/key.current.country.phone.code", phoneCode);
				// Saving runs on a background thread; the task then opens the main screen and
				// finishes this one.
				new SaveSettingsTask().execute();
			}
		});

		restoreSelection();
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		if (currentLocation != null && countryId == 0) {
			// A location fix re-runs the lookup and reloads both spinners while no country is
			// chosen, so it never replaces the user's choice. submitButton is null-checked
			// because it is only bound in onCreate.
			resolveLocation();
			restoreSelection();
			if (submitButton != null) {
				submitButton.setEnabled(isSelectionValid());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_contact_us:
			Intent i = new Intent(this, ContactUsActivity.class);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with startLocationUpdates in onResume, so fixes arrive only while this screen is
		// in the foreground; this activity is the listener being removed.
		LocationManager locationMngr = LocationMapLauncher.getLocationManager(this);
		if (locationMngr != null) {
			locationMngr.removeUpdates(this); // stop receiving location updates
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		LocationMapLauncher.startLocationUpdates(this, this);
	}

	/**
	 * onPreExecute shows the progress dialog on the main thread, doInBackground saves the
	 * selection, and onPostExecute dismisses that dialog, so the dialog field is set before it is
	 * used.
	 */
	private class SaveSettingsTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(String... params) {
			saveSelection();
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			progressDialog.dismiss();

			AppUtils.getLongPref(getApplicationContext(), 
					"com.ixvino.android.etizen/key.pref.user.id", 0L);
			// Go to main screen
			Intent mainIntent = new Intent(getApplicationContext(), EtizenMainActivity.class);
			startActivity(mainIntent);
			UserSettingsActivity.this.finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(
					UserSettingsActivity.this, 
					getString(R.string.wait),
					getString(R.string.initializing) + "...");
		}
	}
}
