package nxd.policy;

import java.util.ArrayList;
import java.util.List;

import nxd.dictionary.WhiteRuleSet;
import nxd.util.CommonUtil;

/**
 * Proxy settings of one operator (table policy_proxy). init() keys the entry by opId and builds
 * the argument line the agent gets, the way CommandLineBuilder does for policy_cxblock.
 */
public class PolicyProxyEntry {

    public int id = 0;
    public int opId = 0;
    public int cacheTtl = 0;
    public boolean enableProxy = false;
    public boolean blockIpHost = false;
    public boolean blockOtherBrowser = false;
    public String blockedKeyword = "";
    public String ieProxyBypass = "";

    private String line = "";

    /**
     * Call after the fields are filled: PolicyProxyDic keys on id and PolicyAgent looks up by opId.
     */
    public void init() {
        // Any id loaded from the table is replaced, so the entry is found under its operator in
        // both dictionaries.
        this.id = this.opId;

        // With the proxy off, the line is only "-dp": every other setting is ignored, and getArgs
        // adds no fd: part.
        if (!this.enableProxy) {
            this.line = "-dp";
            return;
        }

        // Arguments come in a fixed order. For example, blockIpHost on, cacheTtl 60 and keywords
        // "foo  bar" give "-ep -bi ct:60 bk:foo;bar".
        List<String> args = new ArrayList<>();
        args.add("-ep");
        if (this.blockIpHost) {
            args.add("-bi");
        }
        if (this.blockOtherBrowser) {
            args.add("-bb");
        }
        // A TTL of zero or below is left out.
        if (this.cacheTtl > 0) {
            args.add("ct:" + this.cacheTtl);
        }
        // Every run of whitespace, line breaks included, becomes one ';'.
        String keywords = CommonUtil.toStr(this.blockedKeyword).trim().replaceAll("\\s+", ";");
        if (!CommonUtil.isEmpty(keywords)) {
            args.add("bk:" + keywords);
        }
        String bypass = CommonUtil.toStr(this.ieProxyBypass).trim().replaceAll("\\s+", ";");
        if (!CommonUtil.isEmpty(bypass)) {
            args.add("ib:" + bypass);
        }
        this.line = String.join(" ", args);
    }

    /**
     * The line from init(), plus the whitelist ids of the policy (fd:) while the proxy is on.
     */
    public synchronized String getArgs(int opId, int policyId) {
        if (!this.enableProxy) {
            return this.line;
        }
        // With no whitelist ids for the policy, the line goes out as init() built it.
        String fids = WhiteRuleSet.getInstance().getPolicyIdString(policyId);
        if (CommonUtil.isEmpty(fids)) {
            return this.line;
        }
        return this.line + " fd:" + fids;
    }

    public String getLine(int opId, int policyId) {
        return getArgs(opId, policyId);
    }

    @Override
    public String toString() {
        return "PolicyProxyEntry{" + "id=" + id + ", opId=" + opId + ", cacheTtl=" + cacheTtl + ", enableProxy=" + enableProxy + ", blockIpHost=" + blockIpHost + ", blockOtherBrowser=" + blockOtherBrowser + ", blockedKeyword=" + blockedKeyword + ", ieProxyBypass=" + ieProxyBypass + '}';
    }
}
