/*
 * Holds one IP's token with the DateUtil.now() value taken at creation; IpTokenDic compares this
 * timestamp with its expiry window and renews it when the token matches.
 */
package nxd.dictionary;

import nxd.util.DateUtil;

class IpTokenEntry {
    public String ip = null;
    public String token = null;
    public int timestamp = 0;

    public IpTokenEntry(String ip, String token)
    {
        this.ip = ip;
        this.token = token;
        this.timestamp = DateUtil.now();
    }

    public void printEntry()
    {
        System.out.printf("%s, %s, %s\n", ip, token, timestamp);
    }
}
