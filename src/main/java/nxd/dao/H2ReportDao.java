/*
 * Builds the two-hour dashboard report for all traffic or for one operator: totals, a five-minute
 * request trend chart, and top-domain and top-category charts. The constructor fixes stime and
 * etime once and passes the same range to TopReportDao, so every figure from one instance covers
 * the same window. getStats and getRequestTrend query the traffic database only on a ReportCache
 * miss, keyed by operator id, report kind and range, and then store the result for later calls.
 */
package nxd.dao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import nxd.param.ParamUtil;
import nxd.util.ChartBuilder;
import nxd.util.DbConnection;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbResultSet;

public class H2ReportDao extends FirstDao {
	public String stime = "";
	public String etime = "";
	
	TopReportDao topReport = null;
	ReportCache reportCache = null;
	private int operatorId = 0;
	public String operator = "";
	private boolean operatorMode = false;
	
	public H2ReportDao(String operator) {
		updateTimeRange();
		this.operator = operator;
		// If this lookup gives 0, getStats and getRequestTrend return empty results, since
		// operator mode is on.
		operatorId = DaoUtil.selectLogOperatorById(this.operator);
		operatorMode = true;
		topReport = new TopReportDao(stime, etime, this.operator);
		reportCache = new ReportCache();
	}
	
	public H2ReportDao() {
		updateTimeRange();
		topReport = new TopReportDao(stime, etime);
		reportCache = new ReportCache();
	}
	
	// Covers the last two hours up to the current five-minute slot, the keys of request_count_5m
	private void updateTimeRange() {
		etime = DateUtil.formatFiveMinuteSlot();
		// With etime at the 14:35 slot, stime becomes 12:35 in the same yyyyMMddHHmm format.
		stime = DateUtil.addSeconds(
			"yyyyMMddHHmm", 
			etime, -7200);
	}
	
	public String getStime() {
		String dateTime = stime;
		// Empty times pass through unformatted.
		if (!CommonUtil.isEmpty(stime)) {
			dateTime = ParamUtil.formatTime(stime);
		}
		return dateTime;
	}
	
	public String getEtime() {
		String dateTime = etime;
		if (!CommonUtil.isEmpty(etime)) {
			dateTime = ParamUtil.formatTime(etime);
		}
		return dateTime;
	}
	
	private ReportStatsData queryOperatorStats() {
		ReportStatsData stats = new ReportStatsData();
		DbConnection dfc = DaoUtil.getDbTraffic();
		String selectSql = "select sum(req_sum) req_sum, sum(req_cnt) req_cnt"
				+ ", sum(block_sum) block_sum, sum(block_cnt) block_cnt";
		selectSql += " from request_count_1m_op"
				+ " where ctime >= ? and ctime < ? and op_id = ?";
		DbResultSet rs = dfc.selectRow(
				selectSql, 
				new Object[]{stime, etime, operatorId});
		// Without a row, the zeroed stats are returned and the distinct-domain query is skipped.
		if (rs == null) {
			dfc.close();
			return stats;
		}
		stats.reqSum = rs.getInt("req_sum");
		stats.reqCnt = rs.getInt("req_cnt");
		stats.blockSum = rs.getInt("block_sum");
		stats.blockCnt = rs.getInt("block_cnt");
		rs.close();
		// Query: domain count
		selectSql = "select count(distinct domain_id) from log where ctime >= ? and ctime < ? and op_id = ?";
		stats.domainCnt = dfc.selectIntWithParams(selectSql,
				new Object[]{stime, etime, operatorId});
		dfc.close();
		return stats;
	}
	
	private ReportStatsData queryGlobalStats() {
		ReportStatsData stats = new ReportStatsData();
		DbConnection dfc = DaoUtil.getDbTraffic();
		String selectSql = "select sum(req_sum) req_sum, sum(req_cnt) req_cnt"
				+ ", sum(block_sum) block_sum, sum(block_cnt) block_cnt";
		selectSql += " from request_count_5m"
				+ " where ctime >= ? and ctime < ?";
		DbResultSet rs = dfc.selectRow(
				selectSql, 
				new Object[]{stime, etime});
		if (rs != null) {
			stats.reqSum = rs.getInt("req_sum");
			stats.reqCnt = rs.getInt("req_cnt");
			stats.blockSum = rs.getInt("block_sum");
			stats.blockCnt = rs.getInt("block_cnt");
			rs.close();			
		}
		// Query: domain/user/client-ip count
		selectSql = "select count(distinct domain_id) domain_cnt, count(distinct user_id) user_cnt,"
				+ " count(distinct clt_ip_id) clt_ip_cnt, count(distinct op_id) op_cnt from log where "
				+ " ctime >= ? and ctime < ?";
		rs = dfc.selectRow(
				selectSql, 
				new Object[]{stime, etime});
		if (rs != null) {
			stats.domainCnt = rs.getInt("domain_cnt");
			stats.userCnt = rs.getInt("user_cnt");
			stats.cltIpCnt = rs.getInt("clt_ip_cnt");
			stats.opCnt = rs.getInt("op_cnt");
			rs.close();			
		}
		dfc.close();
		return stats;
	}
	
	public ReportStatsData getStats() {
		if (operatorMode && (operatorId == 0)) {
			return new ReportStatsData();
		}
		// In global mode operatorId stays 0, so the key starts with "0_h2stats"; a new five-minute
		// slot changes the range and therefore the key.
		String kw = reportCache.makeKw(operatorId + "_h2stats", stime, etime);
		ReportStatsData stats = reportCache.getStats(kw);
		if (stats == null) {
			if (operatorMode) {
				stats = queryOperatorStats();
			}
			else {
				stats = queryGlobalStats();
			}
			reportCache.addCache(kw, stats);
		}
		return stats;
	}
	
	public ReportChartData getRequestTrend() {
		if (operatorMode && (operatorId == 0)) {
			return new ReportChartData();
		}
		String kw = reportCache.makeKw(operatorId + "_h2trend", stime, etime);
		ReportChartData rcd = reportCache.getChart(kw);
		if (rcd != null) {
			return rcd;
		}
		else {
			rcd = new ReportChartData();
		}
		DbConnection dbc = DaoUtil.getDbTraffic();
		String selectSql = String.format("select * from request_count_5m"
				+ " where ctime > '%s' and ctime <= '%s'", stime, etime);
		Object[] args = new Object[0];
		// An operator's minute rows are summed into the five-minute slots that request_count_5m keys.
		if (operatorMode) {
			// left(ctime, 11) drops the last minute digit and replaces it with 0 or 5, so minute
			// 1437 falls in the 1435 slot and 1432 in 1430. Only the start is bounded here; rows
			// past etime match no listed slot and are not charted.
			selectSql = "select ctime, sum(req_sum) req_sum, sum(block_sum) block_sum from (select"
					+ " left(ctime, 11) || case when right(ctime, 1) < '5' then '0' else '5' end ctime, req_sum, block_sum"
					+ " from request_count_1m_op where ctime > ? and op_id = ?) group by ctime";
			args = new Object[]{stime, operatorId};
		}
		DbResultSet rs = dbc.selectRows(selectSql, args);
		Map<String, String> reqMap = new HashMap<>();
		Map<String, String> blockMap = new HashMap<>();
		while (rs.next()) {
			String ctime = rs.getString("ctime");
			String reqSum = rs.getString("req_sum");
			String blockSum = rs.getString("block_sum");
			reqMap.put(ctime, reqSum);
			blockMap.put(ctime, blockSum);
		}
		rs.close();
		dbc.close();		
		ChartBuilder chart1 = new ChartBuilder();
		ChartBuilder chart2 = new ChartBuilder();
		// One slot every five minutes between stime and etime
		String[] keys = DateUtil.listTimes(
				"yyyyMMddHHmm", 
				etime, stime, -300);
		// The slots are listed backward from etime, so sorting puts them in time order for the x
		// axis.
		Arrays.sort(keys);
		for (String key : keys) {
			// Characters 8 to 12 of yyyyMMddHHmm are the hour and minute, giving labels such as
			// "14:35".
			String xLabel = key.substring(8, 10);
			xLabel += ":" + key.substring(10, 12);
			String value = reqMap.get(key);
			// A slot with no row is charted as zero rather than left out, which keeps the x axis
			// evenly spaced.
			if (value == null) {
				chart1.add(xLabel, "0");
			}
			else {
				chart1.add(xLabel, value);
			}
			value = blockMap.get(key);
			if (value == null) {
				chart2.add(xLabel, "0");
			}
			else {
				chart2.add(xLabel, value);
			}
		}
		// chart1 holds the request sums and chart2 the block sums.
		rcd.chart1 = chart1.toString();
		rcd.chart2 = chart2.toString();
		reportCache.addCache(kw, rcd);
		return rcd;
	}
	
	public ReportChartData getDomainTop(int limit) {
		// Delegates to TopReportDao, using the range fixed at construction.
		return topReport.getDomainTop(limit);
	}
	
	public ReportChartData getCategoryTop(int limit) {
		return topReport.getCategoryTop(limit);
	}
}
