/*
 * Builds a one-day report of summary counts, an hourly request trend and top lists, either for all
 * traffic or for one log operator. The constructor fixes the day as stime in yyyyMMdd and etime as
 * the next day, and when an operator name is given it looks up the id and switches queries to
 * per-operator tables. getStats and getRequestTrend first check ReportCache under a key made from
 * the operator id, a kind tag and the time range, compute on a miss and store the result. Top
 * lists are delegated to a TopReportDao built over the same range. Each query method opens its own
 * traffic connection and closes it before returning.
 */
package nxd.dao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.DbPool;
import nxd.param.ParamUtil;
import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import nxd.util.ChartBuilder;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class D1ReportDao extends FirstDao {
	
	/**
	 * stime is the reported day as yyyyMMdd digits; etime is the following day and is the
	 * exclusive upper bound in range queries.
	 */
	public String stime = "";
	public String etime = "";
	
	TopReportDao topDao = null;
	ReportCache reportCache = null;
	
	/**
	 * Stays 0 when no operator is given; with byOperator set, a 0 id makes getStats and
	 * getRequestTrend return empty data without querying.
	 */
	private int operatorId = 0;
	public String operator = "";
	
	private boolean byOperator = false;
	
	public D1ReportDao(String stime, String operator) {
		initTimeRange(stime);
		if (CommonUtil.isEmpty(operator)) {
			topDao = new TopReportDao(this.stime, this.etime);
			reportCache = new ReportCache();
			return;
		}
		
		this.operator = operator;
		// The operator name becomes an id here; stime and etime are already set, since the
		// TopReportDao below is built from them.
		operatorId = DaoUtil.selectLogOperatorById(this.operator);
		
		byOperator = true;
		topDao = new TopReportDao(this.stime, this.etime, this.operator);
		reportCache = new ReportCache();
	}
	
	/**
	 * Same as passing an empty operator: all-traffic mode.
	 */
	public D1ReportDao(String stime) {
		initTimeRange(stime);
		
		topDao = new TopReportDao(this.stime, this.etime);
		reportCache = new ReportCache();
	}
	
	private void initTimeRange(String stime) {
		this.stime = stime;
		this.stime = ParamUtil.normalize(this.stime);
		// After normalize, every non-digit is stripped, so a y-m-d style input becomes plain
		// yyyyMMdd digits.
		this.stime = this.stime.replaceAll("\\D", "");
		// String comparison works because both sides are fixed-width yyyyMMdd digits; an empty
		// value, today or a later day is replaced by yesterday.
		if( CommonUtil.isEmpty(this.stime) || this.stime.compareTo(DateUtil.format("yyyyMMdd")) >= 0 ) {	// 조회시간 없거나 이후 조회시간면
			this.stime = DateUtil.formatOffset("yyyyMMdd", -1*86400);
		}
		
		// etime is stime plus 86400 seconds, the next day in the same format.
		etime = DateUtil.addSeconds("yyyyMMdd", this.stime, 1*86400);
	}
	
	public String getStime() {
		String stime = this.stime;
		// Converted for display only when non-empty; an empty stime is returned as it is.
		if (!CommonUtil.isEmpty(this.stime)) {
			stime = ParamUtil.toDisplay(this.stime);
		}
		return stime;
	}
	
	private ReportStatsData loadOperatorStats() {
		ReportStatsData rsd = new ReportStatsData();
		
		DbConnection opDb = DaoUtil.getDbTraffic();
		
		// When queryRow returns null for this day and operator, the connection is closed and
		// all-default stats are returned.
		DbResultSet rs = opDb.queryRow("select * from request_count_1d_op where ctime = ? and op_id = ?",
				new Object[] {stime, operatorId});
		if (rs == null) {
			opDb.close();
			return rsd;
		}
		rsd.reqSum = rs.getInt("req_sum");
		rsd.reqCnt = rs.getInt("req_cnt");
		rsd.blockSum = rs.getInt("block_sum");
		rsd.blockCnt = rs.getInt("block_cnt");
		rs.close();
		
		// Distinct domains for this operator are counted from the log table over stime up to but
		// excluding etime, on the same connection.
		rsd.domainCnt = opDb.queryInt("select count(distinct domain_id) from log where ctime >= ? and ctime < ? and op_id = ?", 
				new Object[] { stime, etime, operatorId });
		
		opDb.close();
		
		return rsd;
	}
	
	private ReportStatsData loadDailyStats() {
		ReportStatsData rsd = new ReportStatsData();
		
		DbConnection trafficDB = DaoUtil.getDbTraffic();
		String sql = "select * from request_count_1d where ctime = ?";

		DbResultSet rs = trafficDB.queryRow(sql, new Object[] { stime });
		// Without a row for the day, every count keeps its default; the connection is closed in
		// either case.
		if (rs != null) { 
			rsd.reqSum = rs.getInt("req_sum"); 
			rsd.reqCnt = rs.getInt("req_cnt");
			rsd.blockSum = rs.getInt("block_sum");
			rsd.blockCnt = rs.getInt("block_cnt");
			rsd.domainCnt = rs.getInt("domain_cnt");
			rsd.userCnt = rs.getInt("user_cnt");
			rsd.cltIpCnt = rs.getInt("clt_ip_cnt");
			rsd.opCnt = rs.getInt("op_cnt");
			
			rs.close();
		}
		
		trafficDB.close();
		
		return rsd;
	}
	
	public ReportStatsData getStats() {
		// An operator was requested but its id is 0, so an empty result is returned and nothing is
		// cached.
		if (byOperator && operatorId == 0) {
			return new ReportStatsData();
		}
		
		// 1. 리포트 캐시 조회
		String key = reportCache.makeKw(operatorId+"_d1stats", stime, etime);
		ReportStatsData rsd = reportCache.getStats(key);
		if (rsd != null) {
			return rsd;
		}
		
		// 2. 리포트 산출 및 캐시 저장
		if (byOperator) { rsd = loadOperatorStats(); } 
		else { rsd = loadDailyStats(); }
		// All-traffic mode uses id 0, so its key starts with 0_d1stats and stays apart from any
		// operator's key.
		reportCache.addCache(key, rsd);
		
		return rsd;
	}
	
	/**
	 * Entries keep insertion order and are keyed by characters 8 and 9 of each stamp, the hour in
	 * yyyyMMddHH. For example, start stime+"00" with 3600 seconds and 24 steps gives keys 00
	 * through 23, each preset to "0".
	 */
	private Map<String, String> buildHourMap(String format, String start, int interval, int count) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String v : DateUtil.range(format, start, interval, count)) {
			map.put(v.substring(8, 10), "0");
		}
		return map;
	}
	
	public ReportChartData getRequestTrendOp() {
		ReportChartData rcd = new ReportChartData();
		
		DbConnection opDb = DaoUtil.getDbTraffic();
		
		// Hourly totals come from two operator tables named by DbPool, one for chart1 and one for
		// chart2, each grouped by hh over the day.
		String sql = "select hh, sum(cnt) cnt from " + DbPool.opHourTable(operator);
		sql += String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
		sql += " group by hh order by hh";
		
		DbResultSet rs = opDb.queryList(sql);
		// Starting from the zero-filled map keeps all 24 hours on the chart even when the query
		// returns no row for an hour.
		Map<String, String> sums = buildHourMap("yyyyMMddHH", stime+"00", 3600, 24);
		while(rs.next()) {
			String key = rs.getString("hh");
			String val = rs.getInt("cnt") + "";
			sums.put(key, val);
			if (sums.get(key) != null) {
				sums.put(key, val);
			}
		}
		rs.close();
		
		sql = "select hh, sum(cnt) cnt from "+DbPool.hourTable(operator);
		sql += String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
		sql += " group by hh order by hh";
		
		DbResultSet rs2 = opDb.queryList(sql);
		Map<String, String> sums2 = buildHourMap("yyyyMMddHH", stime+"00", 3600, 24);
		while(rs2.next()) {
			String key = rs2.getString("hh");
			String val = rs2.getInt("cnt") + "";
			
			// Only hours already present in the map are filled, so a row with any other hh value
			// is ignored.
			if (sums2.get(key) != null) {
				sums2.put(key, val);
			}
		}
		rs2.close();
		
		opDb.close();
		
		ChartBuilder chart1 = new ChartBuilder();
		for (Map.Entry<String, String> s : sums.entrySet()) {
			// Labels become hh:00 in map order, so the points run from 00:00 through 23:00.
			chart1.addPoint(s.getKey() + ":00", s.getValue());
		}
		
		ChartBuilder chart2 = new ChartBuilder();
		for (Map.Entry<String, String> s : sums2.entrySet()) {
			chart2.addPoint(s.getKey() + ":00", s.getValue());
		}
	
		rcd.chart1 = chart1.toString();
		rcd.chart2 = chart2.toString();
		
		return rcd;
	}
	
	public ReportChartData getRequestTrend() {
		if (byOperator && operatorId == 0) {
			return new ReportChartData();
		}
		
		String key = reportCache.makeKw(operatorId+"_d1trend", stime, etime);
		ReportChartData cdd = reportCache.getChart(key);
		if (cdd != null) {
			return cdd;
		}
		
		if (byOperator) {
			cdd = getRequestTrendOp();
			// The operator trend is cached under the same key scheme as the all-traffic trend.
			reportCache.addCache(key, cdd);
			return cdd;
		}
		
		cdd = new ReportChartData();
		DbConnection trafficDB = DaoUtil.getDbTraffic();
		
		// Hourly rows are keyed by their full yyyyMMddHH ctime string, which is matched against
		// the range generated below.
		String sql = "select * from request_count_1h where ctime >= '%s' and ctime < '%s'";
		sql = String.format(sql, stime, etime);
		
		DbResultSet rs = trafficDB.queryList(sql);
		Map<String, String> reqSums = new HashMap<>();
		Map<String, String> blockSums = new HashMap<>();
		
		while( rs.next() ) {
			String reqKey = rs.getString("ctime");
			String reqVal = rs.getString("req_sum");
			String blockVal = rs.getString("block_sum");
			
			reqSums.put(reqKey, reqVal);
			blockSums.put(reqKey, blockVal);
		}
		
		rs.close();
		trafficDB.close();
		
		ChartBuilder reqBuilder = new ChartBuilder();
		ChartBuilder blockBuilder = new ChartBuilder();
		
		// Hours without data are charted as 0
		for ( String dt : DateUtil.rangeTo("yyyyMMddHH", stime+"00", etime+"00", 3600) ) {
			// rangeTo steps one hour at a time from stime+"00" toward etime+"00"; characters 8 and
			// 9 of each stamp give the hour label.
			String label = dt.substring(8, 10) + ":00";
			
			String val = reqSums.get(dt);
			if ( val == null ) {
				reqBuilder.addPoint(label, "0");
			} else {
				reqBuilder.addPoint(label, val);
			}
			
			val = blockSums.get(dt);
			if( val == null ) {
				blockBuilder.addPoint(label, "0");
			} else {
				blockBuilder.addPoint(label, val);
			}
		}
		cdd.chart1 = reqBuilder.toString();
		cdd.chart2 = blockBuilder.toString();
		
		// The result is cached only after both charts are built.
		reportCache.addCache(key, cdd);
		
		return cdd;
	}
	
	public ReportChartData getDomainTop(int limit) {
		return topDao.getDomainTop(limit);
	}
	
	public ReportChartData getCategoryTop(int limit) {
		return topDao.getCategoryTop(limit);
	}
	
	public ReportChartData getUserTop(int limit) {
		// Per-user rankings are withheld in operator mode: any positive operator id gets an empty
		// chart.
		if (operatorId > 0) return new ReportChartData();
		return topDao.getUserTop(limit);
	}
	
	public ReportChartData getCltIpTop(int limit) {
		// Client IP rankings are likewise empty for a positive operator id.
		if (operatorId > 0) return new ReportChartData();
		return topDao.getCltIpTop(limit);
	}
	
	public ReportChartData getOperatorTop(int limit) {
		// The operator ranking is empty when the report is already scoped to one operator.
		if (operatorId > 0) return new ReportChartData();
		return topDao.getOperatorTop(limit);
	}

	public List<String> getLogOperatorList() {
		return DaoUtil.getLogOperatorList();
	}
	
	public int getLocalIpCnt() {
		// Sums local_ip_cnt over every row for the day; try-with-resources closes the connection
		// even when queryInt throws.
		String sql = "select sum(local_ip_cnt) from log_operator_stats where ctime = ?";
		try( DbConnection db = DaoUtil.getDbTraffic() ) {
			return db.queryInt(sql, new Object[] { stime });
		}
	}
	
}
