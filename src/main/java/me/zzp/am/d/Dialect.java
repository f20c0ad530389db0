/*
 * Base class for per-database SQL dialects. Each subclass claims JDBC URLs through accept, and a
 * configured instance is copied per pool through clone(Pool). The class reads the database's
 * identifier-case flags on first use and caches them behind a double-checked lock. Static helpers
 * turn a Record into insert, update and where fragments, writing SqlValue entries inline as raw
 * SQL and other values as ? marks. Subclasses' save methods bind parameters in the record's own
 * entry order, which these helpers also follow.
 */
package me.zzp.am.d;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.zzp.am.Ao;
import me.zzp.am.Pool;
import me.zzp.am.Record;
import me.zzp.am.SqlValue;
import me.zzp.am.TableMetaData;
import me.zzp.am.ex.DBOpenException;

public abstract class Dialect implements Cloneable {

    /**
     * Each constant holds the URL prefix that the matching dialect's accept method tests.
     */
    public enum Product {
        MySQL("jdbc:mysql:"),
        PostgreSQL("jdbc:postgresql:"),
        SQLite("jdbc:sqlite:"),
        Standard("jdbc:");

        private String prefix;

        Product(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }
    protected Pool pool;
    /**
     * Volatile so the unlocked first check in fetchMetaData sees the three case flags once another
     * thread has set them; it is written last, after those flags.
     */
    protected volatile boolean fetchMetaData = false;
    protected boolean storesMixedCaseIdentifiers;
    protected boolean storesLowerCaseIdentifiers;
    protected boolean storesUpperCaseIdentifiers;

    public abstract boolean accept(String url);

    /**
     * Shallow copy: the clone keeps this instance's case flags and fetch flag, so metadata fetched
     * before cloning is not fetched again for the new pool.
     */
    public Dialect clone(Pool pool) {
        try {
            Dialect dialect = (Dialect) super.clone();
            dialect.setPool(pool);
            return dialect;
        } catch (CloneNotSupportedException ignored) {
            // Dialect implements Cloneable, so super.clone does not throw here.
            return null;
        }
    }

    public Pool getPool() {
        return pool;
    }

    void setPool(Pool pool) {
        this.pool = pool;
    }

    /**
     * Borrows one connection from the pool and closes it through try-with-resources. On
     * SQLException the flag stays false, so the next call tries again, and the error is rethrown
     * as DBOpenException.
     */
    protected void fetchMetaData() {
        if (!fetchMetaData) synchronized (this) {
            if (!fetchMetaData) {
                try (Connection connection = pool.getConnection();){
                    DatabaseMetaData meta = connection.getMetaData();
                    storesMixedCaseIdentifiers = meta.storesMixedCaseIdentifiers();
                    storesLowerCaseIdentifiers = meta.storesLowerCaseIdentifiers();
                    storesUpperCaseIdentifiers = meta.storesUpperCaseIdentifiers();
                    fetchMetaData = true;
                } catch (SQLException ex) {
                    throw new DBOpenException(ex);
                }
            }
        }
    }

    /**
     * Lower case wins if both flags are set, e.g. "UserName" gives "username". The mixed-case flag
     * is read but never used here. A null identifier still triggers the metadata fetch before
     * returning null.
     */
    public String getCaseIdentifier(String identifier) {
        fetchMetaData();
        if (identifier == null) return null;
        if (storesLowerCaseIdentifiers) return identifier.toLowerCase();
        else if (storesUpperCaseIdentifiers) return identifier.toUpperCase();
        else return identifier;
    }

    public abstract boolean supportsReplication();

    public abstract Record save(Ao ao, TableMetaData meta, Record record, boolean replace);

    /**
     * Each SqlValue is inlined and every other value, null included, becomes a mark, e.g. [1,
     * now(), null] gives "?, now(), ?".
     */
    static String joinInsertValues(Collection<Object> values) {
        return values.stream()
                .map(o -> o instanceof SqlValue ? ((SqlValue) o).getValue() : "?")
                .collect(Collectors.joining(", "));
    }

    /**
     * Unlike condition joining, null is bound as a parameter here, e.g. {a=1, b=now(), c=null}
     * gives "a = ?, b = now(), c = ?".
     */
    static String joinUpdateValues(Record record) {
        return getJoinStream(record, false)
                .collect(Collectors.joining(", "));
    }

    /**
     * SqlValue entries are left out and a null value is matched by "is null", so {a=1, b=now(),
     * c=null} gives "a = ? and c is null". Callers bind the other values only.
     */
    static String joinConditionValues(Record record) {
        return getJoinStream(record, true)
                .collect(Collectors.joining(" and "));
    }

    /**
     * Entries come out in record order, which callers rely on to line their bound values up with
     * the ? marks.
     */
    private static Stream<String> getJoinStream(Record record, boolean excludeSqlValue) {
        Stream<Map.Entry<String, Object>> stream = record.entrySet().stream();
        if (excludeSqlValue) {
            stream = stream.filter(o -> !(o.getValue() instanceof SqlValue));
        }
        return stream.map(e -> {
                    String key = e.getKey();
                    Object value = e.getValue();
                    if (value instanceof SqlValue) {
                        return key.concat(" = ").concat(((SqlValue) value).getValue());
                    } else if (excludeSqlValue && value == null) {
                        return key.concat(" is null");
                    } else {
                        return key.concat(" = ?");
                    }
                });
    }

}
