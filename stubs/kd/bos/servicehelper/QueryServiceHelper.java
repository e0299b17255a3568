// Stand-in for the host platform's query service: flat rows of the selected fields from the in-memory store.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /**
     * Each row holds the selected names ("id,number,model.id"); a selected reference gives its id.
     * orderBy is a comma list of "field" or "field desc".
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = DataStore.query(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    byField = byField.reversed();
                }
                order = order == null ? byField : order.thenComparing(byField);
            }
            rows.sort(order);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            DynamicObject flat = new DynamicObject(entityName);
            for (String field : selectFields.split(",")) {
                Object value = row.get(field.trim());
                flat.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
            result.add(flat);
        }
        return result;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.query(entityName, filters).isEmpty();
    }
}
