/*
 * Exercises the read helpers of Ao against SQLite, from full row lists down to single values, maps
 * and per-table groups. It also checks that Am aliases route each call to its own database. The
 * rows from the first test make the expected ids predictable: 1 and 2 for users, 1 to 3 for
 * orders.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class QueryTest {

    @Test
    void readsRowsInEveryShape() {
        try (Ao ao = Databases.open("sqlite")) {
            // The queries below rely on create giving each table an id column numbered from 1.
            Databases.create(ao, "sqlite", "users", "name varchar(20)");
            Databases.create(ao, "sqlite", "orders", "user_id int, item varchar(20)");
            ao.execute("insert into users (name) values ('ann'), ('bob')");
            ao.execute("insert into orders (user_id, item) values (1, 'pen'), (1, 'ink'), (2, 'cup')");

            List<Record> all = ao.all("select * from users order by id");
            assertEquals(List.of("ann", "bob"), List.of(all.get(0).getStr("name"), all.get(1).getStr("name")));
            // Record keys ignore case, so NAME finds the name column.
            assertEquals("bob", ao.one("select name from users where id = ?", 2).get("NAME"));
            assertNull(ao.one("select * from users where id = ?", 9));
            // value takes the first column of the first row; the extra id column and the later
            // rows are ignored.
            assertEquals("ann", ao.value("select name, id from users order by id"));
            // min(id) is 1, converted to the requested String type.
            assertEquals("1", ao.value(String.class, "select min(id) from users"));
            assertEquals(Optional.empty(), ao.optional("select name from users where id = 9"));
            assertEquals(Optional.of(2L), ao.optional(Long.class, "select count(*) from users"));
            // values lists the first column of every row: ids 1 + 2 = 3.
            assertEquals(3L, ao.values(Long.class, "select id from users").stream().mapToLong(Long::longValue).sum());
            // hash maps the first column of each row to the second.
            assertEquals(Map.of(1, "ann", 2, "bob"), ao.hash("select id, name from users"));
            // hashList gathers the second column into a list under each first-column key, keeping
            // row order: ann gets pen then ink.
            assertEquals(Map.of("ann", List.of("pen", "ink"), "bob", List.of("cup")),
                    ao.hashList("select u.name, o.item from users u join orders o on o.user_id = u.id order by o.id"));

            // Each joined row is split into one Record per source table, keyed by table name; the
            // ORDERS lookup shows that key ignores case.
            List<Map<String, Record>> groups = ao.group("select * from users u join orders o on o.user_id = u.id order by o.id");
            assertEquals(3, groups.size());
            assertEquals(Record.of("id", 1, "name", "ann"), groups.get(0).get("users"));
            assertEquals(Record.of("id", 1, "user_id", 1, "item", "pen"), groups.get(0).get("ORDERS"));
        }
    }

    @Test
    void aliasesAnswerFromTheirOwnDatabase() {
        try (Am am = new Am()) {
            am.connect(Databases.url("sqlite")).as("file").asDefault();
            am.connect(Databases.url("h2")).as("memory");
            am.execute("file", "create table origin (name varchar(10))");
            am.execute(null, "insert into origin values ('file')");
            Ao memory = am.getAo("memory");
            memory.execute("drop table if exists origin");
            memory.execute("create table origin (name varchar(10))");
            memory.execute("insert into origin values ('memory')");
            // Both databases hold a table named origin, so distinct answers prove each alias
            // reaches its own connection.
            assertEquals("file", am.value("file", "select name from origin"));
            assertEquals("memory", memory.value("select name from origin"));
            assertEquals(1, am.getAo("file").all("select * from origin").size());
        }
    }

}
