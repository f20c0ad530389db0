package me.zzp.am.d;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import me.zzp.am.Ao;
import me.zzp.am.Column;
import me.zzp.am.Index;
import me.zzp.am.Record;
import me.zzp.am.SqlValue;
import me.zzp.am.TableMetaData;

import org.postgresql.util.PGobject;

public class PostgreSQLDialect extends Dialect {

    @Override
    public boolean accept(String url) {
        return url.startsWith(Product.PostgreSQL.getPrefix())
                || url.startsWith("jdbc:pgsql:");
    }

    @Override
    public boolean supportsReplication() {
        return true;
    }

    private String toText(Object array) {
        return toText(IntStream.range(0, Array.getLength(array)).mapToObj(i -> Array.get(array, i)).collect(Collectors.toList()));
    }

    /**
     * Renders a PostgreSQL array literal: each item is quoted, inner quotes and backslashes are
     * backslash-escaped, and nested collections and arrays are rendered recursively. E.g. [a, b"c] gives
     * {"a","b\"c"}. A null item becomes the quoted text "null".
     */
    private String toText(Collection<Object> objects) {
        StringJoiner joiner = new StringJoiner(",");
        objects.forEach(o -> {
            if (o == null) o = "null";
            if (o instanceof Collection) o = toText((Collection) o);
            if (o.getClass().isArray()) o = toText(o);
            joiner.add(String.format("\"%s\"", o.toString().replaceAll("[\"\\\\]", "\\\\$0")));
        });
        return "{" + joiner.toString() + "}";
    }

    @Override
    public Record save(Ao ao, TableMetaData tmd, Record record, boolean replace) {
        List<Object> convertedParams = new LinkedList<>();
        Record convertedRecord = Record.of(record);

        // Each string, including array text built above, is sent as a PGobject typed with the
        // column's type, so the server reads it as that type rather than as text. If setValue
        // fails, the plain string is sent. convertedRecord keeps the converted value for the
        // conflict parameters.
        record.forEach((key, value) -> {
            String typeName = tmd.getColumnType(key);
            if (value != null) {
                if (value instanceof Collection)
                    value = toText((Collection) value);
                else if (value.getClass().isArray()) {
                    value = toText(value);
                }
            }
            convertedRecord.put(key, value);
            if (value instanceof String) {
                PGobject pgo = new PGobject();
                pgo.setType(typeName);
                try {
                    pgo.setValue((String) value);
                    convertedParams.add(pgo);
                    convertedRecord.put(key, pgo);
                } catch (SQLException e) {
                    convertedParams.add(value);
                }
            } else {
                convertedParams.add(value);
            }
        });

        StringBuilder sql = new StringBuilder();

        Set<String> keySet = record.keySet();
        Collection<Object> values = record.values();
        sql.append("insert into ").append(tmd.getLabel())
                .append(" (").append(String.join(", ", keySet)).append(") values (")
                .append(Dialect.joinInsertValues(values)).append(")");

        // convertedParams follows record order, so dropping SqlValue items lines it up with the ?
        // marks from joinInsertValues.
        List<Object> params = convertedParams.stream()
                .filter(o -> !(o instanceof SqlValue))
                .collect(Collectors.toCollection(LinkedList::new));

        // Without a unique index over the keys there is no conflict clause, and a duplicate makes
        // the insert fail.
        List<Index> indices = tmd.findUniqueIndex(keySet);
        if (indices != null && !indices.isEmpty()) {
            sql.append(" on conflict (")
                    .append(indices.stream().map(Index::getColumn).map(Column::getName).collect(Collectors.joining(", ")))
                    .append(") do update set ");
            if (replace) {
                sql.append(Dialect.joinUpdateValues(record));
                params.addAll(convertedParams);
            } else {
                // Setting the key columns to their own values, instead of "do nothing", still
                // makes returning * yield the existing row.
                sql.append(indices.stream().map(Index::getColumn).map(Column::getName)
                        .map(k -> k.concat(" = ?")).collect(Collectors.joining(", ")));
                indices.forEach(i -> params.add(convertedRecord.get(i.getColumn().getName())));
            }
        }

        sql.append(" returning *");

        return ao.one(sql.toString(), params.stream().filter(o -> !(o instanceof SqlValue)).toArray());
    }
}
