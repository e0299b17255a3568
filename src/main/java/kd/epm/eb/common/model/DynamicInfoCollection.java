/*
 * Holds a list of property maps, each wrapped in an InfoObject, and reports whether the list is
 * empty.
 */
package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 动态信息集合：每项为一组属性名与值
 */
public class DynamicInfoCollection {

    /**
     * getValues returns this list itself, so callers add entries through it.
     */
    private final List<InfoObject> values = new ArrayList<>(16);

    public List<InfoObject> getValues() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public static class InfoObject {

        private final Map<String, Object> props;

        public InfoObject(Map<String, Object> props) {
            this.props = props;
        }

        public Object getValueByPropName(String propName) {
            // Returns null both for a missing property and for one stored with a null value.
            return props.get(propName);
        }
    }
}
