package com.ixvino.android.etizen;

import android.os.Bundle;
import android.preference.PreferenceManager;

import app.feed.FeedLoadTask;
import app.feed.ReportFeedHandler;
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

		if (savedInstanceState == null) {
			AppUtils.replaceFragment(this, R.id.reports_list_frame, ReportListFragment.newInstance(getIntent().getExtras()));
		}
	}

	/**
	 * Loads the saved city's feed into the database, as the main screen's update does.
	 */
	public void fetchReports() {
		long cityId = AppUtils.getLongPref(this, "com.ixvino.android.etizen/key.pref.user.city.id", 0);

		if (cityId > 0) {
			ReportFeedHandler handler = new ReportFeedHandler(this);
			FeedLoadTask task = new FeedLoadTask(this, handler, ReportItemsActivity.class, R.drawable.ic_launcher);

			String feedUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("com.ixvino.android.etizen/key.pref.feed.url", "https://api.example/site/reports/xml_api.php?cty=") + cityId;
			task.execute(feedUrl);
		}
	}
}
