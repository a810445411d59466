package nxd.data;

/**
 * The licence as LicenseManager holds it.
 */
public class LicenseData {
	/**
	 * A plain holder; nothing here checks or trims the key.
	 */
	public String licKey = "";
	public String endDate = "";
	public int maxUser = 0;
	public int blacklistType = 0;
	public boolean isTrial = false;
	public boolean isExpired = false;
}
