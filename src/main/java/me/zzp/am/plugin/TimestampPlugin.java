package me.zzp.am.plugin;

import java.util.Date;

import me.zzp.am.Plugin;

/**
 * Converts a {@link Date} or a {@link Number} to a {@code long} timestamp.
 */
public class TimestampPlugin implements Plugin {
    @Override
    public String prefix() {
        return "timestamp";
    }

    @Override
    public boolean accept(Object o) {
        return o instanceof Date || o instanceof Number;
    }

    @Override
    public Object wrap(Object o) {
        // Call only after accept(): dates give epoch millis, and numbers truncate (1.9 becomes 1).
        return o instanceof Date ? ((Date) o).getTime() : ((Number) o).longValue();
    }
}
