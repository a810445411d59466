package nxd.worker;

import app.core.AppConfig;
import nxd.util.CommonUtil;
import nxd.util.DomainValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Second opinion on master health by probing TCP/80 with a 2 second timeout every 5 seconds.
 */
public class DoubleCheckThread extends Thread {
	
	/* members */
	private Logger log = null;	
	private AppConfig config = null;	
	private MasterCheckThread masterCheck = null;
		

	
	public DoubleCheckThread() {		
		setName("DoubleCheck");
		log = LoggerFactory.getLogger(this.getClass());
		config = AppConfig.getInstance();
		masterCheck = MasterCheckThread.getInstance();
	}///////////////
	

	/**
	 * This thread test if tcp/80 port up on master node.
	 * On every third failed test in a row, master node is marked as down.
	 * It runs on every 5 seconds. 
	 */
	@Override
	public void run() {
		
		int portFailCnt = 0;
		
		while (true) {
			CommonUtil.sleep(5000);
			/* test if master node up and running */
			if (!DomainValidator.isPortOpen(config.masterIp, 80, 2000)){
				portFailCnt += 1;
				// Fires on the 3rd, 6th, 9th... consecutive failure, so a long outage re-asserts
				// the down state every 15 seconds.
				if (portFailCnt % 3 == 0 ) {
					log.info("DoubleCheck.run, Master node down detected by TCP/80 test, connErrCnt = {}.", portFailCnt);
					masterCheck.setMasterDown(true);
				}
			}else {
				// Any successful probe restarts the count; this thread never marks the master up
				// again.
				portFailCnt = 0;
			}				
		}// infinite loop//////////////////
	}///////////////////
	
}
