/*
 * Shows the app's settings, as header-based fragments on Honeycomb and later and as one stacked
 * list on older platforms. Each fragment loads its XML screen and applies its defaults. The
 * listener that flags a changed status is attached only in the older-platform path.
 */
package com.ixvino.android.etizen;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import app.util.AppUtils;

import java.util.List;

public class MainPreferencesActivity extends android.preference.PreferenceActivity {

	/**
	 * Sets the status-changed flag and returns true, so the new value is stored.
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object o) {
			AppUtils.saveBooleanPref(preference.getContext(), "com.ixvino.android.etizen/key.pref.status.changed", true);
			return true;
		}
	};

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public static class MainPrefsFragment extends android.preference.PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// With readAgain false, the XML defaults are applied only if defaults were never set
			// before, so values the user already saved are kept.
			PreferenceManager.setDefaultValues(getActivity(), R.xml.main_prefs_screen, false);
			addPreferencesFromResource(R.xml.main_prefs_screen);
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public static class ReportsPrefsFragment extends android.preference.PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceManager.setDefaultValues(getActivity(), R.xml.reports_prefs_screen, false);
			addPreferencesFromResource(R.xml.reports_prefs_screen);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.main_prefs_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only this class's two fragments may be opened from headers; any other fragment name is
		// rejected.
		return MainPrefsFragment.class.getName().equals(fragmentName) || ReportsPrefsFragment.class.getName().equals(fragmentName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                String autoupdate = getString(R.string.pref_key_automatically_update);

		// Older platforms have no headers, so both screens go into one list, and the auto update
		// preference gets the change listener only here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			this.addPreferencesFromResource(R.xml.main_prefs_screen);
			this.addPreferencesFromResource(R.xml.reports_prefs_screen);
			PreferenceManager.setDefaultValues(this, R.xml.main_prefs_screen, false);
			Preference myPref = (Preference) findPreference(autoupdate);

			if (myPref != null) {
				myPref.setOnPreferenceChangeListener(preferenceChangeListener);
			}
		}
	}
}
