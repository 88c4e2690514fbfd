package app.connection;

import java.util.Arrays;

/**
 * One camera's recordings and events of one day, filled hour by hour from per-minute flags and
 * read as [from, to] millisecond-of-day pairs.
 */
public class DayRecord {

    private final boolean[] records = new boolean[24 * 60];
    private final boolean[] events = new boolean[24 * 60];

    /** Copies the hour's 60 per-minute flags (nonzero = present); the buffers may be reused. */
    public void setHour(int hour, char[] rets, char[] evts) {
        for (int minute = 0; minute < 60; minute++) {
            records[hour * 60 + minute] = rets[minute] != 0;
            events[hour * 60 + minute] = evts[minute] != 0;
        }
    }

    public long[] getRecords() {
        return toRanges(records);
    }

    public long[] getEvents() {
        return toRanges(events);
    }

    /** Each run of set minutes becomes a from, to pair; for example minutes 1-2 give 60000, 180000. */
    private static long[] toRanges(boolean[] minutes) {
        long[] ranges = new long[minutes.length + 1];
        int count = 0;
        for (int i = 0; i < minutes.length; i++) {
            if (minutes[i] && (i == 0 || !minutes[i - 1])) {
                ranges[count++] = i * 60000L;
            }
            if (minutes[i] && (i == minutes.length - 1 || !minutes[i + 1])) {
                ranges[count++] = (i + 1) * 60000L;
            }
        }
        return Arrays.copyOf(ranges, count);
    }
}
