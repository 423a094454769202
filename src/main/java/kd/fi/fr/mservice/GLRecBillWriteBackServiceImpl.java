/*
 * Hands a list of row maps to GLRecBillWriteBackTask.writeBackRecAmount and returns its
 * OperationResult unchanged, rejecting only null or empty input; the contents of the rows are not
 * inspected here.
 */
package kd.fi.fr.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fr.business.writeback.GLRecBillWriteBackTask;

public class GLRecBillWriteBackServiceImpl implements GLRecBillWriteBackService {

	private static final Log log = LogFactory.getLog(GLRecBillWriteBackServiceImpl.class);
	@Override
	public OperationResult writeBackRecAmount(List<Map<String, Object>> paramList) {
		// Null or empty input throws KDException with error code fi.fr.GLRecBillWriteBack_0 and a
		// localized sub-message, instead of returning a failed OperationResult.
		if (paramList == null || paramList.size() == 0) {
			String message = ResManager.loadKDString("接口入参异常", "GLRecBillWriteBackServiceImpl_0", "fi-fr-mservice", new Object[0]);
			log.error(GLRecBillWriteBackServiceImpl.class + ".writeBackRecAmount() exception, paramList = " + paramList);
			ErrorCode errorCode = new ErrorCode("fi.fr.GLRecBillWriteBack_0", message);
			String subMessage = ResManager.loadKDString("下游单据反写总账收款单出现异常。", "GLRecBillWriteBackServiceImpl_1", "fi-fr-mservice", new Object[0]);
			throw new KDException(errorCode, new Object[] { subMessage });
		}
		GLRecBillWriteBackTask writeBackTask = new GLRecBillWriteBackTask(paramList);
		return writeBackTask.writeBackRecAmount();
	}

}
