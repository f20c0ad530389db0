/*
 * Saves a record in SQLite by running the insert on its own, then selecting the row back by the
 * written values. The select adds a last_insert_rowid() condition for each auto-increment column
 * the record leaves out. Replace chooses SQLite's "or replace" conflict clause, which removes the
 * clashing row before inserting; otherwise "or ignore" skips the insert.
 */
package me.zzp.am.d;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import me.zzp.am.Ao;
import me.zzp.am.Column;
import me.zzp.am.Record;
import me.zzp.am.SqlValue;
import me.zzp.am.TableMetaData;

public class SQLiteDialect extends Dialect {

    @Override
    public boolean accept(String url) {
        return url.startsWith(Product.SQLite.getPrefix());
    }

    @Override
    public boolean supportsReplication() {
        return false;
    }

    @Override
    public Record save(Ao ao, TableMetaData tmd, Record record, boolean replace) {
        StringBuilder sql = new StringBuilder();

        Collection<Object> values = record.values();
        Set<String> keySet = record.keySet();

        sql.append("insert or ").append(replace ? "replace" : "ignore")
                .append(" into ").append(tmd.getLabel())
                .append(" (").append(String.join(", ", keySet)).append(") values (")
                .append(Dialect.joinInsertValues(values)).append(")");

        // Holds the non-SqlValue values in record order, nulls included, one for each ? mark of
        // the insert.
        Object[] params = values.stream()
                .filter(o -> !(o instanceof SqlValue))
                .toArray();
        // Run as its own statement, unlike the MySQL dialect's single combined string.
        ao.execute(sql.toString(), params);

        // 第二段 SQL
        sql.delete(0, sql.length());
        // The where clause binds the same non-SqlValue values in the same order as the insert, less
        // the nulls it matches with "is null", so params is reused without them.
        sql.append("select * from ").append(tmd.getLabel())
                .append(" where ").append(Dialect.joinConditionValues(record));

        // E.g. an auto-increment id absent from the record adds "and id = last_insert_rowid()".
        String moreConditions = tmd.getColumns().stream()
                .filter(Column::isAutoIncrement).map(Column::getName)
                .filter(k -> !record.containsKey(k))
                .map(k -> k.concat(" = last_insert_rowid()"))
                .collect(Collectors.joining(" and "));
        if (!moreConditions.isEmpty()) {
            sql.append(" and ").append(moreConditions);
        }

        sql.append(" limit 1");
        // Dropping nulls from params leaves exactly the values for the where clause's ? marks.
        return ao.one(sql.toString(), Arrays.stream(params).filter(Objects::nonNull).toArray());
    }
}
