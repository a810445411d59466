package nxd.data;

import nxd.util.CommonUtil;

/**
 * A free-time window: HHmm start and end on the weekdays in wday ("1,3,5"), or in wdayArr as the
 * page posts them.
 */
public class FreeTimeData {
	public int id = 0;
	public String stime = "";
	public String etime = "";
	public String wday = "";
	public String description = "";
	public String[] wdayArr = null;

	public void sanitize() {
		// Non-digits are dropped, so "08:30" becomes "0830".
		stime = CommonUtil.toStr(stime).replaceAll("\\D", "");
		etime = CommonUtil.toStr(etime).replaceAll("\\D", "");
		wday = CommonUtil.toStr(wday).trim();
		description = CommonUtil.toStr(description).trim();
		// wdayArr is trimmed here; wday is trimmed as one string, not split.
		CommonUtil.trimAll(wdayArr);
	}
}
