/*
 * Process-wide map from a request address to its list of hosts, filled by parsing a JSON object
 * whose keys map to arrays of strings. requestMapping starts a HostMappingTask. That task either
 * reparses the JSON cached in preferences or fetches fresh JSON, and in both cases hands it to
 * parseMapping. getHosts reads the result.
 */
package com.zendalia.ssp.base.core.hostmapping;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HostMappingCache {

    private static HostMappingCache instance;

    private Map<String, ArrayList<String>> mapping;
    
    private HostMappingCache() {
        mapping = new HashMap<String, ArrayList<String>>();
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls share one
     * map.
     */
    public static synchronized HostMappingCache getInstance() {

        if (instance == null) {
            instance = new HostMappingCache();
        }

        return instance;
    }
    
    public static void requestMapping() {
        new HostMappingTask().start();
    }

    /**
     * 将host配置文件内容保存
     */
    final void parseMapping(String mappingString) {

        if (TextUtils.isEmpty(mappingString))
            return;

        try {
            JSONObject mappingObj = new JSONObject(mappingString);

            Iterator<?> it = mappingObj.keys();

            while (it.hasNext()) {
                ArrayList<String> hostList = new ArrayList<String>();

                String key = (String) it.next();

                JSONArray hostArray = mappingObj.getJSONArray(key);

                int length = hostArray.length();

                for (int i = 0; i < length; i++) {
                    hostList.add(hostArray.getString(i));
                }

                mapping.put(key, hostList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据请求地址获取其对应的列表
     */
    public final ArrayList<String> getHosts(String url) {

        // Exact key match; returns null for an address with no mapping.
        return mapping.get(url);
    }
}
