package com.obretia.server.thread;

import com.fang.lang.Db;
import com.obretia.server.common.Common;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the tests with the agent and web stand-ins share: SQL as the web would write it, and a
 * bounded wait.
 */
public class PeerTestSupport {

	/** Runs an insert/update; returns the generated key of an insert, else the row count */
	public static long sql(String sql, Object... params) throws Exception {
		Connection conn = Common.getDb().getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			int count = stmt.executeUpdate();
			ResultSet keys = stmt.getGeneratedKeys();
			long key = keys.next() ? keys.getLong(1) : count;
			keys.close();
			return key;
		} finally {
			Db.closeQuiet(stmt);
			Db.closeQuiet(conn);
		}
	}

	public static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
		return Common.getDb().select(sql, params);
	}

	/** The first column of the first row, null when there is none */
	public static Object value(String sql, Object... params) throws Exception {
		List<Map<String, Object>> rows = rows(sql, params);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	/** Polls every second until done gives true or seconds pass; returns the last answer */
	public static boolean waitUntil(int seconds, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			if (Boolean.TRUE.equals(done.call())) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(1000);
		}
	}

	/** A fresh folder under target/standin */
	public static File dir(String name) {
		File dir = new File("target/standin/" + name + "-" + System.currentTimeMillis());
		dir.mkdirs();
		return dir;
	}
}
