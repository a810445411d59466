/*
 * Holds the proxy settings the agents download. sanitize() trims every text field before a write
 * and lower-cases the two domain fields, so " Corp.LAN " becomes "corp.lan"; the flags pass
 * through.
 */
package nxd.data;

import nxd.util.CommonUtil;

/**
 * An operator's policy_nxproxy row: the settings the client agents download.
 */
public class PolicyNxProxyData {
	public boolean enableFilter = false;
	public boolean useAutoSwitch = false;
	public boolean enableAndroid = false;
	public String localDns = "";
	public String localDomain = "";
	public String autoSwitchDomain = "";
	public String bypassedPackages = "";

	public void sanitize() {
		localDns = CommonUtil.toStr(localDns).trim();
		localDomain = CommonUtil.toStr(localDomain).trim().toLowerCase();
		autoSwitchDomain = CommonUtil.toStr(autoSwitchDomain).trim().toLowerCase();
		bypassedPackages = CommonUtil.toStr(bypassedPackages).trim();
	}
}
