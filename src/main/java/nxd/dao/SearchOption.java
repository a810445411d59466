package nxd.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Search conditions of a list page, written into a where clause. Values are put inline as SQL
 * literals with their quotes doubled.
 */
public class SearchOption {
	/** Column contains the value. */
	static final int CONTAINS = 2;
	/** Column equals the value. */
	static final int EQUALS = 4;
	/** Column is at least the value. */
	static final int FROM = 5;
	/** Column is at most the value. */
	static final int TO = 8;
	/** Joins the conditions with "and". */
	static final int AND = 11;
	/** Joins the conditions with "or". */
	static final int OR = 12;

	private final List<String> conditions = new ArrayList<>();

	public void addKw(String column, String value, int mode) {
		// Quotes are doubled so the value stays one literal, so it's becomes 'it''s'.
		String v = "'" + value.replace("'", "''") + "'";
		if (mode == CONTAINS) {
			// % and _ in the value are not escaped and act as like wildcards.
			v = "'%" + value.replace("'", "''") + "%'";
		}
		// Any other mode, EQUALS included, compares with " = ".
		String op = mode == CONTAINS ? " like " : mode == FROM ? " >= " : mode == TO ? " <= " : " = ";
		// The column goes into the text as given, unquoted.
		conditions.add(column + op + v);
	}

	public int size() {
		return conditions.size();
	}

	/** The conditions joined by AND (11) or OR (12); "" when there are none. */
	public String toSql(int joiner) {
		// Any joiner other than AND (11) gives " or ".
		return String.join(joiner == AND ? " and " : " or ", conditions);
	}
}
