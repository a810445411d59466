package nxd.worker;

import app.core.AppConfig;
import app.core.DbPool;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slave-side worker that mirrors master's cluster_sync rows into the local domain_jahas table,
 * polling every two minutes after a 20 second start delay.
 */
public class ClusterSyncThread extends Thread {
	
	/* members */
	private Logger log = null;	
	private AppConfig config = null;	
	private DbPool dbManager = null;
	
	
	/* constructor */
	public ClusterSyncThread() {		
		setName("ClusterSync");
		log = LoggerFactory.getLogger(this.getClass());	
		config = AppConfig.getInstance();
		dbManager = DbPool.getInstance();
	}//////////////////
	

	/**
	 * When change on master node happens, it is called to add data to sync
	 * @param dbc
	 * @param domain
	 * @param cateId
	 */
	static public void addDomainSync(DbConnection dbc, String domain, int cateId) {
		// Action 1 marks an add; slaves replay it as a merge keyed on domain.
		dbc.update("insert into cluster_sync(domain, category_id, action) values(?, ?, 1)", new Object[]{domain, cateId});
	}///////////////////
	
	static public void addBlocklistSync(DbConnection dbc, int blockListId) {
		// Action 2 marks a removal; one row is queued per merged blocklist_cache entry of this
		// blocklist, so an empty blocklist queues nothing.
		dbc.update("insert into cluster_sync(domain, category_id, action) select domain, category_id, 2 from blocklist_cache where blocklist_id = ? and merge_flag = true",
				new Object[]{blockListId});
	}/////////////////////
	
	
	/**
	 * On slave node, pulls new cluster_sync rows from master node and applies them to the local domain_jahas table.
	 */
	private void syncBlocklist(){
		try(DbConnection dbLocal = dbManager.connectJahaslistBackup()){
			// The local copy of cluster_sync doubles as the high-water mark: only master rows with
			// a larger id are fetched, so local ids must stay equal to master ids.
			int maxId = dbLocal.queryInt("select max(id) from cluster_sync");				
			try (DbConnection dbMaster = dbManager.connectJahaslist()){
				// maxId is an int from the local query, so concatenating it into the SQL cannot
				// inject text.
				String sql = "select * from cluster_sync where id > " + maxId; // maxId can be zero
				try(DbResultSet rsSync = dbMaster.queryRowSet(sql)){
					int recCnt = 0;
					while (rsSync.next()) {
						int id = rsSync.getInt("id");
						String ctime = rsSync.getString("ctime"); 
						String domain = rsSync.getString("domain");
						int categoryId = rsSync.getInt("category_id");
						int action = rsSync.getInt("action"); // action, 1 : add / 2 : remove.
						log.debug("ClusterSync.syncBlocklist, id = {}, ctime = {}, domain = {}, categoryId = {}, action = {}.", 
								id, ctime, domain, categoryId, action);
						
						if (action == 1 ) {
							// Merge keyed on domain replaces any existing category for that domain
							// rather than adding a second row.
							dbLocal.update("merge into domain_jahas(domain, category) key(domain) values(?, ?)", new Object[]{domain, categoryId});
						}else if (action == 2 ) {
							dbLocal.update("delete from domain_jahas where domain = ? and category = ?", new Object[]{domain, categoryId + ""});
						}
						// Recording the row locally with the master's id advances the high-water
						// mark; if this insert fails the loop aborts and the same rows are fetched
						// again next cycle.
						dbLocal.update("insert into cluster_sync(id, ctime, domain, category_id, action) values(?, ?, ?, ?, ?)",
								new Object[]{id, ctime, domain, categoryId, action});
						
						recCnt += 1;
					}/// while /////////////////////
					log.info("ClusterSync.syncBlocklist, Done for {} domains.", recCnt);						
				}catch (Exception ex) {
					// Any failure ends this cycle only; the thread keeps running and retries on
					// the next pass.
					log.error("ClusterSync.syncBlocklist, RowSet, " + ex.toString());					
				}/// rsSync ///////////////////
			}catch ( Exception ex ) {
				log.error("ClusterSync.syncBlocklist, dbMaster, " + ex.toString());					
			}// dbMaster //////////////
		}catch ( Exception ex ) {
			log.error("ClusterSync.syncBlocklist, dbLocal, " + ex.toString());				
		}// dbLocal /////////////
	}//////////////////////
	

	/**
	 * Synchronization thread. Executed on slave nodes.
	 */
	@Override
	public void run() {				
		/* normal operarion */			
		CommonUtil.sleep(20000); // at least 20 seconds being idle.
		// Runs forever; errors inside syncBlocklist are logged there and never stop the loop.
		while (true) {
			/* synchronize blacklist table with master on each 2 minutes */
			syncBlocklist();						
			CommonUtil.sleep(120000); // sync every 2 minutes.
		}		
	}//////////////////

}
