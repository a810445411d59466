package nxd.data;

/**
 * A category as a policy lists it; checkFlag marks the ones the policy blocks.
 */
public class CategoryData {
	public int id = 0;
	public String name = "";
	/**
	 * false by default, so a category is not blocked until marked.
	 */
	public boolean checkFlag = false;
}
