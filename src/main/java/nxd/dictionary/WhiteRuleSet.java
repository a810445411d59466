/*
 * Holds whitelist domain rules in live and pending copies: exact and leading *. rules keyed by
 * domain and policy id, substring or * rules in a list, per-policy id lists and block lists, and a
 * JSON export. Loaders fill the pending side, then commit publishes the keyed rules, id lists,
 * block lists and JSON, while commitWildcardRules publishes the wildcard list separately. Built-in
 * block domains and bypass keywords are read from files once at construction and added again on
 * each commit. findRule tries the exact key, then leading *. rules, then the wildcard list, and
 * returns an empty rule when nothing matches.
 */
package nxd.dictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

import app.core.AppPaths;
import nxd.util.CommonUtil;
import nxd.util.FileUtil;

public class WhiteRuleSet {

    private static WhiteRuleSet instance = null;

    /**
     * Keyed by ruleKey, the domain followed by _ and the policy id.
     */
    private Map<String, WhiteRule> exactRules = null;
    private Map<String, WhiteRule> pendingExactRules = null;

    /**
     * Per policy id, a list of strings joined by getPolicyIdString; id 0 holds the global list.
     */
    private Map<Integer, ArrayList<String>> policyIds = null;
    private Map<Integer, ArrayList<String>> pendingPolicyIds = null;

    private Map<Integer, ArrayList<String>> policyBlocks = null;
    private Map<Integer, ArrayList<String>> pendingPolicyBlocks = null;

    private JSONArray exportedJson = null;
    private JSONArray pendingJson = null;

    private List<WhiteRule> wildcardRules = null;
    private List<WhiteRule> pendingWildcardRules = null;

    private List<String> builtinDomains = null;
    private List<String> builtinKeywords = null;

    private WhiteRuleSet() {
        exactRules = new HashMap<String, WhiteRule>();
        pendingExactRules = new HashMap<String, WhiteRule>();
        policyIds = new HashMap<Integer, ArrayList<String>>();
        pendingPolicyIds = new HashMap<Integer, ArrayList<String>>();
        policyBlocks = new HashMap<Integer, ArrayList<String>>();
        pendingPolicyBlocks = new HashMap<Integer, ArrayList<String>>();
        exportedJson = new JSONArray();
        pendingJson = new JSONArray();
        wildcardRules = new ArrayList<WhiteRule>();
        pendingWildcardRules = new ArrayList<WhiteRule>();

        builtinDomains = new ArrayList<String>();
        for(String line : FileUtil.readLines(AppPaths.systemBlockPath)) {
            builtinDomains.add(line.trim());
        }
        builtinKeywords = new ArrayList<String>();
        for(String line : FileUtil.readLines(AppPaths.systemBypassPath)) {
            builtinKeywords.add(line.trim());
        }
    }

    public static WhiteRuleSet getInstance() {
        if(instance == null) {
            instance = new WhiteRuleSet();
        }
        return instance;
    }

    public synchronized JSONArray getJson() {
        return exportedJson;
    }

    /**
     * Builds the global list, sorted, followed by the policy's own sorted list. With global [b, a]
     * and policy 5 holding [c], pid 5 gives a,b,c and pid 0 gives a,b. The stored lists are sorted
     * in place.
     */
    public synchronized String getPolicyIdString(int pid) {
        List<String> glist = policyIds.get(0);
        if(glist == null) {
            glist = new ArrayList<String>();
        }
        Collections.sort(glist);
        String sg = String.join(",", glist);

        if(pid == 0) {
            return sg;
        }
        List<String> plist = policyIds.get(pid);
        if(plist == null) {
            return sg;
        } else {
            Collections.sort(plist);
            String sp = String.join(",", plist);
            if(CommonUtil.isEmpty(sg)) {
                return sp;
            } else {
                return sg + "," + sp;
            }
        }
    }

    /**
     * A policy with no list yields an empty string.
     */
    public synchronized String getPolicyBlocks(int pid) {
        List<String> plist = policyBlocks.get(pid);
        String sp = "";
        if(plist != null) {
            Collections.sort(plist);
            sp = String.join(",", plist);
        }
        return sp;
    }

    public void setPolicyIds(int pid, ArrayList<String> ids) {
        pendingPolicyIds.put(pid, ids);
    }

    public void setPolicyBlocks(int pid, ArrayList<String> blocks) {
        pendingPolicyBlocks.put(pid, blocks);
    }

    public void addJson(String json) {
        pendingJson.add(json);
    }

    /**
     * A *.example.com rule is stored under both *.example.com_pid and example.com_pid, so the bare
     * domain matches the same rule; a later rule with the same key replaces the earlier one.
     */
    public void addRule(WhiteRule rule, int pid) {
        pendingExactRules.put(ruleKey(rule.domain, pid), rule);
        if(rule.domain.startsWith("*.")) {
            pendingExactRules.put(ruleKey(rule.domain.substring(2), pid), rule);
        }
    }

    /**
     * Checks only the pending rules, so a loader can detect duplicates within the batch it is
     * building.
     */
    public boolean containsRule(String domain, int pid) {
        return pendingExactRules.containsKey(ruleKey(domain, pid));
    }

    /**
     * Built-in domains become global system-block rules under pid 0.
     */
    private void loadBuiltins() {
        for(String uri : builtinDomains) {
            // 'op id' is always zero(global) for domains
            WhiteRule rl = new WhiteRule(0, uri, false, false, false, false);
            rl.systemBlock = true;
            exactRules.put(ruleKey(rl.domain, 0), rl);
        }
    }

    public synchronized void commit() {
        exactRules.clear();
        // Built-ins go in before the pending rules, so a loaded rule with the same key replaces a
        // built-in one.
        loadBuiltins();
        exactRules.putAll(pendingExactRules);
        pendingExactRules.clear();

        policyIds.clear();
        policyIds.putAll(pendingPolicyIds);
        pendingPolicyIds.clear();

        policyBlocks.clear();
        policyBlocks.putAll(pendingPolicyBlocks);
        pendingPolicyBlocks.clear();

        exportedJson.clear();
        exportedJson.addAll(pendingJson);
        pendingJson.clear();
    }

    /**
     * The policy id is part of every key, so a rule stored for one pid never answers for another.
     */
    public synchronized WhiteRule findRule(String domain, int pid) {
        String ruleKey = ruleKey(domain, pid);
        WhiteRule one = null;
        one = exactRules.get(ruleKey);
        if(one != null) return one;

        // search leading "*." wildcard rules ex) *.example.com
        String piece = ruleKey;
        int pos = -1;
        // Drops one label at a time from the key, keeping the _pid suffix: for a.b.com and pid 3
        // the key is a.b.com_3, and the loop tries *.b.com_3 and then *.com_3 before no dot is
        // left.
        while((pos = piece.indexOf('.')) > -1) {
            piece = piece.substring(pos + 1);
            one = exactRules.get("*." + piece);
            if(one != null) return one;
        }

        // search "*" included wildcard rules
        for(WhiteRule rule : wildcardRules) {
            if(domain.contains(rule.domain)) {
                return rule;
            }
            if(rule.pattern != null) {
                if(rule.pattern.matcher(domain).matches()) {
                    return rule;
                }
            }
        }
        // A fresh empty rule rather than null, so callers test isMatched instead.
        return new WhiteRule(0, "", false, false, false, false);
    }

    private String ruleKey(String domain, int pid) {
        return domain + "_" + String.valueOf(pid);
    }

    public void addWildcardRule(WhiteRule rule) {
        pendingWildcardRules.add(rule);
    }

    public synchronized void commitWildcardRules() {
        wildcardRules.clear();
        wildcardRules.addAll(pendingWildcardRules);
        pendingWildcardRules.clear();
        // Built-in keywords bypass filter and log, matched like whitelist_kw keywords; loaded
        // keywords come first, so they override them.
        for(String keyword : builtinKeywords) {
            if(keyword.isEmpty()) continue; // a blank line would match every name
            wildcardRules.add(new WhiteRule(0, keyword, true, true, false, false));
        }
    }
}
