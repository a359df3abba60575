/*
 * Callback that each sender thread calls once for every message it takes.
 */
package org.ne81.commons.thread;

public interface SenderThreadProcessListener<E> {
	void process(E message);
}
