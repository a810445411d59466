package nxd.data;

import nxd.util.CommonUtil;

/**
 * The main admin account; the passwords are SHA-1 hex.
 */
public class AdminData {
	public String name = "";
	public String adminPw = "";
	public String magicPw = "";

	/**
	 * Only the name is trimmed; the password hashes are kept exactly.
	 */
	public void sanitize() {
		name = CommonUtil.toStr(name).trim();
	}
}
