/*
 * Builds a CREATE TABLE statement with an autoincrement integer key, then each name and type
 * joined by index; arrays of unequal or zero length give an empty string.
 */
package com.ixvino.android.etizen.database;

public class TableBuilder {
	public static String buildCreateTable(String tableName, String primaryKey, 
			String[] fieldNames, String[] fieldTypes) {
		String result = "";
		if( fieldNames.length != fieldTypes.length || fieldNames.length <= 0){
			return result;
		}
		result = "create table " 
			+ tableName + "(" 
			+ primaryKey + " integer primary key autoincrement, ";
		int fieldTypesLength = fieldTypes.length; 
		for( int i = 0; i < fieldNames.length; i++){
			result = result + fieldNames[i]
	                  + " " + fieldTypes[i];
			// Commas go only between pairs, so the last column is followed directly by the closing
			// parenthesis and semicolon.
			if(i != fieldTypesLength - 1){
				result += ",";
			}
		}
		result += ");";
		return result;
	}
}
