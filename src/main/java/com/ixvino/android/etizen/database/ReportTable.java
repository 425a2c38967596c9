/*
 * Column names and SQL types of the reports table, paired by index; DatabaseHelper builds the
 * table from them in onCreate and in recreateReportsTable.
 */
package com.ixvino.android.etizen.database;

public class ReportTable {
	public static final String[] columnNames = {
		"message",
		"pic_path",
		"pic_link",
		"location",
		"location_entry_id",
		"location_remote_entry_id",
		"report_type",
		"report_type_id",
		"remote_report_id",
		"token",
		"deleted",
		"country_id",
		"city_id",
		"city",
		"area_id",
		"area",
		"area_remote_id",
		"latitude",
		"longitude",
		"clicks",
		"url",
		"created_dt",
		"occured_dt",
		"modified_dt",
	};

	/**
	 * Must stay the same length as columnNames, 24 entries each, and in the same order, or
	 * TableBuilder returns an empty statement; e.g. index 10 pairs deleted with an integer type.
	 */
	public static final String[] columnTypes = {
		"text",
		"text",
		"text",
		"text",
		"integer not null default 0",
		"integer not null default 0",
		"text",
		"integer not null default 0",
		"integer not null default 0",
		"text",
		"integer not null default 0", // deleted
		"integer not null default 0",
		"integer not null default 0",
		"text",
		"integer not null default 0",
		"text",
		"integer not null default 0",
		"real not null default 0",
		"real not null default 0",
		"integer not null default 0",
		"text",
		"text",
		"text",
		"text",
	};

	static {
		TableBuilder.buildCreateTable("reports", "_id", columnNames, columnTypes);
	}
}
