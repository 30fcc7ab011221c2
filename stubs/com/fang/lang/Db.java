/*
 * Small replacement for the outside library com.fang (no package registry serves it), written from
 * this project's calls: a thin JDBC helper over a connection callback.
 */
package com.fang.lang;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Db {

	/**
	 * Hands out connections, e.g. from a pool.
	 */
	public interface DataSource {
		Connection getConnection() throws SQLException;
	}

	private DataSource dataSource;

	public Db(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * A connection from the DataSource; the caller closes it. A DataSource that gives null (the
	 * project's pool callback does on failure) is reported as SQLException.
	 */
	public Connection getConnection() throws SQLException {
		Connection conn = dataSource.getConnection();
		if (conn == null) {
			throw new SQLException("no connection from the data source");
		}
		return conn;
	}

	/**
	 * Runs the query with params bound in order; one map per row, keyed by lower-case column label.
	 */
	public List<Map<String, Object>> select(String sql, Object[] params) throws SQLException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			for (int i = 0; params != null && i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			int count = meta.getColumnCount();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= count; i++) {
					row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} finally {
			closeQuiet(rs);
			closeQuiet(stmt);
			closeQuiet(conn);
		}
	}

	/**
	 * Closes c, ignoring null and any error.
	 */
	public static void closeQuiet(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}
}
