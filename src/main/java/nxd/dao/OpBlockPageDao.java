/*
 * Reads and writes one operator's block page, held in the block_page column of the operator row
 * with this id. The two read methods differ only in the database they query: config or local. Each
 * copies the column into a BlockPageData, closes the result set and connection, then decodes it.
 * update sanitizes, checks the size, writes to the config database only, and invalidates the
 * "op_block_page" cache entry after a successful write.
 */
package nxd.dao;

import nxd.data.BlockPageData;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class OpBlockPageDao extends FirstDao {

    private int operatorId = 0;

    // Constructor
    public OpBlockPageDao(int pOperatorId) {
        this.operatorId = pOperatorId;
    }


    public BlockPageData selectOne() {

        DbConnection dbcConfig = DaoUtil.getDbConfig();
        DbResultSet dbrs = dbcConfig.query("select block_page from operator where id = " + this.operatorId);
        // A null result set makes the method return null, but only after closing the connection so
        // it is not left open.
        if (dbrs == null) {
            dbcConfig.close();
            return null;
        }

        BlockPageData opBlockPage = new BlockPageData();
        opBlockPage.blockPage = dbrs.getString("block_page");
        dbrs.close();
        dbcConfig.close();

        // Decoding happens after both handles are closed, working only on the copied string.
        opBlockPage.decode();
        return opBlockPage;
    }

    public BlockPageData selectOneLocal() {

        DbConnection dbcLocal = DaoUtil.getDbLocal();
        DbResultSet dbrs = dbcLocal.query("select block_page from operator where id = " + this.operatorId);
        if (dbrs == null) {
            dbcLocal.close();
            return null;
        }

        BlockPageData opBlockPage = new BlockPageData();
        opBlockPage.blockPage = dbrs.getString("block_page");
        dbrs.close();
        dbcLocal.close();
        opBlockPage.decode();
        return opBlockPage;

    }

    private boolean checkSize(BlockPageData opBlockPage) {
        // The limit counts characters: a 1,000,001-character page is refused and nothing is
        // written.
        if (opBlockPage.blockPage.length() > 1_000_000) {
            logger.error("OBPDcP, Block-page size too big!");
            return false;
        }
        return true;
    }

    public boolean update(BlockPageData opBlockPage) {

        // Sanitizing first means the size limit applies to the text that will actually be stored.
        opBlockPage.sanitize();

        if (!checkSize(opBlockPage)) return false;

        String updateSql = "update operator set block_page = ? where id = ?";

        DbConnection dbcConfig = DaoUtil.getDbConfig();
        // On a failed write this returns false before the cache is touched, so the cached value
        // stays.
        if (!dbcConfig.executeAndClose(updateSql, new Object[]{opBlockPage.blockPage, this.operatorId})) {
            logger.error("DB error!");
            return false;
        }

        // invalidate the cached block pages
        cacheManager.invalidate("op_block_page");

        return true;
    }

}
