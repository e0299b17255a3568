// Stand-in for the host platform's database of entities: one in-memory store, entity name -> rows by id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Rows are stored as copies in which a referenced entity keeps only its id, and are read back as
 * copies with each reference filled from its own row, so a reference always shows the current row.
 */
public class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> ROWS = new LinkedHashMap<>();

    private static long nextId = 1L;

    public static synchronized void clear() {
        ROWS.clear();
        nextId = 1L;
    }

    /** Stores a copy of the row; a new row (id 0) is given the next id first. */
    public static synchronized void save(DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0L) {
            id = nextId;
            row.set("id", id);
        }
        nextId = Math.max(nextId, id + 1);
        ROWS.computeIfAbsent(row.getEntityName(), k -> new LinkedHashMap<>()).put(id, toStored(row));
    }

    /** Copies of the rows that pass every filter, references filled, in id order. */
    public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : ROWS.getOrDefault(entityName, new LinkedHashMap<>()).values()) {
            DynamicObject row = resolve(stored);
            if (matches(row, filters)) {
                result.add(row);
            }
        }
        result.sort((a, b) -> Long.compare(a.getLong("id"), b.getLong("id")));
        return result;
    }

    public static synchronized int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = query(entityName, filters);
        for (DynamicObject row : rows) {
            ROWS.get(entityName).remove(row.getLong("id"));
        }
        return rows.size();
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (!filter.test(row)) {
                return false;
            }
        }
        return true;
    }

    private static DynamicObject toStored(DynamicObject row) {
        return copy(row, true);
    }

    private static DynamicObject resolve(DynamicObject row) {
        return copy(row, false);
    }

    private static DynamicObject copy(DynamicObject row, boolean storing) {
        DynamicObject copy = new DynamicObject(row.getEntityName());
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    rows.add(copy(entryRow, storing));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = copyReference((DynamicObject) value, storing);
            }
            copy.set(entry.getKey(), value);
        }
        return copy;
    }

    private static DynamicObject copyReference(DynamicObject reference, boolean storing) {
        long id = reference.getLong("id");
        if (id == 0L) {
            return copy(reference, storing);
        }
        DynamicObject target = storing ? null : ROWS.getOrDefault(reference.getEntityName(), new LinkedHashMap<>()).get(id);
        if (target != null) {
            return resolve(target);
        }
        DynamicObject stub = new DynamicObject(reference.getEntityName());
        stub.set("id", id);
        return stub;
    }
}
