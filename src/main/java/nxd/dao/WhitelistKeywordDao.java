/*
 * Stores keyword entries in the whitelist_kw table with no operator scoping, ownership checks or
 * system-row checks. addKw fills the inherited searchOption, and buildWhereClause turns it into an
 * optional where clause shared by selectCount and selectList. insert and delete call
 * DaoUtil.deleteOrphan after writing, and each successful insert, update or delete calls
 * CommandSender.notifyChanged with "whitelist_kw". CSV export writes the rows of selectList, and
 * import passes each row to insert.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.core.AppPaths;
import nxd.data.WhitelistData;
import nxd.io.CsvUtil;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class WhitelistKeywordDao extends FirstDao {
    /**
     * Add a single keyword for search and ignore the search keyword if there is another in the search option array
     */
    public void addKw(String keyword) {
        if (searchOption.size() > 0) {
            return;
        }

        // One keyword becomes two CONTAINS terms, one on keyword and one on description, joined
        // later with OR.
        searchOption.addKw("keyword", keyword, SearchOption.CONTAINS);
        searchOption.addKw("description", keyword, SearchOption.CONTAINS);
    }

    private String buildWhereClause() {
        String where = searchOption.toSql(SearchOption.OR);

        // With no terms the clause is empty, so every row of the table is counted or listed.
        if (CommonUtil.isEmpty(where)) {
            return "";
        } else {
            return " where " + where;
        }
    }

    /**
     * Uses the same filter as selectList, without paging, so it gives the total across all pages.
     */
    public int selectCount() {
        String where = buildWhereClause();

        DbConnection conn = DaoUtil.getDbConfig();
        int cnt = conn.queryInt("select count(*) from whitelist_kw" + where);
        conn.close();

        return cnt;
    }

    /**
     * Deletes by id alone, for any caller. If deleteOrphan then fails, this returns false with the
     * row already removed and nothing notified.
     */
    public boolean delete(int id) {
        DbConnection conn = DaoUtil.getDbConfig();
        String sql = "delete from whitelist_kw where id = ?";

        if (conn.executeAndClose(sql, new Object[] { id }) == false) {
            AppLogger.error("DB error!");
            return false;
        }

        if (DaoUtil.deleteOrphan() == false) {
            AppLogger.error("DB error!");
            return false;
        }

        CommandSender.notifyChanged("whitelist_kw");
        return true;
    }

    /**
     * Fills id, keyword, description and the flags converted by CommonUtil.toBoolean. No further
     * query runs per row.
     */
    private WhitelistData mapRow(DbResultSet rs) {
        WhitelistData data = new WhitelistData();

        data.id = rs.getInt("id");
        data.keyword = rs.getString("keyword");
        data.description = rs.getString("description");

        data.bypassAuth = CommonUtil.toBoolean(rs.getString("bypass_auth"));
        data.bypassFilter = CommonUtil.toBoolean(rs.getString("bypass_filter"));
        data.bypassLog = CommonUtil.toBoolean(rs.getString("bypass_log"));
        data.adminBlock = CommonUtil.toBoolean(rs.getString("admin_block"));
        data.dropPacket = CommonUtil.toBoolean(rs.getString("drop_packet"));

        return data;
    }

    public List<WhitelistData> selectList() {
        String where = buildWhereClause();
        int pageOffset = CommonUtil.pageOffset(limit, page);

        List<WhitelistData> dataList = new ArrayList<>();
        String sql = "select * from whitelist_kw" + where;
        // Orders by lowercase keyword with id as the tie-breaker. The offset comes from the
        // inherited limit and page and is placed first in "limit offset, count".
        sql += String.format(" order by lower(keyword), id limit %s, %s", pageOffset, limit);

        try (var conn = DaoUtil.getDbConfig();
                var rs = conn.query(sql)) {

            while (rs.next()) {
                dataList.add(mapRow(rs));
            }
        }

        return dataList;
    }

    /**
     * matches must cover the whole string, so ".*\\s+.*" rejects any keyword with whitespace
     * anywhere, such as "foo bar" or a trailing tab. Empty keywords are refused too. The duplicate
     * check takes only the keyword, so duplicates are refused across the whole table.
     */
    private boolean validate(WhitelistData data) {
        if (CommonUtil.isEmpty(data.keyword) ||
                data.keyword.matches(".*\\s+.*") == true) {
            AppLogger.error("WKDcP, Invalid keyword!");
            return false;
        }

        if (ParamTest.isDupWhitelistKeyword(data.keyword) == true) {
            AppLogger.error("WhitelistKeywordDao, Duplicated keyword!");
            return false;
        }

        return true;
    }

    /**
     * Sanitizing runs before validation, so checks and storage see the same values.
     * appliedPolicyArr is not stored by this method.
     */
    public boolean insert(WhitelistData data) {
        data.sanitize();

        if (validate(data) == false) {
            return false;
        }

        // There is no catch, so an exception from executeInsert leaves the method after the
        // connection closes. A false result is logged and returned.
        try (DbConnection conn = DaoUtil.getDbConfig()) {
            String sql = "insert into whitelist_kw("
                    + "keyword, description, bypass_auth, bypass_filter, bypass_log, admin_block, drop_packet) "
                    + "values(?, ?, ?, ?, ?, ?, ?)";

            if (conn.executeInsert(sql,
                    new Object[] { data.keyword, data.description,
                            CommonUtil.fromBoolean(data.bypassAuth),
                            CommonUtil.fromBoolean(data.bypassFilter),
                            CommonUtil.fromBoolean(data.bypassLog),
                            CommonUtil.fromBoolean(data.adminBlock),
                            CommonUtil.fromBoolean(data.dropPacket) }) == false) {
                AppLogger.error("WhitelistKeywordDao.insert, DB error!");
                return false;
            }
        }

        if (DaoUtil.deleteOrphan() == false) {
            AppLogger.error("WhitelistKeywordDao.insert, DB error!");
            return false;
        }

        CommandSender.notifyChanged("whitelist_kw");
        return true;
    }

    /**
     * Returns null when no row has this id. The connection is closed on both paths.
     */
    public WhitelistData selectOne(int id) {
        DbConnection conn = DaoUtil.getDbConfig();

        DbResultSet rs = conn.queryOne("select * from whitelist_kw where id = ?", new Object[] { id });
        if (rs == null) {
            conn.close();
            return null;
        }

        WhitelistData data = mapRow(rs);
        rs.close();
        conn.close();

        return data;
    }

    /**
     * Only description and the flags change, so a keyword cannot be renamed here. An exception is
     * logged and returns false, and the finally closes the connection either way.
     */
    public boolean update(WhitelistData data) {
        data.sanitize();

        DbConnection conn = DaoUtil.getDbConfig();
        try {
            String sql = "update whitelist_kw set "
                    + "description = ?, bypass_auth = ?, bypass_filter = ?, bypass_log = ?, admin_block = ?, drop_packet = ? " +
                    "where id = ?";
            conn.executeStrict(sql,
                    new Object[] { data.description,
                            CommonUtil.fromBoolean(data.bypassAuth),
                            CommonUtil.fromBoolean(data.bypassFilter),
                            CommonUtil.fromBoolean(data.bypassLog),
                            CommonUtil.fromBoolean(data.adminBlock),
                            CommonUtil.fromBoolean(data.dropPacket),
                            data.id });
        } catch (Exception e) {
            AppLogger.error("DB error!");
            return false;
        } finally {
            conn.close();
        }

        CommandSender.notifyChanged("whitelist_kw");
        return true;
    }

    /**
     * Writes a header row and then the rows of selectList, so the search filter, page and limit in
     * effect decide the content.
     */
    public boolean writeCsvFile(String filename) {
        List<Object[]> exportList = new ArrayList<>();

        exportList.add(new Object[] { "Keyword", "Description",
                "Bypass-Auth", "Bypass-Filter", "Bypass-Log",
                "Adming Block", "Drop Packet",
                "Applied Policies" });

        List<WhitelistData> dataList = selectList();
        for (WhitelistData data : dataList) {
            Object[] obj = new Object[8];
            obj[0] = data.keyword;
            obj[1] = data.description;
            obj[2] = CommonUtil.fromBoolean(data.bypassAuth);
            obj[3] = CommonUtil.fromBoolean(data.bypassFilter);
            obj[4] = CommonUtil.fromBoolean(data.bypassLog);
            obj[5] = CommonUtil.fromBoolean(data.adminBlock);
            obj[6] = CommonUtil.fromBoolean(data.dropPacket);

            String merged = data.appliedPolicyMap.keySet().stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
            obj[7] = merged;

            exportList.add(obj);
        }

        return CsvUtil.write(AppPaths.wwwTmpPath + "/" + filename, exportList);
    }

    /**
     * Read exceptions are logged at info level, and null input returns 0. Each row passes through
     * insert, so empty, spaced or duplicate keywords are skipped without stopping the rest. The
     * return value counts only the rows inserted.
     */
    public int importFile(String filename) {
        int addedCnt = 0;
        List<Object[]> importList = null;

        try {
            importList = CsvUtil.read(filename);

        } catch (Exception e) {
            AppLogger.info("WhitelistKeywordDao.importFile, {}", e.toString());
        }

        if (importList == null) {
            return addedCnt;
        }

        for (Object[] obj : importList) {
            WhitelistData data = new WhitelistData();

            data.keyword = obj[0].toString();
            data.description = obj[1].toString();

            data.bypassAuth = CommonUtil.toBoolean(obj[2]);
            data.bypassFilter = CommonUtil.toBoolean(obj[3]);
            data.bypassLog = CommonUtil.toBoolean(obj[4]);
            data.adminBlock = CommonUtil.toBoolean(obj[5]);
            data.dropPacket = CommonUtil.toBoolean(obj[6]);

            data.appliedPolicyArr = obj[7].toString().split(",");

            if (insert(data) == true) {
                addedCnt++;
            }
        }

        if (addedCnt > 0) {
            AppLogger.info("WhitelistKeywordDao.importFile, Added data = {}", addedCnt);
        }

        return addedCnt;
    }
}
