/*
 * Holds one string, built only through of and never changed.
 */
package me.zzp.am;

public class SqlValue {

    private final String value;

    public static SqlValue of(String value) {
        return new SqlValue(value);
    }

    private SqlValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
