/*
 * Builds a DbTool and adds a queued path for updates: put hands each SQL string to an Executor
 * created with logName and an inner listener. The listener runs every statement in a list it
 * receives, one after another, each on its own pooled connection. A failing statement is logged
 * and written to logName + ".error", and the remaining statements still run.
 */
package org.ne81.commons.db;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ne81.commons.util.concurrent.Executor;
import org.ne81.commons.util.concurrent.ExecutorListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlPool extends DbTool {
	private final Logger logger = LoggerFactory.getLogger(SqlPool.class);
	private ExecutorService threadPool;
	private Executor executor;
	private String logName;
	private String errorLogName;

	public SqlPool(String driver, String url, String usr, String psw, String logName) throws SQLException, IOException {		
		super(driver, url, usr, psw);
		this.logName = logName;
		// For example, logName "sql" gives the error file "sql.error".
		this.errorLogName = logName + ".error";
		init();
	}

	public SqlPool(String dbconfig, String logName) throws SQLException, IOException {

		super(dbconfig);
		this.logName = logName;
		this.errorLogName = logName + ".error";
		init();
	}
	
	private void init() throws IOException {
		threadPool = Executors.newFixedThreadPool(30);
		executor = new Executor(new SqlPoolExecutorListener(),logName,100000000L,false,1000);		
	}

	public void put(String sqlString) throws IOException {
		executor.submit(sqlString);
	}
	
	/**
	 * An inner class, so it reaches the enclosing pool's getConnection and saveSql.
	 */
	public class SqlPoolExecutorListener implements ExecutorListener {

		@Override
		public void call(List<String> list) {
			
			for (String sql : list) {
				Connection conn = null;
				try {
					// Each statement borrows its own connection, and the finally block always
					// gives it back, even when prepare or execute fails.
					conn = SqlPool.this.getConnection();
					PreparedStatement pstmt = conn.prepareStatement(sql);
					pstmt.executeUpdate();
					pstmt.close();
				} catch (SQLException e) {
					SqlPool.this.saveSql(e.getMessage(), sql);
					logger.error("数据库报错:" + e.getMessage());
				}
				finally {
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException e) {
							logger.error("数据库报错:" + e.getMessage());
						}
					}
				}	
			}			
		}
		
	}
	
	@Override
	public synchronized void saveSql(String error,String sqlString) {
		try {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date());
			FileWriter fw = new FileWriter(errorLogName,true);
			fw.write("-- " + time + ":" + error.replaceAll("[\r\n]", "") + "\r\n" 
					+ sqlString + ";\r\n");
			fw.close();
		}
		catch (IOException e1) {
			System.out.println("保存SQL失败:" + e1.getMessage());
		}
		
	}
	
	public void stop() {
		threadPool.shutdown();
	}

	
	
}
