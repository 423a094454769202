/*
 * Checks downstream rows against their upstream pay bills through
 * GLPayBillWriteBackTask.forEachRow. A missing bill or entry row is a fault, and so is a
 * billstatus other than C.
 */
package kd.fi.fr.business.writeback;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 上游总账付款单校验：下游单据保存、提交前，源单及其付款计划分录须存在，源单须已审核
 */
public class GLPayBillCheck {
    private final List<Map<String, Object>> paramList;

    public GLPayBillCheck(List<Map<String, Object>> paramList) {
        this.paramList = paramList;
    }

    public String check() {
        // The save predicate answers false, so a check never saves the loaded bills. null means no
        // row failed.
        return GLPayBillWriteBackTask.joined(GLPayBillWriteBackTask.forEachRow(GLPayBillWriteBackTask.PAY_BILL,
            paramList, (bill, entry, row) -> "C".equals(bill.getString("billstatus")) ? null
                : String.format(ResManager.loadKDString("源单%s未审核。", "GLPayBillCheck_0", "fi-fr-business"),
                    bill.getString("billno")),
            faults -> false));
    }
}
