/*
 * Maps domains to DNS resolvers so that queries under a domain can go to that domain's own
 * servers. add builds one resolver per domain from a comma-separated server list. findResolver
 * returns the resolver of the closest configured domain, checking the name itself first and then
 * its parents.
 */
package nxd.dictionary;

import java.util.HashMap;
import java.util.Map;

import nxd.util.CommonUtil;
import nxd.util.DomainValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

public class ConditionalForwarder {
    private static ConditionalForwarder instance = null;

    private Logger logger = null;
    private Map<String, Resolver> forwarders = null;

    private ConditionalForwarder() {
        this.logger = LoggerFactory.getLogger(getClass());
        this.forwarders = new HashMap<String, Resolver>();
    }

    public static ConditionalForwarder getInstance() {
        if (instance == null) instance = new ConditionalForwarder();
        return instance;
    }

    public void clear() {
        this.forwarders.clear();
    }

    public void add(String domain, String servers) {
        try {
            String[] ips = CommonUtil.trimAll(servers.split(","));
            Resolver resolver = new ExtendedResolver(ips);
            this.forwarders.put(domain, resolver);
        } catch (Exception ex) {
            this.logger.error("ConditionalForwarder.add, " + ex.toString());
        }
    }

    public Resolver findResolver(String domain) {
        String candidate = domain;
        Resolver resolver = this.forwarders.get(candidate);             //** First find it directly
        if (resolver != null) return resolver;

        while(candidate.indexOf('.') > -1) {                            //** Then cut each label from beginning to find parent any
            candidate = DomainValidator.parentDomain(candidate);
            resolver = this.forwarders.get(candidate);

            if (resolver != null) return resolver; 
        }

        return null;
    }
}
