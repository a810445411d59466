package nxd.data;

/**
 * A real user name linked to a policy (policy_user).
 */
public class PolicyUserData {
	public int id = 0;
	/**
	 * There is no sanitize(), so the name is kept as given.
	 */
	public String realUname = "";
}
