package nxd.misc;

import java.io.File;

import app.core.AppPaths;
import app.core.DbPool;
import nxd.dao.JahaslistDao;
import nxd.dictionary.JahasDic;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the built-in category list, table domain_jahas in the jahaslist database, filled from the
 * list files in the jahaslist folder ("domain,category" lines), and the classifier's categories
 * and system rules in the config database filled from categories.txt and ruleset.txt. No list
 * server is named, so nothing is downloaded: the lists are merged through JahaslistDao.importFile
 * into the node's own jahaslist file, and the time and row count of the last fill go to the
 * update-info file.
 */
public class JahaslistUpdater {
	private static final Logger logger = LoggerFactory.getLogger(JahaslistUpdater.class);

	/**
	 * Refills the classifier's categories and system rules, then fills an empty list from every
	 * list file, or merges the recategorised list into a filled one. A database that does not
	 * exist yet (createConfigDb reloads before the jahaslist database is created) is left alone,
	 * as opening it would create an empty file.
	 */
	public void update() {
		// The classifier data is refilled whenever the config database exists, even when the
		// jahaslist database does not.
		if (new File(AppPaths.dbPath + "/config.h2.db").isFile()) {
			importRuleset();
		}
		if (!new File(AppPaths.dbPath + "/jahaslist.h2.db").isFile()) {
			logger.info("JUu, No jahaslist DB yet.");
			return;
		}
		// rebuild() writes the update info itself, hence the early return.
		if (countDomains() == 0) {
			rebuild();
			return;
		}
		// A filled list only takes the recategorised file. The base list is read only by
		// rebuild().
		importList(AppPaths.recatlistPath);
		writeUpdateInfo();
	}

	public void initialize() {
		update();
	}

	public void reload() {
		update();
	}

	/**
	 * Empties the list and fills it again from the base list and the recategorised list. Returns the number of domains then in the list.
	 */
	public int rebuild() {
		logger.info("JUr, Rebuilding jahaslist.");
		try (DbConnection db = DbPool.getInstance().connectJahaslistBackup()) {
			// Emptied before the import. If the base list cannot be copied, the list ends up
			// holding only the recategorised domains.
			db.execute("truncate table domain_jahas");
		}
		// importFile deletes an .nxz archive once unzipped, so it gets a copy of the base list.
		String baselistCopy = AppPaths.tmpPath + "/baselist.nxz";
		if (FileUtil.copyFile(AppPaths.baselistPath, baselistCopy)) {
			new JahaslistDao().importFile(baselistCopy, true, true);
		}
		importList(AppPaths.recatlistPath);
		return writeUpdateInfo();
	}

	public boolean restore() {
		// Counts as restored only when at least one domain is in the list afterwards.
		return rebuild() > 0;
	}

	/**
	 * The time (yyyyMMddHHmm) and the domain count of the last fill, or null before the first.
	 */
	public static String[] getUpdateInfo() {
		// The file holds "time,count", so a filled file splits into two elements: time first, then
		// count.
		String text = FileUtil.readFile(AppPaths.jahaslistUpdateInfoPath).trim();
		return CommonUtil.isEmpty(text) ? null : text.split(",");
	}

	private int importList(String path) {
		return new JahaslistDao().importFile(path, true, false);
	}

	/**
	 * Replaces category_jahas with the categories file and the system rules of classifier_ruleset
	 * (system_flag 'TRUE') with the ruleset's "target,keyword,points,category_id" lines; the
	 * admin's own rules are kept. Lines starting with '#' are skipped.
	 */
	private void importRuleset() {
		try (DbConnection db = DbPool.openDirect("config")) {
			// try-with-resources accepts a null resource and skips closing it. An unreachable
			// database leaves both tables as they were.
			if (db == null) return;
			db.execute("delete from category_jahas");
			for (String[] s : JahasDic.loadCategories()) {
				// Each category entry must have at least three fields: id, name and description.
				db.update("insert into category_jahas(id, name, description) values(?, ?, ?)", CommonUtil.toInt(s[0]), s[1], s[2]);
			}
			db.execute("delete from classifier_ruleset where system_flag = 'TRUE'");
			for (String line : FileUtil.readLines(AppPaths.rulesetPath)) {
				String[] s = line.trim().split(",");
				// split drops trailing empty fields, so "a,b,c," has three fields and is skipped.
				// So is a keyword that contains a comma.
				if (line.startsWith("#") || s.length != 4) continue;
				db.update("insert into classifier_ruleset(target, keyword, points, category_id, system_flag) values(?, ?, ?, ?, 'TRUE')",
						s[0], s[1], CommonUtil.toInt(s[2]), CommonUtil.toInt(s[3]));
			}
			logger.info("JUiR, Classifier has {} system rules.", db.queryInt("select count(*) from classifier_ruleset where system_flag = 'TRUE'"));
		}
	}

	private int countDomains() {
		try (DbConnection db = DbPool.getInstance().connectJahaslistBackup()) {
			return db.queryInt("select count(*) from domain_jahas");
		}
	}

	private int writeUpdateInfo() {
		int count = countDomains();
		// The count is taken after the import, so it reflects the list as filled.
		FileUtil.writeFile(AppPaths.jahaslistUpdateInfoPath, DateUtil.formatNow("yyyyMMddHHmm") + "," + count);
		logger.info("JUwUI, Jahaslist has {} domains.", count);
		return count;
	}
}
