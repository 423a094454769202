/*
 * Service contract that writes receipt amounts back and answers an OperationResult.
 */
package kd.fi.fr.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 总账收款单收款金额反写服务
 */
public interface GLRecBillWriteBackService {
    OperationResult writeBackRecAmount(List<Map<String, Object>> paramList);
}
