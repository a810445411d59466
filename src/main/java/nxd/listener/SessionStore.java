package nxd.listener;

/**
 * Where web logins bind a client address to a user: this node's server (SearchCache) or, on a
 * cluster slave, the master's.
 */
public interface SessionStore {
	/**
	 * True when the store accepted the binding.
	 */
	boolean insertIp(String ip, String user);

	boolean deleteIp(String ip);
}
