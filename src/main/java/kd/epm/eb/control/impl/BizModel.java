/*
 * Holds a business model's user-defined dimensions, which are used to list a balance's custom
 * members by name. The collection is kept as given, without copying.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;

import kd.epm.eb.common.model.Dimension;

/**
 * 业务模型
 */
public class BizModel {

    private final Collection<Dimension> userDefinedDimensions;

    public BizModel(Collection<Dimension> userDefinedDimensions) {
        this.userDefinedDimensions = userDefinedDimensions;
    }

    public Collection<Dimension> getUserDefinedDimensions() {
        return userDefinedDimensions;
    }
}
