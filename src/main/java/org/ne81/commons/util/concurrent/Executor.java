package org.ne81.commons.util.concurrent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ne81.commons.util.LogAccessFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps submitted strings in a LogAccessFile and hands them to the listener in batches on one
 * worker thread. The worker starts on submit and ends when nothing is left; what an earlier
 * Executor on the same log did not run is run when this one is made.
 */
public class Executor implements Runnable {
	private final Logger logger = LoggerFactory.getLogger(Executor.class);
	private ExecutorListener listener;
	private LogAccessFile laf;
	private long maxLogSize;
	private boolean daemon;
	private int batchSize;

	private Thread thisThread;
	private Object lock = new Object();

	/**
	 * @param listener 处理每批字符串
	 * @param logName 日志文件名
	 * @param maxLogSize 日志超过此字节数时，在全部执行完后清空
	 * @param daemon 工作线程是否为守护线程
	 * @param batchSize 每次 call 最多的字符串数
	 */
	public Executor(ExecutorListener listener, String logName, long maxLogSize, boolean daemon,
			int batchSize) throws IOException {
		this.listener = listener;
		this.maxLogSize = maxLogSize;
		this.daemon = daemon;
		this.batchSize = batchSize;
		laf = new LogAccessFile(logName);
		synchronized (lock) {
			if (laf.ready()) {
				startWorker();
			}
		}
	}

	public void submit(String string) throws IOException {
		synchronized (lock) {
			laf.writeAsJson(string);
			if (thisThread == null) {
				startWorker();
			}
		}
	}

	private void startWorker() {
		thisThread = new Thread(this);
		thisThread.setDaemon(daemon);
		thisThread.start();
	}

	@Override
	public void run() {
		try {
			List<String> list;
			while ((list = nextBatch()) != null) {
				listener.call(list);
				laf.mark();
			}
		} catch (Exception e) {
			// The worker ends; the next submit starts another.
			logger.error(this.getClass().getName() + ":" + e.getMessage());
			synchronized (lock) {
				thisThread = null;
			}
		}
	}

	/**
	 * @return the next unread strings, or null when nothing is left: the worker then ends, and
	 *         a log over maxLogSize is emptied
	 */
	private List<String> nextBatch() throws IOException {
		synchronized (lock) {
			if (!laf.ready()) {
				if (laf.length() > maxLogSize) {
					laf.clear();
				}
				thisThread = null;
				return null;
			}
			List<String> list = new ArrayList<String>();
			while (list.size() < batchSize && laf.ready()) {
				list.add(laf.readLineFromJson(String.class));
			}
			return list;
		}
	}
}
