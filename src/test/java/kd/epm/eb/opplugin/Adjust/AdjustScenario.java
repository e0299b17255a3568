/*
 * Shared fixture for the adjust tests. It loads the example store and cube, loads records by
 * entity and id, and runs operations on bills through the host's operation service. It also sums
 * cube cells matched by "Dimension=member" filters.
 */
package kd.epm.eb.opplugin.Adjust;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/** The adjust example's store and cube, and the operations run on its bills as the host runs them. */
final class AdjustScenario {

    static final String BILL = "eb_adjustbill";

    static void load() throws Exception {
        ScenarioRunner.load("example/adjust.json");
    }

    static DynamicObject load(String entityName, long id) {
        return BusinessDataServiceHelper.loadSingle(entityName, "*", new QFilter("id", "=", id).toArray());
    }

    static OperationResult operate(String operationKey, long... billIds) {
        DynamicObject[] bills = new DynamicObject[billIds.length];
        for (int i = 0; i < billIds.length; i++) {
            // Each bill is loaded fresh from the store, so the operation sees saved state, not
            // objects held by the test.
            bills[i] = load(BILL, billIds[i]);
        }
        // All given bills go to one operation call, so a batch check such as the audit maximum
        // sees them together.
        return OperationServiceHelper.executeOperate(operationKey, BILL, bills);
    }

    /** The sum (whole) of the cube's cells whose members include all the given "Dimension=member" pairs. */
    static long cells(String... members) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<Map<String, String>, BigDecimal> cube : ShrekOlapServiceHelper.getCubes().values()) {
            for (Map.Entry<Map<String, String>, BigDecimal> cell : cube.entrySet()) {
                boolean matches = true;
                for (String member : members) {
                    // A filter must hold exactly one "=". A cell lacking the dimension gets null
                    // from get, fails the match and is not summed. With no filters, every cell of
                    // every cube is summed.
                    String[] pair = member.split("=");
                    matches &= pair[1].equals(cell.getKey().get(pair[0]));
                }
                sum = matches ? sum.add(cell.getValue()) : sum;
            }
        }
        // longValueExact throws if the sum has a fraction or exceeds the long range. The tests
        // therefore only compare whole amounts.
        return sum.longValueExact();
    }

    private AdjustScenario() {
    }
}
