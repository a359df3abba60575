/*
 * Checks that SqlPool runs put statements on its own. A failing statement is expected not to stop
 * the ones after it, and is written to logName + ".error". A SqlTask is expected to report 1 for
 * an updated row and 0 for a failure.
 */
package org.ne81.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SqlPoolTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Polls up to 100 times at 50 ms, about 5 s. It returns the last count, so a timeout shows the
	 * real value in the assertion.
	 */
	private static long awaitCount(SqlPool pool, String sql, long count) throws Exception {
		long now = 0;
		for (int i = 0; i < 100 && (now = pool.sqlQuery(sql)) != count; i++) {
			Thread.sleep(50);
		}
		return now;
	}

	@Test
	public void queuedStatementsRunAndFailuresAreLogged() throws Exception {
		String logName = new File(folder.getRoot(), "pool").getPath();
		SqlPool pool = new SqlPool(DbToolTest.DRIVER, "jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1", "sa", "",
				logName);
		pool.sqlUpdate("create table queued (id int)");
		pool.put("insert into queued values (1)");
		pool.put("insert into nosuch values (2)");
		pool.put("insert into queued values (3)");
		// The middle insert fails on a missing table, yet the third still runs: 2 rows.
		assertEquals(2, awaitCount(pool, "select count(*) from queued", 2));
		pool.stop();
		List<String> errors = Files.readAllLines(new File(logName + ".error").toPath(),
				StandardCharsets.UTF_8);
		assertEquals(2, errors.size());
		// The error log holds two lines per failure, a comment naming the error and then the
		// statement.
		assertTrue(errors.get(0).startsWith("-- ") && errors.get(0).contains("NOSUCH"));
		assertEquals("insert into nosuch values (2);", errors.get(1));
	}

	@Test
	public void configNamePoolAndTask() throws Exception {
		String logName = new File(folder.getRoot(), "task").getPath();
		SqlPool pool = new SqlPool("h2test", logName);
		pool.sqlUpdate("create table tasks (id int)");
		pool.put("insert into tasks values (1)");
		assertEquals(1, awaitCount(pool, "select count(*) from tasks", 1));
		assertEquals(1, new SqlTask(pool, "insert into tasks values (2)").call().intValue());
		// A failed SqlTask returns 0 rather than throwing, and its statement is appended to the
		// error file.
		assertEquals(0, new SqlTask(pool, "insert into nosuch values (3)").call().intValue());
		assertTrue(new String(Files.readAllBytes(new File(logName + ".error").toPath()),
				StandardCharsets.UTF_8).contains("insert into nosuch values (3);"));
	}
}
