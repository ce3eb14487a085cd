package app.json.sql;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.serial.e_2;
import app.serial.r_2;
import app.serial.v_2;
import app.serial.w_2;

/**
 * Reads and writes java.sql.Time as 12-hour text with seconds and an AM/PM marker.
 */
final class SqlTimeAdapter extends v_2<Time> {

    static final w_2 FACTORY =
            new w_2() {
                @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
                @Override public <T> v_2<T> a(e_2 gson, v4.a_2<T> typeToken) {
                    return typeToken.c() == Time.class ? (v_2<T>) new SqlTimeAdapter() : null;
                }
            };
    /**
     * "hh" runs 01 to 12, so the "a" marker is what separates morning from evening, e.g. 13:05:09
     * is written as 01:05:09 PM; the marker text follows the default locale.
     */
    private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

    private SqlTimeAdapter() {
    }

    @Override public Time b(w4.a_2 in) {
        if (in.a0() == w4.b_2.NULL) {
            in.R();
            return null;
        }
        String s = in.W();
        try {
            // One format instance is shared, so parse and format both lock on this.
            synchronized (this) {
                // The parsed value holds only a time of day on the epoch day, and Time keeps those
                // millis unchanged.
                java.util.Date date = format.parse(s);
                return new Time(date.getTime());
            }
        } catch (ParseException e) {
            throw new r_2("Failed parsing '" + s + "' as SQL Time; at path " + in.s(), e);
        }
    }

    @Override public void d(w4.c_2 out, Time value) {
        if (value == null) {
            out.D();
        } else {
            String timeString;
            synchronized (this) {
                timeString = format.format(value);
            }
            out.d0(timeString);
        }
    }
}
