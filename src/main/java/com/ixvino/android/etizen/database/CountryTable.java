/*
 * Column names and SQL types of the countries table, paired by index; insertCountry fills name,
 * coordinates and phone_code by position.
 */
package com.ixvino.android.etizen.database;

public class CountryTable {
	 public static final String[] columnNames = {
	    	"name",
	    	"latitude",
	    	"longitude",
	    	"phone_code",
	    };

	    public static final String[] columnTypes = {
	    	"text not null",
	    	"real not null default 0",
	    	"real not null default 0",
	    	"int not null default 0",
	    };
	    
	    static {
	    	TableBuilder.buildCreateTable("countries", "_id", columnNames, columnTypes);
	    }
}
