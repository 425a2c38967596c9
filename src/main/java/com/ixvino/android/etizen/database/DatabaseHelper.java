/*
 * Opens the SQLite file at schema version 2, creates the report_types, reports, countries, cities
 * and areas tables, and seeds the four lookup tables from semicolon-separated asset files. Seeding
 * runs report types, countries, cities and areas in that order, and is skipped once a shared
 * preference flag is set. onUpgrade drops every table, clears that flag and a second one, and
 * calls onCreate again. Each insert method parses one line, returns 0 for a skipped line and
 * otherwise returns what db.insert gives. getNameById reads a report type name back through the
 * content provider.
 */
package com.ixvino.android.etizen.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import app.util.AppUtils;
import app.util.LocationRepository;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseHelper extends SQLiteOpenHelper{
	/**
	 * Needed for the assets, the shared preferences and the content resolver.
	 */
	private Context context;
	
	/**
	 * Shared handle the loaders insert through; onCreate sets it before seeding, and loadCities
	 * alone also opens a writable database when it is still null.
	 */
	private SQLiteDatabase database;
	
	public DatabaseHelper(Context context) {
		// Schema version 2: a stored file with a lower version makes SQLiteOpenHelper call
		// onUpgrade on first open.
		super(context, "Etizen.db", null, 2);
		this.context = context;
		new LocationRepository(context);
	}

	/**
	 * Insert a single area
	 * 
	 * @param areaString in CSV form
	 * @return the inserted row id, or 0 if the line was skipped
	 */
	private long insertArea(String areaString, SQLiteDatabase db) {
		long areaRow = 0;
		if(areaString.startsWith("#")) {
			return areaRow;
		}
		// Fields are server id, name, city id, latitude and longitude; split drops trailing empty
		// fields, so a line with an empty longitude has four tokens and is skipped.
		String [] areaTokens = areaString.split(";");
		if(areaTokens.length < 5) {
			return areaRow;
		}
		String areaName = unquote(areaTokens[1]);
		String latitude = unquote(areaTokens[3]);
		String longitude = unquote(areaTokens[4]);
		
		// Not guarded: a non-numeric id throws out of this method, and loadAreas then stops
		// reading the rest of the file.
		int srvAreaId = Integer.parseInt(unquote(areaTokens[0]));
		
		String cityString = unquote(areaTokens[2]).trim();
		long cityId = 0;
		// An unparseable city id stays 0, which the check below turns into a skipped line.
		try {
			cityId = Long.valueOf(cityString);
		}
		catch(NumberFormatException e) {}
		
		if(areaName.length() == 0) return areaRow;
		if(cityId == 0) return areaRow;
		
		ContentValues values = new ContentValues();
		values.put(AreaTable.columnNames[0], areaName);
		float latF = 0;
		float lonF = 0;
		try {
			// Both coordinates must be non-empty to be parsed; if latitude parses and longitude
			// fails, latF keeps its value but lonF stays 0.
			if(!"".equals(longitude) && !"".equals(latitude)){
				latF = Float.parseFloat(latitude);
				lonF = Float.parseFloat(longitude);
			}
		} catch (NumberFormatException e) {
		}
		// Coordinates are written only as a nonzero pair, otherwise the column default 0 applies;
		// e.g. latitude 0 with longitude 31.5 stores neither.
		if(latF != 0 && lonF != 0){
			values.put(AreaTable.columnNames[1], latF);
			values.put(AreaTable.columnNames[2], lonF);
		}
		// Index 4 is city_id; remote_id keeps its default 0 and modified_dt stays null.
		values.put(AreaTable.columnNames[4], cityId);
		areaRow = db.insert("areas", null, values);
		
		return areaRow;
	}
	
	/**
	 * Removes one enclosing pair of double quotes, so a quoted field ab becomes ab; a value quoted
	 * on one side only is returned as it is.
	 */
	private String unquote(String str) {
		String res = str;
		if(res.startsWith("\"") && res.endsWith("\"")) {
			res = res.substring(1, res.lastIndexOf("\""));
		}
		return res;
	}
	/**
	 * Insert a single city row.
	 * 
	 * @param cityString csv form
	 * @return the inserted row id, or 0 if the line was skipped
	 */
	private long insertCity(String cityString, SQLiteDatabase db) {
		long cityRow = 0;
		if(cityString.startsWith("#")) {
			return cityRow;
		}
		// Fields are name, latitude, longitude and country id; unlike areas they are not unquoted,
		// and fewer than four tokens means a skipped line.
		String [] cityTokens = cityString.split(";");
		if(cityTokens.length < 4) {
			return cityRow;
		}
		String cityName = cityTokens[0];
		
		String latitude = cityTokens[1];
		String longitude = cityTokens[2];
		String countryString = cityTokens[3].trim();
		long countryId = 0;
		try {
			countryId = Long.valueOf(countryString);
		}
		catch(NumberFormatException e) {}
		
		if(cityName.length() == 0) return cityRow;
		if(countryId == 0) return cityRow;
		
		ContentValues values = new ContentValues();
		values.put(CityTable.columnNames[0], cityName);
		float latF = 0;
		float lonF = 0;
		try {
			if(!"".equals(longitude) && !"".equals(latitude)){
				latF = Float.parseFloat(latitude);
				lonF = Float.parseFloat(longitude);
			}
		} catch (NumberFormatException e) {
		}
		// Same nonzero-pair rule as for areas, applied before country_id is stored.
		if(latF != 0 && lonF != 0){
			values.put(CityTable.columnNames[1], latF);
			values.put(CityTable.columnNames[2], lonF);
		}
		values.put(CityTable.columnNames[3], countryId);
		cityRow = db.insert("cities", null, values);
		
		return cityRow;
	}
	
	/**
	 * Insert a single Country row.
	 * 
	 * @param countryString in CSV form
	 * @return the inserted row id, or 0 if the line was skipped
	 */
	private long insertCountry(String countryString, SQLiteDatabase db) {
		long countryRow = 0;
		if(countryString.startsWith("#")) {
			return countryRow;
		}
		String [] countryTokens = countryString.split(";");
		// An empty file line arrives here as a single semicolon, which split turns into a
		// zero-length array, so this check skips it.
		if(countryTokens.length < 1) {
			return countryRow;
		}
		String countryName = countryTokens[0];
		
		// Only the name is required; any missing later field becomes an empty string.
		String latitude = (countryTokens.length >= 2) ? countryTokens[1].trim() : "";
		String longitude = (countryTokens.length >= 3) ? countryTokens[2].trim() : "";
		String phoneCodeString = (countryTokens.length >= 4) ? countryTokens[3].trim() : "";
		
		if(countryName.length() == 0) return countryRow;
		
		int phoneCode = 0;
		if(!"".equals(phoneCodeString)){
			try {
				phoneCode = Integer.parseInt(phoneCodeString);
			} catch (NumberFormatException e) {
			}
		}
		
		ContentValues values = new ContentValues();
		
		values.put(CountryTable.columnNames[0], countryName);
		float latF = 0;
		float lonF = 0;
		try {
			if(!"".equals(longitude) && !"".equals(latitude)){
				latF = Float.parseFloat(latitude);
				lonF = Float.parseFloat(longitude);
			}
		} catch (NumberFormatException e) {
		}
		// Unlike areas and cities, each coordinate is tested alone, and the trimmed text, not the
		// parsed float, is stored.
		if(latF != 0){
			values.put(CountryTable.columnNames[1], latitude);
		}
		if(lonF != 0){
			values.put(CountryTable.columnNames[2], longitude);
		}
		// A missing, unparseable or non-positive phone code leaves the column default 0.
		if(phoneCode > 0) {
			values.put(CountryTable.columnNames[3], phoneCode);
		}
		countryRow = db.insert("countries", null, values);
		
		return countryRow;
	}

	/**
	 * Runs the four loaders once per preference flag; each loader catches its own I/O errors, so
	 * the flag is saved even when an asset cannot be opened.
	 */
	private void seedIfNeeded() {
		boolean dbInitialized = AppUtils.getBooleanPref(context, "com.ixvino.android.etizen/key.pref.db.initialized");
		if(dbInitialized) {
			return;
		}
		loadReportTypes();
		loadCountries();
		loadCities();
		loadAreas();
		AppUtils.saveBooleanPref(context, "com.ixvino.android.etizen/key.pref.db.initialized", true);
	}
	
	/**
	 * Insert a single report type
	 * 
	 * @param reportTypeString in CSV form, server id first and name third
	 * @param db writable database 
	 */
	private long insertReportType(String reportTypeString, SQLiteDatabase db) {
		long reportTypeRow = 0;
		if(reportTypeString.startsWith("#")) {
			return reportTypeRow;
		}
		// Token 0 is the server id and token 2 the name; token 1 is ignored, and an empty name
		// skips the line.
		String [] reportTypeTokens = reportTypeString.split(";");
		if(reportTypeTokens.length < 3) {
			return reportTypeRow;
		}
		String srvReportTypeId = unquote(reportTypeTokens[0]);
		String reportTypeName = unquote(reportTypeTokens[2]);
		if(reportTypeName.length() == 0) return reportTypeRow;
		
		ContentValues values = new ContentValues();
		values.put(ReportTypeTable.columnNames[0], reportTypeName);
		values.put(ReportTypeTable.columnNames[1], srvReportTypeId);
		reportTypeRow = db.insert("report_types", null, values);
		
		return reportTypeRow;
	}

	// TODO: write a generic file load function
	private void loadAreas() {
		InputStream inputStream = null;
		try {
			AssetManager assetManager = context.getAssets();
			inputStream = assetManager.open("db_areas_init.csv");
			BufferedReader buffReader = null;
			String str = null;
			buffReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			while ((str = buffReader.readLine()) != null) {
				String tokens = str + ";";
				long newRowId = insertArea(tokens, database);				
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void loadCities() {
		// The only loader that opens the database itself when the field is unset.
		if(database == null) {
			database = getWritableDatabase();
		}
		InputStream inputStream = null;
		try {
			AssetManager assetManager = context.getAssets();
			inputStream = assetManager.open("db_cities_init.csv");
			BufferedReader buffReader = null;
			String str = null;
			buffReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			while ((str = buffReader.readLine()) != null) {
				String tokens = str + ";";
				long newRowId = insertCity(tokens, database);				
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Only IOException is caught here, so any other exception propagates through seedIfNeeded to
	 * onCreate.
	 */
	private void loadCountries() {
		InputStream inputStream = null;
		try {
			AssetManager assetManager = context.getAssets();
			inputStream = assetManager.open("db_countries_init.csv");
			BufferedReader buffReader = null;
			String str = null;
			buffReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			while ((str = buffReader.readLine()) != null) {
				String tokens = str + ";";
				long newRowId = insertCountry(tokens, database);				
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void loadReportTypes() {
		InputStream inputStream = null;
		try {
			AssetManager assetManager = context.getAssets();
			inputStream = assetManager.open("db_cats_init.csv");
			BufferedReader buffReader = null;
			String str = null;
			buffReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			while ((str = buffReader.readLine()) != null) {
				String tokens = str + ";";
				long newRowId = insertReportType(tokens, database);				
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the name of the report type with the given _id via the content provider, or an empty
	 * string when the cursor is null or has no row; the cursor is closed on both paths.
	 */
	public String getNameById(long id) {
		String result = "";
		Uri queryUri = EtizenContentProvider.reportTypeUri;
		ContentResolver contentResolver = context.getContentResolver();
		String[] queryColumns = {"name"};

		Cursor c = contentResolver.query(queryUri, queryColumns, 
				BaseColumns._ID + "=" + id, null, "name" );
		
		if(c != null) {
			if(c.moveToFirst()){
				result = c.getString(0);
			}
			else {
				c.close();
				return result;
			}
			c.close();
		}
		return result;
	}
	
	public void resetReports() {
		recreateReportsTable();
	}
	
	/**
	 * Drops and rebuilds only the reports table from ReportTable's arrays, deleting every report
	 * row while the seeded lookup tables stay.
	 */
	public void recreateReportsTable() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS reports");
		db.execSQL(TableBuilder.buildCreateTable("reports", "_id", ReportTable.columnNames, ReportTable.columnTypes));
	}
			
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Must be set before seedIfNeeded, because the loaders insert through this field and not
		// through the db parameter.
		database = db;
		
		String reportTypeCreateQuery 
			= TableBuilder.buildCreateTable("report_types", "_id", ReportTypeTable.columnNames, ReportTypeTable.columnTypes);

		String reportCreateQuery 
			= TableBuilder.buildCreateTable("reports", "_id", ReportTable.columnNames, ReportTable.columnTypes);

		String countriesCreateQuery 
			= TableBuilder.buildCreateTable("countries", "_id", CountryTable.columnNames, CountryTable.columnTypes);

		String citiesCreateQuery 
			= TableBuilder.buildCreateTable("cities", "_id", CityTable.columnNames, CityTable.columnTypes);

		String areasCreateQuery 
		= TableBuilder.buildCreateTable("areas", "_id", AreaTable.columnNames, AreaTable.columnTypes);

		db.execSQL(reportTypeCreateQuery);
		db.execSQL(reportCreateQuery);
		db.execSQL(countriesCreateQuery);
		db.execSQL(citiesCreateQuery);
		db.execSQL(areasCreateQuery);	
		
		// When the preference is already true, the fresh tables stay empty; onUpgrade clears it
		// before calling here.
		seedIfNeeded();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions are ignored: every upgrade drops all five tables and their data, then rebuilds
		// them.
		db.execSQL("DROP TABLE IF EXISTS " + "report_types");
		
		db.execSQL("DROP TABLE IF EXISTS " + "countries");
		db.execSQL("DROP TABLE IF EXISTS " + "cities");
		db.execSQL("DROP TABLE IF EXISTS " + "reports");
		db.execSQL("DROP TABLE IF EXISTS " + "areas");
		
		// Reinitialize the db, and the shared prefs that flag whether db and app are initialized
		AppUtils.saveBooleanPref(context, "com.ixvino.android.etizen/key.pref.db.initialized", false);
		AppUtils.saveBooleanPref(context, "com.ixvino.android.etizen/key.pref.initialized", false);
			
		// Recreates the tables and, since the flag is now false, seeds them again.
		onCreate(db);
	}
}
