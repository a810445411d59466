package nxd.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.DbPool;
import nxd.util.DbConnection;

/**
 * One id column of the traffic tables: maps a value to its id in the lookup table
 * log_<name>(id, <name>), inserting the value when it is absent. Ids are cached, so each value
 * reaches the database once. Called from the request threads through new StatRecord.
 */
class ColumnSpec {

    private final String name;
    private final int width;
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();

    /**
     * The slave flag changes nothing here: a slave's traffic connection already reaches the
     * master's database.
     */
    ColumnSpec(String name, boolean slave) {
        this.name = name;
        // log_domain.domain and log_detail.detail are varchar(255), the others varchar(100).
        this.width = (name.equals("domain") || name.equals("detail")) ? 255 : 100;
    }

    /**
     * Returns 0 when the database cannot be reached; such a value is looked up again next time.
     */
    int getId(String value) {
        // A null value is stored and cached as the empty string.
        String key = (value == null) ? "" : value;
        // Cut to the column width so the lookup matches what the insert stores. Values that share
        // their first 255 (or 100) characters share one id.
        if (key.length() > width) {
            key = key.substring(0, width);
        }
        // Cached ids are read without the lock.
        Integer id = ids.get(key);
        if (id != null) {
            return id;
        }
        // One lock per column, with the cache checked again inside it, so two threads missing the
        // same value insert it only once.
        synchronized (this) {
            id = ids.get(key);
            if (id != null) {
                return id;
            }
            // Only the column name is concatenated into the SQL. The value is always bound as a
            // parameter.
            String select = "select a.id from log_" + name + " a where a." + name + " = ?";
            try (DbConnection conn = DbPool.getInstance().connectTraffic()) {
                int found = conn.queryInt(select, key);
                // Inserts only when the select found nothing, then reads back the new id. A failed
                // insert leaves 0.
                if (found == 0 && conn.execute("insert into log_" + name + "(" + name + ") values(?)", key)) {
                    found = conn.queryInt(select, key);
                }
                if (found > 0) {
                    ids.put(key, found);
                }
                return found;
            }
        }
    }
}
