/*
 * Stores domain entries in the whitelist table and their links to policies in wh_policy, for the
 * one operator id set at construction. Searches start with addKw, which fills the inherited
 * searchOption. buildWhereClause turns it into the filter that both selectCount and selectList
 * use, so a count and its pages always cover the same non-system rows. Every row mapped by mapRow
 * runs one more query, through loadAppliedPolicies, for its linked policies. insert and delete
 * call DaoUtil.deleteOrphan after writing, and each successful insert, update or delete calls
 * CommandSender.notifyChanged with "whitelist". CSV export writes the rows of selectList, and CSV
 * import passes each row to insert.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.core.AppPaths;
import nxd.data.PolicyData;
import nxd.data.WhitelistData;
import nxd.io.CsvUtil;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.DomainValidator;

public class WhitelistDomainDao extends FirstDao {
    // Operator whose records this DAO handles; 0 skips the ownership checks
    private int operatorId = 0;

    /**
     * With this constructor operatorId stays 0. Ownership checks are then skipped, but listing,
     * inserting and policy lookups still use op_id 0 as a literal value.
     */
    public WhitelistDomainDao() {
    }

    public WhitelistDomainDao(int opId) {
        operatorId = opId;
    }

    /**
     * Add a single keyword for search and ignore the search keyword if there is another in the search option array
     */
    public void addKw(String keyword) {
        // One keyword becomes two CONTAINS terms, one on domain and one on description, so a row
        // matches when either column contains it.
        if (searchOption.size() > 0) {
            return;
        }
        searchOption.addKw("domain", keyword, SearchOption.CONTAINS);
        searchOption.addKw("description", keyword, SearchOption.CONTAINS);
    }

    private String buildWhereClause() {
        // The search terms are joined with OR. They are wrapped in parentheses below so that the
        // operator and system_flag filters apply to every match. Without them, SQL precedence
        // would read "a and b and c or d" and let d match rows of any operator.
        String where = searchOption.toSql(SearchOption.OR);

        if (CommonUtil.isEmpty(where))
            return " where op_id = " + operatorId + " and system_flag = 'FALSE'";
        else
            return " where op_id = " + operatorId + " and system_flag = 'FALSE' and (" + where + ")";
    }

    /**
     * Counts the rows that selectList filters, without paging, giving the total across all pages.
     */
    public int selectCount() {
        String where = buildWhereClause();

        DbConnection conn = DaoUtil.getDbConfig();
        int cnt = conn.queryInt("select count(*) from whitelist" + where);
        conn.close();

        return cnt;
    }

    /**
     * True when a row with this id has system_flag 'TRUE'. An unknown id gives false.
     */
    private boolean isSystemRecord(int id) {
        DbConnection conn = DaoUtil.getDbConfig();
        int cnt = conn.queryInt("select count(*) from whitelist where id = ? and system_flag = 'TRUE'", new Object[] { id });
        conn.close();

        return (cnt > 0) ? true : false;
    }

    /**
     * True only if the row exists and carries this DAO's op_id. With operatorId 0 it would look
     * for op_id 0, so callers guard it with operatorId > 0.
     */
    public boolean isValidOwner(int id) {
        DbConnection conn = DaoUtil.getDbConfig();
        int cnt = conn.queryInt("select count(*) from whitelist where id = ? and op_id = ?", new Object[] { id, operatorId });
        conn.close();

        return (cnt > 0) ? true : false;
    }

    public boolean delete(int id) {
        // Ownership is checked only when an operator is set. System rows are refused for every
        // caller, including operatorId 0.
        if (operatorId > 0 && isValidOwner(id) == false) {
            AppLogger.error("WDDd, Not a valid owner!");
            return false;
        }

        if (isSystemRecord(id) == true) {
            AppLogger.error("WDDd, You can't delete a system data!");
            return false;
        }

        DbConnection conn = DaoUtil.getDbConfig();

        String sql = "delete from whitelist where id = ?";
        // Repeats the owner restriction inside the statement itself. operatorId is an int, so
        // concatenating it needs no quoting.
        if (operatorId > 0) {
            sql = "delete from whitelist where id = ? and op_id = " + operatorId;
        }

        if (conn.executeAndClose(sql, new Object[] { id }) == false) {
            AppLogger.error("DB error!");
            return false;
        }

        // If deleteOrphan fails, this returns false even though the whitelist row is already
        // removed, and no change is notified.
        if (DaoUtil.deleteOrphan() == false) {
            AppLogger.error("DB error!");
            return false;
        }

        CommandSender.notifyChanged("whitelist");
        return true;
    }

    /**
     * Returns the policies linked to one whitelist row through wh_policy, limited to this
     * operator's policies and keyed by policy id. They are ordered by system_flag descending, then
     * by case-insensitive name, and the LinkedHashMap keeps that order. Only id and name are
     * filled; system_flag is selected only for sorting. A row with no links gives an empty map.
     */
    private Map<Integer, PolicyData> loadAppliedPolicies(int whId) {
        Map<Integer, PolicyData> appliedPolicyMap = new LinkedHashMap<>();

        String sql = "select id, name, system_flag from policy where op_id = ? and id in ("
                + "select policy_id from wh_policy where wh_id = ?";
        sql = sql + ") order by system_flag desc, lower(name)";

        DbConnection conn = DaoUtil.getDbConfig();
        DbResultSet rs = conn.query(sql, new Object[] { operatorId, whId });
        while (rs.next()) {
            PolicyData policy = new PolicyData();

            policy.id = rs.getInt("id");
            policy.name = rs.getString("name");
            appliedPolicyMap.put(policy.id, policy);
        }
        rs.close();
        conn.close();

        return appliedPolicyMap;
    }

    /**
     * Flag columns are stored as strings and converted by CommonUtil.toBoolean. Each call also
     * opens a connection for loadAppliedPolicies, so a page of 20 rows costs 21 queries.
     */
    private WhitelistData mapRow(DbResultSet rs) {
        WhitelistData data = new WhitelistData();

        data.id = rs.getInt("id");
        data.domain = rs.getString("domain");
        data.description = rs.getString("description");

        data.bypassAuth = CommonUtil.toBoolean(rs.getString("bypass_auth"));
        data.bypassFilter = CommonUtil.toBoolean(rs.getString("bypass_filter"));
        data.bypassLog = CommonUtil.toBoolean(rs.getString("bypass_log"));
        data.adminBlock = CommonUtil.toBoolean(rs.getString("admin_block"));
        data.dropPacket = CommonUtil.toBoolean(rs.getString("drop_packet"));

        data.appliedPolicyMap = loadAppliedPolicies(data.id);

        return data;
    }

    public List<WhitelistData> selectList() {
        String where = buildWhereClause();
        int pageOffset = CommonUtil.pageOffset(limit, page);

        List<WhitelistData> dataList = new ArrayList<>();
        String sql = "select * from whitelist" + where;
        // Sorting by lowercase domain with id as the tie-breaker keeps the order stable across
        // pages. "limit offset, count" takes the offset first. That offset comes from the
        // inherited limit and page.
        sql += String.format(" order by lower(domain), id limit %s, %s", pageOffset, limit);

        // Try-with-resources closes the result set before the connection. While the loop runs,
        // mapRow opens a second connection for each row.
        try (var conn = DaoUtil.getDbConfig();
                var rs = conn.query(sql)) {

            while (rs.next()) {
                dataList.add(mapRow(rs));
            }
        }

        return dataList;
    }

    /**
     * Checks in order that the operator exists (skipped for operatorId 0), that DomainValidator
     * accepts the domain, and that ParamTest finds no duplicate of it for this operator. The first
     * failure is logged and returns false.
     */
    private boolean validate(WhitelistData data) {
        if (operatorId > 0 && DaoUtil.isOperatorId(operatorId) == false) {
            AppLogger.error("WDDcP, No operator found!");
            return false;
        }

        if (DomainValidator.isValid(data.domain) == false) {
            AppLogger.error("WDDcP, Invalid domain!");
            return false;
        }

        if (ParamTest.isDupWhitelistDomain(data.domain, operatorId) == true) {
            AppLogger.error("WhitelistDomainDao, Duplicated domain!");
            return false;
        }

        return true;
    }

    public boolean insert(WhitelistData data) {
        // Sanitizing in place first means validation and the stored row both see the same cleaned
        // values.
        data.sanitize();

        if (validate(data) == false) {
            return false;
        }

        // The per-operator limit is checked only after the entry itself has passed validation.
        if (ParamTest.hasMaxWhitelistForOperator(operatorId) == true) {
            AppLogger.error("WDDi, Can't add more whitelist!");
            return false;
        }

        // The try closes the connection. An exception from any of the inserts is logged and
        // returns false, and deleteOrphan and the notification are then skipped.
        try (DbConnection conn = DaoUtil.getDbConfig()) {
            String sql = "insert into whitelist("
                    + "domain, description, bypass_auth, bypass_filter, bypass_log, admin_block, drop_packet, "
                    + "op_id) "
                    + "values(?, ?, ?, ?, ?, ?, ?, ?)";

            conn.executeStrict(sql,
                    new Object[] { data.domain, data.description,
                            CommonUtil.fromBoolean(data.bypassAuth),
                            CommonUtil.fromBoolean(data.bypassFilter),
                            CommonUtil.fromBoolean(data.bypassLog),
                            CommonUtil.fromBoolean(data.adminBlock),
                            CommonUtil.fromBoolean(data.dropPacket),
                            operatorId });

            // The new id is found again by domain and operator, which are unique together after
            // validation; links are written only when that lookup succeeds.
            WhitelistData inWhData = selectOne("select * from whitelist where domain = ? and op_id = ?",
                    new Object[] { data.domain, operatorId });

            // appliedPolicyArr holds policy ids as strings, which are bound unchanged. A null
            // array, or a failed lookup of the new row, leaves the entry without links.
            if (data.appliedPolicyArr != null && inWhData != null) {
                for (String item : data.appliedPolicyArr) {
                    conn.executeInsert("insert into wh_policy(wh_id, policy_id) values(?, ?)", new Object[] { inWhData.id, item });
                }
            }
        } catch (Exception e) {
            AppLogger.error("WhitelistDomainDao.insert, " + e.toString());
            return false;
        }

        if (DaoUtil.deleteOrphan() == false) {
            AppLogger.error("WhitelistDomainDao.insert, DB error!");
            return false;
        }

        CommandSender.notifyChanged("whitelist");
        return true;
    }

    /**
     * Maps the single row that any query is expected to return. A null from queryOne means no row,
     * and the connection is closed on both paths.
     */
    public WhitelistData selectOne(String sql, Object[] values) {
        DbConnection conn = DaoUtil.getDbConfig();

        DbResultSet rs = conn.queryOne(sql, values);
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
     * With an operator set, an id owned by another operator gives null, as if it did not exist.
     */
    public WhitelistData selectOne(int id) {
        String sql = "select * from whitelist where id = ?";
        if (operatorId > 0) {
            sql = "select * from whitelist where id = ? and op_id = " + operatorId;
        }
        return selectOne(sql, new Object[] { id });
    }

    /**
     * Looks up by exact domain. With an operator set, only that operator's row can match.
     */
    public WhitelistData selectOneByDomain(String value) {
        String sql = "select * from whitelist where domain = ?";
        if (operatorId > 0) {
            sql = "select * from whitelist where domain = ? and op_id = " + operatorId;
        }
        return selectOne(sql, new Object[] { value });
    }

    /**
     * Only description and the five flags are rewritten, so domain and op_id cannot change here.
     * The where clause has no op_id because ownership is checked just before.
     */
    public boolean update(WhitelistData data) {
        data.sanitize();

        if (operatorId > 0 &&
                isValidOwner(data.id) == false) {
            AppLogger.error("WDDu, Not a valid owner!");
            return false;
        }

        DbConnection conn = DaoUtil.getDbConfig();

        try {
            String sql = "update whitelist set "
                    + "description = ?, bypass_auth = ?, bypass_filter = ?, bypass_log = ?, admin_block = ?, drop_packet = ? "
                    + "where id = ?";
            conn.executeStrict(sql,
                    new Object[] { data.description,
                            CommonUtil.fromBoolean(data.bypassAuth),
                            CommonUtil.fromBoolean(data.bypassFilter),
                            CommonUtil.fromBoolean(data.bypassLog),
                            CommonUtil.fromBoolean(data.adminBlock),
                            CommonUtil.fromBoolean(data.dropPacket),
                            data.id });

            // Policy links are replaced as a whole: every wh_policy row for this id is deleted,
            // then appliedPolicyArr is inserted. A null array therefore clears every link.
            conn.executeUpdate("delete from wh_policy where wh_id = ?", new Object[] { data.id });
            if (data.appliedPolicyArr != null) {
                for (String item : data.appliedPolicyArr) {
                    conn.executeUpdate("insert into wh_policy(wh_id, policy_id) values(?, ?)", new Object[] { data.id, item });
                }
            }
        } catch (Exception e) {
            AppLogger.error("DB error!");
            return false;
        } finally {
            // Runs on every path, including the failure return above.
            conn.close();
        }

        CommandSender.notifyChanged("whitelist");
        return true;
    }

    /**
     * Rows come from selectList, so the search filter, page and limit in effect decide what is
     * written to the file under wwwTmpPath.
     */
    public boolean writeCsvFile(String filename) {
        List<Object[]> exportList = new ArrayList<>();

        exportList.add(new Object[] { "Domain", "Description",
                "Bypass-Auth", "Bypass-Filter", "Bypass-Log",
                "Adming Block", "Drop Packet",
                "Applied Policies" });

        List<WhitelistData> dataList = selectList();
        for (WhitelistData data : dataList) {
            Object[] obj = new Object[8];
            obj[0] = data.domain;
            obj[1] = data.description;
            obj[2] = CommonUtil.fromBoolean(data.bypassAuth);
            obj[3] = CommonUtil.fromBoolean(data.bypassFilter);
            obj[4] = CommonUtil.fromBoolean(data.bypassLog);
            obj[5] = CommonUtil.fromBoolean(data.adminBlock);
            obj[6] = CommonUtil.fromBoolean(data.dropPacket);

            // The eighth column lists the linked policy ids in map order, joined by commas. For
            // example, ids 3 and 7 give "3,7".
            String merged = data.appliedPolicyMap.keySet().stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
            obj[7] = merged;

            exportList.add(obj);
        }

        return CsvUtil.write(AppPaths.wwwTmpPath + "/" + filename, exportList);
    }

    /**
     * A read exception is logged at info level, and null input returns 0. Each row goes through
     * insert, so sanitizing, validation, the duplicate check and the operator limit apply row by
     * row. A rejected row is skipped without stopping the rest. For example, three rows where one
     * domain already exists return 2.
     */
    public int importFile(String filename) {
        int addedCnt = 0;
        List<Object[]> importList = null;

        try {
            importList = CsvUtil.read(filename);

        } catch (Exception e) {
            AppLogger.info("WhitelistDomainDao.importFile, {}", e.toString());
        }

        if (importList == null) {
            return addedCnt;
        }

        for (Object[] obj : importList) {
            WhitelistData data = new WhitelistData();

            data.domain = obj[0].toString();
            data.description = obj[1].toString();

            data.bypassAuth = CommonUtil.toBoolean(obj[2]);
            data.bypassFilter = CommonUtil.toBoolean(obj[3]);
            data.bypassLog = CommonUtil.toBoolean(obj[4]);
            data.adminBlock = CommonUtil.toBoolean(obj[5]);
            data.dropPacket = CommonUtil.toBoolean(obj[6]);

            // Splits the eighth column on commas back into policy id strings, matching the export
            // format.
            data.appliedPolicyArr = obj[7].toString().split(",");

            if (insert(data) == true) {
                addedCnt++;
            }
        }

        if (addedCnt > 0) {
            AppLogger.info("WhitelistDomainDao.importFile, Added data = {}", addedCnt);
        }

        return addedCnt;
    }
}
