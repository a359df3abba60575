/*
 * Creates an in-memory H2 table through DbTool, queues four inserts through SqlPool and polls
 * until they show up, then hands two strings to a SenderThreadGroup whose messages are kept in a
 * file. DB_CLOSE_DELAY=-1 keeps the in-memory H2 database open after its last connection closes,
 * so DbTool and SqlPool see the same table.
 */
import java.io.File;

import org.ne81.commons.db.DbTool;
import org.ne81.commons.db.SqlPool;
import org.ne81.commons.thread.LafMessageQueue;
import org.ne81.commons.thread.SenderThreadGroup;
import org.ne81.commons.thread.SenderThreadProcessListener;

/**
 * A caller's use of the library on an H2 database in memory. Its queue files go to a temporary
 * folder.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String url = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
		DbTool db = new DbTool("org.h2.Driver", url, "sa", "");
		db.sqlUpdate("create table greeting (id int, text varchar(50))");
		db.sqlUpdate("insert into greeting values (1, 'hello')");
		System.out.println("rows after sqlUpdate: " + db.sqlQuery("select count(*) from greeting"));

		// The nanoTime suffix gives each run its own folder, so the SQL log and message queue
		// start empty.
		File dir = new File(System.getProperty("java.io.tmpdir"), "ne81-example-" + System.nanoTime());
		dir.mkdirs();
		SqlPool pool = new SqlPool("org.h2.Driver", url, "sa", "", new File(dir, "sql.log").getPath());
		for (int i = 2; i <= 5; i++) {
			pool.put("insert into greeting values (" + i + ", 'queued')");
		}
		// One row from sqlUpdate plus ids 2 to 5 from put makes 5. The puts finish on another
		// thread, so the count is polled until it reaches that.
		while (pool.sqlQuery("select count(*) from greeting") < 5) {
			Thread.sleep(50);
		}
		System.out.println("rows after SqlPool.put: " + pool.sqlQuery("select count(*) from greeting"));
		pool.stop();

		// Two sender threads share the listener, so either thread's name may be printed for each
		// message.
		SenderThreadGroup<String> group = new SenderThreadGroup<String>(2,
				new SenderThreadProcessListener<String>() {
					public void process(String message) {
						System.out.println("sent by " + Thread.currentThread().getName() + ": " + message);
					}
				}, new LafMessageQueue<String>(new File(dir, "messages.log").getPath(), String.class));
		group.put("first message");
		group.put("second message");
	}
}
