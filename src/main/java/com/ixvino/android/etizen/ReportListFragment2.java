package com.ixvino.android.etizen;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.s;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;

import java.util.HashMap;
import java.util.Map;

public class ReportListFragment2 extends s implements b.l.a.a_2.a_3<Cursor> {

    protected b.h.a.d_2 adapter;
    protected androidx.fragment.app.d_2 activity;

    /**
     * Static, so one cache is shared by every instance for the life of the process; nothing in
     * this class removes entries.
     */
    protected static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    
    @Override
    public b.l.b.c_2<Cursor> a(int id, Bundle args) {
        String[] projection = new String[] { "_id", "name" };
        b.l.b.c_2<Cursor> loader = new b.l.b.b_2(activity, EtizenContentProvider.reportTypeUri,
                projection, null, null, null);
        return loader;
    }

    // subclasses provide the list setup
    protected void setupList() {
        // Throwing null raises a NullPointerException, so a subclass must override this without
        // calling super.
        throw null;
    }

    @Override
    public void a(ListView l, View v, int position, long id) {
        super.a(l, v, position, id);

        Intent i = new Intent(activity, ReportItemsActivity.class);
        // The URI carries only a trailing slash; the clicked row id travels separately as the
        // parent report type id.
        Uri uri = Uri.parse(EtizenContentProvider.reportUri + "/");
        i.putExtra("vnd.android.cursor.item/report", uri);
        i.putExtra("com.ixvino.android.etizen/key.current.parent.report.type.id", id);
        a(i);
    }

    @Override
    public void a(b.l.b.c_2<Cursor> loader) {
        adapter.c(null);
    }

    @Override
    public void a(b.l.b.c_2<Cursor> loader, Cursor c) {
        adapter.c(c);
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        activity = f();
        a(a(R.string.no_reports));

        ListView l = n0();
        // Divider height is in pixels.
        l.setDividerHeight( 2 );

        setupList();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }
}
