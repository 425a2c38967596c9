/*
 * Robolectric tests that start single screens with prepared intents, preferences or stored
 * reports, click their views and check what the screens show or the intents they start. Helpers
 * from AppTestBase build each activity (start), return the intent it started last (lastStarted)
 * and give that intent's target screen (screenOf). The map checks read the stub GoogleMap, which
 * renders nothing and only keeps the markers the screen adds. The drawer and settings tests check
 * list counts and the screen each list position opens, so they rely on the fixed order of those
 * lists.
 */
package com.ixvino.android.etizen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;

public class ScreensTest extends AppTestBase {

    @Test
    public void pictureViewShowsThePictureAndCloses() throws Exception {
        // Writes a real 40x30 PNG into the cache dir so the screen has an actual file to decode;
        // the ImageView drawable is checked below.
        File file = new File(context.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(context, PictureViewActivity.class);
        // The path is padded with a space on each side, and the drawable check expects the picture
        // to load anyway, so the screen must cope with that padding.
        intent.putExtra("com.ixvino.android.etizen/key.imageview.picture.path", " " + file.getAbsolutePath() + " ");
        PictureViewActivity screen = start(PictureViewActivity.class, intent);
        assertNotNull(((ImageView) screen.findViewById(R.id.pic_view_image)).getDrawable());
        screen.findViewById(R.id.pic_view_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mapViewMarksThePlaceAndOpensDirections() {
        Intent intent = new Intent(context, MapViewActivity.class);
        intent.putExtra("com.ixvino.android.etizen/key.map.view._title", "Akwa market");
        intent.putExtra("com.ixvino.android.etizen/key.map.view._latitude", 4.05f);
        intent.putExtra("com.ixvino.android.etizen/key.map.view._longitude", 9.70f);
        MapViewActivity screen = start(MapViewActivity.class, intent);
        // A one-element array lets the lambda hand the map out, since a lambda may only capture
        // effectively final locals; the stub fragment calls back at once when its view exists, so
        // map[0] is set before the next line.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_view_map)).getMapAsync(m -> map[0] = m);
        assertEquals("Akwa market", map[0].getMarkers().get(0).getTitle());
        // 9.70f widened to double is not exactly 9.70, hence the 0.0001 tolerance.
        assertEquals(9.70, map[0].getMarkers().get(0).getPosition().longitude, 0.0001);

        screen.findViewById(R.id.btn_map_view_direction).performClick();
        Intent directions = lastStarted(screen);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The URI carries latitude and longitude as given (the float 9.70 prints as 9.7) and the
        // title with its space turned into '+'.
        assertEquals("geo:0,0?q=4.05,9.7(Akwa+market)", directions.getDataString());
    }

    @Test
    public void mapViewWithoutPlaceOffersNoDirections() {
        // No extras, so there is no place, and the direction button must start nothing.
        MapViewActivity screen = start(MapViewActivity.class);
        screen.findViewById(R.id.btn_map_view_direction).performClick();
        assertNull(lastStarted(screen));
    }

    @Test
    public void contactUsCallsTextsOpensTheSiteAndMails() {
        FeatureInfo telephony = new FeatureInfo();
        telephony.name = PackageManager.FEATURE_TELEPHONY;
        // Registers telephony on the shadow package manager so the screen finds a phone feature
        // and lets call and SMS go ahead.
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(telephony);
        ContactUsActivity screen = start(ContactUsActivity.class);
        screen.findViewById(R.id.btn_contact_call).performClick();
        Intent call = lastStarted(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number keeps its inner space in both the tel: and sms: data strings.
        assertEquals("tel:237 555000111", call.getDataString());

        screen.findViewById(R.id.btn_contact_sms).performClick();
        assertEquals("sms:237 555000111", lastStarted(screen).getDataString());

        screen.findViewById(R.id.btn_contact_web).performClick();
        assertEquals("http://contact.example/site/contact/index.php", lastStarted(screen).getDataString());

        screen.findViewById(R.id.btn_contact_email).performClick();
        Intent chooser = lastStarted(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Mail goes through a chooser, so the real mail intent sits inside it under EXTRA_INTENT;
        // its scheme-specific part is the bare address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("webmaster@contact.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Etizen", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        screen.findViewById(R.id.entry_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutTelephonyCallAndSmsDoNothing() {
        FeatureInfo wifi = new FeatureInfo();
        wifi.name = PackageManager.FEATURE_WIFI;
        // Only wifi is registered, so telephony is absent and neither button may start anything.
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(wifi);
        ContactUsActivity screen = start(ContactUsActivity.class);
        screen.findViewById(R.id.btn_contact_call).performClick();
        screen.findViewById(R.id.btn_contact_sms).performClick();
        assertNull(lastStarted(screen));
    }

    @Test
    public void settingsShowTheirHeadersAndPreferences() {
        MainPreferencesActivity headers = start(MainPreferencesActivity.class);
        assertTrue(headers.hasHeaders());
        // The header list holds exactly two entries.
        assertEquals(2, ((ListView) headers.findViewById(android.R.id.list)).getCount());

        Intent reports = new Intent(context, MainPreferencesActivity.class);
        // EXTRA_SHOW_FRAGMENT opens the reports fragment directly instead of the header list.
        reports.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MainPreferencesActivity.ReportsPrefsFragment.class.getName());
        MainPreferencesActivity screen = start(MainPreferencesActivity.class, reports);
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
        assertNotNull(fragment.findPreference("pref_key_download_pics_wifi_only"));
        // The fallback passed is true, yet false is expected, so the value must come from the
        // stored preferences rather than the fallback.
        assertFalse(AppUtils.getBooleanPrefByResId(context, R.string.pref_key_download_pics_wifi_only, true));

        Intent foreign = new Intent(context, MainPreferencesActivity.class);
        // A fragment class the activity does not own must make start throw.
        foreign.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "some.other.Fragment");
        try {
            start(MainPreferencesActivity.class, foreign);
            // fail() throws AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it.
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void drawerOpensStartPageContactSettingsAndRecommends() {
        chooseDouala();
        ReportItemsActivity screen = start(ReportItemsActivity.class);
        ListView top = screen.findViewById(R.id.drawer_list_slidermenu);
        ListView bottom = screen.findViewById(R.id.drawer_list_slidermenu_2);
        // Top drawer list has one entry, the bottom list four; the positions clicked below depend
        // on this order.
        assertEquals(1, top.getCount());
        assertEquals(4, bottom.getCount());

        // Position and id are passed equal; the row view comes from the adapter itself.
        top.performItemClick(top.getAdapter().getView(0, null, top), 0, 0);
        assertEquals("EtizenMainActivity", screenOf(lastStarted(screen)));
        // Bottom positions 1, 2 and 3 open contact, settings and a share intent in turn; position
        // 0 is not clicked.
        bottom.performItemClick(bottom.getAdapter().getView(1, null, bottom), 1, 1);
        assertEquals("ContactUsActivity", screenOf(lastStarted(screen)));
        bottom.performItemClick(bottom.getAdapter().getView(2, null, bottom), 2, 2);
        assertEquals("MainPreferencesActivity", screenOf(lastStarted(screen)));
        bottom.performItemClick(bottom.getAdapter().getView(3, null, bottom), 3, 3);
        Intent recommend = lastStarted(screen);
        assertEquals(Intent.ACTION_SEND, recommend.getAction());
        // The shared text has to contain the store link for this package id.
        assertTrue(recommend.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.ixvino.android.etizen"));

        // The other drawer lists contact us first.
        ContactUsActivity contact = start(ContactUsActivity.class);
        ListView contactBottom = contact.findViewById(R.id.drawer_list_slidermenu_2);
        // Here position 1 opens settings, where on the report screen it opened contact.
        contactBottom.performItemClick(contactBottom.getAdapter().getView(1, null, contactBottom), 1, 1);
        assertEquals("MainPreferencesActivity", screenOf(lastStarted(contact)));
    }

    @Test
    public void drawerCategoriesShowCountsAndOpenTheirReports() {
        chooseDouala();
        // Two accident reports and one with type id 0 and an empty type name give the counts
        // checked below.
        insertReport(1, "accident", "Crash", daysAgo(0));
        insertReport(1, "accident", "Another crash", daysAgo(1));
        insertReport(0, "", "Untyped", daysAgo(1));
        ReportItemsActivity screen = start(ReportItemsActivity.class);
        ListView categories = ((DrawerCategoriesListFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.drawer_categories)).getListView();
        // The categories list fills asynchronously, so the test waits until its adapter exists and
        // holds six rows.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 6);

        View accident = categories.getAdapter().getView(0, null, categories);
        assertEquals("Accident", ((TextView) accident.findViewById(R.id.report_type_label)).getText().toString());
        assertEquals("2", ((TextView) accident.findViewById(R.id.report_type_counter)).getText().toString());
        assertNotNull(((ImageView) accident.findViewById(R.id.report_type_icon)).getDrawable());
        // Position 1 has no reports, so its counter is hidden with GONE rather than showing 0.
        assertEquals(View.GONE, categories.getAdapter().getView(1, null, categories).findViewById(R.id.report_type_counter).getVisibility());
        View other = categories.getAdapter().getView(5, null, categories);
        // Position 5 counts the single untyped report.
        assertEquals("1", ((TextView) other.findViewById(R.id.report_type_counter)).getText().toString());

        // Clicked at position 1 with id 2; the extra checked below equals the id 2, not the
        // position.
        categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 2);
        Intent fires = lastStarted(screen);
        assertEquals("ReportItemsActivity", screenOf(fires));
        assertEquals(2, fires.getLongExtra("com.ixvino.android.etizen/key.current.parent.report.type.id", 0));
    }
}
