/*
 * Gives static access to application-wide facts: the fixed product name and version, paths, text
 * read from files, the demo flag and the cluster mode. The cluster mode is read once from
 * ClusterDao when the class loads and is not refreshed afterward.
 */
package nxd.dao;

import app.core.AppConfig;
import nxd.util.CommonUtil;
import nxd.util.FileUtil;
import app.core.AppPaths;

public class GlobalDao {
	
	private static int clusterMode = 0;
	
	static {
		clusterMode = new ClusterDao().selectOne().clusterMode;
	}
	
	public static int getClusterMode() {
		return clusterMode;
	}
	
	public static boolean isMasterNode() {
		// Only mode 1 counts as the master node.
		return clusterMode == 1;
	}
	
	public static String getNxName() {
		return "NxCloud";
	}
	
	public static String getNxVersion() {
		return "4.7.1.6";
	}
	
	public static String getNxCompany() {
		return "ExampleVendor";
	}
	
	public static String getNxHomepage() {
		return "http://www.examplevendor.example";
	}
	
	public static String getNxEmail() {
		return "support@examplevendor.example";
	}
	
	public static String getWwwTmpPath() {
		return AppPaths.wwwTmpPath;
	}
	
	public static String getNewVersion() {
		return FileUtil.readText(AppPaths.verChkPath, 
				"UTF-8");
	}
	
	public static String getNewMessage() {
		return FileUtil.readText(AppPaths.msgChkPath, 
				"UTF-8");
	}
	
	public static boolean getDemoFlag() {
		return AppConfig.getInstance().demoFlag;
	}
	
	public static boolean hasNewVersion() {
		String current = getNxVersion().trim(); 
		String onlineVer = getNewVersion().trim();
		if (CommonUtil.isEmpty(onlineVer)
				|| (onlineVer.length() > 10)) {
			return false;
		}
		return current.compareTo(onlineVer) < 0;
	}
}
