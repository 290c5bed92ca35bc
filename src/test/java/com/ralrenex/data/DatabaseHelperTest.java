/*
 * Opens the database through the DatabaseHelper singleton and checks that creating it seeded
 * twelve device rows, with row 1000 holding the "__custom__" safe_name, and made every other
 * table.
 */
package com.ralrenex.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void createsSchemaAndSeedsDevices() {
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT count(*) FROM device", null);
        c.moveToFirst();
        assertEquals(12, c.getInt(0));
        c.close();
        c = db.rawQuery("SELECT safe_name FROM device WHERE _id = ?", new String[]{"1000"});
        c.moveToFirst();
        assertEquals("__custom__", c.getString(0));
        c.close();
        // Each query is closed unread, so it fails only when a table is missing; this proves the
        // schema exists, not its contents.
        for (String table : new String[]{"project", "version", "mockup", "hotspot", "thread", "comment", "user"}) {
            db.rawQuery("SELECT * FROM " + table, null).close();
        }
    }
}
