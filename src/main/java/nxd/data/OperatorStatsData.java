/*
 * Carries one operator's daily stats row as public fields with no behavior. A new instance has ""
 * text and 0 in every count.
 */
package nxd.data;

/**
 * One operator's totals for one day (log_operator_stats).
 */
public class OperatorStatsData {
	public String ctime = "";
	public String operator = "";
	public int requestSum = 0;
	public int requestCnt = 0;
	public int blockSum = 0;
	public int blockCnt = 0;
	public int domainCnt = 0;
	public int userCnt = 0;
	public int cltIpCnt = 0;
	public int localIpCnt = 0;
	public int signalCnt = 0;
}
