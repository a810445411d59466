/*
 * Lists, counts, fetches and deletes rows of the domain_excluded table, taking each connection
 * from DaoUtil's jahaslist master. A keyword given to addKw becomes a domain CONTAINS condition in
 * the inherited searchOption. buildWhere turns that condition into the where clause that both
 * selectCount and selectList use, so a caller pages through the same rows it counted.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.ExcludedData;
import nxd.util.DbConnection;
import nxd.util.CommonUtil;
import nxd.util.DbResultSet;

public class ExcludedDao extends FirstDao {
	/**
	 * Only the first keyword is kept; once searchOption holds any condition, later calls are
	 * ignored.
	 */
	public void addKw(String kw) {		
		if (searchOption.size() > 0) {
			return;
		}
		searchOption.addKw("domain", kw, SearchOption.CONTAINS);
	}
	
	private String buildWhere() {
		// Conditions are joined with OR; with none set, no where clause is added and every row
		// matches.
		String where = searchOption.toSql(SearchOption.OR);
		if (CommonUtil.isEmpty(where)) {
			return "";
		}	
		return " where " + where;
	}
	
	public int selectCount() {
		String whereSql = buildWhere();
		try (DbConnection df = DaoUtil.getDbJahaslistMaster()) {
			String selectSql = "select count(*) from domain_excluded" + whereSql;
			return df.selectInt(selectSql);
		}
	}
	
	public boolean delete(int id) {
		String sql = "delete from domain_excluded where id = ?";
		try (DbConnection df = DaoUtil.getDbJahaslistMaster()) {
			df.executeWithParams(sql, new Object[]{id});
		}
		return true;
	}
	
	public boolean deleteAll() {
		String sql = "truncate table domain_excluded";
		try (DbConnection df = DaoUtil.getDbJahaslistMaster()) {
			df.execute(sql);
		}
		return true;
	}
	
	public ExcludedData fillData(DbResultSet rs) {
		ExcludedData data = new ExcludedData();
		data.id = rs.getInt("id");
		data.ctime = rs.getString("ctime");
		data.domain = rs.getString("domain");
		data.reason = rs.getString("reason");
		return data;
	}
	
	public List<ExcludedData> selectList() {
		String whereSql = buildWhere();
		// The offset comes from the inherited page and limit fields, and rows come newest id
		// first.
		int offset = CommonUtil.getOffset(limit, page);
		List<ExcludedData> list = new ArrayList<>();
		String selectSql = "select * from domain_excluded" + whereSql;
		selectSql += String.format(" order by id desc limit %s, %s", offset, limit);
		
		try (DbConnection df = DaoUtil.getDbJahaslistMaster()) {
			try (DbResultSet rs = df.selectRows(selectSql)) {
				while (rs.next()) {
					list.add(fillData(rs));
				}
			}
		}
		return list;
	}
	
	public ExcludedData selectOne(int id) {
		String sql = "select * from domain_excluded where id = ?";
		try (DbConnection df = DaoUtil.getDbJahaslistMaster()) {
			try (DbResultSet rs = df.selectRow(sql, new Object[]{id})) {
				// An id with no row yields null rather than an empty object.
				if (rs == null) return null;
				return fillData(rs);
			}
		}
	}
}
