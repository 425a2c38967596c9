/*
 * Tests the first-run welcome screen. The main activity hands off to UserSettingsActivity and
 * finishes, then the country and city spinners decide whether submit is enabled and what is saved.
 * A choice can come from the user or from a location fix, and the fix sets the nearest city only
 * while the user has not picked one.
 */
package com.ixvino.android.etizen;

import static org.junit.Assert.*;

import android.content.Intent;
import android.location.Location;
import android.widget.Button;
import android.widget.Spinner;

import app.util.AppUtils;
import app.util.LocationRepository;

import org.junit.Test;

public class FirstRunTest extends AppTestBase {

    /**
     * Starts the main screen and checks that the first intent it starts opens the welcome screen
     * and that main finishes. It then launches the welcome screen with that same intent.
     */
    private UserSettingsActivity welcome() {
        EtizenMainActivity main = start(EtizenMainActivity.class);
        Intent welcome = started(main).get(0);
        assertEquals("UserSettingsActivity", screenOf(welcome));
        assertTrue(main.isFinishing());
        return start(UserSettingsActivity.class, welcome);
    }

    @Test
    public void welcomeSavesCountryAndCityAndOpensMainScreen() {
        // The first run makes the pictures' folder.
        assertTrue(AppUtils.createExternalDir("com.ixvino.android.etizen"));
        UserSettingsActivity welcome = welcome();
        Spinner countries = welcome.findViewById(R.id.spn_country);
        Spinner cities = welcome.findViewById(R.id.spn_city);
        Button submit = welcome.findViewById(R.id.btn_submit);
        // Position 0 is a prompt, not a country, so nothing is chosen yet and submit stays
        // disabled.
        assertEquals("Select a country", countries.getItemAtPosition(0));
        assertEquals("Cameroon", countries.getItemAtPosition(1));
        assertFalse(submit.isEnabled());

        countries.setSelection(1);
        idle();
        // Choosing a country fills the city spinner, but submit waits until a city is chosen too.
        assertEquals(4, cities.getCount());
        assertFalse(submit.isEnabled());
        assertEquals("Douala", cities.getItemAtPosition(2));
        cities.setSelection(2);
        idle();
        assertTrue(submit.isEnabled());

        submit.performClick();
        idle();
        // In this data Douala's city id and Cameroon's country id are both 1, and the country's
        // phone code is stored with them.
        assertEquals(1, AppUtils.getLongPref(context, "com.ixvino.android.etizen/key.pref.user.country.id", 0));
        assertEquals(1, AppUtils.getLongPref(context, "com.ixvino.android.etizen/key.pref.user.city.id", 0));
        assertEquals("Douala", AppUtils.getStringPreference(context, "com.ixvino.android.etizen/key.pref.user.city"));
        assertEquals(237, AppUtils.getIntPref(context, "com.ixvino.android.etizen/key.current.country.phone.code", 0));
        // Submitting starts the main screen and finishes the welcome screen.
        assertEquals("EtizenMainActivity", screenOf(lastStarted(welcome)));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void placeholderCountryEmptiesTheCityList() {
        UserSettingsActivity welcome = welcome();
        Spinner countries = welcome.findViewById(R.id.spn_country);
        // Position 2 is another country with three city entries. Returning to the prompt clears
        // the list and disables submit, and choosing it again refills the list.
        countries.setSelection(2);
        idle();
        assertEquals(3, ((Spinner) welcome.findViewById(R.id.spn_city)).getCount());
        countries.setSelection(0);
        idle();
        assertEquals(0, ((Spinner) welcome.findViewById(R.id.spn_city)).getCount());
        assertFalse(welcome.findViewById(R.id.btn_submit).isEnabled());
        countries.setSelection(2);
        idle();
        assertEquals(3, ((Spinner) welcome.findViewById(R.id.spn_city)).getCount());
    }

    @Test
    public void locationFixPicksNearestCity() {
        UserSettingsActivity welcome = welcome();
        Location nearYaounde = new Location("gps");
        nearYaounde.setLatitude(3.86);
        nearYaounde.setLongitude(11.52);
        // The coordinates lie near Yaounde. The fix selects Cameroon and that city, which enables
        // submit.
        welcome.onLocationChanged(nearYaounde);
        idle();

        assertEquals("Cameroon", ((Spinner) welcome.findViewById(R.id.spn_country)).getSelectedItem());
        assertEquals("Yaounde", ((Spinner) welcome.findViewById(R.id.spn_city)).getSelectedItem());
        assertTrue(welcome.findViewById(R.id.btn_submit).isEnabled());

        // A later fix leaves the user's own choice alone.
        ((Spinner) welcome.findViewById(R.id.spn_city)).setSelection(2);
        idle();
        // After the user has picked Douala, the same fix no longer changes the city.
        welcome.onLocationChanged(nearYaounde);
        idle();
        assertEquals("Douala", ((Spinner) welcome.findViewById(R.id.spn_city)).getSelectedItem());

        // Searching every country gives the city's own country.
        assertEquals(1, new LocationRepository(context).findNearestCity(nearYaounde, -1).getCountryId());
    }
}
