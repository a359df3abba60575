package org.ne81.commons.util.concurrent;

import java.util.List;

/**
 * Called by an Executor on its worker thread with each batch of submitted strings.
 */
public interface ExecutorListener {
	void call(List<String> list);
}
