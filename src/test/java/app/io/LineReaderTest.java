/*
 * Checks LineReader's line splitting across buffer refills, its handling of the end of input, and
 * the arguments its constructors refuse.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LineReaderTest {

    @Test
    public void readsCrLfLinesAndEndsOnPartialLine() throws Exception {
        byte[] text = "first\r\nsecond line\r\nthird\nrest".getBytes(StandardCharsets.US_ASCII);
        // A capacity of 4 is shorter than "second line", so lines span several fills of the
        // buffer.
        LineReader reader = new LineReader(new ByteArrayInputStream(text), 4, StandardCharsets.US_ASCII);
        assertEquals("first", reader.readLine());
        assertEquals("second line", reader.readLine());
        // A bare \n ends a line just as \r\n does.
        assertEquals("third", reader.readLine());
        try {
            // "rest" has no terminator, so it is never returned: the read throws EOFException and
            // the reader reports that it reached the end.
            reader.readLine();
            fail();
        } catch (EOFException expected) {
            assertTrue(reader.hasReachedEnd());
        }
    }

    @Test
    public void rejectsZeroCapacityAndOtherCharsets() {
        try {
            new LineReader(new ByteArrayInputStream(new byte[0]), 0, StandardCharsets.US_ASCII);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("capacity <= 0", expected.getMessage());
        }
        try {
            // The constructor without a capacity refuses UTF-8 with this message.
            new LineReader(new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Unsupported encoding", expected.getMessage());
        }
    }
}
