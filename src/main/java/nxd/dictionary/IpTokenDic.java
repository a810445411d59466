package nxd.dictionary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nxd.util.DateUtil;

/**
 * Remembers the last token seen per IP, with a sliding expiry of expirySeconds.
 */
public class IpTokenDic {
    private Map<String, IpTokenEntry> cache = null;

    private final int expirySeconds = 120;

    public IpTokenDic()
    {
        cache = new ConcurrentHashMap<>();
    }

    /**
     * 주어진 IP의 저장된 토큰 값 반환.
     * 
     * 1) 없는 경우: null 반환
     * 2) 만료된 경우: null 반환 & 새 토큰으로 대체
     * 3) 현재 값과 다른 경우: 저장된 값 반환
     * 4) 현재 값과 일치할 경우: 저장된 값 반환 (만료 시각은 경신)
     */
    public String checkToken(String ip, String token)
    {
        String oldToken = null;

        IpTokenEntry entry = cache.get(ip);
        // An entry older than 120 seconds counts as absent and is overwritten, so the caller gets
        // null as for a new IP.
        if (entry == null || entry.timestamp < DateUtil.now() - expirySeconds) {    // case 1, 2
            cache.put(ip, new IpTokenEntry(ip, token));
        } else {
            oldToken = entry.token;     // case 3, 4
            // Only a matching token extends the lifetime; a different token leaves the stored one
            // and its time unchanged.
            if (entry.token.equals(token)) entry.timestamp = DateUtil.now();    // case 4
        }
        return oldToken;
    }

    public void printAll()
    {
        System.out.println("[IpTokenDic]");
        for (IpTokenEntry entry : cache.values()) {
            entry.printEntry();
        }
    }
}
