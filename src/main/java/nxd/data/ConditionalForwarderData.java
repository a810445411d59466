package nxd.data;

import nxd.util.CommonUtil;

/**
 * A domain whose queries go to its own DNS server.
 */
public class ConditionalForwarderData {
	public int id = 0;
	public String domain = "";
	public String ip = "";

	public void sanitize() {
		// The domain is lowercased, but the address is only trimmed.
		domain = CommonUtil.toStr(domain).trim().toLowerCase();
		ip = CommonUtil.toStr(ip).trim();
	}
}
