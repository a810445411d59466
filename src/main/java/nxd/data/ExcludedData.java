package nxd.data;

/**
 * A domain kept out of the built-in list, and why.
 */
public class ExcludedData {
	public int id = 0;
	public String ctime = "";
	public String domain = "";
	/**
	 * There is no sanitize here, so the domain and reason stay exactly as set.
	 */
	public String reason = "";
}
