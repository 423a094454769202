/*
 * Writes one refund back to a pay plan row. The refunded amount comes off paidamount, and on a
 * re-note it is added to lockamount again so the row waits to be paid once more.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.cas.refund.RefundRenoteOrCancelParam;

/**
 * 退票重开或撤销反写付款计划：退票金额从已付金额中减去，重开时重新锁定，撤销时释放
 */
public class GLPayBillWriteBackRefundRenote {
    private final RefundRenoteOrCancelParam param;

    public GLPayBillWriteBackRefundRenote(RefundRenoteOrCancelParam param) {
        this.param = param;
    }

    public String writeBack() {
        Map<String, Object> row = new HashMap<>();
        row.put("sourcepk", param.getSourceBillId());
        row.put("sourceentrypk", param.getSourceEntryId());
        // Example: paid 600 and lock 0, with 100 re-noted, gives paid 500 and lock 100. Without
        // the re-note it gives paid 500 and lock 0.
        BigDecimal amount = param.getRefundAmount();
        // A single row built from the refund goes through forEachRow. A missing bill or entry row
        // gives a 第1行 fault, and nothing is saved.
        return GLPayBillWriteBackTask.joined(GLPayBillWriteBackTask.forEachRow(GLPayBillWriteBackTask.PAY_BILL,
            Collections.singletonList(row), (bill, entry, downstreamRow) -> {
                entry.set("paidamount", entry.getBigDecimal("paidamount").subtract(amount));
                if (param.isRenote()) {
                    entry.set("lockamount", entry.getBigDecimal("lockamount").add(amount));
                }
                return null;
            }, List::isEmpty));
    }
}
