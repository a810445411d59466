/*
 * Keeps one shared list of address prefixes and answers whether a client address may use the
 * service; an empty list lets every address through, otherwise the address must start with one of
 * the entries.
 */
package nxd.dictionary;

import java.util.ArrayList;
import java.util.Iterator;

public class AllowedIpList extends ArrayList<String> {
    private static AllowedIpList instance = null;
    private static final long serialVersionUID = 554561163397453319L;

    private AllowedIpList() {}

    public static AllowedIpList getInstance() {
        if (AllowedIpList.instance == null)
            AllowedIpList.instance = new AllowedIpList();

        return AllowedIpList.instance;
    }

    public synchronized boolean isAllowed(String ip) {
        if (this.isEmpty()) return true;

        ip += '.';

        Iterator<String> iter = this.iterator();

        while (iter.hasNext()) {
            if (ip.startsWith(iter.next())) {
                return true;
            }
        }

        return false;
    }

    public synchronized void printList() {
        System.out.println("[AllowedIpList]");

        for(String ip : this) {
            System.out.println(ip);
        }

        System.out.println("");
    }
}
