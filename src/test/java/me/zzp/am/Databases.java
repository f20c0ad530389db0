/*
 * Every other test reaches a database through url or open and builds its tables through create.
 * The tests therefore differ only by the key: "sqlite", "h2", "postgres", or anything else for
 * MySQL.
 */
package me.zzp.am;

import java.io.File;

/**
 * The test databases. The servers are found through settings: a system property, else the
 * environment variable of the same name in capitals with '_' for '.', both on this machine unless
 * set otherwise.
 */
final class Databases {

    static String setting(String name, String fallback) {
        // For example, am.pg.host is read as a system property, else from AM_PG_HOST. The property
        // wins when both are set, and the fallback applies when neither is.
        String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        return value != null ? value : fallback;
    }

    static final String PG_HOST = setting("am.pg.host", "127.0.0.1:5432");
    static final String MYSQL_HOST = setting("am.mysql.host", "127.0.0.1:3306");
    /**
     * The same server under another name, read as the replica of a replication url.
     */
    static final String MYSQL_REPLICA = setting("am.mysql.replica", "localhost:3306");

    static String url(String database) {
        switch (database) {
            case "sqlite":
                // Deletes the file so each SQLite test starts empty. The delete result is ignored,
                // so a missing file is fine.
                new File("target/test.db").delete();
                return "jdbc:sqlite:target/test.db";
            case "h2":
                // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection
                // closes, so data outlives any single pooled connection.
                return "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1";
            case "postgres":
                return "jdbc:postgresql://" + PG_HOST + "/test?user=postgres";
            // Any key not matched above, including "mysql", gets MySQL.
            default:
                return "jdbc:mysql://" + MYSQL_HOST + "/test?user=root&password=";
        }
    }

    static Ao open(String database) {
        return Ao.open(url(database));
    }

    /**
     * Drops and creates a table with a generated id before the given columns.
     */
    static void create(Ao ao, String database, String table, String columns) {
        // Picks the generated-key syntax. Anything but SQLite and PostgreSQL, H2 included, uses
        // auto_increment.
        String id = database.equals("sqlite") ? "integer primary key autoincrement"
                : database.equals("postgres") ? "serial primary key" : "int auto_increment primary key";
        ao.execute("drop table if exists " + table);
        ao.execute(String.format("create table %s (id %s, %s)", table, id, columns));
        // The table was just dropped and recreated, so the caches are cleared before tests use it.
        ao.cleanCaches();
    }

}
