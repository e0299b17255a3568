// Stand-in for the host platform's RollbackOperationArgs.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs extends OperationArgs {

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
