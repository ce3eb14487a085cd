/*
 * Opens report.db at version 1 through a shared static helper and, when the file is first created,
 * creates the report table inside a transaction.
 */
package app.crypto.report;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Classe responsável pela criação da base de dados.
 */
public class ReportDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "report.db";
    private static final int DATABASE_VERSION = 1;

    public static ReportDbHelper instance;

    public ReportDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls make one helper; later calls ignore their context and
     * return the stored instance.
     */
    public static synchronized ReportDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ReportDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        // Rows are keyed by event and request time together, so one event can hold many rows but
        // only one per time.
        try {
            // cria base de dados
            db.execSQL("create table report( evento text not null, reqtime integer not null, info blob not null, primary key(evento, reqtime) );");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
