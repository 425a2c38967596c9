/*
 * Holds one city row: its id, the id of the country it belongs to, and its name, with no setters;
 * findNearestCity builds it.
 */
package app.util;

public class CityRecord
{
	private long cityId = 0L;
	private long countryId = 0L;
	private String name = "";
	
	public CityRecord(long id, long countryId, String name)
	{
		this.cityId = id;
		this.countryId = countryId;
		this.name = name;
	}

	public long getId()
	{
		return cityId;
	}

	public String getName()
	{
		return name;
	}

	public long getCountryId()
	{
		return countryId;
	}
}
