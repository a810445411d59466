package nxd.data;

import nxd.util.CommonUtil;

/**
 * An operator's local DNS server and the local domains it answers.
 */
public class OpDnsData {
	public String localDns = "";
	public String localDomain = "";
	public boolean useLocalDns = false;

	public void sanitize() {
		localDns = CommonUtil.toStr(localDns).trim();
		// Domains are stored lower-case, since DNS names compare without regard to case.
		localDomain = CommonUtil.toStr(localDomain).trim().toLowerCase();
	}
}
