package nxd.listener;

import nxd.dao.CommandSender;

/**
 * The admin pages' link to the running server: user sessions and lookups go to LocalListener as
 * one-line commands, change notices go to update_time through CommandSender.
 */
public class SearchCache implements SessionStore {
	private static SearchCache instance = null;

	public static synchronized SearchCache getInstance() {
		if (instance == null) {
			instance = new SearchCache();
		}
		return instance;
	}

	/** Binds the client address to the user ("name" or "name,opId"). */
	@Override
	public boolean insertIp(String ip, String user) {
		// Only an exact "/OK" counts; a null reply or any other text gives false.
		return "/OK".equals(CommandSender.request(String.format("/L %s %s", ip, user), true));
	}

	/** Binds the client address to the user that owns the token. */
	public boolean insertIpByToken(String ip, String token) {
		// The token comes before the IP here, unlike in /L.
		return "/OK".equals(CommandSender.request(String.format("/LT %s %s", token, ip), true));
	}

	/** The listener sends no answer to a logout. */
	@Override
	public boolean deleteIp(String ip) {
		// No reply is awaited, so this is true unless the request returns null.
		return CommandSender.request("/LO " + ip, false) != null;
	}

	/** The uniq name ("name,opId") of the user bound to the address, or "/NOTFOUND". */
	public String findUser(String ip) {
		return CommandSender.request("/FU " + ip, true);
	}

	/** The user's policy information line, or "/NOTFOUND". */
	public String testUser(String name) {
		return CommandSender.request("/T " + name, true);
	}

	/** Clears the server's domain lookup caches, e.g. after the built-in list changed. */
	public void clear() {
		CommandSender.request("/CJDC", false);
	}

	/**
	 * All three send the same change notice for the table.
	 */
	public boolean invalidate(String tname) { return CommandSender.notifyChange(tname); }
	public boolean notifyChange(String tname) { return CommandSender.notifyChange(tname); }
	public boolean sendCommand(String tname) { return CommandSender.notifyChange(tname); }
}
