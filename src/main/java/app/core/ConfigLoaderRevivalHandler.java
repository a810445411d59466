/*
 * Replaces a ConfigLoader thread that died from an uncaught exception: it logs the error and stack
 * trace, waits one minute, then starts a new ConfigLoader with a fresh handler of this kind, so
 * each replacement is revived in turn.
 */
package app.core;

import nxd.util.CommonUtil;

class ConfigLoaderRevivalHandler implements Thread.UncaughtExceptionHandler {
	final Main mainApp;

	ConfigLoaderRevivalHandler(Main mainApp) {
		this.mainApp = mainApp;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		mainApp.logger.error(t.getName() + " : " + e.toString());
		mainApp.logger.debug(CommonUtil.stackTrace(e));

		CommonUtil.sleep(1 * 60 * 1000);

		mainApp.logger.info("Starting a new ConfigLoader for replacing a dead one.");

		Thread th = new ConfigLoader(mainApp);
		th.setUncaughtExceptionHandler(new ConfigLoaderRevivalHandler(mainApp));
		th.start();
	}
}
