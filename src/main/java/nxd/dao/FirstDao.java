/*
 * Base class for the DAOs. Each time a DAO is constructed, it reloads the log4j properties from
 * the configured path, points the rollingfile appender at the application log path, and creates a
 * logger named for the concrete subclass. It also gives each DAO the shared SearchCache, a fresh
 * SearchOption, and paging defaults of 25 rows on page 1, which subclasses read when they build
 * queries.
 */
package nxd.dao;

import java.util.Properties;

import nxd.util.FileUtil;
import nxd.listener.SearchCache;
import app.core.AppPaths;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FirstDao {
	protected SearchCache cacheManager = null;
	protected Logger logger = null;
	/** The same logger under the name the DAOs log with. */
	protected Logger AppLogger = null;
	/** CommandSender's notices, under the name some DAOs call them by. */
	protected CommandSender commandSender = new CommandSender();
	
	public int limit = 25;
	public int page = 1;
	public SearchOption searchOption = null;

	public FirstDao() {
        Properties logProperties = FileUtil.loadProperties(AppPaths.log4jConfigPath);
        logProperties.setProperty("log4j.appender.rollingfile.File", AppPaths.nxcloudLogPath);
        PropertyConfigurator.configure(logProperties);
		logger = LoggerFactory.getLogger(this.getClass());
		AppLogger = logger;
		cacheManager = SearchCache.getInstance();
		searchOption = new SearchOption();
	}
	
	public void logDebug(String msg, Object... params) {
		logger.debug(msg, params);
	}
	
	public void logInfo(String msg, Object... params) {
		logger.info(msg, params);
	}
	
	public void logWarn(String msg, Object... params) {
		logger.warn(msg, params);
	}
	
	public void logError(String msg, Object... params) {
		logger.error(msg, params);
	}
}
