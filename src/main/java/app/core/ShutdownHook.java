/*
 * On run, closes all pooled database connections, logging rather than rethrowing any failure, then
 * logs the shutdown time.
 */
package app.core;

import nxd.util.DateUtil;

class ShutdownHook extends Thread {

	final Main app;

	ShutdownHook(Main app) {
		this.app = app;
	}

	@Override
	public void run() {
		app.log.info("ShutdownHook.run, Closing DB connections.");
		try {
			DbPool.getInstance().closeAll();
		} catch (Exception e) {
			app.log.error("ShutdownHook.run, " + e.toString());
		}

		app.log.info("ShutdownHook.run, Shutting down on {}.", DateUtil.format("yyyy-MM-dd HH:mm:ss"));
	}

}
