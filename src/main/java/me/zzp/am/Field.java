/*
 * An immutable cell of a result row. The two-argument constructor fixes table and label with a
 * null value, and each of() returns a new Field that keeps the table.
 */
package me.zzp.am;

/**
 * One column of a result row: the table it came from, its label and its value.
 */
final class Field {

    private final String table;
    private final String column;
    private final Object value;

    Field(String table, String column) {
        this(table, column, null);
    }

    private Field(String table, String column, Object value) {
        this.table = table;
        this.column = column;
        this.value = value;
    }

    /**
     * A copy holding the value; this field is left unchanged.
     */
    Field of(Object value) {
        return new Field(table, column, value);
    }

    /**
     * Also relabels the column, still keeping this field's table.
     */
    Field of(String column, Object value) {
        return new Field(table, column, value);
    }

    String getTable() {
        return table;
    }

    String getColumn() {
        return column;
    }

    Object getValue() {
        return value;
    }

}
