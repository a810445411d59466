package nxd.data;

import nxd.util.CommonUtil;

/**
 * Cluster settings of the config file: mode 1 is master, 2 is slave.
 */
public class ClusterData {
	public int clusterMode = 0;
	public String masterIp = "";
	public String slaveIp = "";

	/**
	 * Only the addresses are trimmed; the mode is kept as set.
	 */
	public void sanitize() {
		masterIp = CommonUtil.toStr(masterIp).trim();
		slaveIp = CommonUtil.toStr(slaveIp).trim();
	}
}
