/*
 * Builds the budget balances that the adjust check compares against. For each map of dimension
 * number to member number, it looks up the account's control setting and resolves the members from
 * the model cache. It then reads the cube sum and the occupation for that cell. Each result is
 * wrapped in a BudgetBalance together with the period's year member, the setting, and the business
 * model's custom dimensions. The adjust and submit amounts come from maps keyed by
 * BudgetAdjustCheckUtils.getMemberKey, so callers must build those maps with that same key.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.BgControlSetting;
import kd.epm.eb.control.impl.BizModel;
import kd.epm.eb.control.impl.BudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;

/**
 * 预算控制：查询预算余额
 */
public class BgControlCallerImpl {

    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimMaps, Collection<String> types,
                                                   boolean isView, Long bizModelId) {
        // Without adjust or submit maps, every balance carries zero for both amounts, so its check
        // figures equal its plain budget and balance.
        return queryBalance(modelId, dimMaps, types, isView, bizModelId, null, null);
    }

    /**
     * 每组维度成员，其科目设置了所给周期类型的控制(给定业务模型时限于该业务模型)，得到一个余额：预算数为cube合计减预占，
     * 余额为cube合计；调整数与预算审核金额按维度成员标识取自所给集合，没有时为0
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimMaps, Collection<String> types,
                                                   boolean isView, Long bizModelId, Map<String, BigDecimal> adjustValueMap,
                                                   Map<String, BigDecimal> submitValueMap) {
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Collection<IBudgetBalance> balances = new ArrayList<>(dimMaps.size());
        for (Map<String, String> dimMap : dimMaps) {
            // The setting is matched on model, account number and any of the requested setting
            // types. A cell whose account has no setting of those types produces no balance at
            // all.
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                    .and("account.number", "=", dimMap.get(SysDimensionEnum.Account.getNumber()))
                    .and("settingtype", "in", types);
            if (IDUtils.isNotNull(bizModelId)) {
                qfBuilder.and("businessmodel", "=", bizModelId);
            }
            DynamicObject setting = BusinessDataServiceHelper.loadSingle("eb_controlsetting", "settingtype,isbeyond,groupname,businessmodel", qfBuilder.toArray());
            if (setting == null) {
                // A skipped cell is simply absent from the result, so the result can be shorter
                // than dimMaps and is not index-aligned with it.
                continue;
            }
            Map<String, Member> members = new HashMap<>(16);
            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                // Members the cache cannot resolve are left out of the map, and getMember on the
                // balance then returns null for that dimension.
                Member member = cacheHelper.getMember(entry.getKey(), null, entry.getValue());
                if (member != null) {
                    members.put(entry.getKey(), member);
                }
            }
            // The account member's dataset decides which cube both queries read.
            Long datasetId = members.get(SysDimensionEnum.Account.getNumber()).getDatasetId();
            BigDecimal balance = AdjustHelper.queryCellData(modelId, datasetId, dimMap);
            // The budget is the cube value minus the occupation, and the balance is the cube value
            // itself. For example, a cube value of 1000 with 200 occupied gives a budget of 800
            // and a balance of 1000.
            BigDecimal budget = balance.subtract(AdjustHelper.queryOccupationData(modelId, datasetId, dimMap));
            // 期间所属年度：期间编码第一个"."之前的部分
            String yearNumber = dimMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).split("\\.")[0];
            // The key must be built exactly as getAdjustValueMap builds it. Otherwise the lookups
            // below miss and yield zero.
            String memberKey = BudgetAdjustCheckUtils.getMemberKey(dimMap);
            balances.add(new BudgetBalance(members, cacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, yearNumber),
                    new BgControlSetting(setting), new BizModel(new ArrayList<>(AdjustHelper.getCustomDimsByBizModel(modelId, setting.getLong("businessmodel.id")).values())),
                    budget, balance, getValue(adjustValueMap, memberKey), getValue(submitValueMap, memberKey)));
        }
        return balances;
    }

    private static BigDecimal getValue(Map<String, BigDecimal> values, String memberKey) {
        // A null map and an absent key both give zero, so a missing amount never causes an error
        // in the BudgetBalance arithmetic.
        BigDecimal value = values == null ? null : values.get(memberKey);
        return value == null ? BigDecimal.ZERO : value;
    }
}
