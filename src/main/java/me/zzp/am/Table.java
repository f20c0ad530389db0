/*
 * An immutable description of one table: its catalog, schema, name and remarks, with getters only.
 * Any of these may be null, since the constructor checks nothing.
 */
package me.zzp.am;

/**
 * 记录元数据中的table信息
 */
public final class Table {

    private final String catalog;
    private final String schema;
    private final String name;
    private final String remarks;

    public Table(String catalog, String schema, String name, String remarks) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.remarks = remarks;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getRemarks() {
        return remarks;
    }

}
