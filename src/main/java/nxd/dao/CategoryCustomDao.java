/*
 * Reads every custom category's id and name from the config database, ordered by id, into a new
 * list; an empty table gives an empty list.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.CategoryData;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

/**
 * The admin's own categories (category_custom, ids from 100).
 */
public class CategoryCustomDao extends FirstDao {

	public List<CategoryData> selectList() {
		List<CategoryData> list = new ArrayList<>();
		try (DbConnection db = DaoUtil.getDbConfig();
				DbResultSet rs = db.query("select id, name from category_custom order by id")) {
			while (rs.next()) {
				CategoryData data = new CategoryData();
				data.id = rs.getInt("id");
				data.name = rs.getString("name");
				list.add(data);
			}
		}
		return list;
	}
}
