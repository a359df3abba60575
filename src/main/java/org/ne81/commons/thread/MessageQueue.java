package org.ne81.commons.thread;

/**@param <E> Message类型
 * 
 *
 * @see SimpleMessageQueue 
 *
 */
public interface MessageQueue<E> {
	void put(E message);
	/**
	 * get returns null when nothing is available. Callers poll.
	 */
	E get();
	void remove(E message);
	int size();
}
