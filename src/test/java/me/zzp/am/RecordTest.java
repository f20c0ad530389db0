/*
 * Specifies Record as a case-insensitive, insertion-ordered map whose keys also ignore a trailing
 * colon. The first test covers key handling and the conditional put helpers, the second covers
 * typed getters that coerce values or fall back to defaults, and the third covers projections. The
 * last test's final size check shows that projections return new records and leave the source
 * unchanged.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import me.zzp.am.ex.MissingRequiredException;

class RecordTest {

    @Test
    void keysIgnoreCaseAndTrailingColonInColumnOrder() {
        // A null value in of is not stored, so skipped is absent afterwards.
        Record record = Record.of("Name", "ann", "id", 1, "skipped", null);
        // "NAME:" matches the existing Name key; the value is replaced but the original key
        // spelling is kept.
        record.put("NAME:", "bob");
        assertEquals("bob", record.get("name"));
        assertTrue(record.containsKey("ID:"));
        assertFalse(record.containsKey("skipped"));
        assertEquals(List.of("Name", "id"), List.copyOf(record.keySet()));
        // appendIfAbsent leaves id at 1, while setIfAbsent fills skipped with 3, placing it after
        // id.
        record.append("skipped", null).appendIfAbsent("id", 2).setIfAbsent("skipped", 3);
        assertEquals(List.of("Name", "id", "skipped"), List.copyOf(record.keySet()));
        assertEquals(1, record.get("Id"));
        assertEquals(3, record.get("skipped"));
        record.remove("NAME");
        assertEquals(List.of("id", "skipped"), List.copyOf(record.keySet()));
        // of takes key/value pairs, so an odd argument count is rejected.
        assertThrows(IllegalArgumentException.class, () -> Record.of("odd"));
    }

    @Test
    void typedGettersCoerceOrDefault() {
        Record record = Record.of("n", "42", "d", 2.9, "flag", "TRUE", "one", 1, "arr", new String[]{"a"}, "ints", new int[]{1});
        assertEquals(42, record.getInt("n"));
        // A double is truncated: 2.9 gives 2.
        assertEquals(2, record.getInt("d"));
        assertEquals(7, record.getInt("missing", 7));
        assertTrue(record.getBool("flag"));
        assertTrue(record.getBool("one"));
        assertFalse(record.getBool("missing"));
        assertEquals("2.9", record.getStr("d"));
        // A missing key yields an empty string from getStr, not null.
        assertEquals("", record.getStr("missing"));
        // getChar returns the first character of the stored text: "42" gives '4'.
        assertEquals('4', record.getChar("n"));
        assertEquals(List.of("a"), record.get("arr"));
        assertEquals(List.of(1), record.get("ints"));
        assertThrows(NumberFormatException.class, () -> Record.of("n", "x").getInt("n"));
    }

    @Test
    void projections() {
        Record record = Record.of("id", 1, "name", "ann", "age", 30);
        assertEquals(Record.of("id", 1, "name", "ann"), record.required("ID", "name"));
        // The message names only the first missing key, mail, even though phone is missing as
        // well.
        MissingRequiredException missing = assertThrows(MissingRequiredException.class, () -> record.required("id", "mail", "phone"));
        assertEquals("mail is required", missing.getMessage());
        // includes also lists requested keys that are absent.
        assertEquals(Record.of("id", 1).append("mail", null), record.includes("id", "mail"));
        assertEquals(Record.of("age", 30), record.excludes("ID", "name"));
        assertEquals(List.of("key", "name", "age"), List.copyOf(record.rename(Map.of("id", "key")).keySet()));
        assertEquals(Record.of("id", 1, "age", 30), record.filter(value -> value instanceof Integer));
        // The result holds the entries for which the predicate is false; only name survives.
        assertEquals(Record.of("name", "ann"), record.remove((name, value) -> !name.equals("name")));
        assertEquals(Record.of("id", "1", "name", "ann", "age", "30"), record.map(value -> String.valueOf(value)));
        assertEquals(3, record.size());
        // optional supplies a default value for a key the record lacks.
        assertEquals(5, record.optional("mail", 5).get("mail"));
    }

}
