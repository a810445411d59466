/*
 * Boots the server entirely from the constructor. It sets up logging, loads the config singleton
 * and, on a slave node, connects to the master, adopts its blacklist type and starts the cluster
 * threads. verifyStartupEnvironment then checks ports, folders, database schemas and the schema
 * version, and seeds default rows before any other service starts. Background services are chosen
 * by blacklist type and node role; one QueryQueue is then shared by the connection cache, the
 * request handler threads and the UDP and TLS servers. reload rebuilds the handler threads, and
 * embedded Tomcat, when enabled, starts last and blocks the constructor in await.
 */
package app.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import fenvira.alert.EmailSender;
import fenvira.alert.EmailTemplate;
import nxd.cache.ConnectionCache;
import nxd.cache.DynDomainMapper;
import nxd.cache.LocalNetworks;
import nxd.cache.LocalResolvers;
import nxd.cache.ResolverFactory;
import nxd.classifier.DomainListManager;
import nxd.worker.ClusterSyncThread;
import nxd.worker.DoubleCheckThread;
import nxd.worker.MasterCheckThread;
import nxd.dictionary.JahasDic;
import nxd.dictionary.DomainChecker;
import nxd.dictionary.KomodiaDic;
import nxd.dictionary.NetSweeperCategoryLookup;
import nxd.dictionary.SignalFlusher;
import nxd.dictionary.UserDictionary;
import nxd.dictionary.WellKnownDomains;
import nxd.dictionary.ZveloDic;
import nxd.listener.LocalListener;
import nxd.listener.NodeListener;
import nxd.listener.NodeSettings;
import nxd.listener.TlsServer;
import nxd.listener.UdpListener;
import nxd.listener.UdpServer;
import nxd.lookup.QueryQueue;
import nxd.lookup.RequestHandler;
import nxd.report.RecatMan;
import nxd.report.ReportMan;
import nxd.stats.StatsContext;
import nxd.misc.JahaslistUpdater;
import nxd.task.CleanupWorker;
import nxd.io.CsvUtil;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DomainValidator;
import nxd.util.FileUtil;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.PropertyConfigurator;
import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Resolver;

/**
 * The constructor does all the startup work. This instance is handed to the shutdown hook,
 * ConfigLoader, MaintenanceThread and both revival handlers, so they act on the same fields set up
 * here.
 */
public class Main {
    /**
     * Stays null until log4j has been configured in the constructor; after that logger and log
     * refer to the same Logger.
     */
    Logger logger = null;
    Logger log = null;

    /**
     * Created with capacity config.rqSize only after every other service has started. The handlers
     * take from it, and UdpServer, TlsServer and ConnectionCache are all given this same instance.
     */
    QueryQueue        requestQueue  = null;
    /**
     * Created lazily on the first startHandlers call. reload shuts down every handler in it,
     * clears it and refills it with a new batch.
     */
    List<RequestHandler>   handlers     = null;
    /**
     * Only ever increases, so handler ids are never reused: with rhNum = 4 the first batch gets
     * ids 1 to 4, and the batch built after one reload gets 5 to 8.
     */
    int               handlerCount = 0;
    AppConfig          config        = null;
    private ConfigLoader      configLoader  = null;
    private StatsContext          logWriter     = null;
    /**
     * One resolver from ResolverFactory is shared by every handler in a batch, and a new one
     * replaces it on each startHandlers call.
     */
    Resolver           resolver= null;
    /**
     * Holds the start_time value read from the config table just before it is overwritten with the
     * current time. It stays 0 on slave nodes and when that query throws.
     */
    private int                    startTime		 = 0;

	public Main() {
		// Registered before anything else. The many System.exit calls during startup still run
		// shutdown hooks, so the hook is in place for them too.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        AppPaths.ensureDefaultConfigs();
        // Default config files are ensured first so this load finds a file. The rolling-file
        // appender path is then forced to AppPaths.nxcloudLogPath whatever the file says.
        Properties props = FileUtil.loadProperties(AppPaths.log4jConfigPath);
        props.setProperty("log4j.appender.rollingfile.File", AppPaths.nxcloudLogPath);
        PropertyConfigurator.configure(props);
        logger = LoggerFactory.getLogger(this.getClass());
        log = logger;
        System.out.println("*********************************************************************");
        System.out.println("NxCloud v4.7.1.6");
        System.out.println("  Company : ExampleCorp");
        System.out.println("  Homepage : http://www.vendor.example");
        System.out.println("  Email : support@vendor.example");
        System.out.println("*********************************************************************");
        logger.info("Starting NxCloud v4.7.1.6");
        File sfile = new File(AppPaths.stopFilePath);
        // Any stop file present at startup is deleted before services start, so a file already
        // there does not count for this run.
        if(sfile.exists()) {
            logger.info("MM, Stop file found at startup. We delete the file.");
            sfile.delete();
        }
        // Everything below reads from this singleton. On a slave, the blacklist type may be
        // replaced with the master's before any blacklistType check runs.
        config =  AppConfig.getInstance();
        //---------------------------------------------------
        // Apply the user agent setting if given
        if(CommonUtil.isNotEmpty(config.userAgent)) {
            DomainValidator.applyUserAgent(config.userAgent);
        }

        //---------------------------------------------------
        // Node specific tasks
        //--------------------------------------------------
        if(config.masterFlag) {
            logger.info("MM, It's running as a master node.");
        } else if(config.slaveFlag) {
            logger.info("MM, It's running as a slave node.");
        } else {
            logger.info("MM, It's running stand alone.");
        }
        //---------------------------------------------------
        // check master
        if(config.slaveFlag == true) {
            NodeSettings ns = NodeSettings.getInstance();
            // A failed master connection is only logged; startup carries on and still reads the
            // master blacklist type below.
            if(ns.connectMaster() == false) {
                logger.error("MM, Can't connect master node!");
            }
            int blackListType = CommonUtil.parseInt(ns.getMasterBlacklistType());
            // The master's type is adopted only if it parses to a positive value that differs from
            // the local one. For example, master 5 and local 3 set the type to 5, so JahasDic
            // starts instead of ZveloDic.
            if(blackListType > 0 && config.blacklistType != blackListType) {
                config.setBlacklistType(blackListType);
                logger.info("MM, Blacklist type set to be the same as master-node. blacklist_type = {}", config.blacklistType);
            }
        //---------------------------------------------------
        // Start MasterChecker 
            MasterCheckThread.getInstance().start();
            logger.info("MM, MasterCheck started.");
        //---------------------------------------------------
        // Start DoubleChecker 
            if(config.clusterDoubleCheck) {
                new DoubleCheckThread().start();
                logger.info("MM, DoubleCheck started.");
            }
        //---------------------------------------------------
        // Start ClusterSessionDic 
            SignalFlusher csd = SignalFlusher.getInstance();
            csd.start();
            logger.info("MM, ClusterSessionDic started.");
        //---------------------------------------------------
        }

        //---------------------------------------------------
        // Verify startup environment 
        verifyStartupEnvironment();
        //---------------------------------------------------
        // Start ConfigLoader 
        configLoader = new ConfigLoader(this);
        // The handler is attached before start so that it covers an exception thrown at any point
        // in the thread's run.
        configLoader.setUncaughtExceptionHandler(new ConfigLoaderRevivalHandler(this));
        configLoader.start();
        logger.info("MM, ConfigLoader started.");
        //---------------------------------------------------
        // Start LicenseChecker 
        LicenseManager lm = LicenseManager.getInstance();
        logger.info("MM, License serial = {}", lm.getFullLicense());
        new LicenseChecker().start();
        logger.info("MM, LicenseChecker started.");
        //---------------------------------------------------
        // Start ZveloDic
        if(config.blacklistType == 3) {
            ZveloDic zd = ZveloDic.getInstance();
            zd.initResolver();
            zd.start();
            logger.info("MM, ZveloDic started.");
        }
        //---------------------------------------------------
        // Start KomodiaDic 
        if(config.blacklistType == 4) {
            KomodiaDic kd = KomodiaDic.getInstance();
            kd.start();
            logger.info("MM, KomodiaDic started.");
        }
        //---------------------------------------------------
        // Start NetSweeperDic 
        if(config.blacklistType == 6) {
            NetSweeperCategoryLookup sd = NetSweeperCategoryLookup.getInstance();
            sd.start();
            logger.info("MM, NetSweeperDic started.");
        }

        //---------------------------------------------------
        // Run the built-in list updater on slave nodes
        if(config.slaveFlag) {
            // Runs synchronously on slaves, so it finishes before JahasDic is started for type 5.
            JahaslistUpdater jl = new JahaslistUpdater();
            jl.update();
        }
        //---------------------------------------------------
        // Start the built-in category dictionary 
        if(config.blacklistType == 5) {
            JahasDic jd = JahasDic.getInstance();
            jd.start();
            logger.info("MM, JahasDic started.");
            // classifier
            DomainListManager.getInstance();
            logger.info("MM, NxClassifier started.");
        }
        //---------------------------------------------------
        // Start BlockDomainResolver 
        LocalNetworks bdResolver = LocalNetworks.getInstance();
        bdResolver.start();
        logger.info("MM, BlockDomainResolver started.");
        //---------------------------------------------------
        // Invoke WellKnownDomains 
        WellKnownDomains dic = WellKnownDomains.getInstance();
        logger.debug("MM, wkDic.size() == " + dic.size());
        //---------------------------------------------------
        // Initialize UserDictionary
        UserDictionary.getInstance();
        //---------------------------------------------------
        // Start SignalHandler 
        logWriter = StatsContext.getInstance();
        logWriter.start();
        logger.info("MM, LogWriter started.");
        //---------------------------------------------------
        // Start AlertMan 
        new EmailTemplate().start();
        logger.info("MM, AlertMan started.");
        //---------------------------------------------------
        // Start PostBox 
        EmailSender pb = EmailSender.getInstance();
        pb.start();
        logger.info("MM, PostBox started.");
        //---------------------------------------------------
        // Start LocalListener 
        LocalListener ll = new LocalListener();
        ll.start();
        logger.info("MM, LocalListener started.");
        //---------------------------------------------------
        // Start HandyMan 
        MaintenanceThread mt = new MaintenanceThread(this);
        mt.start();
        logger.info("MM, HandyMan started.");
        //---------------------------------------------------
        // Start ReportMan 
        ReportMan rm = new ReportMan();
        rm.start();
        logger.info("MM, ReportMan started.");
        //---------------------------------------------------
        // Start NodeListener 
        if(config.masterFlag) {
            NodeListener nl = NodeListener.getInstance();
            nl.start();
            logger.info("MM, NodeListener started.");
        }
        // Start UdpListener 
        if(config.masterFlag) {
            UdpListener ul = UdpListener.getInstance();
            ul.start();
            logger.info("MM, UdpListener started.");
        }

        //---------------------------------------------------
        // Initialize LocalResolver 
        LocalResolvers lr = LocalResolvers.getInstance();
        logger.info("MM, LocalResolver initialized.");
        //-----------------------------------------------------
        // Start the dynamic domain mapper 
        if(!config.slaveFlag) {
            DynDomainMapper ddr = DynDomainMapper.getInstance( );
            ddr.start();
            logger.info("MM, DynDomainMapper started.");
        }

        //---------------------------------------------------
        // Start RecatMan 
        if(!config.slaveFlag) {
            new RecatMan().start();
            logger.info("MM, RecatMan started.");
        }


        //---------------------------------------------------
        // Create QueryQueue 
        requestQueue = new QueryQueue(config.rqSize);
        //---------------------------------------------------
        // Start ConnectionCache 
        ConnectionCache cc = ConnectionCache.getInstance();
        // The queue is set before start so that the cache thread never runs without one.
        cc.setQueue(requestQueue);
        cc.start();
        //---------------------------------------------------
        // Start RequestHandlers 
        startHandlers();
        logger.info("MM, RequestHandler started.");
        //---------------------------------------------------
        // Start UDP Server 
        UdpServer us = new UdpServer(requestQueue);
        us.start();
        logger.info("MM, UdpServer started.");
        //---------------------------------------------------
        // Start TLS Server
        if(config.enableTls) {
            // The JSSE keystore system properties are set before TlsServer is built. If reading
            // them throws, the error is only logged and the TLS server still starts.
            try {
                System.setProperty("javax.net.ssl.keyStore", config.getKeystorePath());
                System.setProperty("javax.net.ssl.keyStorePassword", config.getKeystorePassword());
            } catch(Exception e) {
                logger.error("MM, {}.", e);
            }

            TlsServer ts = new TlsServer(requestQueue);
            ts.start();
            logger.info("MM, TlsServer started.");
        }
        //---------------------------------------------------
        // Start Database 
        startTcpDatabase();
        logger.info("MM, Starting TCP DB.");
        //---------------------------------------------------
        // Start ClusterSync 
        if(config.slaveFlag == true) {
            // On slaves, cluster sync starts only after the local H2 TCP server above has been
            // started.
            ClusterSyncThread cst = new ClusterSyncThread();
            cst.start();
            logger.info("MM, ClusterSync started.");
        }
        //-----------------------------------------------------
        // Update start time 
        if(!config.slaveFlag) {
            // Reads the previous start time and then stamps the current one. Any exception is
            // ignored, which leaves startTime at 0.
            try(DbConnection conn = DbPool.getInstance().connectConfig()) {
                startTime = conn.queryInt("select start_time from config");
                conn.execute("update config set start_time = "+DateUtil.currentTime());
            } catch(Exception e) {} 
        }
        // Must stay last: startTomcat blocks in await until the server stops, so code placed after
        // it would not run while Tomcat is up.
        if(config.startTomcat) {
            logger.info("MM, Starting Tomcat.");
            startTomcat();
        }
        //---------------------------------------------------
	} // constructor

    /**
     * Starts config.rhNum handler threads that share one new resolver and the request queue. If
     * rhNum is 0 or less, none start. If no resolver can be created, the process exits before any
     * handler starts.
     */
    private void startHandlers() {
        if(handlers == null) {
            handlers = new ArrayList<RequestHandler>();
        }
        logger.debug("Main.startHandler, We create resolvers here.");
        resolver = ResolverFactory.getInstance().createResolver();
        if(resolver == null) {
            logger.error("MsH, rhResolver == null!");
            System.exit(-1);
        }
        for(int i=0; i<config.rhNum; i++) {
            RequestHandler rh = new RequestHandler(++handlerCount, resolver, requestQueue);
            // Each handler gets its own revival handler, attached before start, bound to this
            // Main.
            rh.setUncaughtExceptionHandler(new RequestHandlerRevivalHandler(this));
            rh.start();
            handlers.add(rh);
        }
    } // startHandler


    /**
     * Does nothing when no handlers have been started. Otherwise it stops every handler, starts a
     * fresh batch with a new resolver, reinitialises the DomainChecker resolver, the ZveloDic
     * resolver (type 3) and the DomainListManager (type 5), and resets the dynamic domain mapper.
     */
    public void reload() {
        if(handlers == null || handlers.isEmpty()) {
            return;
        }
        for(RequestHandler rh : handlers) {
            rh.shutdown();
        }
        // The list is cleared before startHandlers, so only the new batch is left in it.
        handlers.clear();
        startHandlers();
        DomainChecker dc = DomainChecker.getInstance();
        dc.initResolver();
        if(config.blacklistType == 3) {
            ZveloDic zd = ZveloDic.getInstance();
            zd.initResolver();
        }
        if(config.blacklistType == 5) {
            DomainListManager dlm = DomainListManager.getInstance();
            dlm.reload();
        }
        DynDomainMapper ddr = DynDomainMapper.getInstance();
        ddr.reset();
    } // reload


    /**
     * Deletes the compiled index and admin JSP files under the Tomcat work folder so that Tomcat
     * compiles those pages again on the next start. The match relies on listFiles returning paths
     * that contain forward slashes.
     */
    private void resetJspCache() {
        String [] files = FileUtil.listFiles(AppPaths.tmpPath+"/work");
        for(String file : files) {
            if(file.contains("/index_jsp.")) {
                if(FileUtil.deleteFile(file)) {
                    logger.debug("Main.resetJspCache, {} has been deleted.", file);
                }
            }
            if(file.contains("/admin_jsp.")) {
                if(FileUtil.deleteFile(file)) {
                    logger.debug("Main.resetJspCache, {} has been deleted.", file);
                }
            }
        }
    } // resetJspCache


    /**
     * Called only from the constructor, after every other service has started. The base directory
     * is tmpPath, which places Tomcat's work folder where resetJspCache looks. The web app is
     * served at the root context from the www path.
     */
    private void startTomcat() {
        resetJspCache();

        String tmpPath = AppPaths.tmpPath;
        String webPath = config.getWwwPath();
        String keystorePath = config.getKeystorePath();
        String keystorePass = config.getKeystorePassword();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(tmpPath);
        tomcat.addWebapp(null, "", webPath);
        tomcat.setPort(config.httpPort);


        // The default connector serves plain HTTP on httpPort. The HTTPS connector below is added
        // next to it on httpsPort.
        Connector hconn = tomcat.getConnector();
        hconn.setURIEncoding("utf-8");
        hconn.setAttribute("tcpNoDelay", true);
        if(!config.listenIp.equals("0.0.0.0")) { // 0.0.0.0 means listening to all.
            hconn.setAttribute("address", config.listenIp);
        }


        Connector sconn = new Connector();
        sconn.setPort(config.httpsPort);
        sconn.setSecure(true);
        sconn.setScheme("https");
        sconn.setAttribute("keystoreFile", keystorePath);
        sconn.setAttribute("keystorePass", keystorePass);
        sconn.setAttribute("clientAuth", "false");
        // The HTTPS connector allows only TLS 1.2 and 1.3, with the configured cipher list and the
        // server's cipher order. It uses the same keystore that the TLS DNS server uses.
        sconn.setAttribute("sslEnabledProtocols", "TLSv1.2+TLSv1.3");
        sconn.setAttribute("useServerCipherSuitesOrder", true);
        sconn.setAttribute("SSLEnabled", true);
        sconn.setURIEncoding("utf-8");
        sconn.setAttribute("ciphers", config.getHttpsCiphers());
        sconn.setAttribute("tcpNoDelay", true);
        if(!config.listenIp.equals("0.0.0.0")) { // 0.0.0.0 means listening to all.
            sconn.setAttribute("address", config.listenIp);
        }
        tomcat.getService().addConnector(sconn);

        try {
            tomcat.start();
            // Blocks the calling thread until the Tomcat server shuts down. If startup throws, the
            // process exits.
            tomcat.getServer().await();
        } catch(Exception e) {
            logger.error("MsT, " + e.toString());
            System.exit(-1);
        }

    } // startTomcat

    /**
     * Starts an H2 TCP server over AppPaths.dbPath on h2dbPort. Only the master passes
     * -tcpAllowOthers; without it, H2 accepts connections from the local host only. A failure is
     * printed and startup continues, and the Server reference is not kept.
     */
    private void startTcpDatabase() {
        Server server = null;

        try {
            if(config.masterFlag) {
                server = Server.createTcpServer("-baseDir", AppPaths.dbPath, "-tcpPort", config.h2dbPort+"", "-tcpAllowOthers"); 
            }else {
                server = Server.createTcpServer("-baseDir", AppPaths.dbPath, "-tcpPort", config.h2dbPort+"");
            }
            server.start();
        } catch(Exception e) {
            System.out.println("MsHT, " + e.toString());
        }
    } // startTcpDatabase

    /**
     * Runs the checks in order: ports (only when Tomcat is enabled), folders, schema creation and
     * upgrade, a wait for the config DB, the version check and the system id. Slaves return after
     * that. Other nodes also check the traffic and blacklist DBs, set the block redirection IP,
     * seed default rows, initialise the list updater, run cleanup and create missing operator
     * tables.
     */
    private void verifyStartupEnvironment() {
        //--------------------------------------------------
        // Try to listen to the ports 
        if(config.listenIp.equals("0.0.0.0")) {
            if(config.startTomcat && DomainValidator.isPortInUse(config.httpPort)) {
                logger.error("MiS, {} port already being used!", config.httpPort);
                System.exit(-1);
            }
            if(config.startTomcat && DomainValidator.isPortInUse(config.httpsPort)) {
                logger.error("MiS, {} port already being used!", config.httpsPort);
                System.exit(-1);
            }
        } else {
            if(config.startTomcat && DomainValidator.isAddressPortInUse(config.listenIp, config.httpPort, 1000)) {
                logger.error("MiS, {} port already being used!", config.httpPort);
                System.exit(-1);
            }
            if(config.startTomcat && DomainValidator.isAddressPortInUse(config.listenIp, config.httpsPort, 1000)) {
                logger.error("MiS, {} port already being used!", config.httpsPort);
                System.exit(-1);
            }
        }
        //--------------------------------------------------
        // Verify mandatory folders 
        File f = new File(AppPaths.logPath);
        // Log, db, backup, tmp, cache, blocklist and www-tmp folders are created if missing, using
        // mkdir, which needs the parent folder to exist. The www and template folders must already
        // exist, because the process exits rather than create them.
        if(!f.isDirectory() && !f.mkdir()) {
            logger.error("MiS, Couldn't create {}!", f.toString());
            System.exit(-1);
        }
        f = new File(config.getWwwPath());
        if(!f.isDirectory()) {
            logger.error("MiS, {} missing!", f.toString());
            System.exit(-1);
        }
        f = new File(AppPaths.tplPath);
        if(!f.isDirectory()) {
            logger.error("MiS, {} missing!", f.toString());
            System.exit(-1);
        }
        f = new File(AppPaths.dbPath);
        if(!f.isDirectory() && !f.mkdir()) {
            logger.error("MiS, Couldn't create {}!", f.toString());
            System.exit(-1);
        }
        f = new File(AppPaths.backupPath);
        if(!f.isDirectory() && !f.mkdir()) {
            logger.error("MiS, Couldn't create {}!", f.toString());
            System.exit(-1);
        }
        f = new File(AppPaths.tmpPath);
        if(!f.isDirectory() && !f.mkdir()) {
            logger.error("MiS, Couldn't create {}!", f.toString());
            System.exit(-1);
        }
        f = new File(AppPaths.cachePath);
        if(!f.isDirectory() && !f.mkdir()) {
            logger.error("MiS, Couldn't create {}!", f.toString());
            System.exit(-1);
        }
        f = new File(AppPaths.blocklistPath);
        if(!f.isDirectory() && !f.mkdir()) {
            logger.error("MiS, Couldn't create {}!", f.toString());
            System.exit(-1);
        }
        f = new File(AppPaths.wwwTmpPath);
        if(!f.isDirectory() && !f.mkdir()) {
            logger.error("MiS, Couldn't create {}!", f.toString());
            System.exit(-1);
        }

        //--------------------------------------------------
        // Create config DB 
        if(!SchemaMigrations.createConfigDb(logger)) {
            logger.error("MiS, Couldn't create config DB!");
            System.exit(-1);
        }
        //--------------------------------------------------
        // Create traffic DB 
        if(!SchemaMigrations.createTrafficDb(logger)) {
            logger.error("MiS, Couldn't create traffic DB!");
            System.exit(-1);
        }
        //--------------------------------------------------
        // Create Local DB 
        if(!SchemaMigrations.createLocalDb(logger)) {
            logger.error("MiS, Couldn't create local DB!");
            System.exit(-1);
        }
        //--------------------------------------------------
        // Create operator stats DB 
        if(!SchemaMigrations.createOpstatsDb(logger)) {
            logger.error("MiS, Couldn't create opstats DB!");
            System.exit(-1);
        }
        //--------------------------------------------------
        // Create PST cache DB 
        if(!SchemaMigrations.createPstcacheDb(logger)) {
            logger.error("MiS, Couldn't create pstcache DB!");
            System.exit(-1);
        }
        //--------------------------------------------------
        // Create Cache DB 
        if(!SchemaMigrations.createKomcacheDb(logger)) {
            logger.error("MiS, Couldn't create cache DB!");
            System.exit(-1);
        }
        //--------------------------------------------------
        // Create built-in list DB 
        if(!SchemaMigrations.createJahaslistDb(logger)) {
            logger.error("MiS, Couldn't create jahaslist DB!");
            System.exit(-1);
        }
        //--------------------------------------------------
        // Update config DB
        if(!SchemaMigrations.upgradeToLatest(logger)) {
            logger.error("MiS, Couldn't update config DB!");
            System.exit(-1);
        }
        //--------------------------------------------------
        // Verify database connectivity 
        final int MAX_WAIT_COUNT=30;
        DbPool db = DbPool.getInstance();
        DbConnection configDb = db.connectConfig();
        // The counter goes up before it is compared, so the process exits when the 31st connection
        // attempt fails: the first attempt plus 30 retries, each after a CommonUtil.sleep(2000).
        for(int i=0; configDb.isNotConnected();) { // no connection
            if(++i > MAX_WAIT_COUNT) {
                System.exit(-1);
            }
            logger.error("MiS, Couldn't connect to config DB!");
            CommonUtil.sleep(2000);
            configDb = db.connectConfig();
        }
        //-----------------------------------------------
        // Verify DB version 
        int dbVer = configDb.queryInt("select version from config");
        // The product version string with its dots removed becomes one int; for example "1.2.3"
        // gives 123. A DB version lower than this ends startup, while a higher one only logs a
        // warning.
        int sVer = CommonUtil.parseInt(Urls.productVersion.replaceAll("\\.", ""));
        if(dbVer < sVer) {
            configDb.close();
            logger.error(String.format("MiS, DB version smaller than software version! - DB = %s, Software = %s", dbVer, sVer));
            System.exit(-1);
        }
        if(dbVer > sVer) {
            configDb.close();
            logger.warn(String.format("MiS, DB version bigger than software version! - DB = %s, Software = %s", dbVer, sVer));
        }
        configDb.close();
        //-----------------------------------------------
        // Set system_id
        setSystemId();
        //-----------------------------------------------
        // Try to make a workable database connection 
        if(config.slaveFlag) { // no need to continue...
            return;
        }
        //-------------------------------------

        DbConnection trafficDb = db.connectTraffic();
        if(trafficDb.isNotConnected()) {
            logger.error("MiS, Couldn't connect to traffic DB!");
            System.exit(-1);
        }
        trafficDb.close();
        //---------------------------------------------------
        //
        DbConnection blackListDb = db.connectBlacklist();
        if(blackListDb.isNotConnected()) {
            logger.error("MiS, Couldn't connect to blacklist DB!");
            System.exit(-1);
        }
        blackListDb.close();
        //---------------------------------------------------
        // Set block_redi_ip, Block-Redirection-IP. 
        // 
        configDb = db.connectConfig();
        String ip = configDb.queryString("select block_redi_ip from config limit 1");
        // When block_redi_ip is empty, it is filled with the host's local IP, so redirection
        // always has an address stored.
        if(ip.length() == 0) {
            ip = DomainValidator.getLocalIp();
            configDb.update("update config set block_redi_ip = ?", 
                new Object[]{ip}
            );
        }
        configDb.close();
        //---------------------------------------------------
        // Upgrade module
        populateCommonBypass();
        populateBypassedPackages();
        populateBlockPages();
        populateMobileConfig();
        //---------------------------------------------------
        new JahaslistUpdater().initialize();
        //---------------------------------------------------
        if(!config.slaveFlag) {
            new CleanupWorker().execute();
        }
        //---------------------------------------------------
        // Create operator traffic tables if needed 
        //-----------------------
        if(!config.slaveFlag) {
            createOperatorTrafficTables();
        }
    }

    //-----------------------------------------------------
    //
    private void setSystemId() {
        // Uses a direct connection to the config DB. If any row has a null or empty system_id, a
        // single newly generated id is written to every row. Errors are only logged.
        try(DbConnection conn = DbPool.openDirect("config")) {
            if(conn.queryInt("select count(*) from config where system_id is null or system_id = ''") == 0) {
                return;
            }
            conn.update("update config set system_id = ?", 
                new Object[]{CsvUtil.generateId()}
            );
        } catch(Exception e) {
            logger.error("Main.setSystemId, DB error!");
        }
    }

    //-------------------------------------------------------

    private void createOperatorTrafficTable(String opName) {
        // Runs the table-creation SQL that DbPool builds for the operator, over a traffic DB
        // connection that is closed when the block ends.
        String sql = DbPool.createTablesSql(opName);
        DbPool db = DbPool.getInstance();
        try(DbConnection conn = db.connectTraffic()) {
            conn.execute(sql);
        }
    }

    private void createOperatorTrafficTables() {
        // Tables are created only for operators whose local log table does not exist yet; that
        // table serves as the marker for the whole set.
        List<String> opNames = DbPool.listOperatorNames();

        opNames.forEach(opName -> {
            String ingressLogTable = DbPool.localLogTableName(opName);
            if(!DbPool.tableExists(ingressLogTable)) {
                logger.info("Main.chkOpTrafficTables, Create operator traffic tables for {}.", opName);
                createOperatorTrafficTable(opName);
            }
        });
    }

    private void populateCommonBypass() {
        DbPool db = DbPool.getInstance();
        DbConnection conn = db.connectConfig();
        // Returns early when no row has a null domain. Otherwise the whole template text is stored
        // in each row whose domain is null.
        if(conn.queryInt("select count(*) from common_bypass where domain is null") == 0) {
            conn.close();
            return;
        }

        logger.info("Main.populateCommonBypass, Populating common_bypass.");
        String domains = FileUtil.readFile(AppPaths.tplPath+"/"+"common-bypass.txt");
        if( ! conn.update("update common_bypass set domain = ? where domain is null", new Object[]{domains})) {
            logger.error("Main.populateCommonBypass, DB error when updating common_bypass!");
        }
        conn.close();
    }

    private void populateBypassedPackages() {
        DbPool db = DbPool.getInstance();
        DbConnection conn = db.connectConfig();
        if(conn.queryInt("select count(*) from policy_nxproxy where bypassed_packages is null") == 0) {
            conn.close();
            return;
        }

        logger.info("Main.populateBypassedPackages, Populating policy_nxproxy.bypassed_packages.");
        String pkgs = FileUtil.readFile(AppPaths.tplPath+"/"+"bypassed-packages.txt");
        // Unlike common_bypass, an empty template file leaves the column null, so this is
        // attempted again on the next start.
        if(CommonUtil.isNotEmpty(pkgs)) {
            if( ! conn.update("update policy_nxproxy set bypassed_packages = ? where bypassed_packages is null", new Object[]{pkgs})) {
                logger.error("Main.populateBypassedPackages, DB error when updating policy_nxproxy.bypassed_packages!");
            }
        }
        conn.close();
    }

    private void populateBlockPages() {
        DbPool db = DbPool.getInstance();
        DbConnection conn = db.connectConfig();
        // Runs only when some row has all three pages null. The update has no where clause, so
        // every row's three pages are overwritten with the Base64 of the template files.
        if(conn.queryInt("select count(*) from block_page where block_page is null and login_page is null and welcome_page is null") == 0) {
            conn.close();
            return;
        }

        logger.info("MpBB, Populating block_page, login_page, welcome_page.");
        String blockPageHtml = FileUtil.readFile(AppPaths.tplPath+"/"+"block,block.html");
        String loginPageHtml = FileUtil.readFile(AppPaths.tplPath+"/"+"block,login.html");
        String welcomePageHtml = FileUtil.readFile(AppPaths.tplPath+"/"+"block,welcome.html");
        // The pages are stored Base64-encoded. Encoding uses getBytes with the platform default
        // charset.
        blockPageHtml = new String(Base64.encodeBase64(blockPageHtml.getBytes()));
        loginPageHtml = new String(Base64.encodeBase64(loginPageHtml.getBytes()));
        welcomePageHtml = new String(Base64.encodeBase64(welcomePageHtml.getBytes()));
        if( ! conn.update("update block_page set block_page = ?, login_page = ?, welcome_page = ?", new Object[]{
            blockPageHtml, 
            loginPageHtml,
            welcomePageHtml
        }) ) {
            logger.error("MpBB, DB error when updating block_page!");
        }
        conn.close();
    }

    private void populateMobileConfig() {
        DbPool db = DbPool.getInstance();
        DbConnection conn = db.connectConfig();
        // When any row's template is null, every row gets the Base64-encoded template, because the
        // update has no where clause.
        if(conn.queryInt("select count(*) from mobile_config where template is null") == 0) {
            conn.close();
            return;
        }

        logger.info("MpMC, Populating mobile_config.");
        String mcTpl = FileUtil.readFile(AppPaths.tplPath+"/"+"mobile-config.tpl");
        mcTpl = new String(Base64.encodeBase64(mcTpl.getBytes()));
        if( ! conn.update("update mobile_config set template = ?", new Object[]{
            mcTpl
        })) {
            logger.error("MpMC, DB error when updating mobile_config!");
        }
        conn.close();
    }


    //--------------------------------------------------
    // main method

    public static void main(String [] args) {
        // All startup happens in the constructor. If Tomcat is enabled, this call does not return
        // until Tomcat stops.
        new Main();
    } // main()

}
