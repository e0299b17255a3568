// Stand-in for the host platform's validator base: the host hands in the entities, then calls validate.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public abstract void validate();
}
