/*
 * Writes payment-plan detail data back onto GL pay bills (entity fr_glreim_paybill) and checks
 * them, routing each call to a write-back or check task from kd.fi.fr.business.writeback. A
 * RefundRenoteOrCancelParam goes straight to GLPayBillWriteBackRefundRenote. List input is checked
 * row by row. Agent-pay input is a map holding an info array and an operate. The operate value
 * picks the task: validate operates go to validation, save/submit/delete to the when-save
 * write-back, and anything else to the general task. Bad parameters mostly come back as a
 * localized message rather than an exception, and execute adapts writeBackPayPlan to the
 * eventual-consistency framework.
 */
package kd.fi.fr.mservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.fr.business.writeback.GLPayBillCheck;
import kd.fi.fr.business.writeback.GLPayBillCheckByAgentPay;
import kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayTask;
import kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave;
import kd.fi.fr.business.writeback.GLPayBillWriteBackRefundRenote;
import kd.fi.fr.business.writeback.GLPayBillWriteBackTask;
import kd.fi.fr.business.writeback.GLPayBillWriteBackWhenSave;

/**
 * 付款计划明细反写实现类
 */

public class GLPayBillWriteBackServiceImpl extends EventualConsistencyService implements GLPayBillWriteBackService {
    private static final Log log = LogFactory.getLog(GLPayBillWriteBackServiceImpl.class);

    /**
     * Only the agent-pay log lines read these two fields, which stay 0: one instance serves calls
     * running at once, so each call keeps its parameters in locals.
     */
    private Long sourceId = 0L;
    private Long sourceEntryId = 0L;

    /**
     * Accepts either a RefundRenoteOrCancelParam, which is handed whole to
     * GLPayBillWriteBackRefundRenote, or a list of row maps keyed sourceentity, sourcepk,
     * sourceentrypk and operate. If any row fails its checks, the result is the parse-error
     * message and no write-back runs. Otherwise the result is whatever the chosen task's writeBack
     * returns.
     */
    @Override
    public Object writeBackPayPlan(Object obj) {
        Object res = null;
        if (obj instanceof RefundRenoteOrCancelParam) {
            RefundRenoteOrCancelParam args = (RefundRenoteOrCancelParam) obj;
            GLPayBillWriteBackRefundRenote wb = new GLPayBillWriteBackRefundRenote(args);
            return wb.writeBack();
        }
        // Any other argument type is cast to a list here, so an object that is not a List fails
        // with ClassCastException; each element is cast to Map only when its row is read.
        List<Map<String, Object>> paramList = (List<Map<String, Object>>) obj;
        // A null or empty list throws KDBizException with the empty-entries message instead of
        // returning a message.
        if (paramList == null || paramList.size() == 0) {
            log.error(GLPayBillWriteBackServiceImpl.class + ".writeBackPayPlan() exception, paramList = " + paramList);
            String message = ResManager.loadKDString("付款明细分录不能为空。",
                "GLPayBillWriteBackTask_9", "fi-fr-business", new Object[0]);
            throw new KDBizException(message);
        }
        String jsonString = SerializationUtils.toJsonString(paramList);
        log.info("writeBackPayPlan-param: " + jsonString);
        boolean validateResult = true;
        StringBuilder sb = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());
        // These hold the current row's values and, after the loop, the last row's, so the dispatch
        // on operate and the start log below follow only the last row. Example: for rows with
        // operate save then audit, the whole list goes to GLPayBillWriteBackTask.writeBack.
        String sourceEntity = null;
        Long sourceId = 0L;
        Long sourceEntryId = 0L;
        String operate = null;
        // Every row is checked and its problems are gathered into sb under its index, so one log
        // line lists all bad rows, e.g. "entryRowIndex: 1; sourceId = 0;".
        for (int i = 0, len = paramList.size(); i < len; i++) {
            StringBuilder tempSb = new StringBuilder();
            Map<String, Object> paramMap = paramList.get(i);
            sourceEntity = (String) paramMap.get("sourceentity");
            // sourcepk and sourceentrypk must be stored as Long values; another number type such
            // as Integer fails this cast with ClassCastException.
            sourceId = (Long) paramMap.get("sourcepk");
            sourceEntryId = (Long) paramMap.get("sourceentrypk");
            operate = (String) paramMap.get("operate");

            if (StringUtils.isEmpty(sourceEntity)) {
                validateResult = false;
                tempSb.append(" sourceEntity = ").append(sourceEntity).append(';');
            } else if (!"fr_glreim_paybill".equalsIgnoreCase(sourceEntity)) {
                validateResult = false;
                tempSb.append(" the value of paramter sourceEntity is wrong, sourceEntity = ")
                    .append(sourceEntity).append(';');
            }
            // A saveValidate or submitValidate operate on the row being checked sends the whole
            // list to writeBackValidate at once. Later rows, and this row's id and operate checks,
            // are skipped, even when sourceEntity already failed above.
            if ("saveValidate".equals(operate) || "submitValidate".equals(operate)) {
                GLPayBillWriteBackTask writeBackTask = new GLPayBillWriteBackTask(paramList);
                return writeBackTask.writeBackValidate();
            }
            // Null and zero both count as a missing id; the null test has to come first because
            // comparing with 0L unboxes the Long.
            if (sourceId == null || sourceId == 0L) {
                validateResult = false;
                tempSb.append(" sourceId = 0;");
            }
            if (sourceEntryId == null || sourceEntryId == 0L) {
                validateResult = false;
                tempSb.append(" sourceEntryId = 0;");
            }
            if (StringUtils.isEmpty(operate)) {
                validateResult = false;
                tempSb.append(" operate = ").append(operate).append(';');
            }
            // Rows without problems add nothing to sb.
            if (tempSb.length() > 0) {
                sb.append("entryRowIndex: ").append(i).append(';').append(tempSb);
            }
        }

        // A failed check is returned as a localized message rather than thrown; execute turns any
        // non-null result into an exception.
        if (!validateResult) {
            log.error(sb.toString());

            res = ResManager.loadKDString("接口入参解析异常。",
                "GLPayBillWriteBackTask_0", "fi-fr-business", new Object[0]);
        } else {
            // delete goes with save and submit to GLPayBillWriteBackWhenSave; every other valid
            // operate, including values not named here, reaches GLPayBillWriteBackTask.writeBack.
            if ("save".equals(operate) || "submit".equals(operate) || "delete".equals(operate)) {
                log.info(String.format(
                    ResManager.loadKDString("开始执行operate反写 源单ID:" + sourceId + "源单分录ID:" + sourceEntryId
                            + "操作" + operate,
                        "GLPayBillWriteBackServiceImpl_4", "fi-fr-mservice", new Object[0]),
                    sourceId, sourceEntryId, operate));
                GLPayBillWriteBackWhenSave writeBackWhenSave = new GLPayBillWriteBackWhenSave(
                    paramList);
                res = writeBackWhenSave.writeBack();
            } else {
                log.info(String.format(
                    ResManager.loadKDString("开始执行operate反写 源单ID:" + sourceId + "源单分录ID:" + sourceEntryId
                            + "操作" + operate,
                        "GLPayBillWriteBackServiceImpl_4", "fi-fr-mservice", new Object[0]),
                    sourceId, sourceEntryId, operate));
                GLPayBillWriteBackTask writeBackTask = new GLPayBillWriteBackTask(paramList);
                res = writeBackTask.writeBack();
            }
        }

        return res;
    }

    /**
     * Agent-pay route: the map carries operate and an info array whose first element is a
     * DynamicObject holding isrepay and an entry collection. Checks run in two stages, first on
     * info and operate and then on that object's entry rows, before operate selects a task.
     */
    @Override
    public Object writeBackPayPlanByAgentPay(Object obj) {
        Object res = null;
        if (obj instanceof RefundRenoteOrCancelParam) {
            RefundRenoteOrCancelParam args = (RefundRenoteOrCancelParam) obj;
            GLPayBillWriteBackRefundRenote wb = new GLPayBillWriteBackRefundRenote(args);
            return wb.writeBack();
        }
        Map<String, Object> paramMap = (Map<String, Object>) obj;
        log.info(ResManager.loadKDString("下游反写", "GLPayBillWriteBackServiceImpl_5", "fi-fr-mservice", new Object[0]));
        // An empty map throws KDException with error code fi.fr.GLAgentPayBillWriteBack_0 rather
        // than returning the parse-error message.
        if (CollectionUtils.isEmpty(paramMap)) {
            log.error(GLPayBillWriteBackServiceImpl.class + ".writeBackPayPlanByAgentPay() exception, param = " + paramMap);
            String message = ResManager.loadKDString("接口入参异常", "GLPayBillWriteBackServiceImpl_0", "fi-fr-mservice", new Object[0]);
            ErrorCode errorCode = new ErrorCode("fi.fr.GLAgentPayBillWriteBack_0", message);
            String subMessage = ResManager.loadKDString("下游单据反写总账付款单出现异常。", "GLPayBillWriteBackServiceImpl_1", "fi-fr-mservice",
                new Object[0]);
            throw new KDException(errorCode, new Object[] {subMessage});
        }
        String jsonString = SerializationUtils.toJsonString(paramMap);
        log.info("writeBackPayPlanByAgentPay-param: " + jsonString);
        boolean validateResult = true;
        StringBuilder sb1 = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());
        StringBuilder sb2 = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());

        // info must be an Object[]; only its first element is read below.
        Object[] info = (Object[]) paramMap.get("info");
        String operate = (String) paramMap.get("operate");
        // info counts as missing when it is null or has length zero. operate is checked only when
        // info is present, so at most one of the two problems is logged.
        if (info == null || CollectionUtils.isEmpty(Arrays.asList(info))) {
            validateResult = false;
            sb1.append(" info = ").append(Arrays.toString(info)).append(';');
        } else if (StringUtils.isEmpty(operate)) {
            validateResult = false;
            sb1.append(" operate = ").append(operate).append(';');
        }
        if (!validateResult) {
            log.error(sb1.toString());
        } else {
            // 反冲代付不做反写
            DynamicObject infoDyo = (DynamicObject) info[0];
            // The isrepay value must not be null, since equals is called on it; only Boolean.TRUE
            // ends the call here with a null result.
            if (infoDyo.get("isrepay").equals(Boolean.TRUE)) {
                return null;
            }
            DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
            // An empty entry collection throws KDBizException here, so the sb2 log below never
            // shows an entry problem.
            if (CollectionUtils.isEmpty(entry)) {
                validateResult = false;
                sb2.append("entry = ").append(entry).append(';');
                String message = ResManager.loadKDString("分录不能为空。", "GLPayBillWriteBackTask_10", "fi-fr-business", new Object[0]);
                throw new KDBizException(message);
            }
        }

        // When the first stage failed, sb2 still holds only the class name, so this logs that name
        // and the parse-error message is returned.
        if (!validateResult) {
            log.error(sb2.toString());
            res = ResManager.loadKDString("接口入参解析异常。", "GLPayBillWriteBackTask_0", "fi-fr-business", new Object[0]);
        } else {
            // Validate operates are dispatched only after both stages pass, unlike the list route,
            // and they return without the closing result log.
            if ("saveValidate".equals(operate) || "submitValidate".equals(operate)) {
                GLPayBillWriteBackByAgentPayTask writeBackByAgentPayTask =
                    new GLPayBillWriteBackByAgentPayTask(paramMap);
                return writeBackByAgentPayTask.writeBackValidate();
            }
            if ("save".equals(operate) || "submit".equals(operate) || "delete".equals(operate)) {
                // sourceId and sourceEntryId are not read from paramMap, so the log shows 0 for them.
                log.info(String.format(
                    ResManager.loadKDString("开始执行operate反写 源单ID:" + sourceId + "源单分录ID:" + sourceEntryId + "操作" + operate,
                        "GLPayBillWriteBackServiceImpl_4", "fi-fr-mservice", new Object[0]),
                    sourceId, sourceEntryId, operate));
                GLPayBillWriteBackByAgentPayWhenSave writeBackByAgentPayWhenSave =
                    new GLPayBillWriteBackByAgentPayWhenSave(paramMap);
                res = writeBackByAgentPayWhenSave.writeBack();
            } else {
                log.info(String.format(
                    ResManager.loadKDString("开始执行operate反写 源单ID:" + sourceId + "源单分录ID:" + sourceEntryId + "操作" + operate,
                        "GLPayBillWriteBackServiceImpl_4", "fi-fr-mservice", new Object[0]),
                    sourceId, sourceEntryId, operate));
                GLPayBillWriteBackByAgentPayTask writeBackByAgentPayTask =
                    new GLPayBillWriteBackByAgentPayTask(paramMap);
                res = writeBackByAgentPayTask.writeBackPayPlan();
            }
        }
        // Only the save/submit/delete branch, the general branch and the parse-error case reach
        // this closing log of the result.
        log.info(String.format(ResManager.loadKDString("执行operate反写结束：%s", "GLPayBillWriteBackServiceImpl_6", "fi-fr-mservice",
            new Object[0]), res));
        return res;
    }

    /**
     * Runs the same row checks as writeBackPayPlan but never returns early on a validate operate.
     * An empty list returns null, while a null list throws NullPointerException at size(). Only a
     * save or submit operate, taken from the last row, runs GLPayBillCheck; any other valid
     * operate yields null.
     */
    @Override
    public String checkPayBill(List<Map<String, Object>> paramList) {
        String res = null;
        if (paramList.size() == 0) {
            return null;
        }
        boolean validateResult = true;
        StringBuilder sb = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());
        String sourceEntity = null;
        Long sourceId = 0L;
        Long sourceEntryId = 0L;
        String operate = null;
        for (int i = 0, len = paramList.size(); i < len; i++) {
            StringBuilder tempSb = new StringBuilder();
            Map<String, Object> paramMap = paramList.get(i);
            sourceEntity = (String) paramMap.get("sourceentity");
            sourceId = (Long) paramMap.get("sourcepk");
            sourceEntryId = (Long) paramMap.get("sourceentrypk");
            operate = (String) paramMap.get("operate");

            if (StringUtils.isEmpty(sourceEntity)) {
                validateResult = false;
                tempSb.append(" sourceEntity = ").append(sourceEntity).append(';');
            } else if (!"fr_glreim_paybill".equalsIgnoreCase(sourceEntity)) {
                validateResult = false;
                tempSb.append(" the value of paramter sourceEntity is wrong, sourceEntity = ")
                    .append(sourceEntity).append(';');
            }

            if (sourceId == null || sourceId == 0L) {
                validateResult = false;
                tempSb.append(" sourceId = 0;");
            }
            if (sourceEntryId == null || sourceEntryId == 0L) {
                validateResult = false;
                tempSb.append(" sourceEntryId = 0;");
            }
            if (StringUtils.isEmpty(operate)) {
                validateResult = false;
                tempSb.append(" operate = ").append(operate).append(';');
            }

            if (tempSb.length() > 0) {
                sb.append("entryRowIndex: ").append(i).append(';').append(tempSb);
            }
        }

        if (validateResult) {
            if ("save".equals(operate) || "submit".equals(operate)) {
                GLPayBillCheck checkResult = new GLPayBillCheck(paramList);
                res = checkResult.check();
            }
        } else {
            log.error(sb.toString());
            // Any failed row makes the result the conversion-rule configuration message in place
            // of a check result.
            res = ResManager.loadKDString(
                "单据转换规则配置有误，找不到上游单据，无法保存，请检查单据转换规则。",
                "GLPayBillWriteBackServiceImpl_3", "fi-fr-mservice", new Object[0]);
        }
        return res;
    }

    /**
     * Agent-pay counterpart of checkPayBill, using the same info and operate checks as
     * writeBackPayPlanByAgentPay. A repay record or an empty entry collection returns null instead
     * of throwing. Only save and submit run GLPayBillCheckByAgentPay; other operates return null.
     */
    public String checkAgentPayBill(Map<String, Object> paramMap) {
        // sourceId is never set on the agent-pay paths, so it logs 0.
        log.info("start kd.fi.fr.mservice.GLPayBillWriteBackServiceImpl.checkAgentPayBill,sourceId:" + sourceId);

        String res = null;
        // paramMap must not be null; an empty map throws KDException with error code
        // fi.fr.checkAgentPayBill_0.
        if (paramMap.size() == 0) {
            log.error(GLPayBillWriteBackServiceImpl.class + ".checkAgentPayBill() exception, paramMap = " + paramMap);
            String message = ResManager.loadKDString("接口入参异常", "GLPayBillWriteBackServiceImpl_0", "fi-fr-mservice", new Object[0]);
            ErrorCode errorCode = new ErrorCode("fi.fr.checkAgentPayBill_0", message);
            String subMessage = ResManager.loadKDString("下游单据校验数据异常。", "GLPayBillWriteBackServiceImpl_2", "fi-fr-mservice",
                new Object[0]);
            throw new KDException(errorCode, new Object[] {subMessage});
        } else {
            boolean validateResult = true;
            StringBuilder sb1 = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());
            StringBuilder sb2 = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());

            Object[] info = (Object[]) paramMap.get("info");
            String operate = (String) paramMap.get("operate");
            if (info == null || CollectionUtils.isEmpty(Arrays.asList(info))) {
                validateResult = false;
                sb1.append(" info = ").append(Arrays.toString(info)).append(';');
            } else if (StringUtils.isEmpty(operate)) {
                validateResult = false;
                sb1.append(" operate = ").append(operate).append(';');
            }
            if (!validateResult) {
                log.error(sb1.toString());
            } else {
                DynamicObject infoDyo = (DynamicObject) info[0];
                if (infoDyo.get("isrepay").equals(Boolean.TRUE)) {
                    return null;
                }
                DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
                // Unlike the write-back route, an empty entry collection ends the check with null,
                // and the text added to sb2 is not logged.
                if (CollectionUtils.isEmpty(entry)) {
                    sb2.append("entry = ").append(entry).append(';');
                    return null;
                }
            }
            // validateResult is false here only when info or operate failed, so sb2 holds just the
            // class name.
            if (!validateResult) {
                log.error(sb2.toString());
                res = ResManager.loadKDString(
                    "单据转换规则配置有误，找不到上游单据，无法保存，请检查单据转换规则。",
                    "GLPayBillWriteBackServiceImpl_3", "fi-fr-mservice", new Object[0]);
            } else {
                if ("save".equals(operate) || "submit".equals(operate)) {
                    GLPayBillCheckByAgentPay checkResult = new GLPayBillCheckByAgentPay(paramMap);
                    res = checkResult.check();
                }
            }
        }

        log.info("end kd.fi.fr.mservice.GLPayBillWriteBackServiceImpl.checkAgentPayBill,sourceId:" + sourceId);
        return res;
    }

    /**
     * Entry point for the eventual-consistency framework: paramObj must be a CommonParam, and its
     * param entry is passed to writeBackPayPlan unchanged.
     */
    @Override
    public DtxResponse execute(Object paramObj, Object args) throws Exception {
        if (!(paramObj instanceof CommonParam)) {
            throw new KDBizException(
                ResManager.loadKDString("一致性接口参数异常。", "GLPayBillWriteBackServiceImpl_7", "fi-fr-mservice", new Object[0]));
        }
        CommonParam commonParam = (CommonParam) paramObj;
        Object param = commonParam.get("param");
        // Only an exception signals failure to the transaction framework, so a write-back that
        // answers with a message is thrown.
        Object res = writeBackPayPlan(param);
        if (res != null) {
            throw new KDBizException(res.toString());
        }
        // A null DtxResponse is returned only when the write-back yields null.
        return null;

    }

}
