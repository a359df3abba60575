/*
 * Contract for a worker on its own thread that reports its current message and how long it has
 * run.
 */
package org.ne81.commons.thread;

public interface SenderThread<E> extends Runnable {
	public abstract void start();
	public abstract void stop();
	public abstract E getCurrentMessage(); 
	/**
	 * 
	 * @return 线程启动后的线程运行时间，空闲时返回0
	 */
	public abstract long getRuntime();
	public abstract boolean isRunning();
}
