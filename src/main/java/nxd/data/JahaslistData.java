package nxd.data;

import nxd.util.CommonUtil;

/**
 * An entry of the built-in domain list; domain may hold several names separated by whitespace.
 */
public class JahaslistData {
	public int id = 0;
	public int categoryId = 0;
	public String domain = "";
	public String categoryName = "";

	public void sanitize() {
		// Only the ends are trimmed; the whitespace inside still separates the names.
		domain = CommonUtil.toStr(domain).trim().toLowerCase();
	}
}
