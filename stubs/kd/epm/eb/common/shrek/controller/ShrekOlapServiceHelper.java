// Stand-in for the OLAP server client: an in-memory cube per model and dataset, a cell being one member per dimension.
package kd.epm.eb.common.shrek.controller;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;

public class ShrekOlapServiceHelper {

    private static final Log log = LogFactory.getLog(ShrekOlapServiceHelper.class);

    /** cube ("model/dataset") -> cell (dimension -> member) -> value */
    private static final Map<String, Map<Map<String, String>, BigDecimal>> CUBES = new LinkedHashMap<>();

    public static synchronized void clear() {
        CUBES.clear();
    }

    /** Every cube's cells, keyed "model/dataset"; the runner prints them. */
    public static synchronized Map<String, Map<Map<String, String>, BigDecimal>> getCubes() {
        return new LinkedHashMap<>(CUBES);
    }

    public static IShrekSave saveDataByIncrement(Model model, Dataset dataset, String[] dimensionNums, Map<String, Long> idCodes) {
        String cubeKey = model.getId() + "/" + dataset.getId();
        return new IShrekSave() {
            private boolean closed;

            @Override
            public void add(String[] metas, BigDecimal value) {
                if (closed) {
                    throw new IllegalStateException("the save is closed");
                }
                Map<String, String> cell = new TreeMap<>();
                for (int i = 0; i < dimensionNums.length; i++) {
                    if (metas[i] == null) {
                        throw new IllegalArgumentException("no member for dimension " + dimensionNums[i]);
                    }
                    cell.put(dimensionNums[i], metas[i]);
                }
                synchronized (ShrekOlapServiceHelper.class) {
                    CUBES.computeIfAbsent(cubeKey, k -> new LinkedHashMap<>()).merge(cell, value, BigDecimal::add);
                }
                log.info("olap write op={}, event={}, cube={}, cell={}, value={}", OlapTraceServiceHelper.getTraceOpInfo(),
                        OlapContext.getSaveDataContext() == null ? null : OlapContext.getSaveDataContext().getEvent(), cubeKey, cell, value);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    /**
     * The sum of the cells matching every member; a member that is null or the dimension's own
     * number (its root) matches the whole dimension.
     */
    public static synchronized BigDecimal queryData(Model model, Dataset dataset, String[] dimensionNums, String[] metas) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<Map<String, String>, BigDecimal> cell : CUBES.getOrDefault(model.getId() + "/" + dataset.getId(), new LinkedHashMap<>()).entrySet()) {
            boolean matches = true;
            for (int i = 0; i < dimensionNums.length && matches; i++) {
                matches = metas[i] == null || metas[i].equals(dimensionNums[i]) || metas[i].equals(cell.getKey().get(dimensionNums[i]));
            }
            sum = matches ? sum.add(cell.getValue()) : sum;
        }
        return sum;
    }
}
