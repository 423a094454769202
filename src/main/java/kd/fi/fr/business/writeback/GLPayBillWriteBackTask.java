package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 付款计划反写：下游单据付款、取消付款时反写付款计划的已付金额，保存、提交前校验本次金额
 */
public class GLPayBillWriteBackTask {
    static final String PAY_BILL = "fr_glreim_paybill";

    private final List<Map<String, Object>> paramList;

    public GLPayBillWriteBackTask(List<Map<String, Object>> paramList) {
        this.paramList = paramList;
    }

    /**
     * pay moves the row's amount from lockamount to paidamount, cancelpay moves it back. Nothing is
     * saved when a row fails.
     */
    public String writeBack() {
        return joined(forEachRow(PAY_BILL, paramList, (bill, entry, row) -> {
            String operate = (String) row.get("operate");
            BigDecimal amount = (BigDecimal) row.get("amount");
            if ("cancelpay".equals(operate)) {
                amount = amount.negate();
            } else if (!"pay".equals(operate)) {
                return String.format(ResManager.loadKDString("不支持的反写操作：%s。",
                    "GLPayBillWriteBackTask_4", "fi-fr-business"), operate);
            }
            entry.set("lockamount", entry.getBigDecimal("lockamount").subtract(amount));
            entry.set("paidamount", entry.getBigDecimal("paidamount").add(amount));
            return null;
        }, List::isEmpty));
    }

    /**
     * A row's amount may not be above the unpaid amount of its pay plan row.
     */
    public String writeBackValidate() {
        return joined(forEachRow(PAY_BILL, paramList, (bill, entry, row) -> {
            BigDecimal amount = (BigDecimal) row.get("amount");
            BigDecimal unpaid = entry.getBigDecimal("payamount").subtract(entry.getBigDecimal("paidamount"));
            if (amount.compareTo(unpaid) > 0) {
                return String.format(ResManager.loadKDString("本次金额%1$s超过付款计划未付金额%2$s。",
                    "GLPayBillWriteBackTask_5", "fi-fr-business"), amount, unpaid);
            }
            return null;
        }, faults -> false));
    }

    /**
     * What is done with one row: its upstream bill, the bill's entry row that it names, and the
     * downstream row. Answers null when done, else the fault.
     */
    interface RowAction {
        String apply(DynamicObject bill, DynamicObject entry, Map<String, Object> row);
    }

    /**
     * Loads the upstream bill of each row (sourcepk) once, finds the entry row (sourceentrypk) in
     * its entryentity and runs the action on them. Answers the faults, each naming its row; the
     * loaded bills are saved when save accepts the faults.
     */
    static List<String> forEachRow(String entityName, List<Map<String, Object>> rows, RowAction action,
        Predicate<List<String>> save) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        List<String> faults = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            Object billId = row.get("sourcepk");
            Object entryId = row.get("sourceentrypk");
            DynamicObject bill = bills.computeIfAbsent(billId,
                id -> BusinessDataServiceHelper.loadSingle(id, entityName));
            String fault;
            if (bill == null) {
                fault = String.format(ResManager.loadKDString("源单%s不存在。",
                    "GLPayBillWriteBackTask_1", "fi-fr-business"), billId);
            } else {
                DynamicObject entry = bill.getDynamicObjectCollection("entryentity").stream()
                    .filter(entryRow -> Objects.equals(entryRow.get("id"), entryId)).findFirst().orElse(null);
                fault = entry == null
                    ? String.format(ResManager.loadKDString("源单%1$s中找不到分录%2$s。",
                        "GLPayBillWriteBackTask_2", "fi-fr-business"), bill.getString("billno"), entryId)
                    : action.apply(bill, entry, row);
            }
            if (fault != null) {
                faults.add(String.format(ResManager.loadKDString("第%1$d行：%2$s",
                    "GLPayBillWriteBackTask_3", "fi-fr-business"), i + 1, fault));
            }
        }
        if (save.test(faults) && !bills.isEmpty()) {
            SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        }
        return faults;
    }

    /** null when there is no fault, else the faults, a line each. */
    static String joined(List<String> faults) {
        return faults.isEmpty() ? null : String.join("\n", faults);
    }
}
