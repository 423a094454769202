// Stand-in for the platform's BusinessDataServiceHelper, reading the stand-in's in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /** A copy of the stored object, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject stored = SaveServiceHelper.stored(entityName).get(pk);
        return stored == null ? null : stored.copy();
    }
}
