/*
 * Tests the report list screen in three modes: recent reports, reports of one type, and search
 * results. Setup chooses Douala and inserts an accident today, a fire three days back and a fire
 * six days back; the six-day one lies outside the listed window. The list helper waits until the
 * adapter holds the expected count. Row clicks, context-menu actions and row reuse are then
 * checked against the stored row ids.
 */
package com.ixvino.android.etizen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;

import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ReportListTest extends AppTestBase {
    private long today;
    private long fireThreeDaysAgo;

    @Before
    public void reports() {
        chooseDouala();
        today = idOf(insertReport(1, "accident", "Crash", daysAgo(0)));
        fireThreeDaysAgo = idOf(insertReport(2, "fire", "Smoke", daysAgo(3)));
        insertReport(2, "fire", "Old fire", daysAgo(6));
    }

    private ListView list(ReportItemsActivity screen, int count) {
        ListView list = screen.findViewById(android.R.id.list);
        // waitFor polls until the adapter exists and has the expected number of rows. Reading
        // earlier could find no adapter or an outdated count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static String title(ReportItemsActivity screen) {
        return ((TextView) screen.findViewById(R.id.text_main_title)).getText().toString();
    }

    @Test
    public void listShowsTheLastFiveDaysNewestFirstAndOpensDetails() {
        ReportItemsActivity screen = start(ReportItemsActivity.class);
        ListView list = list(screen, 2);
        // The list is newest first: today's accident at 0 and the three-day fire at 1, with the
        // six-day fire not listed.
        assertEquals(today, list.getAdapter().getItemId(0));
        assertEquals(fireThreeDaysAgo, list.getAdapter().getItemId(1));

        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, fireThreeDaysAgo);
        Intent details = lastStarted(screen);
        assertEquals("ReportDetailsActivity", screenOf(details));
        assertEquals(fireThreeDaysAgo, details.getLongExtra("com.ixvino.android.etizen/key.current.report.id", 0));
        // The clicked position is passed to the details screen along with the id.
        assertEquals(1, details.getIntExtra("com.ixvino.android.etizen/key.current.report.index", -1));

        // A click at the top that comes without an id opens the top row's report.
        fragment(screen).onListItemClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(today, lastStarted(screen).getLongExtra("com.ixvino.android.etizen/key.current.report.id", 0));
    }

    private static ReportListFragment fragment(ReportItemsActivity screen) {
        return (ReportListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.reports_list_frame);
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnReport() throws Exception {
        File picture = new File(context.getCacheDir(), "crash.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues withPicture = new ContentValues();
        withPicture.put("pic_path", picture.getAbsolutePath());
        context.getContentResolver().update(Uri.parse(EtizenContentProvider.reportUri + "/" + today), withPicture, null, null);
        ContentValues notYetDownloaded = new ContentValues();
        notYetDownloaded.put("message", "");
        // This path names a file that was never written, and the message is empty. Both fields
        // must replace what the reused row showed before.
        notYetDownloaded.put("pic_path", new File(context.getCacheDir(), "smoke.png").getAbsolutePath());
        notYetDownloaded.put("pic_link", "http://127.0.0.1:1/smoke.png");
        context.getContentResolver().update(Uri.parse(EtizenContentProvider.reportUri + "/" + fireThreeDaysAgo), notYetDownloaded, null, null);
        // Pictures come only over Wi-Fi, and this device has none.
        AppUtils.saveBooleanPref(context, context.getString(R.string.pref_key_download_pics_wifi_only), true);
        // A null Wi-Fi network info makes the device appear to have no Wi-Fi, so the picture is
        // not fetched.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        ListView list = list(start(ReportItemsActivity.class), 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.report_thumbnail).getVisibility());
        // getView hands back the same view for the other report. The thumbnail must hide and the
        // summary empty, or the first report's content would remain.
        assertSame(row, list.getAdapter().getView(1, row, list));
        assertEquals(View.GONE, row.findViewById(R.id.report_thumbnail).getVisibility());
        assertEquals("", ((TextView) row.findViewById(R.id.report_label_summary)).getText().toString());
    }

    @Test
    public void listByTypeIsTitledWithTheType() {
        Intent byType = new Intent(context, ReportItemsActivity.class);
        // Type id 2 is fire. The list shows only that type within the recent window, so the
        // six-day fire is still left out.
        byType.putExtra("com.ixvino.android.etizen/key.current.parent.report.type.id", 2L);
        ReportItemsActivity screen = start(ReportItemsActivity.class, byType);
        assertEquals(fireThreeDaysAgo, list(screen, 1).getAdapter().getItemId(0));
        assertEquals("Fire", title(screen));
    }

    private Intent search(String word) {
        Intent search = new Intent(context, ReportItemsActivity.class);
        search.putExtra("com.ixvino.android.etizen/key.reports.search.mode", true);
        search.putExtra("com.ixvino.android.etizen/key.reports.search.input", word);
        return search;
    }

    @Test
    public void searchListsOnlyTheReportsWhoseMessageHoldsTheWord() {
        long stall = idOf(insertReport(1, "accident", "A car hit a market stall", daysAgo(1)));
        ReportItemsActivity screen = start(ReportItemsActivity.class, search("stall"));
        // In search mode the title reads Search and only the matching message is listed.
        assertEquals("Search", title(screen));
        assertEquals(stall, list(screen, 1).getAdapter().getItemId(0));

        ListView none = start(ReportItemsActivity.class, search("flood")).findViewById(android.R.id.list);
        // With no matches the count stays at 0, so this waits for the cursor to be set rather than
        // for a count.
        waitFor(() -> none.getAdapter() != null && ((SimpleCursorAdapter) none.getAdapter()).getCursor() != null);
        assertEquals(0, none.getAdapter().getCount());
        // The empty view shows the no-reports text and is visible.
        assertEquals(context.getString(R.string.no_reports), ((TextView) none.getEmptyView()).getText().toString());
        assertEquals(View.VISIBLE, none.getEmptyView().getVisibility());
    }

    @Test
    public void longPressDeleteHidesTheReport() {
        ReportItemsActivity screen = start(ReportItemsActivity.class);
        ListView list = list(screen, 2);
        View row = list.getAdapter().getView(0, null, list);
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 0, today);
        // The subclass returns adapter menu info for row 0. The fragment reads it to know which
        // report the menu action applies to.
        assertTrue(fragment(screen).onContextItemSelected(new RoboMenuItem(3) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        }));
        // After the action only the three-day fire is left in the list.
        assertEquals(fireThreeDaysAgo, list(screen, 1).getAdapter().getItemId(0));
    }
}
