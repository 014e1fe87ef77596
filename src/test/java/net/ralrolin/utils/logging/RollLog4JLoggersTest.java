/*
 * Checks that RollLog4JLoggers, watching a count the test controls, logs a forced roll message at
 * INFO and ERROR once the count changes, that it marks those events as rolling, and that it logs
 * nothing after stop.
 */
package net.ralrolin.utils.logging;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class RollLog4JLoggersTest {

	private static class SettableCount implements IDateToCount {
		/**
		 * Volatile because the roller reads it from its own thread while the test writes it.
		 */
		volatile int _count;

		public int getCount() {
			return _count;
		}

		public int getCount(long milliseconds) {
			return _count;
		}

		public int getCount(Date date) {
			return _count;
		}

		public long getThresholdMilliseconds() {
			return 5;
		}
	}

	/**
	 * Records "LEVEL message rolling" for each event, asking for the thread name while appending.
	 */
	private static class RecordingAppender extends AppenderSkeleton {
		final List<String> _events = new ArrayList<String>();

		/**
		 * Synchronized because the roller's events arrive on another thread while the test reads
		 * events().
		 */
		protected synchronized void append(LoggingEvent event) {
			_events.add(event.getLevel() + " " + event.getMessage() + " " + RollLog4JLoggers.isRollingLoggingEvent(event));
		}

		synchronized List<String> events() {
			// Returns a copy so the test can check the list while appends go on.
			return new ArrayList<String>(_events);
		}

		public boolean requiresLayout() {
			return false;
		}

		public void close() {
		}
	}

	@Test
	public void rollsLoggersWhenCountChanges() throws InterruptedException {
		RecordingAppender appender = new RecordingAppender();
		Logger logger = Logger.getLogger("roll-test");
		logger.addAppender(appender);
		// Additivity off keeps this logger's events out of the root appender, which then sees only
		// what is logged to the root directly.
		logger.setAdditivity(false);
		RecordingAppender rootAppender = new RecordingAppender();
		Logger.getRootLogger().addAppender(rootAppender);
		SettableCount count = new SettableCount();
		RollLog4JLoggers roller = new RollLog4JLoggers(count);
		try {
			logger.info("not rolling");
			Thread.sleep(50);
			count._count = 1;
			// Polls for up to about two seconds until three events reach the logger and two reach
			// the root.
			for (int i = 0; i < 200 && (appender.events().size() < 3 || rootAppender.events().size() < 2); i++) {
				Thread.sleep(10);
			}
		} finally {
			roller.stop();
		}
		String msg = RollLog4JLoggers.FORCED_ROLL_MESSAGE;
		List<String> expected = new ArrayList<String>();
		expected.add("INFO not rolling false");
		expected.add("INFO " + msg + " true");
		expected.add("ERROR " + msg + " true");
		assertEquals(expected, appender.events());
		assertEquals(expected.subList(1, 3), rootAppender.events());

		// After stop, a new count must bring no further events.
		count._count = 2;
		Thread.sleep(50);
		assertEquals(3, appender.events().size());
		logger.removeAppender(appender);
		Logger.getRootLogger().removeAppender(rootAppender);
	}
}
