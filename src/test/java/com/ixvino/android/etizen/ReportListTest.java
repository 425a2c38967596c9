package com.ixvino.android.etizen;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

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
        assertEquals(today, list.getAdapter().getItemId(0));
        assertEquals(fireThreeDaysAgo, list.getAdapter().getItemId(1));

        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, fireThreeDaysAgo);
        Intent details = lastStarted(screen);
        assertEquals("ReportDetailsActivity", screenOf(details));
        assertEquals(fireThreeDaysAgo, details.getLongExtra("com.ixvino.android.etizen/key.current.report.id", 0));
        assertEquals(1, details.getIntExtra("com.ixvino.android.etizen/key.current.report.index", -1));
    }

    @Test
    public void listByTypeIsTitledWithTheType() {
        Intent byType = new Intent(context, ReportItemsActivity.class);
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
        assertEquals("Search", title(screen));
        assertEquals(stall, list(screen, 1).getAdapter().getItemId(0));

        ListView none = start(ReportItemsActivity.class, search("flood")).findViewById(android.R.id.list);
        waitFor(() -> none.getAdapter() != null && ((SimpleCursorAdapter) none.getAdapter()).getCursor() != null);
        assertEquals(0, none.getAdapter().getCount());
        assertEquals(context.getString(R.string.no_reports), ((TextView) none.getEmptyView()).getText().toString());
        assertEquals(View.VISIBLE, none.getEmptyView().getVisibility());
    }

    @Test
    public void longPressDeleteHidesTheReport() {
        ReportItemsActivity screen = start(ReportItemsActivity.class);
        ListView list = list(screen, 2);
        View row = list.getAdapter().getView(0, null, list);
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 0, today);
        ReportListFragment fragment = (ReportListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.reports_list_frame);
        assertTrue(fragment.onContextItemSelected(new RoboMenuItem(3) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        }));
        assertEquals(fireThreeDaysAgo, list(screen, 1).getAdapter().getItemId(0));
    }
}
