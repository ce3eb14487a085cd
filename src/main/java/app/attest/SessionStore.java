/*
 * Singleton over a writable SQLite database from SessionDatabaseHelper, with one row per app ID
 * holding a shared key, a serial number and encrypt/decrypt counters. put inserts a row with both
 * counters at zero. markSent and markReceived raise the counters, and the lookups return -1 or
 * null when no single row matches. ConfigStore clears the whole table whenever the manifest
 * changes.
 */
package app.attest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.InvalidParameterException;
import java.util.HashMap;

/**
 * 会话存储类，依赖数据库帮助类
 */
final class SessionStore {

    private static SessionStore instance;
    private SQLiteDatabase database;

    private SessionStore(Context context) {
        SQLiteOpenHelper databaseHelper = new SessionDatabaseHelper(context);
        database = databaseHelper.getWritableDatabase();
    }

    static SessionStore getInstance(Context context) {
        if (instance == null) {
            // Only the first Context passed is used to open the database; later calls ignore their
            // argument.
            instance = new SessionStore(context);
        }
        return instance;
    }

    int clearAll() {
        // The where clause "1" matches every row; the return value is the number of rows deleted.
        return database.delete("smicTable", "1", null);
    }

    boolean removeBySerialNumber(Long serialNumber) {
        return database.delete("smicTable",
                "serialNumber = ?",
                new String[]{String.valueOf(serialNumber)}) == 1;
    }

    boolean remove(String appId) {
        if (appId == null) {
            throw new InvalidParameterException();
        }

        return database.delete("smicTable",
                "appID = ?",
                new String[]{appId}) == 1;
    }

    boolean put(Manifest cipherKey, byte[] sharedSecret) {
        if (cipherKey == null || sharedSecret == null) {
            throw new InvalidParameterException();
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("appID", cipherKey.getAppId());
        contentValues.put("serialNumber", cipherKey.getSerialNumber());
        contentValues.put("sharedKey", sharedSecret);
        contentValues.put("encCount", 0);
        contentValues.put("decCount", 0);

        // insert returns -1 on failure, for example when the app ID or serial number already
        // exists, so the result is false rather than an exception.
        long rowID = database.insert("smicTable", null, contentValues);
        return rowID != -1;
    }

    private int readIntColumn(String appId, String column) {
        int returnValue = -1;

        Cursor cursor = database.query(
                "smicTable",
                new String[]{column},                    // The columns to return for each row
                "appID = ?",                             // Selection
                new String[]{appId},                     // Selection criteria
                null,
                null,
                null
        );

        // Any count other than exactly one row leaves -1, which callers cannot tell apart from a
        // stored value of -1.
        if (cursor.getCount() == 1) {
            // get the one and only result
            cursor.moveToFirst();
            returnValue = cursor.getInt(cursor.getColumnIndex(column));
        }
        cursor.close();
        return returnValue;
    }

    long getDecCount(String appId) {
        return readIntColumn(appId, "decCount");
    }

    long getEncCount(String appId) {
        return readIntColumn(appId, "encCount");
    }

    /**
     * Maps each stored app ID to its serial number; an empty table gives an empty map.
     */
    HashMap<String, Long> getSerialNumbers() {
        HashMap<String, Long> returnValue = new HashMap<String, Long>();

        Cursor cursor = database.query(
                "smicTable",
                new String[]{"appID", "serialNumber"},  // The columns to return for each row
                null,                                  // Selection
                null,                                  // Selection criteria
                null,
                null,
                null
        );

        while (cursor.moveToNext()) {
            String appID = cursor.getString(cursor.getColumnIndex("appID"));
            Long serial = cursor.getLong(cursor.getColumnIndex("serialNumber"));
            returnValue.put(appID, serial);
        }
        cursor.close();
        return returnValue;
    }

    long getSerialNumber(String appId) {
        if (appId == null) {
            throw new InvalidParameterException();
        }

        long returnValue = -1;

        Cursor cursor = database.query(
                "smicTable",
                new String[]{"serialNumber"},                    // The columns to return for each row
                "appID = ?",                             // Selection
                new String[]{appId},                     // Selection criteria
                null,
                null,
                null
        );

        if (cursor.getCount() == 1) {
            // get the one and only result
            cursor.moveToFirst();
            returnValue = cursor.getLong(cursor.getColumnIndex("serialNumber"));
        }
        cursor.close();
        return returnValue;
    }

    byte[] getSharedKey(String appId) {
        if (appId == null) {
            throw new InvalidParameterException();
        }

        byte[] returnValue = null;

        Cursor cursor = database.query(
                "smicTable",
                new String[]{"sharedKey"},                    // The columns to return for each row
                "appID = ?",                             // Selection
                new String[]{appId},                     // Selection criteria
                null,
                null,
                null
        );

        if (cursor.getCount() == 1) {
            // get the one and only result
            cursor.moveToFirst();
            returnValue = cursor.getBlob(cursor.getColumnIndex("sharedKey"));
        }
        cursor.close();
        return returnValue;
    }

    boolean isAllowed(String appId) {
        // True when a shared key is stored for the app; a null appId throws through getSharedKey
        // instead of returning false.
        return getSharedKey(appId) != null;
    }

    /**
     * Reads the counter, adds one and writes it back, returning the new value; for example, a
     * stored 4 becomes 5 and 5 is returned. It returns -1 when there is no single matching row,
     * when the stored count is negative, or when the update does not touch exactly one row.
     */
    private int incrementCounter(String appId, String columnName) {
        if (appId == null) {
            throw new InvalidParameterException();
        }

        int returnValue = -1;

        Cursor cursor = database.query(
                "smicTable",
                new String[]{columnName},                    // The columns to return for each row
                "appID = ?",                             // Selection
                new String[]{appId},                     // Selection criteria
                null,
                null,
                null
        );

        if (cursor.getCount() == 1) {
            // get the one and only result
            cursor.moveToFirst();
            int count = cursor.getInt(
                    cursor.getColumnIndex(columnName)
            );
            // The cursor is closed right after the read because the early returns below skip the
            // shared close.
            cursor.close();

            if (count < 0) {
                return returnValue;
            }

            int newValue = count + 1;

            // check for overflow
            if (newValue < 0) {
                // When count + 1 passes Integer.MAX_VALUE, the wrapped negative value is returned
                // and the row is not updated.
                return newValue;
            }

            ContentValues values = new ContentValues();
            values.put(columnName, newValue);

            // Update the table
            int rows = database.update(
                    "smicTable",
                    values,                                  // The new values for the columns
                    "appID = ?",                             // Selection
                    new String[]{appId}                      // Selection arguments
            );

            if (rows == 1) {
                returnValue = newValue;
            }
        } else {
            cursor.close();
        }

        return returnValue;
    }

    int markReceived(String appId) {
        return incrementCounter(appId, "decCount");
    }

    int markSent(String appId) {
        return incrementCounter(appId, "encCount");
    }
}
