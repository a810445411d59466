package nxd.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes event records (the fields joined by '|', then the message) to the event log.
 */
public class StatsWriter
{
	private static StatsWriter instance = null;
	
	private Logger logger = null;
	
	private StatsWriter()
	{
		this.logger = LoggerFactory.getLogger(this.getClass());
	}
	
	/**
	 * Synchronized so that two threads calling this first cannot each create an instance.
	 */
	public static synchronized StatsWriter getInstance()
	{
		if (instance == null) {
			instance = new StatsWriter();
		}
		
		return instance;
	}
	
	public void writeEvent(String[] fields, String message)
	{
		// A null fields array throws NullPointerException in String.join; a null element prints as
		// "null".
		this.logger.warn("{} - {}", String.join("|", fields), message);
	}
}
