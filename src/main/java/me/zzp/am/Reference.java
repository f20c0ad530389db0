/*
 * Holds one named, indexed link between a primary-key column and a foreign-key column; references
 * sort by name, then index.
 */
package me.zzp.am;

public final class Reference implements Comparable<Reference> {

    private final int index;

    private final String name;

    private final Column pk;

    private final Column fk;

    Reference(int index, String name, Column pk, Column fk) {
        this.index = index;
        this.name = name;
        this.pk = pk;
        this.fk = fk;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public Column getPk() {
        return pk;
    }

    public Column getFk() {
        return fk;
    }

    /**
     * For example, ("fk_a", 2) sorts after ("fk_a", 1) but before ("fk_b", 0).
     */
    @Override
    public int compareTo(Reference o) {
        int result = name.compareTo(o.name);
        return result == 0 ? Integer.compare(index, o.index) : result;
    }
}
