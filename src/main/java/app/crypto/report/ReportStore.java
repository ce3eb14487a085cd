package app.crypto.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Base de dados para armazenamento de informação.
 */
public class ReportStore {

    public ReportDbHelper helper;

    public class Report {
        public String event;
        public long requestTime;
        public String info;

        public Report(String event, long rqt, String inf) {
            this.event = event;
            this.requestTime = rqt;
            this.info = inf;
        }

        public long getRequestTime() { return this.requestTime; }
        public String getEvent() { return this.event; }
        public String getInfo() { return this.info; }
    }

    /**
     * Assegura a existência da base de dados, apagando-a e recriando-a em caso de ser potencialmente corrompida.
     *
     * @param ctx Contexto ao qual a base de dados está associada.
     */
    public ReportStore(Context ctx) {
        this.helper = ReportDbHelper.getInstance(ctx);

        // apaga a base de dados se ela estiver potencialmente corrompida
        try {
            // garantir que  base de dados abre é válida
            helper.getReadableDatabase();

        } catch (SQLiteException ex) {
            if (deleteDatabase(ctx)) {
                // tentar abrir novamente
                SQLiteDatabase db = helper.getReadableDatabase();
                db.close();
            }
        }
    }

    /**
     * Apaga a respetiva base de dados invocando o método {@link Context#deleteDatabase(String)}.
     *
     * @param ctx Contexto ao qual a base de dados está associada.
     * @return <code>true</code> se todos os ficheiros foram apagados com sucesso.
     */
    public static boolean deleteDatabase(Context ctx) {
        return ctx.deleteDatabase("report.db");
    }

    public Report findReport(String event, long rqt) {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        Cursor cursor = db.query(
                "report",
                new String[] { "evento", "reqtime", "info" },
                "evento=? AND reqtime=?",
                new String[] { event,  String.valueOf(rqt)  },
                null, null, null
        );

        Report rp = null;
        while (cursor.moveToNext()) {
            rp = new Report(
                    cursor.getString(0),
                    cursor.getLong(1),
                    new String(cursor.getBlob(2))
            );
        }
        cursor.close();
        return rp;
    }

    public boolean deleteReport(String event, long rqt) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        int deleted = db.delete("report", "evento=? AND reqtime=?", new String[] { event, String.valueOf(rqt) });
        boolean ok = (deleted >= 1);
        return ok;
    }

    public boolean saveReport(String event, long rqt, String info) {

        byte[] enc = (info != null ? info.getBytes() : null);

        ContentValues values = new ContentValues();
        values.put("evento", event);
        values.put("reqtime", rqt);
        values.put("info", enc);

        boolean res = false;
        SQLiteDatabase db = this.helper.getWritableDatabase();

        // inicia transação, garantindo atomicidade das alterações
        db.beginTransaction();
        try {
            // insere o registo, substituindo-o em caso de conflito
            res = db.insertWithOnConflict("report", null, values, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
            // indica que a transação foi um sucesso
            db.setTransactionSuccessful();
        } finally {
            // finaliza a transação se não houver sucesso, revertendo assim as alterações:
            db.endTransaction();
        }
        return res;
    }

    public Report[] listReports() {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        Cursor cursor = db.query(
                "report",
                new String[] { "evento", "reqtime", "info" },
                null, null,
                null, null, null
        );

        List<Report> results = new ArrayList<Report>();
        while (cursor.moveToNext()) {
            Report rp = new Report(
                    cursor.getString(0),
                    cursor.getLong(1),
                    new String(cursor.getBlob(2))
            );
            results.add(rp);
        }
        cursor.close();
        return results.toArray(new Report[results.size()]);
    }
}
