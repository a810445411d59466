package nxd.data;

import nxd.util.CommonUtil;
import nxd.util.DateUtil;

/**
 * An operator (tenant): account, limits and, as OperatorDao counts them, what it uses of them.
 */
public class OperatorData {
	/** Days an operator created in the trial period may run before its trial ends. */
	public static final int TRIAL_DAYS = 30;

	public String name = "";
	public String passwd = "";
	public String email = "";
	public int type = 0;

	public int maxUser = 0;
	public int maxUserIp = 0;
	public int maxPolicy = 0;
	public int maxWhitelist = 0;
	public int maxFreeTime = 0;

	/**
	 * These counts are not stored with the operator; OperatorDao fills them to compare with the
	 * max fields above.
	 */
	public int userCnt = 0;
	public int userIpCnt = 0;
	public int policyCnt = 0;
	public int whitelistCnt = 0;
	public int freeTimeCnt = 0;

	public int maxUserActive = 0;
	public int maxUserTrial = 0;

	/**
	 * The last day (yyyyMMdd) of the trial of an operator created at ctime (yyyyMMddHHmm); "" when
	 * ctime is no date.
	 */
	public static String getTrialExpDate(String ctime) {
		// Only the first eight characters (yyyyMMdd) of ctime count, so the hour and minute of
		// creation never move the trial end.
		return DateUtil.plusDays("yyyyMMdd", CommonUtil.left(ctime, 8), TRIAL_DAYS);
	}

	/** Days from today to the end of the trial; 0 on the last day and after it. */
	public static int calcTrialDaysLeft(String ctime) {
		// A positive result is the number of days still left; a negative one, meaning the trial
		// has ended, is clamped to 0.
		int days = DateUtil.daysBetween("yyyyMMdd", getTrialExpDate(ctime), DateUtil.format("yyyyMMdd"));
		return Math.max(days, 0);
	}
}
