/*
 * An immutable record of one column's metadata. It holds the column's location (catalog, schema,
 * table), its name, its type both as the database's own name and as a JDBC code, its remarks and
 * its auto-increment flag. There is no logic beyond the getters, and nothing is validated, so any
 * string may be null.
 */
package me.zzp.am;

/**
 * 记录元数据中的column信息
 */
public final class Column {

    private final String catalog;
    private final String schema;
    private final String table;
    private final String name;
    private final String type;
    private final int dataType;
    private final String remarks;
    private final boolean autoIncrement;

    public Column(String catalog, String schema, String table, String name, String type, int dataType, String remarks, boolean autoIncrement) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = name;
        this.type = type;
        this.dataType = dataType;
        this.remarks = remarks;
        this.autoIncrement = autoIncrement;
    }

    /**
     * Only names the column, as a foreign key's ends do.
     */
    public Column(String catalog, String schema, String table, String name) {
        // A dataType of 0 equals java.sql.Types.NULL, so getDataType cannot tell a name-only
        // column from one whose type really is NULL.
        this(catalog, schema, table, name, null, 0, null, false);
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    /**
     * The database's own type name, such as varchar or _text.
     */
    public String getType() {
        return type;
    }

    /**
     * The type as a java.sql.Types constant.
     */
    public int getDataType() {
        return dataType;
    }

    public String getRemarks() {
        return remarks;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

}
