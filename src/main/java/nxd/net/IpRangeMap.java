package nxd.net;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import nxd.policy.UniqNameUtils;

/**
 * Ranges of text keys mapped to users. Keys are compared as strings, so callers give fixed-width
 * addresses (DomainValidator.normalizeIp), optionally behind a prefix such as the operator name.
 */
public class IpRangeMap {

    /**
     * Both ends are inclusive.
     */
    private static class Range {
        String start;
        String end;
        UniqNameUtils value;

        Range(String start, String end, UniqNameUtils value) {
            this.start = start;
            this.end = end;
            this.value = value;
        }
    }

    // start key -> ranges starting there
    private TreeMap<String, List<Range>> ranges = null;

    public IpRangeMap() {
        ranges = new TreeMap<String, List<Range>>();
    }

    public void addRange(String start, String end, UniqNameUtils value) {
        put(new Range(start, end, value));
    }

    private void put(Range r) {
        // Several ranges may share a start key. They keep insertion order, and within one start
        // the first added wins in find().
        ranges.computeIfAbsent(r.start, k -> new ArrayList<Range>()).add(r);
    }

    public void addAll(IpRangeMap other) {
        for(List<Range> list : other.ranges.values()) {
            for(Range r : list) {
                // The Range objects are shared with the other map, not copied.
                put(r);
            }
        }
    }

    public void clear() {
        ranges.clear();
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    /**
     * The user of the nearest range starting at or below the key that still covers it, or null.
     */
    public Object find(String key) {
        // Walks start keys from the nearest one downwards, and the first range whose end reaches
        // the key wins, so an inner range beats an enclosing one. With "10"-"50" and "20"-"30",
        // key "25" finds the inner range, while "40" skips it and finds the outer. When nothing
        // covers the key, every earlier start is scanned.
        for(List<Range> list : ranges.headMap(key, true).descendingMap().values()) {
            for(Range r : list) {
                if(key.compareTo(r.end) <= 0) {
                    // A range stored with a null value matches but still yields null, so
                    // contains() reports false for it.
                    return r.value;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(List<Range> list : ranges.values()) {
            for(Range r : list) {
                sb.append(r.start).append(" - ").append(r.end).append(" = ")
                        .append(r.value == null ? null : r.value.name).append('\n');
            }
        }
        return sb.toString();
    }
}
