/*
 * Runs the agent pay scenarios against both service implementations and expects them to behave
 * alike: validate, lock and pay, the upstream check, execute, repay and empty bills, bad
 * parameters and a refund. Each test starts from freshly seeded data. The loop that changes
 * amounts reseeds at the start of every pass, so the second service sees the same starting state
 * as the first.
 */
package kd.fi.fr.mservice;

import static kd.fi.fr.example.ServicesExample.PAY_BILL;
import static kd.fi.fr.example.ServicesExample.agentPay;
import static kd.fi.fr.example.ServicesExample.amounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.fr.example.ServicesExample;

class GLPayBillWriteBackByAgentPayTest {
    /**
     * Both implementations are listed, so each looped test checks that they agree.
     */
    private final List<GLPayBillWriteBackService> services =
        Arrays.asList(new GLPayBillWriteBackServiceImpl(), new GLPayBillWriteBackAgentPayServiceImpl());

    @BeforeEach
    void seed() {
        ServicesExample.seed();
    }

    @Test
    void agentPayValidatesLocksAndPaysThePayPlan() {
        for (GLPayBillWriteBackService service : services) {
            // This loop locks and pays, so each pass must start again from lock 0, paid 0.
            ServicesExample.seed();
            assertNull(service.writeBackPayPlanByAgentPay(agentPay("saveValidate")));
            assertNull(service.writeBackPayPlanByAgentPay(agentPay("save")));
            // save sets each plan row's lock to the agent pay amount, 300 and 200.
            assertEquals(" [row 1: lock 300, paid 0] [row 2: lock 200, paid 0]", amounts());
            assertNull(service.writeBackPayPlanByAgentPay(agentPay("pay")));
            // pay moves each lock to paid and leaves lock 0.
            assertEquals(" [row 1: lock 0, paid 300] [row 2: lock 0, paid 200]", amounts());
            Map<String, Object> param = agentPay("submitValidate");
            // After paying 300, row 1's unpaid amount is 1000 − 300 = 700, so 701 fails with a
            // fault naming row 1.
            entryRow(param).set("amount", new BigDecimal("701"));
            assertEquals("第1行：本次金额701超过付款计划未付金额700。", service.writeBackPayPlanByAgentPay(param));
        }
    }

    @Test
    void agentPayCheckAnswersWhyTheUpstreamBillCannotBeUsed() {
        for (GLPayBillWriteBackService service : services) {
            // The seeded bill is audited and both plan rows exist, so the check passes.
            assertNull(service.checkAgentPayBill(agentPay("save")));
            Map<String, Object> param = agentPay("submit");
            // Only row 1 points at the missing bill 9. Row 2 still passes, so the answer holds
            // just the row 1 fault.
            entryRow(param).set("sourcepk", 9L);
            assertEquals("第1行：源单9不存在。", service.checkAgentPayBill(param));
        }
    }

    @Test
    void executeWritesBackTheAgentPayBill() throws Exception {
        CommonParam param = new CommonParam();
        param.put("param", agentPay("save"));
        // execute reads the agent pay map under the key param and, for save, locks 300 and 200.
        assertNull(new GLPayBillWriteBackAgentPayServiceImpl().execute(param, null));
        assertEquals(" [row 1: lock 300, paid 0] [row 2: lock 200, paid 0]", amounts());
        // A null operate makes execute throw KDBizException with the parsing message, whereas
        // writeBackPayPlanByAgentPay answers that message as a result.
        param.put("param", agentPay(null));
        assertEquals("接口入参解析异常。", assertThrows(KDBizException.class,
            () -> new GLPayBillWriteBackAgentPayServiceImpl().execute(param, null)).getMessage());
    }

    @Test
    void repayAndEmptyAgentPayBillsAreNotWrittenBack() {
        for (GLPayBillWriteBackService service : services) {
            Map<String, Object> repay = agentPay("save");
            // A repay bill is passed over: the write-back answers null, the check finds no fault,
            // and the amounts stay as seeded.
            agentPayBill(repay).set("isrepay", Boolean.TRUE);
            assertNull(service.writeBackPayPlanByAgentPay(repay));
            assertNull(service.checkAgentPayBill(repay));

            Map<String, Object> empty = agentPay("save");
            // With no entry rows the write-back throws while the check answers null.
            agentPayBill(empty).getDynamicObjectCollection("entry").clear();
            assertThrows(KDBizException.class, () -> service.writeBackPayPlanByAgentPay(empty));
            assertNull(service.checkAgentPayBill(empty));
            assertEquals(" [row 1: lock 0, paid 0] [row 2: lock 0, paid 0]", amounts());
        }
    }

    @Test
    void badParametersAreRefused() {
        for (GLPayBillWriteBackService service : services) {
            // An empty map has no info at all, and both calls throw a KDException.
            assertThrows(KDException.class, () -> service.writeBackPayPlanByAgentPay(Collections.emptyMap()));
            assertThrows(KDException.class, () -> service.checkAgentPayBill(Collections.emptyMap()));
            // With operate null, or with info removed as well, the write-back and the check each
            // answer a message instead of throwing.
            Map<String, Object> param = agentPay(null);
            assertEquals("接口入参解析异常。", service.writeBackPayPlanByAgentPay(param));
            assertEquals("单据转换规则配置有误，找不到上游单据，无法保存，请检查单据转换规则。", service.checkAgentPayBill(param));
            param.remove("info");
            assertEquals("接口入参解析异常。", service.writeBackPayPlanByAgentPay(param));
            assertEquals("单据转换规则配置有误，找不到上游单据，无法保存，请检查单据转换规则。", service.checkAgentPayBill(param));
        }
    }

    @Test
    void aRefundIsWrittenBackThroughTheAgentPayService() {
        GLPayBillWriteBackAgentPayServiceImpl service = new GLPayBillWriteBackAgentPayServiceImpl();
        // After paying 300, a re-noted refund of 100 on row 1 gives paid 300 − 100 = 200 and lock
        // 0 + 100 = 100, while row 2 stays untouched.
        service.writeBackPayPlanByAgentPay(agentPay("save"));
        service.writeBackPayPlanByAgentPay(agentPay("pay"));
        assertNull(service.writeBackPayPlanByAgentPay(
            new RefundRenoteOrCancelParam(PAY_BILL, 1L, new BigDecimal("100"), true)));
        assertEquals(" [row 1: lock 100, paid 200] [row 2: lock 0, paid 200]", amounts());
    }

    /**
     * The agent pay bill is the first element of the info array.
     */
    private static DynamicObject agentPayBill(Map<String, Object> param) {
        return (DynamicObject) ((Object[]) param.get("info"))[0];
    }

    private static DynamicObject entryRow(Map<String, Object> param) {
        return agentPayBill(param).getDynamicObjectCollection("entry").get(0);
    }
}
