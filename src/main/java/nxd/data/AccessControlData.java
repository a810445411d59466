package nxd.data;

import nxd.util.CommonUtil;

/**
 * The single access_control row: client addresses allowed and blocked for DNS.
 */
public class AccessControlData {
	public String dnsAllowed = "";
	public String dnsBlocked = "";

	public void sanitize() {
		// Only the ends are trimmed; the entries themselves are not checked.
		dnsAllowed = CommonUtil.toStr(dnsAllowed).trim();
		dnsBlocked = CommonUtil.toStr(dnsBlocked).trim();
	}
}
