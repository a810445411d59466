/*
 * Runs as a thread that repeatedly takes DNS requests from a queue and, for each one, drops it,
 * answers it directly, passes it to a local or conditional resolver, or checks it against license,
 * account and domain rules before answering or forwarding it upstream. run() drives the path in
 * this order: early drops and reserved hostnames, then local resolvers, the global rule lookup,
 * user and operator resolution, policy choice, category lookup, allowQuery, talkToClient and
 * logging. allowQuery records its verdict in fields of the request (counter, reasonDetail,
 * hasRouting, bypassFilter, noLog), and talkToClient and forwardQuery read those fields to pick
 * the reply. Collaborators come from getInstance() in the constructor. The per-handler state is
 * the id, the resolver, the queue and the retiring flag set by shutdown().
 */
package nxd.lookup;

import java.util.BitSet;

import app.core.AppConfig;
import app.core.LicenseManager;
import app.core.RateLimiter;
import app.core.Urls;
import nxd.cache.CacheFlusher;
import nxd.cache.ConnectionCache;
import nxd.cache.DnsMessageUtil;
import nxd.cache.DnsSetup;
import nxd.cache.LocalNetworks;
import nxd.cache.LocalResolvers;
import nxd.config.StatsWriter;
import nxd.dictionary.ConditionalForwarder;
import nxd.dictionary.DomainChecker;
import nxd.dictionary.OperatorDic;
import nxd.dictionary.PolicyCxblockNameDic;
import nxd.dictionary.PolicyDic;
import nxd.dictionary.PolicyUserDic;
import nxd.dictionary.RealUnameCache;
import nxd.dictionary.RedirectionDic;
import nxd.dictionary.SearchFormatter;
import nxd.dictionary.UserDictionary;
import nxd.dictionary.WhiteRule;
import nxd.dictionary.WhiteRuleSet;
import nxd.policy.UniqNameUtils;
import nxd.stats.StatsContext;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DomainValidator;
import nxd.worker.MasterCheckThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

/**
 * Handler thread that takes requests from the query queue and answers,
 * filters or forwards them.
 */
public class RequestHandler extends Thread {
  /**
   * Appears only in the thread name and in log lines, so it helps tell handlers apart in logs.
   */
  private int handlerId = 0;
  /**
   * Receives forwarded queries and internal cache refreshes through sendAsync. The request itself
   * is passed as the second argument, so the reply is delivered back to that request rather than
   * to this thread.
   */
  private Resolver upstreamResolver = null;
  private QueryQueue queryQueue = null;
  /**
   * Set by shutdown() and read only at the end of a request that completes the full filtering path
   * in run().
   */
  private boolean retiring = false;
  private Logger log = null;
  private StatsWriter eventLog = null;
  private AppConfig globalConfig = null;
  private CacheFlusher queryCounters = null;
  private PolicyDic policyStore = null;
  private WhiteRuleSet filterRules = null;
  private StatsContext statsContext = null;
  private DomainChecker categoryLookup = null;
  private UserDictionary userDirectory = null;
  private SearchFormatter categoryNames = null;
  private LastErrorStore lastErrors = null;
  private RedirectionDic redirects = null;
  private RateLimiter statistics = null;
  private MasterCheckThread masterNode = null;
  private LicenseManager licenseLimiter = null;
  private OperatorDic operatorStore = null;
  private LocalResolvers localResolvers = null;
  private ConditionalForwarder conditionalResolvers = null;
  private ConnectionCache responder = null;
  private DnsSetup serverSettings = null;
  private PolicyCxblockNameDic proxySwitch = null;
  private LocalNetworks localNetworks = null;
  private RealUnameCache realUnameCache = null;
  private PolicyUserDic policyBindings = null;

  /**
   * The id names the thread. The resolver serves upstream forwarding and the queue supplies
   * requests. Every other collaborator is fetched once here, and later calls rely on these fields
   * being non-null.
   */
  public RequestHandler(int i, Resolver resolver, QueryQueue queue) {
    setName("RequestHandler - " + i);
    handlerId = i;
    upstreamResolver = resolver;
    queryQueue = queue;
    log = LoggerFactory.getLogger(getClass());
    eventLog = StatsWriter.getInstance();
    globalConfig = AppConfig.getInstance();
    queryCounters = CacheFlusher.getInstance();
    policyStore = PolicyDic.getInstance();
    filterRules = WhiteRuleSet.getInstance();
    statsContext = StatsContext.getInstance();
    categoryLookup = DomainChecker.getInstance();
    userDirectory = UserDictionary.getInstance();
    categoryNames = SearchFormatter.getInstance();
    lastErrors = LastErrorStore.getInstance();
    redirects = RedirectionDic.getInstance();
    statistics = RateLimiter.getInstance();
    masterNode = MasterCheckThread.getInstance();
    licenseLimiter = LicenseManager.getInstance();
    operatorStore = OperatorDic.getInstance();
    localResolvers = LocalResolvers.getInstance();
    conditionalResolvers = ConditionalForwarder.getInstance();
    responder = ConnectionCache.getInstance();
    serverSettings = DnsSetup.getInstance();
    proxySwitch = PolicyCxblockNameDic.getInstance();
    localNetworks = LocalNetworks.getInstance();
    realUnameCache = RealUnameCache.getInstance();
    policyBindings = PolicyUserDic.getInstance();
  }

  /**
   * Matches the literal IPv4 loopback string, or any address that localNetworks reports.
   * allowQuery uses this to exempt such clients from system-block rules.
   */
  private boolean isLocalClient(String ip) {
    return ip.equals("127.0.0.1") || localNetworks.contains(ip);
  }

  /**
   * registerIp is reached only when the license is not unlimited, because && stops early. The
   * result is true only when registerIp reports the client address as over the limit.
   */
  private boolean isOverLimit(Request request) {
    if (!licenseLimiter.isUnlimitedUsers() && licenseLimiter.registerIp(request.clientAddress)) {
      return true;
    }
    return false;
  }

  /**
   * Returns true to let the query through, or false after writing counter and reasonDetail into
   * the request. The first matching check decides. License checks come first, then account checks
   * on request.category, then global rules, operator and policy rules from a second lookup, and
   * finally the policy's own blocks. Checks that set hasRouting to true mark a refusal that
   * talkToClient does not answer with the block redirect. Checks that leave hasRouting untouched
   * keep the value run() copied from policy.logOnly.
   */
  private boolean allowQuery(Request aReq, WhiteRule aRule) {
    // An invalid or expired license refuses every query before any user or domain data is looked
    // at.
    if (licenseLimiter.isInvalid() || licenseLimiter.isExpired()) {
      log.error("RHiAD, License blocked by {}!", licenseLimiter.getBlockReason());
      log.info(licenseLimiter.describeLicense());
      aReq.counter = 123;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      aReq.hasRouting = true;
      return false;
    } else if (licenseLimiter.isUpgraded()) {
      log.error("RHiAD, Too many requests for the license!");
      log.info("RHiAD, {}.", licenseLimiter.describeLicense());
      aReq.counter = 22;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      aReq.hasRouting = true;
      return false;
    } else if (isOverLimit(aReq)) {
      log.error("RHiAD, User overflow, uname = {}, IP = {}.", aReq.user.name, aReq.clientAddress);
      log.info("RHiAD, {}.", licenseLimiter.describeLicense());
      aReq.counter = 17;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      licenseLimiter.markOverLimit();
      aReq.hasRouting = true;
      return false;
    }
    // This check leaves hasRouting at its earlier value, so its effect depends on the policy's
    // logOnly setting.
    if (aReq.category.stopFlag) {
      log.info("RHiAD, Account suspended, {}, {}.",
          aReq.category.name, aReq.domain);
      aReq.counter = 98;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      return false;
    } else if (aReq.category.expired) {
      log.info("RHiAD, Account expired, {}, {}, {}.",
          aReq.category.name, aReq.category.expDate, aReq.domain);
      aReq.counter = 97;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      aReq.hasRouting = true;
      return false;
    } else if (licenseLimiter.isLoggedIn(aReq.category.name)) {
      log.info("RHiAD, Too many requests for an operator! - {}.", aReq.category.name);
      aReq.counter = 22;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      aReq.hasRouting = true;
      return false;
    } else if (aReq.isRelayed() && aReq.category.checkDomain(aReq.relayIp)) {
      log.info("RHiAD, User overflow by local client IP count, operator = {}, IP count = {}, relayCltIp = {}.",
          aReq.category.name, aReq.category.domainCount(), aReq.relayIp);
      aReq.counter = 20;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      aReq.hasRouting = true;
      return false;
    } else if (aReq.hasUserTag() && aReq.category.checkCategory(aReq.getUserTag())) {
      log.info("RHiAD, User overflow by real uname, operator = {}, realUname count = {}, realUname = {}, relayCltIp = {}.",
          aReq.category.name, aReq.category.categoryCount(), aReq.getUserTag(), aReq.relayIp);
      aReq.counter = 20;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      aReq.hasRouting = true;
      return false;
    }

    // bypassLog does not decide the query. It only sets noLog, which keeps run() from
    // logging and counting the request, and the checks below still apply.
    if (aRule.isGlobal() && aRule.bypassLog) {
      log.debug("RHiAD, Global bypass log, {}.", aReq.domain);
      aReq.noLog = true;
    }
    // Unlike the admin and bypass checks, this check does not require a global rule. A matching
    // systemBlock refuses everyone except loopback and local-network clients.
    if (aRule.systemBlock && !isLocalClient(aReq.clientAddress)) {
      log.info("RHiAD, System block, {}.", aReq.domain);
      aReq.counter = BlockReason.BLOCKED_BY_SYSTEM;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      aReq.hasRouting = false;
      return false;
    }
    // Setting hasRouting to false here makes talkToClient answer with the block redirect, and
    // run() records the error.
    if (aRule.isGlobal() && aRule.adminBlock) {
      log.info("RHiAD, Global admin block, {}.", aReq.domain);
      aReq.counter = BlockReason.BLOCKED_BY_ADMIN;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      aReq.hasRouting = false;
      return false;
    }
    // Returns before the policy's enableFilter check. bypassFilter also makes talkToClient skip
    // the search-host rewrites.
    if (aRule.isGlobal() && aRule.bypassFilter) {
      log.debug("RHiAD, Global bypass filter, {}.", aReq.domain);
      aReq.bypassFilter = true;
      return true;
    }
    // Returns true without setting bypassFilter, so safe-search rewriting in talkToClient still
    // applies when the policy enables it.
    if (!aReq.policy.enableFilter) {
      // filter is disabled
      log.info("RHiAD, Filtering not enabled, {}.", aReq.domain);
      return true;
    }

    // This lookup passes the operator id, while run() passes 0. Operator-scope checks run before
    // policy-scope checks, and a block wins over a bypass within each scope.
    WhiteRule lOpRule = filterRules.findRule(aReq.domain, aReq.category.id);
    if (lOpRule.appliesToOperator(aReq.category.id) && lOpRule.adminBlock) {
      log.info("RHiAD, Operator - global admin block, {}.", aReq.domain);
      aReq.counter = BlockReason.BLOCKED_BY_ADMIN;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      aReq.hasRouting = false;
      return false;
    }
    if (lOpRule.appliesToOperator(aReq.category.id) && lOpRule.bypassFilter) {
      log.debug("RHiAD, Operator - global bypass filter, {}.", aReq.domain);
      aReq.bypassFilter = true;
      return true;
    }
    // Unlike the operator-scope block above, this leaves hasRouting as it was, so a log-only
    // policy still gets its normal answer.
    if (lOpRule.appliesToPolicy(aReq.policy.id) && lOpRule.adminBlock) {
      log.info("RHiAD, Operator - policy admin block, {}.", aReq.domain);
      aReq.counter = BlockReason.BLOCKED_BY_ADMIN;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      return false;
    }
    if (lOpRule.appliesToPolicy(aReq.policy.id) && lOpRule.bypassFilter) {
      log.debug("RHiAD, Operator - policy bypass filter, {}.", aReq.domain);
      aReq.bypassFilter = true;
      return true;
    }

    // blockAll and timeActive are read as plain flags on the policy. Nothing here computes a time
    // window.
    if (aReq.policy.blockAll) {
      log.info("RHiAD, Block all, {}.", aReq.domain);
      aReq.counter = BlockReason.BLOCK_ALL;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      return false;
    }
    if (aReq.policy.timeActive) {
      log.info("RHiAD, Block time, {}.", aReq.domain);
      aReq.counter = BlockReason.BLOCK_TIME;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      return false;
    }
    // The PTR test comes before isEmpty(), so run() may skip the category lookup for PTR queries
    // without this line reading categoryBits. An empty set means the domain matched no category.
    if (aReq.policy.blockUnclass && aReq.queryType != Type.PTR && aReq.categoryBits.isEmpty()) {
      log.info("RHiAD, Unclassified domain, {}.", aReq.domain);
      aReq.counter = BlockReason.UNCLASSIFIED;
      aReq.reasonDetail = BlockReason.describe(aReq.counter);
      return false;
    }

    // Work on a copy so that the intersection with the policy's blocked categories does not change
    // request.categoryBits. blockedCategoryBits gets its own copy as well.
    BitSet cBits = (BitSet) aReq.categoryBits.clone();
    // Example: categoryBits {3, 7} and blockCategory {7, 9} give cBits {7}, so the query is
    // blocked and reasonDetail names only category 7.
    cBits.and(aReq.policy.blockCategory);
    if (!cBits.isEmpty()) {
      String catg = categoryNames.toNames(cBits);
      log.info("RHiAD, Blocked by category ({}), {}.", catg, aReq.domain);
      aReq.counter = BlockReason.BLOCKED_BY_CATEGORY;
      // Stored as a separate clone, so later changes to cBits or the stored set do not affect each
      // other.
      aReq.blockedCategoryBits = (BitSet) cBits.clone();
      aReq.reasonDetail = String.format("Blocked categories (%s)", catg);
      return false;
    }
    return true;
  }

  private boolean isGoogleHost(String aHost) {
    return aHost.matches("^(www|encrypted)\\.google\\.\\w{2,3}(\\.\\w{2})?$");
  }

  private boolean isYoutubeHost(String aHost) {
    // The contains() test is a cheap pre-filter. Only the five exact hostnames below return true.
    if (aHost.contains("youtube")) {
      return aHost.equals("www.youtube.com") ||
          aHost.equals("m.youtube.com") ||
          aHost.equals("youtubei.googleapis.com") ||
          aHost.equals("youtube.googleapis.com") ||
          aHost.equals("www.youtube-nocookie.com");
    }
    return false;
  }

  private boolean isBingHost(String aHost) {
    return aHost.equals("www.bing.com");
  }

  private boolean isDuckDuckGoHost(String aHost) {
    return aHost.equals("duckduckgo.com") ||
        aHost.equals("www.duckduckgo.com");
  }

  private boolean isYandexHost(String aHost) {
    return aHost.matches("^(www\\.)?yandex\\.(com|\\w{2})$");
  }

  private void forwardQuery(Request request) {
    if (request.queryType == Type.A) {
      boolean lFlag = false;
      String lDomain = redirects.getDomain(request.domain);
      String lIp = redirects.getIp(request.domain);
      if (((lDomain != null) && lDomain.equals("0.0.0.0")) || ((lIp != null) && lIp.equals("0.0.0.0"))) {
        lFlag = true;
        log.debug("RHsFM, Redirected domain wih bypass flag, {} -> {}.",
            request.domain, lDomain);
      }
      if ((lIp != null) && !lFlag) {
        log.debug("RHsFM, Redirected IP, {} -> {}.", request.domain, lIp);
        log.debug("RHsFM, Redirecting to {}.", lIp);
        // Custom clients receive the redirect target as a text payload instead of a DNS address
        // record.
        if (request.isCustom) {
          DnsMessageUtil.respondText(request, lIp.getBytes());
        } else if (request.isRelay) {
          log.debug("RHsFM, Signal relay redirection to {}.", lIp);
          DnsMessageUtil.respondRelayRedirect(request, lIp);
        } else {
          DnsMessageUtil.respondIp(request, lIp, 60);
        }
        return;
      } else if ((lDomain != null) && !lFlag) {
        log.debug("RHsFM, Redirected domain, {} -> {}.",
            request.domain, lDomain);
        if (request.isCustom) {
          DnsMessageUtil.respondText(request, lDomain.getBytes());
          return;
        } else {
          // If no redirect message can be built, control falls through to the relay, cache and
          // upstream steps below.
          Message lMsg = responder.createRedirectResponse(request, request.domain, lDomain);
          if (lMsg != null) {
            DnsMessageUtil.respondMessage(request, lMsg);
            return;
          }
        }
      }
    }
    // A relay that is not a proxy gets the success signal address instead of a resolved answer,
    // and nothing is sent upstream.
    if (request.isRelay && !request.isProxy) {
      log.debug("RHsFM, Signal relay, sending SUCC_KW.");
      DnsMessageUtil.respondSignal(request, "127.100.100.100");
      return;
    }
    if (request.queryType == Type.PTR &&
        serverSettings.dropPtrForPrivateIp &&
        DomainValidator.isPrivatePtr(request.domain)) {
      log.debug("RHsFM, Answer with NX rcode, Private PTR query to public DNS, {}.", request.domain);
      DnsMessageUtil.respondNx(request);
      return;
    }
    // try a cached response before forwarding to the upstream server
    Message resp = responder.getCachedResponse(request);
    // A cache hit is answered at once, so only misses reach the error back-off and the upstream
    // resolver.
    if (resp != null) {
      DnsMessageUtil.respondMessage(request, resp);
      return;
    }
    // Above 30 recorded forwarding errors, this handler sleeps one second before forwarding
    // anyway. The handler takes no other request during that second.
    if (statistics.getForwardErrorCount() > 30) {
      System.out.println("RHsFM, Too many errors in request forwarding, need to wait for a while, " + statistics.getForwardErrorCount());
      CommonUtil.sleep(1000);
    }
    log.debug("RHsFM, Forwarding to an upstream server, {}.", request.domain);
    // The message id is changed before the upstream send.
    request.randomizeId();
    upstreamResolver.sendAsync(request.dnsMessage, request);
  }

  /**
   * Returns false when no user matches the token signalType, or when a non-DoH user's operator is
   * missing. On success request.user is set and, except for isKx requests, request.category as
   * well. isKx requests return before the operator lookup, and run() fills in category later in
   * either case. A user found by relay name, relay IP or user tag replaces the token user.
   * Otherwise the token user stays.
   */
  private boolean findRemoteUser(Request aReq) {
    log.debug("RequestHandler.findRemoteUser, Trying to find a remote user for {}.", aReq.domain);
    aReq.user = userDirectory.findByToken(aReq.signalType);
    if (aReq.user == null) {
      log.info("RequestHandler.findRemoteUser, Couldn't find a user with token = {}.", aReq.signalType);
      return false;
    } else if (aReq.isKx) {
      log.info("RequestHandler.findRemoteUser, Found a DoH user by token = {}.", aReq.signalType);
      return true;
    }

    aReq.category = operatorStore.findById(aReq.user.opId);
    if (aReq.category == null) {
      log.info("RequestHandler.findRemoteUser, Couldn't find an operator with token = {}.", aReq.signalType);
      return false;
    }
    // For relays the relay user name is tried first, keyed by makeUniqName(name, operator id), and
    // the relay client IP within the operator is tried second. The name becomes the user tag only
    // when both lookups fail, which lets later operator and policy checks still see it.
    if (aReq.isRelay) {
      UniqNameUtils tmpUser = null;
      if (CommonUtil.isNotEmpty(aReq.relayUser)) {
        log.debug("RequestHandler.findRemoteUser, Finding remote user by relayUname for NxRelay, {}.", aReq.relayUser);
        tmpUser = userDirectory.findByUniqName(UniqNameUtils.makeUniqName(aReq.relayUser, aReq.category.id));
      }
      if (tmpUser == null) {
        log.debug("RequestHandler.findRemoteUser, Finding remote user by relayCltIP for NxRelay, {}.", aReq.relayIp);
        tmpUser = userDirectory.findByRelayIp(aReq.category.name, aReq.relayIp);
      }
      if (CommonUtil.isNotEmpty(aReq.relayUser) && (tmpUser == null)) {
        aReq.setUserTag(aReq.relayUser);
      }
      if (tmpUser != null) {
        aReq.user = tmpUser;
      }
    } else {
      // check real user name is existing or not
      // and replace user session if any
      UniqNameUtils tmpUser = null;
      if (aReq.hasUserTag()) {
        log.debug("RequestHandler.findRemoteUser, Finding remote user by realUname for NxProxy, {}.", aReq.getUserTag());
        tmpUser = userDirectory.findByUniqName(UniqNameUtils.makeUniqName(aReq.getUserTag(), aReq.category.id));
        if (tmpUser != null) {
          aReq.user = tmpUser;
        }
      }
    }
    // Each request that carries a user tag adds it to the cache under its operator id, whether or
    // not a matching user was found.
    if (aReq.hasUserTag()) {
      realUnameCache.addUnameCache(aReq.getUserTag(), aReq.category.id);
    }
    log.debug("RequestHandler.findRemoteUser, Found a remote user, {}.", aReq.user.name);
    return true;
  }

  /**
   * Only sets the flag. The thread leaves its loop after the next request that reaches the end of
   * run()'s filtering path.
   */
  public void shutdown() {
    retiring = true;
  }

  /**
   * main function to deliver request back to client
   */
  private void talkToClient(Request request) {
    // A block without routing gets the block redirect answer and skips every rewrite and forward
    // step. Blocks with routing continue below and are answered like allowed queries.
    if (request.blocked && !request.hasRouting) {
      DnsMessageUtil.respondRedirect(request, false);
      return;
    } else if (request.isQuerySignal) {
      log.debug("RequestHandler.talkToClient, Signal query, sending SUCC_KW.");
      DnsMessageUtil.respondSignal(request, "127.100.100.100");
      return;
    }
    // Safe search rewrites only A and AAAA queries and skips requests marked bypassFilter by a bypass
    // rule. When no redirect message can be built, the query falls through to normal handling.
    if (((request.queryType == Type.A) || (request.queryType == Type.AAAA)) &&
        !request.bypassFilter && request.policy.isSafeMode()) {
      // safe search redirection
      if (isGoogleHost(request.domain)) {
        log.debug("RHtTC, Safe-search for Google, {}.", request.domain);
        Message safeReq = responder.createRedirectResponse(request, request.domain, "forcesafesearch.google.com");
        if (safeReq != null) {
          DnsMessageUtil.respondMessage(request, safeReq);
          return;
        }
      } else if (isBingHost(request.domain)) {
        log.debug("RHtTC, Safe-search for Bing, {}.", request.domain);
        Message safeReq = responder.createRedirectResponse(request, request.domain, "strict.bing.com");
        if (safeReq != null) {
          DnsMessageUtil.respondMessage(request, safeReq);
          return;
        }
      } else if (!request.policy.safeModeWithoutYoutube && isYoutubeHost(request.domain)) {
        log.debug("RHtTC, Safe-search for Youtube, {}.", request.domain);
        Message safeReq = null;
        // Only safeMode values 1 and 2 pick a target. Any other value leaves safeReq null, and the
        // query falls through to normal handling.
        if (request.policy.safeMode == 1) {
          safeReq = responder.createRedirectResponse(request, request.domain, "restrictmoderate.youtube.com");
        } else if (request.policy.safeMode == 2) {
          safeReq = responder.createRedirectResponse(request, request.domain, "restrict.youtube.com");
        }
        if (safeReq != null) {
          DnsMessageUtil.respondMessage(request, safeReq);
          return;
        }
      } else if (isDuckDuckGoHost(request.domain)) {
        log.debug("RequestHandler.talkToClient, Safe-search for DuckDuckGo, {}.", request.domain);
        Message safeReq = responder.createRedirectResponse(request, request.domain, "safe.duckduckgo.com");
        if (safeReq != null) {
          DnsMessageUtil.respondMessage(request, safeReq);
          return;
        }
      } else if (isYandexHost(request.domain)) {
        log.debug("RequestHandler.talkToClient, Safe-search for Yandex, {}.", request.domain);
        // This host is answered with a fixed address and TTL 600 instead of a built redirect
        // message, so no fall-through can happen.
        DnsMessageUtil.respondIp(request, "213.180.193.56", 600);
        return;
      }
    }

    // These protocol variants receive the queried name back as text and are never forwarded
    // upstream.
    if (request.isSecure || request.isHx) {
      log.debug("RequestHandler.talkToClient, Responding to ZX or HX protocol, {}.", request.domain);
      DnsMessageUtil.respondText(request, request.domain.getBytes());
    } else if (request.isCustom && DomainValidator.isIpAddress(request.domain)) {
      log.debug("RequestHandler.talkToClient, Bypassing IP host for custom query, {}.", request.domain);
      DnsMessageUtil.respondText(request, request.domain.getBytes());
    } else {
      forwardQuery(request);
    }
  }

  /**
   * For high volume RQ drops
   */
  private boolean isUnresolvableQuery(String aDomain, int aType) {
    if ((localResolvers.findResolver(aDomain) != null) || (conditionalResolvers.findResolver(aDomain) != null)) {
      return false;
    }
    return (aType != Type.A) || (aDomain.length() > 32);
  }

  /**
   * Continuously takes requests from the query queue and handles them.
   */
  public void run() {
    Request request = null;
    Record aRecord = null;
    while (true) {
      // A null from the queue just loops again at once. There is no wait between attempts here.
      request = queryQueue.nextRequest();
      if (request == null) {
        continue;
      }
      if (request.invalidRelay) {
        eventLog.writeEvent(new String[]{"rhr", "invalid query", request.domain, request.clientAddress},
            String.format("RHr, Invalid query! domain = %s, ip = %s.", request.domain, request.clientAddress));
        continue;
      }
      // Load shedding applies only while the queue holds more than rqDropSize entries. Dropped
      // requests get no reply at all.
      if (queryQueue.size() > globalConfig.rqDropSize && isUnresolvableQuery(request.domain, request.queryType)) {
        continue;
      }
      // Internal cache-refresh requests go straight to the upstream resolver and skip every check
      // below.
      if (request.isInternal) {
        log.debug("RHr, Cache refresh for {}.", request.domain);
        upstreamResolver.sendAsync(request.dnsMessage, request);
      } else {
        // The question record is read only to supply class, TTL and type values for the log lines.
        aRecord = request.dnsMessage.getQuestion();
        log.debug("RHr, RH #{}, {}, rqSize = {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.", handlerId, request.domain, queryQueue.size(), aRecord.getDClass(), aRecord.getTTL(), aRecord.getType(), request.clientAddress);
        // These early checks run in order and each one ends handling of the request. Empty names
        // get no reply, private PTRs and local suffixes get NX, and IPv6 PTRs and the configured
        // server name are forwarded without any user lookup.
        if (CommonUtil.isEmpty(request.domain)) {
          log.info("RHr, Empty domain query, {}, rqSize = {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.",
              request.domain, queryQueue.size(), aRecord.getDClass(), aRecord.getTTL(), aRecord.getType(), request.clientAddress);
          continue;
        } else if (serverSettings.dropPtrForPrivateIp && request.queryType == Type.PTR && DomainValidator.isPrivatePtr(request.domain)) {
          log.debug("RHr, Drop PTR query for private IP, {}.", request.domain);
          DnsMessageUtil.respondNx(request);
          continue;
        } else if (serverSettings.dropLocalDomain && (request.domain.endsWith(".local") || request.domain.endsWith(".localdomain"))) {
          log.debug("RHr, Drop local domain, {}.", request.domain);
          DnsMessageUtil.respondNx(request);
          continue;
        } else if (request.queryType == Type.PTR && request.domain.endsWith(".ip6.arpa")) {
          log.debug("RHr, Bypass ipv6 PTR, {}.", request.domain);
          forwardQuery(request);
          continue;
        } else if (request.domain.equals(globalConfig.description)) {
          log.debug("RHr, Bypass DoH server domain, {}.", request.domain);
          forwardQuery(request);
          continue;
        }

        // Reserved hostnames are answered here, before user identification. A relay asking for the
        // block host gets respondRedirect(false), while other clients get true.
        if (globalConfig.isAdminDomain(request.domain)) {
          DnsMessageUtil.respondAdmin(request);
          log.debug("RHr, Admin domain redirection for {}.", request.clientAddress);
          continue;
        } else if (request.domain.startsWith(Urls.blockHost)) {
          if (request.isRelay) {
            DnsMessageUtil.respondRedirect(request, false);
            log.debug("RHr, Domain redirection by block domain for NxRelay, {}.", request.clientAddress);
          } else {
            DnsMessageUtil.respondRedirect(request, true);
            log.debug("RHr, Domain redirection by block domain for {}.", request.clientAddress);
          }
          continue;
        } else if (request.domain.startsWith(Urls.homeHost)) {
          DnsMessageUtil.respondRedirect(request, true);
          log.debug("RHr, Domain redirection by NXHOME_DOMAIN for {}.", request.clientAddress);
          continue;
        }

        // The success signal is returned only for names known to proxySwitch. Any other name with
        // this prefix gets the failure signal address.
        if (request.domain.startsWith("auto-switch-")) {
          if (proxySwitch.containsName(request.domain)) {
            DnsMessageUtil.respondSignal(request, "127.100.100.100");
            log.debug("RHr, NxProxy auto-switch domain found, domain = {}, cltIp = {}.",
                request.domain, request.clientAddress);
          } else {
            DnsMessageUtil.respondSignal(request, "127.100.100.1");
            log.debug("RHr, Invalid auto-switch domain found, domain = {}, cltIp = {}.",
                request.domain, request.clientAddress);
          }
          continue;
        } else if (globalConfig.isLoginOrLogoutDomain(request.domain)) {
          DnsMessageUtil.respondRedirect(request, true);
          log.debug("RHr, Login redirection by login domain for {}.", request.clientAddress);
          continue;
        } else if (request.domain.startsWith(Urls.versionHost)) {
          DnsMessageUtil.respondVersion(request);
          log.debug("RHr, Version signal for {}.", request.clientAddress);
          continue;
        }

        /*
           Relayed requests can not access local/conditional DNS
         */
        if (!request.isRelay) {
          Resolver r;
          // check if it is a query to local domain.
          if ((r = localResolvers.findResolver(request.domain)) != null) {
            // the domain belongs to local domain.
            request.bypassCache = true;
            log.debug("RHr, Local domain : {}.", request.domain);
            r.sendAsync(request.dnsMessage, request);
            continue;
          }

          // check for conditional forwarding rule
          Resolver cr = null;
          if ((cr = conditionalResolvers.findResolver(request.domain)) != null) {
            // found a matching rule for the domain.
            request.bypassCache = true;
            log.debug("RHr, Conditional forwarding rule found for domain = {}.", request.domain);
            cr.sendAsync(request.dnsMessage, request);
            continue;
          }
        }

        if (request.domain.startsWith("use-application-dns.net")) {
          log.debug("RHr, 0.0.0.0 to DOH, {} - {}.", request.clientAddress, request.domain);
          DnsMessageUtil.respondIp(request, "0.0.0.0", 3600);
          continue;
        } else if (request.queryType == Type.HTTPS) {
          log.debug("RHr, REFUESD to Type 65, {} - {}.", request.clientAddress, request.domain);
          DnsMessageUtil.respondRefused(request);
          continue;
        }

        // Looks up the rule with operator id 0. The same rule object is later passed to allowQuery
        // for the global checks.
        WhiteRule lRule = filterRules.findRule(request.domain, 0);
        if (lRule.isTotalBypass()) {
          log.debug("RHr, Total bypass for {}.", request.domain);
          forwardQuery(request);
          continue;
        } else if (!lRule.isMatched() && serverSettings.dropHostnameWithoutDomain && (request.domain.indexOf('.') == -1)) {
          log.debug("RHr, Drop packet for hostname without domain, {}.", request.domain);
          DnsMessageUtil.respondNx(request);
          continue;
        } else if (lRule.dropPacket) {
          log.debug("RHr, Drop packet by whitelist for {}.", request.domain);
          // Plain clients get no reply, while relay and secure clients get an explicit NX.
          if (!request.isRelay && !request.isSecure) {
            continue;
          } else {
            DnsMessageUtil.respondNx(request);
            continue;
          }
        } else if (!lRule.bypassFilter && queryQueue.isAlmostFull() &&
            (request.queryType != Type.A) && (request.queryType != Type.AAAA)) {
          // drop the request if the queue is almost full
          log.debug("RHr, Queue full drop for {}, {}.",
              request.domain, request.queryType);
          continue;
        }

        // here onwards, the request has to pass through a series of filters in a sequence
        if (request.parsed) {
          // the IP corresponds to a remote user
          if (!findRemoteUser(request)) {
            log.debug("RHr, Remote login failed from {}.", request.clientAddress);
            DnsMessageUtil.respondSignal(request, "127.100.100.1");
            continue;
          } else if (request.domain.equals(Urls.pingHost)) {
            DnsMessageUtil.respondSignal(request, "127.100.100.100");
            statsContext.logSignalEvent(request);
            continue;
          } else if (request.domain.equals(Urls.ipUpdateHost)) {
            // Static-IP users cannot move their session by signal. A failed session creation
            // answers with the failure signal address.
            if (userDirectory.hasIpRule(request.clientAddress)) {
              // IP update from a static IP user
              DnsMessageUtil.respondSignal(request, "127.100.100.2");
              log.error("RHr, IPUPDATE signal from a static IP user found! - {}.",
                  request.clientAddress);
              continue;
            } else if (userDirectory.createIpSessionByToken(request.clientAddress,
                request.signalType, false) == null) {
              // inform the client that the IP update failed
              log.error("RHr, Couldn't create IP session with the token!");
              DnsMessageUtil.respondSignal(request, "127.100.100.1");
              continue;
            }
            // ip updated
            DnsMessageUtil.respondSignal(request, "127.100.100.100");
            // retrieve signals every 5 minutes
            if ((CommonUtil.toInt(DateUtil.formatNow("mm")) % 5) == 4) {
              statsContext.logSignalEvent(request);
            }
            continue;
          } else if (request.domain.equals(Urls.startHost) ||
              request.domain.equals(Urls.stopHost) ||
              request.domain.equals(Urls.switchHost)) {
            DnsMessageUtil.respondSignal(request, "127.100.100.100");
            statsContext.logSignalEvent(request);
            continue;
          } else if (request.domain.endsWith(Urls.appLogHost)) {
            DnsMessageUtil.respondSignal(request, "127.100.100.100");
            statsContext.logSignal(request);
            statistics.countAppLog();
            continue;
          } else if (request.domain.endsWith(Urls.proxyLogHost)) {
            DnsMessageUtil.respondSignal(request, "127.100.100.100");
            Request errReq = statsContext.logProxy(request);
            lastErrors.recordRequestError(errReq);
            statistics.countProxyLog();
            continue;
          }
        } else {
          // the IP must correspond to a local user
          request.user = userDirectory.findByIp(request.clientAddress);
        }

        if (request.user == null) {
          // let the client to login if and only if
          // the operation is enabled and the request is AAAA or A.
          if (globalConfig.slaveFlag && masterNode.masterDown) {
            log.debug("RHr, Login redireciton disabled as master node down, {}.", request.clientAddress);
            continue;
          } else if (globalConfig.enableLoginRedirection &&
              ((request.queryType == Type.A) ||
                  (request.queryType == Type.AAAA))) {
            log.debug("RHr, Login redirection for {}.", request.clientAddress);
            DnsMessageUtil.respondRedirect(request, true);
            queryCounters.countLoginRedirect();
          } else {
            queryCounters.countNoUser();
          }
          continue;
        }

        // In query-only mode, non-A/AAAA queries from known users are forwarded without operator,
        // policy or category checks.
        if (globalConfig.queryOnly &&
            (request.queryType != Type.A) && (request.queryType != Type.AAAA)) {
          log.debug("RHr, Bypass filtering by aQueryOnly, cltIp = {}, domain = {}, type = {}.",
              request.clientAddress, request.domain, request.queryType);
          forwardQuery(request);
          continue;
        }

        request.category = operatorStore.findById(request.user.opId);
        if (request.category == null) {
          log.error("RHr, No operator for {}.", request.user.name);
          continue;
        }
        // A policy bound to the user tag for this operator wins when its id is positive and it
        // exists. Otherwise the user's own policy is used, chosen by the operator's freeTimeFlag.
        if (CommonUtil.isNotEmpty(request.getUserTag())) {
          int pid = policyBindings.get(request.getUserTag(), request.user.opId);
          if (pid > 0) {
            request.policy = policyStore.getById(pid);
            if (request.policy != null) {
              log.debug("Rhr, Policy found by realUname, pname = {}.", request.policy.name);
            }
          }
        }
        if (request.policy == null) {
          request.policy = policyStore.getById(request.user.getPolicyId(request.category.freeTimeFlag));
        }
        if (request.policy == null) {
          log.error("RHr, No policy for {}.", request.user.name);
          continue;
        }

        // Starts as the policy's logOnly value. allowQuery may later overwrite it, and
        // talkToClient and the error record read the final value.
        request.hasRouting = request.policy.logOnly;

        // The category lookup is skipped for PTR queries and when the license limit is hit.
        // isOverLimit registers the client address as a side effect.
        if ((request.queryType != Type.PTR) && !isOverLimit(request)) {
          request.categoryBits = categoryLookup.getCategories(request.domain, request.queryType);
        }
        request.categoryNames = categoryNames.toNames(request.categoryBits);
        // The names and encoded ids are taken from categoryBits before filtering, so they describe
        // the domain itself rather than the reason for a block.
        request.categoryIds = CommonUtil.encodeBits(request.categoryBits);

        // allowQuery runs only while blocked is not yet set, and a refusal sets it. talkToClient
        // and the error record below read that flag. Its first matching check wins, so license and
        // account checks always come before any domain rule.
        if (!request.blocked && !allowQuery(request, lRule)) {
          request.blocked = true;
        }
        // Only blocks answered with the redirect are stored as the last error. Routed blocks are
        // logged below like any other request.
        if (request.blocked && !request.hasRouting) {
          lastErrors.recordRequestError(request);
        }
        talkToClient(request);
        // noLog, set by a global bypassLog rule, keeps the request out of the request log
        // and statistics.
        if (!request.noLog) {
          statsContext.addLog(request);
          statistics.record(request);
        }

        // shutdown() takes effect only here, after a request completes the full path. Requests that
        // leave the loop body earlier do not check it.
        if (retiring) {
          log.info("RHr, I am retiring.., RH #{}.", handlerId);
          break;
        }
      }
    }
    return;
  }
}
