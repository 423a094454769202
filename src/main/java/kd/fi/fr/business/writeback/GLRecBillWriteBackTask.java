/*
 * Adds each row's amount, negative to reverse, to receivedamount of its receipt bill entry row via
 * forEachRow, and reports the faults as an OperationResult.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 总账收款单收款金额反写：每行的金额（负数为冲回）累加到源单分录的已收金额
 */
public class GLRecBillWriteBackTask {
    private final List<Map<String, Object>> paramList;

    public GLRecBillWriteBackTask(List<Map<String, Object>> paramList) {
        this.paramList = paramList;
    }

    /**
     * A row whose bill or entry is not found fails alone; the other rows are still written.
     */
    public OperationResult writeBackRecAmount() {
        // The save predicate always answers true, so bills loaded for good rows are saved even
        // when other rows fail.
        List<String> faults = GLPayBillWriteBackTask.forEachRow("fr_glreim_recbill", paramList,
            (bill, entry, row) -> {
                entry.set("receivedamount", entry.getBigDecimal("receivedamount").add((BigDecimal) row.get("amount")));
                return null;
            }, rowFaults -> true);
        OperationResult result = new OperationResult();
        // Success only when no row failed, and the message is then null.
        result.setSuccess(faults.isEmpty());
        result.setMessage(GLPayBillWriteBackTask.joined(faults));
        return result;
    }
}
