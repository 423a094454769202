/*
 * Runs each write-back job once against freshly seeded data and prints every result together with
 * the pay plan's saved lock and paid amounts. seed builds the pay bill, receipt bill and manual
 * tally bill that the tests also use. rows and agentPay build the downstream and agent pay inputs,
 * and show with amounts prints the state after each call. The calls in main depend on their order:
 * save locks before pay moves the lock to paid, and cancelpay and refunds work on what earlier
 * calls left.
 */
package kd.fi.fr.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.fr.mservice.GLPayBillWriteBackAgentPayServiceImpl;
import kd.fi.fr.mservice.GLPayBillWriteBackServiceImpl;
import kd.fi.fr.mservice.GLRecBillWriteBackServiceImpl;
import kd.fi.fr.mservice.ManualTallyDataServiceImpl;

/**
 * Does the host's part: seeds the stand-in store, calls each job once through the services and
 * prints what comes back. The tests seed and call through the same helpers.
 */
public class ServicesExample {
    /**
     * Id of the seeded pay bill, which every downstream row and amounts() use.
     */
    public static final Long PAY_BILL = 1001L;

    public static void main(String[] args) throws Exception {
        // Seeding first resets the stored bills, so the printed amounts start at lock 0 and paid
        // 0.
        seed();
        GLPayBillWriteBackServiceImpl payService = new GLPayBillWriteBackServiceImpl();
        GLPayBillWriteBackAgentPayServiceImpl agentPayService = new GLPayBillWriteBackAgentPayServiceImpl();

        // The seeded bill has billstatus C and both plan rows exist, so the tests expect null
        // here.
        show("check before save", payService.checkPayBill(rows("save")));
        // Amounts of 600 and 400 are within the unpaid 1000 of each plan row.
        show("saveValidate", payService.writeBackPayPlan(rows("saveValidate")));
        // save sets lock 600 on row 1 and lock 400 on row 2.
        show("save", payService.writeBackPayPlan(rows("save")));
        // pay moves those locks to paid: lock 0, paid 600 and 400.
        show("pay", payService.writeBackPayPlan(rows("pay")));
        // cancelpay moves them back to lock 600 and 400, paid 0.
        show("cancelpay", payService.writeBackPayPlan(rows("cancelpay")));
        // execute takes the rows under the key param of a CommonParam. This pay again leaves lock
        // 0 with paid 600 and 400.
        CommonParam commonParam = new CommonParam();
        commonParam.put("param", rows("pay"));
        show("execute pay", payService.execute(commonParam, null));
        // Re-noted refund of 200 on plan row 2: paid 400 − 200 = 200, lock 0 + 200 = 200.
        show("refund re-note of 200",
            payService.writeBackPayPlan(new RefundRenoteOrCancelParam(PAY_BILL, 2L, new BigDecimal("200"), true)));

        // The agent pay bill pays 300 of row 1 and 200 of row 2. The check needs only existing
        // rows on an audited bill.
        show("agent-pay check", agentPayService.checkAgentPayBill(agentPay("save")));
        // Unpaid is 1000 − 600 = 400 ≥ 300 on row 1 and 1000 − 200 = 800 ≥ 200 on row 2, so
        // validation passes.
        show("agent-pay submitValidate", agentPayService.writeBackPayPlanByAgentPay(agentPay("submitValidate")));
        // save sets lockamount to the row amount rather than adding to it: row 1 lock 300, row 2
        // lock 200.
        show("agent-pay save", agentPayService.writeBackPayPlanByAgentPay(agentPay("save")));
        // The downstream service also takes agent pay input. pay leaves row 1 at lock 0, paid 900
        // and row 2 at lock 0, paid 400.
        show("agent-pay pay", payService.writeBackPayPlanByAgentPay(agentPay("pay")));
        // Reusing commonParam replaces the param key. cancelpay gives row 1 lock 300, paid 600 and
        // row 2 lock 200, paid 200.
        commonParam.put("param", agentPay("cancelpay"));
        show("agent-pay execute cancelpay", agentPayService.execute(commonParam, null));

        // One receipt row for entry 21 of bill 2001. The test with this same single row expects
        // receivedamount 350 afterwards.
        Map<String, Object> received = new HashMap<>();
        received.put("sourcepk", 2001L);
        received.put("sourceentrypk", 21L);
        received.put("amount", new BigDecimal("350"));
        System.out.println("receipt write-back success: " + new GLRecBillWriteBackServiceImpl()
            .writeBackRecAmount(Collections.singletonList(received)).isSuccess() + ", receivedamount now "
            + BusinessDataServiceHelper.loadSingle(2001L, "fr_glreim_recbill")
                .getDynamicObjectCollection("entryentity").get(0).getBigDecimal("receivedamount"));

        // Entry 31 of the tally bill has two rows in asstactentry and one in mainasstactentry, all
        // seeded below.
        ManualTallyDataServiceImpl tallyService = new ManualTallyDataServiceImpl();
        System.out.println("dimensions: " + tallyService.getEntryAsstact(new HashSet<>(Arrays.asList(31L))));
        System.out.println("main dimensions: " + tallyService.getEntryMainAsstact(new HashSet<>(Arrays.asList(31L))));
    }

    /** Seeds the store afresh: a pay bill audited with pay plan rows 1 and 2 of 1000 each, a receipt
     * bill, and a manual tally bill whose entry 31 has dimensions on bd_customer and on assistant data. */
    public static void seed() {
        // billstatus C is what the upstream check accepts as audited.
        DynamicObject payBill = bill("fr_glreim_paybill", PAY_BILL, "GLPB-001");
        payBill.set("billstatus", "C");
        // Plan rows 1 and 2 each get payamount 1000 and no lock or paid amount, which amounts()
        // prints as 0.
        for (long entryId = 1; entryId <= 2; entryId++) {
            DynamicObject plan = payBill.getDynamicObjectCollection("entryentity").addNew();
            plan.set("id", entryId);
            plan.set("payamount", new BigDecimal("1000"));
        }
        DynamicObject recBill = bill("fr_glreim_recbill", 2001L, "GLRB-001");
        recBill.getDynamicObjectCollection("entryentity").addNew().set("id", 21L);

        // The customer and the assistant data record each get a masterid that differs from their
        // id: 41 and 40, 51 and 50.
        DynamicObject customer = bill("bd_customer", 41L, "C-001");
        customer.set("masterid", 40L);
        DynamicObject assistant = bill("bos_assistantdata_detail", 51L, "A-001");
        assistant.set("masterid", 50L);
        DynamicObject tally = bill("fr_manualtallybill", 3001L, "MT-001");
        DynamicObject tallyEntry = tally.getDynamicObjectCollection("tallyentryentity").addNew();
        tallyEntry.set("id", 31L);
        // The rows of value types 1 and 2 carry value ids 41 and 51. The type 3 main row carries
        // text only.
        dimension(tallyEntry, "", 32L, "1", "customer", 41L, null);
        dimension(tallyEntry, "", 33L, "2", "region", 51L, null);
        dimension(tallyEntry, "main", 34L, "3", "memo", null, "main text");
        // All five records are saved in one call, so each later load by id finds them.
        SaveServiceHelper.save(new DynamicObject[] {payBill, recBill, customer, assistant, tally});
    }

    /**
     * Builds a new record of entityName with id and billno set. It is stored only when passed to
     * SaveServiceHelper.save.
     */
    public static DynamicObject bill(String entityName, Long id, String billno) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
        bill.set("id", id);
        bill.set("billno", billno);
        return bill;
    }

    /** One dimension row: in asstactentry, or with prefix "main" in mainasstactentry. */
    public static void dimension(DynamicObject tallyEntry, String prefix, Long id, String valueType,
        String flexfield, Long valueId, String text) {
        // Every dimension's valuesource names bd_customer, whatever its value type.
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        source.set("number", "bd_customer");
        DynamicObject field = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
        field.set("valuetype", valueType);
        field.set("flexfield", flexfield);
        field.set("valuesource", source);
        // prefix selects both the entry collection and the field names, so the empty prefix and
        // main give parallel layouts.
        DynamicObject row = tallyEntry.getDynamicObjectCollection(prefix + "asstactentry").addNew();
        row.set("id", id);
        row.set(prefix + "value_id", valueId);
        row.set(prefix + "fieldname", field);
        row.set(prefix + "txtval", text);
    }

    /** Downstream rows for the pay plan rows 1 (amount 600) and 2 (amount 400). */
    public static List<Map<String, Object>> rows(String operate) {
        // Arrays.asList gives a fixed-size list whose maps can still be edited, as the tests do
        // with put.
        return Arrays.asList(row(1L, "600", operate), row(2L, "400", operate));
    }

    private static Map<String, Object> row(Long entryId, String amount, String operate) {
        Map<String, Object> row = new HashMap<>();
        // sourceentity is the pay bill. The tests set it to fr_glreim_recbill to provoke the
        // parameter error.
        row.put("sourceentity", "fr_glreim_paybill");
        row.put("sourcepk", PAY_BILL);
        row.put("sourceentrypk", entryId);
        row.put("amount", new BigDecimal(amount));
        row.put("operate", operate);
        return row;
    }

    /** An agent pay bill paying 300 of pay plan row 1 and 200 of row 2. */
    public static Map<String, Object> agentPay(String operate) {
        DynamicObject agentPayBill = BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill");
        // isrepay is false here. A test sets it true to show that a repay bill is passed over.
        agentPayBill.set("isrepay", Boolean.FALSE);
        // The rows are built with row() and copied field by field into the entry collection, so
        // agent pay lines use the downstream row layout.
        for (Map<String, Object> row : Arrays.asList(row(1L, "300", operate), row(2L, "200", operate))) {
            DynamicObject entryRow = agentPayBill.getDynamicObjectCollection("entry").addNew();
            entryRow.set("sourcepk", row.get("sourcepk"));
            entryRow.set("sourceentrypk", row.get("sourceentrypk"));
            entryRow.set("amount", row.get("amount"));
        }
        Map<String, Object> param = new HashMap<>();
        param.put("info", new Object[] {agentPayBill});
        param.put("operate", operate);
        return param;
    }

    private static void show(String job, Object result) {
        // Appending the saved amounts makes each printed line show the state after its call.
        System.out.println(job + " -> " + result + amounts());
    }

    /** The saved amounts of the pay bill's plan rows. */
    public static String amounts() {
        StringBuilder amounts = new StringBuilder();
        // The bill is loaded anew, so the figures are the saved ones. The tests compare this exact
        // format, so changing it breaks their expected strings.
        for (DynamicObject plan : BusinessDataServiceHelper.loadSingle(PAY_BILL, "fr_glreim_paybill")
            .getDynamicObjectCollection("entryentity")) {
            amounts.append(String.format(" [row %s: lock %s, paid %s]", plan.get("id"),
                plan.getBigDecimal("lockamount"), plan.getBigDecimal("paidamount")));
        }
        return amounts.toString();
    }
}
