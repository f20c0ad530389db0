/*
 * Verifies that a registered Aspect is called once per statement and once per batch, receiving the
 * alias, the SQL and the parameters. The work itself runs only when the hook calls fn.run(). The
 * hook is global, so registering null after each test keeps it from leaking into other tests.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AspectTest {

    @AfterEach
    void unregister() {
        Aspect.register(null);
    }

    @Test
    void runsAroundStatementsAndBatches() {
        List<Object[]> calls = new ArrayList<>();
        try (Am am = new Am()) {
            am.connect(Databases.url("sqlite")).as("main");
            am.execute("main", "create table seen (n int)");
            // Registered after the create so that statement is not counted. The three calls
            // expected are the insert, the value query and the batch.
            Aspect.register((alias, sql, parameters, fn) -> {
                calls.add(new Object[]{alias, sql, parameters});
                fn.run();
            });
            assertEquals(1, am.execute("main", "insert into seen values (?)", 1));
            assertEquals(1, (int) am.value("main", "select n from seen where n = ?", 1));
            am.batch("main", "insert into seen values (?)", new Object[][]{{2}, {3}});
        }
        assertEquals(3, calls.size());
        assertEquals("main", calls.get(0)[0]);
        assertEquals("insert into seen values (?)", calls.get(0)[1]);
        // The second call is the query, whose parameters arrive as the Object[] given to value.
        assertArrayEquals(new Object[]{1}, (Object[]) calls.get(1)[2]);
        assertEquals("insert into seen values (?)", calls.get(2)[1]);
        // For a batch the hook is expected to receive null parameters, unlike single statements.
        assertNull(calls.get(2)[2]);
    }

}
