/*
 * Checks that DaysDateToCount counts whole days since the epoch, from milliseconds or from a Date.
 */
package net.ralrolin.utils.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class DaysDateToCountTest {

	@Test
	public void countsWholeDays() {
		DaysDateToCount counter = new DaysDateToCount();
		// 86399999 ms is one millisecond short of a day, giving 0; 90000000 / 86400000 rounds down
		// to 1.
		assertEquals(0, counter.getCount(86399999L));
		assertEquals(1, counter.getCount(90000000L));
		assertEquals(2, counter.getCount(new Date(2 * 86400000L)));
		long threshold = counter.getThresholdMilliseconds();
		assertTrue(threshold > 0 && threshold <= 86400000L);
	}
}
