/*
 * Wraps one JDBC connection from DbPool and runs queries, updates and batched inserts on it,
 * passing most SQL through OracleToMysql.trans first. Plain-text queries share one lazily created
 * Statement, while each parameterized call prepares a new PreparedStatement that is kept in psList
 * until clearConn or close releases it. Seven long-lived batch statements are filled by the
 * addRecordTo methods and setDetailVals, flushed together by executeBatchAllStmt and released by
 * closeCommonBatchStatement, so callers add rows, execute, then close before preparing different
 * SQL. Errors whose message contains ORA-01013 are rethrown as SQLExecuteTimeoutException, and two
 * tree-walk helpers build id lists by repeated queries.
 */
package com.obretia.server.util;

import com.obretia.server.common.Constants;
import com.obretia.server.dao.OracleToMysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConnectionOracle {
	private Logger logger = Logger.getLogger(ConnectionOracle.class);
	/**
	 * The single connection this object owns; it is set in the constructor and nulled only by
	 * close, so every other method assumes it is non-null until then.
	 */
	private Connection conn = null;
	/**
	 * Shared plain Statement for the non-parameter selects, dbUpdate(String) and the SQL-list
	 * dbUpdateByBatch; it is created on first use with the query timeout and closed by clearConn
	 * or close.
	 */
	private Statement sta = null;
	/**
	 * One reusable batch statement per target (info, warning, email, status change, net, disk,
	 * detail); each is prepared on its first add and stays bound to that first SQL until
	 * closeCommonBatchStatement nulls it.
	 */
	private PreparedStatement infoStmt = null;
	private PreparedStatement warningStmt = null;
	private PreparedStatement emailStmt = null;
	private PreparedStatement statusChangeTimeStmt = null;
	private PreparedStatement netStmt = null;
	private PreparedStatement diskStmt = null;
	private PreparedStatement detailStmt = null;
	/**
	 * Counts calls that added to each batch since the last flush, not rows; executeBatchAllStmt
	 * runs a batch only when its count is above zero. For example, one addRecordToInfo call with
	 * three rows leaves infoCount at 1.
	 */
	private int infoCount = 0;
	private int warningCount = 0;
	private int emailCount = 0;
	private int statusChangeTimeCount = 0;
	private int netCount = 0;
	private int diskCount = 0;
	private int detailCount = 0;
	/**
	 * Most recent prepared statement; every one created is also appended to psList so that cleanup
	 * can close those the methods leave open.
	 */
	private PreparedStatement ps = null;
	private ArrayList<PreparedStatement> psList = new ArrayList<PreparedStatement>();
	/**
	 * Latest result set, held in a field so that clearConn or close can close it when reading
	 * stops on an exception.
	 */
	private ResultSet dbResultSet = null;
	/**
	 * Parser for the values that DateUtil accepts as COMMON_DATE_FORMAT dates in setDetailVals.
	 */
	private SimpleDateFormat format2 = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

	/**
	 * An SQLException from DbPool is rethrown, any other exception is only logged, and a null
	 * connection in either case ends in an SQLException, so a constructed object always holds a
	 * connection.
	 */
	protected ConnectionOracle() throws SQLException {
		try {
			conn = DbPool.getConnection();
		} catch (SQLException e) {
			logger.error("Getting a database connection failure");
			throw e;
		} catch (Exception e) {
			logger.error("Getting a database connection failure");
		}
		if (conn == null) {
			throw new SQLException("Getting a database connection failure");
		} else {
			logger.debug("获得数据库连接");
		}
	}

	/**
	 * Runs a MySQL session setting on the connection passed in, not on this object's field;
	 * failures are logged and swallowed, and the statement is closed in every case.
	 */
	public void setSqlMode(Connection conn) {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("set @@sql_mode='NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION'");
			stmt.executeUpdate();
		} catch (Exception e) {
			logger.error("Setting sql-mode exceptions", e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.error("Setting sql-mode exceptions", e);
				}
			}
		}

	}

	public boolean isConnClosed() throws SQLException {
		if (conn == null || conn.isClosed()) {
			return true;
		}
		return false;
	}

	public ArrayList<Map<String, String>> dbSelect(String selectSql, ArrayList<String> fields) throws SQLException {
		ArrayList<Map<String, String>> selectResult = new ArrayList<Map<String, String>>();
		logger.debug("查询SQL> " + selectSql.toString());
		// The timeout is set once, when the shared statement is created; because JDBC closes a
		// statement's open ResultSet when it executes again, each reuse closes the previous result
		// of sta.
		if (sta == null) {
			sta = conn.createStatement();
			sta.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
		}
		selectSql = OracleToMysql.trans(selectSql);
		dbResultSet = sta.executeQuery(selectSql);
		while (dbResultSet.next()) {
			Map<String, String> recordInfo = new HashMap<String, String>(); // 结果集-单条数据
			for (int i = 0; i < fields.size(); i++) {
				// Columns are read by label, so each entry in fields must name a column in the
				// select list or getString throws; the map keys are exactly the given field names.
				recordInfo.put(fields.get(i), dbResultSet.getString(fields.get(i)));
			}
			selectResult.add(recordInfo);
		}
		dbResultSet.close();
		logger.debug("dbSelect success");
		return selectResult;
	}

	public ArrayList<Map<String, String>> dbSelectByFetchSize(String selectSql, ArrayList<String> fields) throws SQLException {
		ArrayList<Map<String, String>> selectResult = new ArrayList<Map<String, String>>();
		logger.debug("查询SQL> " + selectSql.toString());
		if (sta == null) {
			sta = conn.createStatement();
			sta.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
		}
		// Fetch size is raised only for this query and reset to 0 afterwards so later uses of the
		// shared statement fall back to the driver default; if reading throws, the reset is
		// skipped.
		sta.setFetchSize(Constants.FETCH_SIZE);
		selectSql = OracleToMysql.trans(selectSql);
		dbResultSet = sta.executeQuery(selectSql);
		while (dbResultSet.next()) {
			Map<String, String> recordInfo = new HashMap<String, String>(); // 结果集-单条数据
			for (int i = 0; i < fields.size(); i++) {
				recordInfo.put(fields.get(i), dbResultSet.getString(fields.get(i)));
			}
			selectResult.add(recordInfo);
		}
		dbResultSet.close();
		logger.debug("dbSelect success，共耗时");
		sta.setFetchSize(0);
		return selectResult;
	}

	public List<String[]> dbSelectList(String selectSql, ArrayList<String> fields) throws SQLException {
		List<String[]> rltList = new ArrayList<String[]>();
		logger.debug("查询SQL> " + selectSql.toString());
		if (sta == null) {
			sta = conn.createStatement();
			sta.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
		}
		sta.setFetchSize(Constants.FETCH_SIZE);
		selectSql = OracleToMysql.trans(selectSql);
		dbResultSet = sta.executeQuery(selectSql);
		int fieldsSize = fields.size();
		while (dbResultSet.next()) {
			// Array positions follow the order of fields, so rlt[i] holds the value of the column
			// fields.get(i).
			String[] rlt = new String[fields.size()];
			for (int i = 0; i < fieldsSize; i++) {
				rlt[i] = dbResultSet.getString(fields.get(i));
			}
			rltList.add(rlt);
		}
		dbResultSet.close();
		logger.debug("dbSelect success，共耗时");
		sta.setFetchSize(0);
		return rltList;
	}

	/**
	 * Java picks the two-argument dbSelect when no extra arguments are given, so this overload
	 * runs only when params are passed explicitly.
	 */
	public ArrayList<Map<String, String>> dbSelect(String selectSql, ArrayList<String> fields, Object... params) throws SQLException {

		ArrayList<Map<String, String>> selectResult = new ArrayList<Map<String, String>>();
		logger.debug("存储SQL> " + selectSql.toString());

		selectSql = OracleToMysql.trans(selectSql);
		// A fresh statement is prepared on every call and stays open in psList until clearConn or
		// close.
		psList.add(ps = conn.prepareStatement(selectSql));
		ps.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
		if (params != null && params.length > 0) {
			logger.debug(" params " + Arrays.toString(params));
			for (int i = 0; i < params.length; i++) {
				// Every param is bound as a string, and null or empty values become an empty
				// string; for example, params (7, null) bind "7" and "".
				ps.setString(i + 1, StringUtils.isEmpty(params[i] == null ? null : params[i].toString()) ? "" : params[i].toString());
			}
		}
		dbResultSet = ps.executeQuery();
		while (dbResultSet.next()) {
			Map<String, String> recordInfo = new HashMap<String, String>(); // 结果集-单条数据
			for (int i = 0; i < fields.size(); i++) {
				recordInfo.put(fields.get(i), dbResultSet.getString(fields.get(i)));
			}
			selectResult.add(recordInfo);
		}
		dbResultSet.close();
		logger.debug("dbSelect success");
		return selectResult;
	}

	/**
	 * Returns true on success and otherwise throws; a message containing ORA-01013 becomes
	 * SQLExecuteTimeoutException.
	 */
	public boolean dbUpdate(String sql) throws SQLExecuteTimeoutException, SQLException, Exception {
		logger.debug("更新SQL> " + sql.toString());
		if (sta == null) {
			sta = conn.createStatement();
			sta.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
		}
		try {
			sql = OracleToMysql.trans(sql);
			sta.executeUpdate(sql);
		} catch (SQLException e) {
			if (isTimeout(e.getMessage())) throw new SQLExecuteTimeoutException();
			else throw e;
		}
		logger.debug("dbUpdate success");
		return true;
	}

	/**
	 * Unlike the query variant, this closes its statement in finally right after execution; the
	 * psList entry is closed again at cleanup, which JDBC treats as a no-op on a closed statement.
	 */
	public boolean dbUpdate(String sql, Object... params) throws SQLExecuteTimeoutException, SQLException {
		logger.debug("更新SQL> " + sql.toString());

		sql = OracleToMysql.trans(sql);
		psList.add(ps = conn.prepareStatement(sql));
		ps.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
		if (params != null && params.length > 0) {
			logger.debug(" params " + Arrays.toString(params));
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, StringUtils.isEmpty(params[i] == null ? null : params[i].toString()) ? "" : params[i].toString());
			}
		}
		try{
			ps.executeUpdate();
		} catch (SQLException e) {
			if (isTimeout(e.getMessage())) throw new SQLExecuteTimeoutException();
			else throw e;
		} finally {
			//每次执行完成后都释放statement
			ps.close();
		}
		logger.debug("dbUpdate success");
		return true;
	}

	/**
	 * Each String[] becomes one batch row bound in array order, and empty or null strings are
	 * bound as SQL NULL instead of the empty string the varargs methods use. A null or empty list
	 * executes nothing and still returns true. The statement is not closed here and waits in
	 * psList.
	 */
	public boolean dbUpdateByBatch(String sql, List<String[]> params) throws SQLExecuteTimeoutException, SQLException {
		logger.debug("批量更新SQL> " + sql.toString());

		sql = OracleToMysql.trans(sql);
		psList.add(ps = conn.prepareStatement(sql));
		ps.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
		try {
			if (params != null && params.size() > 0) {
				for (String[] strs : params) {
					logger.debug(" params " + (strs == null ? null : Arrays.toString(strs)));
					for (int i = 0; i < strs.length; i++) {
						ps.setString(i + 1, StringUtils.isEmpty(strs[i]) ? null : strs[i].toString());
					}
					ps.addBatch();
				}
				ps.executeBatch();
			}
		} catch (SQLException e) {
			if (isTimeout(e.getMessage())) throw new SQLExecuteTimeoutException();
			else throw e;
		}
		logger.debug("dbUpdate success");
		return true;
	}

	/**
	 * Each SQL text is translated and queued on the shared statement, and all of them run in one
	 * executeBatch; clearBatch afterwards leaves sta empty for the next caller.
	 */
	public boolean dbUpdateByBatch(List<String> sqls) throws SQLExecuteTimeoutException, SQLException {
		logger.debug(" 批量更新Sql " + sqls.size());
		if (sta == null) {
			sta = conn.createStatement();
			sta.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
		}
		try {
			for (String str : sqls) {
				str = OracleToMysql.trans(str);
				sta.addBatch(str);
			}
			sta.executeBatch();
			sta.clearBatch();
		} catch (SQLException e) {
			if (isTimeout(e.getMessage())) throw new SQLExecuteTimeoutException();
			else throw e;
		}
		logger.debug("dbUpdate By Batch success");
		return true;
	}

	/**
	 * A substring test on the driver message; a null or blank message gives false.
	 */
	public boolean isTimeout(String msg) {
		boolean flag = false;
		if (StringUtils.isNotBlank(msg) && msg.indexOf("ORA-01013") != -1) {
			flag = true;
		}
		return flag;
	}

	public void setAutoCommit(boolean flag) throws SQLException {
		conn.setAutoCommit(flag);
		logger.debug("数据库连接 自动提交状态：" + (flag ? "是" : "否"));
	}

	/**
	 * Commit and rollback act only when auto-commit is off; otherwise they just log, since there
	 * is no open transaction to end.
	 */
	public void commit() throws SQLException {
		if (!conn.getAutoCommit()) {
			conn.commit();
			logger.debug("conn.commit()");
		} else {
			logger.debug("autoCommit=true,不需提交！");
		}
	}

	public void rollback() throws SQLException {
		if (!conn.getAutoCommit()) {
			conn.rollback();
		} else {
			logger.debug("autoCommit=true,无法回滚！");
		}

	}

	/**
	 * Resets this object for reuse while keeping the connection: it closes the result set, the
	 * shared statement and every tracked prepared statement, and turns auto-commit back on. The
	 * seven batch statements are left for closeCommonBatchStatement. A failing close skips the
	 * remaining steps and yields false.
	 */
	public boolean clearConn() {
		try {
			if (dbResultSet != null) {
				dbResultSet.close();
				dbResultSet = null;
			}
			if (sta != null) {
				sta.close();
				sta = null;
			}
			if (psList.size() > 0) {
				for (PreparedStatement ps : psList) {
					if (ps != null) ps.close();
				}
				psList.clear();
			}
			// Under JDBC, switching auto-commit back on during a transaction commits it, so any
			// work not yet committed or rolled back is committed here.
			if (conn != null && !conn.getAutoCommit()) {
				setAutoCommit(true);
			}
			logger.debug("数据库链接清理");
			return true;
		} catch (SQLException e) {
			logger.error("Database link cleaning exception", e);
		}
		return false;
	}

	/**
	 * Does the same cleanup as clearConn, but rolls back uncommitted work before auto-commit is
	 * restored, so nothing pending is committed; then it closes and nulls the connection, after
	 * which methods that use conn fail.
	 */
	public boolean close() {
		try {
			if (dbResultSet != null) {
				dbResultSet.close();
				dbResultSet = null;
			}
			if (sta != null) {
				sta.close();
				sta = null;
			}
			if (psList.size() > 0) {
				for (PreparedStatement ps : psList) {
					if (ps != null) ps.close();
				}
				psList.clear();
			}
			if (conn != null) {
				if (!conn.getAutoCommit()) {
					conn.rollback();
					setAutoCommit(true);
				}
				conn.close();
				conn = null;
			}
			logger.debug("数据库连接释放");
			return true;
		} catch (SQLException e) {
			logger.error("Database connection release exception", e);
		}
		return false;
	}

	/**
	 * Returns the owned connection, for example for setSqlMode; it is null after close.
	 */
	public Connection getConn() {
		return conn;
	}

	/**
	 * Queues one batch row per String[] without executing; empty or null values become SQL NULL.
	 */
	private void addRecordToStatement(PreparedStatement pState, List<String[]> params) throws SQLException {
		try {
			if (params != null && params.size() > 0) {
				for (String[] strs : params) {
					logger.debug(" params " + Arrays.toString(strs));
					for (int i = 0; i < strs.length; i++) {
						pState.setString(i + 1, StringUtils.isEmpty(strs[i]) ? null : strs[i].toString());
					}
					pState.addBatch();
				}
			}
		} catch (SQLException e) {
			if (isTimeout(e.getMessage())) throw new SQLExecuteTimeoutException();
			else throw e;
		}
	}

	/**
	 * Prepares infoStmt from sql only on the first call after a close; later calls ignore sql and
	 * add to the same batch. The count rises once per call even when params is empty.
	 */
	public void addRecordToInfo(String sql, List<String[]> params) throws SQLException {
		if (infoStmt == null) {
			sql = OracleToMysql.trans(sql);
			infoStmt = conn.prepareStatement(sql);
			infoStmt.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
			infoCount = 0;
		}
		try {
			addRecordToStatement(infoStmt, params);
			infoCount++;
		} catch (SQLException e) {
			if (isTimeout(e.getMessage())) throw new SQLExecuteTimeoutException();
			else throw e;
		}
	}

	/**
	 * Same pattern as addRecordToInfo, applied to the disk batch and its count.
	 */
	public void addRecordToDisk(String sql, List<String[]> params) throws SQLException {
		if (diskStmt == null) {
			sql = OracleToMysql.trans(sql);
			diskStmt = conn.prepareStatement(sql);
			diskStmt.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
			diskCount = 0;
		}
		try {
			addRecordToStatement(diskStmt, params);
			diskCount++;
		} catch (SQLException e) {
			if (isTimeout(e.getMessage())) throw new SQLExecuteTimeoutException();
			else throw e;
		}
	}

	/**
	 * Same pattern as addRecordToInfo, applied to the net batch and its count.
	 */
	public void addRecordToNet(String sql, List<String[]> params) throws SQLException {
		if (netStmt == null) {
			sql = OracleToMysql.trans(sql);
			netStmt = conn.prepareStatement(sql);
			netStmt.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
			netCount = 0;
		}
		try {
			addRecordToStatement(netStmt, params);
			netCount++;
		} catch (SQLException e) {
			if (isTimeout(e.getMessage())) throw new SQLExecuteTimeoutException();
			else throw e;
		}
	}

	/**
	 * Same pattern as addRecordToInfo, applied to the warning batch and its count.
	 */
	public void addRecordToWarning(String sql, List<String[]> params) throws SQLException {
		if (warningStmt == null) {
			sql = OracleToMysql.trans(sql);
			warningStmt = conn.prepareStatement(sql);
			warningStmt.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
			warningCount = 0;
		}
		try {
			addRecordToStatement(warningStmt, params);
			warningCount++;
		} catch (SQLException e) {
			if (isTimeout(e.getMessage())) throw new SQLExecuteTimeoutException();
			else throw e;
		}
	}

	/**
	 * Same pattern as addRecordToInfo, applied to the email batch and its count.
	 */
	public void addRecordToEmail(String sql, List<String[]> params) throws SQLException {
		if (emailStmt == null) {
			sql = OracleToMysql.trans(sql);
			emailStmt = conn.prepareStatement(sql);
			emailStmt.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
			emailCount = 0;
		}
		try {
			addRecordToStatement(emailStmt, params);
			emailCount++;
		} catch (SQLException e) {
			if (isTimeout(e.getMessage())) throw new SQLExecuteTimeoutException();
			else throw e;
		}
	}

	/**
	 * Same pattern as addRecordToInfo, applied to the status-change batch, which
	 * executeBatchAllStmt runs only on request.
	 */
	public void addRecordToStatusChange(String sql, List<String[]> params) throws SQLException {
		if (statusChangeTimeStmt == null) {
			sql = OracleToMysql.trans(sql);
			statusChangeTimeStmt = conn.prepareStatement(sql);
			statusChangeTimeStmt.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
			statusChangeTimeCount = 0;
		}

		try {
			addRecordToStatement(statusChangeTimeStmt, params);
			statusChangeTimeCount++;
		} catch (SQLException e) {
			if (isTimeout(e.getMessage())) throw new SQLExecuteTimeoutException();
			else throw e;
		}
	}

	/**
	 * Adds one row to the detail batch per call, binding fieldNames in order; a key missing from
	 * tempMap gives null and binds SQL NULL. Any exception is printed and not rethrown, and
	 * detailCount rises only after addBatch succeeds. detailTableName appears only in the log
	 * line.
	 */
	public void setDetailVals(String sql, List<String> fieldNames, Map<String, String> tempMap, long currentId, String detailTableName) {
		try {
			if (detailStmt == null) {
				sql = OracleToMysql.trans(sql);
				detailStmt = conn.prepareStatement(sql);
				detailStmt.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
				detailCount = 0;
			}
			StringBuffer sbInsertTemp = new StringBuffer();
			int fieldSize = fieldNames.size();
			for (int fieldNum = 0; fieldNum < fieldSize; fieldNum++) {// 当为时间类型时，需转换成date类型插入
				String fieldName = fieldNames.get(fieldNum);
				String fieldValue = null;
				// With currentId 42, the field detection_info_id binds the string "42" whatever
				// tempMap holds for that key.
				if ("detection_info_id".equals(fieldName)) {
					fieldValue = currentId + "";
				} else {
					fieldValue = tempMap.get(fieldName);
				}
				// Values that DateUtil accepts as COMMON_DATE_FORMAT dates are parsed with format2
				// and bound as Timestamp; all other values are bound as strings, with empty mapped
				// to NULL.
				if (DateUtil.isDate(fieldValue, Constants.COMMON_DATE_FORMAT)) {
					detailStmt.setTimestamp(fieldNum + 1, new Timestamp(format2.parse(fieldValue).getTime()));
				} else {
					detailStmt.setString(fieldNum + 1, StringUtils.isEmpty(fieldValue) ? null : fieldValue);
				}
				sbInsertTemp.append(fieldValue + ",");
			}
			detailStmt.addBatch();
			detailCount++;
			logger.debug(detailTableName + " 表添加一条数据value： " + sbInsertTemp.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flushes the batches in a fixed order: info, detail, warning, net, disk, email, then status
	 * change. The first failure is wrapped in a new SQLException and ends the method, so later
	 * batches stay unexecuted with their rows queued, while the failing one is still cleared and
	 * its count reset in finally. Nothing is committed here; the caller commits or rolls back.
	 */
	public void executeBatchAllStmt(boolean isExecuteStatusChange) throws SQLException {
		logger.debug("statement==null? info=" + infoStmt + " detailStmt=" + detailStmt + "  warningStmt=" + warningStmt + "   netStmt=" + netStmt
				+ "   diskStmt=" + diskStmt + "   emailStmt=" + emailStmt + "   statusChangeTimeStmt=" + statusChangeTimeStmt);

		// The else branch logs its null message also when the statement exists but its count is
		// zero.
		if (infoStmt != null && infoCount > 0) {
			try {
				infoStmt.executeBatch();
				logger.debug("info 共批量导入：" + infoCount + " 条");
			} catch (SQLException e) {
				logger.error("          第三步-2： 批量入库detection_info表 异常");
				throw new SQLException(e);
			} finally {
				infoCount = 0;
				infoStmt.clearBatch();
			}
		} else {
			logger.info("          第三步-2： detection_info的preparestatement为null ");
		}

		if (detailStmt != null && detailCount > 0) {
			try {
				detailStmt.executeBatch();
				logger.debug("detail 共批量导入：" + detailCount + " 条");
			} catch (SQLException e) {
				logger.error("          第三步-2： 批量入库详细表 异常");
				throw new SQLException(e);
			} finally {
				detailCount = 0;
				detailStmt.clearBatch();
			}
		} else {
			logger.info("          第三步-2： 详细表的preparestatement为null ");
		}

		if (warningStmt != null && warningCount > 0) {
			try {
				warningStmt.executeBatch();
				logger.debug("warning 共批量导入：" + warningCount + " 条");
			} catch (SQLException e) {
				logger.error("          第三步-2： 批量入库warning表 异常");
				throw new SQLException(e);
			} finally {
				warningCount = 0;
				warningStmt.clearBatch();
			}
		} else {
			logger.info("          第三步-2： warning的preparestatement为null ");
		}

		if (netStmt != null && netCount > 0) {
			try {
				netStmt.executeBatch();
				logger.debug("net 共批量导入：" + netCount + " 条");
			} catch (SQLException e) {
				logger.error("          第三步-2： 批量入库系统信息-net表 异常");
				throw new SQLException(e);
			} finally {
				netCount = 0;
				netStmt.clearBatch();
			}
		} else {
			logger.info("          第三步-2： 系统信息net的preparestatement为null ");
		}

		if (diskStmt != null && diskCount > 0) {
			try {
				diskStmt.executeBatch();
				logger.debug("disk 共批量导入：" + diskCount + " 条");
			} catch (SQLException e) {
				logger.error("          第三步-2： 批量入库系统信息-disk表 异常");
				throw new SQLException(e);
			} finally {
				diskCount = 0;
				diskStmt.clearBatch();
			}
		} else {
			logger.info("          第三步-2： 系统信息disk的preparestatement为null ");
		}

		if (emailStmt != null && emailCount > 0) {
			try {
				emailStmt.executeBatch();
				logger.debug("email 共批量导入：" + emailCount + " 条");
			} catch (SQLException e) {
				logger.error("          第三步-2： 批量入库email表 异常");
				throw new SQLException(e);
			} finally {
				emailCount = 0;
				emailStmt.clearBatch();
			}
		} else {
			logger.info("          第三步-2： email的preparestatement为null ");
		}

		// The status-change batch runs only when isExecuteStatusChange is true; otherwise its rows
		// and count stay queued for a later call.
		if (statusChangeTimeStmt != null && isExecuteStatusChange && statusChangeTimeCount > 0) {
			try {
				statusChangeTimeStmt.executeBatch();
				logger.debug("statusChangeTime 共批量导入：" + statusChangeTimeCount + " 条");
			} catch (SQLException e) {
				logger.error("          第三步-2： 批量更新new表状态变更 异常");
				throw new SQLException(e);
			} finally {
				statusChangeTimeCount = 0;
				statusChangeTimeStmt.clearBatch();
			}
		} else {
			logger.info("          第三步-2： new表状态变更的preparestatement为null ");
		}
	}

	/**
	 * Closes and nulls all seven batch statements so the next add prepares from fresh SQL. If one
	 * close throws, the statements after it stay open and non-null, but all counts are still
	 * zeroed in finally.
	 */
	public void closeCommonBatchStatement() {
		try {
			if (infoStmt != null) {
				infoStmt.close();
				infoStmt = null;
			}
			if (detailStmt != null) {
				detailStmt.close();
				detailStmt = null;
			}
			if (warningStmt != null) {
				warningStmt.close();
				warningStmt = null;
			}
			if (netStmt != null) {
				netStmt.close();
				netStmt = null;
			}
			if (diskStmt != null) {
				diskStmt.close();
				diskStmt = null;
			}
			if (emailStmt != null) {
				emailStmt.close();
				emailStmt = null;
			}
			if (statusChangeTimeStmt != null) {
				statusChangeTimeStmt.close();
				statusChangeTimeStmt = null;
			}

		} catch (SQLException e) {
			logger.error("", e);
		} finally {
			infoCount = 0;
			warningCount = 0;
			emailCount = 0;
			statusChangeTimeCount = 0;
			netCount = 0;
			diskCount = 0;
			detailCount = 0;
		}
	}

	/**
	 * Releases only the detail statement, so the next setDetailVals can prepare different SQL
	 * while the other batches keep their statements.
	 */
	public void closeDetailBatchStatement() {
		try {
			if (detailStmt != null) {
				detailStmt.close();
				detailStmt = null;
			}
		} catch (SQLException e) {
			logger.error("", e);
		} finally {
			detailCount = 0;
		}
	}

	/**
	 * Returns the first column of each row. The SQL goes to prepareStatement as given, without
	 * OracleToMysql.trans, and params bind as in dbSelect, with null or empty becoming "".
	 */
	public ArrayList<String> dbSelectSingleColumn(String selectSql, Object... params) throws Exception {
		ArrayList<String> selectResult = new ArrayList<String>();
		logger.debug("存储SQL> " + selectSql.toString());
		psList.add(ps = conn.prepareStatement(selectSql));
		ps.setQueryTimeout(Constants.DB_STATEMENT_EXECUTE_TIMEOUT);
		if (params != null && params.length > 0) {
			logger.debug(" params " + Arrays.toString(params));
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, StringUtils.isEmpty(params[i] == null ? null : params[i].toString()) ? "" : params[i].toString());
			}
		}
		dbResultSet = ps.executeQuery();
		while (dbResultSet.next()) {
			selectResult.add(dbResultSet.getString(1));
		}
		dbResultSet.close();
		logger.debug("dbSelect success");
		return selectResult;
	}

	/**
	 * Builds a comma-separated list of count question marks: 3 gives "?,?,?" and 0 gives an empty
	 * string.
	 */
	private String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * Collects a tree's ids downward, one level at a time. sql must select the id as its first
	 * column and already hold a where condition, since " and " plus start is appended; each later
	 * level selects the rows whose pidName is in the previous level's ids. idName is unused.
	 * Seeding with "-9999" keeps the result non-empty, and the joined order follows HashSet
	 * iteration. Example: start finds 1, the children of 1 are 2 and 3, and those have none, so
	 * the result holds -9999,1,2,3 in some order.
	 */
	public String startWithConnectBy(String sql, String start, String idName, String pidName) throws Exception {
		Set<String> result = new HashSet<String>();
		result.add("-9999");
		StringBuilder sb = new StringBuilder();
		sb.append(sql);
		sb.append(" and ");
		sb.append(start);
		List<String> temp = dbSelectSingleColumn(sb.toString());
		StringBuilder psb = null;
		// The walk ends when a level returns no rows.
		while (temp != null && temp.size() >= 1) {
			result.addAll(temp);
			List<String> ids = new ArrayList<String>();
			for (String m : temp) {
				if (m != null) ids.add(m);
			}
			// A level made only of nulls would give "in (  )" with no placeholders, so the walk
			// stops there instead.
			if (ids.isEmpty()) break;
			psb = new StringBuilder();
			psb.append(sql);
			psb.append(" and ");
			psb.append(pidName);
			psb.append(" in ( ");
			psb.append(placeholders(ids.size()));
			psb.append(" )");
			temp = dbSelectSingleColumn(psb.toString(), ids.toArray());
		}
		StringBuilder r = new StringBuilder();
		for (String s : result) {
			r.append(",");
			r.append(s);
		}
		if (r.length() > 0) r.deleteCharAt(0);
		return r.toString();
	}
	
	/**
	 * Walks a tree upward from start; a blank where becomes 1=1. The first query adds the ids of
	 * the start rows to the result and their parents to temp; each loop adds temp to the result
	 * and then fetches those ids' parents. Example: start finds id 5 with parent 3, row 3 has
	 * parent 1, row 1 has parent 0, and no row has id 0, so the result holds -9999,5,3,1,0.
	 */
	public String startWithConnectByReverse(String table,String where, String start, String idName, String pidName) throws Exception {
		Set<String> result = new HashSet<String>();
		result.add("-9999");
		String sql = "select " + idName + "," + pidName + " from " + table + " where " + (StringUtils.isBlank(where) ? " 1=1 " : where);
		StringBuilder sb = new StringBuilder();
		sb.append(sql);
		sb.append(" and ");
		sb.append(start);
		ArrayList<String> fields = new ArrayList<String>();
		fields.add(idName);
		fields.add(pidName);
		Set<String> temp = new HashSet<String>();
		// This first query uses the shared-statement dbSelect and so passes through
		// OracleToMysql.trans, while the loop's queries use dbSelectSingleColumn, which does not.
		ArrayList<Map<String, String>> list = dbSelect(sb.toString(), fields);
		if (list != null) {
			for (Map<String, String> map : list) {
				String id = map.get(idName);
				String pid = map.get(pidName);
				result.add(id);
				temp.add(pid);
			}
		}
		sql = "select " + pidName + " from " + table + " where " + (StringUtils.isBlank(where) ? " 1=1 " : where);
		while (temp != null && temp.size() >= 1) {
			result.addAll(temp);
			List<String> ids = new ArrayList<String>();
			for (String m : temp) {
				if (m != null) ids.add(m);
			}
			// ids already holds a copy of the current level, so temp can be emptied and refilled
			// with the next level's parents.
			temp.clear();
			if (ids.isEmpty()) break;
			StringBuilder psb = new StringBuilder();
			psb.append(sql);
			psb.append(" and ");
			psb.append(idName);
			psb.append(" in ( ");
			psb.append(placeholders(ids.size()));
			psb.append(" )");
			List<String> tempList = dbSelectSingleColumn(psb.toString(), ids.toArray());
			temp.addAll(tempList);
		}
		StringBuilder r = new StringBuilder();
		for (String s : result) {
			r.append(",");
			r.append(s);
		}
		if (r.length() > 0) r.deleteCharAt(0);
		return r.toString();
	}
}
