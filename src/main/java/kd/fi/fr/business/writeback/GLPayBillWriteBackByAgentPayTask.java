package kd.fi.fr.business.writeback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 代付反写付款计划：代付单的分录转为下游行，付款、取消付款及保存前校验同下游单据
 */
public class GLPayBillWriteBackByAgentPayTask {
    private final Map<String, Object> param;

    public GLPayBillWriteBackByAgentPayTask(Map<String, Object> param) {
        this.param = param;
    }

    public Object writeBackValidate() {
        return new GLPayBillWriteBackTask(toDownstreamRows(param)).writeBackValidate();
    }

    public String writeBackPayPlan() {
        return new GLPayBillWriteBackTask(toDownstreamRows(param)).writeBack();
    }

    /**
     * The rows of the agent pay bill (info[0], entry "entry") as downstream rows: sourcepk,
     * sourceentrypk and amount, with the call's operate.
     */
    static List<Map<String, Object>> toDownstreamRows(Map<String, Object> param) {
        // Only the first element of info is read. A missing info key fails on the index and a
        // non-array value fails on the cast.
        DynamicObject agentPayBill = (DynamicObject) ((Object[]) param.get("info"))[0];
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject entryRow : agentPayBill.getDynamicObjectCollection("entry")) {
            Map<String, Object> row = new HashMap<>();
            row.put("sourcepk", entryRow.get("sourcepk"));
            row.put("sourceentrypk", entryRow.get("sourceentrypk"));
            row.put("amount", entryRow.get("amount"));
            // Every row carries the same operate, taken once from the call's param, because the
            // write-back reads operate row by row.
            row.put("operate", param.get("operate"));
            rows.add(row);
        }
        return rows;
    }
}
