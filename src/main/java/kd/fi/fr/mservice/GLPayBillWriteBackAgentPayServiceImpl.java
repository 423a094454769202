/*
 * Validates and writes back agent-pay downstream documents to the general ledger payment bill, and
 * also acts as an eventual-consistency service entry. execute takes the "param" value out of a
 * CommonParam and hands it to writeBackPayPlanByAgentPay. That method sends a refund
 * renote-or-cancel parameter to its own write-back. Otherwise it reads "info" and "operate" from a
 * map, checks them, and chooses a validation task, a save-time write-back or the general
 * write-back task by operate. checkAgentPayBill applies the same input checks and runs an upstream
 * check only for save and submit.
 */
package kd.fi.fr.mservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.fr.business.writeback.GLPayBillCheckByAgentPay;
import kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayTask;
import kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave;
import kd.fi.fr.business.writeback.GLPayBillWriteBackRefundRenote;

public class GLPayBillWriteBackAgentPayServiceImpl extends EventualConsistencyService implements GLPayBillWriteBackService{
	private static final Log log = LogFactory.getLog(GLPayBillWriteBackAgentPayServiceImpl.class);
	/**
	 * These three fields are only read into log text in this class; nothing shown assigns them.
	 */
	private String sourceEntity = null;
	private Long sourceId = 0L;
	private Long sourceEntryId = 0L;
	@Override
	public Object writeBackPayPlan(Object param) {
		return null;
	}

	/**
	 * @Description 代付 下游反写
	 * @param writeBackParamAP 反写参数
	 */
	@Override
	public Object writeBackPayPlanByAgentPay(Object writeBackParamAP) {
		// Stays null unless a branch below sets it, and null is what execute accepts as success.
		String opResult = null;
		// The type test comes before the map cast, so a refund renote or cancel parameter never
		// reaches that cast.
		if (writeBackParamAP instanceof RefundRenoteOrCancelParam){
			RefundRenoteOrCancelParam writeBackParam = (RefundRenoteOrCancelParam)writeBackParamAP;
			// 退票重开或撤销参数的反写
			GLPayBillWriteBackRefundRenote writeBackRefundRenote = new GLPayBillWriteBackRefundRenote(writeBackParam);
			return writeBackRefundRenote.writeBack();
		}
		//下游反写
		Map<String, Object> param = (Map<String, Object>)writeBackParamAP;
		log.info(ResManager.loadKDString("下游反写","GLPayBillWriteBackServiceImpl_5", "fi-fr-mservice",new Object[0]));
		// A null or empty map ends the call with KDException under error code
		// fi.fr.GLAgentPayBillWriteBack_0.
		if(CollectionUtils.isEmpty(param)) {
			log.error(GLPayBillWriteBackAgentPayServiceImpl.class + ".writeBackPayPlanByAgentPay() exception, param = " + param);
			ErrorCode code = new ErrorCode("fi.fr.GLAgentPayBillWriteBack_0", ResManager.loadKDString("接口入参异常","GLPayBillWriteBackServiceImpl_0", "fi-fr-mservice",new Object[0]));
			throw new KDException(code, new Object[] { ResManager.loadKDString("下游单据反写总账付款单出现异常。","GLPayBillWriteBackServiceImpl_1", "fi-fr-mservice",new Object[0]) });
		}
		boolean validateResult = true;
		// sb1 gathers the info and operate problems; sb2 gathers the empty-entry problem.
		StringBuilder sb1 = new StringBuilder(GLPayBillWriteBackAgentPayServiceImpl.class.getSimpleName());
		StringBuilder sb2 = new StringBuilder(GLPayBillWriteBackAgentPayServiceImpl.class.getSimpleName());
		// info and operate are locals, so calls running at once on the shared service keep their own.
		Object[] info = (Object[]) param.get("info");
		// 单据操作
		String operate = (String) param.get("operate");
		// operate is checked only when info passed, so at most one reason is recorded in sb1.
		if (info == null || CollectionUtils.isEmpty(Arrays.asList(info))) {
			sb1.append(" info = ").append(Arrays.toString(info)).append(';');
			validateResult = false;
		} else if (StringUtils.isEmpty(operate)) {
			sb1.append(" operate = ").append(operate).append(';');
			validateResult = false;
		}
		 if (!validateResult) {
			log.error(sb1.toString());
		} else {
			// Only the first element of info is inspected; the whole param map still goes to the
			// tasks below.
			DynamicObject infoDyo = (DynamicObject) info[0];
			// A document flagged isrepay skips all write-back and returns null.
			if(infoDyo.get("isrepay").equals(Boolean.TRUE))
			{
				return  null;
			}
			DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
			// An empty entry collection throws KDBizException at once instead of producing a
			// returned message.
			if (CollectionUtils.isEmpty(entry)) {
				sb2.append("entry = ").append(entry).append(';');
				validateResult = false;
				opResult = ResManager.loadKDString("分录不能为空。",
						"GLPayBillWriteBackTask_10",
						"fi-fr-business", new Object[0]);
				throw new KDBizException(opResult);
			}

		}

		// False here only through the info or operate checks, because an empty entry has already
		// thrown; the parse-error message is returned, not thrown.
		if (!validateResult) {
			log.error(sb2.toString());
			opResult = ResManager.loadKDString("接口入参解析异常。",
					"GLPayBillWriteBackTask_0",
					"fi-fr-business", new Object[0]);
		} else {
			// Validation operations return the task's result directly, so the closing log line is
			// not written for them.
			if ("saveValidate".equals(operate) || "submitValidate".equals(operate)) {
				GLPayBillWriteBackByAgentPayTask writeBackByAgentPayTask = new GLPayBillWriteBackByAgentPayTask(param);
				return writeBackByAgentPayTask.writeBackValidate();
			} else if ("save".equals(operate) || "submit".equals(operate) || "delete".equals(operate)) {
				// 1）根据传入的下游参数判断运行哪个反写任务，调用入参：单据标识：sourceId
				log.info(String.format(ResManager.loadKDString("开始执行operate反写 源单ID:" + this.sourceId + "源单分录ID:" + this.sourceEntryId + "操作"
						+ operate, "GLPayBillWriteBackServiceImpl_4", "fi-fr-mservice",new Object[0]), this.sourceId, this.sourceEntryId, operate));
				// save, submit and delete all go to the save-time write-back.
				GLPayBillWriteBackByAgentPayWhenSave writeBackByAgentPayWhenSave = new GLPayBillWriteBackByAgentPayWhenSave(param);
               // 反写到总账付款单
				opResult = writeBackByAgentPayWhenSave.writeBack();
			}else {
				// 1）根据传入的下游参数判断运行哪个反写任务，调用入参：单据标识：sourceId
				log.info(String.format(ResManager.loadKDString("开始执行operate反写 源单ID:" + this.sourceId + "源单分录ID:" + this.sourceEntryId + "操作"
						+ operate, "GLPayBillWriteBackServiceImpl_4", "fi-fr-mservice",new Object[0]), this.sourceId, this.sourceEntryId, operate));
				// Any other non-empty operate string falls through to the general write-back task.
				GLPayBillWriteBackByAgentPayTask writeBackByAgentPayTask = new GLPayBillWriteBackByAgentPayTask(param);
				// 反写到总账付款单
				opResult = writeBackByAgentPayTask.writeBackPayPlan();
			}
		}
		// Logs the result, null or message, before returning it.
		log.info(String.format(
				ResManager.loadKDString("执行operate反写结束：%s","GLPayBillWriteBackServiceImpl_6", "fi-fr-mservice", new Object[0]),
				opResult));
		return opResult;
	}

	@Override
	public String checkPayBill(List<Map<String, Object>> paramList) {
		// Returns null for any list; agent-pay checks use checkAgentPayBill.
		return null;
	}

	/**
	 * 代付上游校验
	 */
	@Override
	public String checkAgentPayBill(Map<String, Object> param) {
		log.info("start kd.fi.fr.mservice.GLPayBillWriteBackServiceImpl.checkAgentPayBill,sourceId:" + sourceId);
		String opResult = null;
		// An empty map throws KDException with error code fi.fr.checkAgentPayBill_0.
		if (param.size() == 0) {
			log.error(GLPayBillWriteBackAgentPayServiceImpl.class + ".checkAgentPayBill() exception, paramMap = " + param);
			ErrorCode code = new ErrorCode("fi.fr.checkAgentPayBill_0", ResManager.loadKDString("接口入参异常","GLPayBillWriteBackServiceImpl_0", "fi-fr-mservice",new Object[0]));
			throw new KDException(code, new Object[] { ResManager.loadKDString("下游单据校验数据异常。","GLPayBillWriteBackServiceImpl_2", "fi-fr-mservice",new Object[0]) });
		}
		boolean validateResult = true;
		StringBuilder sb1 = new StringBuilder(GLPayBillWriteBackAgentPayServiceImpl.class.getSimpleName());
		StringBuilder sb2 = new StringBuilder(GLPayBillWriteBackAgentPayServiceImpl.class.getSimpleName());
		Object[] info = (Object[]) param.get("info");
		// 单据操作
		String operate = (String) param.get("operate");
		if (info == null || CollectionUtils.isEmpty(Arrays.asList(info))) {
			sb1.append(" info = ").append(Arrays.toString(info)).append(';');
			validateResult = false;
		} else if (StringUtils.isEmpty(operate)) {
			sb1.append(" operate = ").append(operate).append(';');
			validateResult = false;
		}

		if (!validateResult) {
			log.error(sb1.toString());
		} else {
			DynamicObject infoDyo = (DynamicObject)info[0];
			// As in the write-back, isrepay set to TRUE skips the check and returns null.
			if(infoDyo.get("isrepay").equals(Boolean.TRUE))
			{
				return  null;
			}
			DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
			// Unlike the write-back, an empty entry here returns null, with no check and no error.
			if (CollectionUtils.isEmpty(entry)) {
				sb2.append("entry = ").append(entry).append(';');
				return  null;
			}

		}

		// Reached false only through the info or operate checks; the caller gets the
		// conversion-rule message.
		if (!validateResult) {
			log.error(sb2.toString());
			opResult = ResManager.loadKDString("单据转换规则配置有误，找不到上游单据，无法保存，请检查单据转换规则。", "GLPayBillWriteBackServiceImpl_3", "fi-fr-mservice",new Object[0]);
		} else {

			// Only save and submit run the upstream check; any other operate, delete included,
			// returns null.
			if ("save".equals(operate) || "submit".equals(operate)) {

				// 2）根据参数生成校验类，运行校验
				GLPayBillCheckByAgentPay checkResult = new GLPayBillCheckByAgentPay(param);
				opResult = checkResult.check();
			}
		}
		log.info("end kd.fi.fr.mservice.GLPayBillWriteBackServiceImpl.checkAgentPayBill,sourceId:" + sourceId);
		return opResult;
	}
	/**
	 * 一致性接口执行入口，取出参数后执行下游反写
	 */
	@Override
	public DtxResponse execute(Object paramObj, Object args) throws Exception {
		// Anything other than a CommonParam is refused before any write-back runs.
		if (!(paramObj instanceof CommonParam)) {
			throw new KDBizException(ResManager.loadKDString("一致性接口参数异常。",
					"GLPayBillWriteBackAgentPayServiceImpl_1",
					"fi-fr-mservice", new Object[0]));
		}
		CommonParam commonParam = (CommonParam) paramObj;
		// The value under "param" is passed on unchanged, so it may be a RefundRenoteOrCancelParam
		// or a map.
		Object param = commonParam.get("param");
		// A write-back that answers with a message has failed, and is thrown so that the framework
		// does not take it for a success.
		Object opResult = writeBackPayPlanByAgentPay(param);
		if (opResult != null) {
			throw new KDBizException(opResult.toString());
		}
		// A null DtxResponse is returned once the write-back has given back null.
		return null;
	}
}
