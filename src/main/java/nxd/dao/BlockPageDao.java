/*
 * Works on the block_page table of the config database, read as the first row queryRow returns.
 * selectOne gives the three pages decoded, or null when the table is empty. update sanitizes the
 * pages, writes them to every row and invalidates the cached copy. writeCache copies the stored,
 * still encoded values unchanged into the local database.
 */
package nxd.dao;

import nxd.data.BlockPageData;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

/**
 * Reads and writes the single block_page row of the config database, and copies it into the
 * local database.
 */
public class BlockPageDao extends FirstDao {

    public BlockPageData selectOne() {
        BlockPageData blockPage = new BlockPageData();
        try (DbConnection dbcConfig = DaoUtil.getDbConfig();
             DbResultSet dbrs = dbcConfig.queryRow("select * from block_page")) {
            if (dbrs == null) {
                // An empty table gives null, not an empty object.
                return null;
            }
            blockPage.blockPage = dbrs.getString("block_page");
            blockPage.loginPage = dbrs.getString("login_page");
            blockPage.welcomePage = dbrs.getString("welcome_page");
        }
        // Decoding runs after the connection is closed, on the copied strings.
        blockPage.decode();
        return blockPage;
    }

    public boolean update(BlockPageData blockPage) {
        blockPage.sanitize();

        String updateSql = "update block_page set block_page = ?, login_page = ?, welcome_page = ?";
        try (DbConnection dbcConfig = DaoUtil.getDbConfig()) {
            // With no where clause, all block_page rows get the same pages.
            if (!dbcConfig.executeUpdate(updateSql, blockPage.blockPage, blockPage.loginPage, blockPage.welcomePage)) {
                logger.error("BPDu, DB error!");
                return false;
            }
        }

        // invalidate the cached block page
        cacheManager.invalidate("block_page");
        return true;
    }

    /**
     * Copies the stored (encoded) pages into the local database.
     */
    public void writeCache() {
        String[] pages;
        try (DbConnection dbcConfig = DaoUtil.getDbConfig();
             DbResultSet dbrs = dbcConfig.queryRow("select * from block_page")) {
            if (dbrs == null) {
                // With no config row, the local copy is left as it is.
                return;
            }
            pages = new String[] { dbrs.getString("block_page"), dbrs.getString("login_page"), dbrs.getString("welcome_page") };
        }

        try (DbConnection dbcLocal = DaoUtil.getDbLocal()) {
            // The cast passes the array as the varargs list itself, so the three pages bind to the
            // three placeholders.
            if (!dbcLocal.executeUpdate("update block_page set block_page = ?, login_page = ?, welcome_page = ?", (Object[]) pages)) {
                logger.error("BPDwC, DB error!");
            }
        }
    }
}
