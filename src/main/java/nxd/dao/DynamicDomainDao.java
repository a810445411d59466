/*
 * Counts and pages through the dynamic_domain table, filtered by an optional keyword. The keyword,
 * limit and page come from the FirstDao fields. selectCount and selectList build the same where
 * clause, so a count matches the list it pages.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.DynamicDomainData;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

/*
 * Dynamic_domain
 */
public class DynamicDomainDao extends FirstDao {
	private String buildWhereClause() {
		// The conditions are joined with OR. With none set, the result is "", and both queries
		// then cover the whole table.
		String where = this.searchOption.toSql(SearchOption.OR);
		if (CommonUtil.isEmpty(where)) {
			return "";
		}
		return " where " + where;
	}

	/**
	 * Only the first keyword is used, because later calls return once any condition exists. That
	 * keyword becomes a contains match on domain, op_name and ip, so a row matching any one of
	 * them is kept.
	 */
	public void addKw(String kw) {
		// Only can be one time
		if (this.searchOption.size() > 0) {
			return;
		}

		this.searchOption.addKw("domain", kw, SearchOption.CONTAINS);
		this.searchOption.addKw("op_name", kw, SearchOption.CONTAINS);
		this.searchOption.addKw("ip", kw, SearchOption.CONTAINS);
	}

	public int selectCount() {
		String where = this.buildWhereClause();

		DbConnection dc = DaoUtil.getDbConfig();

		String sql = "select count(*) from dynamic_domain" + where;
		int count = dc.queryInt(sql);
		dc.close();
		return count;
	}

	public List<DynamicDomainData> selectList() {
		// Build Where Clause
		String where = this.buildWhereClause();

		// Parse from
		int iFrm = CommonUtil.calcOffset(this.limit, this.page);
		List<DynamicDomainData> lst = new ArrayList<DynamicDomainData>();

		String sql = "select * from dynamic_domain" + where;
		// The offset comes from calcOffset for the current page, and sorting by domain keeps the
		// pages in a stable order.
		sql += String.format(" order by domain limit %s, %s", iFrm, this.limit);

		DbConnection dc = DaoUtil.getDbConfig();
		DbResultSet rs = dc.query(sql);
		while (rs.next()) {
			DynamicDomainData d = new DynamicDomainData();
			d.id = rs.getInt("id");
			d.domain = rs.getString("domain");
			d.opName = rs.getString("op_name");
			d.ip = rs.getString("ip");
			d.mtime = rs.getString("mtime");
			lst.add(d);
		}
		rs.close();
		dc.close();
		return lst;
	}
}
