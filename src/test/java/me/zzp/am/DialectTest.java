/*
 * Checks that insert and upsert emit SQL suited to the database. For each of the four engines the
 * dialect comes from the url, and for a DataSource it comes from the Product passed to connect. An
 * Aspect copies each statement's SQL into statements, and the assertions search that list for the
 * dialect's clause. The hook is unregistered after each test.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.postgresql.ds.PGSimpleDataSource;

import me.zzp.am.d.Dialect;
import me.zzp.am.ex.SqlExecuteException;

class DialectTest {

    /**
     * Filled only once watch() runs, so table setup is never searched.
     */
    private final List<String> statements = new ArrayList<>();

    private void watch() {
        Aspect.register((alias, sql, parameters, fn) -> {
            statements.add(sql);
            fn.run();
        });
    }

    @AfterEach
    void unwatch() {
        Aspect.register(null);
    }

    /**
     * Each row holds a database key, a fragment the repeated insert must produce and a fragment
     * the upsert must produce. For h2 these are a plain insert and a separate update statement.
     */
    @ParameterizedTest
    @CsvSource({
            "sqlite,   insert or ignore into,  insert or replace into",
            "h2,       insert into,            update saved set name = ?, age = ?",
            "postgres, do update set name = ?, do update set name = ?, age = ?",
            "mysql,    insert ignore into,     on duplicate key update name = ?, age = ?"
    })
    void savesThroughTheDialectOfItsUrl(String database, String insert, String upsert) {
        try (Ao ao = Databases.open(database)) {
            Databases.create(ao, database, "saved", "name varchar(20) unique, age int, at timestamp");
            watch();
            // The SqlValue is expected as literal SQL: only name and age become placeholders,
            // giving values (?, ?, current_timestamp). The returned row has the generated id and a
            // filled at, and the column the table lacks is dropped.
            Record saved = ao.insert("saved", Record.of("name", "a", "age", 1, "at", SqlValue.of("current_timestamp"), "unknown", 2));
            assertTrue(saved.getInt("id") > 0);
            assertEquals("a", saved.getStr("name"));
            assertNotNull(saved.get("at"));
            assertFalse(saved.containsKey("unknown"));
            assertTrue(statements.stream().anyMatch(sql -> sql.contains("values (?, ?, current_timestamp)")), statements::toString);

            // Inserting the same unique name again is expected to return the existing row with its
            // original id, not to fail.
            Record kept = ao.insert("saved", Record.of("name", "a", "age", 1));
            assertEquals(saved.getInt("id"), kept.getInt("id"));
            assertTrue(statements.stream().anyMatch(sql -> sql.contains(insert)), statements::toString);

            Record changed = ao.upsert("saved", Record.of("name", "a", "age", 5));
            assertEquals(5, changed.getInt("age"));
            // A count of 1 shows the upsert changed the row instead of adding one.
            assertEquals(1L, (long) ao.value(Long.class, "select count(*) from saved"));
            assertTrue(statements.stream().anyMatch(sql -> sql.contains(upsert)), statements::toString);
            // SqlValue.of("6") goes in as SQL text and reads back as the number 6.
            assertEquals(6, ao.upsert("saved", Record.of("name", "a", "age", SqlValue.of("6"))).getInt("age"));
            // A key appended with a null value is inserted as null without failing.
            assertEquals("b", ao.insert("saved", Record.of("name", "b").append("age", null)).getStr("name"));
        }
    }

    @Test
    void postgresArrays() {
        try (Ao ao = Databases.open("postgres")) {
            Databases.create(ao, "postgres", "tagged", "tags text[], ns int[]");
            // The table name carries the schema prefix public. A list of strings containing a
            // quote and a backslash, and an int[], are both expected back as Lists, the numbers as
            // Integers.
            Record saved = ao.insert("public.tagged", Record.of("tags", List.of("a", "b\"c", "d\\e"), "ns", new int[]{1, 2}));
            assertEquals(List.of("a", "b\"c", "d\\e"), saved.get("tags"));
            assertEquals(List.of(1, 2), saved.get("ns"));
        }
    }

    @Test
    void productPicksTheDialectOfADataSource() {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(Databases.url("postgres"));
        try (Am am = new Am()) {
            // One data source under two aliases with different products, so only the dialect
            // differs between them.
            am.connect(dataSource, Dialect.Product.PostgreSQL).as("pg");
            am.connect(dataSource, Dialect.Product.Standard).as("standard");
            Databases.create(am.getAo("pg"), "postgres", "sourced", "name varchar(20) unique, n int check (n > 0)");
            watch();
            am.insert("pg", "sourced", Record.of("name", "a"));
            // The PostgreSQL dialect targets the unique column name in on conflict and returns the
            // whole row with returning *.
            assertTrue(statements.get(0).endsWith("on conflict (name) do update set name = ? returning *"), statements::toString);
            statements.clear();
            assertEquals("b", am.insert("standard", "sourced", Record.of("name", "b")).getStr("name"));
            // The Standard product emits a plain insert with just the given column.
            assertEquals("insert into sourced (name) values (?)", statements.get(0));
            // The check n > 0 rejects -1, and the database error surfaces as SqlExecuteException.
            assertThrows(SqlExecuteException.class, () -> am.insert("standard", "sourced", Record.of("n", -1)));
        }
    }

}
