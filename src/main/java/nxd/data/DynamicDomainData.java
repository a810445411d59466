package nxd.data;

/**
 * A dynamic_domain row: a domain name that points at an operator's changing address.
 */
public class DynamicDomainData {
	public int id = 0;
	public String domain = "";
	public String opName = "";
	public String ip = "";
	/**
	 * There is no sanitize here, so every value stays exactly as set.
	 */
	public String mtime = "";
}
