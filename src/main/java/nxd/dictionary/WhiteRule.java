/*
 * A single domain or keyword rule with its action flags, the operator it belongs to (opId 0 means
 * global) and the policy ids it is limited to. A domain containing * also gets a regex that
 * findRule in WhiteRuleSet tries against whole names.
 */
package nxd.dictionary;

import java.util.BitSet;
import java.util.regex.Pattern;

public class WhiteRule {

    public int opId = 0;
    public String domain = "";
    public boolean bypassFilter = false;
    public boolean bypassLog = false;
    public boolean adminBlock = false;
    public boolean dropPacket = false;
    public BitSet policyIdSet = null;
    public Pattern pattern = null;
    public boolean sticky = false;
    public boolean systemBlock = false;

    /**
     * Each * becomes .* and the whole is wrapped in .*, so ads*.net becomes .*ads.*.net.* and
     * matches anywhere in a name; the dots stay regex wildcards. If compiling fails the pattern
     * stays null and only plain substring matching applies to the rule.
     */
    private WhiteRule(String domain) {
        this.domain = domain;
        if(this.domain.indexOf('*') > -1) {
            try {
                this.pattern = Pattern.compile(".*" + this.domain.replaceAll("\\*", ".*") + ".*");
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public WhiteRule(int op, String domain, boolean bypassFilter, boolean bypassLog, boolean adminBlock, boolean dropPacket) {
        this(domain);
        this.opId = op;
        this.bypassFilter = bypassFilter;
        this.bypassLog = bypassLog;
        this.adminBlock = adminBlock;
        this.dropPacket = dropPacket;
        this.policyIdSet = new BitSet();
    }

    public boolean isGlobal() {
        return (opId == 0);
    }

    public boolean isBypassFilterGlobal() {
        return (isGlobal() && bypassFilter == true);
    }

    /**
     * Applies only to rules of this operator that are not limited to any policy id.
     */
    public boolean appliesToOperator(int opId) {
        return (this.opId == opId && policyIdSet.isEmpty());
    }

    public boolean isTotalBypass() {
        return (isGlobal() && bypassFilter == true && bypassLog == true);
    }

    public void addPolicyId(int id) {
        // Policy id 0 is never stored, so appliesToPolicy(0) is always false.
        if(id == 0) return;
        policyIdSet.set(id);
    }

    public boolean appliesToPolicy(int id) {
        return (policyIdSet.get(id));
    }

    /**
     * An empty domain marks the no-match result that WhiteRuleSet.findRule returns.
     */
    public boolean isMatched() {
        return !domain.isEmpty();
    }

    @Override
    public String toString() {
        return "Whiteone{" +
                "opId=" + opId +
                ", domainOrKeyword=" + domain +
                ", bypassFilter=" + bypassFilter +
                ", bypassLog=" + bypassLog +
                ", adminBlock=" + adminBlock +
                ", dropPacket=" + dropPacket +
                ", policyIdSet=" + policyIdSet +
                ", ptn=" + pattern +
                '}';
    }
}
