/*
 * Tests SenderThreadGroup with its default queue and with a LafMessageQueue file. The tests check
 * that each message reaches the listener once across several threads. They also check that a group
 * whose thread stopped after idling takes new messages, and that a listener exception doesn't stop
 * later messages. The file queue must carry objects through JSON and resume after the last message
 * taken.
 */
package org.ne81.commons.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SenderThreadGroupTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Its text field carries a newline and non-ASCII characters to test the queue's JSON round
	 * trip.
	 */
	static class Note {
		int id;
		String text;

		Note(int id, String text) {
			this.id = id;
			this.text = text;
		}
	}

	/** Records each message and the thread that handled it. */
	static class Recorder<E> implements SenderThreadProcessListener<E> {
		final List<E> messages = Collections.synchronizedList(new ArrayList<E>());
		final Set<String> threads = Collections.synchronizedSet(new HashSet<String>());

		@Override
		public void process(E message) {
			threads.add(Thread.currentThread().getName());
			messages.add(message);
			try {
				// The short pause keeps one thread from draining the queue alone, so the check for
				// more than one thread can pass.
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Waits up to 200 × 50 ms, about 10 s, then asserts the exact count, so extra messages
		 * fail as well.
		 */
		void awaitCount(int count) throws InterruptedException {
			for (int i = 0; i < 200 && messages.size() < count; i++) {
				Thread.sleep(50);
			}
			assertEquals(count, messages.size());
		}
	}

	@Test
	public void everyMessageReachesListenerOnceOnSeveralThreads() throws Exception {
		Recorder<Integer> recorder = new Recorder<Integer>();
		SenderThreadGroup<Integer> group = new SenderThreadGroup<Integer>(8, recorder);
		int count = 20000;
		for (int i = 0; i < count; i++) {
			group.put(i);
		}
		recorder.awaitCount(count);
		// With as many distinct values as puts, no message was lost or handed out twice.
		assertEquals(count, new HashSet<Integer>(recorder.messages).size());
		assertTrue(recorder.threads.size() > 1);
	}

	@Test
	public void messagePutAfterIdleExitIsHandled() throws Exception {
		Recorder<String> recorder = new Recorder<String>();
		SenderThreadGroup<String> group = new SenderThreadGroup<String>(1, recorder);
		group.put("before");
		recorder.awaitCount(1);
		// Waits up to 10 s for the lone sender thread to leave its loop after going idle.
		for (int i = 0; i < 100 && group.senderThreads[0].isRunning(); i++) {
			Thread.sleep(100);
		}
		assertTrue("the group stops after 3 s idle", !group.senderThreads[0].isRunning());
		// The thread's calculator must have counted just the one message before it stopped.
		assertTrue(group.senderThreads[0].getIdelCalculator().toString().startsWith("handled 1,"));
		group.put("after");
		recorder.awaitCount(2);
		assertEquals("after", recorder.messages.get(1));
	}

	@Test
	public void senderGoesOnAfterListenerThrows() throws Exception {
		// super.process records the message before throwing, so "bad" still counts toward the two
		// awaited.
		Recorder<String> recorder = new Recorder<String>() {
			@Override
			public void process(String message) {
				super.process(message);
				if (message.equals("bad")) {
					throw new IllegalStateException("bad message");
				}
			}
		};
		SenderThreadGroup<String> group = new SenderThreadGroup<String>(1, recorder);
		group.put("bad");
		group.put("good");
		recorder.awaitCount(2);
		assertEquals("good", recorder.messages.get(1));
	}

	@Test
	public void fileQueueGivesObjectsBackAndResumesAfterLastTaken() throws Exception {
		String file = folder.newFile().getPath();
		Recorder<Note> recorder = new Recorder<Note>();
		SenderThreadGroup<Note> group = new SenderThreadGroup<Note>(2, recorder,
				new LafMessageQueue<Note>(file, Note.class));
		// Gson writes the newline inside a string as an escape, so the object stays on one line of
		// the log.
		group.put(new Note(1, "第一行\nline two"));
		recorder.awaitCount(1);
		assertEquals(1, recorder.messages.get(0).id);
		assertEquals("第一行\nline two", recorder.messages.get(0).text);

		LafMessageQueue<Note> queue = new LafMessageQueue<Note>(file, Note.class);
		// Everything written so far was taken and marked, so a fresh queue on the file finds
		// nothing.
		assertNull(queue.get());
		queue.put(new Note(2, "b"));
		queue.put(new Note(3, "c"));
		assertEquals(2, queue.get().id);
		LafMessageQueue<Note> reopened = new LafMessageQueue<Note>(file, Note.class);
		// Taking id 2 must have kept the read position, so a reopened queue starts at id 3.
		assertEquals(3, reopened.get().id);
		assertNull(reopened.get());
	}
}
