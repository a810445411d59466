package app.core;

import nxd.dao.BlockPageDao;
import nxd.dao.JahaslistDao;
import nxd.dao.OpBlockPageDao;
import nxd.data.BlockPageData;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.jahaslist.JahaslistUpdater;

import org.slf4j.Logger;

// Database schema upgrade steps, which run SQL against the config, jahaslist and pstcache databases.
public class SchemaMigrations {

    /**
     * Used only by the 413 step to rebuild the jahaslist database. It must be assigned before that
     * step runs.
     */
    private static JahaslistUpdater reloader;

    // 348
    public static boolean addSafeModeColumn(Logger logger) {

        int VERSION = 348;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql0="alter table policy add column if not exists safe_mode int not null default 0";
        // This must run after sql0 because it writes the column that sql0 adds. Rows whose
        // safe_search is not 'TRUE' keep the default 0.
        String sql1="update policy set safe_mode = 2 where safe_search = 'TRUE'";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
            if(!conn.execute(sql1))return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        // Every step records its version only after all of its SQL has succeeded. An early false
        // return leaves the old version in place, so the step can run again, and the "if not
        // exists" guards keep reruns harmless.
        return setVersion(VERSION);
    }

    // 349
    public static boolean remapCategoryIds(Logger logger){
        int VERSION = 349;
        logger.info("DUuDCT, updating to " + VERSION);

        // No target id (5, 13, 35, 53) is also a source id (56, 38, 30, 24). The order of the
        // statements therefore does not matter, and a rerun finds no rows to change.
        String sql0="update category_domain set category_id = 5 where category_id = 56;\n"
                + "update category_domain set category_id = 13 where category_id = 38;\n"
                + "update category_domain set category_id = 35 where category_id = 30;\n"
                + "update category_domain set category_id = 53 where category_id = 24;";

        String sql1="update classifier_ruleset set category_id = 5 where category_id = 56;\n"
                + "update classifier_ruleset set category_id = 13 where category_id = 38;\n"
                + "update classifier_ruleset set category_id = 35 where category_id = 30;\n"
                + "update classifier_ruleset set category_id = 53 where category_id = 24;";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
            if(!conn.execute(sql1))return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }

        String sql2="update domain_classified set category_id = 5 where category_id = 56;\n"
                + "update domain_classified set category_id = 13 where category_id = 38;\n"
                + "update domain_classified set category_id = 35 where category_id = 30;\n"
                + "update domain_classified set category_id = 53 where category_id = 24;";

        // domain_jahas keeps the category as text, so the same mapping is written with quoted
        // values.
        String sql3="update domain_jahas set category = '5' where category = '56';\n"
                + "update domain_jahas set category = '13' where category = '38';\n"
                + "update domain_jahas set category = '35' where category = '30';\n"
                + "update domain_jahas set category = '53' where category = '24';";

        // This is a separate database. If it fails, the config tables above are already remapped.
        // A rerun is still safe because the old ids no longer match there.
        try(DbConnection jahasConn = DbPool.openDirect("jahaslist")) {

            if(!jahasConn.execute(sql2)) return false;
            if(!jahasConn.execute(sql3)) return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        return setVersion(VERSION);
    }

    // 401
    public static boolean upgradeTo401(Logger logger) {
        // Steps like this one only record the version and change no data.
        int VERSION = 401;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 402
    public static boolean migrateBlockPageLoginActionFlag(Logger logger) {
        int VERSION = 402;
        logger.info("DUuDCT, updating to " + VERSION);

        BlockPageDao gui = new BlockPageDao();
        BlockPageData g = gui.selectOne();
        // replaceAll takes a regex. "action_flag" has no metacharacters, so it matches literally.
        // Once renamed, a rerun finds nothing to replace.
        g.loginPage = g.loginPage.replaceAll("action_flag", "actionFlag");
        gui.update(g);

        String sql="select id from operator";

        try(DbConnection conn = DbPool.openDirect("config")) {

            try(DbResultSet rs = conn.query(sql)) {

                // Each operator has its own block page row, and each gets the same rename as the
                // global one.
                while (rs.next()) {
                    int id = rs.getInt("id");

                    OpBlockPageDao op = new OpBlockPageDao(id);
                    BlockPageData o = op.selectOne();
                    o.loginPage = o.loginPage.replaceAll("action_flag", "actionFlag");
                    op.update(o);
                }
            }
        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        return setVersion(VERSION);
    }

    // 403
    public static boolean addRecatScoreColumn(Logger logger){
        int VERSION = 403;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql="alter table recat add column if not exists score int not null default 0";
        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql))return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        return setVersion(VERSION);
    }

    // 404
    public static boolean upgradeTo404(Logger logger) {
        int VERSION = 404;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 405
    public static boolean upgradeTo405(Logger logger) {
        int VERSION = 405;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 406
    public static boolean addDropPacketColumns(Logger logger) {
        int VERSION = 406;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql="alter table whitelist add column if not exists drop_packet varchar(5) not null default 'FALSE';"
                + "alter table whitelist_kw add column if not exists drop_packet varchar(5) not null default 'FALSE';";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql))return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        return setVersion(VERSION);
    }

    // 407
    public static boolean upgradeTo407(Logger logger) {
        int VERSION = 407;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 408
    public static boolean addDnsSetupAndBodyTextColumns(Logger logger) {
        int VERSION = 408;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql0 = "alter table dns_setup add column if not exists drop_hostname_without_domain varchar(5) not null default 'FALSE';"
                + "alter table dns_setup add column if not exists drop_ptr_for_private_ip varchar(5) not null default 'FALSE';";
        String sql1 = "alter table policy add column if not exists safe_mode_without_youtube varchar(5) not null default 'FALSE'";
        String sql2 = "alter table domain_classified add column if not exists body_text varchar(4000)";

        // This block has no catch, so exceptions from the config database reach the caller. Only
        // the jahaslist block below logs them and returns false.
        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
            if(!conn.execute(sql1))return false;
        }

        try(DbConnection jahasConn = DbPool.openDirect("jahaslist")) {

            if(!jahasConn.execute(sql2))return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        return setVersion(VERSION);
    }

    // 409
    public static boolean widenBlockPageColumns(Logger logger) {
        int VERSION = 409;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql0 = "alter table dns_setup add column if not exists minimal_responses varchar(5) not null default 'FALSE';";

        // Wide html pages
        String sql1 = "alter table block_page alter column block_page varchar(1000000);"
                + "alter table block_page alter column login_page varchar(1000000);"
                + "alter table block_page alter column welcome_page varchar(1000000);";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
        }

        // This connection is closed by hand on both the failure path and the success path.
        DbConnection conn = DbPool.openDirect("config");

        if(!conn.execute(sql1)) {
            conn.close();
            return false;
        }

        conn.close();
        return setVersion(VERSION);
    }

    // 410
    public static boolean addPersistentCacheColumns(Logger logger){
        int VERSION = 410;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql0="alter table dns_setup add column if not exists use_persistent_cache"
                + " varchar(5) not null default 'TRUE';";

        String sql1="alter table config add column if not exists ipv6_block_redi_ip"
                + " varchar(100);";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
            if(!conn.execute(sql1))return false;
        }
        return setVersion(VERSION);
    }

    // 411
    public static boolean truncatePstCache(Logger logger){
        int VERSION = 411;
        logger.info("DUuDCT, updating to " + VERSION);

        // Unquoted identifiers are stored in upper case, so the lookup uses 'PST_CACHE' while the
        // truncate can use lower case. The truncate is skipped when the table does not exist yet.
        String sql0="select count(*) from information_schema.tables where table_name = 'PST_CACHE'";
        String sql1="truncate table pst_cache";

        try(DbConnection conn = DbPool.openDirect("pstcache")) {

            if(conn.queryInt(sql0)>0){
                if(!conn.execute(sql1))return false;
            }
        }
        return setVersion(VERSION);
    }

    // 412
    public static boolean enableKeepHtmlText(Logger logger){
        int VERSION = 412;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql0="update classifier_setup set keep_html_text = 'TRUE'";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
        }
        return setVersion(VERSION);
    }

    // 413
    public static boolean addNegativeCacheColumn(Logger logger){
        int VERSION = 413;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql0="alter table dns_setup add column if not exists use_negative_cache"
                + " varchar(5) not null default 'FALSE';";

        // The table and index are created in the jahaslist database, not in config.
        String sql1="create table if not exists domain_unclass(domain varchar(255) not null);"
                + "create index if not exists idx_domain_unclass on domain_unclass(domain);";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
        }

        String sql2="select count(*) from domain_jahas";

        try(DbConnection conn = DbPool.openDirect("jahaslist")) {

            if(!conn.execute(sql1))return false;

            // A domain_jahas table with fewer than 1,200,000 rows is treated as incomplete and
            // rebuilt. The rebuild runs while this connection is still open.
            if(conn.queryInt(sql2)<1200000){
                logger.info("DUuDCT, We found an incomplete Jahaslist DB. We are rebuilding it!");
                reloader.rebuild();
            }
        }
        return setVersion(VERSION);
    }

    // 414
    public static boolean upgradeTo414(Logger logger){
        int VERSION = 414;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 415
    public static boolean importHostingList(Logger logger){
        int VERSION = 415;
        logger.info("DUuDCT, updating to " + VERSION);
        JahaslistDao d = new JahaslistDao();
        // The version is recorded whatever importFile does, because no result is checked here.
        d.importFile(AppPaths.dataDir + "/hosting.txt");
        return setVersion(VERSION);
    }

    // 416
    public static boolean upgradeTo416(Logger logger) {
        int VERSION = 416;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 417
    public static boolean upgradeTo417(Logger logger) {
        int VERSION = 417;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 419
    public static boolean renameAllowedIpColumns(Logger logger){
        int VERSION = 419;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql0="select id from category_custom where name = 'ad-remove'";
        String sql1="select max(id) from category_custom";
        String sql2="update category_domain set category_id = ? where category_id = ?";
        String sql3="update category_custom set id = ? where id = ?";

        String sql4="alter table allowed_ip alter column dns rename to dns_allowed;"
                + "alter table allowed_ip alter column gui rename to gui_allowed;";

        try(DbConnection conn = DbPool.openDirect("config")) {

            // This step moves the 'ad-remove' custom category out of the id range below 100. For
            // example, with id 7 and a current max id of 142, both tables are moved to id 143.
            Integer id = conn.queryInt(sql0);

            if (id < 100) {

                Integer maxId = conn.queryInt(sql1); // get highest custom category id
                maxId++;

                // category_domain is moved before category_custom itself, and both use the same
                // maxId. Once the move is done, a rerun sees id >= 100 and skips it.
                if (!conn.executeWithParams(sql2, new Object[]{maxId, id})) return false; // update category_domain
                if (!conn.executeWithParams(sql3, new Object[]{maxId, id})) return false; // update category_custom
            }

            // The column renames run even when no category move was needed.
            if(!conn.execute(sql4))return false;
        }
        return setVersion(VERSION);
    }

    // 422
    public static boolean addWhitelistDescriptionColumns(Logger logger){
        int VERSION = 422;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql="alter table whitelist add if not exists description varchar(100);"
                + "alter table whitelist_kw add if not exists description varchar(100);";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql))return false;
        }
        return setVersion(VERSION);
    }

    // 423
    public static boolean truncatePstCacheTable(Logger logger){
        int VERSION = 423;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql0="select count(*) from information_schema.tables where table_name = 'PST_CACHE'";
        // This does the same as the 411 step. It empties pst_cache again and tolerates a missing
        // table.
        String sql1="truncate table pst_cache";

        try(DbConnection conn = DbPool.openDirect("pstcache")) {

            if(conn.queryInt(sql0)>0){
                if(!conn.execute(sql1))return false;
            }
        }
        return setVersion(VERSION);
    }

    // 424
    public static boolean recreateUserNameIndex(Logger logger){
        int VERSION = 424;
        logger.info("DUuDCT, updating to " + VERSION);

        // The index is dropped before it is created, so the plain create does not fail on a rerun.
        String sql="drop index if exists idx_user;"
                + "create index idx_user on user(name);";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql))return false;
        }
        return setVersion(VERSION);
    }
}
