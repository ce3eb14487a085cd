/*
 * Reads and writes entries in the prefs table through the shared helper, with get and put
 * synchronized on this store. The constructor opens the database at once and, if that fails,
 * deletes the file so the helper rebuilds it.
 */
package app.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class PrefsStore {

    private PrefsDbHelper dbHelper;

    public PrefsStore(Context context) {
        dbHelper = PrefsDbHelper.getInstance(context);
        try {
            dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            // After a failed open the file is deleted and opened once more, which runs onCreate on
            // the new file; if deletion fails, nothing more is tried and the exception is not
            // rethrown.
            if (deleteDatabase(context)) {
                dbHelper.getReadableDatabase().close();
            }
        }
    }

    private static boolean deleteDatabase(Context context) {
        return context.deleteDatabase("idprefs.db");
    }

    public class Entry {

        private String key;
        private byte[] value;
        private byte[] extra;

        private Entry(String key, byte[] value, byte[] extra) {
            this.key = key;
            this.value = value;
            this.extra = extra;
        }

        public byte[] getExtra() {
            return extra;
        }

        public byte[] getValue() {
            return value;
        }
    }

    public synchronized Entry get(String key) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String cols[] = {"chave", "valor", "extra"};
        String where = "chave=?";
        String[] whereArgs = {key};
        Cursor c = db.query("prefs", cols, where, whereArgs, null, null, null);
        Entry entry = null;
        // chave is the primary key, so at most one row comes back; with none, null is returned.
        while (c.moveToNext()) {
            entry = new Entry(c.getString(0), c.getBlob(1), c.getBlob(2));
        }
        c.close();
        return entry;
    }

    public synchronized boolean put(String key, byte[] value, byte[] extra) {
        boolean success = false;
        ContentValues objContentValues = new ContentValues();
        objContentValues.put("chave", key);
        objContentValues.put("valor", value);
        objContentValues.put("extra", extra);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            // 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row with the same key is replaced.
            int REPLACE = 5;
            long n = database.insertWithOnConflict("prefs", null, objContentValues, REPLACE);
            // insertWithOnConflict returns -1 on failure, so any row id of 0 or more counts as
            // success.
            success = (n >= 0);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return success;
    }
}
