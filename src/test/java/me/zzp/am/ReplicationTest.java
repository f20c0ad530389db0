/*
 * Checks that, with replication enabled on a pool, statements outside a transaction run on the
 * replica connection while those inside tx run on the source. connection_id tells the two
 * connections apart. Turning replication off sends plain reads back to the source connection.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class ReplicationTest {

    @Test
    void readsOutsideTransactionsGoToTheReplica() {
        String url = "jdbc:mysql:replication://" + Databases.MYSQL_HOST + "," + Databases.MYSQL_REPLICA + "/test";
        try (Am am = new Am()) {
            Pool pool = am.connect(url, "root", "").as("replicated").setReplication(true);
            Ao ao = am.getAo("replicated");
            Databases.create(ao, "mysql", "written", "n int");
            String id = "select connection_id()";
            // Outside a transaction this read goes to the replica.
            long replica = ao.value(Long.class, id);
            // Inside tx the same query runs on the source, so the two ids differ.
            long source = ao.tx(() -> ao.value(Long.class, id));
            assertNotEquals(source, replica);
            assertEquals(1, ao.execute("insert into written (n) values (?)", 1));
            pool.setReplication(false);
            // With replication off, a plain read now reports the source connection id, and the
            // count sees the insert.
            assertEquals(source, (long) ao.value(Long.class, id));
            assertEquals(1L, (long) ao.value(Long.class, "select count(*) from written"));
        }
    }

}
