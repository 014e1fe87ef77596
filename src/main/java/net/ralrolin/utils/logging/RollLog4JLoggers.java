package net.ralrolin.utils.logging;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A class to roll all the loggers Log4J knows about (except for any that have no Appenders) when the current count
 * differs from the last one seen. It does this by running a thread that sleeps until the count is expected to change
 * and then compares the counts.
 * 
 */
public class RollLog4JLoggers {
	/**
	 * Message logged at INFO and ERROR level to force the logs to roll.
	 */
	public static final String FORCED_ROLL_MESSAGE = "Forced rotation of log file";
	/**
	 * isRollingLoggingEvent matches on this name to recognise the roll messages.
	 */
	private static final String THREAD_NAME = RollLog4JLoggers.class.getName() + "-thread";
	
	/**
	 * Roll all the loggers that are currently registered, and the root logger, which
	 * getCurrentLoggers leaves out.
	 */
	private static void rollLoggers() {
		@SuppressWarnings("unchecked")
		Vector<Logger> all = new Vector<Logger>(Collections.list(LogManager.getCurrentLoggers()));
		all.add(LogManager.getRootLogger());
		for (Enumeration<Logger> loggers = all.elements(); loggers.hasMoreElements();) {
			Logger logger = loggers.nextElement();
			@SuppressWarnings("unchecked")
			Enumeration<Appender> appenders = logger.getAllAppenders();
			// Loggers without appenders are skipped. Logging at both INFO and ERROR reaches
			// appenders whose threshold lets through only one of those levels.
			if (appenders != null && appenders.hasMoreElements()) {
				logger.info(FORCED_ROLL_MESSAGE);
				logger.error(FORCED_ROLL_MESSAGE);
			}
		}
	}
	
	private Thread _task;
	private RollLogTask _roller;
	
	/**
	 * Inner class to poll at key times (midnight for example) and then execute a roll of all Log4J logs.
	 */
	class RollLogTask implements Runnable {
		private int _curCount;
		private IDateToCount _counter;
		
		public RollLogTask(IDateToCount counter) {
			_counter = counter;
			// Taking the count here means the first pass of run does not roll.
			_curCount = _counter.getCount();
		}
		
		public void run() {
			while (true) {
				// Rolls only when the count changes. If the thread wakes early, it rolls nothing
				// and sleeps again.
				int newCount = _counter.getCount();
				if (newCount != _curCount) {
					_curCount = newCount;
					rollLoggers();
				}
		  		// Sleep until new count is hit
		  		try {
		  			Thread.sleep(_counter.getThresholdMilliseconds());
		  		} catch (InterruptedException e) {
		  			// An interrupt that arrives outside sleep leaves the flag set, so the next
		  			// sleep throws and the loop still ends.
		  			break;
		  		}
			}
		}
	}

	public RollLog4JLoggers() {
		this(new DaysDateToCount());
	}

	public RollLog4JLoggers(IDateToCount counter) {
		_roller = new RollLogTask(counter);
		_task = new Thread(_roller);
		_task.setName(THREAD_NAME);
		// Daemon, so this thread never keeps the JVM alive.
		_task.setDaemon(true);
		_task.start();
	}
	
	/**
	 * Spins on isAlive until the thread has left run; the caller is blocked until then.
	 */
	public void stop() {
		_task.interrupt();
		// Wait to stop
		while (_task.isAlive()) {
			// pass
		}
	}
	
	/**
	 * Checks whether the event was logged by the rolling thread.
	 * 
	 * @param event
	 * @return true if the event's thread name is the rolling thread's name
	 */
	public static boolean isRollingLoggingEvent(LoggingEvent event) {
		String threadName = event.getThreadName();
		// Matches by name only, so any thread given this same name also counts.
		return threadName.equals(THREAD_NAME);
	}
}
