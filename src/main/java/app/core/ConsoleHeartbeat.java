/*
 * Prints one dot to standard output about once a second, in an endless loop.
 */
package app.core;

import nxd.util.CommonUtil;

class ConsoleHeartbeat extends Thread {

	final Main app;

	ConsoleHeartbeat(Main app) {
		this.app = app;
	}

	@Override
	public void run() {
		while (true) {
			CommonUtil.sleep(1 * 1000);
			System.out.print(".");
		}
	}

}
