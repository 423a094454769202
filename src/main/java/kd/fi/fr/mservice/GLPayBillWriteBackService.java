/*
 * Service contract for pay plan write-back and upstream checks, both for downstream rows and for
 * agent pay bills.
 */
package kd.fi.fr.mservice;

import java.util.List;
import java.util.Map;

/**
 * 总账付款单付款计划反写服务：下游单据保存、付款、退票时反写付款计划，保存前校验上游单据
 */
public interface GLPayBillWriteBackService {
    Object writeBackPayPlan(Object param);

    Object writeBackPayPlanByAgentPay(Object param);

    String checkPayBill(List<Map<String, Object>> paramList);

    String checkAgentPayBill(Map<String, Object> paramMap);
}
