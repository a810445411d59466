package nxd.data;

/**
 * A tested domain and the categories the running server gives it.
 */
public class DomainTestData {
	public String domain = "";
	/**
	 * Holds the server's answer text as it came back.
	 */
	public String category = "";
}
