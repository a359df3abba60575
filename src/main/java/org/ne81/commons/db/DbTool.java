/*
 * Wraps a javax.sql.DataSource taken either from a JNDI lookup or from an Apache Commons DBCP
 * BasicDataSource, built from explicit arguments or from settings read through PropertyManager.
 * sqlQuery and sqlUpdate each borrow a connection, run one statement and return the connection in
 * a finally block. On an SQLException they append the statement and its message to a file through
 * saveSql, then throw a new SQLException that carries only the message. getConnection, sqlQuery,
 * sqlUpdate and saveSql are synchronized on the instance, so one DbTool runs at most one of them
 * at a time.
 */
package org.ne81.commons.db;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.ne81.commons.util.PropertyManager;

/**
 * 数据库管理工具类
 *
 */

public class DbTool {
	/**
	 * Connection settings; left null when the DataSource comes from JNDI.
	 */
	private String driver;
	private String url;
	private String usr;
	private String psw;
	/**
	 * Configuration name given to PropertyManager, or a JNDI name; null when the four-argument
	 * constructor is used.
	 */
	private String dbconfig;

	/**
	 * Source of every connection; set once by a constructor.
	 */
	private DataSource datasource;
	
	/**
	 * @param driver  JDBC DRIVER.
	 * @param url	  "jdbc:oracle:thin:@IP:1521:SID"
	 * @param user
	 * @param password
	 * @param validationQuery SQL for test connection
	 */
	public static DataSource setupDataSource(String driver, String url, String user, String password,String validationQuery) {
	    BasicDataSource ds = new BasicDataSource();
	    ds.setDriverClassName(driver);
	    ds.setUsername(user);
	    ds.setPassword(password);
	    ds.setUrl(url);	    
	    // A null validationQuery falls back to "select 1", which the pool runs to test a
	    // connection when it is borrowed and while it sits idle.
	    if(validationQuery== null) {
	    	ds.setValidationQuery("select 1");
	    } else {
	    	ds.setValidationQuery(validationQuery);
	    }
	    ds.setTestOnBorrow(true);
	    ds.setTestWhileIdle(true);
	    // The evictor runs every 10 s, and connections idle for at least 10 s become eligible for
	    // eviction, so an unused pool shrinks quickly.
	    ds.setTimeBetweenEvictionRunsMillis(10000);
	    ds.setMinEvictableIdleTimeMillis(10000);
	    return ds;
	}
	
	/**
	 * 从 Properties 对象中读取连接数据库的信息。
	 * @param dbconfig : 数据库连接信息Properties的类名
	 * @exception java.sql.SQLException 
	 * 				连接数据库出错
	 * @exception java.io.IOException 
	 * 				读取属性文件出错
	 */
	public DbTool(String dbconfig) throws SQLException,java.io.IOException {
		this.dbconfig = dbconfig;
		// Names starting with "java:comp/env/", in any letter case, go to JNDI and skip the test
		// connection; any other name is read as a PropertyManager configuration.
		if (isJndi(dbconfig)) {
			this.datasource = getJNDIDataSource(this.dbconfig);
		} else {

		// 读取属性文件。
		this.driver = PropertyManager.getInstance()
				.getProperty(dbconfig, "driver");
		this.url = PropertyManager.getInstance().getProperty(dbconfig, "url");
		this.usr = PropertyManager.getInstance().getProperty(dbconfig, "user");
		this.psw = PropertyManager.getInstance().getProperty(dbconfig, "password");
		// Optional; if the lookup yields null, setupDataSource uses "select 1".
		String validationQuery = PropertyManager.getInstance().getProperty(dbconfig, "validationQuery");
		
		this.datasource = setupDataSource(driver,url,usr,psw,validationQuery);
		
		// 测试连接是否有效,如果数据库连接有问题,则会抛出SQLException异常
		// Borrowing and closing one connection makes the constructor throw SQLException at once if
		// the database can't be reached. Closing returns the connection to the pool.
		Connection conn = this.datasource.getConnection();
		conn.close();
		}
	}
	/**
	 * Same as the one-argument constructor, but the test borrow happens only when testConnect is
	 * true, so a DbTool can be built while the database is down.
	 */
	public DbTool(String dbconfig,boolean testConnect) throws java.io.IOException,SQLException {
		this.dbconfig = dbconfig;
		if (isJndi(dbconfig)) {
			this.datasource = getJNDIDataSource(this.dbconfig);
		} else {

		// 读取属性文件。
		this.driver = PropertyManager.getInstance()
				.getProperty(dbconfig, "driver");
		this.url = PropertyManager.getInstance().getProperty(dbconfig, "url");
		this.usr = PropertyManager.getInstance().getProperty(dbconfig, "user");
		this.psw = PropertyManager.getInstance().getProperty(dbconfig, "password");
		String validationQuery = PropertyManager.getInstance().getProperty(dbconfig, "validationQuery");
		
		this.datasource = setupDataSource(driver,url,usr,psw,validationQuery);
		
		// 测试连接是否有效,如果数据库连接有问题,则会抛出SQLException异常
		if(testConnect) {
				Connection conn = this.datasource.getConnection();
				conn.close();
		}
		}
	}
	/**
	 * 
	 * @param driver : JDBC 驱动类名
	 * @param url : JDBC 连接字符串
	 * @param usr : 数据库用户名
	 * @param pwd : 数据库密码 
	 */
	public DbTool(final String driver, final String url, final String usr,
			final String pwd) throws SQLException {
		this.driver = driver;
		this.url = url;
		this.usr = usr;
		this.psw = pwd;
		// No connection is borrowed here, so a bad URL or bad credentials surface only on first
		// use.
		this.datasource = setupDataSource(driver,url,usr,pwd,null);
		
	}
	
	
	// 是否 JNDI
	private boolean isJndi(String dbconfig){
		// Compares the first 14 characters, the length of "java:comp/env/", ignoring case;
		// "JAVA:COMP/ENV/jdbc/x" gives true, and null or a shorter string gives false.
		if(dbconfig != null && dbconfig.regionMatches(true, 0, "java:comp/env/", 0, 14)) return true;
		return false;
	}

	/**
	 * 通过 JNDI 获取数据源
	 * @param DATASOURCE_CONTEXT：数据源的 JNDI 名称
	 * @exception SQLException : JNDI 发生异常或数据源未找到
	 */
	public static DataSource getJNDIDataSource(String DATASOURCE_CONTEXT) throws SQLException {
		
		try {
			DataSource datasource = null;
			// 获得初始的上下文（可以在其中查询到数据源）
			Context initialContext = new InitialContext();
	
			if (initialContext == null) {
				System.out
						.println("JNDI problem. Cannot get InitialContext.");
				throw new SQLException("JNDI problem. Cannot get InitialContext.");
			}
	
			// 使用数据源名称在上下文中执行查询
			datasource = (DataSource) initialContext
					.lookup(DATASOURCE_CONTEXT);
			// 如果数据源没找到，抛出SQLException
			if (datasource == null) {
				System.out.println("Failed to lookup datasource.");
				throw new SQLException("Failed to lookup datasource.");
			}
	
			// 返回数据源
			return datasource;
		}catch (NamingException e) {
	    	// Only the message of the NamingException is kept in the SQLException.
	    	throw new SQLException(e.getMessage());
	    }
	}

	/**
	 * The caller must close the returned connection to give it back to the pool.
	 */
	public synchronized Connection getConnection() throws SQLException {
		return this.datasource.getConnection();
	}

	/**
	 * 
	 * @param sqlString :SQL数据查询语句
	 * @return 
	 * 		第一个数据项  
	 * @exception java.sql.SQLException 
	 * 				SqlString语句执行错误
	 */
	public synchronized long sqlQuery(String sqlString) throws SQLException{
		String error = "";
		Connection conn = null;
		try {
			conn = this.getConnection();
			
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sqlString);
			long count = 0;
			// Reads only the first column of the first row; an empty result gives 0, and "select
			// count(*) from t" gives the row count.
			if (rs.next()) {
				count = rs.getLong(1);
			}
			rs.close();
			stmt.close();
			return count;
		}
		catch (SQLException e) {
			System.out.println("SqlPool error:" + e.getMessage());
			error = e.getMessage();
		}
		finally {
			// Returns the connection to the pool on both paths, before any failure is logged.
			close(conn);			
		}
		
		// Reached only after a caught SQLException; other exceptions pass through the finally
		// block without being logged.
		this.saveSql(error, sqlString);
		throw new SQLException(error);
		
		
	}
	
	/**
	 * 执行SQL更新语句
	 * @param sqlString :SQL数据更新语句
	 * @exception java.sql.SQLException 
	 * 				SqlString语句执行错误
	 */
	public synchronized void sqlUpdate(String sqlString) throws SQLException{

		String error = "";
		Connection conn = null;
		try {
			conn = this.getConnection();			
			if (conn == null) {
				throw new SQLException("数据库连接不通");
			}

			Statement stmt = conn.createStatement();	
			stmt.executeUpdate(sqlString);
			stmt.close();
			return;
		}
		catch (SQLException e) {
			System.out.println("SqlPool error:" + e.getMessage());
			error = e.getMessage();
		}
		finally {
			close(conn);			
		}

		this.saveSql(error, sqlString);
		throw new SQLException(error);
	
	}

	/**
	 * Close errors are printed rather than thrown, so they never replace the statement's own
	 * outcome.
	 */
	private void close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
		catch (SQLException e) {
			System.out.println("关闭数据库时报错：" + e.getMessage());
		}
		conn = null;
	}

	/**
	 * Each failure becomes two lines: "-- yyyy-MM-dd HH:mm:ss:message", which is an SQL comment,
	 * then the statement ending in ";", so the file reads as a script.
	 */
	public synchronized void saveSql(String error,String sqlString) {
		try {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date());
			// The true argument appends to the file in the working directory instead of truncating
			// it.
			FileWriter fw = new FileWriter("SqlPool_err.sql",true);		
		
			// Every CR and LF is removed from the message so it stays on the "--" line.
			fw.write("-- " + time + ":" + error.replaceAll("[\r\n]", "") + "\r\n" 
					+ sqlString + ";\r\n");
			fw.close();
		}
		catch (IOException e1) {
			// A write failure is only printed; sqlQuery and sqlUpdate still throw their own
			// SQLException.
			System.out.println("保存SQL失败:" + e1.getMessage());
		}
		
	}

}
