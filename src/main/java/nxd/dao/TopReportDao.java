/*
 * Builds top-N chart data from traffic records. For each dimension it sums cnt per id over a time
 * window, once from the traffic log and once from the block records, turns each id into a name and
 * passes both series to ChartJsonBuilder. An instance covers either one operator, whose own log
 * and block tables come from DbPool, or all operators through the shared log and block tables.
 * Results are kept in the instance's ReportCache under a key built from operatorId, report kind, N
 * and the window, so a repeated request is answered without querying.
 */
package nxd.dao;

import app.core.DbPool;
import nxd.data.ReportChartData;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.ChartJsonBuilder;

class TopReportDao extends FirstDao {
	/**
	 * Window bounds, put into the SQL as quoted literals. Most reports count rows after stime up
	 * to and including etime.
	 */
	public String stime = "";
	public String etime = "";
	/**
	 * Stays 0 for an all-operators report. For a named operator, 0 means the lookup found no
	 * match, and each report then returns an empty result.
	 */
	int operatorId = 0;
	public String operator = "";
	
	/**
	 * True only for the single-operator constructor. It selects the per-operator tables and,
	 * together with operatorId 0, marks an unknown operator.
	 */
	private boolean hasOperator = false;
	
	ReportCache cache = null;
		
	/**
	 * Report for a single operator.
	 * @param operator {String} operator name
	 */
	public TopReportDao(String stime, String etime, String operator) {
		this.stime = stime;
		this.etime = etime;
		this.operator = operator;
		
		// Resolved once here so each report can reuse the id in its cache key.
		this.operatorId = DaoUtil.selectLogOperatorById(this.operator);
		this.hasOperator = true;
		
		cache = new ReportCache();
	}
	
	/** All operator.
	 *
	 */
	public TopReportDao(String stime, String etime) {
		// Leaves hasOperator false and operatorId 0, so the reports read the shared tables.
		this.stime = stime;
		this.etime = etime;
		
		cache = new ReportCache();
	}
	
	/**
	 * Reads the name column from the lookup table named after the type; e.g. type 'domain' gives
	 * 'select domain from log_domain where id = ? limit 1'. Each call opens and closes its own
	 * traffic connection, so a top-10 report does up to 20 lookups.
	 */
	private String lookupName(String type, int id) {
		try (DbConnection db = DaoUtil.getDbTraffic()) {
			String sql = String.format("select %s from log_%s where id = ? limit 1", type, type);
			return db.queryString(sql, new Object[]{id});
		}
	}
	
	public ReportChartData getDomainTop(int top) {
		if (hasOperator && operatorId == 0) {	// no operator found by the operator name
			return new ReportChartData();
		}

		// Example: operator id 3 and top 10 give '3_domain_top10' before makeKw adds the window;
		// an all-operators instance uses id 0.
		String kw = String.format("%s_domain_top%s", operatorId, top);
		kw = cache.makeKw(kw, this.stime, this.etime);
		
		ReportChartData ret = cache.getChart(kw);
		if (ret != null) {
			return ret;
		}

		ret = new ReportChartData();
		
		DbConnection db = DaoUtil.getDbTraffic();
		
		// domain top
		String sql = "select domain_id, sum(cnt) cnt from log";
		if (hasOperator) {
			sql = "select domain_id, sum(cnt) cnt from " + DbPool.logTable(operator);
		}
		sql += String.format(" where ctime > '%s' and ctime <= '%s' ", this.stime, this.etime);
		// top is appended as text; e.g. top 5 yields at most five entries per series.
		DbResultSet rs = db.query(sql + " group by domain_id order by cnt desc limit " + top);
		ChartJsonBuilder chart1 = new ChartJsonBuilder();
		while (rs.next()) {
			int domainId = rs.getInt("domain_id");
			String cnt = rs.getString("cnt");
			
			String name = lookupName("domain", domainId);
			chart1.add(name, cnt);
			
		}
		rs.close();
		
		// block domain top
		sql = "select domain_id, sum(cnt) cnt from block";
		if (hasOperator) {
			sql = "select domain_id, sum(cnt) cnt from " + DbPool.blockTable(operator);
		}
		sql += String.format(" where ctime > '%s' and ctime <= '%s'", this.stime, this.etime);
		rs = db.query(sql + " group by domain_id order by cnt desc limit " + top);
		ChartJsonBuilder chart2 = new ChartJsonBuilder();
		while (rs.next()) {
			int domainId = rs.getInt("domain_id");
			String cnt = rs.getString("cnt");
			
			String name = lookupName("domain", domainId);
			chart2.add(name, cnt);
			
		}
		rs.close();
		
		db.close();
		
		ret.chart1 = chart1.toString();
		ret.chart2 = chart2.toString();
		
		// Only a fully built result is cached; the early return for an unknown operator stores
		// nothing.
		cache.addCache(kw, ret);
		return ret;
	}
	
	public ReportChartData getCategoryTop(int top) {
		if (hasOperator && operatorId == 0) {	// no operator found by the operator name
			return new ReportChartData();
		}

		String kw = String.format("%s_category_top%s", operatorId, top);
		kw = cache.makeKw(kw, this.stime, this.etime);
		
		ReportChartData ret = cache.getChart(kw);
		if (ret != null) {
			return ret;
		}

		ret = new ReportChartData();
		
		DbConnection db = DaoUtil.getDbTraffic();
		
		// category top
		String sql = "select first_catid as category_id, sum(cnt) cnt from log";
		if (hasOperator) {
			sql = "select first_catid as category_id, sum(cnt) cnt from " + DbPool.logTable(operator);
		}
		sql += String.format(" where ctime > '%s' and ctime <= '%s'", this.stime, this.etime);
		DbResultSet rs = db.query(sql + " group by first_catid order by cnt desc limit " + top);
		ChartJsonBuilder chart1 = new ChartJsonBuilder();
		while (rs.next()) {
			int id = rs.getInt("category_id");
			String cnt = rs.getString("cnt");
			
			String name = lookupName("category", id);
			chart1.add(name, cnt);
		}
		rs.close();
		
		// block category top
		sql = "select first_catid as category_id, sum(cnt) cnt from block";
		if (hasOperator) {
			sql = "select first_catid as category_id, sum(cnt) cnt from " + DbPool.blockTable(operator);
		}
		sql += String.format(" where ctime > '%s' and ctime <= '%s'", this.stime, this.etime);
		rs = db.query(sql + " group by first_catid order by cnt desc limit " + top);
		ChartJsonBuilder chart2 = new ChartJsonBuilder();
		while (rs.next()) {
			int id = rs.getInt("category_id");
			String cnt = rs.getString("cnt");
			
			String name = lookupName("category", id);
			chart2.add(name, cnt);
		}
		rs.close();
		
		db.close();
		
		ret.chart1 = chart1.toString();
		ret.chart2 = chart2.toString();
		
		cache.addCache(kw, ret);
		return ret;
	}
	
	public ReportChartData getUserTop(int top) {
		if (hasOperator && operatorId == 0) {	// no operator found by the operator name
			return new ReportChartData();
		}

		String kw = String.format("%s_user_top%s", operatorId, top);
		kw = cache.makeKw(kw, this.stime, this.etime);
		
		ReportChartData ret = cache.getChart(kw);
		if (ret != null) {
			return ret;
		}

		ret = new ReportChartData();
		
		DbConnection db = DaoUtil.getDbTraffic();
		
		// user top
		String sql = "select user_id, sum(cnt) cnt from log";
		if (hasOperator) {
			sql = "select user_id, sum(cnt) cnt from " + DbPool.logTable(operator);
		}
		sql += String.format(" where ctime > '%s' and ctime <= '%s'", this.stime, this.etime);
		DbResultSet rs = db.query(sql + " group by user_id order by cnt desc limit " + top);
		ChartJsonBuilder chart1 = new ChartJsonBuilder();
		while (rs.next()) {
			int id = rs.getInt("user_id");
			String cnt = rs.getString("cnt");
			
			String name = lookupName("user", id);
			chart1.add(name, cnt);
		}
		rs.close();
		
		// block user top
		sql = "select user_id, sum(cnt) cnt from block";
		if (hasOperator) {
			sql = "select user_id, sum(cnt) cnt from " + DbPool.blockTable(operator);
		}
		sql += String.format(" where ctime > '%s' and ctime <= '%s'", this.stime, this.etime);
		rs = db.query(sql + " group by user_id order by cnt desc limit " + top);
		ChartJsonBuilder chart2 = new ChartJsonBuilder();
		while (rs.next()) {
			int id = rs.getInt("user_id");
			String cnt = rs.getString("cnt");
			
			String name = lookupName("user", id);
			chart2.add(name, cnt);
		}
		rs.close();
		
		db.close();
		
		ret.chart1 = chart1.toString();
		ret.chart2 = chart2.toString();
		
		cache.addCache(kw, ret);
		return ret;
	}
	
	public ReportChartData getCltIpTop(int top) {
		if (hasOperator && operatorId == 0) {	// no operator found by the operator name
			return new ReportChartData();
		}

		String kw = String.format("%s_clt_ip_top%s", operatorId, top);
		kw = cache.makeKw(kw, this.stime, this.etime);
		
		ReportChartData ret = cache.getChart(kw);
		if (ret != null) {
			return ret;
		}

		ret = new ReportChartData();
		
		DbConnection db = DaoUtil.getDbTraffic();
		
		// client ip top
		String sql = "select clt_ip_id, sum(cnt) cnt from log";
		if (hasOperator) {
			sql = "select clt_ip_id, sum(cnt) cnt from " + DbPool.logTable(operator);
		}
		// This report counts from stime inclusive up to etime exclusive, unlike the other reports.
		sql += String.format(" where ctime >= '%s' and ctime < '%s'", this.stime, this.etime);
		DbResultSet rs = db.query(sql + " group by clt_ip_id order by cnt desc limit " + top);
		ChartJsonBuilder chart1 = new ChartJsonBuilder();
		while (rs.next()) {
			int id = rs.getInt("clt_ip_id");
			String cnt = rs.getString("cnt");
			
			String name = lookupName("clt_ip", id);
			chart1.add(name, cnt);
		}
		rs.close();
		
		// block client ip top
		sql = "select clt_ip_id, sum(cnt) cnt from block";
		if (hasOperator) {
			sql = "select clt_ip_id, sum(cnt) cnt from " + DbPool.blockTable(operator);
		}
		sql += String.format(" where ctime >= '%s' and ctime < '%s'", this.stime, this.etime);
		rs = db.query(sql + " group by clt_ip_id order by cnt desc limit " + top);
		ChartJsonBuilder chart2 = new ChartJsonBuilder();
		while (rs.next()) {
			int id = rs.getInt("clt_ip_id");
			String cnt = rs.getString("cnt");
			
			String name = lookupName("clt_ip", id);
			chart2.add(name, cnt);
		}
		rs.close();
		
		db.close();
		
		ret.chart1 = chart1.toString();
		ret.chart2 = chart2.toString();
		
		cache.addCache(kw, ret);
		return ret;
	}
	
	public ReportChartData getOperatorTop(int top) {
		if (hasOperator && operatorId == 0) {	// no operator found by the operator name
			return new ReportChartData();
		}

		// The key still carries operatorId, but the queries below always read the shared log and
		// block tables. The ranking therefore spans all operators for either kind of instance.
		String kw = String.format("%s_operator_top%s", operatorId, top);
		kw = cache.makeKw(kw, this.stime, this.etime);
		
		ReportChartData ret = cache.getChart(kw);
		if (ret != null) {
			return ret;
		}

		ret = new ReportChartData();
		
		DbConnection db = DaoUtil.getDbTraffic();
		
		// operator top
		String sql = "select op_id, sum(cnt) cnt from log";
		sql += String.format(" where ctime > '%s' and ctime <= '%s'", this.stime, this.etime);
		DbResultSet rs = db.query(sql + " group by op_id order by cnt desc limit " + top);
		ChartJsonBuilder chart1 = new ChartJsonBuilder();
		while (rs.next()) {
			int id = rs.getInt("op_id");
			String cnt = rs.getString("cnt");
			
			// Operator names come from log_operator through lookupName.
			String name = lookupName("operator", id);
			chart1.add(name, cnt);
		}
		rs.close();
		
		// block operator top
		sql = "select op_id, sum(cnt) cnt from block";
		sql += String.format(" where ctime > '%s' and ctime <= '%s'", this.stime, this.etime);
		rs = db.query(sql + " group by op_id order by cnt desc limit " + top);
		ChartJsonBuilder chart2 = new ChartJsonBuilder();
		while (rs.next()) {
			int id = rs.getInt("op_id");
			String cnt = rs.getString("cnt");
			
			String name = lookupName("operator", id);
			chart2.add(name, cnt);
		}
		rs.close();
		
		db.close();
		
		ret.chart1 = chart1.toString();
		ret.chart2 = chart2.toString();
		
		cache.addCache(kw, ret);
		return ret;
	}
	
}
