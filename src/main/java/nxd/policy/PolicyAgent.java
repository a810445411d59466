/*
 * Turns a client's identity into a space-separated argument string. getArgsByToken resolves the
 * user by IP address or by token through the user store and hands it to buildArgs. buildArgs
 * always writes the global part: version, update interval and three upstream DNS servers. For a
 * known user with a known operator it then adds the operator password, the local DNS settings, the
 * log-only and safe-mode flags of the effective policy, and the filter arguments of the requested
 * mode. All stores are singletons fetched once, when the lazily created agent is constructed.
 */
package nxd.policy;

import app.core.AppConfig;
import nxd.cache.DnsSetup;
import nxd.dictionary.ItemDic;
import nxd.dictionary.OperatorDic;
import nxd.dictionary.PolicyCxblockDic;
import nxd.dictionary.PolicyDic;
import nxd.dictionary.PolicyProxyDic;
import nxd.dictionary.UserDictionary;
import nxd.util.CommonUtil;
import nxd.util.DomainValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds client argument strings from the policy, operator, local DNS and user stores.
 */
public class PolicyAgent {

    private static PolicyAgent instance = null;

    private Logger logger = null;
    private AppConfig settings = null;
    private PolicyDic policyStore = null;
    private PolicyProxyDic proxyStore = null;
    private PolicyCxblockDic cxblockStore = null;
    private OperatorDic operatorStore = null;
    private UserDictionary userStore = null;

    /**
     * Mode values accepted by buildArgs; any other value leaves out the mode-specific arguments.
     */
    public final static int MODE_AUTO_SWITCH = 1;
    public final static int MODE_PROXY = 2;

    private PolicyAgent() {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.settings = AppConfig.getInstance();
        this.policyStore = PolicyDic.getInstance();
        this.proxyStore = PolicyProxyDic.getInstance();
        this.cxblockStore = PolicyCxblockDic.getInstance();
        this.operatorStore = OperatorDic.getInstance();
        this.userStore = UserDictionary.getInstance();
    }

    public static PolicyAgent getInstance() {
        if (instance == null) {
            instance = new PolicyAgent();
        }
        return instance;
    }

    /**
     * Builds the command line arguments for a client, either in the
     * auto switch form or in the proxy form depending on the mode.
     *
     * @param user the user, or null for the global arguments only
     * @param mode MODE_AUTO_SWITCH or MODE_PROXY
     * @return the arguments separated by spaces
     */
    public String buildArgs(UniqNameUtils user, int mode) {
        StringBuilder builder = new StringBuilder();

        builder.append("-cl ");
        builder.append("nv:").append("4.7.1.6").append(' ');
        builder.append("up:").append(120).append(' ');
        String[] sd = DnsSetup.getInstance().upstreamDns;
        // Indices 0 to 2 are read without a bounds check, so upstreamDns must hold at least three
        // entries.
        builder.append("sd:").append(sd[0]).append(',').append(sd[1]).append(',').append(sd[2]).append(' ');

        // A missing user, or a user whose operator is not found, yields the global arguments only,
        // so an unknown client still gets a line such as "-cl nv:... up:120 sd:a,b,c".
        if (user == null) {
            return builder.toString().trim();
        }

        Operator op = this.operatorStore.findById(user.opId);
        if (op == null) {
            return builder.toString().trim();
        }
        builder.append("pw:").append(op.password).append(' ');

        LicenseInfo opDns = ItemDic.getInstance().getEntry(user.opId);
        // Local DNS entries are emitted only when the operator opted in, and each one only when it
        // is non-empty.
        if (opDns != null && opDns.useLocalDns) {
            if (CommonUtil.isNotEmpty(opDns.localDns)) {
                builder.append("ld:").append(opDns.localDns).append(' ');
            }
            if (CommonUtil.isNotEmpty(opDns.localDomain)) {
                builder.append("lx:").append(opDns.localDomain).append(' ');
            }
        }

        // the effective policy
        Policy policy = this.policyStore.getById(user.getPolicyId(op.freeTimeFlag));
        // The operator's free-time flag picks which of the user's policy ids applies. The policy
        // is used without a null check, so the store must hold a policy for that id.
        if (policy.logOnly) {
            builder.append("-lo ");
        }

        // safe mode
        if (policy.isSafeMode()) {
            builder.append("-ss ");
            if (policy.safeMode > 0) {
                builder.append("sm:").append(policy.safeMode).append(' ');
            }
            if (policy.safeModeWithoutYoutube) {
                builder.append("-wy ");
            }
        }

        // Unknown modes return with no filter arguments; only auto-switch tolerates a missing
        // proxy entry.
        if (mode == MODE_AUTO_SWITCH) {
            PolicyProxyEntry proxy = this.proxyStore.getById(user.opId);
            if (proxy != null) {
                builder.append(proxy.getArgs(user.opId, policy.id));
            }
        } else if (mode == MODE_PROXY) {
            // proxy
            builder.append(this.cxblockStore.getById(user.opId).getCommandLine(user.opId, policy.id));
        }
        return builder.toString().trim();
    }

    /**
     * Both branches call buildArgs, so a token that matches no user still returns the global
     * arguments; the two branches differ only in log level and message.
     */
    public String getArgsByToken(String token, int mode) {
        UniqNameUtils user = null;
        if (DomainValidator.isIpAddress(token)) {
            user = this.userStore.findByIp(token);
        } else {
            user = this.userStore.findByToken(token);
        }

        if (user == null) {
            this.logger.info("PolicyAgent.getPolicyByToken, Couldn't find a user, token = {}", token);
            return this.buildArgs(user, mode);
        }

        this.logger.debug("PolicyAgent.getPolicyByToken, Found a user, {}", user.toString());
        return this.buildArgs(user, mode);
    }
}
