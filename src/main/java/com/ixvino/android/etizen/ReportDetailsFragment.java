/*
 * Shows one report in a fragment: its type, place, message, picture, date and, when its area has
 * coordinates, a map marker, plus buttons to share, open on the web, post a short message or open
 * a map app. onViewCreated reads the report id from the arguments or the host activity's intent,
 * then calls loadReport, which calls loadLocation for the area's coordinates, and then
 * loadNeighbours, which finds the report's place among the listed reports. The fields filled by
 * these loaders are read later by the click listeners, by onMapReady and by onResume. The map
 * fragment is attached in onActivityCreated, after the report has loaded.
 */
package com.ixvino.android.etizen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;
import com.ixvino.android.etizen.util.ReportTypeResolver;
import com.ixvino.android.ui.PatchedTextView;
import app.core.text.StringTruncator;
import app.util.AppUtils;
import app.util.ConfirmDialog;
import app.util.date.DateUtils;
import app.core.util.location.LocationMapLauncher;
import app.text.TextHighlighter;
import app.image.PictureDownloadListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReportDetailsFragment extends androidx.fragment.app.Fragment implements 
PictureDownloadListener, OnMapReadyCallback {
	
	/**
	 * Creates a new instance with a report in it.
	 * 
	 * @param reportID Wanted report's id
	 * @return New instance of this fragment
	 */
    public static ReportDetailsFragment newInstance(int index, long reportID) {
    	ReportDetailsFragment f = new ReportDetailsFragment();
    	
    	Bundle args = new Bundle();
    	// Both keys are read back in onViewCreated, unless the host is a ReportDetailsActivity,
    	// whose intent extras then replace these arguments.
    	args.putLong("com.ixvino.android.etizen/key.current.report.id", reportID);
    	// The int index is stored as a long, so getIndex must read it back with getLong.
    	args.putLong("com.ixvino.android.etizen/key.current.report.index", index);
        f.setArguments(args);

        return f;
    }
    
	private TextView titleView;
	private PatchedTextView descriptionView;
	private String area = "";
	private String picturePath = "";
	private String pictureLink = "";
	private String reportType = "";
	private String createdDate = "";
	private String occurredDate = "";
	private String location = "";
	/**
	 * Stays -1 when no id arrives in the arguments or extras.
	 */
	private long reportId = -1;
	/**
	 * Goes into the web link built by the share and web buttons.
	 */
	private long remoteReportId = 0;
	/**
	 * A value above zero makes loadReport look up the area's coordinates.
	 */
	private long areaRemoteId = 0;
	private String locationName = "";
	/**
	 * Zero in either coordinate means "no location": the map button and map view are hidden, and
	 * the map button does nothing.
	 */
	private float latitude = 0;
	private float longitude = 0;
	private boolean compactMode;
	private Uri reportUri;
	private ImageButton shareButton;
	private ImageButton webButton;
	private ImageButton twitterButton;
	private ImageButton mapButton;
	private FragmentActivity activity;
	private SupportMapFragment mapFragment;
	private GoogleMap map;
	/**
	 * Row positions in the neighbour query, set by loadNeighbours; -1 means none.
	 */
	private int currentPosition = -1;
	private int nextPosition = -1;
	private int previousPosition = -1;
	private long reportIndex = -1;
	
        
	@Override
	public void pictureDownloadComplete(View container) {
		// The picture is drawn as the top compound drawable of the description view, so this view
		// is redrawn once a download finishes.
		descriptionView.invalidate();
	}

	    
	/**
	 * Returns the row position whose "_id" equals targetID, or -1 for an empty cursor or no match,
	 * and leaves the cursor on its first row in each case. For example, with ids 7, 12 and 30 and
	 * a target of 12, the loop stops on the second row and returns 1.
	 */
	private int findPosition(Cursor currentCursor, long targetID) {
		int position = -1;
		if(currentCursor.moveToFirst()) {
			if(currentCursor.getInt(currentCursor.getColumnIndexOrThrow("_id")) == targetID) {
				return 0;
			}
			do {
				if(currentCursor.getInt(currentCursor.getColumnIndexOrThrow("_id")) == targetID) {
					position = currentCursor.getPosition();
					currentCursor.moveToFirst();
					return position;
				}
			} while(currentCursor.moveToNext());
		}
		currentCursor.moveToFirst();
		return position;
	}
	
	/**
	 * Fills the fields and views from a single report row. If the query returns no row, it closes
	 * the cursor and returns at once, leaving every field unchanged.
	 */
	private void loadReport(Uri reportUri) {
		String[] projection = {
				"pic_path", "pic_link", "area", "area_id", 
				"created_dt", "occured_dt", "city", "location", 
				"message", "remote_report_id", "report_type_id", 
				"report_type", "area_remote_id", "location_remote_entry_id"
		};
		Cursor currentReportCursor = activity.getContentResolver().query(
				reportUri, projection, null, null, null);
		if (currentReportCursor != null) {
			if (!currentReportCursor.moveToFirst()) { currentReportCursor.close(); return; }
			currentReportCursor.getString(currentReportCursor.getColumnIndexOrThrow("location"));
			reportType = currentReportCursor.getString(currentReportCursor.getColumnIndexOrThrow("report_type"));
			if(reportType != null) reportType = reportType.trim();
			if(reportType == null || "".equals(reportType)) {
				// Getting name of the report type
				int reportTypeID = R.string.other;
				reportType = getString(reportTypeID);
			} else {
				int typeNameResourceId = ReportTypeResolver.getTypeStringResId(activity, reportType);
				if(typeNameResourceId > 0) reportType = getString(typeNameResourceId);
			}
			String city = currentReportCursor.getString(currentReportCursor.getColumnIndexOrThrow("city"));
			area = currentReportCursor.getString(currentReportCursor.getColumnIndexOrThrow("area"));
			String message = currentReportCursor.getString(currentReportCursor.getColumnIndexOrThrow("message"));
			picturePath = currentReportCursor.getString(currentReportCursor.getColumnIndexOrThrow("pic_path"));
			pictureLink = currentReportCursor.getString(currentReportCursor.getColumnIndexOrThrow("pic_link"));
			createdDate = currentReportCursor.getString(currentReportCursor.getColumnIndexOrThrow("created_dt"));
			occurredDate = currentReportCursor.getString(currentReportCursor.getColumnIndexOrThrow("occured_dt"));
			// A report with no occurrence date falls back to its creation date, so the date label
			// and the posted message always have a date to show.
			if("".equals(occurredDate) || occurredDate == null) occurredDate = createdDate;
			// The place is the city, with " - " and the area added when an area is present; for
			// example, city "Centre" and area "North" give the title "Theft (Centre - North)".
			this.location = city;
			if(area != null && !area.equals("")) this.location += " - "+area;
			titleView.setText(reportType+" ("+this.location+")");
			if(message != null) descriptionView.setText(message);
			remoteReportId = currentReportCursor.getLong(currentReportCursor.getColumnIndexOrThrow("remote_report_id"));
			areaRemoteId = currentReportCursor.getLong(currentReportCursor.getColumnIndexOrThrow("area_remote_id"));
			// loadLocation has to run before the coordinate check below, which decides whether the
			// map button shows.
			if(areaRemoteId > 0) {
				loadLocation();
			}
			if(latitude != 0 && longitude != 0) {
				mapButton.setVisibility(View.VISIBLE);
			} else {
				// The map fragment is usually still null at this point, because onActivityCreated
				// runs after onViewCreated; onResume hides it in that case.
				if(mapFragment != null) mapFragment.getView().setVisibility(View.GONE);
				mapButton.setVisibility(View.GONE);
			}
			if(area != null) area = area.trim();
			if(picturePath != null) picturePath = picturePath.trim();
			if(pictureLink != null) pictureLink = pictureLink.trim();
			if(picturePath != null && !picturePath.equals("")) {
				// The file is decoded at a sample size near 400 by 300, then drawn as a square
				// whose side is 60 percent of the screen width.
				Bitmap pictureBitmap = AppUtils.decodeSampledBitmap(picturePath, 400, 300);
				if(pictureBitmap != null) {
					BitmapDrawable picture = new BitmapDrawable(getResources(), pictureBitmap);
					int pictureWidth = AppUtils.getWidthPercent(getContext(), 60);
					picture.setBounds(0, 0, pictureWidth, pictureWidth);
					descriptionView.setCompoundDrawables(null, picture, null, null);
					descriptionView.setCompoundDrawablePadding(5);
				}
			}
			// The label shows the occurrence date, formatted relative to now by formatDate.
			if(!createdDate.equals("") && !occurredDate.equals("")) {
				View view = getView();
				TextView reportDateLabel = (TextView)view.findViewById(R.id.report_date_label);
				DateUtils.parseCalendar(createdDate, false);
				reportDateLabel.setText(formatDate(occurredDate));
			}
			currentReportCursor.close();
		}
	}
	
	/**
	 * Builds the date label. For a past date, the time part is "N Min" when under an hour old, and
	 * otherwise the clock time with "h" appended. A date today or yesterday is the matching string
	 * resource plus that time part; any other day prints as the full date. For example, 25 minutes
	 * ago today gives the today string followed by "25 Min". A future date keeps the full-date
	 * time part.
	 */
	private String formatDate(String theDate) {
		GregorianCalendar createdDt = DateUtils.parseCalendar(theDate, true);
		long millis = new GregorianCalendar().getTimeInMillis() - createdDt.getTimeInMillis();
		String time;
		SimpleDateFormat sdfTime = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		Date dateCreatedAt = createdDt.getTime();
		time = sdfTime.format(dateCreatedAt);
		if(millis > 0) {
			// Integer division runs before the float cast, so 59 minutes and 59 seconds count as
			// 59.
			float minutes = (float) (millis/(60*1000));
			if(minutes < 60) {
				time = String.format("%.0f Min", minutes);
			} else {
				sdfTime = new SimpleDateFormat("HH:mm");
				time = sdfTime.format(dateCreatedAt)+"h";
			}
		}
		String reportDate;
		if(DateUtils.isToday(createdDt)) {
			reportDate = getString(R.string.today)+" "+time;
		} else if(DateUtils.isYesterday(createdDt)) {
			reportDate = getString(R.string.yesterday)+" "+time;
		} else{
			// "HH" is the 24-hour clock, so 09:15 and 21:15 print apart.
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			dateCreatedAt = createdDt.getTime();
			reportDate = sdfDate.format(dateCreatedAt);
		}
		return reportDate;
	}
	
	/**
	 * Reads the coordinates and name of the area row whose _id is areaRemoteId. With no row, the
	 * fields keep their previous values.
	 */
	private void loadLocation() {
		Uri uri = EtizenContentProvider.areaUri;
		String[] projection = {
				"latitude", "longitude", "name"
		};
		String where = "_id="+areaRemoteId;
		String[] selectionArgs = null;
		Cursor currentLatLongCursor = activity.getContentResolver().query(
				uri, projection, where, selectionArgs, null);
		if (currentLatLongCursor != null) {
			if (!currentLatLongCursor.moveToFirst()) {
				currentLatLongCursor.close();
				return;
			}
			// The coordinates are kept as floats and read by the map button, onResume and
			// onMapReady.
			longitude = currentLatLongCursor.getFloat(currentLatLongCursor.getColumnIndexOrThrow("longitude"));
			latitude = currentLatLongCursor.getFloat(currentLatLongCursor.getColumnIndexOrThrow("latitude"));
			locationName = currentLatLongCursor.getString(currentLatLongCursor.getColumnIndexOrThrow("name"));
			currentLatLongCursor.close();
		}
	}
	
	/**
	 * Lists the ids of matching reports in order of creation time, then sets currentPosition,
	 * previousPosition and nextPosition around this report. For example, with five rows and the
	 * report at position 2, previous becomes 1 and next becomes 3. For the last row, only previous
	 * is set. When the report is not found, currentPosition is -1 and the middle branch leaves
	 * next at 0. Every path closes the cursor before returning.
	 */
	private void loadNeighbours() {
		String[] projection = {"_id"};
		// Non-deleted reports created in the future, or created in the past but occurring in the future
		String where = "deleted = 0 AND ( strftime('%s',created_dt) > strftime('%s','now') OR " +
				"(strftime('%s',created_dt) < strftime('%s','now') AND " +
				"strftime('%s',occured_dt) > strftime('%s','now')))";
		String[] selectionArgs = null;
		Cursor cursor = activity.getContentResolver().query(EtizenContentProvider.reportUri, 
				projection, where, selectionArgs, "strftime('%s',created_dt)");
		if (cursor != null) {
			currentPosition = findPosition(cursor, reportId);
			int cursorCount = cursor.getCount();
			if(currentPosition == 0) {
				previousPosition = -1;
				nextPosition = currentPosition+1;
				// With the report on the first row, next is 1, and the method returns early when
				// that is at or past the second-to-last row.
				if(nextPosition >= cursorCount-1) { cursor.close(); return; }
				cursor.moveToPosition(nextPosition);
			} else if(currentPosition < cursorCount-1) {
				previousPosition = currentPosition-1;
				if(previousPosition >= 0) {
					cursor.moveToPosition(previousPosition);
					cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					cursor.moveToPosition(currentPosition);
				}
				nextPosition = currentPosition+1;
				if(nextPosition < 0) { cursor.close(); return; }
				cursor.moveToPosition(nextPosition);
			} else {
				previousPosition = currentPosition-1;
				if(previousPosition < 0) { cursor.close(); return; }
				cursor.moveToPosition(previousPosition);
			}
			cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			cursor.moveToPosition(currentPosition);
			cursor.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// loadReport could not hide the map view before the map fragment existed, so the view is
		// hidden here once the fragment has been attached.
		if(latitude == 0 || longitude == 0) {
			if(mapFragment != null) mapFragment.getView().setVisibility(View.GONE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity is cached here because onViewCreated and the loaders use it before
		// onActivityCreated runs.
		activity = getActivity();
		View reportListFrame = activity.findViewById(R.id.reports_list_frame);
		// A visible reports list in the same activity means a two-pane screen, which gets the
		// compact layout.
		compactMode = (reportListFrame != null && reportListFrame.getVisibility() == View.VISIBLE);
		int fragmentLayoutId = compactMode ? R.layout.report_view_fragment_compact : R.layout.report_view_fragment;
		View layout = inflater.inflate(fragmentLayoutId, container, false);
		return layout;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.reportmenu, menu);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		titleView = (TextView)view.findViewById(R.id.report_view_title);
		descriptionView = (PatchedTextView)view.findViewById(R.id.report_view_description);
		ImageButton reportBackButton = (ImageButton)view.findViewById(R.id.report_back);
		shareButton = (ImageButton)view.findViewById(R.id.btn_report_view_share);
		webButton = (ImageButton)view.findViewById(R.id.btn_report_view_web);
		twitterButton = (ImageButton)view.findViewById(R.id.btn_report_view_twitter);
		mapButton = (ImageButton)view.findViewById(R.id.btn_report_view_map);
		Bundle extras = getArguments();
		// When hosted by ReportDetailsActivity, the report id and index come from its intent
		// rather than from newInstance's arguments.
		if(activity instanceof ReportDetailsActivity) {
			extras = activity.getIntent().getExtras();
		}
		// A saved report URI is replaced as soon as extras are present, since the URI is rebuilt
		// from the id.
		reportUri = (savedInstanceState == null) ? null : (Uri) savedInstanceState.getParcelable("vnd.android.cursor.item/report");
		if (extras != null) {
			reportId = extras.getLong("com.ixvino.android.etizen/key.current.report.id");
			reportUri = Uri.parse(EtizenContentProvider.reportUri + "/" + reportId);
			reportIndex = extras.getLong("com.ixvino.android.etizen/key.current.report.index");
			loadReport(reportUri);
		}
		// Runs even without extras, in which case it searches for id -1.
		loadNeighbours();
		descriptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picture opens full screen only when its path holds a dot, which is taken to
				// mark a file extension.
				if(picturePath != null && !picturePath.equals("") && picturePath.contains(".")) {
					Intent viewReportPictureIntent = new Intent(v.getContext(), PictureViewActivity.class);
					viewReportPictureIntent.putExtra("com.ixvino.android.etizen/key.imageview.picture.path", 
							picturePath);
					startActivity(viewReportPictureIntent);
				}
				// Each button handler sets RESULT_OK, so the caller sees a result once the user
				// has interacted with the report.
				activity.setResult(Activity.RESULT_OK);
			}
		});
		if(reportBackButton != null) {
			reportBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			});
		}
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(latitude != 0 && longitude != 0) {
					String title = reportType;
					if(title.equals("")) {	
						title = getString(R.string.here);
					}
			    	try {
			    		title = URLEncoder.encode(reportType, "UTF-8");
			    	} catch (UnsupportedEncodingException e) {
				    	e.printStackTrace();
			    	}
			    	LocationMapLauncher.showOnMap(v.getContext(), latitude, longitude, title);
				}
				activity.setResult(Activity.RESULT_OK);
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared text is the type, the message shown in the description view, and the
				// report's web link built from remoteReportId.
				String linkURL = "https://reports.example/site/reports/index.php?mct=1&id="+remoteReportId;
				Intent shareReportIntent = new Intent(Intent.ACTION_SEND);
				shareReportIntent.setType("text/plain");
				shareReportIntent.putExtra(Intent.EXTRA_TEXT, reportType+"\n"+descriptionView.getText()+"\n "+linkURL);
				startActivity(shareReportIntent);
				activity.setResult(Activity.RESULT_OK);
			}
		});
		webButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String linkURL = "https://reports.example/site/reports/index.php?mct=1&id="+remoteReportId;
				AppUtils.openUrl(v.getContext(), linkURL);
				activity.setResult(Activity.RESULT_OK);
			}
		});
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The post is built only when the report has an area. It reads "#city-area", the
				// formatted date, the "in" string, the place and the report type.
				if(area != null && !area.equals("")) {
					String city = AppUtils.getStringPreference(activity, "com.ixvino.android.etizen/key.pref.user.city"); 
					String message = "#"+city+"-"+area+" "+formatDate(occurredDate)+" "+getString(R.string.in)+" "+location+": "+
							TextHighlighter.highlightWord(reportType, "Cameroun", "Cameroon");
					// Shorten the message when it would exceed the allowed length
					if(message.length()+1+18 > 118) {
						message = StringTruncator.truncate(message, 97);
						message += "...";
					}
					message += " via @ExampleReports";
					Intent tweetReportIntent = new Intent(Intent.ACTION_SEND);
					tweetReportIntent.setType("text/plain");
					tweetReportIntent.putExtra(Intent.EXTRA_TEXT, message+" "+area);
					startActivity(tweetReportIntent);
				}
				activity.setResult(Activity.RESULT_OK);
			}
		});
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_button:
			final ConfirmDialog deleteDialog = new ConfirmDialog(activity, R.string.dialog_confirm_action_msg, R.string.dialog_ok_msg, R.string.dialog_cancel_msg);
			// The user's answer is read once a button has dismissed the dialog; the delete goes
			// to this report, by its id.
			deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface answered) {
					// After a confirmed delete, the list activity is started with the deleted
					// report's URI as an extra.
					if(deleteDialog.isConfirmed()) {
						Intent i = new Intent(activity, ReportItemsActivity.class);
						Uri noteUri = Uri.parse(EtizenContentProvider.reportUri + "/" + reportId);
						activity.getContentResolver().delete(noteUri, null, null);
						i.putExtra("vnd.android.cursor.item/report", noteUri);
						startActivity(i);
					}
				}
			});
			deleteDialog.show();
			return true;
		default:
			// Any other menu item falls through to the default handling.
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onMapReady(final GoogleMap theMap) {
		String title = reportType;
		map = theMap;
		if(title.equals("")) {	
			title = getString(R.string.here);
		}
		MarkerOptions marker = new MarkerOptions();
		marker.position(new LatLng(latitude, longitude));
  		marker.title(title);
  		marker.snippet(locationName);
  		LatLng markerLatNLng = new LatLng(latitude, longitude);
		map.addMarker(marker);
  		float zoomLevel = 15;
  		map.moveCamera(CameraUpdateFactory.newLatLngZoom(markerLatNLng, zoomLevel));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The child fragment manager is used, so a map fragment already restored under this
		// fragment is found by its container id and reused rather than added twice.
		activity = getActivity();
		FragmentManager fm = getChildFragmentManager();
		View mapExistView = activity.findViewById(R.id.report_view_map);
		boolean hasMapView = (mapExistView != null && mapExistView.getVisibility() == View.VISIBLE);
		if(hasMapView) {
	        mapFragment = (SupportMapFragment)fm.findFragmentById(R.id.report_view_map);
	        if(mapFragment == null) {
	        	mapFragment = SupportMapFragment.newInstance();
	        	FragmentTransaction mapTransaction = fm.beginTransaction();
	        	mapTransaction.add(R.id.report_view_map, mapFragment);
	        	mapTransaction.commit();
	        }
	        mapFragment.getMapAsync(this);
		}
	}
	
	/**
	 * Returns the index passed in at creation, or -1 when none was given.
	 */
	public long getIndex() {
		return reportIndex;
	}
}
