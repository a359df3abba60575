/*
 * Callable that runs one SQL update on a connection borrowed from a SqlPool and yields the
 * affected row count; on SQLException it writes the statement through saveSql and returns 0
 * instead of throwing.
 */
package org.ne81.commons.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.Callable;

public class SqlTask implements Callable<Integer> {
	String sql;
	SqlPool sqlPool;
	public SqlTask(SqlPool sqlPool, String sql) {
		super();
		this.sqlPool = sqlPool;
		this.sql = sql;
	}

	@Override
	public Integer call() throws Exception {
		int count = 0;
		Connection conn = null;
		try {
			conn = sqlPool.getConnection();
			PreparedStatement pstmt = conn.prepareStatement(this.sql);
			// From here on, the text passed to saveSql is whatever the driver's toString gives for
			// the prepared statement.
			this.sql = pstmt.toString();
			count = pstmt.executeUpdate();
			pstmt.close();
		} catch (SQLException e) {
			sqlPool.saveSql(e.getMessage(), sql);
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}

}
