// Stand-in for the cash module's RefundRenoteOrCancelParam: a refunded payment of a pay plan row,
// and whether it is re-noted (paid again) or cancelled.
package kd.fi.cas.refund;

import java.math.BigDecimal;

public class RefundRenoteOrCancelParam {
    private final Long sourceBillId;
    private final Long sourceEntryId;
    private final BigDecimal refundAmount;
    private final boolean renote;

    public RefundRenoteOrCancelParam(Long sourceBillId, Long sourceEntryId, BigDecimal refundAmount, boolean renote) {
        this.sourceBillId = sourceBillId;
        this.sourceEntryId = sourceEntryId;
        this.refundAmount = refundAmount;
        this.renote = renote;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public boolean isRenote() {
        return renote;
    }
}
