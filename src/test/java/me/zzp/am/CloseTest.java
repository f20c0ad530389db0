/*
 * Checks who closes what. An Ao opened from a url owns its pool, closes it and then refuses
 * queries. An Ao taken from an Am does not close the shared pool. Closing the Am closes the pools
 * it opened from urls but leaves a DataSource that was handed in usable.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

import com.zaxxer.hikari.HikariDataSource;

import me.zzp.am.d.Dialect;
import me.zzp.am.ex.DBOpenException;

class CloseTest {

    @Test
    void closingAnOpenedAoClosesItsPool() {
        Ao ao = Databases.open("sqlite");
        assertEquals(1, (int) ao.value("select 1"));
        HikariDataSource dataSource = (HikariDataSource) ao.getPool().getDataSource();
        ao.close();
        assertTrue(dataSource.isClosed());
        // Once closed, a query is expected to fail with DBOpenException rather than reopen the
        // pool.
        assertThrows(DBOpenException.class, () -> ao.value("select 1"));
    }

    @Test
    void closingASharedAoLeavesTheAmOpen() {
        JdbcDataSource handed = new JdbcDataSource();
        handed.setURL(Databases.url("h2"));
        Am am = new Am();
        Pool opened = am.connect(Databases.url("sqlite")).as("file");
        am.connect(handed, Dialect.Product.Standard).as("handed");
        am.getAo("file").close();
        // Still answers, since closing the Ao from getAo left the Am's "file" pool open.
        assertEquals(1, (int) am.value("file", "select 1"));
        am.close();
        assertTrue(((HikariDataSource) opened.getDataSource()).isClosed());
        // H2 still answers through the handed DataSource after am.close(). The url's
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive.
        assertEquals(1, (int) am.value("handed", "select 1"));
    }

}
