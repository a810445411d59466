package nxd.data;

/**
 * Request and block totals and distinct counts of a report period.
 */
public class ReportStatsData {
	public int reqSum = 0;
	public int reqCnt = 0;
	public int blockSum = 0;
	public int blockCnt = 0;
	public int domainCnt = 0;
	public int userCnt = 0;
	public int cltIpCnt = 0;
	public int opCnt = 0;
}
