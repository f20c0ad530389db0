/*
 * Saves a record with plain SQL for databases without a known dialect. It first drops keys that
 * are not table columns, then tries a plain insert. If the insert fails and the keys cover a
 * unique index, it takes the row as already there; with replace it then updates the row by that
 * index. Any other failure is rethrown. In every case that does not throw, it ends by selecting
 * one row matching the written values.
 */
package me.zzp.am.d;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import me.zzp.am.Ao;
import me.zzp.am.Column;
import me.zzp.am.Index;
import me.zzp.am.Pool;
import me.zzp.am.Record;
import me.zzp.am.SqlValue;
import me.zzp.am.TableMetaData;

public class StandardDialect extends Dialect {

    /**
     * Sets the pool directly rather than through clone(Pool).
     */
    public StandardDialect(Pool pool) {
        this.pool = pool;
    }

    @Override
    public boolean accept(String url) {
        // Claims every URL, so this dialect serves as the fallback.
        return true;
    }


    @Override
    public boolean supportsReplication() {
        return false;
    }

    @Override
    public Record save(final Ao ao, final TableMetaData tmd, final Record data, final boolean replace) {
        // E.g. {id=1, extra=2} on a table without an extra column keeps only id.
        Record record = data.filter((key, value) -> tmd.containsColumn(key));

        Collection<Object> values = record.values();
        // Only the non-SqlValue values are bound for the insert; the update branch appends the key
        // values to this same collection.
        Collection<Object> params = record.values().stream()
                .filter(o -> !(o instanceof SqlValue))
                .collect(Collectors.toList());

        Set<String> keySet = record.keySet();

        try {
            StringBuilder insert = new StringBuilder();
            insert.append("insert into ").append(tmd.getLabel())
                    .append(" (").append(String.join(", ", keySet)).append(") values (")
                    .append(Dialect.joinInsertValues(values)).append(")");

            ao.execute(insert.toString(), params.toArray());
        } catch (Throwable e) {
            // Only a clash on a unique index over the keys is taken as the row being there already.
            if (!tmd.matchUniqueIndex(keySet))
                throw e;
            // Without replace, the clash is absorbed and the existing row is read back unchanged.
            if (replace) {
                List<Index> indices = tmd.findUniqueIndex(keySet);
                // If no unique index is found, no update runs and the select below still follows.
                if (indices != null && !indices.isEmpty()) {
                    StringBuilder update = new StringBuilder();
                    update.append("update ").append(tmd.getLabel())
                            .append(" set ").append(Dialect.joinUpdateValues(record)).append(" where ");
                    update.append(indices.stream().map(Index::getColumn).map(Column::getName)
                            .map(k -> {
                                Object o = record.get(k);
                                // A SqlValue key is inlined, as in the set clause; any other key
                                // value gets a mark.
                                return k.concat(" = ").concat(o instanceof SqlValue ? ((SqlValue) o).getValue() : "?");
                            })
                            .collect(Collectors.joining(" and ")));
                    // params already holds the set-clause values in record order; the key values
                    // follow for the where clause, but for SqlValue keys, which are written into it.
                    indices.forEach(i -> params.add(record.get(i.getColumn().getName())));
                    // E.g. {code=x, name=y} with a unique index on code gives "update t set code =
                    // ?, name = ? where code = ?" binding x, y, x.
                    ao.execute(update.toString(), params.stream().filter(o -> !(o instanceof SqlValue)).toArray());
                }
            }
        }

        // 第二段sql：
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ").append(tmd.getLabel())
                .append(" where ").append(Dialect.joinConditionValues(record))
                .append(" limit 1");
        // Nulls and SqlValues are left out to match the where clause, which uses "is null" for
        // nulls and omits SqlValue entries.
        return ao.one(sql.toString(), values.stream().filter(o -> o != null && !(o instanceof SqlValue)).toArray());
    }
}
