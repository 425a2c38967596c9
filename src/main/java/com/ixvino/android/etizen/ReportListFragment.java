/*
 * Lists reports from the app's content provider, limited to recent rows not marked deleted and
 * optionally filtered by report type or a search word. Arguments read in onViewCreated set those
 * filters; onActivityCreated then asks the host ReportItemsActivity to fetch reports, sets the
 * screen title and calls initAdapter, which starts loader 0 whose query onCreateLoader builds, and
 * onLoadFinished swaps each result into a SimpleCursorAdapter whose ViewBinder formats every row.
 * A click shows details in a side frame when two panes are present, otherwise in
 * ReportDetailsActivity; the context menu marks a report deleted and restarts the loader.
 */
package com.ixvino.android.etizen;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;
import com.ixvino.android.etizen.database.DatabaseHelper;
import com.ixvino.android.etizen.util.ReportTypeResolver;

import app.util.AppUtils;
import app.util.date.DateUtils;
import app.feed.FeedCompleteListener;
import app.text.HtmlEntities;
import app.image.ImageDownloadTask;
import app.image.PictureDownloadListener;
import app.core.text.StringTruncator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ReportListFragment extends ListFragment implements FeedCompleteListener, LoaderManager.LoaderCallbacks<Cursor>, PictureDownloadListener {
    
    /**
     * 0 means no type filter, because onCreateLoader adds the report_type_id condition only for
     * values above 0.
     */
    private long parentReportTypeId = 0;
    private String title = "";
    private String reportTypeName = "";
    /**
     * Set at the end of onActivityCreated from the presence and visibility of report_view_frame;
     * showReport uses it to choose between the side frame and a new activity.
     */
    private boolean twoPane = false;
    
    /**
     * Read from the arguments; when true the query also requires message to contain searchInput.
     */
    private boolean searchMode;
    private String searchInput;
    
    private SimpleCursorAdapter reportAdapter;
    private FragmentActivity hostActivity;

    private Uri reportsUri;
    /**
     * Last clicked row; showReport falls back to the adapter's item id at this position when it
     * has no cursor.
     */
    private int selectedPosition;
    
    /**
     * Decoded thumbnails keyed by local file path, kept for the fragment's life so a row rebound
     * while scrolling does not decode the same file again.
     */
    private final Map<String, Bitmap> thumbnailCache = new HashMap<String, Bitmap>();
    
    /**
     * Displays the report at list position index with row id id, either by putting a
     * ReportDetailsFragment in the side frame or by starting ReportDetailsActivity.
     */
    private void showReport(int index, long id) {
        
        selectedPosition = index;

        // Only the pair id 0 at index 0 is remapped: the id becomes the _id of cursor row 0, or 0
        // if the cursor cannot move there, or the adapter's item id when there is no cursor.
        if (id == 0 && index == 0) {
            if (reportAdapter != null) {
                // remap ID to the new position
                Cursor cursor = reportAdapter.getCursor();
                if (cursor != null) {
                    // The id is the "_id" value of the row at the clicked index.
                    int idIndex = cursor.getColumnIndexOrThrow("_id");
                    id = cursor.moveToPosition(index) ? cursor.getLong(idIndex) : 0;
                } else {
                    id = reportAdapter.getItemId(selectedPosition);
                }
            }
        }
        
        if (twoPane) {
            this.getListView().setItemChecked(index, true);

            FragmentManager manager = getParentFragmentManager();
            
            ReportDetailsFragment fragment = (ReportDetailsFragment) manager.findFragmentById(R.id.report_view_frame);
            
            // A detail fragment is created only for a nonzero id and when the frame is empty or
            // shows another index; tapping row 3 while row 3's details are shown starts no
            // transaction.
            if (id != 0 && (fragment == null || fragment.getIndex() != index)) {

                // Reuses the current fragment's container id when there is one, otherwise the
                // frame id itself.
                int containerId = (fragment != null ? fragment.getId() : R.id.report_view_frame);
                
                ReportDetailsFragment newFragment = ReportDetailsFragment.newInstance(index, id);
                
                // Execute a transaction, putting the new fragment
                // inside the frame.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                
                transaction.replace(containerId, newFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
            
        } else {
            Intent intent = new Intent(hostActivity, ReportDetailsActivity.class);
            
            // Example: id 42 gives reportUri followed by "/42", passed along with the id and index
            // extras.
            Uri reportUri = Uri.parse(EtizenContentProvider.reportUri + "/" + id);
                    
            intent.putExtra("vnd.android.cursor.item/report", reportUri);
            intent.putExtra("com.ixvino.android.etizen/key.current.report.id", id);
            intent.putExtra("com.ixvino.android.etizen/key.current.report.index", index);
            
            startActivity(intent);
        }

    }
    
    /**
     * The bundle should carry the keys onViewCreated reads: parent report type id, search mode and
     * search input.
     */
    static ReportListFragment newInstance(Bundle bundle) {
        ReportListFragment f = new ReportListFragment();

        // Supply index input as an argument.
        f.setArguments(bundle);

        return f;
    }
    
    private void initAdapter() {
        // SimpleCursorAdapter pairs from[i] with to[i] and binds only as many columns as there are
        // views, so area_id goes to report_label, message to report_label_summary, pic_path to
        // report_thumbnail and area to report_label_subtitle; the remaining names are not bound.
        // The binder receives that paired column's index, which is why the summary and thumbnail
        // branches read cursor.getString(columnIndex).
        String[] from = new String[] {
                "area_id", "message", "pic_path", "area", "clicks", "report_type_id", "created_dt",
                "area_remote_id", "location", "city", "_id", "pic_link", "report_type" };
        int[] to = new int[] { R.id.report_label, R.id.report_label_summary, R.id.report_thumbnail, R.id.report_label_subtitle };
        
        // prepare the loader. Either re-connect with an existing one, or start a
        // new one.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        // The adapter starts without a cursor; onLoadFinished supplies one and onLoaderReset
        // clears it. Loader id 0, started above, is the same id restartLoader reruns.
        reportAdapter = new SimpleCursorAdapter(hostActivity, R.layout.report_row, null, from, to, 0);
        
        // show exact report data
        reportAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            // Returning true marks the four handled views as bound so the adapter skips its
            // default binding; any other view returns false.
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Produces "city - area: type", where type is swapped for its localized string
                // when ReportTypeResolver returns an id above 0.
                if (view.getId() == R.id.report_label) {
                    String report_type = cursor.getString(cursor.getColumnIndexOrThrow("report_type"));
                    String city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
                    String area = cursor.getString(cursor.getColumnIndexOrThrow("area"));

                    // look up a localized string for the report type
                    int stringId = ReportTypeResolver.getTypeStringResId(hostActivity, report_type);
                    if (stringId > 0) {
                        // string based on ID
                        report_type = ReportListFragment.this.getString(stringId);
                    }

                    ((TextView) view).setText(city + " - " + area + ": " + report_type);
                    return true;
                }
                
                else if (view.getId() == R.id.report_thumbnail) {
                    
                    // src is the local pic_path and imageUrl the remote pic_link. Trace: an
                    // existing file shows a cached or freshly decoded bitmap; a non-empty path
                    // with no file starts a download into that path; a null or empty path hides
                    // the view without any download.
                    String src = cursor.getString(columnIndex);
                    String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("pic_link"));

                    boolean picExists = false;
                    
                    if (src != null && !src.equals("")) {
                        
                        File file = new File(src);
                            
                        // check if thumbnail exists
                        if (file.exists()) {
                            
                            picExists = true;
                            
                            // check cache if bitmap exists in the cache
                            Bitmap bitmap = thumbnailCache.get(src);
                            // Decoding is sampled toward 80 by 80, the same size the download task
                            // below is given.
                            if (bitmap == null) {
                                // pass smaller images, should generate smaller bitmaps
                                int requiredWidth = 80; 
                                int requiredHeight = 80;
                                
                                bitmap = AppUtils.decodeSampledBitmap(src, requiredWidth, requiredHeight);
                                // add to cache
                                thumbnailCache.put(src, bitmap);
                                
                            }
                            
                            if (bitmap != null) {
                                Log.v(getClass().getName(), "Successfully created bitmap for image " + src);
                                
                                ImageView imageView = (ImageView) view;
                                
                                imageView.setImageBitmap(bitmap);
                                imageView.setVisibility(View.VISIBLE);

                                return true;
                            } else {
                              // image could not be created
                              Log.w(getClass().getName(), "Failed to create bitmap for image " + src + "! Disabling Imageview");
                            }
                        }
                        
                        // picExists is true here only when the file was found but could not be
                        // decoded; then no download is tried and the view is hidden further down.
                        if (!picExists) {

                            // download the image from remote server
                            boolean wifiOnly = 
                                    AppUtils.getBooleanPrefByResId(hostActivity, R.string.pref_key_download_pics_wifi_only, false);
                            boolean canProceed;
                            
                            // With the Wi-Fi only preference on, nothing is downloaded on other
                            // networks and the view is hidden.
                            if (wifiOnly) {
                                // With the preference on, the download proceeds only when
                                // AppUtils.isNetworkConnected returns true.
                                canProceed = AppUtils.isNetworkConnected(hostActivity);
                            } else {
                                canProceed = true;
                            }
                            
                            // The task receives the target ImageView, the remote link, the local
                            // path src and the 80 by 80 size.
                            if (canProceed) {
                                // download image and ensure that it is added to the appropriate thumbnail/imageview
                                new ImageDownloadTask((ImageView) view, hostActivity, imageUrl, src, 80, 80).execute();
                            } else {
                                ((ImageView) view).setVisibility(View.GONE);
                            }
                            // Returns true on both branches so the view is not rebound by default.
                            return true;
                        }
                        
                    }
                    // Disable imageview if no such image exists
                    ((ImageView) view).setVisibility(ImageView.GONE);
                    return true;
                } 
                
                else if (view.getId() == R.id.report_label_summary) {

                    // Html.fromHtml turns the stored HTML message into plain text for the summary
                    // line.
                    String description = cursor.getString(columnIndex);

                    // An empty description clears the text a recycled row showed before.
                    if (description != null && !description.equals("")) {
                        description = Html.fromHtml(description).toString();
                        ((TextView) view).setText(description);
                    } else {
                        ((TextView) view).setText("");
                    }

                    return true;
                }
                
                else if (view.getId() == R.id.report_label_subtitle) {
                    String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                    String city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
                    String dateCreated = cursor.getString(cursor.getColumnIndexOrThrow("created_dt"));

                    // Example: with created_dt set, city "Rome" and location "Centre", the
                    // subtitle is the relative time, then the R.string.in word and Rome, then
                    // "(Centre)"; with no date it starts with a space before that word.
                    String subtitle = "";
                    
                    if (dateCreated != null && !"".equals(dateCreated)) {
                        subtitle += DateUtils.formatRelativeTime(DateUtils.parseCalendar(dateCreated, true));
                    }

                    if (city != null && !city.equals("")) {
                        // City and location are HTML-entity-decoded before being shown.
                        city = HtmlEntities.decodeEntities(city);
                        subtitle += " " + ReportListFragment.this.getString(R.string.in) + " " + city;
                    }

                    if (location != null && !location.equals("")) {
                        location = HtmlEntities.decodeEntities(location);
                        subtitle += " (" + location + ")";
                    }
                    
                    // A subtitle with no parts hides the view; a reused row shows it again.
                    if (!subtitle.equals("")) {
                        ((TextView) view).setText(subtitle);
                        ((TextView) view).setVisibility(View.VISIBLE);
                    } else {
                        // hide TextView
                        ((TextView) view).setVisibility(View.GONE);
                    }
                    return true;
                }
                
                return false;
            }

        });
        
        // Assign adapter to ListView
        setListAdapter(reportAdapter);
    }

    /**
     * Builds the query from the current parentReportTypeId, searchMode and searchInput, so
     * restartLoader picks up any new values.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // create a new CursorLoader with the following query parameters.
        String[] projection = { "area_id", "message", "pic_path", "area", "clicks", "report_type_id",
                "created_dt", "area_remote_id", "location", "city", "_id", "pic_link", "report_type" };

        // This restricts reports to those created in the previous 5 days only.
        String whereClause = "deleted = 0 AND ( strftime('%s','now') - strftime('%s',created_dt) < 5*24*3600)";

        // strftime('%s') yields Unix seconds, making the age limit above 432000 seconds; deleted =
        // 0 drops rows the context menu marked. The type id is a long, so it is appended as a
        // plain number.
        if (parentReportTypeId > 0) {
            whereClause = whereClause + " AND report_type_id=" + parentReportTypeId;
        }

        // set the selectionArgs (populate ?)
        String[] selectionArgs = null;
        // In search mode only the reports whose message holds the search word are listed.
        if (searchMode) {
            whereClause = whereClause + " AND message LIKE ?";
            // The search word is bound as an argument wrapped in % wildcards, so "fire" becomes
            // "%fire%" and matches any message containing it.
            selectionArgs = new String[] { "%" + searchInput + "%" };
        }
        
        // newest reports first
        String sortOrder = "strftime('%s',created_dt) DESC";
        
        // Rows come from reportUri, sorted by creation time in seconds, newest first.
        Loader<Cursor> loader = new CursorLoader(hostActivity, EtizenContentProvider.reportUri, projection, whereClause,
                        selectionArgs, sortOrder);

        return loader;
    }

    /**
     * swapCursor leaves the previous cursor open; the loader owns and closes the cursors it
     * delivers.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // handle async requests - cursor swap
        reportAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // called when a previously created loader is reset, making the data
        // unavailable
        // remove existing reference to the data
        reportAdapter.swapCursor(null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // This runs before onActivityCreated, so the filters are set by the time initAdapter
        // starts the loader.
        Bundle bundle = getArguments();
        
        if (bundle != null) {
            
            this.parentReportTypeId = bundle.getLong("com.ixvino.android.etizen/key.current.parent.report.type.id");
            bundle.getInt("com.ixvino.android.etizen/key.current.parent.report.type.index");
            
            this.searchMode = bundle.getBoolean("com.ixvino.android.etizen/key.reports.search.mode");

            // searchInput is only read in search mode; otherwise the query never uses it.
            if (searchMode) {
                this.searchInput = bundle.getString("com.ixvino.android.etizen/key.reports.search.input");
            }
        }
        
        if (reportsUri == null) {
            reportsUri = Uri.parse(EtizenContentProvider.reportUri + "/" + parentReportTypeId);
        }
        
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        selectedPosition = position;
        
        showReport(position, id);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The adapter, binder and loader all use hostActivity, so it must be set before
        // initAdapter; the host must be a ReportItemsActivity or the fetchReports cast below
        // fails.
        hostActivity = getActivity();
        
        setEmptyText(getString(R.string.no_reports));
        
        ((ReportItemsActivity) hostActivity).fetchReports();
        
        if (this.searchMode) {
            
            this.title = getString(R.string.search);
            
        } else {
            // Outside search mode the title is the type's name from the database, localized when
            // ReportTypeResolver finds a string id above 0.
            DatabaseHelper dbHelper = new DatabaseHelper(hostActivity);
            reportTypeName = dbHelper.getNameById(this.parentReportTypeId);

            int stringId = ReportTypeResolver.getTypeStringResId(hostActivity, reportTypeName);
            if (stringId > 0) {
                // string based on ID
                title = hostActivity.getString(stringId);
            } else {
                title = reportTypeName;
            }
        }
        
        // set main title
        TextView title_text = (TextView) hostActivity.findViewById(R.id.text_main_title);
        if (title_text != null) {
            // text_main_title exists only in some host layouts, hence the null check; the title is
            // shortened by StringTruncator first.
            title_text.setText(StringTruncator.truncate(title));
        }
        
        // Divider height is given in pixels.
        getListView().setDividerHeight(2);

        // Runs after hostActivity and the argument filters are set, both of which the loader query
        // needs.
        initAdapter();
        
        // support list item longpress - > contextual menu
        registerForContextMenu(getListView());
        
        // two panes are used when the details frame is present and visible
        View reportViewFrame = getActivity().findViewById(R.id.report_view_frame);
        // false when the frame is missing or not visible, which makes showReport start a separate
        // activity.
        twoPane =  (reportViewFrame != null && reportViewFrame.getVisibility() == View.VISIBLE);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // inflate my menu items
        setHasOptionsMenu(true);
    }
    
    /**
     * Drops loader 0's current query and calls onCreateLoader again; used after a delete so the
     * deleted flag takes effect in the list.
     */
    public void restartLoader() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item id 3 is the value onContextItemSelected checks for delete.
        super.onCreateContextMenu(menu, v, menuInfo);
        // context item selected
        menu.add(0, 3, 0, R.string.menu_delete);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the long-pressed row's adapter id, which is the report's _id column.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // mark the selected report as deleted
        if (item.getItemId() == 3) {
            // Marks the row deleted = 1 at reportUri/<id> instead of removing it; the loader's
            // deleted = 0 condition then hides it once restarted.
            Uri uri = Uri.parse(EtizenContentProvider.reportUri + "/" + info.id);
            ContentValues values = new ContentValues();
            values.put("deleted", 1);

            hostActivity.getContentResolver().update(uri, values, null, null);

            this.restartLoader();
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onFinished() {
    }

    @Override
    public void pictureDownloadComplete(View thumbnail) {
        // Invalidating the finished thumbnail makes it redraw with the downloaded image.
        if (thumbnail != null) {
            thumbnail.invalidate();
        }
    }

}
