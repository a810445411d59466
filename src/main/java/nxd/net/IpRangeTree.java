/*
 * Stores IPv4 ranges in a TreeMap keyed by their start address as a number, with all ranges
 * sharing a start kept in one list in the order they were added. addRange and addAll fill the map.
 * find walks the starts from the address downward and returns the first range whose end reaches
 * the address. DomainValidator converts between addresses and numbers.
 */
package nxd.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nxd.util.DomainValidator;

/**
 * IPv4 address ranges compared as numbers. find() gives the matching range as "start-end".
 */
public class IpRangeTree {

    // start number -> ranges starting there, each {start, end}
    private TreeMap<Long, List<long[]>> ranges = null;

    public IpRangeTree() {
        ranges = new TreeMap<Long, List<long[]>>();
    }

    public void addRange(String startIp, String endIp) {
        long start = DomainValidator.ipToLong(startIp);
        ranges.computeIfAbsent(start, k -> new ArrayList<long[]>()).add(new long[]{start, DomainValidator.ipToLong(endIp)});
    }

    public void addAll(IpRangeTree other) {
        for(List<long[]> list : other.ranges.values()) {
            for(long[] r : list) {
                // The same arrays are added, so both trees hold them.
                ranges.computeIfAbsent(r[0], k -> new ArrayList<long[]>()).add(r);
            }
        }
    }

    public void clear() {
        ranges.clear();
    }

    public boolean isEmpty() {
        return ranges.isEmpty();
    }

    /**
     * The nearest range starting at or below the address that still covers it, or null.
     */
    public Object find(String ip) {
        if(!DomainValidator.isIp(ip)) {
            return null;
        }
        long n = DomainValidator.ipToLong(ip);
        for(List<long[]> list : ranges.headMap(n, true).descendingMap().values()) {
            for(long[] r : list) {
                if(n <= r[1]) {
                    return toText(r);
                }
            }
        }
        return null;
    }

    private String toText(long[] r) {
        return DomainValidator.toIpAddress(String.valueOf(r[0])) + "-" + DomainValidator.toIpAddress(String.valueOf(r[1]));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for(Map.Entry<Long, List<long[]>> e : ranges.entrySet()) {
            for(long[] r : e.getValue()) {
                // A length above 1 means a range follows "[", so a separator is needed.
                if(sb.length() > 1) sb.append(", ");
                sb.append(toText(r));
            }
        }
        return sb.append("]").toString();
    }
}
