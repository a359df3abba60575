/*
 * Runs one worker thread that polls a MessageQueue, hands each message to the listener and records
 * how long the current message has been processing, for the group's watchdog. start creates a new
 * thread on each call. stop only clears thisThread, so the old thread leaves its loop when it next
 * checks the condition, after its current message or sleep.
 */
package org.ne81.commons.thread;

import org.ne81.commons.util.IdelCalculator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SenderThreadAdpater<E> implements SenderThread<E> {
	private final Logger logger = LoggerFactory.getLogger(SenderThreadAdpater.class);

	/**
	 * Volatile so a stop or start from the control thread is seen by the running loop at its next
	 * check.
	 */
	protected volatile Thread thisThread = null;
	private SenderThreadProcessListener<E> listener;
	
	public MessageQueue<E> messageQueue;
	public SenderThreadAdpater(MessageQueue<E> messageQueue,SenderThreadProcessListener<E> listener){
		this.messageQueue = messageQueue;
		this.listener = listener;
		runtime = System.currentTimeMillis();
	}
	
public void start() {
		thisThread = new Thread(this);
		thisThread.start();
	}

	public void stop() {
		thisThread = null;
		processing = false;
	}

	private long runtime;
	private boolean processing = false;
	private E currentMessage;
	
	private IdelCalculator idel = new IdelCalculator();
	
public void run() {
		while (thisThread == Thread.currentThread()) {
			// Set on every loop turn, so while processing is true getRuntime measures from when
			// this message was taken; taken at 1000 ms and asked at 4500 ms, it returns 3500.
			runtime = System.currentTimeMillis();
			
			E message = messageQueue.get();
			if (message != null) {
				processing = true;			//启动超时控制	
				currentMessage = message;
				 
				 idel.start();
				 
				try {
					this.listener.process(message);
				} catch (RuntimeException e) {
					// The message is dropped and the sender goes on with the next one.
					logger.error(this.getClass().getName() + ":" + e.getMessage(), e);
				}
				idel.end();
				
				currentMessage = null;
				processing = false;		//停止超时控制
			} else {								//发送队列为空时，暂时将线程悬挂
				try {
					// When the queue is empty, poll again after 50 ms instead of spinning.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					logger.debug("InterruptedException:" + e.getMessage());
				}
			}
		}
		logger.debug(this.getClass().getName() + "线程已退出");
	}
	
	public boolean isRunning() {
		if (thisThread != null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public E getCurrentMessage() {
		return currentMessage;
	}

	@Override
	public long getRuntime(){
		if (processing) {
			return System.currentTimeMillis() - runtime;
		} else {
			return 0;
		}
	}
	
	public IdelCalculator getIdelCalculator() {
		return idel;
	}
}
