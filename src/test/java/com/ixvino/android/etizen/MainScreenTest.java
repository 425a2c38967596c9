/*
 * Tests the main map screen. There is one marker per stored report, tagged with the report's row
 * id, and a single untagged welcome marker when there are none. Also tested are the search bar,
 * the screens the menu starts and the show-location item. Setup chooses Douala; mapOf reaches the
 * map through the fragment's callback. Each test drives the activity through its callbacks and
 * reads back the intents it started.
 */
package com.ixvino.android.etizen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import app.util.date.DateUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    @Before
    public void choose() {
        chooseDouala();
        // An auto update has just run.
        app.util.AppUtils.saveLongPref(context, "com.ixvino.android.etizen/key._lastAutoUpdateTime", System.currentTimeMillis());
    }

    /**
     * The array is read right after getMapAsync, so this relies on the callback running before
     * that call returns; otherwise null comes back.
     */
    private GoogleMap mapOf(EtizenMainActivity main) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    @Test
    public void titleAndOneMarkerPerStoredReport() {
        // One report is dated now. The other uses afternoon(3), whose time the title check below
        // expects as 15:30.
        long first = idOf(insertReport(1, "accident", "Crash", DateUtils.getCurrentDateString()));
        Calendar afternoon = afternoon(3);
        long second = idOf(insertReport(2, "fire", "Smoke", DateUtils.formatTimestamp(afternoon.getTimeInMillis())));
        EtizenMainActivity main = start(EtizenMainActivity.class);

        assertEquals("Etizen - Douala", ((TextView) main.findViewById(R.id.text_main_title)).getText().toString());
        Set<Object> tags = new HashSet<>();
        Marker crash = null;
        // Each marker's tag is its report's row id as a Long. The info window click below relies
        // on this to find the report.
        for (Marker marker : mapOf(main).getMarkers()) {
            tags.add(marker.getTag());
            if (Long.valueOf(first).equals(marker.getTag())) {
                crash = marker;
            } else {
                // Older reports show their date and the time on the 24-hour clock.
                assertEquals(String.format("%1$td.%1$tm.%1$tY 15:30: Douala - Akwa: Fire", afternoon), marker.getTitle());
            }
        }
        // The set holds exactly the two report ids. A welcome marker has a null tag and would have
        // added null, so none is drawn while reports exist.
        assertEquals(Set.of(first, second), tags);
        // A report without coordinates is drawn at its area, Akwa.
        assertEquals(4.0483, crash.getPosition().latitude, 0.0001);
        // The title ends with the city, the area and the report type with a capital letter.
        assertTrue(crash.getTitle().endsWith("Douala - Akwa: Accident"));

        // The click reads the marker's tag and passes it to the details screen as the current
        // report id.
        main.onInfoWindowClick(crash);
        Intent details = lastStarted(main);
        assertEquals("ReportDetailsActivity", screenOf(details));
        assertEquals(first, details.getLongExtra("com.ixvino.android.etizen/key.current.report.id", 0));
    }

    @Test
    public void withoutReportsTheCityGetsTheWelcomeMarker() {
        EtizenMainActivity main = start(EtizenMainActivity.class);
        // At least one marker is drawn, and the loop checks that every one is the welcome marker.
        assertFalse(mapOf(main).getMarkers().isEmpty());
        for (Marker marker : mapOf(main).getMarkers()) {
            assertEquals("Welcome", marker.getTitle());
            assertNull(marker.getTag());
        }
    }

    @Test
    public void searchRefusesAnEmptyWordAndOpensTheListInSearchMode() {
        EtizenMainActivity main = start(EtizenMainActivity.class);
        // The search item only reveals the search bar, and no screen starts yet.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        assertTrue(main.findViewById(R.id.search_layout).isShown());

        // With an empty field, a toast asks for a word and nothing starts.
        main.findViewById(R.id.search_button).performClick();
        assertEquals("Please enter a word to search for", ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted(main));

        ((EditText) main.findViewById(R.id.search_input)).setText(" flood ");
        main.findViewById(R.id.search_button).performClick();
        Intent list = lastStarted(main);
        assertEquals("ReportItemsActivity", screenOf(list));
        assertTrue(list.getBooleanExtra("com.ixvino.android.etizen/key.reports.search.mode", false));
        assertEquals("flood", list.getCharSequenceExtra("com.ixvino.android.etizen/key.reports.search.input").toString());

        // Another main screen's search word stays with that screen.
        ((EditText) start(EtizenMainActivity.class).findViewById(R.id.search_input)).setText("fire");
        main.findViewById(R.id.search_button).performClick();
        assertEquals("flood", lastStarted(main).getCharSequenceExtra("com.ixvino.android.etizen/key.reports.search.input").toString());

        // Cancel hides the search bar again.
        main.findViewById(R.id.cancel_search_button).performClick();
        assertFalse(main.findViewById(R.id.search_layout).isShown());
    }

    @Test
    public void menuOpensTheOtherScreens() {
        EtizenMainActivity main = start(EtizenMainActivity.class);
        // Each menu item id is paired by index with the screen it should start, and each handler
        // must return true.
        int[] items = { R.id.entry_add_button, R.id.menu_settings, R.id.menu_user_settings, R.id.menu_contact_us };
        String[] screens = { "ReportEditActivity", "MainPreferencesActivity", "UserSettingsActivity", "ContactUsActivity" };
        for (int i = 0; i < items.length; i++) {
            assertTrue(main.onOptionsItemSelected(new RoboMenuItem(items[i])));
            assertEquals(screens[i], screenOf(lastStarted(main)));
        }
        // The floating add button starts the same edit screen as the add menu item.
        main.findViewById(R.id.fab_add).performClick();
        assertEquals("ReportEditActivity", screenOf(lastStarted(main)));
    }

    @Test
    public void showMyLocationOpensTheMapAtTheLastFix() {
        EtizenMainActivity main = start(EtizenMainActivity.class);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_location));
        // With no fix yet, the item starts nothing.
        assertNull("no fix yet", lastStarted(main));

        Location fix = new Location("gps");
        fix.setLatitude(4.05);
        fix.setLongitude(9.70);
        // The activity keeps the last fix and sends it as float latitude and longitude extras.
        main.onLocationChanged(fix);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_location));
        Intent map = lastStarted(main);
        assertEquals("MapViewActivity", screenOf(map));
        assertEquals(4.05f, map.getFloatExtra("com.ixvino.android.etizen/key.map.view._latitude", 0), 0.0001f);
        assertEquals(9.70f, map.getFloatExtra("com.ixvino.android.etizen/key.map.view._longitude", 0), 0.0001f);
    }
}
