/*
 * Searches and records admin activity log rows. The caller sets the public search fields, then
 * initSearch turns them into keyword filters on the inherited searchOption, and buildWhereClause
 * calls it before building the count and select SQL. selectCount and selectList share the same
 * where clause, so a page total and the page contents agree. insert sanitizes and validates one
 * row before writing it.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.AdminActivityData;
import nxd.param.ParamUtil;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class AdminActivityDao extends FirstDao {
	/*----------------------------------------------------------------
	 * Search keyword
	 */
	public String stime = "";
	public String etime = "";
	public String uname = "";
	public String cltIp = "";
	public String upage = "";
	public String action = "";
	
	/**
	 * A value with no slash, such as the digits-only form initSearch leaves, goes through
	 * ParamUtil.toSlashFormat for display; empty or already slashed values come back unchanged.
	 */
	public String getStime() {
		String timeStr = stime;
		if (!CommonUtil.isEmpty(stime) && !stime.contains("/")) {
			timeStr = ParamUtil.toSlashFormat(stime);
		}
		return timeStr;
	}
	
	public String getEtime() {
		String timeStr = etime;
		if (!CommonUtil.isEmpty(etime) && !etime.contains("/")) {
			timeStr = ParamUtil.toSlashFormat(etime);
		}
		return timeStr;
	}
	
	public void initSearch() {
		// Filters are built once per instance; later calls, such as the one from selectList after
		// selectCount, return here so the keywords are not added twice.
		if (searchOption.size() > 0) {
			return;
		}
		
		stime = ParamUtil.normalizeTime(stime);
		etime = ParamUtil.normalizeTime(etime);
		// Every non-digit is stripped, leaving the bare digit string compared against ctime.
		stime = stime.replaceAll("\\D", "");
		etime = etime.replaceAll("\\D", "");
		// If either bound is missing, both are reset to offsets from now, -(60*60*24*30) =
		// -2,592,000 and +60, so a half-filled range never reaches the query.
		if (CommonUtil.isEmpty(stime) || CommonUtil.isEmpty(etime)) {
			stime = DateUtil.formatOffset("yyyyMMddHHmm", -(60 * 60 * 24 * 30));
			etime = DateUtil.formatOffset("yyyyMMddHHmm", 60);
		}
		searchOption.addKw("ctime", stime, SearchOption.FROM);
		searchOption.addKw("ctime", etime, SearchOption.TO);
		
		if (!CommonUtil.isEmpty(uname)) {
			searchOption.addKw("uname", uname, SearchOption.CONTAINS);
		}
		if (!CommonUtil.isEmpty(cltIp)) {
			searchOption.addKw("clt_ip", cltIp, SearchOption.CONTAINS);
		}
		if (!CommonUtil.isEmpty(upage)) {
			searchOption.addKw("upage", upage, SearchOption.CONTAINS);
		}
		if (!CommonUtil.isEmpty(action)) {
			searchOption.addKw("action", action, SearchOption.CONTAINS);
		}
	}
	
	/**
	 * Rejects the row if uname, cltIp, upage or action is empty, logging which one; type is not
	 * checked.
	 */
	private boolean checkParams(AdminActivityData data) {
		if (CommonUtil.isEmpty(data.uname)) {
			logger.error("AdminActivityDao.checkParam, uname missing!");
			return false;
		}
		if (CommonUtil.isEmpty(data.cltIp)) {
			logger.error("AdminActivityDao.checkParam, cltIp missing!");
			return false;
		}
		if (CommonUtil.isEmpty(data.upage)) {
			logger.error("AdminActivityDao.checkParam, page missing!");
			return false;
		}
		if (CommonUtil.isEmpty(data.action)) {
			logger.error("AdminActivityDao.checkParam, action missing!");
			return false;
		}
		return true;
	}
	
	private String buildWhereClause() {
		initSearch();
		
		// Keywords are joined with AND; an empty result leaves the query with no where part at
		// all.
		String subClause = searchOption.toSql(SearchOption.AND);
		if (CommonUtil.isEmpty(subClause)) {
			return "";
		}
		return " where " + subClause;
	}
	
	private String buildSelectSql() {
		return "select * from admin_activity" + buildWhereClause();
	}


	private String buildCountSql() {
		return "select count(*) from admin_activity" + buildWhereClause();
	}
	
	/*----------------------------------------------------------------
	 * Select
	 */
	public int selectCount() {
		String sql = buildCountSql();
		DbConnection db = DaoUtil.getDbConfig();
		int count = db.queryCount(sql);
		db.close();
		return count;
	}
	
	public List<AdminActivityData> selectList() {
		int offset = CommonUtil.calcOffset(limit, page);
		
		List<AdminActivityData> list = new ArrayList<>();
		DbConnection db = DaoUtil.getDbConfig();
		// Rows come newest first by id, then limit rows from offset; both numbers are formatted
		// into the SQL text rather than bound.
		DbResultSet rs = db.queryPaged(buildSelectSql() 
				+ String.format(" order by id desc limit %s, %s", offset, limit));
		while (rs.next()) {
			AdminActivityData data = new AdminActivityData();
			// ctime is cut to 12 characters, the length of the yyyyMMddHHmm bounds used for
			// searching.
			data.ctime = CommonUtil.truncate(rs.getString("ctime"), 12);
			data.uname = rs.getString("uname");
			data.cltIp = rs.getString("clt_ip");
			data.upage = rs.getString("upage");
			data.action = rs.getString("action");
			data.type = rs.getInt("type");
			list.add(data);
		}
		rs.close();
		db.close();
		return list;
	}
	
	/*----------------------------------------------------------------
	 * Insert
	 */
	public boolean insert(AdminActivityData data) {
		// Sanitizing comes first so the checks see the cleaned values.
		data.sanitize();
		
		if (!checkParams(data)) {
			return false;
		}
		
		String query = "insert into admin_activity(uname, clt_ip, upage, action, type) "
			+ "values(?, ?, ?, ?, ?)";
		// Returns false only when the write fails; unlike the configuration DAOs, no change notice
		// is sent.
		if (!DaoUtil.getDbConfig().executeAndClose(query, 
			new Object[] { data.uname, data.cltIp, data.upage, data.action, data.type })) {
			logger.error("DB error!");
			return false;
		}
		return true;
	}
	
}
