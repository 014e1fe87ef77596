package net.ralrolin.utils.logging;

import java.util.Calendar;
import java.util.Date;

/**
 * Converts dates to day counts.
 */
public class DaysDateToCount implements IDateToCount {

	private static long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000L;
	
	/**
	 * @return Day count for today, derived from the current year and day in year.
	 */
	public int getCount() {
		Calendar calendar = Calendar.getInstance();
		// Each earlier year counts as the calendar's maximum year length, so this is not a true
		// day count. It changes once per local day and is only fit for spotting a change. It is on
		// a different scale from getCount(long).
		int prevYearDays = (calendar.get(Calendar.YEAR) - 1) * calendar.getMaximum(Calendar.DAY_OF_YEAR);
		
		return prevYearDays + calendar.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * @return Number of whole days since the epoch.
	 */
	public int getCount(long milliseconds) {
		// Whole UTC days since the epoch, ignoring the time zone; for example 90,000,000 ms gives
		// 1.
		return (int)(milliseconds / MILLISECONDS_PER_DAY);
	}
	
	public int getCount(Date date) {
		return getCount(date.getTime());
	}

	/**
	 * Milliseconds from now until the next local midnight. Adding to DAY_OF_MONTH carries over
	 * into the month and year.
	 */
	public long getThresholdMilliseconds() {
		Calendar calendar = Calendar.getInstance();
		long curTime = calendar.getTimeInMillis();
		// Advance to tomorrow
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		// Set time to first tick of the day
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
		
		long newTime = calendar.getTimeInMillis();
		return newTime - curTime;
	}
}
