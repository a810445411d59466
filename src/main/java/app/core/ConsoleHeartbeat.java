package app.core;

import nxd.util.CommonUtil;

class ConsoleHeartbeat extends Thread {

	final Main cA;

	ConsoleHeartbeat(Main cA) {
		this.cA = cA;
	}

	@Override
	public void run() {
		while (true) {
			CommonUtil.sleep(1 * 1000);
			System.out.print(".");
		}
	}

}
