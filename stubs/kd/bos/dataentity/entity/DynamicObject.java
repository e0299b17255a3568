// Stand-in for the host platform's data entity: a schema-less bag of properties of one entity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The properties in the order they were set; the stand-in's store and runner read them. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** A dotted path ("model.id") reads through references; a property named with the dot wins. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return values.get(name);
        }
        Object head = values.get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value instanceof String && !((String) value).isEmpty() ? Long.parseLong((String) value) : 0L;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An absent collection reads as a new empty one, which is kept on the object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }
}
