package app.json.sql;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.Date;
import java.sql.Time;
import java.util.Locale;

import org.junit.Test;

public class SqlAdaptersTest {

    @Test
    public void sqlDateAndTimeRoundTrip() {
        Locale.setDefault(Locale.US);
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(SqlDateAdapter.FACTORY).registerTypeAdapterFactory(SqlTimeAdapter.FACTORY).create();
        Date date = Date.valueOf("2024-01-02");
        assertEquals("\"Jan 2, 2024\"", gson.toJson(date));
        assertEquals(date, gson.fromJson("\"Jan 2, 2024\"", Date.class));
        Time time = Time.valueOf("13:05:09");
        assertEquals("\"01:05:09 PM\"", gson.toJson(time));
        assertEquals(time.toString(), gson.fromJson("\"01:05:09 PM\"", Time.class).toString());
        assertEquals(null, gson.fromJson("null", Date.class));
    }
}
