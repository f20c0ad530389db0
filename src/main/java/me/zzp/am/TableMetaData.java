/*
 * Immutable description of a table: its columns and its unique index entries, all derived once in
 * the constructor. Column lookups ignore case. Index entries are grouped by index name into
 * parallel lists: the entry groups, and the case-insensitive sets of their column names. This lets
 * findUniqueIndex tell whether a set of columns covers some unique index.
 */
package me.zzp.am;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class TableMetaData {

    private final Table table;

    private final List<Column> columns;
    private final List<Index> uniqueIndexes;
    private final Map<String, Column> columnNames;
    private final List<Set<String>> indexColumns;
    private final List<List<Index>> indexList;
    private final Set<String> uniqueColumnNames;

    TableMetaData(Table table, List<Column> columns, List<Index> uniqueIndexes) {

        this.table = table;

        this.columns = Collections.unmodifiableList(columns);

        this.uniqueIndexes = Collections.unmodifiableList(uniqueIndexes);

        // Ignores case, so columns whose names differ only in case collapse to the one added last.
        this.columnNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        columns.forEach(column -> columnNames.put(column.getName(), column));

        this.indexColumns = new ArrayList<>();
        this.indexList = new ArrayList<>();
        // The entries are sorted, then grouped by name in encounter order, and one set of column
        // names is added for each group. indexList and indexColumns therefore stay parallel:
        // position i in both describes the same index.
        uniqueIndexes
                .stream()
                .sorted()
                .collect(Collectors.groupingBy(Index::getName, LinkedHashMap::new, Collectors.toList()))
                .values()
                .forEach(index -> {
                    indexList.add(index);
                    Set<String> key = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    index.stream()
                            .map(Index::getColumn)
                            .map(Column::getName)
                            .forEach(key::add);
                    indexColumns.add(key);
                });
        // Unlike columnNames this is an ordinary set, so containsUniqueKey matches case exactly.
        this.uniqueColumnNames = uniqueIndexes.stream()
                .map(Index::getColumn)
                .map(Column::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Null catalog or schema parts are skipped, so schema "public" and table "users" give
     * "public.users".
     */
    public String getLabel() {
        StringBuilder name = new StringBuilder();
        if (table.getCatalog() != null) {
            name.append(table.getCatalog()).append(".");
        }
        if (table.getSchema() != null) {
            name.append(table.getSchema()).append(".");
        }
        name.append(table.getName());
        return name.toString();
    }

    public String getName() {
        return table.getName();
    }

    public Table getTable() {
        return table;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Column getColumn(String name) {
        return columnNames.get(name);
    }

    public String getColumnType(String name) {
        Column column = getColumn(name);
        return column == null ? null : column.getType();
    }

    public boolean containsColumn(String columnName) {
        return columnNames.containsKey(columnName);
    }

    public List<Index> getUniqueIndexes() {
        return uniqueIndexes;
    }

    public Set<String> getUniqueKeys() {
        return uniqueColumnNames;
    }

    public boolean containsUniqueKey(String columnName) {
        return uniqueColumnNames.contains(columnName);
    }

    /**
     * Returns the first index group, in sorted order, whose columns all appear among the given
     * ones, ignoring case; extra columns do not prevent a match. With an index on (a, b), [A, B,
     * c] matches, while [a] returns null.
     */
    public List<Index> findUniqueIndex(Collection<String> columns) {
        Set<String> target = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        target.addAll(columns);
        Iterator<Set<String>> ki = this.indexColumns.iterator();
        Iterator<List<Index>> ii = this.indexList.iterator();
        while (ki.hasNext() && ii.hasNext()) {
            final Set<String> key = ki.next();
            final List<Index> index = ii.next();
            if (target.containsAll(key)) {
                return index;
            }
        }
        return null;
    }

    public boolean matchUniqueIndex(Collection<String> columns) {
        return findUniqueIndex(columns) != null;
    }

}
