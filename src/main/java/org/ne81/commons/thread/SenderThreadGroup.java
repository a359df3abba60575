/*
 * Spreads queued messages over a fixed set of SenderThreadAdpater workers that share one
 * MessageQueue, watched by a control thread. put starts the control thread lazily and enqueues
 * under the same lock. The control thread starts every worker, then every 100 ms restarts workers
 * that are stopped or busy for more than the timeout. It exits once 3 s pass with an empty queue
 * and no busy worker, and it stops all workers as it leaves.
 */
package org.ne81.commons.thread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 线程组 SenderThreadGroup
 * <br/> 
 * <br/> 1. 支持两种数据管理（MessageQueue）方式，
 * <br/> 默认为简单队列(SimpleMessageQueue)
 * <br/> 使用简单队列时，队列数据在内存
 * <br/> 2. LafMessageQueue，为基于文件的消息队列实现。
 * <br/>

* @see SenderThreadAdpater
*/
public class SenderThreadGroup<E> implements Runnable {
	private final Logger logger = LoggerFactory.getLogger(SenderThreadGroup.class);
	protected SenderThreadAdpater<?>[] senderThreads;
	
	protected MessageQueue<E> messageQueue;
	private long timeout;
	
	private Thread thisThread;
	private Object lock = new Object();
	
	private long runtime = System.currentTimeMillis();
	
	public SenderThreadGroup(int threadCount,SenderThreadProcessListener<E> listener) {
		this(threadCount,listener,new SimpleMessageQueue<E>());
	}
	
	public SenderThreadGroup(int threadCount,SenderThreadProcessListener<E> listener,MessageQueue<E> messageQueue) {
		super();
    	this.messageQueue = messageQueue;
    	senderThreads = new SenderThreadAdpater[threadCount];
    	for (int i=0 ; i < threadCount; i++) {
    		senderThreads[i] = new SenderThreadAdpater<E>(messageQueue,listener);
    	}
    	// Thirty seconds; a message processed longer than this gets its worker restarted.
    	timeout = 1000 * 30;
	}	
	public void put(E e) {	
		synchronized (lock) {
			// Both the start check here and the exit decision in run hold lock, so a put either
			// refreshes runtime before the control thread decides to exit or sees thisThread null
			// and starts a new one.
			if (thisThread == null) {
				thisThread = new Thread(this);
				thisThread.start();
			}
			messageQueue.put(e);
			runtime = System.currentTimeMillis();
		}
		
	}
	public int size() {
		return messageQueue.size();
	}

	/**
	 * 线程组控制线程：启动所有发送线程，每隔100毫秒检查一次，
	 * 超时的发送线程将被停止并重启；
	 * 消息队列为空且发送线程空闲超过3秒后退出，每10秒输出一次空闲统计。
	 */
	@Override
	public void run() {
		try {
			for (int i = 0; (senderThreads != null) && (i < senderThreads.length); i++) {				
				senderThreads[i].start();
			}
			long start = System.currentTimeMillis();
			while (
					(Thread.currentThread() == thisThread)) {
				boolean running = false;
				for (int i = 0; i < senderThreads.length; i++) {
					// For example, getRuntime 30500 exceeds 30000, so the worker is stopped; the
					// isRunning check just below then starts a fresh thread for it.
					if (senderThreads[i].getRuntime() > timeout) {		
						logger.debug(senderThreads[i].getClass().getName() + " 发送线程["+i+"]" + timeout/1000 + "超时重启");
						senderThreads[i].stop();
					}
					if (!senderThreads[i].isRunning()) {
						senderThreads[i].start();
					} 
					if (!running && senderThreads[i].getRuntime() > 0) {
						running = true;
					}		
				}
				
				synchronized (lock) {
					// Runs at most every 3 s after the last put or refresh; if work remains,
					// runtime is reset and the check waits another 3 s.
					if ((System.currentTimeMillis() - runtime) > 3000) {					
						if ((messageQueue.size() == 0) && (!running)) {
							thisThread = null;
						} else {
							runtime = System.currentTimeMillis();
						}
					}
				}
				
				// Every 10 s, log each worker's idle statistics at debug level.
				if ((System.currentTimeMillis() - start) > 10000) {
					for (int i = 0; i < senderThreads.length; i++) {
						logger.debug(senderThreads[i].getIdelCalculator().toString());
					}
					start = System.currentTimeMillis();
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			logger.error(this.getClass().getName() + ":" + ex.getMessage());
			ex.printStackTrace();
		}
		logger.debug(this.getClass().getName() + "退出");
		
		for (int i = 0; (senderThreads != null) && (i < senderThreads.length); i++) {				
			senderThreads[i].stop();
		}
	}		
}
