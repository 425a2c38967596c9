/*
 * Exposes five SQLite tables (areas, reports, countries, cities, report types) through content
 * URIs, each table reachable as a whole collection or as a single row addressed by a trailing
 * numeric id. Every public operation first maps the incoming URI to an integer code with the
 * shared static matcher, then switches on that code to choose the table name and, for single-row
 * URIs, an extra "_id=" condition. Writes go through the database helper created in onCreate, and
 * each successful write calls notifyChange on the same URI. Queries register that URI on the
 * returned cursor so observers can re-query. Projections are checked against per-table column
 * lists before a query runs.
 */
package com.ixvino.android.etizen.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.ixvino.android.etizen.database.DatabaseHelper;

import java.util.Arrays;
import java.util.HashSet;

public class EtizenContentProvider extends ContentProvider
{
	/**
	 * Public entry points for callers; their authority and path segments must match the patterns
	 * registered in the static block below, or every operation rejects them as unknown.
	 */
	public static final Uri areaUri = Uri.parse("content://com.ixvino.android.etizen.contentprovider/areas");
	public static final Uri reportUri = Uri.parse("content://com.ixvino.android.etizen.contentprovider/reports");
	public static final Uri countryUri = Uri.parse("content://com.ixvino.android.etizen.contentprovider/countries");
	public static final Uri cityUri = Uri.parse("content://com.ixvino.android.etizen.contentprovider/cities");
	public static final Uri reportTypeUri = Uri.parse("content://com.ixvino.android.etizen.contentprovider/report_types");
	
  /**
   * Set in onCreate and shared by every operation; each call asks it for a database rather than
   * caching one here.
   */
  private DatabaseHelper databaseHelper;

  /**
   * Match codes only need to differ from each other and from UriMatcher.NO_MATCH (-1); each
   * collection code is paired with a row code for the same table.
   */
  private static final int AREAS = 50;
  private static final int AREA_ID = 60;

  private static final int REPORTS = 70;
  private static final int REPORT_ID = 80;
  
  private static final int COUNTRIES = 90;
  private static final int COUNTRY_ID = 100;
  
  private static final int CITIES = 110;
  private static final int CITY_ID = 120;
  
  private static final int REPORT_TYPES = 130;
  private static final int REPORT_TYPE_ID = 140;
  
  /**
   * Shared, static and filled once when the class loads, so all instances resolve URIs the same
   * way; anything unregistered matches NO_MATCH and falls to a default branch.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  /**
   * The "#" wildcard matches only a numeric segment, so for a row code the last path segment is
   * digits, for example "cities/42" yields CITY_ID with segment "42".
   */
  static 
  {
    uriMatcher.addURI("com.ixvino.android.etizen.contentprovider",
    		"areas", AREAS);
    uriMatcher.addURI("com.ixvino.android.etizen.contentprovider",
    		"areas/#", AREA_ID);
    
    uriMatcher.addURI("com.ixvino.android.etizen.contentprovider",
    		"reports", REPORTS);
    uriMatcher.addURI("com.ixvino.android.etizen.contentprovider",
    		"reports/#", REPORT_ID);
    
    uriMatcher.addURI("com.ixvino.android.etizen.contentprovider",
    		"countries", COUNTRIES);
    uriMatcher.addURI("com.ixvino.android.etizen.contentprovider",
    		"countries/#", COUNTRY_ID);
    
    uriMatcher.addURI("com.ixvino.android.etizen.contentprovider",
    		"cities", CITIES);
    uriMatcher.addURI("com.ixvino.android.etizen.contentprovider",
    		"cities/#", CITY_ID);

    uriMatcher.addURI("com.ixvino.android.etizen.contentprovider",
    		"report_types", REPORT_TYPES);
    uriMatcher.addURI("com.ixvino.android.etizen.contentprovider",
    		"report_types/#", REPORT_TYPE_ID);
  }

  @Override
  public boolean onCreate() 
  {
    // Only builds the helper; no database is opened until an operation calls getWritableDatabase.
    databaseHelper = new DatabaseHelper(getContext());
    return false;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) 
  {
    // Only the five collection codes are handled here, so inserting into a row URI such as
    // "areas/3" reaches the default branch and throws.
    int uriType = uriMatcher.match(uri);
    SQLiteDatabase sqlDB = databaseHelper.getWritableDatabase();
    long id = 0;
    switch (uriType) 
    {
    case AREAS:
      // Passing null as the null-column hack means SQLite refuses a completely empty
      // ContentValues; insert then returns -1 instead of a row id.
      id = sqlDB.insert("areas", null, values);
      break;
    case REPORTS:
      id = sqlDB.insert("reports", null, values);
      break;
    case COUNTRIES:
	      id = sqlDB.insert("countries", null, values);
	      break;
    case CITIES:
	      id = sqlDB.insert("cities", null, values);
	      break;
    case REPORT_TYPES:
	      id = sqlDB.insert("report_types", null, values);
	      break;
    default:
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    // Observers of the collection URI are told about the new row; this runs even if the insert
    // returned -1.
    getContext().getContentResolver().notifyChange(uri, null);
    // Builds the row URI by appending the new id, e.g. ".../reports" with id 15 gives
    // ".../reports/15"; a failed insert gives ".../reports/-1".
    return Uri.parse(uri + "/" + id);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) 
  {
    // Collection codes pass the caller's selection straight through, so a null selection deletes
    // every row in that table.
    int uriType = uriMatcher.match(uri);
    SQLiteDatabase sqlDB = databaseHelper.getWritableDatabase();
    int rowsDeleted = 0;
    String id;
    switch (uriType) 
    {
    case AREAS:
      rowsDeleted = sqlDB.delete("areas", selection,
          selectionArgs);
      break;
    case AREA_ID:
      // The matcher has already ensured this segment is numeric, which is what lets it be
      // concatenated directly into the WHERE clause.
      id = uri.getLastPathSegment();
      // With no caller selection the arguments are dropped (null passed), because there are no
      // placeholders left to bind; otherwise the row condition is ANDed in front, e.g. "_id=12 and
      // clicks > ?".
      if (TextUtils.isEmpty(selection)) 
        rowsDeleted = sqlDB.delete("areas",
            "_id" + "=" + id, null);
      else
        rowsDeleted = sqlDB.delete("areas",
            "_id" + "=" + id + " and " + selection,
            selectionArgs);
      break;
    case REPORTS:
      rowsDeleted = sqlDB.delete("reports", selection,
              selectionArgs);
      break;
    case REPORT_ID:
      id = uri.getLastPathSegment();
      if (TextUtils.isEmpty(selection)) 
        rowsDeleted = sqlDB.delete("reports",
            "_id" + "=" + id, null);
      else
        rowsDeleted = sqlDB.delete("reports",
            "_id" + "=" + id + " and " + selection,
            selectionArgs);
      break;
    case CITIES:
        rowsDeleted = sqlDB.delete("cities", selection,
                selectionArgs);
        break;
    case CITY_ID:
        id = uri.getLastPathSegment();
        if (TextUtils.isEmpty(selection)) 
          rowsDeleted = sqlDB.delete("cities",
              "_id" + "=" + id, null);
        else
          rowsDeleted = sqlDB.delete("cities",
              "_id" + "=" + id + " and " + selection,
              selectionArgs);
        break;
    case REPORT_TYPES:
        rowsDeleted = sqlDB.delete("report_types", selection,
                selectionArgs);
        break;
    default:
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    // Notifies on the URI as given, so a delete through "reports/12" notifies that row URI rather
    // than the collection.
    getContext().getContentResolver().notifyChange(uri, null);
    return rowsDeleted;
  }

  /**
   * Mirrors delete: collection codes update whatever the selection matches, and row codes restrict
   * to the id from the path, ANDed with any caller selection.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) 
  {
    int uriType = uriMatcher.match(uri);
    SQLiteDatabase sqlDB = databaseHelper.getWritableDatabase();
    int rowsUpdated = 0;
    String id;
    switch (uriType) 
    {
    case AREAS:
      rowsUpdated = sqlDB.update("areas", values,
          selection, selectionArgs);
      break;
    case AREA_ID:
      id = uri.getLastPathSegment();
      // An empty selection after the id check means exactly one row by primary key; selectionArgs
      // are discarded in that branch.
      if (TextUtils.isEmpty(selection)) 
        rowsUpdated = sqlDB.update("areas", values,
            "_id" + "=" + id, null);
      else 
        rowsUpdated = sqlDB.update("areas", values,
            "_id" + "=" + id + " and " + selection,
            selectionArgs);
      break;
    case REPORTS:
      rowsUpdated = sqlDB.update("reports", values,
              selection, selectionArgs);
      break;
    case REPORT_ID:
      id = uri.getLastPathSegment();
      if (TextUtils.isEmpty(selection)) 
        rowsUpdated = sqlDB.update("reports", values,
            "_id" + "=" + id, null);
      else 
        rowsUpdated = sqlDB.update("reports", values,
            "_id" + "=" + id + " and " + selection,
            selectionArgs);
      break;
    case CITIES:
        rowsUpdated = sqlDB.update("cities", values,
                selection, selectionArgs);
        break;
    case CITY_ID:
        id = uri.getLastPathSegment();
        if (TextUtils.isEmpty(selection)) 
          rowsUpdated = sqlDB.update("cities", values,
              "_id" + "=" + id, null);
        else 
          rowsUpdated = sqlDB.update("cities", values,
              "_id" + "=" + id + " and " + selection,
              selectionArgs);
        break;
    case REPORT_TYPES:
        rowsUpdated = sqlDB.update("report_types", values,
                selection, selectionArgs);
        break;
    case REPORT_TYPE_ID:
        id = uri.getLastPathSegment();
        if (TextUtils.isEmpty(selection)) 
          rowsUpdated = sqlDB.update("report_types", values,
              "_id" + "=" + id, null);
        else 
          rowsUpdated = sqlDB.update("report_types", values,
              "_id" + "=" + id + " and " + selection,
              selectionArgs);
        break;
    default:
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    // Returns the number of rows SQLite reports as changed; notifyChange is sent even when that
    // count is zero.
    getContext().getContentResolver().notifyChange(uri, null);
    return rowsUpdated;
  }

  @Override
  public String getType(Uri uri) 
  {
    // Returns null for every URI, so callers that need a MIME type get none from this provider.
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) 
  {
	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    // Runs before the URI switch, so a bad column list is rejected with "Unknown columns in
    // projection" before any table is chosen.
    checkProjection(uri, projection);
    int uriType = uriMatcher.match(uri);
    switch (uriType) 
    {
    case AREAS:
      queryBuilder.setTables("areas");
      break;
    case AREA_ID:
      queryBuilder.setTables("areas");
      // appendWhere adds this condition to the builder's WHERE clause and it is combined with the
      // caller's selection, so a row URI plus a selection narrows to that row only if it also
      // matches.
      queryBuilder.appendWhere("_id" + "="
          + uri.getLastPathSegment());
      break;
    case REPORTS:
        queryBuilder.setTables("reports");
        break;
    case REPORT_ID:
        queryBuilder.setTables("reports");
        queryBuilder.appendWhere("_id" + "="
            + uri.getLastPathSegment());
        break;
    case COUNTRIES:
        queryBuilder.setTables("countries");
        break;
    case COUNTRY_ID:
        queryBuilder.setTables("countries");
        queryBuilder.appendWhere("_id" + "="
            + uri.getLastPathSegment());
        break;
    case CITIES:
        queryBuilder.setTables("cities");
        break;
    case CITY_ID:
        queryBuilder.setTables("cities");
        queryBuilder.appendWhere("_id" + "="
            + uri.getLastPathSegment());
        break;
    case REPORT_TYPES:
        queryBuilder.setTables("report_types");
        break;
    case REPORT_TYPE_ID:
        queryBuilder.setTables("report_types");
        queryBuilder.appendWhere("_id" + "="
            + uri.getLastPathSegment());
        break;
    default:
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    // The same writable handle serves reads too; opening it may create or upgrade the database on
    // first use.
    SQLiteDatabase db = databaseHelper.getWritableDatabase();
    Cursor cursor = queryBuilder.query(db, projection, selection,
        selectionArgs, null, null, sortOrder);
    // Ties the cursor to the request URI so notifyChange calls from insert, update or delete on
    // that URI can prompt listeners to reload.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }
  
	// Rejects projections with columns the matched table lacks, unless they use an alias or DISTINCT
	private void checkProjection(Uri uri, String[] projection)
	{
		// Starts as the report column list, so the REPORTS and REPORT_ID branches below keep it
		// unchanged while every other code swaps in its own table's list.
		String[] availableProjection = {"_id", "message", "pic_path", "pic_link", "token", "created_dt", "location", "occured_dt", "location_entry_id", "location_remote_entry_id", "remote_report_id", "modified_dt", "city", "city_id", "country_id", "latitude", "longitude", "clicks", "url", "area", "area_id", "area_remote_id", "report_type_id", "report_type"};
		String[] availableCountryProjection = {"_id", "name", "latitude", "longitude", "phone_code"};
		String[] availableCityProjection = {"_id", "name", "latitude", "longitude", "country_id", "modified_dt"};
		String[] availableReportTypeProjection = {"_id", "name", "srv_report_type_id", "_id"};
		String[] availableAreaProjection = {"_id", "name", "remote_id", "latitude", "longitude", "city_id", "modified_dt"};
		
		int uriType = uriMatcher.match(uri);
		switch (uriType)
		{
			case AREAS:
			case AREA_ID:
				availableProjection = availableAreaProjection;
				break;
			case CITIES:
			case CITY_ID:
				availableProjection = availableCityProjection;
				break;
			case REPORTS:
			case REPORT_ID:
				break;
			case COUNTRIES:
			case COUNTRY_ID:
				availableProjection = availableCountryProjection;
				break;
			case REPORT_TYPES:
			case REPORT_TYPE_ID:
				availableProjection = availableReportTypeProjection;
				break;
			default:
				// Codes not listed above, including NO_MATCH, are checked against the report-type
				// columns; query then throws for the unknown URI right after this method returns.
				availableProjection = availableReportTypeProjection;
				break;
			}
		

		// A null projection means all columns and skips the check entirely.
		if (projection != null)
		{
			HashSet<String> requestedColumns = new HashSet<String>(
					Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(
					Arrays.asList(availableProjection));
		
			// Set comparison ignores order and duplicates; a single aliased or DISTINCT entry
			// bypasses the check for the whole array, e.g. {"name", "foo as bar"} passes even
			// though "foo" is not listed.
			if (containsAliasOrDistinct(projection)
					|| availableColumns.containsAll(requestedColumns))
				;// do nothind
			else
				throw new IllegalArgumentException(
						"Unknown columns in projection");
		}
	}
  
	/**
	 * Scans every entry and returns true if any one, lowercased, contains " as " with surrounding
	 * spaces or the text "distinct" anywhere, so "count(*) AS n" counts but "count(*)AS n" does
	 * not.
	 */
	private boolean containsAliasOrDistinct(String[] projection)
	{
		String projectionString;
		boolean returnVal = false;
		int count = projection.length;

		for (int iCount = 0; iCount < count; iCount++)
		{
			// Lowercasing makes the match case-insensitive; a null element in the projection array
			// would throw here.
			projectionString = projection[iCount].toLowerCase();

			if (projectionString.contains(" as ")
					|| projectionString.contains("distinct"))
			{
				returnVal = true;

			}
		}

		// Keeps scanning after the first hit, so the result is true if any entry matched, and
		// false for an empty array.
		return returnVal;
	}
}
