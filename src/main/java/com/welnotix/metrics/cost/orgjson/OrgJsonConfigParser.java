/*
 * Builds a Config from a JSON string by walking the org.json tree by hand rather than through data
 * binding. The top-level object gives the system name, enable flag and report URL. Each
 * OperationObjs entry becomes an OperationObj, and each of its CheckObjs entries becomes a
 * CheckObj holding ceiling, cost and level. Keys are read in upper camel case, the same names the
 * Jackson and Gson parsers derive from their naming policies.
 */
package com.welnotix.metrics.cost.orgjson;

import com.welnotix.metrics.cost.config.CheckObj;
import com.welnotix.metrics.cost.config.Config;
import com.welnotix.metrics.cost.config.ConfigParser;
import com.welnotix.metrics.cost.config.OperationObj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgJsonConfigParser extends ConfigParser {

    /**
     * Parses the given JSON string into a {@link Config}.
     *
     * @param configString a JSON character sequence to parse
     * @return the {@link Config} of the given JSON string
     * @throws IllegalArgumentException if the JSON string is invalid and cannot be parsed
     */
    @Override
    public Config parseConfig(String configString) {
        // Every get call here is strict: a missing key or a value of the wrong type throws
        // JSONException. That exception is rethrown below, so any absent required field yields
        // IllegalArgumentException rather than a partly filled Config.
        try {
            JSONObject configObj = new JSONObject(configString);
            Config config = new Config();
            config.setSystemName(configObj.getString("SystemName"));
            config.setEnable(configObj.getBoolean("Enable"));
            config.setReportURL(configObj.getString("ReportURL"));
            JSONArray operationObjs = configObj.getJSONArray("OperationObjs");
            // Presized to the array length, since the loop adds exactly one OperationObj per
            // element.
            List<OperationObj> operationObjList = new ArrayList<>(operationObjs.length());
            for (int i = 0; i < operationObjs.length(); i++) {
                JSONObject operationObj = operationObjs.getJSONObject(i);
                OperationObj operation = new OperationObj();
                operation.setOperationCode(operationObj.getString("OperationCode"));
                operation.setOperationName(operationObj.getString("OperationName"));
                JSONArray checkObjs = operationObj.getJSONArray("CheckObjs");
                List<CheckObj> checkObjList = new ArrayList<>(checkObjs.length());
                for (int j = 0; j < checkObjs.length(); j++) {
                    JSONObject checkObj = checkObjs.getJSONObject(j);
                    CheckObj check = new CheckObj();
                    check.setCeiling(checkObj.getInt("Ceiling"));
                    check.setCost(checkObj.getInt("Cost"));
                    check.setLevel(checkObj.getInt("Level"));
                    checkObjList.add(check);
                }
                operation.setCheckObjs(checkObjList);
                operationObjList.add(operation);
            }
            config.setOperationObjs(operationObjList);
            return config;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
