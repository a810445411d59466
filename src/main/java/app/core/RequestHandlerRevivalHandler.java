/*
 * Replaces a request handler thread that died from an uncaught exception, with no delay: it builds
 * a new RequestHandler on the app's shared resolver and queue, numbered by incrementing
 * handlerCount. It gives the new thread its own handler of this kind, starts it and adds it to the
 * app's handlers list.
 */
package app.core;

import nxd.lookup.RequestHandler;
import nxd.util.CommonUtil;

class RequestHandlerRevivalHandler implements Thread.UncaughtExceptionHandler {
	final Main mainApp;

	RequestHandlerRevivalHandler(Main mainApp) {
		this.mainApp = mainApp;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		mainApp.logger.error("MHRuE, {}, {}", t.getName(), e.toString());
		mainApp.logger.debug(CommonUtil.stackTrace(e));
		mainApp.logger.info("MHRuE, Starting a new request handler for replacing a dead one.");

		RequestHandler handlerThread = new RequestHandler(++mainApp.handlerCount, mainApp.resolver, mainApp.requestQueue);
		handlerThread.setUncaughtExceptionHandler(new RequestHandlerRevivalHandler(mainApp));
		handlerThread.start();

		mainApp.handlers.add(handlerThread);
	}
}
