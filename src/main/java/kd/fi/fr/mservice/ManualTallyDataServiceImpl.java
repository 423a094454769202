/*
 * Resolves the accounting-dimension values attached to entries of fr_manualtallybill into a map
 * from entry id to a map of flexfield name to value. Each public method runs one query with a
 * fixed select list and hands the resulting DataSet to dataSet2AsstactList. That method turns the
 * rows into Asstact holders, and parseToMap resolves those holders. Text-typed dimensions keep
 * their text, while types "1" and "2" are looked up and replaced by a masterid when a nonzero one
 * exists.
 */
package kd.fi.fr.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ManualTallyDataServiceImpl implements ManualTallyDataService {
    private static final Log log = LogFactory.getLog(ManualTallyDataServiceImpl.class);
    /**
     * asstactSelect and mainAsstactSelect share the same aliases so that dataSet2AsstactList can
     * read either query. mainAsstactSelect reads the main dimension sub-entries.
     */
    private String asstactSelect = "tallyentryentity.id as entryid,tallyentryentity.asstactentry.id as subentryid," +
            "tallyentryentity.asstactentry.value_id as valueid," +
            "tallyentryentity.asstactentry.fieldname.valuetype as valuetype," +
            "tallyentryentity.asstactentry.fieldname.flexfield as flexfield," +
            "tallyentryentity.asstactentry.fieldname.valuesource.number as sourcenumber," +
            "tallyentryentity.asstactentry.txtval as txtval";
    private String mainAsstactSelect = "tallyentryentity.id as entryid,tallyentryentity.mainasstactentry.id as subentryid," +
            "tallyentryentity.mainasstactentry.mainvalue_id as valueid," +
            "tallyentryentity.mainasstactentry.mainfieldname.valuetype as valuetype," +
            "tallyentryentity.mainasstactentry.mainfieldname.flexfield as flexfield," +
            "tallyentryentity.mainasstactentry.mainfieldname.valuesource.number as sourcenumber," +
            "tallyentryentity.mainasstactentry.maintxtval as txtval";

    /**
     * Returns an immutable empty map when no row has a sub-entry, so callers must not add to the
     * result.
     */
    @Override
    public Map<Long, Map<String, Object>> getEntryAsstact(Set<Long> entryid) {
        log.info(ResManager.loadKDString(String.format("开始调用ManualTallyDataServiceImpl#getEntryAsstact接口，入参%s。", StringUtils.join(entryid)),
                "ManualTallyDataServiceImpl_0",
                "fi-fr-mservice"));
        // try-with-resources closes the DataSet even if parsing throws. The "in" filter uses the
        // entry ids as given.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getEntryAsstact", "fr_manualtallybill",
                asstactSelect, new QFilter("tallyentryentity.id", "in", entryid).toArray(), null)) {
            // parseToMap runs its lookups once per Asstact row, so a large id set costs one query
            // or load per dimension value.
            Map<Long, Map<String, Object>> map = parseToMap(dataSet2AsstactList(dataSet));
            log.info(ResManager.loadKDString(String.format("调用ManualTallyDataServiceImpl#getEntryAsstact结束，返回值：%s。", JSONObject.toJSON(map).toString()),
                    "ManualTallyDataServiceImpl_1",
                    "fi-fr-mservice"));
            return map;
        }
    }

    /**
     * Same pipeline as getEntryAsstact, but reads the main dimension sub-entries through
     * mainAsstactSelect. The output shape is identical.
     */
    @Override
    public Map<Long, Map<String, Object>> getEntryMainAsstact(Set<Long> entryid) {
        log.info(ResManager.loadKDString(String.format("开始调用ManualTallyDataServiceImpl#getEntryMainAsstact接口，入参%s。", StringUtils.join(entryid)),
                "ManualTallyDataServiceImpl_2",
                "fi-fr-mservice"));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getEntryMainAsstact", "fr_manualtallybill",
                mainAsstactSelect, new QFilter("tallyentryentity.id", "in", entryid).toArray(), null)) {
            Map<Long, Map<String, Object>> map = parseToMap(dataSet2AsstactList(dataSet));
            log.info(ResManager.loadKDString(String.format("调用ManualTallyDataServiceImpl#getEntryMainAsstact接口结束，返回值：%s。", JSONObject.toJSON(map).toString()),
                    "ManualTallyDataServiceImpl_3", "fi-fr-mservice"));
            return map;
        }
    }

    /**
     * Keeps rows in query order, which later becomes the key order of the result maps.
     */
    private List<Asstact> dataSet2AsstactList(DataSet dataSet) {
        List<Asstact> list = new ArrayList<>(16);
        for (Row row : dataSet) {
            String valuetype = row.getString("valuetype");
            String flexfield = row.getString("flexfield");
            String sourcenumber = row.getString("sourcenumber");
            Long valueid = row.getLong("valueid");
            String txtval = row.getString("txtval");
            Long entryid = row.getLong("entryid");
            Long subentryid = row.getLong("subentryid");
            // 跳过没有核算维度子分录的行
            if (subentryid == null || subentryid == 0) {
                continue;
            }
            // The subentryid is dropped here, since only the entry id is needed to group values.
            list.add(new Asstact(valuetype, flexfield, sourcenumber, valueid, txtval, entryid));
        }
        return list;
    }

    /**
     * Builds entry id to (flexfield to value). If two rows of one entry share a flexfield, the
     * later row overwrites the earlier value.
     */
    private Map<Long, Map<String, Object>> parseToMap(List<Asstact> list) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Map<String, Object>> map = new LinkedHashMap<>(16);
        for (Asstact asstact : list) {
            String valueType = asstact.valueType;
            String flexfield = asstact.flexfield;
            Long id = asstact.valueId;
            // Any valueType other than "1" or "2", including null, is stored as the raw txtval
            // text.
            if (!"1".equals(valueType) && !"2".equals(valueType)) {
                put(map, asstact.entryId, flexfield, asstact.text);
            } else {
                // For type "1" the source number is used as the entity name passed to loadSingle.
                String baseFieldType = asstact.sourceNumber;
                DynamicObject dyo = null;
                if ("1".equals(valueType)) {
                    //1-基础资料
                    if (id != null && id != 0) {
                        // A null or zero id skips the load, so dyo stays null and the error branch
                        // below omits the dimension.
                        dyo = BusinessDataServiceHelper.loadSingle(id, baseFieldType);
                    }
                } else {
                    //2-辅助资料
                    dyo = QueryServiceHelper.queryOne("bos_assistantdata_detail", "masterid", new QFilter[]{new QFilter("id", "=", id)});
                }
                // For type "2" only the masterid column is selected. For type "1" masterid is read
                // only if the loaded object has that property.
                if (dyo != null) {
                    // Stays 0 when the object has no masterid property, which makes the original
                    // id the stored value. For example, masterid 90 for id 100 stores 90, while
                    // masterid 0 stores 100.
                    Long pid = 0L;
                    if (dyo.containsProperty("masterid")) {
                        pid = dyo.getLong("masterid");
                    }
                    if (pid != 0) {
                        put(map, asstact.entryId, flexfield, pid);
                    } else {
                        log.info(ResManager.loadKDString(String.format("在核算维度类型为'%1$s'中，成员ID值为%2$s的数据masterid为0，直接传Fid。", asstact.sourceNumber, asstact.valueId),
                                "ManualTallyDataServiceImpl_4",
                                "fi-fr-mservice"));
                        // masterid为0时直接传原有id
                        put(map, asstact.entryId, flexfield, id);
                    }
                } else {
                    // A missing record adds no key for this flexfield, so the entry's map may lack
                    // dimensions that the bill declared.
                    log.error(ResManager.loadKDString(String.format("在核算维度类型为'%1$s'中，成员ID值为%2$s的数据不存在，生成凭证去掉该核算维度值。", asstact.sourceNumber, asstact.valueId),
                            "ManualTallyDataServiceImpl_5",
                            "fi-fr-mservice"));
                }
            }
        }

        return map;
    }

    /**
     * Creates the per-entry LinkedHashMap on first use, so an entry id appears in the result only
     * if at least one value was stored for it.
     */
    private void put(@NotNull Map<Long, Map<String, Object>> map, Long entryId, String flexfield, Object
            masterId) {
        Map<String, Object> objectMap = map.get(entryId);
        if (objectMap != null) {
            objectMap.put(flexfield, masterId);
        } else {
            objectMap = new LinkedHashMap<>(16);
            objectMap.put(flexfield, masterId);
            map.put(entryId, objectMap);
        }
    }

    /**
     * Holds one query row's dimension data between reading the DataSet and resolving the values.
     * The fields are read directly by parseToMap.
     */
    private static class Asstact {
        String valueType;
        String flexfield;
        String sourceNumber;
        Long valueId;
        String text;
        Long entryId;

        public Asstact(String valueType, String flexfield, String sourceNumber, Long valueId, String text, Long
                entryId) {
            this.valueType = valueType;
            this.flexfield = flexfield;
            this.sourceNumber = sourceNumber;
            this.valueId = valueId;
            this.text = text;
            this.entryId = entryId;
        }
    }
}
