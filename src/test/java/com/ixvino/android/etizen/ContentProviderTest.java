/*
 * Checks the content provider through the content resolver: the rows a fresh database holds,
 * insert, query, update and delete of reports, and refusal of unknown URIs and columns. Each test
 * starts from a new database, so the expected counts are absolute.
 */
package com.ixvino.android.etizen;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;
import com.ixvino.android.etizen.database.DatabaseHelper;

import app.util.date.DateUtils;

import org.junit.Test;

public class ContentProviderTest extends AppTestBase {

    /**
     * Projects only _id because only the row count is needed; try-with-resources closes the
     * cursor.
     */
    private int count(Uri uri, String where, String... args) {
        try (Cursor c = context.getContentResolver().query(uri, new String[] { "_id" }, where, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void databaseIsSeededFromAssets() {
        // These counts are fixed, since this test inserts nothing.
        assertEquals(3, count(EtizenContentProvider.countryUri, null));
        assertEquals(7, count(EtizenContentProvider.cityUri, null));
        assertEquals(3, count(EtizenContentProvider.cityUri, "country_id=?", "1"));
        // Checks that name and modified_dt are accepted in a city projection, which the column
        // check would otherwise refuse.
        try (Cursor c = context.getContentResolver().query(EtizenContentProvider.cityUri, new String[] { "name", "modified_dt" }, null, null, null)) {
            assertEquals(7, c.getCount());
        }
        assertEquals(5, count(EtizenContentProvider.areaUri, null));
        assertEquals(6, count(EtizenContentProvider.reportTypeUri, null));
        assertEquals("power cut", new DatabaseHelper(context).getNameById(5));
        // An unknown id gives an empty string, not null.
        assertEquals("", new DatabaseHelper(context).getNameById(99));
        // Appending /1 selects one row by id.
        try (Cursor c = context.getContentResolver().query(Uri.parse(EtizenContentProvider.countryUri + "/1"),
                new String[] { "name", "phone_code" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Cameroon", c.getString(0));
            assertEquals(237, c.getInt(1));
        }
    }

    @Test
    public void reportsAreInsertedQueriedUpdatedAndDeleted() {
        ContentResolver resolver = context.getContentResolver();
        Uri first = insertReport(1, "accident", "First", DateUtils.getCurrentDateString());
        insertReport(2, "fire", "Second", DateUtils.getCurrentDateString());
        Uri item = Uri.parse(EtizenContentProvider.reportUri + "/" + idOf(first));
        // A count of two means the table started empty.
        assertEquals(2, count(EtizenContentProvider.reportUri, null));

        ContentValues values = new ContentValues();
        values.put("message", "Changed");
        // An update through the item URI touches only that row.
        assertEquals(1, resolver.update(item, values, null, null));
        try (Cursor c = resolver.query(item, new String[] { "message" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Changed", c.getString(0));
        }
        // The extra where is combined with the id: this row has type 1, so asking for type 2
        // matches nothing.
        assertEquals(0, resolver.update(item, values, "report_type_id = ?", new String[] { "2" }));

        assertEquals(1, resolver.delete(item, null, null));
        assertEquals(1, count(EtizenContentProvider.reportUri, null));
        // A delete on the collection URI uses the where clause alone.
        assertEquals(1, resolver.delete(EtizenContentProvider.reportUri, "message = ?", new String[] { "Second" }));
        assertEquals(0, count(EtizenContentProvider.reportUri, null));
    }

    @Test
    public void unknownUriAndColumnsAreRefused() {
        ContentResolver resolver = context.getContentResolver();
        Uri unknown = Uri.parse("content://com.ixvino.android.etizen.contentprovider/users");
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.insert(unknown, new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Deleting a country row is expected to be refused.
        try {
            resolver.delete(Uri.parse(EtizenContentProvider.countryUri + "/1"), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // "message" is not accepted as a city column, so the projection is refused with this
            // exact message.
            resolver.query(EtizenContentProvider.cityUri, new String[] { "name", "message" }, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Unknown columns in projection", expected.getMessage());
        }
    }
}
