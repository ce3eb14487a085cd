/*
 * Checks the Gson adapters for java.sql.Date and java.sql.Time. It covers their US-locale text, a
 * round trip of each, JSON null, and that a bad value inside an object is reported with its JSON
 * path.
 */
package app.json.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.sql.Date;
import java.sql.Time;
import java.util.Locale;

import org.junit.Test;

public class SqlAdaptersTest {

    /**
     * Arrays inside an object give a failing value an indexed path.
     */
    static class Month {
        Date[] days;
        Time[] hours;
    }

    @Test
    public void sqlDateAndTimeRoundTrip() {
        // Set first because the formats depend on the locale, as "Jan" and "PM" show.
        Locale.setDefault(Locale.US);
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(SqlDateAdapter.FACTORY).registerTypeAdapterFactory(SqlTimeAdapter.FACTORY).create();
        Date date = Date.valueOf("2024-01-02");
        assertEquals("\"Jan 2, 2024\"", gson.toJson(date));
        assertEquals(date, gson.fromJson("\"Jan 2, 2024\"", Date.class));
        Time time = Time.valueOf("13:05:09");
        assertEquals("\"01:05:09 PM\"", gson.toJson(time));
        assertEquals(time.toString(), gson.fromJson("\"01:05:09 PM\"", Time.class).toString());
        // JSON null reads as a null Date.
        assertEquals(null, gson.fromJson("null", Date.class));
    }

    @Test
    public void malformedValueIsReportedAtItsOwnPath() {
        Locale.setDefault(Locale.US);
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(SqlDateAdapter.FACTORY).registerTypeAdapterFactory(SqlTimeAdapter.FACTORY).create();
        JsonSyntaxException date = assertThrows(JsonSyntaxException.class,
                () -> gson.fromJson("{\"days\": [\"Jan 2, 2024\", \"2 jan\", \"Jan 3, 2024\"]}", Month.class));
        // The second element fails, so the path ends in [1], although a valid element follows it.
        assertEquals("Failed parsing '2 jan' as SQL Date; at path $.days[1]", date.getMessage());
        JsonSyntaxException time = assertThrows(JsonSyntaxException.class,
                () -> gson.fromJson("{\"hours\": [\"25h\"]}", Month.class));
        assertEquals("Failed parsing '25h' as SQL Time; at path $.hours[0]", time.getMessage());
    }
}
