// Stand-in for the host platform's query filter: "=" and "in" on a property path, joined by and.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Here the filter is checked in memory against rows already loaded, whereas the platform's
     * filter becomes part of a database query.
     */
    public boolean test(DynamicObject row) {
        Object rowValue = row.get(property);
        boolean passed;
        if ("=".equals(cp)) {
            passed = same(rowValue, value);
        } else if ("in".equals(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            passed = values.stream().anyMatch(v -> same(rowValue, v));
        } else {
            // Other compare types that the platform's filter takes, such as ">" or "like", throw
            // IllegalArgumentException in this stub.
            throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
        return passed && ands.stream().allMatch(filter -> filter.test(row));
    }

    /**
     * A reference compares by its id; an empty value equals 0, false or an empty text, as the
     * database stores them.
     */
    static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).get("id") : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).get("id") : b;
        if (a instanceof Number || b instanceof Number) {
            try {
                return decimal(a).compareTo(decimal(b)) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.parseBoolean(String.valueOf(a)) == Boolean.parseBoolean(String.valueOf(b));
        }
        return String.valueOf(a == null ? "" : a).equals(String.valueOf(b == null ? "" : b));
    }

    /** Orders values as the database would: empty first, numbers by value, the rest as text. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).get("id") : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).get("id") : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal decimal(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
