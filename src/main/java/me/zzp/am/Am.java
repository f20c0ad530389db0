/*
 * Manages a set of connection pools and runs SQL against them through pool aliases. A query
 * template is expanded by `String.format`, with quoted literals protected during expansion;
 * parameters the format does not consume are then bound as JDBC `?` values. Table, column and
 * unique-key metadata is read through `DatabaseMetaData` and cached per alias, catalog, schema and
 * table until `cleanCaches`. A thread-local flag marks transactions: nested `tx` calls run inside
 * the outermost one, which commits every pool, and any failure rolls back every pool.
 */
package me.zzp.am;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import me.zzp.am.d.Dialect;
import me.zzp.am.ex.DBCloseException;
import me.zzp.am.ex.SqlExecuteException;
import me.zzp.am.ex.TransactionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements `AutoCloseable` so try-with-resources closes every registered pool.
 */
public class Am implements AutoCloseable {

    private final static Logger log = LoggerFactory.getLogger(Am.class);

    /**
     * Every pool created by the `connect` overloads, in creation order; `tx` and `close` iterate
     * all of them, whichever alias they carry.
     */
    private final List<Pool> pools;
    /**
     * Alias-to-pool lookup used by `getPool`; a second `setAlias` with the same alias replaces the
     * earlier pool.
     */
    private final Map<String, Pool> mapping;
    /**
     * Volatile so a pool set as default on one thread is seen by others; it answers
     * `getPool(null)`.
     */
    private volatile Pool defaultPool;

    public Am() {
        this.pools = new LinkedList<>();
        this.mapping = new HashMap<>();
    }

    /**
     * Passes a null `Properties` straight to the `Pool` constructor.
     */
    public Pool connect(String url) {
        return connect(url, null);
    }

    /**
     * Uses the standard JDBC property keys `user` and `password`, each added only when non-null.
     */
    public Pool connect(String url, String username, String password) {
        Properties properties = new Properties();
        if (username != null)
            properties.put("user", username);
        if (password != null)
            properties.put("password", password);
        return connect(url, properties);
    }

    /**
     * The pool is only appended here; its alias and default status are set through `setAlias` and
     * `setDefaultPool`.
     */
    public Pool connect(String url, Properties properties) {
        Pool pool = new Pool(this, url, properties);
        this.pools.add(pool);
        return pool;
    }

    public Pool connect(DataSource dataSource, Dialect.Product product) {
        Pool pool = new Pool(this, dataSource, product);
        this.pools.add(pool);
        return pool;
    }

    void setAlias(String alias, Pool pool) {
        this.mapping.put(alias, pool);
    }

    void setDefaultPool(Pool pool) {
        this.defaultPool = pool;
    }

    public Ao getAo(String alias) {
        return new Ao(this, alias);
    }

    /**
     * A null alias selects the default pool; an alias never registered yields null.
     */
    public Pool getPool(String alias) {
        return alias != null ? mapping.get(alias) : defaultPool;
    }

    public Pool getPool() {
        return getPool(null);
    }

    /**
     * The connection is closed after `fn` returns or throws, so `fn` must finish all reading
     * inside the call. Any `SQLException`, from opening the connection or from `fn`, is wrapped
     * with the label "get connection".
     */
    private <R> R withConnection(String alias, SqlFn<Connection, R> fn) {
        try (Connection connection = getPool(alias).getConnection()) {
            return fn.call(connection);
        } catch (SQLException e) {
            throw new SqlExecuteException(alias, "get connection", e);
        }
    }

    public String getCatalog(String alias) {
        return withConnection(alias, Connection::getCatalog);
    }

    public String getSchema(String alias) {
        return withConnection(alias, Connection::getSchema);
    }

    /**
     * The metadata object belongs to the borrowed connection, so everything read from it must be
     * consumed inside `fn` before the connection closes.
     */
    private <R> R withDatabaseMetaData(String alias, SqlFn<DatabaseMetaData, R> fn) {
        return withConnection(alias, connection -> fn.call(connection.getMetaData()));
    }

    /**
     * Drains the result set in row order into a new list and closes it after the last row; a null
     * result set yields an empty list.
     */
    private <R> List<R> withResultSet(ResultSet rs, SqlFn<ResultSet, R> fn) throws SQLException {
        List<R> values = new LinkedList<>();
        if (rs != null) {
            while (rs.next()) {
                values.add(fn.call(rs));
            }
            rs.close();
        }
        return values;
    }

    public List<String> listCatalogs(String alias) {
        return withDatabaseMetaData(alias, meta -> withResultSet(meta.getCatalogs(),
                rs -> rs.getString("table_cat")));
    }

    public List<Schema> listSchemas(String alias) {
        return listSchemas(alias, null);
    }

    /**
     * Schema pattern "%" matches every schema. When the driver reports no `table_catalog`, the
     * requested catalog is put in its place.
     */
    public List<Schema> listSchemas(String alias, String catalog) {
        Dialect dialect = getPool(alias).getDialect();
        return withDatabaseMetaData(alias, meta -> withResultSet(meta.getSchemas(dialect.getCaseIdentifier(catalog), "%"),
                rs -> new Schema(rs.getString("table_catalog") == null ? catalog : rs.getString("table_catalog"), rs.getString("table_schem"))));
    }

    /**
     * Only the "TABLE" type is requested, so views and system tables are left out; "%" matches
     * every table name.
     */
    public List<Table> listTables(String alias, String catalog, String schema) {
        Dialect dialect = getPool(alias).getDialect();
        return withDatabaseMetaData(alias, meta -> withResultSet(meta.getTables(dialect.getCaseIdentifier(catalog), dialect.getCaseIdentifier(schema), "%",
                new String[]{"TABLE"}),
                rs -> new Table(rs.getString("table_cat"), rs.getString("table_schem"), rs.getString("table_name"), rs.getString("remarks"))));
    }

    /**
     * Column pattern "%" returns all columns. Auto-increment is true only when `is_autoincrement`
     * reads "yes" in any letter case.
     */
    public List<Column> listColumns(String alias, String catalog, String schema, String table) {
        Dialect dialect = getPool(alias).getDialect();
        return withDatabaseMetaData(alias, meta -> withResultSet(meta.getColumns(dialect.getCaseIdentifier(catalog),
                dialect.getCaseIdentifier(schema),
                dialect.getCaseIdentifier(table), "%"),
                rs -> new Column(rs.getString("table_cat"),
                        rs.getString("table_schem"),
                        rs.getString("table_name"),
                        rs.getString("column_name"),
                        rs.getString("type_name"),
                        rs.getInt("data_type"),
                        rs.getString("remarks"),
                        rs.getString("is_autoincrement").equalsIgnoreCase("yes"))));
    }

    /**
     * Column lists keyed by `pathOf`, each stored as a map from column name to `Column` so index
     * and key rows can look up their column.
     */
    private final Map<String, Map<String, Column>> cachedColumns = new ConcurrentHashMap<>();

    /**
     * Double-checked: the unlocked `containsKey` serves hits without locking, and the recheck
     * under the lock makes concurrent misses for one key run `listColumns` once. When names
     * repeat, the first column wins.
     */
    private Map<String, Column> listCachedColumns(String alias, String catalog, String schema, String table) {
        String key = pathOf(alias, catalog, schema, table);
        if (!cachedColumns.containsKey(key)) {
            synchronized (cachedColumns) {
                if (!cachedColumns.containsKey(key)) {
                    cachedColumns.put(key, listColumns(alias, catalog, schema, table).stream()
                            .collect(Collectors.toMap(Column::getName, Function.identity(), (first, other) -> first)));
                }
            }
        }
        return cachedColumns.get(key);
    }

    /**
     * Runs the primary-key query first to learn the constraint names, then marks an index as
     * primary when its `index_name` matches one. Uniqueness inverts `non_unique`; order is
     * ascending unless `asc_or_desc` is "D", so a null sort order counts as ascending. A column
     * missing from the cache is stored as null. The last `getIndexInfo` argument asks for
     * approximate statistics.
     */
    private List<Index> listIndexes(String alias, String catalog, String schema, String table, boolean uniqueOnly) {
        Dialect dialect = getPool(alias).getDialect();
        Map<String, Column> columns = listCachedColumns(alias, catalog, schema, table);
        Set<String> primaryKeys = listPrimaryKeys(alias, catalog, schema, table).stream().map(Index::getName).collect(Collectors.toSet());
        return withDatabaseMetaData(alias, meta -> withResultSet(meta.getIndexInfo(dialect.getCaseIdentifier(catalog), dialect.getCaseIdentifier(schema),
                dialect.getCaseIdentifier(table), uniqueOnly, true),
                rs -> new Index(rs.getInt("ordinal_position"), rs.getString("index_name"), columns.get(rs.getString("column_name")),
                        primaryKeys.contains(rs.getString("index_name")), !rs.getBoolean("non_unique"), !"D".equalsIgnoreCase(rs.getString("asc_or_desc")))));
    }

    public List<Index> listIndexes(String alias, String catalog, String schema, String table) {
        return listIndexes(alias, catalog, schema, table, false);
    }

    /**
     * Passes `uniqueOnly` as true, so the driver returns only unique indexes.
     */
    public List<Index> listUniqueKeys(String alias, String catalog, String schema, String table) {
        return listIndexes(alias, catalog, schema, table, true);
    }

    /**
     * Every entry is marked primary, unique and ascending; `key_seq` gives each column's position
     * within the key.
     */
    public List<Index> listPrimaryKeys(String alias, String catalog, String schema, String table) {
        Dialect dialect = getPool(alias).getDialect();
        Map<String, Column> columns = listCachedColumns(alias, catalog, schema, table);
        return withDatabaseMetaData(alias, meta -> withResultSet(meta.getPrimaryKeys(dialect.getCaseIdentifier(catalog), dialect.getCaseIdentifier(schema), dialect.getCaseIdentifier(table)),
                rs -> new Index(rs.getInt("key_seq"), rs.getString("pk_name"), columns.get(rs.getString("column_name")), true, true, true)));
    }

    public List<Reference> listReferences(String alias) {
        return listReferences(alias, null, null, null, null, null, null);
    }

    public List<Reference> listReferences(String alias, String pkCatalog, String pkSchema, String pkTable) {
        return listReferences(alias, pkCatalog, pkSchema, pkTable, null, null, null);
    }

    /**
     * Null arguments are handed to the driver through `getCaseIdentifier`. Each row pairs the
     * referenced primary-key column with the referencing foreign-key column, ordered by `key_seq`.
     */
    public List<Reference> listReferences(String alias, String pkCatalog, String pkSchema, String pkTable, String fkCatalog, String fkSchema, String fkTable) {
        Dialect dialect = getPool(alias).getDialect();
        return withDatabaseMetaData(alias, meta -> withResultSet(meta.getCrossReference(dialect.getCaseIdentifier(pkCatalog), dialect.getCaseIdentifier(pkSchema), dialect.getCaseIdentifier(pkTable),
                dialect.getCaseIdentifier(fkCatalog), dialect.getCaseIdentifier(fkSchema), dialect.getCaseIdentifier(fkTable)),
                rs -> new Reference(rs.getInt("key_seq"), rs.getString("fk_name"),
                        new Column(rs.getString("pktable_cat"), rs.getString("pktable_schem"), rs.getString("pktable_name"), rs.getString("pkcolumn_name")),
                        new Column(rs.getString("fktable_cat"), rs.getString("fktable_schem"), rs.getString("fktable_name"), rs.getString("fkcolumn_name")))));
    }

    /**
     * Whole-table metadata keyed by `pathOf`, filled lazily by `getTableMetaData` and used by
     * `save` to filter input keys.
     */
    private final Map<String, TableMetaData> cachedTableMetaData = new ConcurrentHashMap<>();

    /**
     * Uses the same double-checked pattern as the column cache. The lock is held across several
     * metadata queries, so misses for different tables wait on each other. `Table` remarks are
     * left null here.
     */
    public TableMetaData getTableMetaData(String alias, String catalog, String schema, String table) {
        String key = pathOf(alias, catalog, schema, table);
        if (!cachedTableMetaData.containsKey(key)) {
            synchronized (cachedTableMetaData) {
                if (!cachedTableMetaData.containsKey(key)) {
                    cachedTableMetaData.put(key, new TableMetaData(
                            new Table(catalog, schema, table, null),
                            listColumns(alias, catalog, schema, table),
                            listUniqueKeys(alias, catalog, schema, table)
                    ));
                }
            }
        }
        return cachedTableMetaData.get(key);
    }

    /**
     * Null parts become empty strings, so ("db", null, "public", "users") gives
     * "db..public.users". A null alias and an empty alias share one key.
     */
    private String pathOf(String alias, String catalog, String schema, String table) {
        return (alias == null ? "" : alias) + '.' + (catalog == null ? "" : catalog) + '.' + (schema == null ? "" : schema) + '.' + (table == null ? "" : table);
    }

    /**
     * Each clear runs under the lock its loader uses, so it never interleaves with a fill in
     * progress for that cache.
     */
    public void cleanCaches() {
        synchronized (cachedColumns) {
            cachedColumns.clear();
        }
        synchronized (cachedTableMetaData) {
            cachedTableMetaData.clear();
        }
    }

    /**
     * Renders a value as SQL literal text for direct substitution into a template. Single quotes
     * are doubled, so O'Neil becomes 'O''Neil'. Collections and arrays become comma-separated
     * lists of their rendered elements, as in `List.of(1, "a")` to `1, 'a'`, ready for an IN
     * clause.
     */
    public static String stringify(Object o) {
        if (o == null)
            return "null";
        if (o instanceof Date) {
            var date = "";
            // `Timestamp`, `java.sql.Date` and `Time` all extend `java.util.Date`, so the specific
            // types must be tested before the general fallback.
            if (o instanceof Timestamp) {
                date = Coercion.timestamp2string((Timestamp) o);
            } else if (o instanceof java.sql.Date) {
                date = Coercion.date2string((java.sql.Date) o);
            } else if (o instanceof Time) {
                date = Coercion.time2string((Time) o);
            } else {
                date = Coercion.datetime2string((Date) o);
            }
            return String.format("'%s'", date);
        }
        if (o instanceof String)
            return String.format("'%s'", o.toString().replaceAll("'", "''"));
        // `toPlainString` avoids exponent form: a value printed as 1E+3 by `toString` renders as
        // 1000.
        if (o instanceof BigDecimal)
            return ((BigDecimal) o).toPlainString();
        if (o instanceof Collection) {
            Collection<?> c = (Collection<?>) o;
            return c.stream().map(Am::stringify).collect(Collectors.joining(", "));
        }
        if (o.getClass().isArray()) {
            StringJoiner joiner = new StringJoiner(", ");
            int length = Array.getLength(o);
            for (int i = 0; i < length; i++)
                joiner.add(stringify(Array.get(o, i)));
            return joiner.toString();
        }
        return o.toString();
    }

    /**
     * Expands a case-insensitive "during" shorthand. "during 7 day before x" becomes "between x -
     * interval 7 day and x", and a bare "during '1 hour'" becomes ">= current_timestamp - interval
     * '1 hour'". The "before" form must be rewritten first, or the second pattern would consume
     * its "during 7 day" prefix.
     */
    public static String extension(String sql) {
        sql = sql.replaceAll("(?i)during\\s+(\\d+\\s+\\w+|'[^']+')\\s+before\\s+('[^']+'|\\S+)", "between $2 - interval $1 and $2");
        sql = sql.replaceAll("(?i)during\\s+(\\d+\\s+\\w+\\b|'[^']+')", ">= current_timestamp - interval $1");
        return sql;
    }

    /**
     * Binds values to positions 1, 2 and so on. Arrays and collections go through
     * `Coercion.toArray` before `setObject`. A null array is replaced by one null element, so
     * position 1 is bound to null.
     */
    public static PreparedStatement fill(PreparedStatement statement, Object ...parameters) throws SQLException {
        if (parameters == null)
            parameters = new Object[1];
        for (int index = 0; index < parameters.length; index++) {
            Object o = parameters[index];
            if (o != null && (Coercion.isArray(o) || o instanceof Collection))
                o = Coercion.toArray(o);
            statement.setObject(index + 1, o);
        }
        return statement;
    }

    /**
     * Expands the template with `String.format` and reports the unused parameters in `rest` for
     * later JDBC binding. Quoted literals, including backslash-escaped quotes, are cut out so a %
     * inside them is never read as a format specifier. Each literal becomes one NUL placeholder in
     * `statement`.
     */
    public static PreparedStatement templatePrepare(Connection connection, String template, Object[] parameters, List<Object> rest) throws SQLException {
        String[] fragments = template.replaceAll("'[^\\\\']*(?:\\\\.[^\\\\']*)*'", "\0$0\0").split("\0+");
        StringBuilder snippet = new StringBuilder();
        for (String fragment : fragments) {
            if (fragment.startsWith("'"))
                snippet.append('\0');
            else snippet.append(fragment);
        }
        String statement = snippet.toString();
        // A null array becomes one null argument, matching `fill`.
        if (parameters == null)
            parameters = new Object[1];
        // Works on a copy so stringifying collections does not alter the caller's array, and
        // `rest` still receives the raw originals.
        Object[] args = new Object[parameters.length];
        System.arraycopy(parameters, 0, args, 0, args.length);
        for (int index = 0; index < args.length; index++) {
            if (args[index] != null && (args[index] instanceof Collection || args[index].getClass().isArray()))
                args[index] = stringify(args[index]);
        }
        // `String.format` ignores surplus arguments, so parameters meant for `?` markers may trail
        // the format arguments.
        String sql = String.format(statement, args);
        // Puts each literal back into its NUL placeholder in original order; `quoteReplacement`
        // keeps any $ or backslash in the literal verbatim.
        for (String fragment : fragments) {
            if (fragment.startsWith("'"))
                sql = sql.replaceFirst("\0", Matcher.quoteReplacement(fragment));
        }
        sql = extension(sql);
        // Escaped "%%" is removed first so it is not counted as a specifier.
        String strippedStatement = statement.replaceAll("%%", ""); 
        Set<Integer> usedIndexes = new HashSet<>();
        // Counts positions used by the format. The number of specifiers claims indexes 0 to n-1,
        // and each explicit "%N$" also claims N-1. For "select * from %s where id = ?" with
        // ("users", 5), index 0 is used and `rest` becomes [5].
        IntStream.range(0, Strings.reSeq(strippedStatement, "%\\d*[a-zA-Z]").size()).forEach(usedIndexes::add);
        Strings.reSeq(strippedStatement, "(?<=%)\\d+(?=\\$)").stream().map(s -> Integer.valueOf(s) - 1).forEach(usedIndexes::add);
        if (rest != null) {
            rest.clear();
            for (int i = 0; i < parameters.length; i++) {
                if (!usedIndexes.contains(i))
                    rest.add(parameters[i]);
            }
        }
        log.debug("{}", sql);
        return connection.prepareStatement(sql);
    }

    /**
     * Strips quoted literals, collapses whitespace runs to single spaces (so "select\n*" still
     * matches) and splits on semicolons. The result is true only when every non-empty statement
     * starts with "select " and has no " into ". "select 1; delete from t" gives false.
     */
    public static boolean isReadonly(String sql) {
        String[] fragments = sql.replaceAll("'[^\\\\']*(?:\\\\.[^\\\\']*)*'", "").replaceAll("\\s+", " ").split(";");
        for (String fragment : fragments) {
            fragment = fragment.trim().toLowerCase();
            if (fragment.isEmpty() || fragment.startsWith("select ") && !fragment.contains(" into "))
                continue;
            return false;
        }
        return true;
    }

    /**
     * On a replication pool outside a transaction, marks the connection read-only only when every
     * statement is a plain select; inside a transaction the flag is left alone. Leftover
     * parameters from `templatePrepare` are bound by `fill`. Statement and connection close after
     * `fn`, so `fn` must consume all results. Errors are reported with the raw template.
     */
    private <R> R executeWith(String alias, String sql, Object[] parameters, Function<PreparedStatement, R> fn) {
        Pool pool = getPool(alias);
        try (Connection connection = pool.getConnection()) {
            if (pool.isReplication() && !isTransacting())
                connection.setReadOnly(isReadonly(sql));
            List<Object> args = new LinkedList<>();
            try (PreparedStatement statement = templatePrepare(connection, sql, parameters, args)) {
                return fn.apply(fill(statement, args.toArray()));
            }
        } catch (SQLException e) {
            throw new SqlExecuteException(alias, sql, e);
        }
    }

    /**
     * Runs the statement through `Aspect.execute` and ignores the boolean it returns, then walks
     * every result set via `getMoreResults`. Column labels and table names are read once per
     * result set. Each row gets a fresh `Field` array of `Plugins.wrap`-ed values, which `fn`
     * turns into one element.
     */
    private <R> List<R> query(String alias, String sql, Object[] parameters, Function<Field[], R> fn) {
        return executeWith(alias, sql, parameters, statement -> {
            Aspect.execute(alias, sql, parameters, () -> {
                try {
                    return statement.execute();
                } catch (SQLException e) {
                    throw new SqlExecuteException(alias, sql, e);
                }
            });
            List<R> result = new LinkedList<>();
            try {
                do {
                    try (ResultSet rs = statement.getResultSet()) {
                        // Inside do-while, `continue` jumps to the `getMoreResults` condition, so
                        // a statement with no result set still advances rather than looping.
                        if (rs == null)
                            continue;
                        ResultSetMetaData meta = rs.getMetaData();
                        Field[] fields = new Field[meta.getColumnCount()];
                        for (int i = 1; i <= meta.getColumnCount(); i++)
                            fields[i - 1] = new Field(meta.getTableName(i),
                                    meta.getColumnLabel(i));
                        while (rs.next()) {
                            Field[] record = new Field[fields.length];
                            for (int i = 0; i < record.length; i++)
                                record[i] = Plugins.wrap(fields[i].of(rs.getObject(i + 1)));
                            result.add(fn.apply(record));
                        }
                    }
                } while (statement.getMoreResults());
                return result;
            } catch (SQLException e) {
                throw new SqlExecuteException(alias, sql, e);
            }
        });
    }

    public List<Record> all(String alias, String sql, Object ...parameters) {
        return query(alias, sql, parameters, Record::new);
    }

    public <E> List<E> all(String alias, Class<E> type, String sql, Object ...parameters) {
        return all(alias, sql, parameters).stream().map(record -> record.as(type, true)).collect(Collectors.toList());
    }

    /**
     * Returns the first row but still fetches every row, so callers should limit the SQL
     * themselves.
     */
    public Record one(String alias, String sql, Object ...parameters) {
        for (Record record : all(alias, sql, parameters)) {
            return record;
        }
        return null;
    }

    public <E> E one(String alias, Class<E> type, String sql, Object ...parameters) {
        Record record = one(alias, sql, parameters);
        return record == null ? null : record.as(type);
    }

    /**
     * Takes the first entry in the first record's iteration order; the unchecked cast fails only
     * where the caller uses the result as the wrong type.
     */
    public <R> R value(String alias, String sql, Object ...parameters) {
        Record record = one(alias, sql, parameters);
        if (record == null || record.isEmpty())
            return null;
        return (R) record.values().iterator().next();
    }

    public <R> R value(String alias, Class<R> type, String sql, Object ...parameters) {
        Object o = value(alias, sql, parameters);
        return Coercion.cast(o, type);
    }

    /**
     * Empty when there is no row, the row has no columns, or the first value is null.
     */
    public <R> Optional<R> optional(String alias, String sql, Object ...parameters) {
        return Optional.ofNullable(value(alias, sql, parameters));
    }

    public <R> Optional<R> optional(String alias, Class<R> type, String sql, Object ...parameters) {
        return Optional.ofNullable(value(alias, type, sql, parameters));
    }

    /**
     * One element per row: that row's first value. No rows gives an immutable empty list.
     */
    public <R> List<R> values(String alias, String sql, Object ...parameters) {
        List<Record> list = all(alias, sql, parameters);
        return list.isEmpty() ? Collections.emptyList() : list.stream().map(record -> (R) record.values().iterator().next()).collect(Collectors.toList());
    }

    public <R> List<R> values(String alias, Class<R> type, String sql, Object ...parameters) {
        return values(alias, sql, parameters).stream().map(o -> Coercion.cast(o, type)).collect(Collectors.toList());
    }

    /**
     * The first value of each row is the key and the second its value; rows with fewer than two
     * values are skipped, and a repeated key keeps the later row's value.
     */
    public <K, V> Map<K, V> hash(String alias, String sql, Object ...parameters) {
        List<Record> list = all(alias, sql, parameters);
        Map<K, V> map = new HashMap<>();
        list.stream().filter(record -> record.size() >= 2)
                .forEach(record -> {
                    Iterator<Object> it = record.values().iterator();
                    map.put((K) it.next(), (V) it.next());
                });
        return map;
    }

    /**
     * Collects second values under their first value, keeping row order within each list.
     */
    public <K, V> Map<K, List<V>> hashList(String alias, String sql, Object ...parameters) {
        List<Record> list = all(alias, sql, parameters);
        Map<K, List<V>> map = new HashMap<>();
        list.stream().filter(record -> record.size() >= 2)
                .forEach(record -> {
                    Iterator<Object> it = record.values().iterator();
                    K key = (K) it.next();
                    V value = (V) it.next();
                    if (!map.containsKey(key))
                        map.put(key, new LinkedList<>());
                    map.get(key).add(value);
                });
        return map;
    }

    /**
     * Splits every row by source table. A join of users and orders yields one map per row with a
     * record for each table, and table names match ignoring case. Two columns with the same label
     * from one table overwrite each other.
     */
    public List<Map<String, Record>> group(String alias, String sql, Object ...parameters) {
        return query(alias, sql, parameters, fields -> {
            Map<String, Record> group = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Field field : fields) {
                if (!group.containsKey(field.getTable()))
                    group.put(field.getTable(), new Record());
                group.get(field.getTable()).put(field.getColumn(), field.getValue());
            }
            return group;
        });
    }

    /**
     * Returns the update count from `executeUpdate`, passed through `Aspect.execute`.
     */
    public int execute(String alias, String sql, Object ...parameters) {
        return executeWith(alias, sql, parameters, statement -> {
            return Aspect.execute(alias, sql, parameters, () -> {
                try {
                    return statement.executeUpdate();
                } catch (SQLException e) {
                    throw new SqlExecuteException(alias, sql, e);
                }
            });
        });
    }

    /**
     * The connection is not closed here; it passes to `Batch`, which the `batch` overloads close
     * with try-with-resources.
     */
    public Batch batching(String alias, String sql, Object ...parameters) {
        return new Batch(getPool(alias).getConnection(), alias, sql, parameters);
    }

    public void batch(String alias, String sql, Object[][] parameters) {
        batch(alias, sql, new Object[0], parameters);
    }

    /**
     * `prepareParameters` fill the template once; each row of `parameters` is then executed
     * against the prepared batch.
     */
    public void batch(String alias, String sql, Object[] prepareParameters, Object[][] parameters) {
        try (Batch batch = batching(alias, sql, prepareParameters)) {
            for (Object[] args : parameters)
                batch.execute(args);
        }
    }

    public void batch(String alias, String sql, Collection<? extends Collection<? extends Object>> parameters) {
        batch(alias, sql, Collections.emptyList(), parameters);
    }

    public void batch(String alias, String sql, Collection<? extends Object> prepareParameters, Collection<? extends Collection<? extends Object>> parameters) {
        try (Batch batch = batching(alias, sql, prepareParameters.toArray())) {
            parameters.forEach(args -> batch.execute(args.toArray()));
        }
    }

    public Record insert(String alias, String table, Map<String, ?> record) {
        return save(alias, table, record, false);
    }

    public Record insert(String alias, String catalog, String schema, String table, Map<String, ?> record) {
        return save(alias, catalog, schema, table, record, false);
    }

    public Record upsert(String alias, String table, Map<String, ?> record) {
        return save(alias, table, record, true);
    }

    public Record upsert(String alias, String catalog, String schema, String table, Map<String, ?> record) {
        return save(alias, catalog, schema, table, record, true);
    }

    /**
     * Splits a dotted name from the right: "users" has no schema or catalog, "public.users" sets
     * the schema, and in "a.b.c.d" b is the catalog, c the schema and d the table while "a" is
     * ignored.
     */
    public Record save(String alias, String table, Map<String, ?> record, boolean force) {
        String[] fragments = table.split("\\.");
        table = fragments[fragments.length - 1];
        String catalog = null;
        String schema = null;
        if (fragments.length > 1) {
            schema = fragments[fragments.length - 2];
        }
        if (fragments.length > 2) {
            catalog = fragments[fragments.length - 3];
        }
        return save(alias, catalog, schema, table, record, force);
    }

    /**
     * Keeps only keys that the cached metadata knows as columns. If none remain, an empty record
     * returns without touching the database. Otherwise the pool's dialect performs the write, with
     * `force` set by `upsert` and cleared by `insert`.
     */
    public Record save(String alias, String catalog, String schema, String table, Map<String, ?> record, boolean force) {
        TableMetaData meta = getTableMetaData(alias, catalog, schema, table);
        Record data = Record.of();
        record.forEach((key, value) -> {
            if (meta.containsColumn(key))
                data.put(key, value);
        });
        return data.isEmpty() ? data : getPool(alias).getDialect().save(getAo(alias), meta, data, force);
    }

    /**
     * Per-thread flag, true while any `tx` is running on this thread; `executeWith` reads it to
     * leave the read-only setting alone.
     */
    private ThreadLocal<Boolean> transactional = ThreadLocal.withInitial(() -> false);

    boolean isTransacting() {
        return transactional.get();
    }

    public void tx(Runnable fn) {
        tx(() -> {
            fn.run();
            return null;
        });
    }

    /**
     * Saves the outer flag so only the outermost call commits, and commits every pool. Any
     * `Throwable` rolls back every pool at any nesting depth, including a failed commit; rollback
     * failures are attached as suppressed. The error is rethrown as `TransactionException`, and
     * the outer flag is restored in all cases.
     */
    public <E> E tx(Supplier<E> fn) {
        boolean original = transactional.get();
        transactional.set(true);
        try {
            E result = fn.get();
            if (!original)
                pools.forEach(Pool::commit);
            return result;
        } catch (Throwable e) {
            pools.forEach(pool -> {
                try {
                    pool.rollback();
                } catch (Throwable ex) {
                    e.addSuppressed(ex);
                }
            });
            throw new TransactionException(e);
        } finally {
            transactional.set(original);
        }
    }

    /**
     * Closes pools in creation order; a `RuntimeException` stops the remaining closes and is
     * rethrown wrapped in `DBCloseException`.
     */
    @Override
    public void close() {
        try {
            pools.forEach(Pool::close);
        } catch (RuntimeException e) {
            throw new DBCloseException(e);
        }
    }
}
