/*
 * Builds a new report from two spinners filled through the content provider, a message field and
 * an optional camera photo, then inserts one report row and finishes with RESULT_OK. Spinner
 * positions index parallel id and name lists, so each list and its adapter must be filled in the
 * same order. The photo path is taken only once the camera result comes back OK.
 */
package com.ixvino.android.etizen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;
import com.ixvino.android.etizen.util.ReportTypeResolver;

import app.util.AppUtils;
import app.util.date.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A new report: its type, the area of the user's city, a message and an optional photo, saved
 * with the user's city and current location.
 */
public class ReportEditActivity extends BaseActivity {
	/**
	 * Ties takePhoto's camera launch to its result in onActivityResult.
	 */
	private static final int PHOTO_REQUEST_CODE = 5660;

	private Spinner typeSpinner;
	private Spinner areaSpinner;
	private EditText messageInput;
	private ImageView photoView;
	private String photoPath = "";
	/**
	 * Set before the camera starts and copied to photoPath only on a successful result; an empty
	 * photoPath means no picture is stored.
	 */
	private String pendingPhotoPath = "";

	/**
	 * Entry i of each id list pairs with entry i of its name list and with spinner position i.
	 */
	private List<Long> typeIds = new ArrayList<Long>();
	private List<String> typeNames = new ArrayList<String>();
	private List<Long> areaIds = new ArrayList<Long>();
	private List<String> areaNames = new ArrayList<String>();

	public ReportEditActivity() {
		super(R.layout.report_edit);
	}

	/**
	 * The spinner shows a localized label when ReportTypeResolver finds one, otherwise the raw
	 * name, while typeNames keeps the raw name for saving; "power cut", for example, shows the
	 * text of report_type_power_cut.
	 */
	private void loadTypes() {
		List<String> labels = new ArrayList<String>();
		Cursor c = getContentResolver().query(EtizenContentProvider.reportTypeUri,
				new String[] { "_id", "name" }, null, null, "_id");
		if (c != null) {
			while (c.moveToNext()) {
				String name = c.getString(c.getColumnIndexOrThrow("name"));
				int labelId = ReportTypeResolver.getTypeStringResId(this, name);
				typeIds.add(c.getLong(c.getColumnIndexOrThrow("_id")));
				typeNames.add(name);
				labels.add(labelId > 0 ? getString(labelId) : name);
			}
			c.close();
		}
		typeSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels));
	}

	/**
	 * Only areas of the saved city, sorted by name; with no saved city the id is 0.
	 */
	private void loadAreas() {
		long cityId = AppUtils.getLongPref(this, "com.ixvino.android.etizen/key.pref.user.city.id", 0);
		Cursor c = getContentResolver().query(EtizenContentProvider.areaUri,
				new String[] { "_id", "name" }, "city_id = ?", new String[] { "" + cityId }, "name");
		if (c != null) {
			while (c.moveToNext()) {
				areaIds.add(c.getLong(c.getColumnIndexOrThrow("_id")));
				areaNames.add(c.getString(c.getColumnIndexOrThrow("name")));
			}
			c.close();
		}
		areaSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, areaNames));
	}

	private void takePhoto() {
		String fileName = "report_" + System.currentTimeMillis() + ".jpg";
		// The path lies under the public Pictures directory and uses the same folder and file name
		// passed to launchCamera; the millisecond stamp gives each shot a new name.
		pendingPhotoPath = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Etizen"), fileName).getAbsolutePath();
		AppUtils.launchCamera(this, PHOTO_REQUEST_CODE, "Etizen", fileName);
	}

	/**
	 * Stores the report; a report without a message is refused.
	 */
	private void saveReport() {
		// Trimmed first, so a message of only spaces counts as empty.
		String message = messageInput.getText().toString().trim();
		if (message.equals("")) {
			AppUtils.showToast(this, R.string.err_empty_message);
			return;
		}

		ContentValues values = new ContentValues();
		values.put("message", message);
		// The position is -1 when nothing is selected, as with an empty list, and the bounds check
		// then leaves the type columns out.
		int typePosition = typeSpinner.getSelectedItemPosition();
		if (typePosition >= 0 && typePosition < typeIds.size()) {
			values.put("report_type_id", typeIds.get(typePosition));
			values.put("report_type", typeNames.get(typePosition));
		}
		int areaPosition = areaSpinner.getSelectedItemPosition();
		if (areaPosition >= 0 && areaPosition < areaIds.size()) {
			values.put("area_id", areaIds.get(areaPosition));
			values.put("area", areaNames.get(areaPosition));
		}
		values.put("city", AppUtils.getStringPreference(this, "com.ixvino.android.etizen/key.pref.user.city"));
		// Both ids fall back to the 0 passed here when the preference is not set.
		values.put("city_id", AppUtils.getLongPref(this, "com.ixvino.android.etizen/key.pref.user.city.id", 0));
		values.put("country_id", AppUtils.getLongPref(this, "com.ixvino.android.etizen/key.pref.user.country.id", 0));
		// The coordinate columns are left out while no fix is known.
		if (currentLocation != null) {
			values.put("latitude", currentLocation.getLatitude());
			values.put("longitude", currentLocation.getLongitude());
		}
		if (!photoPath.equals("")) {
			values.put("pic_path", photoPath);
		}
		// One timestamp serves all three dates, so they match exactly, in UTC as "yyyy-MM-dd
		// HH:mm:ss".
		String now = DateUtils.getCurrentDateString();
		values.put("created_dt", now);
		values.put("occured_dt", now);
		values.put("modified_dt", now);

		getContentResolver().insert(EtizenContentProvider.reportUri, values);
		AppUtils.showToast(this, R.string.report_saved);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views are looked up before loadTypes and loadAreas, because those set adapters on the
		// spinners.
		typeSpinner = (Spinner) findViewById(R.id.spn_report_type);
		areaSpinner = (Spinner) findViewById(R.id.spn_report_area);
		messageInput = (EditText) findViewById(R.id.edit_report_message);
		photoView = (ImageView) findViewById(R.id.img_report_photo);

		loadTypes();
		loadAreas();

		findViewById(R.id.btn_report_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		findViewById(R.id.btn_report_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveReport();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled shot or another request code keeps the earlier photoPath.
		if (requestCode == PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			photoPath = pendingPhotoPath;
			Bitmap photo = AppUtils.decodeSampledBitmap(photoPath, 400, 300);
			// A photo that does not decode still sets photoPath, so the report keeps pic_path;
			// only the preview is skipped.
			if (photo != null) {
				photoView.setImageBitmap(photo);
				photoView.setVisibility(View.VISIBLE);
			}
		}
	}
}
