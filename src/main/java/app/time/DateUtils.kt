package app.time

import java.util.Date

object DateUtils {

    /** Seconds since the epoch. */
    fun toTimestamp(date: Date): Long = date.time / 1000
}
