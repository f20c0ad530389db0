/*
 * Checks the PostgreSQL metadata views of Ao against a fresh parent/child pair of tables:
 * catalogs, schemas, tables, columns, indexes, keys, foreign-key references and the combined
 * TableMetaData. Because metadata is cached, the test calls cleanCaches after DDL whenever it
 * needs the new shape seen. The insert steps show the cache at work: a column added later stays
 * invisible until the cache is cleared.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MetaDataTest {

    /**
     * Projects each element to a name and sorts the result, so assertions on index or table names
     * do not depend on the order the driver returns them in.
     */
    private static <E> List<String> names(List<E> list, Function<E, String> name) {
        return list.stream().map(name).sorted().collect(Collectors.toList());
    }

    @Test
    void describesPostgres() {
        Properties properties = new Properties();
        properties.put("user", "postgres");
        // The user is removed from the URL and passed through the Properties instead, so this
        // checks that connection properties reach the driver.
        try (Ao ao = Ao.open(Databases.url("postgres").replace("?user=postgres", ""), properties)) {
            ao.execute("drop table if exists child; drop table if exists parent");
            ao.execute("create table parent (id serial primary key, code varchar(10) unique, remark text)");
            ao.execute("create table child (id serial primary key, parent_id int references parent (id))");
            // Clears metadata cached before the tables were recreated, so the listings below
            // reflect the DDL just run.
            ao.cleanCaches();

            assertEquals("test", ao.getCatalog());
            assertEquals("public", ao.getSchema());
            assertTrue(ao.listCatalogs().contains("test"));
            assertTrue(names(ao.listSchemas(), Schema::getName).contains("public"));
            // The schema is passed as "PUBLIC" yet matches the lower-case public schema, so schema
            // lookup is expected to ignore case.
            assertTrue(names(ao.listTables(null, "PUBLIC"), Table::getName).containsAll(List.of("child", "parent")));

            List<Column> columns = ao.listColumns(null, "public", "parent");
            assertEquals(List.of("id", "code", "remark"), columns.stream().map(Column::getName).collect(Collectors.toList()));
            assertTrue(columns.get(0).isAutoIncrement());
            assertFalse(columns.get(1).isAutoIncrement());
            assertEquals("varchar", columns.get(1).getType());

            List<Index> indexes = ao.listIndexes(null, "public", "parent");
            // Sorted by name: the unique index on code comes before the primary key.
            assertEquals(List.of("parent_code_key", "parent_pkey"), names(indexes, Index::getName));
            assertTrue(indexes.stream().filter(Index::isPrimary).allMatch(index -> index.getName().equals("parent_pkey")));
            assertTrue(indexes.stream().allMatch(index -> index.isUnique() && index.isAscending()));
            // Two unique keys: the primary key on id and the unique constraint on code.
            assertEquals(2, ao.listUniqueKeys(null, "public", "parent").size());
            assertEquals("id", ao.listPrimaryKeys(null, "public", "parent").get(0).getColumn().getName());
            ao.execute("create index parent_remark on parent using hash (remark)");
            assertTrue(names(ao.listIndexes(null, "public", "parent"), Index::getName).contains("parent_remark"));

            List<Reference> references = ao.listReferences(null, "public", "parent");
            assertEquals(1, references.size());
            assertEquals("parent_id", references.get(0).getFk().getName());
            assertEquals("child", references.get(0).getFk().getTable());
            assertEquals("id", references.get(0).getPk().getName());

            TableMetaData meta = ao.getTableMetaData(null, "public", "parent");
            assertEquals("public.parent", meta.getLabel());
            // The column list is given in mixed case, and the unique index on code is found
            // because code is among the listed columns.
            assertEquals("parent_code_key", meta.findUniqueIndex(List.of("CODE", "remark")).get(0).getName());
            // No unique index covers remark alone, so the lookup yields null rather than an empty
            // list.
            assertNull(meta.findUniqueIndex(List.of("remark")));

            ao.execute("alter table parent add column note text");
            // The record returned by insert is built from the cached column list, so the new note
            // column is missing until the cache is cleared.
            assertNull(ao.insert("public.parent", Record.of("code", "a", "note", "n")).get("note"));
            ao.cleanCaches();
            assertEquals("n", ao.insert("public.parent", Record.of("code", "b", "note", "n")).get("note"));

            ao.execute("create schema if not exists am_other; drop table if exists am_other.parent; create table am_other.parent (id int primary key)");
            // With a null schema the lookup spans every schema, so parent_pkey is returned once
            // from public and once from am_other.
            assertEquals(List.of("parent_pkey", "parent_pkey"), names(ao.listPrimaryKeys(null, null, "parent"), Index::getName));
        }
    }

}
