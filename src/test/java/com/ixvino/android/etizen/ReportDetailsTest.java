/*
 * Tests the report details screen and its fragment. Setup inserts a Douala accident dated today
 * and writes a small PNG to the cache folder. It then updates the row with remote id 42 and that
 * picture's path, so the share and web buttons have a remote id and the description has a picture
 * to show. details opens whatever report reportId holds, so tests reassign reportId to open other
 * reports. stored checks whether a row still exists through the provider.
 */
package com.ixvino.android.etizen;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;

import app.util.date.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReportDetailsTest extends AppTestBase {
    private long reportId;
    private String picture;

    @Before
    public void report() throws Exception {
        chooseDouala();
        Uri uri = insertReport(1, "accident", "Two taxis collided.", daysAgo(0));
        reportId = idOf(uri);
        File file = new File(context.getCacheDir(), "crash.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        picture = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        // The links built below use this remote id, not the local row id.
        values.put("remote_report_id", 42);
        values.put("pic_path", picture);
        context.getContentResolver().update(Uri.parse(EtizenContentProvider.reportUri + "/" + reportId), values, null, null);
    }

    private ReportDetailsActivity details() {
        Intent intent = new Intent(context, ReportDetailsActivity.class);
        intent.putExtra("com.ixvino.android.etizen/key.current.report.id", reportId);
        return start(ReportDetailsActivity.class, intent);
    }

    private static String text(ReportDetailsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTextPictureAndDateAndTheButtonsHandOn() {
        ReportDetailsActivity screen = details();
        assertEquals("Accident (Douala - Akwa)", text(screen, R.id.report_view_title));
        assertEquals("Two taxis collided.", text(screen, R.id.report_view_description));
        assertTrue(text(screen, R.id.report_date_label).startsWith("Today "));
        // Index 1 of the compound drawables is the top one, so the picture is drawn above the
        // description.
        assertNotNull(((TextView) screen.findViewById(R.id.report_view_description)).getCompoundDrawables()[1]);

        // Clicking the description opens the picture viewer with the stored file path.
        screen.findViewById(R.id.report_view_description).performClick();
        Intent picture = lastStarted(screen);
        assertEquals("PictureViewActivity", screenOf(picture));
        assertEquals(this.picture, picture.getStringExtra("com.ixvino.android.etizen/key.imageview.picture.path"));

        screen.findViewById(R.id.btn_report_view_share).performClick();
        Intent share = lastStarted(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the type and the message on separate lines, followed by the web link
        // for remote id 42.
        assertEquals("Accident\nTwo taxis collided.\n https://reports.example/site/reports/index.php?mct=1&id=42", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.btn_report_view_web).performClick();
        assertEquals("https://reports.example/site/reports/index.php?mct=1&id=42", lastStarted(screen).getDataString());

        screen.findViewById(R.id.btn_report_view_twitter).performClick();
        String tweet = lastStarted(screen).getStringExtra(Intent.EXTRA_TEXT);
        // The tweet begins with a city-area hashtag joined by a hyphen and a relative date. It
        // ends with the city, area and type, then a handle and the area.
        assertTrue(tweet, tweet.startsWith("#Douala-Akwa Today "));
        assertTrue(tweet, tweet.endsWith(" in Douala - Akwa: Accident via @ExampleReports Akwa"));

        // The report lies in Akwa, so the map shows Akwa.
        screen.findViewById(R.id.btn_report_view_map).performClick();
        Intent map = lastStarted(screen);
        assertEquals("MapViewActivity", screenOf(map));
        assertEquals(4.0483f, map.getFloatExtra("com.ixvino.android.etizen/key.map.view._latitude", 0), 0.0001f);
        assertEquals("Accident", map.getStringExtra("com.ixvino.android.etizen/key.map.view._title"));

        // Older reports show their date and the time on the 24-hour clock.
        Calendar afternoon = afternoon(3);
        // Reassigning reportId makes details() open this older report.
        reportId = idOf(insertReport(2, "fire", "Smoke", DateUtils.formatTimestamp(afternoon.getTimeInMillis())));
        assertEquals(String.format("%1$td.%1$tm.%1$tY 15:30", afternoon), text(details(), R.id.report_date_label));
    }

    @Test
    public void deleteRemovesTheShownReportOnOkKeepsItOnCancelAndHomeLeaves() {
        // A second report shows that delete removes only the report on screen.
        long other = idOf(insertReport(2, "fire", "Smoke over the market.", daysAgo(0)));
        ReportDetailsActivity screen = details();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.delete_button)));
        // Confirming deletes the row and starts the report list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(stored(reportId));
        assertTrue(stored(other));
        assertEquals("ReportItemsActivity", screenOf(lastStarted(screen)));

        reportId = other;
        screen = details();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.delete_button)));
        // Cancel keeps the row and starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(stored(other));
        assertNull(lastStarted(screen));

        // The fragment's own Delete acts the same way on the report it shows.
        long third = idOf(insertReport(3, "flooding", "Water in the street.", daysAgo(0)));
        // The screen still shows the second report, so the fragment's delete must remove that one
        // and not the newly added third.
        ReportDetailsFragment fragment = (ReportDetailsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.report_view_fragment);
        assertTrue(fragment.onOptionsItemSelected(new RoboMenuItem(R.id.delete_button)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(stored(other));
        assertTrue(stored(third));
        assertEquals("ReportItemsActivity", screenOf(lastStarted(screen)));

        // Home starts the main screen and finishes this one.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.go_home_button)));
        assertEquals("EtizenMainActivity", screenOf(lastStarted(screen)));
        assertTrue(screen.isFinishing());
    }

    /**
     * A per-id URI gives one row while the report exists and none after a delete.
     */
    private boolean stored(long id) {
        try (Cursor c = context.getContentResolver().query(Uri.parse(EtizenContentProvider.reportUri + "/" + id), null, null, null, null)) {
            return c.getCount() == 1;
        }
    }
}
