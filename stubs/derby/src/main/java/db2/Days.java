/*
 * Stand-in for a DB2 for i built-in function, for the database stand-in (Apache Derby).
 * Derby has no DAYS(); the schema (src/main/resources/sql/adapter.sql) declares this method
 * as the SQL function DAYS(TIMESTAMP) that Connection.purge calls.
 */
package db2;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class Days {

	private static final LocalDate FIRST = LocalDate.of(1, 1, 1);

	/**
	 * DB2's DAYS: one more than the number of days from January 1, 0001 to the date of t.
	 */
	public static Integer days(Timestamp t) {
		if (t == null) return null;
		return (int) ChronoUnit.DAYS.between(FIRST, t.toLocalDateTime().toLocalDate()) + 1;
	}
}
