package nxd.dao;

import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report results kept in the traffic database's report_cache table, one row per key, so that a
 * report already worked out (e.g. by MaintenanceThread at night) is read back instead of
 * recounted. A chart longer than the chart columns is not kept.
 */
class ReportCache {
	private static final Logger logger = LoggerFactory.getLogger(ReportCache.class);

	/** The key of a report for a time range, e.g. "0_d1stats_20210130_20210131". */
	public String makeKw(String prefix, String stime, String etime) {
		return String.format("%s_%s_%s", prefix, stime, etime);
	}

	private DbResultSet find(DbConnection db, String kw) {
		// Newest row first, so with more than one row under a key the latest wins.
		return db.queryRow("select * from report_cache where kw = ? order by id desc limit 1", kw);
	}

	/** null when nothing is kept under the key. */
	public ReportStatsData getStats(String kw) {
		try (DbConnection db = DaoUtil.getDbTraffic()) {
			DbResultSet rs = find(db, kw);
			if (rs == null) {
				// A null result tells the caller to count the report itself.
				return null;
			}
			ReportStatsData data = new ReportStatsData();
			data.reqSum = rs.getInt("req_sum");
			data.reqCnt = rs.getInt("req_cnt");
			data.blockSum = rs.getInt("block_sum");
			data.blockCnt = rs.getInt("block_cnt");
			data.domainCnt = rs.getInt("domain_cnt");
			data.userCnt = rs.getInt("user_cnt");
			data.cltIpCnt = rs.getInt("clt_ip_cnt");
			data.opCnt = rs.getInt("op_cnt");
			// Closed by hand, because only the connection is in the try.
			rs.close();
			return data;
		}
	}

	/** null when nothing is kept under the key. */
	public ReportChartData getChart(String kw) {
		try (DbConnection db = DaoUtil.getDbTraffic()) {
			DbResultSet rs = find(db, kw);
			if (rs == null) {
				return null;
			}
			ReportChartData data = new ReportChartData();
			data.chart1 = rs.getString("chart1");
			data.chart2 = rs.getString("chart2");
			rs.close();
			return data;
		}
	}

	public void addCache(String kw, ReportStatsData data) {
		// Merge on kw keeps one row per key and rewrites it in place. ctime is a 12-digit minute
		// stamp.
		store("merge into report_cache(kw, ctime, req_sum, req_cnt, block_sum, block_cnt"
				+ ", domain_cnt, user_cnt, clt_ip_cnt, op_cnt) key(kw) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				kw, DateUtil.format("yyyyMMddHHmm"), data.reqSum, data.reqCnt, data.blockSum, data.blockCnt,
				data.domainCnt, data.userCnt, data.cltIpCnt, data.opCnt);
	}

	public void addCache(String kw, ReportChartData data) {
		store("merge into report_cache(kw, ctime, chart1, chart2) key(kw) values(?, ?, ?, ?)",
				kw, DateUtil.format("yyyyMMddHHmm"), data.chart1, data.chart2);
	}

	private void store(String sql, Object... args) {
		try (DbConnection db = DaoUtil.getDbTraffic()) {
			// A failed write, such as a chart too long for its column, is only logged. args[0] is
			// always the key.
			if (!db.execute(sql, args)) {
				logger.error("ReportCache.addCache, DB error! - {}", args[0]);
			}
		}
	}
}
