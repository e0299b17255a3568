// Stand-in for the host platform's operation service: runs the plug-ins registered for an entity's operation.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperationServiceHelper {

    private static final Log log = LogFactory.getLog(OperationServiceHelper.class);

    /** The module's registration: "entity.operation=plug-in class[,plug-in class]". */
    private static final String REGISTRATION = "operations.properties";

    /**
     * Runs the operation's life cycle on the given bills: loading, validators, before (a cancel
     * ends it), begin, the host's own save for "save", end. A throw rolls back and fails.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        try {
            plugIns = loadPlugIns(entityName, operationKey);
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onPreparePropertys(prepareArgs);
                plugIn.onAddValidators(validatorArgs);
            }
            ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
            for (int i = 0; i < dataEntities.length; i++) {
                extended[i] = new ExtendedDataEntity(dataEntities[i]);
            }
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                validator.setDataEntities(extended);
                validator.validate();
            }
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, dataEntities);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(beforeArgs);
            }
            if (beforeArgs.isCancel()) {
                String message = beforeArgs.getCancelMessage();
                return new OperationResult(false, message == null ? "operation " + operationKey + " was cancelled" : message);
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
            }
            if ("save".equals(operationKey)) {
                SaveServiceHelper.save(dataEntities);
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities));
            }
            return new OperationResult(true, null);
        } catch (Exception ex) {
            // The plug-ins are told to roll back here, but rows already written by the save above
            // stay in the store; the platform runs the operation in a database transaction, which
            // it rolls back.
            log.error("{}.{} failed: {}", entityName, operationKey, ex);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.rollbackOperation(new RollbackOperationArgs(operationKey, dataEntities));
            }
            return new OperationResult(false, ex.getMessage());
        }
    }

    private static List<AbstractOperationServicePlugIn> loadPlugIns(String entityName, String operationKey)
            throws IOException, ReflectiveOperationException {
        Properties registration = new Properties();
        try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream(REGISTRATION)) {
            registration.load(in);
        }
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        String classNames = registration.getProperty(entityName + "." + operationKey, "");
        for (String className : classNames.split(",")) {
            if (!className.trim().isEmpty()) {
                plugIns.add((AbstractOperationServicePlugIn) Class.forName(className.trim()).getDeclaredConstructor().newInstance());
            }
        }
        return plugIns;
    }
}
