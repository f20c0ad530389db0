/*
 * Covers query templating and SQL rewriting. Unquoted %s markers are filled with fragments, quoted
 * '%s' text is left alone, and the remaining arguments bind to ? markers. MySQL's "during"
 * shorthand is rewritten into a between range, and the read-only check accepts only plain selects.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TemplateTest {

    @Test
    void fillsFragmentsLeavesQuotesAndBindsTheRest() {
        try (Ao ao = Databases.open("sqlite")) {
            Databases.create(ao, "sqlite", "items", "name varchar(20)");
            // "items" fills the first %s, and "a" and "b" bind to the two ? markers. The quoted
            // '%s' is stored literally, giving three rows.
            assertEquals(3, ao.execute("insert into %s (name) values (?), (?), ('%s')", "items", "a", "b"));
            // The list becomes the comma-joined id list "1, 2, 3". The quoted '%s' excludes the
            // literal row, and "b" binds to ?, leaving only "a".
            assertEquals(List.of("a"), ao.values("select name from %s where id in (%s) and name <> '%s' and name <> ? order by id",
                    "items", List.of(1, 2, 3), "b"));
            // An int array fills %s like a list, selecting row 3, whose name is the literal "%s".
            assertEquals("%s", ao.value("select name from items where id = %s", new int[]{3}));
            assertEquals(2, ao.execute("delete from items where name in (%s)", List.of("a", "b")));
        }
    }

    @Test
    void duringBecomesAnInterval() {
        try (Ao ao = Ao.open(Databases.url("mysql"), "root", "")) {
            Databases.create(ao, "mysql", "events", "at datetime");
            ao.execute("insert into events (at) values (now() - interval 1 day), (now() - interval 3 day), ('2020-01-01 12:00:00')");
            // Only the row from one day ago falls inside the last two days; the 3-day-old and 2020
            // rows do not.
            assertEquals(1L, (long) ao.value(Long.class, "select count(*) from events where at during 2 day"));
            // The range is 2020-01-01 00:00 to 2020-01-02, catching only the noon row.
            assertEquals(1L, (long) ao.value(Long.class, "select count(*) from events where at during 1 day before '2020-01-02'"));
        }
        // "during X before Y" becomes "between Y - interval X and Y".
        assertEquals("select * from t where at between '2020-01-02' - interval '1 day' and '2020-01-02'",
                Am.extension("select * from t where at during '1 day' before '2020-01-02'"));
    }

    @Test
    void readonlyOnlyForSelects() {
        // The semicolon inside the quoted string is not treated as a statement separator, so both
        // statements count as selects.
        assertTrue(Am.isReadonly("select 1; select a from t where b = 'x; delete from t'"));
        // "select ... into" writes a variable, so it is not read-only.
        assertFalse(Am.isReadonly("select 1 into @x"));
        assertFalse(Am.isReadonly("select 1; update t set a = 1"));
    }

}
