/*
 * Defines the app's SQLite schema through SQLiteOpenHelper and hands out one shared helper per
 * process. Android calls onCreate for a new database, which creates eight tables and then fills
 * device. It calls onUpgrade for a database stored below version 76, which adds columns and then
 * clears and refills device. Either way device ends up holding the rows from insertDevices. The
 * project, version, mockup, hotspot and thread tables each carry a local _id, a unique server_id,
 * and dirty, deleted and timestamp columns; comment has the same set without deleted.
 */
package com.ralrenex.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    static private DatabaseHelper instance = null;

    /**
     * Builds the helper from the application context, so the stored helper holds no reference to
     * the calling activity; later calls ignore their context and return the first instance.
     */
    static public DatabaseHelper getInstance(Context context){
        if (instance == null)
            instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    private DatabaseHelper(Context context){
        // Opens the database file named protodeck at schema version 76. Raising this number makes
        // Android call onUpgrade on existing installs, so each new step must be added there as
        // well as to onCreate.
        super(context, "protodeck", null,76);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // server_id is UNIQUE, but SQLite lets several rows hold NULL in it, so rows that have no
        // server id yet can coexist.
        db.execSQL("CREATE TABLE project (" +
                "_id INTEGER PRIMARY KEY, " +
                "server_id INTEGER UNIQUE, " +
                "name TEXT, " +
                "thumb_url TEXT, " +
                "permissions INTEGER, " +
                "dirty INTEGER DEFAULT 0, " +
                "deleted INTEGER DEFAULT 0, " +
                "created_at INTEGER, " +
                "modified_at INTEGER, " +
                "is_sample_project INTEGER DEFAULT 0 );"
                );

        db.execSQL("CREATE TABLE version (" +
                "_id INTEGER PRIMARY KEY, " +
                "server_id INTEGER UNIQUE, " +
                "name TEXT, " +
                "project_id INTEGER, " +
                "device_safe_name TEXT, " +
                "orientation INTEGER, " +
                "custom_device_width INTEGER, " +
                "custom_device_height INTEGER, " +
                "dirty INTEGER DEFAULT 0, " +
                "order_dirty INTEGER DEFAULT 0, " +
                "deleted INTEGER DEFAULT 0," +
                "created_at INTEGER, " +
                "modified_at INTEGER" +
                ");"
                );

        db.execSQL("CREATE TABLE mockup (" +
                "_id INTEGER PRIMARY KEY, " +
                "server_id INTEGER UNIQUE, " +
                "name TEXT, " +
                "version_id INTEGER, " +
                "img_url TEXT, " +
                "thumb_url TEXT, " +
                "header_height REAL, " +
                "footer_height REAL, " +
                "mockup_order INTEGER, " +
                "dirty INTEGER DEFAULT 0, " +
                "deleted INTEGER DEFAULT 0, " +
                "created_at INTEGER, " +
                "modified_at INTEGER" +
                ");"
        );
        // device has no server_id or sync columns. Its columns are in the order that insertDevices
        // fills by position: id, name, safe name, width, height, two image URLs, then
        // device_order.
        db.execSQL("CREATE TABLE device (" +
                "_id INTEGER PRIMARY KEY, " +
                "name TEXT, " +
                "safe_name TEXT, " +
                "width INTEGER, " +
                "height INTEGER, " +
                "img_url TEXT, " +
                "thumb_url TEXT," +
                "device_order INTEGER);"
        );
        db.execSQL("CREATE TABLE hotspot (" +
                "_id INTEGER PRIMARY KEY, " +
                "server_id INTEGER UNIQUE, " +
                "mockup_id INTEGER, " +
                "linked_to INTEGER DEFAULT NULL, " +
                "transition TEXT DEFAULT 'fade'," +
                "part_of TEXT DEFAULT 'slider'," +
                "top REAL, " +
                "left REAL, " +
                "bottom REAL, " +
                "right REAL, " +
                "dirty INTEGER DEFAULT 0, " +
                "deleted INTEGER DEFAULT 0," +
                "created_at INTEGER DEFAULT 0, " +
                "modified_at INTEGER DEFAULT 0" +
                ");"
        );
        db.execSQL("CREATE TABLE thread (" +
                "_id INTEGER PRIMARY KEY, " +
                "server_id INTEGER UNIQUE, " +
                "mockup_id INTEGER, " +
                "part_of TEXT DEFAULT 'slider'," +
                "x REAL, " +
                "y REAL, " +
                "dirty INTEGER DEFAULT 0, " +
                "deleted INTEGER DEFAULT 0, " +
                "created_at INTEGER, " +
                "modified_at INTEGER" +
                ");"
        );
        db.execSQL("CREATE TABLE comment (" +
                "_id INTEGER PRIMARY KEY, " +
                "server_id INTEGER UNIQUE, " +
                "thread_id INTEGER, " +
                "user_id INTEGER, " +
                "comment TEXT," +
                "dirty INTEGER DEFAULT 0, " +
                "created_at INTEGER DEFAULT 0, " +
                "modified_at INTEGER DEFAULT 0" +
                ");"
        );
        db.execSQL("CREATE TABLE user (" +
                "_id INTEGER PRIMARY KEY, " +
                "name TEXT, " +
                "thumb_url TEXT " +
                ");"
        );

        // Fills device only after its table exists, so a fresh database starts with the same rows
        // an upgrade writes.
        insertDevices(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: a database at version 74 runs this block and the next one, ending
        // at the version-76 schema.
        if (oldVersion < 75) {
            db.execSQL("ALTER TABLE project ADD COLUMN is_sample_project INTEGER DEFAULT 0;");
        }
        if (oldVersion < 76) {
            // Columns added here land at the end of each table. On upgraded databases mockup
            // therefore has header_height and footer_height after modified_at rather than after
            // thumb_url; code that reads these tables by column name sees no difference.
            db.execSQL("ALTER TABLE hotspot ADD COLUMN part_of TEXT DEFAULT 'slider';");
            db.execSQL("ALTER TABLE thread ADD COLUMN part_of TEXT DEFAULT 'slider';");
            db.execSQL("ALTER TABLE mockup ADD COLUMN header_height REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE mockup ADD COLUMN footer_height REAL DEFAULT 0;");
            // device_order is appended last, which matches its position in onCreate, so the
            // positional INSERT values in insertDevices fit both fresh and upgraded tables.
            db.execSQL("ALTER TABLE device ADD COLUMN device_order INTEGER;");
            // Old device rows are removed first because insertDevices uses fixed _id values, and
            // inserting an existing INTEGER PRIMARY KEY would fail.
            db.execSQL("DELETE FROM device");
            insertDevices(db);
        }
    }

    private void insertDevices(SQLiteDatabase db){
        // Splitting on a semicolon followed by a space yields twelve INSERT statements. The
        // trailing separator leaves an empty last piece, which String.split drops, so execSQL
        // never gets an empty command. Each row's last value is its device_order, 1 through 12,
        // while the _id values follow a different order.
        for (String command : "INSERT INTO 'device' VALUES(3,'iPad 4', 'ipad4', 1536,2048,NULL,NULL, 1); INSERT INTO 'device' VALUES(2,'iPhone 4s', 'iphone4', 640,960,NULL,NULL, 2); INSERT INTO 'device' VALUES(1,'iPhone 5', 'iphone5', 640,1136,NULL,NULL, 3); INSERT INTO 'device' VALUES(10,'iPhone 6','iphone6',750,1334,NULL,NULL, 4); INSERT INTO 'device' VALUES(11,'iPhone 6+','iphone6p',1080,1920,NULL,NULL, 5); INSERT INTO 'device' VALUES(4,'Nexus 4', 'nexus4', 768,1280,NULL,NULL, 6); INSERT INTO 'device' VALUES(7,'Nexus 5','nexus5',1080,1920,NULL,NULL, 7); INSERT INTO 'device' VALUES(8,'Nexus 6','nexus6',1440,2560,NULL,NULL, 8); INSERT INTO 'device' VALUES(5,'Nexus 7', 'nexus7', 800,1280,NULL,NULL, 9); INSERT INTO 'device' VALUES(9,'Nexus 9','nexus9',1536,2048,NULL,NULL, 10); INSERT INTO 'device' VALUES(6,'Nexus 10', 'nexus10', 1600,2560,NULL,NULL, 11); INSERT INTO 'device' VALUES(1000,'Custom device', '__custom__', 0,0,NULL,NULL, 12); ".split("; ")) {
            db.execSQL(command);
        }
    }
}
