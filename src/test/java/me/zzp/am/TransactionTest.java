/*
 * Checks the tx semantics of Ao on SQLite and PostgreSQL. A thrown exception rolls the work back
 * and arrives wrapped in TransactionException; a normal return commits. A nested tx joins the
 * outer one, so a second connection sees nothing until the outer block ends. A commit that fails
 * must still return its connection to the Hikari pool.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import me.zzp.am.ex.TransactionException;

class TransactionTest {

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "postgres"})
    void commitsOnReturnRollsBackOnThrow(String database) {
        String url = Databases.url(database);
        try (Ao ao = Ao.open(url); Ao other = Ao.open(url)) {
            Databases.create(ao, database, "ledger", "amount int");
            String count = "select count(*) from ledger";
            // The IllegalStateException is wrapped, and its message survives as the cause's
            // message.
            TransactionException e = assertThrows(TransactionException.class, () -> ao.tx(() -> {
                ao.execute("insert into ledger (amount) values (?)", 1);
                throw new IllegalStateException("undo");
            }));
            assertEquals("undo", e.getCause().getMessage());
            // The insert of 1 was rolled back.
            assertEquals(0L, (long) ao.value(Long.class, count));

            long seen = ao.tx(() -> {
                ao.execute("insert into ledger (amount) values (?)", 2);
                // The inner tx joins the outer transaction, so its insert commits only with it.
                ao.tx(() -> {
                    ao.execute("insert into ledger (amount) values (?)", 3);
                });
                // The separate connection sees no rows before the outer commit.
                assertEquals(0L, (long) other.value(Long.class, count));
                return ao.value(Long.class, count);
            });
            // Inside the transaction both inserts, 2 and 3, are visible.
            assertEquals(2L, seen);
            // After commit the other connection sees 2 + 3 = 5.
            assertEquals(5L, (long) other.value(Long.class, "select sum(amount) from ledger"));
        }
    }

    @Test
    void aFailedCommitStillReleasesTheConnection() {
        try (Ao ao = Databases.open("postgres")) {
            // The deferred unique constraint is checked only at commit, so the duplicate insert
            // fails there rather than at execute.
            Databases.create(ao, "postgres", "deferred", "code int unique deferrable initially deferred");
            HikariPoolMXBean pool = ((HikariDataSource) ao.getPool().getDataSource()).getHikariPoolMXBean();
            assertThrows(TransactionException.class, () -> ao.tx(() -> {
                ao.execute("insert into deferred (code) values (1), (1)");
            }));
            // Zero active connections shows that the failed commit still released its connection.
            assertEquals(0, pool.getActiveConnections());
        }
    }

}
