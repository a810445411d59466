/*
 * Builds the category list for the configured blacklist type. Types up to 3 read id and name from
 * the table named by AppConfig.categoryTable. Types 4, 5 and 6 convert the rows of the Komodia,
 * Jahas or NetSweeper loaders. Any other type gives an empty list.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import app.core.AppConfig;
import nxd.data.CategoryData;
import nxd.dictionary.JahasDic;
import nxd.dictionary.KomodiaDic;
import nxd.dictionary.NetSweeperCategoryLookup;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

/**
 * The categories of the domain category source in use (AppConfig.blacklistType), from the same
 * places ConfigLoader.loadCategory reads them.
 */
public class CategorySystemDao extends FirstDao {

	private static CategoryData toData(String id, String name) {
		CategoryData data = new CategoryData();
		// The id string goes through CommonUtil.toInt, and the name is trimmed of surrounding
		// spaces.
		data.id = CommonUtil.toInt(id);
		data.name = name.trim();
		return data;
	}

	public List<CategoryData> selectList() {
		List<CategoryData> list = new ArrayList<>();
		AppConfig config = AppConfig.getInstance();
		if (config.blacklistType <= 3) {
			try (DbConnection db = DaoUtil.getDbConfig();
					DbResultSet rs = db.query("select id, name from " + config.categoryTable + " order by id")) {
				while (rs.next()) {
					list.add(toData(rs.getString("id"), rs.getString("name")));
				}
			}
		} else if (config.blacklistType == 4) {
			// Komodia and NetSweeper rows carry the name in their third column, Jahas rows in
			// their second.
			for (String[] s : KomodiaDic.loadCloudList()) list.add(toData(s[0], s[2]));
		} else if (config.blacklistType == 5) {
			for (String[] s : JahasDic.loadCategories()) list.add(toData(s[0], s[1]));
		} else if (config.blacklistType == 6) {
			for (String[] s : NetSweeperCategoryLookup.loadEntries()) list.add(toData(s[0], s[2]));
		}
		return list;
	}
}
