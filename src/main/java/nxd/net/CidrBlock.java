package nxd.net;

import nxd.util.DomainValidator;

/**
 * An IPv4 CIDR block such as "192.168.0.0/24", given as its first and last address.
 */
public class CidrBlock {

    private String startIp = null;
    private String endIp = null;

    /**
     * Throws IllegalArgumentException when the text is not "address/bits" with bits 0 to 32.
     */
    public CidrBlock(String cidr) {
        String[] arr = cidr.trim().split("/");
        // The pattern allows only one or two digits, so negatives and three digits fail here,
        // while 33 to 99 are caught below.
        if(arr.length != 2 || !DomainValidator.isIp(arr[0]) || !arr[1].matches("\\d{1,2}")) {
            throw new IllegalArgumentException("Invalid CIDR, " + cidr);
        }
        int bits = Integer.parseInt(arr[1]);
        if(bits > 32) {
            throw new IllegalArgumentException("Invalid CIDR, " + cidr);
        }
        long mask = (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
        long start = DomainValidator.ipToLong(arr[0]) & mask;
        startIp = DomainValidator.toIpAddress(String.valueOf(start));
        endIp = DomainValidator.toIpAddress(String.valueOf(start | (~mask & 0xFFFFFFFFL)));
    }

    public String getStartIp() {
        return startIp;
    }

    public String getEndIp() {
        return endIp;
    }
}
