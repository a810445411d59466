package nxd.util;

import java.util.Comparator;

/**
 * Orders rows of text fields by one column, ignoring case.
 */
public class RowComparator implements Comparator<String[]> {
	private final int column;

	public RowComparator(int column) {
		this.column = column;
	}

	@Override
	public int compare(String[] a, String[] b) {
		// Both rows must have an entry at column, or the array access throws.
		return CommonUtil.toStr(a[column]).compareToIgnoreCase(CommonUtil.toStr(b[column]));
	}
}
