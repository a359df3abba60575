package org.ne81.commons.util;

/**
 * Tells how idle a thread is: start() and end() enclose each piece of work, and toString gives
 * the work done, the time spent in it and the idle time since this calculator was made.
 */
public class IdelCalculator {
	private final long created = System.currentTimeMillis();
	private long startTime;
	private long busyTime;
	private long count;

	public synchronized void start() {
		startTime = System.currentTimeMillis();
	}

	public synchronized void end() {
		busyTime += System.currentTimeMillis() - startTime;
		count++;
	}

	@Override
	public synchronized String toString() {
		long total = System.currentTimeMillis() - created;
		long idle = total - busyTime;
		long percent = (total == 0) ? 100 : idle * 100 / total;
		return "handled " + count + ", busy " + busyTime + " ms, idle " + idle + " ms of " + total
				+ " ms (" + percent + "% idle)";
	}
}
