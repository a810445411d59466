/*
 * Holds the application's shared constants as public static fields: product details, signal host
 * names, loopback and upstream addresses, safe-search hosts, category and log codes, URLs, network
 * settings and limits. Nearly all fields are final, so their values are compiled into callers. The
 * report and license URLs are not final, so code may reassign them at runtime, and every reader
 * then sees the new value. No methods or instances are involved.
 */
package app.core;

/**
 * Application constants: product info, hosts, URLs and limits.
 */
public class Urls {

  public static final String productName = "NxCloud";
  public static final String productVersion = "4.7.1.6";
  public static final String vendorName = "Example Vendor";
  public static final String vendorWebsite = "http://www.dnsvendor.example";
  public static final String supportEmail = "support@dnsvendor.example";
  public static final String dnsServerIp = "8.8.8.8";
  public static final int timeoutSeconds = 60;
  public static final int retryCount = 6;
  /**
   * Every signal host name declared below ends with this suffix.
   */
  public static final String signalDomainSuffix = ".signal.dnsvendor.example";
  public static final String signalHost = "nxf.signal.dnsvendor.example";
  public static final String pingHost = "ping.signal.dnsvendor.example";
  public static final String startHost = "start.signal.dnsvendor.example";
  public static final String stopHost = "stop.signal.dnsvendor.example";
  public static final String switchHost = "switch.signal.dnsvendor.example";
  public static final String ipUpdateHost = "ipupdate.signal.dnsvendor.example";
  public static final String appLogHost = "applog.signal.dnsvendor.example";
  public static final String proxyLogHost = "proxylog.signal.dnsvendor.example";
  public static final String logoutHost = "logout.signal.dnsvendor.example";
  public static final String queryHost = "query.signal.dnsvendor.example";
  public static final String versionHost = "version.signal.dnsvendor.example";
  public static final String relayHost = "relay.signal.dnsvendor.example";
  public static final String loopbackAddr1 = "127.100.100.1";
  public static final String loopbackAddr2 = "127.100.100.2";
  public static final String loopbackAddr3 = "127.100.100.3";
  public static final String loopbackAddr100 = "127.100.100.100";
  public static final String loopbackAddr101 = "127.100.100.101";
  public static final String timeoutPath = "/TIMEOUT";
  public static final String gatewayIp = "192.168.0.100";
  public static final String blockHost = "block.dnsvendor.example";
  /**
   * The block page address is in the same 127.100.100.x loopback range as the addresses above.
   */
  public static final String blockPageAddr = "127.100.100.102";
  public static final String homeHost = "home.sample-host.example";
  public static final String upstreamIp203 = "203.248.252.2";
  /**
   * Host names the search and video services publish for enforced safe-search or restricted modes.
   */
  public static final String googleSafeSearchHost = "forcesafesearch.google.com";
  public static final String youtubeModerateHost = "restrictmoderate.youtube.com";
  public static final String youtubeRestrictHost = "restrict.youtube.com";
  public static final String bingStrictHost = "strict.bing.com";
  public static final String duckduckgoSafeHost = "safe.duckduckgo.com";
  public static final String upstreamIp213 = "213.180.193.56";
  /**
   * Category codes 0, 1 and 2, with 2 meaning block.
   */
  public static final int categoryNone = 0;
  public static final int categoryAllow = 1;
  public static final int categoryBlock = 2;
  public static final int logTypeSingle = 1;
  public static final int logTypeDouble = 2;
  /**
   * 4320 minutes is 72 hours, or three days.
   */
  public static final int periodMinutes = 4320;
  public static final int batchSizeSmall = 5;
  public static final int batchSizeMedium = 4;
  public static final int bufferSizeSmall = 16;
  public static final int bufferSizeMedium = 32;
  public static final int levelThree = 3;
  public static final int levelFour = 4;
  public static final int levelFive = 5;
  public static final int levelSix = 6;
  public static final int categoryCodeFortyNine = 49;
  public static final int priorityTwo = 2;
  public static final int priorityOne = 1;
  public static final int priorityThree = 3;
  public static final String zveloCategoryKey = "category_zvelo";
  public static final int maxCategoryId = 99;
  /**
   * Unlike the surrounding constants, this and the license URLs below are mutable statics.
   */
  public static String reportUrl = "https://dnsvendor.example/report/rpt240.php";
  public static String recategorizeUrl = "https://dnsvendor.example/report/recat.php";
  public static final String versionCheckUrl = "https://dnsvendor.example/msg/nxcloud.ver";
  public static final String messageUrl = "https://dnsvendor.example/msg/nxcloud.msg";
  public static String licenseBlockUrl = "http://licman.dnsvendor.example/block.jsp";
  public static String licenseBlockNowUrl = "http://licman.dnsvendor.example/block.jsp?actionFlag=now";
  public static String licenseValidateUrl = "https://licman.dnsvendor.example/noacl,licval.jsp";
  public static String licenseValidateNowUrl = "https://licman.dnsvendor.example/noacl,licval.jsp?actionFlag=now";
  public static String licenseReportUrl = "https://licman.dnsvendor.example/noacl,rpt4679.jsp";
  /**
   * String.format fills the single %s with an IP address; no other part of the string is
   * substituted.
   */
  public static final String redirectAddUrlFormat = "https://redip.dnsvendor.example/redip.jsp?action=add&ip=%s&kw=KEYWORD_PLACEHOLDER";
  public static final String redirectPublishUrl = "https://redip.dnsvendor.example/redip.jsp?action=pub";
  public static final int enabledFlag = 1;
  /**
   * These are the standard IP protocol numbers: 6 for TCP and 17 for UDP.
   */
  public static final int protocolTcp = 6;
  public static final int protocolUdp = 17;
  /**
   * 1000 ms, a one-second connect timeout.
   */
  public static final int connectTimeoutMillis = 1000;
  public static final String sessionSeed = "124356";
  /**
   * A comma-separated list that starts with TLS 1.3 suite names and continues with OpenSSL-style
   * TLS 1.2 ECDHE suite names.
   */
  public static final String tlsCipherList = "TLS_AES_128_GCM_SHA256,TLS_AES_256_GCM_SHA384,TLS_CHACHA20_POLY1305_SHA256,ECDHE-ECDSA-AES128-GCM-SHA256,ECDHE-RSA-AES128-GCM-SHA256,ECDHE-ECDSA-AES256-GCM-SHA384,ECDHE-RSA-AES256-GCM-SHA384,ECDHE-ECDSA-CHACHA20-POLY1305,ECDHE-RSA-CHACHA20-POLY1305";
  public static final int defaultEnabled = 1;
  public static final String anonUserName = "anon-user";
  public static final String anonGroupName = "anon-grp";
  public static final int passwordMinLength = 8;
  /**
   * Sessions last 30 days; list screens use pages of 100 rows.
   */
  public static final int sessionDays = 30;
  public static final int pageSize = 100;
  public static final int pollSeconds = 60;
  public static final int unitOne = 1;
  public static final int unitTwo = 2;
  public static final int poolIdleTen = 10;
  public static final int bufferLarge = 4000;
  public static final int bufferHuge = 20000;
  public static final int cacheEntries = 256;
  public static final int cacheLarge = 1024;
  public static final int maxTimeoutSeconds = 30;
  public static final String defaultAdminUser = "admin";
  public static final String defaultAdminHash = "d033e22ae348aeb5660fc2140aec35850c4da997";
  public static final String defaultAdminPassword = "SECRET_PLACEHOLDER";
  /**
   * The daily and hourly request limits are both 1,000,000.
   */
  public static final int maxRequestsPerDay = 1000000;
  public static final int maxRequestsPerHour = 1000000;
  public static final String internalPrefix = "__nx__";
}
