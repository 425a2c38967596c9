package com.ixvino.android.etizen;

import android.os.Bundle;

import app.util.AppUtils;

/**
 * The report list: the reports of the last days, of one type, or in search mode, as the intent's
 * extras say.
 */
public class ReportItemsActivity extends BaseActivity {

	public ReportItemsActivity() {
		super(R.layout.report_items);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on first creation; after recreation, the restored fragment is already in the frame.
		if (savedInstanceState == null) {
			// The extras may be null and are passed on as they are.
			AppUtils.replaceFragment(this, R.id.reports_list_frame, ReportListFragment.newInstance(getIntent().getExtras()));
		}
	}

	/**
	 * Loads the saved city's feed into the database, as the main screen's update does.
	 */
	public void fetchReports() {
		EtizenMainActivity.downloadReports(this, ReportItemsActivity.class);
	}
}
