package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 调整单服务
 */
public interface IAdjustBillService {

    /**
     * 写入占用数据
     * @param isAdd true-占用 false-回退占用
     */
    void saveOccupyData2Olap(AdjustBill adjustBill, boolean isAdd);

    /**
     * 写入调整数据
     * @param isAdd true-写入 false-回退
     */
    void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAdd);

    /**
     * 各组明细行的预算数(不含预占)；单据取实际数时为DataType为Actual的数
     * @return 分组标识 -> (分录行号, 数据)
     */
    Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill);

    /**
     * 明细行的预算余额
     */
    Collection<IBudgetBalance> queryBudgetBalance(AdjustBill adjustBill, List<CompareDataPojo> rows);
}
