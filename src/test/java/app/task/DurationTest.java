/*
 * Checks that formatDuration reads nanoseconds, rounds halves away from zero (1.5 ms to 2 and -1.5
 * ms to -2), and pads number and unit to fixed widths.
 */
package app.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationTest {

    @Test
    public void formatsRoundedToUnitAndPadded() {
        assertEquals("  2 ms", TaskLoggerKtKt.formatDuration(1_500_000));
        assertEquals("  1 µs", TaskLoggerKtKt.formatDuration(999));
        assertEquals("  3 s ", TaskLoggerKtKt.formatDuration(2_500_000_000L));
        assertEquals(" -2 ms", TaskLoggerKtKt.formatDuration(-1_500_000));
    }
}
