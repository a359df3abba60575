/*
 * In-memory FIFO queue: put appends, get removes the head or returns null when empty, and remove
 * deletes the first equal element. Every method except size synchronizes on the queue.
 */
package org.ne81.commons.thread;

import java.util.ArrayList;
import java.util.List;

public class SimpleMessageQueue<E> implements MessageQueue<E> {

	private List<E> list; 
	public SimpleMessageQueue() {
		list = new ArrayList<E>();
	}
	
	@Override
	public synchronized void put(E message) {
		list.add(message);
	}

	@Override
	public synchronized E get() {
		if (!list.isEmpty()) {
			try {
				return list.remove(0);
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public synchronized void remove(E message) {
		list.remove(message);
	}

	@Override
	public int size() {
		return list.size();
	}

}
