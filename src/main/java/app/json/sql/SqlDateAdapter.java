/*
 * Converts java.sql.Date values to and from JSON strings with the pattern "MMM d, yyyy" for Gson,
 * and FACTORY hands out a fresh adapter for each matching type. Each adapter owns one
 * SimpleDateFormat and locks on itself around every parse and format, because SimpleDateFormat
 * keeps mutable state between calls. Parsing and formatting use the default locale and time zone,
 * so the month names written must be readable under the same defaults.
 */
package app.json.sql;

import java.sql.Date;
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

final class SqlDateAdapter extends TypeAdapter<Date> {

    static final TypeAdapterFactory FACTORY =
            new TypeAdapterFactory() {
                @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
                @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
                    // Matches the raw type exactly, so java.util.Date and subclasses of
                    // java.sql.Date get null and Gson moves on to its other factories.
                    return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateAdapter() : null;
                }
            };
    private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

    private SqlDateAdapter() {
    }

    @Override public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String s = in.nextString();
        try {
            synchronized (this) {
                // DateFormat.parse may stop before the end of the text, so trailing characters
                // after a valid date are ignored rather than rejected.
                return new Date(format.parse(s).getTime());
            }
        } catch (ParseException e) {
            // A ParseException is rethrown as JsonSyntaxException carrying the input text and the
            // path of the value just read.
            throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date; at path " + in.getPreviousPath(), e);
        }
    }

    @Override public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            String dateString;
            synchronized (this) {
                dateString = format.format(value);
            }
            out.value(dateString);
        }
    }
}
