/*
 * Checks the receipt write-back service against the seeded receipt bill 2001, whose entry 21
 * starts with no received amount. Amounts add up, a bad row fails alone while the good rows are
 * still saved, and an empty list throws with error code fi.fr.GLRecBillWriteBack_0.
 */
package kd.fi.fr.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fr.example.ServicesExample;

class GLRecBillWriteBackServiceImplTest {
    private final GLRecBillWriteBackServiceImpl service = new GLRecBillWriteBackServiceImpl();

    @BeforeEach
    void seed() {
        ServicesExample.seed();
    }

    @Test
    void rowsAddTheirAmountToTheReceivedAmount() {
        // Two rows on the same entry: 0 + 350 − 50 = 300.
        OperationResult result = service.writeBackRecAmount(Arrays.asList(row(2001L, "350"), row(2001L, "-50")));
        assertTrue(result.isSuccess());
        assertNull(result.getMessage());
        assertEquals(new BigDecimal("300"), receivedAmount());
    }

    @Test
    void aFailingRowFailsAlone() {
        // Row 1 names the missing bill 9, yet row 2 is still added and saved. Success is therefore
        // false while 350 is stored.
        OperationResult result = service.writeBackRecAmount(Arrays.asList(row(9L, "100"), row(2001L, "350")));
        assertFalse(result.isSuccess());
        assertEquals("第1行：源单9不存在。", result.getMessage());
        assertEquals(new BigDecimal("350"), receivedAmount());
    }

    @Test
    void anEmptyListIsRefused() {
        KDException fault = assertThrows(KDException.class, () -> service.writeBackRecAmount(Collections.emptyList()));
        assertEquals("fi.fr.GLRecBillWriteBack_0", fault.getErrorCode().getCode());
    }

    private static Map<String, Object> row(Long billId, String amount) {
        // Every row targets entry 21, the only entry of the seeded receipt bill.
        Map<String, Object> row = new HashMap<>();
        row.put("sourcepk", billId);
        row.put("sourceentrypk", 21L);
        row.put("amount", new BigDecimal(amount));
        return row;
    }

    private static BigDecimal receivedAmount() {
        // Loading the bill again reads the saved value rather than anything held in memory.
        return BusinessDataServiceHelper.loadSingle(2001L, "fr_glreim_recbill")
            .getDynamicObjectCollection("entryentity").get(0).getBigDecimal("receivedamount");
    }
}
