package nxd.data;

/**
 * A custom domain and the category it is put in.
 */
public class CategoryDomainData {
	public int categoryId = 0;
	/**
	 * There is no sanitize here, so the domain stays exactly as set.
	 */
	public String domain = "";
}
