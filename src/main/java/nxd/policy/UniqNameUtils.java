package nxd.policy;

import app.core.Urls;
import nxd.dictionary.OperatorDic;
import nxd.dictionary.PolicyDic;

/**
 * A user record, plus the helper that builds the unique name "name,opId" the dictionaries key on.
 */
public class UniqNameUtils {

    public int id = 0;
    public String name = "";
    public int opId = 0;
    public String token = "";
    public int policyId = 0;
    public int ftPolicyId = 0;
    public String uniqName = "";
    public boolean anonymous = false;

    /**
     * "john" under operator 3 gives "john,3"; UserDictionary.findByName takes a comma as a uniqName.
     */
    public static String makeUniqName(String name, int opId) {
        return name + "," + opId;
    }

    /**
     * The free-time policy while free time is on, otherwise the regular one.
     */
    public int getPolicyId(boolean freeTime) {
        return freeTime ? ftPolicyId : policyId;
    }

    public String getGroupLine() {
        // A user who is not anonymous has an empty group.
        return anonymous ? Urls.anonGroupName : "";
    }

    /**
     * The "/T" reply: "grp : g, pname : p, appPname : a, isFreeTime : 0|1, name : n".
     */
    public String getInfo() {
        Operator op = OperatorDic.getInstance().findById(opId);
        // An operator that cannot be found counts as not in free time.
        boolean freeTime = op != null && op.freeTimeFlag;
        PolicyDic policies = PolicyDic.getInstance();
        // pname is always the regular policy, while appPname is the policy in force. For example,
        // "grp : , pname : std, appPname : std, isFreeTime : 0, name : john". A policy that cannot
        // be found shows as an empty name.
        return "grp : " + getGroupLine()
                + ", pname : " + policyName(policies.getById(policyId))
                + ", appPname : " + policyName(policies.getById(getPolicyId(freeTime)))
                + ", isFreeTime : " + (freeTime ? "1" : "0")
                + ", name : " + name;
    }

    private static String policyName(Policy policy) {
        return policy == null ? "" : policy.name;
    }

    @Override
    public String toString() {
        return "UniqNameUtils{" + "id=" + id + ", name=" + name + ", opId=" + opId + ", token=" + token + ", policyId=" + policyId + ", ftPolicyId=" + ftPolicyId + ", uniqName=" + uniqName + ", anonymous=" + anonymous + '}';
    }
}
