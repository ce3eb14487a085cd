/*
 * Converts java.sql.Time values to and from JSON strings in the 12-hour pattern "hh:mm:ss a" for
 * Gson, and FACTORY hands out an adapter only when the raw type is exactly java.sql.Time. Each
 * adapter owns one SimpleDateFormat and locks on itself around every parse and format, since that
 * class is not safe for concurrent use. A JSON null maps to a null Time in both directions.
 */
package app.json.sql;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class SqlTimeAdapter extends TypeAdapter<Time> {

    static final TypeAdapterFactory FACTORY =
            new TypeAdapterFactory() {
                @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
                @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
                    return typeToken.getRawType() == Time.class ? (TypeAdapter<T>) new SqlTimeAdapter() : null;
                }
            };
    /**
     * hh is the hour from 1 to 12 and a is the AM/PM marker, so 13:05:09 is written as "01:05:09
     * PM" under an English default locale; the marker text follows the default locale.
     */
    private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

    private SqlTimeAdapter() {
    }

    @Override public Time read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String s = in.nextString();
        try {
            synchronized (this) {
                // Only time fields appear in the pattern, so every other field of the parsed value
                // keeps the parser's default before the milliseconds are wrapped in a Time.
                java.util.Date date = format.parse(s);
                return new Time(date.getTime());
            }
        } catch (ParseException e) {
            throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Time; at path " + in.getPreviousPath(), e);
        }
    }

    @Override public void write(JsonWriter out, Time value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            String timeString;
            synchronized (this) {
                timeString = format.format(value);
            }
            out.value(timeString);
        }
    }
}
