package unnamed;

/**
 * Builds the inner join of two tables (aliased t1 and t2) on one column each, optionally filtered
 * on a column of t2. The filter value is put in as given, so it may carry an ORDER BY clause.
 */
public class SqlJoinBuilder {

	public static String build(String leftTable, String rightTable, String leftColumn, String rightColumn) {
		return "SELECT * FROM " + leftTable + " t1 INNER JOIN " + rightTable + " t2 ON t1." + leftColumn
				+ " = t2." + rightColumn;
	}

	public static String build(String leftTable, String rightTable, String leftColumn, String rightColumn,
			String whereColumn, String whereValue) {
		return build(leftTable, rightTable, leftColumn, rightColumn) + " WHERE t2." + whereColumn + " = " + whereValue;
	}
}
