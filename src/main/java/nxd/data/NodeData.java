package nxd.data;

/**
 * A cluster_monitor row: one node's last report.
 */
public class NodeData {
	public int id = 0;
	public String nodeIp = "";
	public String atime = "";
	/**
	 * These counts come from the node's /STAT report (UdpClient.poll).
	 */
	public int reqCnt = 0;
	public int blockCnt = 0;
	public int userCnt = 0;
	public int cltIpCnt = 0;
}
