/*
 * Creates and opens the SQLite file idprefs.db at version 1, whose prefs table maps a unique text
 * key to a required blob and an optional extra blob; getInstance hands out one shared helper.
 */
package app.crypto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrefsDbHelper extends SQLiteOpenHelper {

    private static PrefsDbHelper instance;

    private PrefsDbHelper(Context context) {
        super(context, "idprefs.db", null, 1);
    }

    /**
     * Only the first caller's context is kept; later ones are ignored once the instance exists.
     */
    public synchronized static PrefsDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            String sql = "create table prefs( chave text not null, valor blob not null, extra blob, primary key(chave) );";
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
