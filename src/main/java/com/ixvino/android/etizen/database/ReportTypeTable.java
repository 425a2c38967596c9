/*
 * Column names and types of report_types, paired by index: a required name and the server's
 * numeric id.
 */
package com.ixvino.android.etizen.database;

public class ReportTypeTable {
	public static final String[] columnNames = {
		"name",
		"srv_report_type_id",
	};

	public static final String[] columnTypes = {
		"text not null",
		"integer not null",
	};
	
	static {
		TableBuilder.buildCreateTable("report_types", "_id", columnNames, columnTypes);
	}
}
