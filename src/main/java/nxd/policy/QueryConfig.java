/*
 * Keeps a JSON object with a single key, bq, holding a string made from DnsSetup's blocked query
 * types. buildQueryJson rebuilds the object and toJson serializes the last build. Both lock the
 * shared instance, and before the first build toJson returns an empty object.
 */
package nxd.policy;

import app.core.AppConfig;
import nxd.cache.DnsSetup;
import nxd.util.CommonUtil;

import org.json.simple.JSONObject;

public class QueryConfig {

    private static QueryConfig instance = null;

    AppConfig settings = null;

    private JSONObject queryJson = null;

    private QueryConfig() {
        this.settings = AppConfig.getInstance();
        this.queryJson = new JSONObject();
    }

    public static QueryConfig getInstance() {
        if (instance == null) {
            instance = new QueryConfig();
        }
        return instance;
    }

    public synchronized void buildQueryJson() {
        this.queryJson.clear();

        String jsonString = CommonUtil.safeString(DnsSetup.getInstance().blockedTypes.get(0, 270));
        this.queryJson.put("bq", jsonString);
    }

    public synchronized String toJson() {
        return this.queryJson.toString();
    }
}
