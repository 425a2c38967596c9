/*
 * Tests of fetching reports from a local test server and of what the app then stores and shows.
 * Before each test a city is chosen and the server started; update() stamps the last auto-update
 * time as now, so starting the main screen does not update by itself, then triggers the update
 * menu item and checks that the main screen restarts. Results are read through the content
 * provider, the stub map's markers and the report list, and the server's CSV file is edited to
 * simulate a changed report.
 */
package com.ixvino.android.etizen;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;

import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTestBase {

    @Before
    public void chooseCityAndStartServer() throws Exception {
        chooseDouala();
        startServer();
    }

    /**
     * Column order matters: index 1 is city_id and index 2 is message; rows are sorted by
     * remote_report_id.
     */
    private Cursor reports() {
        return context.getContentResolver().query(EtizenContentProvider.reportUri,
                new String[] { "_id", "city_id", "message", "url", "latitude", "pic_link" }, null, null, "remote_report_id");
    }

    private EtizenMainActivity update() {
        // Stamping now keeps the automatic update on start from running, so only the menu update
        // below fetches.
        AppUtils.saveLongPref(context, "com.ixvino.android.etizen/key._lastAutoUpdateTime", System.currentTimeMillis());
        EtizenMainActivity main = start(EtizenMainActivity.class);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.update_button));
        idle();
        assertEquals("EtizenMainActivity", screenOf(lastStarted(main)));
        return main;
    }

    @Test
    public void updateStoresTheCitysReportsAndTheMapAndListShowThem() {
        update();
        // The toast text is compared exactly, including its trailing newline.
        assertEquals("3 new reports added\n", ShadowToast.getTextOfLatestToast());
        try (Cursor c = reports()) {
            assertEquals(3, c.getCount());
            while (c.moveToNext()) {
                // Every stored report must belong to city 1.
                assertEquals(1, c.getLong(1));
            }
        }

        EtizenMainActivity restarted = start(EtizenMainActivity.class);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) restarted.getSupportFragmentManager().findFragmentById(R.id.main_map)).getMapAsync(m -> map[0] = m);
        Set<Object> tags = new HashSet<>();
        for (Marker marker : map[0].getMarkers()) {
            tags.add(marker.getTag());
        }
        // Three distinct tags means three markers, each tagged differently.
        assertEquals(3, tags.size());

        ReportItemsActivity list = start(ReportItemsActivity.class);
        ListView listView = list.findViewById(android.R.id.list);
        // The list fills asynchronously; the test waits for all three rows.
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 3);
        ListAdapter adapter = listView.getAdapter();
        View newest = adapter.getView(0, null, listView);
        assertEquals("Douala - Akwa: Accident", ((TextView) newest.findViewById(R.id.report_label)).getText().toString());
        assertEquals("Two taxis collided at the roundabout.", ((TextView) newest.findViewById(R.id.report_label_summary)).getText().toString());
        assertTrue(((TextView) newest.findViewById(R.id.report_label_subtitle)).getText().toString().contains("in Douala (Boulevard de la Liberte)"));
        // Runs pending work so the newest row's thumbnail has been set before it is checked.
        idle();
        ImageView thumbnail = newest.findViewById(R.id.report_thumbnail);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());

        View withoutPicture = adapter.getView(1, null, listView);
        // The second row has no picture, so its thumbnail is hidden.
        assertEquals(View.GONE, withoutPicture.findViewById(R.id.report_thumbnail).getVisibility());
    }

    @Test
    public void newerReportIsUpdatedInPlace() throws Exception {
        update();
        Path data = serverData.resolve("reports.csv");
        // Seconds since the epoch plus an hour, newer than the stored value, so the edited row
        // counts as updated; only that first field and the message change on the line.
        long later = System.currentTimeMillis() / 1000 + 3600;
        String changed = new String(Files.readAllBytes(data), StandardCharsets.UTF_8)
                .replace("1765000000;2;2;accident1.png;accident;Two taxis collided at the roundabout.",
                        later + ";2;2;accident1.png;accident;The road is open again.");
        Files.write(data, changed.getBytes(StandardCharsets.UTF_8));

        update();
        // No rows are added and the count stays three; the first row by remote_report_id carries
        // the new message.
        assertEquals("0 new reports added\n1 reports updated", ShadowToast.getTextOfLatestToast());
        try (Cursor c = reports()) {
            assertEquals(3, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("The road is open again.", c.getString(2));
        }
    }

    @Test
    public void aPictureDownloadCutShortLeavesNoFileSoTheNextTryFetchesIt() throws Exception {
        // Length 0 makes the response chunked; 5000 zero bytes are sent, then the handler throws,
        // so the body breaks off mid-transfer.
        server.createContext("/cut/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File file = new File(context.getCacheDir(), "fire1.png");
        AppUtils.downloadFile(context, base + "/cut/fire1.png", file.getPath());
        // A cut-short download must leave no partial file behind.
        assertFalse(file.exists());
        AppUtils.downloadFile(context, base + "/pictures/fire1.png", file.getPath());
        // The retry from the real path must yield a file as large as the one on the server.
        assertEquals(Files.size(serverData.resolve("pictures").resolve("fire1.png")), file.length());
    }

    @Test
    public void autoUpdateRunsOnlyOncePerPeriod() {
        // No stamp is set here, so starting the main screen runs an automatic update, shows the
        // toast and records the time.
        EtizenMainActivity main = start(EtizenMainActivity.class);
        assertEquals("3 new reports added\n", ShadowToast.getTextOfLatestToast());
        assertEquals("EtizenMainActivity", screenOf(lastStarted(main)));
        assertTrue(AppUtils.getLongPref(context, "com.ixvino.android.etizen/key._lastAutoUpdateTime", 0) > 0);

        // After a reset, a second start within the period must show no toast and start nothing.
        ShadowToast.reset();
        EtizenMainActivity again = start(EtizenMainActivity.class);
        assertNull(ShadowToast.getLatestToast());
        assertNull(lastStarted(again));
    }
}
