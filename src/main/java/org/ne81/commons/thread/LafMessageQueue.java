/*
 * File-backed MessageQueue that writes each message as a JSON line through LogAccessFile and reads
 * messages back one line at a time, marking the file after each read.
 */
package org.ne81.commons.thread;

import java.io.IOException;

import org.ne81.commons.util.LogAccessFile;

public class LafMessageQueue<E> implements MessageQueue<E> {
	LogAccessFile laf;
	Class<E> clazz;
	
	public LafMessageQueue(String logName,Class<E> clazz) throws IOException {
		laf = new LogAccessFile(logName);
		this.clazz = clazz;
	}

	@Override
	public void put(E message) {
		try {
			laf.writeAsJson(message);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public synchronized E get() {
		try {
			// Returns null when nothing is ready or when an IOException occurs, so callers treat
			// both as an empty queue.
			if (!laf.ready()) {
				return null;
			}
			E e = laf.readLineFromJson(clazz);				
			laf.mark();
			return e;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void remove(E message) {

	}

	@Override
	public int size() {
		return 0;
	}

}
