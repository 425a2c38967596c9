/*
 * Column names and SQL types of the areas table, paired by index; insertArea writes name,
 * coordinates and city_id by array position.
 */
package com.ixvino.android.etizen.database;

public class AreaTable {
	public static final String[] columnNames = {
		"name",
		"latitude",
		"longitude",
		"remote_id",
		"city_id",
		"modified_dt",
	};

	public static final String[] columnTypes = {
		"text not null",
		"real not null default 0",
		"real not null default 0",
		"integer not null default 0",
		"integer not null default 0",
		"text",
		};
	
	static {
		TableBuilder.buildCreateTable("areas", "_id", columnNames, columnTypes);
	}
}
