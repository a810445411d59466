package nxd.data;

import nxd.util.CommonUtil;

/**
 * The single common_bypass row: domains, one or more per line, bypassed for every operator.
 */
public class CommonBypassData {
	public boolean bypassAuth = false;
	public boolean bypassFilter = false;
	public String domain = "";

	public void sanitize() {
		// Only the outer whitespace is trimmed; the line breaks between domains stay.
		domain = CommonUtil.toStr(domain).trim();
	}
}
