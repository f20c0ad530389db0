/*
 * Exercises three things. The first is batch with SQL given directly or as a format whose %s is
 * filled from prefix values, with rows as arrays or as lists. The second is batching, which
 * commits every commit-size rows and again on close. The third is that failing batches give their
 * pooled connection back.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import me.zzp.am.ex.SqlExecuteException;

class BatchTest {

    @Test
    void batchesFillPrefixesAndBindRows() {
        try (Ao ao = Databases.open("sqlite")) {
            Databases.create(ao, "sqlite", "rows", "name varchar(10), n int");
            String insert = "insert into %s (name, n) values (?, ?)";
            ao.batch("insert into rows (name, n) values (?, ?)", new Object[][]{{"a", 1}, {"b", 2}});
            // "rows" fills the %s, giving the same insert as the plain form above.
            ao.batch(insert, new Object[]{"rows"}, new Object[][]{{"c", 3}});
            ao.batch("insert into rows (name, n) values (?, ?)", List.of(List.of("d", 4)));
            ao.batch(insert, List.of("rows"), List.of(List.of("e", 5)));
            assertEquals(List.of("a", "b", "c", "d", "e"), ao.values("select name from rows order by n"));
        }
    }

    @Test
    void batchingCommitsEveryCommitSizeRowsAndOnClose() {
        try (Ao ao = Databases.open("sqlite")) {
            Databases.create(ao, "sqlite", "rows", "n int");
            String count = "select count(*) from rows";
            // Set to 2 before batching starts and back to 1000 right after, yet the batch still
            // commits every 2 rows, so the size is taken when it is created. After five rows, 4
            // are visible (two commits of 2), and the fifth commits on close.
            Batch.setGlobalCommitSize(2);
            try (Batch batch = ao.batching("insert into %s (n) values (?)", "rows")) {
                Batch.setGlobalCommitSize(1000);
                for (int n = 1; n <= 5; n++) {
                    batch.execute(n);
                }
                assertEquals(4, (int) ao.value(count));
            }
            assertEquals(5, (int) ao.value(count));

            try (Batch batch = ao.batching("insert into rows (n) values (?)")) {
                // With a size of 3, four rows mean one commit of 3, so 5 + 3 = 8 rows are visible
                // before close.
                batch.setCommitSize(3);
                for (int n = 1; n <= 4; n++) {
                    batch.execute(n);
                }
                assertEquals(8, (int) ao.value(count));
            }
        } finally {
            // In finally, so a failed assertion cannot leave the global size at 2 for later tests.
            Batch.setGlobalCommitSize(1000);
        }
    }

    @Test
    void aFailedBatchStillReleasesItsConnection() {
        try (Ao ao = Databases.open("sqlite")) {
            Databases.create(ao, "sqlite", "rows", "n int unique");
            HikariPoolMXBean pool = ((HikariDataSource) ao.getPool().getDataSource()).getHikariPoolMXBean();
            // The second row repeats n = 1 and breaks the unique constraint.
            assertThrows(SqlExecuteException.class, () -> ao.batch("insert into rows (n) values (?)", new Object[][]{{1}, {1}}));
            assertThrows(SqlExecuteException.class, () -> ao.batching("insert into missing (n) values (?)"));
            // Zero active connections shows that both failure paths, during the batch and while
            // batching was being opened, released their connection to the Hikari pool.
            assertEquals(0, pool.getActiveConnections());
        }
    }

}
