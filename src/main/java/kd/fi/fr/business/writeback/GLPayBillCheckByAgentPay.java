/*
 * Checks an agent-pay request against its upstream pay bill by converting its map into downstream
 * rows for the check that downstream bills use.
 */
package kd.fi.fr.business.writeback;

import java.util.Map;

/**
 * 代付上游总账付款单校验：同下游单据
 */
public class GLPayBillCheckByAgentPay {
    private final Map<String, Object> param;

    public GLPayBillCheckByAgentPay(Map<String, Object> param) {
        this.param = param;
    }

    public String check() {
        return new GLPayBillCheck(GLPayBillWriteBackByAgentPayTask.toDownstreamRows(param)).check();
    }
}
