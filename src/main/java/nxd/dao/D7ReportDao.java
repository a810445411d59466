/*
 * Builds a seven-day traffic report of summary counts, daily request and block charts, and top
 * lists, either for all operators or for one named operator. The constructors fix the window first
 * and then create the TopReportDao and ReportCache from it. The start is clamped to no later than
 * seven days before today, and the end is set seven days after the start, both as yyyyMMdd. On a
 * miss in ReportCache, getStats and getRequestTrend query the traffic database and then store the
 * result. The top lists are delegated to TopReportDao.
 */
package nxd.dao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.DbPool;
import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import nxd.param.ParamUtil;
import nxd.util.ChartBuilder;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class D7ReportDao extends FirstDao {
	/**
	 * Window bounds as eight digits, yyyyMMdd, set by normalizeStime; the summary and global trend
	 * queries include stime and exclude etime.
	 */
	public String stime = "";
	public String etime = "";
	TopReportDao topReportDao = null;

	ReportCache reportCache = null;

	/**
	 * The value 0 means no known operator. When a name was given but this stays 0, getStats and
	 * getRequestTrend return empty data. The user, client IP and operator top lists are produced
	 * only while this is not above 0.
	 */
	private int operatorId = 0;
	public String operator = "";
	/**
	 * Set only when a non-empty operator name is passed; it selects the per-operator queries over
	 * the global ones.
	 */
	private boolean hasOperator = false;

	/**
	 * normalizeStime must run before anything else here, because TopReportDao is built from the
	 * finished stime and etime. An empty op gives the same all-operators setup as the one-argument
	 * constructor.
	 */
	public D7ReportDao(String lastSaturday, String op) {
		this.normalizeStime(lastSaturday);
		// All operators
		if (CommonUtil.isEmpty(op)) {
			this.topReportDao = new TopReportDao(this.stime, this.etime);
			this.reportCache = new ReportCache();
			return;
		}

		this.operator = op;
		// The lookup orders by id descending and takes one row, so the newest log_operator row
		// with this exact name supplies the id.
		this.operatorId = DaoUtil.selectLogOperatorById(this.operator);
		this.hasOperator = true;
		this.topReportDao = new TopReportDao(this.stime, this.etime,
				this.operator);
		this.reportCache = new ReportCache();
	}

	public D7ReportDao(String lastSaturday) {
		this.normalizeStime(lastSaturday);
		// All operators
		this.topReportDao = new TopReportDao(this.stime, this.etime);
		this.reportCache = new ReportCache();
	}

	private void normalizeStime(String lastSaturday) {
		// Parse stime
		this.stime = lastSaturday;

		// Make sure stime is numbers
		this.stime = ParamUtil.clean(this.stime);
		// Dashes, slashes and any other non-digits are dropped, so a formatted date becomes
		// yyyyMMdd before the comparison below.
		this.stime = this.stime.replaceAll("\\D", "");
		// YYYYMMDD, one week ago
		String limitd = DateUtil.getDateFromNow("yyyyMMdd", -86400 * 7);

		// Valid time range
		if (CommonUtil.isEmpty(this.stime)
				|| this.stime.compareTo(limitd) >= 0) {
			// This is a string comparison, which matches date order for eight-digit values. Any
			// start on or after the day seven days ago, and any empty start, is replaced by that
			// day. The week then ends at today, which is excluded, so the window never runs past
			// today.
			this.stime = limitd;
		}
		// One week after stime
		this.etime = DateUtil.addSeconds("yyyyMMdd", this.stime,
				86400 * 7);
	}

	/**
	 * Returns the window start in the form given by ParamUtil.formatDate; an empty value is
	 * returned unchanged.
	 */
	public String getStime() {
		String s = this.stime;
		if (!(CommonUtil.isEmpty(this.stime))) {
			s = ParamUtil.formatDate(this.stime);
		}
		return s;
	}

	public String getEtime() {
		String s = this.etime;
		if (!(CommonUtil.isEmpty(this.etime))) {
			s = ParamUtil.formatDate(this.etime);
		}
		return s;
	}

	/*
	 * Stats for a specified operator
	 */
	private ReportStatsData queryOperatorStats() {
		// Reads request and block sums from the per-operator daily table and the distinct domain
		// count from the log table, both over [stime, etime) on one connection. User, client IP
		// and operator counts keep their defaults.
		ReportStatsData d = new ReportStatsData();
		DbConnection dt = DaoUtil.getDbTraffic();
		// request
		{
			String sql = "select sum(req_sum) req_sum, sum(req_cnt) req_cnt";
			sql += ", sum(block_sum) block_sum, sum(block_cnt) block_cnt";
			sql += " from request_count_1d_op"
					+ " where ctime >= ? and ctime < ? and op_id = ?";

			DbResultSet rs = dt.queryRow(sql, new Object[] { this.stime,
					this.etime, this.operatorId });
			// With no row, the connection is closed here and the domain count query is skipped, so
			// the returned object holds only its defaults.
			if (rs == null) {
				dt.close();
				return d;
			}

			d.reqSum = rs.getInt("req_sum");
			d.reqCnt = rs.getInt("req_cnt");
			d.blockSum = rs.getInt("block_sum");
			d.blockCnt = rs.getInt("block_cnt");
			rs.close();
		}

		// domain cnt
		{
			String sql = "select count(distinct domain_id) from log"
					+ " where ctime >= ? and ctime < ? and op_id = ?";

			d.domainCnt = dt.queryInt(sql, new Object[] {
					this.stime, this.etime, this.operatorId });
		}
		dt.close();
		return d;
	}

	/*
	 * Overall Request Log, Operator: All
	 */
	private ReportStatsData queryGlobalStats() {
		// The sums add the daily rows. The domain, user, client IP and operator counts instead
		// take the largest single-day value in the window, not a total. With no row, every field
		// keeps its default.
		ReportStatsData d = new ReportStatsData();
		DbConnection dt = DaoUtil.getDbTraffic();
		String sql = "select sum(req_sum) req_sum, sum(req_cnt) req_cnt";
		sql += ", sum(block_sum) block_sum, sum(block_cnt) block_cnt";
		sql += ", max(domain_cnt) domain_cnt, max(user_cnt) user_cnt, max(clt_ip_cnt) clt_ip_cnt";
		sql += ", max(op_cnt) op_cnt";
		sql += " from request_count_1d where ctime >= ? and ctime < ?";
		DbResultSet rs = dt.queryRow(sql, new Object[] { this.stime,
				this.etime });
		if (rs != null) {
			d.reqSum = rs.getInt("req_sum");
			d.reqCnt = rs.getInt("req_cnt");
			d.blockSum = rs.getInt("block_sum");
			d.blockCnt = rs.getInt("block_cnt");
			d.domainCnt = rs.getInt("domain_cnt");
			d.userCnt = rs.getInt("user_cnt");
			d.cltIpCnt = rs.getInt("clt_ip_cnt");
			d.opCnt = rs.getInt("op_cnt");
			rs.close();
		}
		dt.close();
		return d;
	}

	/**
	 * When an operator name found no id, the result is empty and is not cached. Otherwise the
	 * cache key joins the id, "_d1stats" and the window, so the all-operators view uses id 0. A
	 * hit returns the cached object itself; a miss runs the query and stores the result.
	 */
	public ReportStatsData getStats() {
		// Check operator
		if (this.hasOperator && this.operatorId == 0) {
			return new ReportStatsData();
		}

		// Keyword
		String kw = this.reportCache.makeKw(this.operatorId + "_d1stats",
				this.stime, this.etime);
		// Cache
		ReportStatsData d = this.reportCache.getStats(kw);
		if (d != null) {
			return d;
		}
		if (this.hasOperator) {
			d = this.queryOperatorStats();
		} else {
			d = this.queryGlobalStats();
		}
		this.reportCache.addCache(kw, d);
		return d;
	}

	/**
	 * Maps each day of the series to its English short weekday name, keyed by the day-of-month
	 * digits at positions 6 and 7. Insertion order follows the series. Seven daily steps never
	 * repeat a day of the month, so the keys stay distinct. For example, a start on the 28th of a
	 * 30-day month gives keys 28, 29, 30, 01, 02, 03, 04.
	 */
	private Map<String, String> weekdayLabels(String fmt, String start, int step,
			int count) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		String[] dates = DateUtil.getDateSeries(fmt, start, step, count);
		for (String d : dates) {
			String dd = d.substring(6, 8);
			String weekday = DateUtil.convertFormat(fmt, "EEE", d, Locale.US);
			m.put(dd, weekday);
		}
		return m;
	}

	/**
	 * Uses the same keys in the same order as weekdayLabels, each preset to "0", so days without
	 * rows still appear as points.
	 */
	private Map<String, String> zeroDayValues(String fmt, String start, int step,
			int count) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		String[] dates = DateUtil.getDateSeries(fmt, start, step, count);
		for (String d : dates) {
			String dd = d.substring(6, 8);
			m.put(dd, "0");
		}
		return m;
	}

	/**
	 * Daily request and block trend for a specified operator
	 */
	public ReportChartData getRequestTrendOp() {
		// Builds the operator's daily request chart (chart1) and block chart (chart2) from the
		// tables DbPool picks for that operator, grouped by the dd column. The id check and
		// caching are left to getRequestTrend.
		ReportChartData d = new ReportChartData();
		DbConnection dt = DaoUtil.getDbTraffic();

		Map<String, String> labels = weekdayLabels("yyyyMMdd",
				this.stime, 86400, 7);
		Map<String, String> reqMap = zeroDayValues("yyyyMMdd",
				this.stime, 86400, 7);
		Map<String, String> blkMap = zeroDayValues("yyyyMMdd",
				this.stime, 86400, 7);

		// Total request
		{
			String tabName = DbPool.getRequestTable(this.operator);
			// ctime is yyyyMMddHHmm, so against the eight-digit stime and etime this window holds
			// the days stime to etime - 1, the seven prepared keys.
			String sql = "select dd, sum(cnt) cnt from " + tabName;
			sql += String.format(" where ctime > '%s' and ctime <= '%s'",
					this.stime, this.etime);
			sql += " group by dd order by dd";

			DbResultSet rs = dt.query(sql);

			String key = "";
			String val = "";
			while (rs.next()) {
				key = rs.getString("dd");
				val = rs.getInt("cnt") + "";
				// Rows whose dd is not one of the prepared days are skipped, so the map never
				// gains keys beyond the week.
				if (reqMap.get(key) == null) {
					continue;
				}
				reqMap.put(key, val);
			}
			rs.close();
		}

		// Total Block
		{
			String tabName = DbPool.getBlockTable(this.operator);
			String sql = "select dd, sum(cnt) cnt from " + tabName;
			sql += String.format(" where ctime > '%s' and ctime <= '%s'",
					this.stime, this.etime);
			sql += " group by dd order by dd";

			DbResultSet rs = dt.query(sql);
			String key = "";
			String val = "";
			while (rs.next()) {
				key = rs.getString("dd");
				val = rs.getInt("cnt") + "";
				if (blkMap.get(key) == null) {
					continue;
				}
				blkMap.put(key, val);
			}
			rs.close();
		}
		dt.close();

		// Build charts
		ChartBuilder cb = new ChartBuilder();
		// Walking the LinkedHashMap keeps the days in date order, each labelled with its weekday
		// name.
		for (Map.Entry<String, String> e : reqMap.entrySet()) {
			String dd = e.getKey();
			String value = e.getValue();
			cb.add(labels.get(dd), value);
		}
		ChartBuilder cb2 = new ChartBuilder();
		for (Map.Entry<String, String> e : blkMap.entrySet()) {
			String dd = e.getKey();
			String value = e.getValue();
			cb2.add(labels.get(dd), value);
		}

		d.chart1 = cb.toString();
		d.chart2 = cb2.toString();
		return d;
	}

	/**
	 * Request Trend (from request_count_1d)
	 */
	public ReportChartData getRequestTrend() {
		// Check operator
		if (this.hasOperator && this.operatorId == 0) {
			return new ReportChartData();
		}

		// Keyword
		String kw = this.reportCache.makeKw(this.operatorId + "_d7trend",
				this.stime, this.etime);
		// Cache
		ReportChartData d = this.reportCache.getChart(kw);
		if (d != null) {
			return d;
		}

		// The per-operator chart is stored under this operator's own key before it is returned.
		if (this.hasOperator) {
			d = this.getRequestTrendOp();
			this.reportCache.addCache(kw, d);
			return d;
		}

		d = new ReportChartData();
		DbConnection dt = DaoUtil.getDbTraffic();

		// daily value
		// key: ctime, e.g. 20140605
		Map<String, String> reqMap = new HashMap<String, String>();
		Map<String, String> blkMap = new HashMap<String, String>();
	
		// Only days that have a row enter the maps. This range is half-open [stime, etime), unlike
		// the (stime, etime] range used on the per-operator tables.
		String sql = "select * from request_count_1d";
		sql += String.format(" where ctime >= '%s' and ctime < '%s'",
				this.stime, this.etime);
		DbResultSet rs = dt.query(sql);
	
		String ctime = "";
		String reqSum = "";
		String blockSum = "";
		while (rs.next()) {
			ctime = rs.getString("ctime");
			reqSum = rs.getString("req_sum");
			blockSum = rs.getString("block_sum");

			reqMap.put(ctime, reqSum);
			blkMap.put(ctime, blockSum);
		}
		rs.close();
		// Close database
		dt.close();

		// Build charts
		ChartBuilder cb = new ChartBuilder();
		ChartBuilder cb2 = new ChartBuilder();

		// daily array: stime to etime
		Map<String, String> labels = weekdayLabels("yyyyMMdd",
				this.stime, 86400, 7);

		// Each day from stime to etime
		String[] dates = DateUtil.getDatesBetween("yyyyMMdd", this.stime,
				this.etime, 86400);
		// Each day is looked up by its full date and labelled by its day of the month. A day the
		// table had no row for is charted as "0".
		for (String da : dates) {
			String ctime_dd = da.substring(6, 8);

			// total request
			String value = reqMap.get(da);
			String label = labels.get(ctime_dd);
			if (value == null) {
				cb.add(label, "0");
			} else {
				cb.add(label, value);
			}

			// total block
			value = blkMap.get(da);
			if (value == null) {
				cb2.add(label, "0");
			} else {
				cb2.add(label, value);
			}
		}
		d.chart1 = cb.toString();
		d.chart2 = cb2.toString();
		this.reportCache.addCache(kw, d);
		return d;
	}

	/**
	 * Top domains
	 */
	public ReportChartData getDomainTop(int top) {
		return this.topReportDao.getDomainTop(top);
	}

	/**
	 * Top categories
	 */
	public ReportChartData getCategoryTop(int top) {
		return this.topReportDao.getCategoryTop(top);
	}

	/**
	 * Top users
	 */
	public ReportChartData getUserTop(int top) {
		// User, client IP and operator rankings are given only for the all-operators view; a known
		// operator gets an empty chart.
		if (this.operatorId > 0) {
			return new ReportChartData();
		}
		return this.topReportDao.getUserTop(top);
	}

	/**
	 * Top client IPs
	 */
	public ReportChartData getCltIpTop(int top) {
		if (this.operatorId > 0) {
			return new ReportChartData();
		}
		return this.topReportDao.getCltIpTop(top);
	}

	/**
	 * Top operators
	 */
	public ReportChartData getOperatorTop(int top) {
		if (this.operatorId > 0) {
			return new ReportChartData();
		}
		return this.topReportDao.getOperatorTop(top);
	}

	/**
	 * get Operator List
	 */
	public List<String> getLogOperatorList() {
		return DaoUtil.getLogOperatorList();
	}
}
