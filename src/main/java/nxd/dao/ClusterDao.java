/*
 * Keeps the cluster role and peer addresses in the properties file at AppPaths.cfgPropertiesPath,
 * while the monitored nodes live in the cluster_monitor table of the config database. selectOne
 * and update read and write the keys cluster_mode, master_ip and slave_ip. isMaster and isSlave
 * reread cluster_mode on every call and keep no cached state, so they see a value written by
 * update at once. Each database method takes its own connection from DaoUtil.getDbConfig and
 * closes it before returning, and selectCount and selectList just delegate to the node methods.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.AppPaths;
import nxd.data.ClusterData;
import nxd.data.NodeData;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.FileUtil;

public class ClusterDao extends FirstDao {

	public ClusterData selectOne() {
		ClusterData data = new ClusterData();
		
		// The file is read once into a map, so the three fields below come from the same read.
		Map<String, String> cm = FileUtil.readMap(AppPaths.cfgPropertiesPath);
		
		data.clusterMode = CommonUtil.parseInt(cm.get("cluster_mode"));
		data.masterIp = CommonUtil.toStr(cm.get("master_ip"));
		data.slaveIp = CommonUtil.toStr(cm.get("slave_ip"));
		
		return data;
	}
	
	public boolean update(ClusterData data) {
		// sanitize runs before any write, so the stored values are the cleaned ones; each
		// writeValue call rewrites a single key in the file.
		data.sanitize();
		
		FileUtil.writeValue(AppPaths.cfgPropertiesPath, "cluster_mode", data.clusterMode+"");
		FileUtil.writeValue(AppPaths.cfgPropertiesPath, "master_ip", data.masterIp);
		FileUtil.writeValue(AppPaths.cfgPropertiesPath, "slave_ip", data.slaveIp);
		
		return true;
	}

	
	public boolean isSlave() {
		// SLAVE 모드인지 판단
		int cluster = CommonUtil.parseInt(
				FileUtil.readValue(AppPaths.cfgPropertiesPath, "cluster_mode")
		);
		
		// A cluster_mode of 2 counts as slave; any other value, including whatever parseInt yields
		// for a missing key, counts as not slave.
		return cluster == 2 ? true : false;
	}
	
	public boolean isMaster() {
		// MASTER 모드 판단
		int cluster = CommonUtil.parseInt(
				FileUtil.readValue(AppPaths.cfgPropertiesPath, "cluster_mode")
		);
		
		// A cluster_mode of 1 counts as master, so a node is at most one of master or slave, and a
		// value such as 0 is neither.
		return cluster == 1 ? true : false;
	}
	
	public boolean delete(int id) {
		
		String sql = "delete from cluster_monitor where id = ?";
		// executeAndClose binds id to the placeholder and closes the connection itself; a false
		// result is logged and returned to the caller.
		if (!DaoUtil.getDbConfig().executeAndClose(sql, new Object[] { id })) {
			AppLogger.error("DB error!");
			return false;
		}
		
		return true;
	}
	
	public int selectNodeCount() {
		DbConnection db = DaoUtil.getDbConfig();
		
		String sql = "select count(*) from cluster_monitor";
		int count = db.queryInt(sql);
		
		db.close();
		
		return count;
	}
	
	public int selectCount() { return selectNodeCount(); }
	
	public List<NodeData> selectNodeList() {
		
		List<NodeData> nodeList = new ArrayList<>();
		
		DbConnection db = DaoUtil.getDbConfig();
		
		// Ordering by node_ip keeps the list in the same order across calls; an empty table gives
		// an empty list.
		String sql = "select * from cluster_monitor order by node_ip";
		DbResultSet rs = db.queryList(sql);
		
		while( rs.next() ) {
			NodeData nd = new NodeData();
			
			nd.id = rs.getInt("id");
			nd.nodeIp = rs.getString("node_ip");
			nd.atime = rs.getString("atime");
			nd.reqCnt = rs.getInt("req_cnt");
			nd.blockCnt = rs.getInt("block_cnt");
			nd.userCnt = rs.getInt("user_cnt");
			nd.cltIpCnt = rs.getInt("clt_ip_cnt");
			
			nodeList.add(nd);
		}
		
		// The result set is closed before the connection it came from.
		rs.close();
		db.close();
		
		return nodeList;
	}
	
	public List<NodeData> selectList() { return selectNodeList(); }

}
