/*
 * Service contract with two lookups that take a set of entry ids and answer a map of value maps
 * per Long key.
 */
package kd.fi.fr.mservice;

import java.util.Map;
import java.util.Set;

/**
 * 手工记账单数据服务：按分录ID取核算维度
 */
public interface ManualTallyDataService {
    Map<Long, Map<String, Object>> getEntryAsstact(Set<Long> entryid);

    Map<Long, Map<String, Object>> getEntryMainAsstact(Set<Long> entryid);
}
