package nxd.worker;

import app.core.AppConfig;
import app.core.AppPaths;
import app.core.DbPool;
import app.core.LicenseManager;
import nxd.listener.NodeSettings;
import nxd.listener.UdpClient;
import nxd.param.ParamUtil;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**************************************
 * This class runs on slave node
 * Actually it checks master node.
 * It runs for slave node only.
 **************************************/
public class MasterCheckThread extends Thread {
	
	/* members */
	private static MasterCheckThread instance = null;
	private Logger log = null;	
	private AppConfig config = null;	
	private DbPool dbManager = null;
	
	/* variables */
	// public variables
	public boolean masterDown = false;
	public String masterInfo = "";
	
	
	/* singleton */
	private MasterCheckThread() {
		setName("MasterCheck");
		log = LoggerFactory.getLogger(this.getClass());
		config = AppConfig.getInstance();
		dbManager = DbPool.getInstance();			
	}//////////
	/**
	 * Lazy singleton without locking; two threads calling this first at once could each create an
	 * instance.
	 */
	public static MasterCheckThread getInstance() {
		if (instance == null) {
			instance = new MasterCheckThread();
		}
		return instance;
	}//////////////////
	
	
	/**
	 * Compares the serial received from master node with the local license and syncs it if different
	 * @param serial
	 */ 
	private void checkSerial(String serial) {
		log.debug("MasterCheck.checkSerial, starting.");		
		LicenseManager lm = LicenseManager.getInstance();
		// Matching the full license means no action is needed.
		if (serial.equals(lm.getFullLicense()) ){
			log.debug("MasterCheck.checkSerial, It's same.");		
		}else if (serial.contains("CLFREE")) {
			lm.loadSerial(serial);
			log.debug("MasterCheck.checkSerial, Free license synch, {}", serial);
			if (FileUtil.exists(AppPaths.licensePath)) {
				FileUtil.delete(AppPaths.licensePath);
			}
		}else {
			/* use serial from node settings */
			String serial1 = NodeSettings.getInstance().getSerial();
			// Otherwise the serial from node settings is written to the license file only if it
			// passes the format check.
			if (CommonUtil.isEmpty(serial1) || !LicenseManager.isSerialFormatValid(serial1)) {
				log.debug("MasterCheck.checkSerial, Not a valid license key.");
			}else {
				log.debug("MasterCheck.checkSerial, Save and reload.");		
				FileUtil.writeString(AppPaths.licensePath, serial1);
				lm.reload();
				log.debug("MasterCheck.checkSerial, License info = {}", lm.describeLicense());
			}
		}
	}///////////////////
	
	
	/**
	 * On slave node, processes the hello message from master node: syncs serial and blacklist type.
	 */
	private void sendHello(){
		String hmsg = NodeSettings.getInstance().getHelloMessage();
		if (CommonUtil.isEmpty(hmsg)) return;
		
		String[] tokens = hmsg.split("\\s+");
		// A hello with fewer than two tokens stops the whole process, not just this check.
		if (tokens.length < 2) {
			log.error("MCsH, wrong format!");
			System.exit(-1);
		}
		String serial = tokens[0];
		checkSerial(serial); // if new serial received, check what is difference
		// Second token is the master's blacklist type; when it differs it is persisted to the
		// config file and applied live, then the license reloaded.
		int blockType = CommonUtil.parseInt(tokens[1]);
		// check blocking type is same as master node
		if (blockType != config.blacklistType) {
			log.error("MasterCheck.sendHello, Blacklist type is different from master node!");			
			log.info("MasterCheck.sendHello, Synching blacklist type from master node!");
			FileUtil.setProperty(AppPaths.cfgPropertiesPath, "blacklist_type", blockType + "");
			config.setBlacklistType(blockType); // now type is synched
			
			// reload license
			LicenseManager.getInstance().reload();			
		}
		
	}////////////////////////
	
	
	
	
	/**
	 * 
	 * @param down whether the master node is down
	 */		
	public void setMasterDown(boolean down) {
		// Only a real state change proceeds; repeated calls with the same value return without
		// touching anything.
		if (!masterDown && down) {
			log.warn("MasterCheck.setMasterDown, Master node down!");
		}else if (masterDown && !down) {
			log.info("MasterCheck.setMasterDown, Master node connection restored!");
		}else {
			return;
		}
	
		// set states
		masterDown = down; // is master down?
		NodeSettings.getInstance().masterDown = down;
		UdpClient.getInstance().masterDown = down;
		
		if(masterDown) {
			// Going down resets node settings; coming back clears masterInfo so the next outage
			// records a fresh time.
			NodeSettings.getInstance().reset();
		}else {
			masterInfo = ""; // reset master info.
		}		
	}/////////////////////////
	


	/**
	 * connect master nodes UDP socket.
	 */
	private void pingUdp() {
		log.debug("MasterCheck.pingUdp, Trying to connect master node by UDP/{}.", config.nodePort);				
		if (!UdpClient.getInstance().ping()) {
			log.error("MasterCheck.pingUdp, Couldn't connect master node by UDP/{}!", config.nodePort);
		}
	}////////////////////
	


	
	/**
	 * check if master node is up and running by on each 5 seconds.
	 * It changes state of master 
	 * 
	 */
	@Override
	public void run() {
		int lastDst = 0;
		while (true){			
			/* check if master up and running */			
			CommonUtil.sleep(5000); // for every 5 seconds
			DbConnection dbc = dbManager.getConnection();
			// The master counts as down only when both the DB connection fails and node settings
			// report no connection.
			if (dbc.isFailed() && !NodeSettings.getInstance().isConnected()) {
				// masterInfo keeps the time of the first failed check in an outage, not the latest
				// one.
				if (CommonUtil.isEmpty(masterInfo)) {				
					masterInfo = DateUtil.formatNow(ParamUtil.getTimeFormat(false));					
				}					
				setMasterDown(true);
			}else{
				setMasterDown(false);
			}
			dbc.close();
			

			/* run the rest once per minute */
			int dst = CommonUtil.parseInt(DateUtil.formatNow("mm"));
			// The minute field changes once a minute, so hello and UDP ping run about every 60
			// seconds; a restart on the same minute value as 0 delays the first run.
			if (dst == lastDst) continue;
			lastDst = dst;

			/* process hello from master node */
			sendHello();
			
			/* trying UDP listener interval */
			pingUdp();
		}//////////////////////
	}////////////////////
	
}
