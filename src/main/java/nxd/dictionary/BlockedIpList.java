/*
 * Keeps one shared list of address prefixes and reports whether a client address starts with any
 * of them; an empty list blocks nothing, and printList dumps the entries under a header.
 */
package nxd.dictionary;

import java.util.ArrayList;
import java.util.Iterator;

public class BlockedIpList extends ArrayList<String> {
    private static BlockedIpList instance = null;
    private static final long serialVersionUID = 5129674157135373805L;

    private BlockedIpList() {}

    public static BlockedIpList getInstance() {
        if (BlockedIpList.instance == null)
            BlockedIpList.instance = new BlockedIpList();

        return BlockedIpList.instance;
    }

    public synchronized boolean isBlocked(String ip) {
        if (this.size() == 0) return false;

        Iterator<String> iter = this.iterator();
        boolean isBlocked = false;

        while (iter.hasNext()) {
            String prefix = iter.next();
            System.out.println("--" + prefix);

            if (ip.startsWith(prefix)) {
                isBlocked = true;
                break;
            }
        }

        return isBlocked;
    }

    public synchronized void printList() {
        System.out.println("[BlockedIpList]");

        for(String ip : this) {
            System.out.println(ip);
        }

        System.out.println("");
    }
}
