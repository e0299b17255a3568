/*
 * Checks a budget adjustment bill and fills in final figures on the rows it is compared against.
 * validate reads the bill type of the first entity. Both known types run IsAdjustment: it first
 * collects a message for every adjustment-check balance that exceeded a setting that forbids
 * exceeding, and throws them as one exception; otherwise it writes budget plus adjustment into
 * each compare row whose dimensions match a balance. The post-type bill then also runs IsAdjust,
 * which requires the adjustment rows of each group to sum to zero. All inputs are supplied through
 * the constructors before validate runs.
 */
package kd.epm.eb.opplugin.Adjust;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;

/**
 * 判断调整是否超预算
 *
 */
public class IsSuperPassBudgetValidator extends AbstractValidator {
    private final static Log log = LogFactory.getLog(IsSuperPassBudgetValidator.class);

    /**
     * Supplies the custom-dimension descriptors whose controlkey and number drive customDimsSame.
     */
    private DynamicInfoCollection dynamicInfoCollection;
    /**
     * Compare rows whose finaldata is overwritten in place by setFinaladata when a balance matches
     * them.
     */
    private List<CompareDataPojo> finalDataByPeriodAndOrg;//最终数据
    private Collection<IBudgetBalance> iBudgetBalances;
    /**
     * Left null by the three-argument constructor, in which case IsAdjustment skips the
     * over-budget check and goes straight to setting final data.
     */
    private Collection<IBudgetBalance> checkIBudgetBalances;//调整检查结果集

    /**
     * DecimalFormat is not thread-safe, so each thread gets its own; "#.##" keeps at most two
     * fraction digits and drops trailing zeros, e.g. 1234.567 becomes "1234.57" and 5.0 becomes
     * "5".
     */
    private static final ThreadLocal<DecimalFormat> BALANCE_FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("#.##"));

    public IsSuperPassBudgetValidator(DynamicInfoCollection dynamicInfoCollection, List<CompareDataPojo> finalDataByPeriodAndOrg, Collection<IBudgetBalance> iBudgetBalances) {
        this.dynamicInfoCollection = dynamicInfoCollection;
        this.finalDataByPeriodAndOrg = finalDataByPeriodAndOrg;
        this.iBudgetBalances = iBudgetBalances;
    }

    public IsSuperPassBudgetValidator(DynamicInfoCollection dynamicInfoCollection, List<CompareDataPojo> finalDataByPeriodAndOrg, Collection<IBudgetBalance> iBudgetBalances
            , Collection<IBudgetBalance> checkIBudgetBalances) {
        this.dynamicInfoCollection = dynamicInfoCollection;
        this.finalDataByPeriodAndOrg = finalDataByPeriodAndOrg;
        this.iBudgetBalances = iBudgetBalances;
        this.checkIBudgetBalances = checkIBudgetBalances;
    }

    /**
     * Only the first entity's bill type is read, and an empty batch does nothing; a null billtype
     * would throw NullPointerException at equals.
     */
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length > 0) {

            DynamicObject doc = dataEntities[0].getDataEntity();
            if (doc.getString("billtype").equals(EbAdjBillTypeEnum.adjust.getNumber())) {
                IsAdjustment();
            } else if (doc.getString("billtype").equals(EbAdjBillTypeEnum.adjpst.getNumber())) {
                IsAdjustment();
                IsAdjust(doc);
            } else {
                throw new KDBizException(ResManager.loadKDString("该单据不存在。", "IsSuperPassBudgetValidator_0", "epm-eb-opplugin", new Object[0]));
            }
        }
    }

    /**
     * @功能描述: 1 调整检查结果中存在不可超预算且超出的数据时，汇总提示并抛出异常；
     * 2 维度成员一致时，用【预算数】加【调整数】设置【最终数据】
     */
    public void IsAdjustment() {
        // Fetched once and reused by customDimsSame for every balance and compare row pair.
        List<DynamicInfoCollection.InfoObject> values = dynamicInfoCollection.getValues();

        // 判断超预算审核不通过是否提示
        if (checkIBudgetBalances != null && checkIBudgetBalances.size() != 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (IBudgetBalance ibe : checkIBudgetBalances) {
                log.info("adjust check balance by eb audit getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true)
                        + " controltype = " + ibe.getSetting().getSettingType() + " getBalance() = " + ibe.getBalance() + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
                        + " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond() + " getBudget() = " + ibe.getBudget() + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());

                // Reports a row only when its control setting disallows going beyond budget and
                // the adjustment check flagged it as beyond; all other rows pass silently.
                if (!ibe.getSetting().isBeyond() && ibe.getAdjustCheckBeyond()) {
                    Collection<Dimension> userDefineDims = ibe.getBizModel().getUserDefinedDimensions();
                    String memberString = BgControlUtils.getMemberString(ibe, true, userDefineDims);

                    // Here the period label is year name followed by period name, unlike
                    // bgmIsAdjustment, which shows the period alone.
                    String periodStr = BudgetAdjustCheckUtils.showMemberName(ibe.getYear(true)) + BudgetAdjustCheckUtils.showMemberName(ibe.getPeriod(true));
                    String adjustCheckBalanceStr = BALANCE_FORMAT.get().format(ibe.getAdjustCheckBalance());
                    String groupName = BudgetAdjustCheckUtils.showGroupName(ibe.getSetting());
                    String msg = "";
                    // One of four message templates is chosen by whether the dimension string and
                    // the group name are empty, so blank labels never appear in the text.
                    if (StringUtils.isNotEmpty(memberString) && StringUtils.isNotEmpty(groupName)) {
                        msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，辅助维度：%3，控制方式：%4，分组状态：%5，预算期间：%6，可用预算余额：%7，调整检查不通过不允许审核；"
                                , "IsSuperPassBudgetValidator_8", "epm-eb-opplugin"
                                , BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true)), BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
                                , memberString, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting()), groupName, periodStr, adjustCheckBalanceStr);
                    } else if (StringUtils.isNotEmpty(memberString) && StringUtils.isEmpty(groupName)) {
                        msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，辅助维度：%3，控制方式：%4，预算期间：%5，可用预算余额：%6，调整检查不通过不允许审核；"
                                , "IsSuperPassBudgetValidator_9", "epm-eb-opplugin"
                                , BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true)), BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
                                , memberString, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting()), periodStr, adjustCheckBalanceStr);
                    } else if (StringUtils.isEmpty(memberString) && StringUtils.isNotEmpty(groupName)) {
                        msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，控制方式：%3，分组状态：%4，预算期间：%5，可用预算余额：%6，调整检查不通过不允许审核；"
                                , "IsSuperPassBudgetValidator_10", "epm-eb-opplugin"
                                , BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true)), BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
                                , BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting()), groupName, periodStr, adjustCheckBalanceStr);
                    } else {
                        msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，控制方式：%3，预算期间：%4，可用预算余额：%5，调整检查不通过不允许审核；"
                                , "IsSuperPassBudgetValidator_11", "epm-eb-opplugin"
                                , BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true)), BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
                                , BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting()), periodStr, adjustCheckBalanceStr);
                    }
                    // Messages are gathered rather than thrown one by one so the user sees every
                    // failing row in a single exception.
                    stringBuilder.append(msg).append("\r\n");
                }
            }
            if (stringBuilder.length() > 0) {
                throw new KDBizException(stringBuilder.toString());
            }
        }
        if (iBudgetBalances == null || iBudgetBalances.size() == 0) {
            return;
        }
        // Every balance is compared with every compare row; if several balances match the same
        // row, the last match decides its finaldata.
        for (IBudgetBalance ibe : iBudgetBalances) {
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                // customDimsSame is evaluated first, then account, org, period, version, year and
                // currency numbers must all be equal; a null member from any getter would throw
                // here.
                if (customDimsSame(ibe, com, values) && ibe.getAccount(false).getNumber().equals(com.getAccountNumber())
                        && ibe.getOrgUnit(false).getNumber().equals(com.getOrgnumber()) && ibe.getPeriod(false).getNumber().equals(com.getPreiod())
                        && ibe.getVersion(true).getNumber().equals(com.getVersionNumber()) && ibe.getYear(false).getNumber().equals(com.getYearNumber())
                        && ibe.getCurrency(true).getNumber().equals(com.getCurrencyNumber())) {
                    setFinaladata(ibe, com);
                }
            }

        }
    }

    /**
     * 检查余额中存在不可超预算且超出的数据时，汇总提示并抛出异常
     */
    public void bgmIsAdjustment() {
        if (iBudgetBalances == null) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (IBudgetBalance ibe : iBudgetBalances) {
            // The guard avoids building the long log string when info logging is off.
            if (log.isInfoEnabled()) {
                log.info("adjust check balance by bgmd audit getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true)
                        + " controltype = " + ibe.getSetting().getSettingType() + " getBalance() = " + ibe.getBalance() + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
                        + " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond() + " getBudget() = " + ibe.getBudget() + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
            }
            if (!ibe.getSetting().isBeyond() && ibe.getAdjustCheckBeyond()) {

                Collection<Dimension> userDefineDims = ibe.getBizModel().getUserDefinedDimensions();
                String memberString = BgControlUtils.getMemberString(ibe, true, userDefineDims);
                String adjustCheckBalanceStr = BALANCE_FORMAT.get().format(ibe.getAdjustCheckBalance());
                String groupName = BudgetAdjustCheckUtils.showGroupName(ibe.getSetting());
                String msg = "";
                String periodStr = BudgetAdjustCheckUtils.showMemberName(ibe.getPeriod(true));
                if (StringUtils.isNotEmpty(memberString) && StringUtils.isNotEmpty(groupName)) {
                    msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，辅助维度：%3，控制方式：%4，分组状态：%5，预算期间：%6，可用预算余额：%7，调整检查不通过不允许审核；"
                            , "IsSuperPassBudgetValidator_8", "epm-eb-opplugin"
                            , BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true)), BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
                            , memberString, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting()), groupName, periodStr, adjustCheckBalanceStr);
                } else if (StringUtils.isNotEmpty(memberString) && StringUtils.isEmpty(groupName)) {
                    msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，辅助维度：%3，控制方式：%4，预算期间：%5，可用预算余额：%6，调整检查不通过不允许审核；"
                            , "IsSuperPassBudgetValidator_9", "epm-eb-opplugin"
                            , BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true)), BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
                            , memberString, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting()), periodStr, adjustCheckBalanceStr);
                } else if (StringUtils.isEmpty(memberString) && StringUtils.isNotEmpty(groupName)) {
                    msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，控制方式：%3，分组状态：%4，预算期间：%5，可用预算余额：%6，调整检查不通过不允许审核；"
                            , "IsSuperPassBudgetValidator_10", "epm-eb-opplugin"
                            , BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true)), BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
                            , BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting()), groupName, periodStr, adjustCheckBalanceStr);
                } else {
                    msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，控制方式：%3，预算期间：%4，可用预算余额：%5，调整检查不通过不允许审核；"
                            , "IsSuperPassBudgetValidator_11", "epm-eb-opplugin"
                            , BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true)), BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
                            , BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting()), periodStr, adjustCheckBalanceStr);
                }
                stringBuilder.append(msg).append("\r\n");
            }
        }
        if (stringBuilder.length() > 0) {
            throw new KDBizException(stringBuilder.toString());
        }
    }

    /**
     * @功能描述: adjustdata不等于0时返回true
     * @参数: [com]
     * @返回值: boolean
     *
     */
    public boolean adjustDataIsZero(CompareDataPojo com) {
        if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Null budget or adjustment counts as zero, so budget 100 with adjustment -30 stores 70, and a
     * null budget with adjustment 20 stores 20.
     */
    private static void setFinaladata(IBudgetBalance ibe, CompareDataPojo com) {

        BigDecimal budget = ibe.getBudget();
        if (budget == null) {
            budget = BigDecimal.ZERO;
        }
        BigDecimal adjustdata = com.getAdjustdata();
        if (adjustdata == null) {
            adjustdata = BigDecimal.ZERO;
        }
        //设置最终结果
        BigDecimal finalData = budget.add(adjustdata);
        com.setFinaldata(finalData);
    }

    /**
     * @参数: [ibe, com, values]
     * @返回值: boolean
     * @功能描述: 比较自定义维度成员编码是否一致
     */
    private boolean customDimsSame(IBudgetBalance ibe, CompareDataPojo com, List<DynamicInfoCollection.InfoObject> values) {
        int size = values.size();
        Map<String, String> customdimMap = com.getCustomdimMap();
        if (customdimMap == null) {
            return true;
        }

        for (int i = 0; i < size; i++) {
            String controlkey = values.get(i).getValueByPropName("controlkey").toString();
            // Drops the first three characters of controlkey so it matches the keys in the compare
            // row's map, e.g. "abcDept" becomes "Dept"; a key shorter than three characters would
            // throw.
            controlkey = controlkey.substring(3);
            String customMember = customdimMap.get(controlkey);
            // A dimension the row leaves blank is not compared, so it never makes the match fail.
            if (StringUtils.isEmpty(customMember)) {
                continue;
            }
            Member member = ibe.getMember(true, (String) values.get(i).getValueByPropName("number"));
            // A member that cannot be resolved, or that has no number, is treated as matching
            // rather than rejecting the pair.
            if (member != null && member.getNumber() != null && controlkey != null
                    && !member.getNumber().equals(customMember)) {
                return false;
            }
        }
        return true;

    }

    /**
     * @功能描述: 判断调整后是否平衡
     * @参数: [doc]
     * @返回值: void
     *
     */
    public static void IsAdjust(DynamicObject doc) {
        // Groups are visited in HashMap order, so which group is named first in an error is not
        // tied to entry order.
        Map<String, List<DynamicObject>> groups = getGroup(doc);
        DynamicObjectCollection multperiod = (DynamicObjectCollection) doc.get("multperiod");

        BigDecimal adjadjustdata = null;
        // Declared outside the group loop, so the total carries over from one group to the next
        // instead of restarting per group.
        BigDecimal finalData = BigDecimal.ZERO;// 判断调整数之和是否为0
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            List<DynamicObject> list = group.getValue();
            for (DynamicObject ldoc : list) {
                adjadjustdata = BigDecimal.ZERO;
                // The adjustment columns are numbered from 1 up to the number of multi-period
                // rows, e.g. with three periods the fields adjadjustdata1 to adjadjustdata3 are
                // summed for each entry.
                for (int i = 1; i <= multperiod.size(); i++) {
                    adjadjustdata = adjadjustdata.add(ldoc.getBigDecimal("adjadjustdata" + i));//调整数
                }

                finalData = adjadjustdata.add(finalData);
            }
            // A non-zero total stops the check at the current group and names its group number in
            // the message.
            if (finalData.compareTo(BigDecimal.ZERO) != 0) {
                String message = ResManager.loadResFormat("提交失败,第%s组调整的数据不平衡，请调整后再提交。"
                        , "IsSuperPassBudgetValidator_5", "epm-eb-opplugin"
                        , group.getKey());
                throw new KDBizException(message);
            }
        }
    }

    /**
     * @功能描述: 获取组号，相同组号的分录
     * @参数: [doc]
     * @返回值: java.util.Map<java.lang.String,java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     *
     */
    private static Map<String, List<DynamicObject>> getGroup(DynamicObject doc) {
        // Keys are the adjgroupnum strings; entries keep their original order within each list,
        // and a null group number becomes its own key, as HashMap allows.
        Map<String, List<DynamicObject>> sameGroupMap = new HashMap<>();
        DynamicObjectCollection entryEntitys = doc.getDynamicObjectCollection("entryentity");
        for (DynamicObject edoc : entryEntitys) {
            String groupnum = edoc.getString("adjgroupnum");
            // The first entry of a group creates its list; later entries with the same number are
            // appended to it.
            if (!sameGroupMap.containsKey(groupnum)) {
                List<DynamicObject> groupList = new ArrayList<>();
                groupList.add(edoc);
                sameGroupMap.put(groupnum, groupList);
            } else {
                List<DynamicObject> list = sameGroupMap.get(groupnum);
                list.add(edoc);
            }
        }
        return sameGroupMap;
    }
}
