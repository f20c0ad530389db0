/*
 * An immutable pair of a schema's name and its catalog, with getters only; nothing is validated.
 */
package me.zzp.am;

/**
 * 记录元数据中的schema信息
 */
public final class Schema {

    private final String catalog;
    private final String name;

    public Schema(String catalog, String name) {
        this.catalog = catalog;
        this.name = name;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getName() {
        return name;
    }

}
