/*
 * Checks that an Executor runs strings left in its log by an earlier writer, in batches of at most
 * batchSize. The log is expected to be emptied once drained, since its size exceeds maxLogSize. A
 * later submit on the same log must start a new worker.
 */
package org.ne81.commons.util.concurrent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ne81.commons.util.LogAccessFile;

public class ExecutorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<List<String>> batches = Collections.synchronizedList(new ArrayList<List<String>>());
	private final ExecutorListener listener = new ExecutorListener() {
		@Override
		public void call(List<String> list) {
			batches.add(new ArrayList<String>(list));
		}
	};

	/**
	 * The extra 100 ms lets any unwanted batch arrive before the exact count is checked.
	 */
	private void awaitBatches(int count) throws InterruptedException {
		for (int i = 0; i < 100 && batches.size() < count; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		assertEquals(count, batches.size());
	}

	@Test
	public void leftOverStringsRunInBatchesThenLogIsEmptied() throws Exception {
		File log = new File(folder.getRoot(), "exec");
		LogAccessFile earlier = new LogAccessFile(log.getPath());
		// The string with a newline stays one entry, because Gson escapes the newline.
		for (String s : new String[] { "a", "b\nc", "d", "e", "f" }) {
			earlier.writeAsJson(s);
		}
		// Five strings in batches of 2 make three calls: 2, 2 and 1. A maxLogSize of 1 makes the
		// drained log get cleared.
		new Executor(listener, log.getPath(), 1, true, 2);
		awaitBatches(3);
		assertEquals(Arrays.asList(Arrays.asList("a", "b\nc"), Arrays.asList("d", "e"),
				Arrays.asList("f")), batches);
		assertEquals(0, log.length());

		// The cleared log and mark leave nothing to run at start, so only the submitted "g" forms
		// the fourth batch.
		Executor again = new Executor(listener, log.getPath(), 1, true, 2);
		again.submit("g");
		awaitBatches(4);
		assertEquals(Arrays.asList("g"), batches.get(3));
	}
}
