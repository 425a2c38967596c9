/*
 * List fragment that loads report types (_id and name) from the content provider through a
 * CursorLoader and opens the report items screen for the tapped type. onActivityCreated stores the
 * host activity, which onCreateLoader needs, and then calls setupList, where a subclass must
 * create adapter, since both loader callbacks swap cursors into it. restartLoader reruns the query
 * under loader id 0.
 */
package com.ixvino.android.etizen;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;

import java.util.HashMap;
import java.util.Map;

public class ReportTypesListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected SimpleCursorAdapter adapter;
    protected FragmentActivity activity;

    /**
     * Static and separate from BaseActivity's cache, so it is shared by every instance of this
     * fragment and its subclasses; nothing here uses it.
     */
    protected static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] { "_id", "name" };
        Loader<Cursor> loader = new CursorLoader(activity, EtizenContentProvider.reportTypeUri,
                projection, null, null, null);
        return loader;
    }

    // subclasses provide the list setup
    protected void setupList() {
        // The base body throws a NullPointerException, so each subclass has to override it.
        throw null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent i = new Intent(activity, ReportItemsActivity.class);
        // The report URI gets a trailing slash. The id is the row's _id value from the cursor
        // adapter and is passed on as the parent report type.
        Uri uri = Uri.parse(EtizenContentProvider.reportUri + "/");
        i.putExtra("vnd.android.cursor.item/report", uri);
        i.putExtra("com.ixvino.android.etizen/key.current.parent.report.type.id", id);
        startActivity(i);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swapping in null detaches the old cursor from the list once the loader resets it.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        adapter.swapCursor(c);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        setEmptyText(getString(R.string.no_reports));

        ListView l = getListView();
        l.setDividerHeight( 2 );

        setupList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void restartLoader() {
        // Discards the loader with id 0 and queries again, with this fragment as the callbacks.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }
}
