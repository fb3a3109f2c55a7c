/*
 * Checks that calling createDataBase when the database already exists changes nothing: counts and
 * favourites written through updateRecordsInDB survive. It also checks that the next Initiate
 * lists channels by count, that isFavorites reads the stored flag, and that an update naming an
 * unknown column returns -1.
 */
package com.pelsalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBConnectorTest {

    @Test
    public void secondCreateKeepsCountsAndFavourites() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBQueries dbQueries = new DBQueries();
        dbQueries.Initiate(app);
        DBConnector dbConnector = DBConnector.getDBAdapterInstance(app);
        ContentValues values = new ContentValues();
        values.put("count", "10");
        values.put("favorites", "1");
        // The name matches exactly one row, so one row changes.
        assertEquals(1, dbConnector.updateRecordsInDB("newschannels", values, "name=?", new String[]{"CNBC"}));
        values.put("count", "9");
        // values still holds favorites=1, so ESPN becomes a favourite too, which gives the two
        // favourites checked below.
        assertEquals(1, dbConnector.updateRecordsInDB("newschannels", values, "name=?", new String[]{"ESPN"}));

        // The file exists, so this returns at once and keeps the rows.
        dbConnector.createDataBase();
        dbQueries.Initiate(app);
        assertEquals("CNBC", DBQueries.NList.get(0).get("name"));
        assertEquals("10", DBQueries.NList.get(0).get("count"));
        assertEquals("ESPN", DBQueries.NList.get(1).get("name"));
        assertEquals(2, dbQueries.GetSelectFavorites().size());
        assertTrue(dbQueries.isFavorites(DBQueries.NList.get(0).get("id")));
        assertFalse(dbQueries.isFavorites("999"));
        assertEquals(-1, dbConnector.updateRecordsInDB("newschannels", values, "no_such_column=?", new String[]{"1"}));
    }
}
