/*
 * Locks or releases pay plan amounts for an agent-pay bill by converting its map into downstream
 * rows and applying the downstream save write-back.
 */
package kd.fi.fr.business.writeback;

import java.util.Map;

/**
 * 代付反写付款计划：代付单保存、提交、删除时同下游单据
 */
public class GLPayBillWriteBackByAgentPayWhenSave {
    private final Map<String, Object> param;

    public GLPayBillWriteBackByAgentPayWhenSave(Map<String, Object> param) {
        this.param = param;
    }

    public String writeBack() {
        // Answers null when every row passes, else one fault per line; no bill is saved if any row
        // fails.
        return new GLPayBillWriteBackWhenSave(GLPayBillWriteBackByAgentPayTask.toDownstreamRows(param)).writeBack();
    }
}
