/*
 * Builds DbTool in three ways: from a property-file name, from driver, URL, user and password, and
 * from a JNDI name. It runs the same create, insert and count check on each. It also tests when a
 * bad configuration fails and that a failing statement is written as a script line.
 */
package org.ne81.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Test;

public class DbToolTest {
	static final String DRIVER = "org.h2.Driver";
	static final String URL = "jdbc:h2:mem:direct;DB_CLOSE_DELAY=-1";
	/**
	 * DbTool writes failing statements to this fixed name in the working directory. Deleting it
	 * after each test keeps one test's lines out of the next test's count.
	 */
	private final File errorFile = new File("SqlPool_err.sql");

	@After
	public void removeErrorFile() {
		errorFile.delete();
	}

	/**
	 * A new table name per caller keeps the shared in-memory database from clashing between tests.
	 */
	private static void countRows(DbTool db, String table) throws SQLException {
		db.sqlUpdate("create table " + table + " (id int)");
		db.sqlUpdate("insert into " + table + " values (1)");
		db.sqlUpdate("insert into " + table + " values (2)");
		assertEquals(2, db.sqlQuery("select count(*) from " + table));
		// No row matches, and sqlQuery is expected to give 0 rather than fail.
		assertEquals(0, db.sqlQuery("select id from " + table + " where id > 2"));
	}

	@Test
	public void configNameBuildsPoolAndQueries() throws Exception {
		countRows(new DbTool("h2test"), "config_rows");
	}

	/**
	 * The one-argument constructor is expected to connect at once and throw SQLException. Passing
	 * false puts that failure off until getConnection. A missing property file gives an
	 * IOException that names the file.
	 */
	@Test
	public void configNameFailsEarlyOnBadDatabaseOrMissingFile() throws Exception {
		try {
			new DbTool("h2absent");
			fail("database that can't be reached");
		} catch (SQLException expected) {
		}
		DbTool untested = new DbTool("h2absent", false);
		try {
			untested.getConnection();
			fail("bad url at first connection");
		} catch (SQLException expected) {
		}
		try {
			new DbTool("nosuchconfig");
			fail("missing config");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("nosuchconfig.properties"));
		}
	}

	@Test
	public void directSettings() throws Exception {
		countRows(new DbTool(DRIVER, URL, "sa", ""), "direct_rows");
	}

	@Test
	public void jndiLookup() throws Exception {
		// Shared mode lets the InitialContext that DbTool opens see the binding made here.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:jndi;DB_CLOSE_DELAY=-1");
		new InitialContext().bind("java:comp/env/h2", ds);
		countRows(new DbTool("java:comp/env/h2"), "jndi_rows");
		try {
			// Taken as JNDI whatever the prefix's case, so no property file is looked for.
			new DbTool("JAVA:Comp/Env/unbound");
			fail("name not bound");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void failingStatementIsLoggedAsScript() throws Exception {
		DbTool db = new DbTool(DRIVER, URL, "sa", "");
		try {
			db.sqlQuery("select * from nosuch");
			fail("no such table");
		} catch (SQLException expected) {
		}
		List<String> lines = Files.readAllLines(errorFile.toPath(), StandardCharsets.UTF_8);
		assertEquals(2, lines.size());
		// The first line is a timestamped comment holding the database's message. H2 upper-cases
		// unquoted names, hence NOSUCH.
		assertTrue(lines.get(0).matches("-- \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:.*NOSUCH.*"));
		// The statement is kept with a trailing semicolon, so the file reads as a runnable SQL
		// script.
		assertEquals("select * from nosuch;", lines.get(1));
	}
}
