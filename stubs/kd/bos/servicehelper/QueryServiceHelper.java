// Stand-in for the platform's QueryServiceHelper, querying the stand-in's in-memory store.
// Fields are "path as alias"; a path goes through references and into entry collections, one row
// per entry row (an empty entry gives one row whose deeper values are null).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : query(entityName, selectFields, filters)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    /** The first row of the query as an object, its values named by alias, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> rows = query(entityName, selectFields, filters);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject result = new DynamicObject(entityName);
        rows.get(0).forEach(result::set);
        return result;
    }

    private static List<Map<String, Object>> query(String entityName, String selectFields, QFilter[] filters) {
        Map<String, String> aliasByPath = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] pathAlias = field.trim().split("\\s+as\\s+");
            aliasByPath.put(pathAlias[0], pathAlias[pathAlias.length - 1]);
        }
        List<String> paths = new ArrayList<>(aliasByPath.keySet());
        for (QFilter filter : filters) {
            paths.add(filter.getProperty());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(SaveServiceHelper.stored(entityName).values())) {
            addRows(stored, paths, aliasByPath, filters, Collections.emptyMap(), rows);
        }
        return rows;
    }

    /**
     * Adds the rows of one stored object, reading the select paths and the filters' paths;
     * entryRows holds the row chosen so far in each entry that a path has reached. The first entry
     * that is reached and not chosen yet gives one call per row.
     */
    private static void addRows(DynamicObject stored, List<String> paths, Map<String, String> aliasByPath,
        QFilter[] filters, Map<String, DynamicObject> entryRows, List<Map<String, Object>> rows) {
        Map<String, Object> valueByPath = new HashMap<>();
        for (String path : paths) {
            String[] names = path.split("\\.");
            Object value = stored;
            for (int i = 0; i < names.length && value != null; i++) {
                String prefix = String.join(".", Arrays.copyOf(names, i + 1));
                if (entryRows.containsKey(prefix)) {
                    value = entryRows.get(prefix);
                    continue;
                }
                value = ((DynamicObject) value).get(names[i]);
                if (value instanceof List) {
                    List<?> entry = (List<?>) value;
                    for (Object entryRow : entry.isEmpty() ? Collections.singletonList(null) : entry) {
                        Map<String, DynamicObject> chosen = new HashMap<>(entryRows);
                        chosen.put(prefix, (DynamicObject) entryRow);
                        addRows(stored, paths, aliasByPath, filters, chosen, rows);
                    }
                    return;
                }
            }
            valueByPath.put(path, value);
        }
        for (QFilter filter : filters) {
            if (!filter.matches(valueByPath.get(filter.getProperty()))) {
                return;
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        aliasByPath.forEach((path, alias) -> row.put(alias, valueByPath.get(path)));
        rows.add(row);
    }
}
