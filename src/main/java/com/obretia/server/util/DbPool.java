/*
 * Routes pool setup, connection requests and shutdown to BoneCPPool or DruidPool. On each call it
 * compares Constants.DB_POOL_TYPE case-insensitively with "bonecp" and "druid". initPool has to
 * run before getConnection so that the chosen pool exists. An unrecognised type is only logged and
 * never thrown.
 */
package com.obretia.server.util;

import com.obretia.server.common.Constants;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbPool {
    private static Logger logger = Logger.getLogger(DbPool.class);


	/**
	 * 工作数据库连接池初始化
	 * 
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws Exception
	 */
	public static void initPool() throws ClassNotFoundException, SQLException, Exception {
		logger.debug("连接池初始化开始");
		if ("bonecp".equalsIgnoreCase(Constants.DB_POOL_TYPE)) {
			BoneCPPool.initPool();
		} else if ("druid".equalsIgnoreCase(Constants.DB_POOL_TYPE)) {
			DruidPool.initPool();
		} else {
			logger.error("Please configure the connection pool type correctly: db.pool.type");
		}
		logger.debug("连接池初始化结束");
	}

	/**
	 * 获取连接
	 * 
	 * @return
	 * @throws SQLException
	 */
	public static Connection getConnection() throws SQLException {
		Connection connection = null;
		if ("bonecp".equalsIgnoreCase(Constants.DB_POOL_TYPE)) {
			connection = BoneCPPool.getConnection();
		} else if ("druid".equalsIgnoreCase(Constants.DB_POOL_TYPE)) {
			connection = DruidPool.getConnection();
		} else {
			logger.error("Please configure the connection pool type correctly: db.pool.type");
		}

		// With an unrecognised pool type this returns null, so callers must check the result.
		return connection;
	}

	/**
	 * 关闭连接池
	 */
	public static void shutdown() {
		Connection connection = null;
		// This shuts down whichever pool DB_POOL_TYPE names now, which matches the one initPool
		// started only if the value has not changed.
		if ("bonecp".equalsIgnoreCase(Constants.DB_POOL_TYPE)) {
			BoneCPPool.shutdown();
		} else if ("druid".equalsIgnoreCase(Constants.DB_POOL_TYPE)) {
			DruidPool.shutdown();
		} else {
			logger.error("Please configure the connection pool type correctly: db.pool.type");
		}
	}
	
}
