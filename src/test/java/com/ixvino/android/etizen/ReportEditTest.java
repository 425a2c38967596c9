/*
 * Tests the new-report screen. Spinner choices, the message, a location fix and a camera photo are
 * saved as one provider row on Save, and a blank message is refused. The photo's file name comes
 * from the camera intent's output URI. The test writes a JPEG under that name in the public
 * Pictures folder, then returns RESULT_OK so the screen records the file.
 */
package com.ixvino.android.etizen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReportEditTest extends AppTestBase {

    @Before
    public void choose() {
        chooseDouala();
    }

    /**
     * The tests read these columns by index, so their order here matters.
     */
    private Cursor reports() {
        return context.getContentResolver().query(EtizenContentProvider.reportUri, new String[] { "report_type_id", "report_type",
                "area_id", "area", "message", "city", "city_id", "country_id", "latitude", "pic_path", "created_dt" }, null, null, null);
    }

    @Test
    public void newReportIsSavedWithTypeAreaMessagePhotoAndLocation() throws Exception {
        ReportEditActivity screen = start(ReportEditActivity.class);
        Spinner types = screen.findViewById(R.id.spn_report_type);
        Spinner areas = screen.findViewById(R.id.spn_report_area);
        assertEquals(6, types.getCount());
        assertEquals("Fire", types.getItemAtPosition(1));
        assertEquals(3, areas.getCount());
        // Position 1 in the type spinner is Fire, and position 1 in the area spinner is the area
        // saved below as Bonaberi.
        types.setSelection(1);
        areas.setSelection(1);
        ((EditText) screen.findViewById(R.id.edit_report_message)).setText("  Smoke over the market  ");
        Location fix = new Location("gps");
        fix.setLatitude(4.05);
        fix.setLongitude(9.70);
        // This fix supplies the latitude saved with the report.
        screen.onLocationChanged(fix);

        screen.findViewById(R.id.btn_report_photo).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI uses the app's provider authority, and its last segment is the file name under
        // Pictures/Etizen.
        assertEquals("com.ixvino.android.etizen.provider", output.getAuthority());
        File photo = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Etizen"), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data. The screen must use the path it chose before starting the
        // camera.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

        screen.findViewById(R.id.btn_report_save).performClick();
        assertEquals("Report saved", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        try (Cursor c = reports()) {
            assertTrue(c.moveToFirst());
            // Type id 2 goes with fire and area id 3 with Bonaberi. City and country ids are both
            // 1 for Douala.
            assertEquals(2, c.getLong(0));
            assertEquals("fire", c.getString(1));
            assertEquals("Bonaberi", c.getString(3));
            assertEquals(3, c.getLong(2));
            assertEquals("Smoke over the market", c.getString(4));
            assertEquals("Douala", c.getString(5));
            assertEquals(1, c.getLong(6));
            assertEquals(1, c.getLong(7));
            assertEquals(4.05, c.getDouble(8), 0.0001);
            assertEquals(photo.getAbsolutePath(), c.getString(9));
            // created_dt is stored as a date-time string in this fixed pattern.
            assertTrue(c.getString(10).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void photoWithoutItsFolderStartsNoCamera() throws Exception {
        // The pictures' folder cannot be made: its name leads into a file.
        File notAFolder = new File(context.getCacheDir(), "storage");
        // This is a plain file in the cache. The symbolic link makes Pictures/Etizen point below
        // it, so the folder can never be created.
        notAFolder.createNewFile();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Files.createSymbolicLink(new File(pictures, "Etizen").toPath(), new File(notAFolder, "Etizen").toPath());
        ReportEditActivity screen = start(ReportEditActivity.class);
        screen.findViewById(R.id.btn_report_photo).performClick();
        // When the folder cannot be made, no camera intent is started.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void emptyMessageIsRefused() {
        ReportEditActivity screen = start(ReportEditActivity.class);
        ((EditText) screen.findViewById(R.id.edit_report_message)).setText("   ");
        screen.findViewById(R.id.btn_report_save).performClick();
        assertEquals("Please write what happened", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        try (Cursor c = reports()) {
            assertEquals(0, c.getCount());
        }
    }
}
