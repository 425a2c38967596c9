/*
 * Reads city and area rows from the app's content provider through the given context.
 * getCityLocation and getLocationById turn a row's latitude and longitude into a Location, and
 * return null when no row matches or a coordinate is zero. findNearestCity sorts cities by
 * approximate distance and returns the first row as a CityRecord.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;

public class LocationRepository
{
	private Context context;

	public LocationRepository(Context context)
	{
		this.context = context;
	}
	

	public Location getCityLocation(long id)
	{
		Cursor cursor;
		Location cityLocation = null;
		
		cursor = context.getContentResolver().query(EtizenContentProvider.cityUri, 
				new String[] {"name", "latitude", "longitude"},
				"_id=?", new String[] { "" + id }, null);
	
		
		if(cursor != null)
		{
			if(!cursor.moveToFirst())
			{
				cursor.close();
				return null;
			}
			
			float latitude = cursor.getFloat(cursor.getColumnIndexOrThrow("latitude"));
			float longitude = cursor.getFloat(cursor.getColumnIndexOrThrow("longitude"));

			// A coordinate of exactly zero on either axis is treated as unset, so the method
			// returns null.
			if(latitude != 0 && longitude != 0)
			{
				cityLocation = new Location("com.example.android.app");
				cityLocation.setLatitude(latitude);
				cityLocation.setLongitude(longitude);
			}

			cursor.close();
		}

		return cityLocation;
	}
	
	public CityRecord findNearestCity(Location location, long regionId)
	{
		Cursor cursor;
		CityRecord city = null;
		// Sort order: approximate squared distance to the given location
		String where = "(latitude - " + location.getLatitude() + ") * (latitude - " + location.getLatitude() + ") + ((longitude - " + location.getLongitude() + ") * 2) * ((longitude - " + location.getLongitude() + ") * 2" + ")";
		// With a regionId of zero or less, cities from every country are searched.
		String selection = regionId > 0 ? "country_id=" + regionId : null;

		cursor = context.getContentResolver().query(EtizenContentProvider.cityUri, 
				new String[] {"_id", "country_id", "name"}, 
				selection, null, where);

		if(cursor != null)
		{
			if(!cursor.moveToFirst())
			{
				cursor.close();
				return null;
			}
			
			long cityId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			// When filtering by region, the filter value is reused instead of the column.
			long cityRegionId = regionId <= 0 ? cursor.getLong(cursor.getColumnIndexOrThrow("country_id")) : regionId;
			String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
	
			city = new CityRecord(cityId, cityRegionId, name);

			cursor.close();
		}

		return city;
	}

	public Location getLocationById(long id)
	{
		Cursor cursor;
		Location cityLocation = null;
		
		// Reads the area table rather than the city table, with the same row-to-Location rules as
		// getCityLocation.
		cursor = context.getContentResolver().query(EtizenContentProvider.areaUri,
				new String[]{"name", "latitude", "longitude"},
				"_id=?", new String[]{"" + id}, null);

		if(cursor != null)
		{
			if(!cursor.moveToFirst())
			{
				cursor.close();
				return null;
			}

			float latitude = cursor.getFloat(cursor.getColumnIndexOrThrow("latitude"));
			float longitude = cursor.getFloat(cursor.getColumnIndexOrThrow("longitude"));

			if(latitude != 0 && longitude != 0)
			{
				cityLocation = new Location("com.example.android.app");
				cityLocation.setLatitude(latitude);
				cityLocation.setLongitude(longitude);
			}

			cursor.close();
		}

		return cityLocation;
	}
}
