package net.ralrolin.utils.logging;

import java.util.Date;

/**
 * Counts differences between dates. eg number of days, number of hours etc.
 */
public interface IDateToCount {

	/**
	 * @return Current count for the current date/time
	 */
	int getCount();
	
	/**
	 * @param milliseconds
	 * @return Count at milliseconds
	 */
	int getCount(long milliseconds);

	/**
	 * @param date
	 * @return Count at date
	 */
	int getCount(Date date);

	/**
	 * @return Number of milliseconds one would need to sleep before the count changes
	 */
	long getThresholdMilliseconds();

}
