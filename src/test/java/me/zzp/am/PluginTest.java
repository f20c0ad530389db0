/*
 * Registers a global Plugin and checks how column labels are rewritten when a row is read. A label
 * that starts with a plugin prefix plus an underscore loses that prefix, and its value goes
 * through the plugin's wrap when accept allows it. The timestamp_ columns rely on a separate,
 * already-registered plugin that turns timestamps into epoch milliseconds.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class PluginTest {

    @Test
    void prefixedColumnsAreWrapped() {
        // The registration is global and stays in effect for every later test that reads rows.
        Plugins.register(new Plugin() {
            @Override
            public String prefix() {
                return "Upper";
            }

            @Override
            public boolean accept(Object parameter) {
                return parameter instanceof String;
            }

            @Override
            public Object wrap(Object parameter) {
                return parameter.toString().toUpperCase();
            }
        });
        try (Ao ao = Databases.open("h2")) {
            Record record = ao.one("select timestamp '2020-01-01 00:00:00' as timestamp_created_at, 'ann' as upper_user_name,"
                    + " 'x' as timestamp_note, 'y' as other_note, 'z' as upper_timestamp_name");
            assertEquals(Timestamp.valueOf("2020-01-01 00:00:00").getTime(), record.get("created_at"));
            assertEquals("ANN", record.get("user_name"));
            // The prefix is kept here, so a value the timestamp plugin does not accept keeps its
            // full label.
            assertEquals("x", record.get("timestamp_note"));
            assertEquals("y", record.get("other_note"));
            // Only the outer Upper_ prefix is stripped: the value "z" becomes "Z" under the label
            // timestamp_name.
            assertEquals("Z", record.get("timestamp_name"));
            // Five columns map to five distinct keys, so no rename collides with another.
            assertEquals(5, record.size());
        }
    }

}
