/*
 * Saves a record as one MySQL string holding two statements: an insert, then a select that reads
 * the row back. Parameters are gathered in the order their marks appear: insert values, update
 * values when replacing, then non-null where values.
 */
package me.zzp.am.d;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import me.zzp.am.Ao;
import me.zzp.am.Column;
import me.zzp.am.Record;
import me.zzp.am.SqlValue;
import me.zzp.am.TableMetaData;

public class MySQLDialect extends Dialect {

    @Override
    public boolean accept(String url) {
        return url.startsWith(Product.MySQL.getPrefix());
    }

    @Override
    public boolean supportsReplication() {
        return true;
    }

    @Override
    public Record save(Ao ao, TableMetaData tmd, Record record, boolean replace) {
        // Copied so the removeIf below changes only this list and not the record.
        Collection<Object> values = new LinkedList<>(record.values());
        List<Object> params = values.stream()
                .filter(o -> !(o instanceof SqlValue))
                .collect(Collectors.toCollection(LinkedList::new));

        // Replace uses a plain insert plus "on duplicate key update". Otherwise "insert ignore"
        // keeps any existing row untouched.
        StringBuilder sql = new StringBuilder(replace ? "insert into " : "insert ignore into ");

        Set<String> keySet = record.keySet();
        sql.append(tmd.getLabel())
                .append(" (").append(String.join(", ", keySet)).append(") values (")
                .append(Dialect.joinInsertValues(values)).append(")");

        // After this, values holds only the bound values in record order, matching the marks of
        // the update and where clauses.
        values.removeIf(o -> o instanceof SqlValue);
        if (replace) {
            sql.append(" on duplicate key update ")
                    .append(Dialect.joinUpdateValues(record));
            params.addAll(values);
        }

        // 第二段sql：
        sql.append("; select * from ").append(tmd.getLabel())
                .append(" where ").append(Dialect.joinConditionValues(record));
        // Nulls are skipped because the where clause matches them with "is null", e.g. {a=1,
        // c=null} binds only 1.
        values.stream().filter(Objects::nonNull).forEach(params::add);

        // 有数据库自己生成并且没有主键没有赋值的自增 id 的，在没有更多条件的时候，只能通过 last_insert_id() 来获取
        String moreConditions = tmd.getColumns().stream()
                .filter(Column::isAutoIncrement).map(Column::getName)
                .filter(k -> !record.containsKey(k))
                .map(k -> k.concat(" = last_insert_id()"))
                .collect(Collectors.joining(" and "));
        // E.g. an auto-increment id absent from the record adds "and id = last_insert_id()".
        if (!moreConditions.isEmpty()) {
            sql.append(" and ").append(moreConditions);
        }

        // Keeps the read-back to one row when several rows match the written values.
        sql.append(" limit 1");
        return ao.one(sql.toString(), params.toArray());
    }
}
