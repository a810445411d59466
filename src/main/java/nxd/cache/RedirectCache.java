package nxd.cache;

/**
 * The block redirect IP (config.block_redi_ip), pushed here by ConfigLoader on every config load.
 */
public class RedirectCache
{
	private static RedirectCache instance = null;
	
	/**
	 * volatile lets the loader's new IP reach the request threads. The value is "" until the first
	 * set.
	 */
	private volatile String blockRedirectIp = "";
	
	private RedirectCache()
	{
	}
	
	public static synchronized RedirectCache getInstance()
	{
		if (instance == null) {
			instance = new RedirectCache();
		}
		
		return instance;
	}
	
	public void setBlockRedirectIp(String ip)
	{
		this.blockRedirectIp = ip;
	}
	
	public String getBlockRedirectIp()
	{
		return this.blockRedirectIp;
	}
}
