package kd.epm.eb.business.adjust.service;

import kd.epm.eb.common.adjust.AdjustBill;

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
}
