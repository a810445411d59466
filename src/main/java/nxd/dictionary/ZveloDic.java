/*
 * Looks up the categories of a domain through DNS: queryCategory sends a TXT question under the
 * category service host, built from the domain, a checksum and the license auth id, and turns the
 * answer into a BitSet. The question needs a key that the thread's run loop fetches at start and
 * renews once a day; the loop also rechecks the license every minute, setting bypassFlag to turn
 * queries off. initResolver chooses the upstream resolver that the lookups use.
 */
package nxd.dictionary;

import java.net.IDN;
import java.util.BitSet;

import app.core.AppConfig;
import app.core.LicenseManager;
import nxd.cache.ResolverFactory;
import nxd.util.CommonUtil;
import nxd.util.DomainValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

public class ZveloDic extends Thread {

    private static ZveloDic instance = null;
    private Logger logger = null;
    private AppConfig config = null;
    private LicenseManager license = null;
    private static final String zveloHost = "url.zvelo.com";
    private String diaKey = null;
    private Resolver resolver = null;
    public boolean bypassFlag = false;

    private ZveloDic() {
        setName("ZveloDic");
        logger = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();
        license = LicenseManager.getInstance();
    }

    public static ZveloDic getInstance() {
        if(instance == null) {
            instance = new ZveloDic();
        }
        return instance;
    }

    public boolean hasDiaKey() {
        return CommonUtil.isNotEmpty(diaKey);
    }

    public void initResolver() {
        resolver = ResolverFactory.getInstance().getResolver(config.upstreamDnsList);
    }

    /**
     * Processes each byte most significant bit first from a start value of 0xFFFF with no final
     * XOR, taking the bytes in the platform default charset. Bits shifted above bit 15 never
     * affect the result and are masked off at the end. The hex has no leading zeros, so a value of
     * 0x0ABC is returned as abc.
     */
    private String crc16Hex(String str) {
        // CRC-16-CCITT
        int crc = 0xFFFF;
        int polynomial = 0x1021;

        byte[] bytes = str.getBytes();
        for(byte b : bytes) {
            for(int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7-i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if(c15^bit) {
                    crc ^= polynomial;
                }
            }
        }

        crc &= 0xffff;
        return Integer.toHexString(crc);
    }

    /**
     * Returns null when bypassFlag is set, when a non-ASCII name cannot be converted by IDN, when
     * no key has been fetched, when no TXT record comes back, or when the lookup fails.
     */
    public BitSet queryCategory(String domain) {
        if(bypassFlag) {
            logger.error("ZDf, bypassFlag == true!");
            return null;
        }

        logger.debug("ZDf, domain = {}", domain);
        try {
            if(!CommonUtil.isAscii(domain)) {
                domain = IDN.toASCII(domain);
            }
        } catch(Exception e) {
            logger.error("ZDf, {}, {}", domain, e.toString());
            return null;
        }

        if(diaKey == null) {
            logger.error("ZDf, No diaKey!");
            return null;
        }

        //CRC16 (domain+dia+authId)
        String crc = crc16Hex(String.format("%s%s%s", domain, diaKey, license.getAuthId()).toLowerCase());

        // 0.{domain}.{CRC16-hex}.{authId}.url.zvelo.com
        String q = String.format("0.%s.%s.%s.%s", domain, crc, license.getAuthId(), zveloHost);
        logger.debug("ZDf, question = {}", q);

        BitSet bitCats = null;
        try {
            Lookup lookup = new Lookup(q, Type.TXT);
            lookup.setResolver(resolver);
            Record[] records = lookup.run();
            // Only the first TXT record is read; for a record text of 12_40 the category list
            // becomes 12,40.
            if(records != null && records.length > 0) {
                // strip quotes and trailing data, then turn '_' into ','
                String categoryList = records[0].rdataToString().replaceAll("\"|\\s.*$|\\\\.+$", "").replace('_', ',');
                bitCats = CommonUtil.toBitSet(categoryList);
            }
        } catch(Exception e) {
            logger.error("ZDf, {}", e.toString());
        }

        return bitCats;
    }

    /**
     * Without a professional license the check only logs and the key is still requested. On
     * failure the previous key is kept and false is returned.
     */
    private boolean fetchDiaKey() {
        if(!license.isProfessional()) {
            logger.error("ZDuDK, No Zvelo license!");
        }

        String dk = DomainValidator.requestKey(license.getAuthToken(), 20);
        if(CommonUtil.isNotEmpty(dk)) {
            diaKey = dk;
            return true;
        }

        return false;
    }

    /**
     * bypassFlag follows the license on every call, so queries resume once a professional license
     * is reported.
     */
    private void checkLicense() {
        if(!license.isProfessional()) {
            logger.error("ZDcL, No Zvelo license!");
            bypassFlag = true;
        } else {
            bypassFlag = false;
        }
    }

    @Override
    public void run() {

        // get diaKey
        while((fetchDiaKey() == false)) {
            logger.error("ZDr, No diaKey retrieved yet!");
            CommonUtil.sleep(5000);
        }

        logger.info("ZDr, diaKey retrieved.");
        checkLicense();

        int cnt = 0;
        // Each pass sleeps 60 seconds, so 1440 passes are 1440 minutes, one day; a failed renewal
        // keeps the old key until the next renewal.
        while(true) {
            // renew diaKey every day
            if(cnt >= 1440) {
                cnt = 0;
                fetchDiaKey();
            }
            checkLicense();

            CommonUtil.sleep(60000);
            cnt ++;
        }
    }
}
