package nxd.data;

/**
 * What the running server applies to a user: its policy and the one in effect now.
 */
public class UserTestData {
	public String name = "";
	public String policyName = "";
	public String appliedPolicyName = "";
	public boolean isFreeTime = false;
}
