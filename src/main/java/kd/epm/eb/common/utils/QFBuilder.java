/*
 * Collects filter conditions joined by AND. The constructor adds the first condition and each and
 * call appends another.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构建
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(4);

    public QFBuilder(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFBuilder and(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        // Returns this builder so calls can be chained; toArray returns the conditions in the
        // order they were added.
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
