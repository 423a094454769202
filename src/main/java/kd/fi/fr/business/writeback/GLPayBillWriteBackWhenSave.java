package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 付款计划反写：下游单据保存、提交时锁定本次金额，删除时释放
 */
public class GLPayBillWriteBackWhenSave {
    private final List<Map<String, Object>> paramList;

    public GLPayBillWriteBackWhenSave(List<Map<String, Object>> paramList) {
        this.paramList = paramList;
    }

    /**
     * save and submit set lockamount to the row's amount, delete sets it to 0. Nothing is saved
     * when a row fails.
     */
    public String writeBack() {
        return GLPayBillWriteBackTask.joined(GLPayBillWriteBackTask.forEachRow(GLPayBillWriteBackTask.PAY_BILL,
            paramList, (bill, entry, row) -> {
                entry.set("lockamount", "delete".equals(row.get("operate")) ? BigDecimal.ZERO : row.get("amount"));
                return null;
            }, List::isEmpty));
    }
}
