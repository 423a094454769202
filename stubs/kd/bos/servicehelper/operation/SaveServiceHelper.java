// Stand-in for the platform's SaveServiceHelper, over the stand-in's one in-memory store: saving
// puts copies in, so a change to a loaded object lasts only once it is saved.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            stored(dataEntity.getEntityName()).put(dataEntity.get("id"), dataEntity.copy());
        }
        return dataEntities;
    }

    /** The stand-in's store of one entity, by id; what is read from it must be copied out. */
    public static Map<Object, DynamicObject> stored(String entityName) {
        return STORE.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }
}
