/*
 * Builds today's date as one integer; MONTH gets 1 added because Calendar counts months from zero.
 */
package zenratra.com.giscopa.util;

import java.util.Calendar;

public class DateUtil {

	/**
	 * Today as yyyymmdd, e.g. 20261217.
	 */
	public int GetDateISO() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}
}
