/*
 * Column names and SQL types of the cities table, paired by index for TableBuilder; index 3 holds
 * the country id that insertCity reads from its file.
 */
package com.ixvino.android.etizen.database;

public class CityTable {
	 public static final String[] columnNames = {
	    	"name",
	    	"latitude",
	    	"longitude",
	    	"country_id",
	    	"modified_dt",
	    };

	    public static final String[] columnTypes = {
	    	"text not null",
	    	"real not null default 0",
	    	"real not null default 0",
	    	"integer not null default 0",
	    	"text",
	    };
	    
	    static {
	    	TableBuilder.buildCreateTable("cities", "_id", columnNames, columnTypes);
	    }
}
