/*
 * Wraps a DataSource and the Dialect chosen for it. The DataSource is either a Hikari pool opened
 * from a JDBC url or one the caller hands in. as and asDefault register the pool with its Am.
 * While Am reports a transaction, getConnection binds one connection with auto-commit off to the
 * calling thread, and every later call on that thread reuses it until commit or rollback releases
 * it. close shuts down only a data source this pool opened itself.
 */
package me.zzp.am;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import me.zzp.am.d.Dialect;
import me.zzp.am.ex.DBOpenException;

public final class Pool {

    private final Am am;

    private String alias;

    private final Dialect dialect;

    private final DataSource dataSource;

    /**
     * Set only while a transaction is running. commit and rollback always clear it, so a thread
     * never keeps a finished transaction's connection.
     */
    private final ThreadLocal<ReusableConnection> connection = new ThreadLocal<>();

    private boolean replication;

    /**
     * The data source this pool opened from a url, closed with it. One handed in stays the
     * caller's: null here.
     */
    private final HikariDataSource opened;

    Pool(final Am am, final String url, final Properties properties) {
        this.am = am;
        final HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(url);
        if (properties != null && !properties.isEmpty()) {
            dataSource.setDataSourceProperties(properties);
        }
        // These are added after the caller's properties have been applied.
        dataSource.addDataSourceProperty("roundRobinLoadBalance", "true");
        dataSource.addDataSourceProperty("allowSlavesDownConnections", "true");
        dataSource.addDataSourceProperty("readFromMasterWhenNoSlaves", "true");
        dataSource.addDataSourceProperty("allowMultiQueries", "true");
        this.dataSource = dataSource;
        this.opened = dataSource;
        // The dialect is picked from the url, with this pool passed in.
        this.dialect = DialectManager.getDialect(this, url);
    }

    Pool(final Am am, final DataSource dataSource, final Dialect.Product product) {
        this.am = am;
        this.dataSource = dataSource;
        this.opened = null;
        this.dialect = DialectManager.getDialect(this, product);
    }

    /**
     * The alias is stored as well as registered, because each transactional connection is tagged
     * with it in getConnection.
     */
    public Pool as(String alias) {
        this.alias = alias;
        am.setAlias(alias, this);
        return this;
    }

    public Pool asDefault() {
        am.setDefaultPool(this);
        return this;
    }

    /**
     * Returns the thread's bound connection when there is one. Outside a transaction the caller
     * gets a plain pooled connection and owns it. Inside one, the connection is wrapped with this
     * pool's alias, switched to manual commit and bound, so statements on the thread share one
     * transaction. A failure to obtain a connection surfaces as DBOpenException.
     */
    public Connection getConnection() {
        Connection connection = this.connection.get();
        if (connection != null) {
            return connection;
        }
        try {
            connection = this.dataSource.getConnection();
        } catch (SQLException e) {
            throw new DBOpenException(e);
        }
        if (am.isTransacting()) {
            ReusableConnection reusableConnection = ReusableConnection.of(connection, alias);
            reusableConnection.setAutoCommit(false);
            this.connection.set(reusableConnection);
            return reusableConnection;
        }
        return connection;
    }

    /**
     * Does nothing when no connection is bound. Auto-commit is restored before the connection is
     * released. The finally block clears the binding and releases the connection even if commit
     * throws, so the next transaction starts fresh.
     */
    void commit() {
        ReusableConnection connection = this.connection.get();
        if (connection != null) {
            try {
                connection.commit();
                connection.setAutoCommit(true);
            } finally {
                this.connection.set(null);
                connection.shutdown();
            }
        }
    }

    /**
     * Same as commit, but discards the work. The binding is always cleared and the connection
     * released, even when rollback throws.
     */
    void rollback() {
        ReusableConnection connection = this.connection.get();
        if (connection != null) {
            try {
                connection.rollback();
                connection.setAutoCommit(true);
            } finally {
                this.connection.set(null);
                connection.shutdown();
            }
        }
    }

    Dialect getDialect() {
        return this.dialect;
    }

    /**
     * True only when the dialect supports replication and setReplication(true) was called; the
     * flag alone is not enough.
     */
    public boolean isReplication() {
        return dialect.supportsReplication() && replication;
    }

    public Pool setReplication(boolean replication) {
        this.replication = replication;
        return this;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * A DataSource passed in by the caller is left open, because opened is null for it.
     */
    void close() {
        if (opened != null) {
            opened.close();
        }
    }

}
