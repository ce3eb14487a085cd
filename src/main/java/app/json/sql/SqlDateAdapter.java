package app.json.sql;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.serial.e_2;
import app.serial.r_2;
import app.serial.v_2;
import app.serial.w_2;

/**
 * Reads and writes java.sql.Date as text in the pattern "MMM d, yyyy".
 */
final class SqlDateAdapter extends v_2<Date> {

    static final w_2 FACTORY =
            new w_2() {
                @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
                @Override public <T> v_2<T> a(e_2 gson, v4.a_2<T> typeToken) {
                    // Only an exact class match gets this adapter; subclasses and other types get
                    // null.
                    return typeToken.c() == Date.class ? (v_2<T>) new SqlDateAdapter() : null;
                }
            };
    /**
     * SimpleDateFormat is not thread-safe and uses the default locale and time zone, so month
     * names depend on the device.
     */
    private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

    private SqlDateAdapter() {
    }

    @Override public Date b(w4.a_2 in) {
        if (in.a0() == w4.b_2.NULL) {
            in.R();
            return null;
        }
        String s = in.W();
        try {
            // One format instance is shared, so both parsing and formatting lock on this.
            synchronized (this) {
                return new Date(format.parse(s).getTime());
            }
        } catch (ParseException e) {
            // A ParseException is rethrown as r_2 carrying the input text and the reader's path.
            throw new r_2("Failed parsing '" + s + "' as SQL Date; at path " + in.s(), e);
        }
    }

    @Override public void d(w4.c_2 out, Date value) {
        if (value == null) {
            out.D();
        } else {
            String dateString;
            synchronized (this) {
                dateString = format.format(value);
            }
            out.d0(dateString);
        }
    }
}
