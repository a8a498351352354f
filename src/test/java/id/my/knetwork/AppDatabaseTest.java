/*
 * Checks the dao through the shared AppDatabase under Robolectric: rows come back newest first
 * with all fields intact and distinct ids, and deleteAll empties the table.
 */
package id.my.knetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @Test
    public void storesNewestFirstAndEmpties() {
        NotificationDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication())
            .notificationDao();
        // The instance is shared across tests, so leftover rows are cleared first; the expected
        // count of 3 depends on this.
        dao.deleteAll();
        // Inserted out of order (1000, 3000, 2000), so the expected order 3000, 2000, 1000 can
        // only come from the query's sort.
        dao.insert(new NotificationEntity("Lama", "isi lama", "ch_agenda", 1_000L));
        dao.insert(new NotificationEntity("Baru", "isi 'baru'", "ch_billing", 3_000L));
        dao.insert(new NotificationEntity("Tengah", "isi tengah", "default", 2_000L));

        List<NotificationEntity> all = dao.getAll();
        assertEquals(3, all.size());
        NotificationEntity newest = all.get(0);
        assertEquals("Baru", newest.title);
        // The quoted body round-trips intact because ContentValues binds values instead of
        // splicing them into SQL.
        assertEquals("isi 'baru'", newest.body);
        assertEquals("ch_billing", newest.type);
        assertEquals(3_000L, newest.timestamp);
        assertTrue(newest.id > 0);
        assertNotEquals(newest.id, all.get(1).id);
        assertEquals("Tengah", all.get(1).title);
        assertEquals("Lama", all.get(2).title);

        dao.deleteAll();
        assertTrue(dao.getAll().isEmpty());
    }
}
