/*
 * Checks the downstream-row write-back service against the seeded pay bill. Save, submit and
 * delete set the lock, and pay and cancelpay move amounts between lock and paid. Validation limits
 * a row to its unpaid amount, and the upstream check reports missing or unaudited bills. A faulty
 * row saves nothing, bad parameters are refused, execute unwraps a CommonParam, and refunds adjust
 * paid and lock. Each test starts from freshly seeded data at lock 0, paid 0.
 */
package kd.fi.fr.mservice;

import static kd.fi.fr.example.ServicesExample.PAY_BILL;
import static kd.fi.fr.example.ServicesExample.amounts;
import static kd.fi.fr.example.ServicesExample.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.fr.example.ServicesExample;

class GLPayBillWriteBackServiceImplTest {
    private final GLPayBillWriteBackServiceImpl service = new GLPayBillWriteBackServiceImpl();

    @BeforeEach
    void seed() {
        ServicesExample.seed();
    }

    @Test
    void saveAndSubmitLockTheAmountAndDeleteReleasesIt() {
        assertNull(service.writeBackPayPlan(rows("save")));
        assertEquals(" [row 1: lock 600, paid 0] [row 2: lock 400, paid 0]", amounts());
        // delete sets the lock back to 0 rather than subtracting, and submit locks just as save
        // does.
        assertNull(service.writeBackPayPlan(rows("delete")));
        assertEquals(" [row 1: lock 0, paid 0] [row 2: lock 0, paid 0]", amounts());
        assertNull(service.writeBackPayPlan(rows("submit")));
        assertEquals(" [row 1: lock 600, paid 0] [row 2: lock 400, paid 0]", amounts());
    }

    @Test
    void payMovesTheLockedAmountToPaidAndCancelPayMovesItBack() {
        service.writeBackPayPlan(rows("save"));
        // pay moves the whole locked amount to paid. cancelpay then restores the same lock and
        // clears paid.
        assertNull(service.writeBackPayPlan(rows("pay")));
        assertEquals(" [row 1: lock 0, paid 600] [row 2: lock 0, paid 400]", amounts());
        assertNull(service.writeBackPayPlan(rows("cancelpay")));
        assertEquals(" [row 1: lock 600, paid 0] [row 2: lock 400, paid 0]", amounts());
    }

    @Test
    void validateAllowsUpToTheUnpaidAmount() {
        service.writeBackPayPlan(rows("save"));
        service.writeBackPayPlan(rows("pay"));
        List<Map<String, Object>> rows = rows("submitValidate");
        // After paying 600 and 400 the unpaid amounts are 400 and 600. Equal amounts pass, while
        // 601 on row 2 exceeds its limit by one.
        rows.get(0).put("amount", new BigDecimal("400"));
        rows.get(1).put("amount", new BigDecimal("600"));
        assertNull(service.writeBackPayPlan(rows));
        rows.get(1).put("amount", new BigDecimal("601"));
        assertEquals("第2行：本次金额601超过付款计划未付金额600。", service.writeBackPayPlan(rows));
    }

    @Test
    void checkAnswersWhyTheUpstreamBillCannotBeUsed() {
        assertNull(service.checkPayBill(rows("save")));
        // The check looks only at the bill and its rows, so save and pay rows both pass.
        assertNull(service.checkPayBill(rows("pay")));

        List<Map<String, Object>> rows = rows("submit");
        rows.get(0).put("sourcepk", 9L);
        rows.get(1).put("sourceentrypk", 9L);
        // Faults are numbered from 1 and joined by a line break. Row 2 finds the bill but not
        // entry 9, so its fault names the bill number.
        assertEquals("第1行：源单9不存在。\n第2行：源单GLPB-001中找不到分录9。", service.checkPayBill(rows));

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(PAY_BILL, "fr_glreim_paybill");
        // Any billstatus other than C fails, and both rows report the same bill number.
        bill.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        assertEquals("第1行：源单GLPB-001未审核。\n第2行：源单GLPB-001未审核。", service.checkPayBill(rows("save")));
    }

    @Test
    void aFaultyRowWritesNothingBack() {
        List<Map<String, Object>> rows = rows("save");
        rows.get(1).put("sourcepk", 9L);
        // Row 2's missing bill makes the whole save fail, so row 1's lock is not written either,
        // as the final amounts confirm.
        assertEquals("第2行：源单9不存在。", service.writeBackPayPlan(rows));
        // An operate that the write-back does not know fails every row, and nothing is saved.
        assertEquals("第1行：不支持的反写操作：audit。\n第2行：不支持的反写操作：audit。",
            service.writeBackPayPlan(rows("audit")));
        assertEquals(" [row 1: lock 0, paid 0] [row 2: lock 0, paid 0]", amounts());
    }

    @Test
    void badParametersAreRefused() {
        List<Map<String, Object>> rows = rows("save");
        rows.get(0).put("sourceentity", "fr_glreim_recbill");
        // A row whose sourceentity is not the pay bill is refused before any write-back, and the
        // check answers a different message.
        assertEquals("接口入参解析异常。", service.writeBackPayPlan(rows));
        assertEquals("单据转换规则配置有误，找不到上游单据，无法保存，请检查单据转换规则。", service.checkPayBill(rows));
        // An empty list throws instead of answering a message.
        assertThrows(KDBizException.class, () -> service.writeBackPayPlan(Collections.emptyList()));
        // A bare list instead of a CommonParam makes execute throw.
        assertThrows(KDBizException.class, () -> service.execute(rows("pay"), null));
        assertEquals(" [row 1: lock 0, paid 0] [row 2: lock 0, paid 0]", amounts());
    }

    @Test
    void executeWritesBackTheParam() throws Exception {
        service.writeBackPayPlan(rows("save"));
        CommonParam param = new CommonParam();
        param.put("param", rows("pay"));
        assertNull(service.execute(param, null));
        assertEquals(" [row 1: lock 0, paid 600] [row 2: lock 0, paid 400]", amounts());
        List<Map<String, Object>> rows = rows("cancelpay");
        rows.get(0).put("sourceentity", "fr_glreim_recbill");
        param.put("param", rows);
        // A bad row inside the CommonParam makes execute throw with the parsing message rather
        // than answer it.
        assertEquals("接口入参解析异常。", assertThrows(KDBizException.class, () -> service.execute(param, null)).getMessage());
    }

    @Test
    void aRefundLeavesThePaidAmountAndIsLockedAgainOnlyWhenReNoted() {
        service.writeBackPayPlan(rows("save"));
        service.writeBackPayPlan(rows("pay"));
        assertNull(service.writeBackPayPlan(new RefundRenoteOrCancelParam(PAY_BILL, 1L, new BigDecimal("100"), true)));
        assertNull(service.writeBackPayPlan(new RefundRenoteOrCancelParam(PAY_BILL, 2L, new BigDecimal("150"), false)));
        // Row 1, paid 600, refunded 100 with a re-note, gives paid 500 and lock 100. Row 2, paid
        // 400, refunded 150 without one, gives paid 250 and lock 0.
        assertEquals(" [row 1: lock 100, paid 500] [row 2: lock 0, paid 250]", amounts());
        // A missing source bill comes back in the answer, not as an exception.
        assertTrue(service.writeBackPayPlan(new RefundRenoteOrCancelParam(9L, 1L, BigDecimal.ONE, true))
            .toString().contains("源单9不存在"));
    }
}
