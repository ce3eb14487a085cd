/*
 * Opens the SQLite database smic.db at version 1 and creates the single table that SessionStore
 * reads and writes.
 */
package app.attest;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类
 */
final class SessionDatabaseHelper extends SQLiteOpenHelper {

    SessionDatabaseHelper(Context context) {
        super(context, "smic.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // appID and serialNumber are each UNIQUE, so inserting a second row for the same app or
        // serial number fails until the old row is removed.
        db.execSQL("CREATE TABLE smicTable (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "appID TEXT NOT NULL UNIQUE, " +
                "serialNumber INTEGER NOT NULL UNIQUE, " +
                "sharedKey BLOB NOT NULL, " +
                "encCount INTEGER NOT NULL, " +
                "decCount INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and recreates it, discarding every stored session and
        // counter.
        db.execSQL("DROP TABLE IF EXISTS smicTable");
        onCreate(db);
    }
}
