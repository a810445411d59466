package nxd.cache;

/**
 * Marks that ConfigLoader has loaded the users at least once.
 */
public class UserCache
{
	private static UserCache instance = null;
	
	/**
	 * volatile lets the loader thread's flag reach other threads. It is false until the first
	 * load.
	 */
	private volatile boolean usersLoaded = false;
	
	private UserCache()
	{
	}
	
	public static synchronized UserCache getInstance()
	{
		if (instance == null) {
			instance = new UserCache();
		}
		
		return instance;
	}
	
	public void setUsersLoaded(boolean loaded)
	{
		this.usersLoaded = loaded;
	}
}
