/*
 * Caches loaded values in memory, each stamped with its load time and served only while younger
 * than the age limit the caller passes. Each public loader asks getCached with its own key, and on
 * a miss rebuilds the value and stores it through storeCache, overwriting the stale entry. Both
 * helpers synchronize on the instance, which guards the shared map.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nxd.data.ConfigData;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.FileUtil;
import app.core.AppPaths;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnivCache {

	private static UnivCache instance = null;
	protected Logger logger = null;
	private Map<String, UnivData> cache = null;
	
	private final String configKey = "x873-ee99-3782-z3478";
	private final String guiLangKey = "x873-ee99-3782-z2639";
	
	private final int maxCacheSize = 10000;
	
	public UnivCache() {
		Properties p = FileUtil.loadProperties(AppPaths.log4jConfigPath);
		// The rolling file path is overridden before log4j is configured, so log output goes to
		// the AppPaths log path.
		p.setProperty("log4j.appender.rollingfile.File", AppPaths.nxcloudLogPath);
	    PropertyConfigurator.configure(p);
		logger = LoggerFactory.getLogger(getClass());
		cache = new HashMap<String, UnivData>();
	}
	
	public static UnivCache getInstance() {
		if (instance == null)
			instance = new UnivCache();
		return instance;
	}
	
	private synchronized void storeCache(String key, Object data) {
		// The check runs before the put, so the map can hold 10001 entries, and the next store
		// then empties it completely.
		if (cache.size() > maxCacheSize)
			cache.clear();
		UnivData cd = new UnivData(key, data);
		cache.put(key, cd);
	}

	private synchronized Object getCached(String key, int maxAge) {
		UnivData cd = cache.get(key);
		// Example: an entry stored at 100 with maxAge 5 is returned at 105 and missed at 106. A
		// stored null also counts as a miss, so a null result is reloaded on every call.
		if (cd != null && DateUtil.getTimestamp() - cd.timestamp <= maxAge)
			return cd.data;
		return null;
	}

	public ConfigData selectConfigLocal() {
		int maxAge = 5; // 5 seconds
		Object data = getCached(configKey, maxAge);
		if (data != null)
			return (ConfigData) data;
		ConfigData bd = new ConfigDao().selectOneLocal();
		storeCache(configKey, bd);
		logger.debug("UnivCache.selectConfigLocal, New config data has been loaded.");
		return bd;
	}

	@SuppressWarnings("unchecked")
	public List<String[]> getGuiLangList(){
		int maxAge = 86400; // 86400 = 24 hours
		Object data = getCached(guiLangKey, maxAge);
		if (data != null)
			return (List<String[]>)data;
		
		List<String[]> rl = new ArrayList<String[]>();
		
		Map<String, String> codeNameMap = new HashMap<String, String>();
		String[] codeName = FileUtil.readLines(AppPaths.langCodePath, "UTF-8");
		for (String cn : codeName) {
			// A line "en -> English" becomes key "EN" with name "English"; lines without "->" are
			// skipped.
			String[] a = cn.split("->");
			if (a.length < 2)
				continue;
			CommonUtil.trimAll(a);
			codeNameMap.put(a[0].toUpperCase(), a[1]);
		}
		
		String[] files = FileUtil.listNames(AppPaths.langPath);
		for (String f : files) {
			if (!FileUtil.isDirectory(AppPaths.langPath + "/" + f))
				continue;
			f = f.toUpperCase();
			String name = codeNameMap.get(f);
			if (!CommonUtil.isNotEmpty(name))
				continue;
			rl.add(new String[] { f, name });
		}
		
		Collections.sort(rl, (f, s) -> (f[0].compareTo(s[0])));
		
		// The same list object is cached and returned, so changes a caller makes to it show up in
		// later hits.
		storeCache(guiLangKey, rl);
		logger.debug("UnivCache.getGuiLangList, New GUI language list has been loaded.");
		return rl;
	}
	
}
