/*
 * Assembles two JSON documents from public settings: a shared client configuration (filter flag,
 * optional safe-browsing and auto-switch flags, domain, local domains, the WhiteRuleSet JSON) and
 * a local one (alert flag, bypass list). Callers set the public fields, call buildConfig, then
 * read the results with toConfigJson and toLocalJson. All three methods lock the instance, so a
 * reader never sees a half-built document. The static host-name helpers do not touch that state.
 */
package nxd.policy;

import app.core.AppConfig;
import nxd.dictionary.WhiteRuleSet;
import nxd.util.RandomUtil;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ClientConfig {

    private AppConfig settings = null;

    public final static String AUTO_SWITCH_PREFIX = "auto-switch-";

    public boolean enableFilter = false;
    public String domainName = "";
    public String localDomains = "";
    public String autoSwitchDomain = "";
    public boolean useAutoSwitch = false;
    /**
     * Rebuilt from scratch on every buildConfig; before the first build it serializes as an empty
     * object.
     */
    private JSONObject config = null;

    public boolean enableAlert = false;
    public String bypassList = "";
    private JSONObject localConfig = null;

    public int opId = 0;

    public ClientConfig() {
        this.settings = AppConfig.getInstance();
        this.config = new JSONObject();
        this.localConfig = new JSONObject();
    }

    /**
     * Both maps are cleared first, so keys added only under a flag (sb, ua) disappear once the
     * flag turns off instead of lingering from an earlier build.
     */
    public synchronized void buildConfig() {
        this.config.clear();
        this.localConfig.clear();
        this.config.put("ef", this.enableFilter);
        this.localConfig.put("ea", this.enableAlert);
        if (this.settings.safeBrowsing) {
            this.config.put("sb", true);
        }
        this.config.put("up", 120);
        this.config.put("nv", "4.7.1.6");
        this.config.put("dn", this.domainName);
        JSONArray ldJson = new JSONArray();
        // Splitting on whitespace runs gives an empty first token when the text starts with
        // whitespace, and a single empty token for an empty string; the isEmpty check drops those,
        // so "" yields an empty ld array.
        String[] subdomains = this.localDomains.split("\\s+");
        for (String subdomain : subdomains) {
            if (!CommonUtil.isEmpty(subdomain)) {
                ldJson.add(subdomain);
            }
        }
        this.config.put("ld", ldJson);
        this.config.put("tb", WhiteRuleSet.getInstance().getJson());
        // auto-switch domain
        this.config.put("ad", this.autoSwitchDomain);
        if (this.useAutoSwitch) {
            this.config.put("ua", true);
        }
        // bypass list
        JSONArray bpJson = new JSONArray();
        String[] parts = this.bypassList.split("\\s+");
        // Filtering works per token, not per line: in "#note host.example" only "#note" is skipped
        // and "host.example" is kept.
        for (String part: parts) {
            part = part.trim();
            if (!CommonUtil.isEmpty(part) && !part.startsWith("#")) {
                bpJson.add(part);
            }
        }
        this.localConfig.put("bp", bpJson);
    }

    public synchronized String toConfigJson() {
        return this.config.toString();
    }

    public synchronized String toLocalJson() {
        return this.localConfig.toString();
    }

    /**
     * Result has the shape auto-switch-<4 lowercase letters><date stamp>.<5 lowercase letters or
     * digits>.local; the random parts are drawn anew on each call.
     */
    public static String generateHostName(int size) {
        return AUTO_SWITCH_PREFIX + RandomUtil.randomAlpha(4).toLowerCase() + DateUtil.getDateStamp() + "." + RandomUtil.randomAlnum(5).toLowerCase() + ".local";

    }

    public static String generateDefaultHostName() {
        return generateHostName(0);
    }
}
