/*
 * Builds and holds the single Druid connection pool. initPool reads druid.properties from the
 * classpath, combines it with connection settings from Constants, and starts the pool at once.
 * getConnection then hands out connections in auto-commit mode, and shutdown closes the pool. The
 * static ds field is shared by all three and set only by initPool, so initPool has to run first.
 * main runs initPool and one getConnection as a manual check.
 */
package com.obretia.server.util;

import com.alibaba.druid.pool.DruidDataSource;
import com.obretia.server.common.Constants;

import java.io.InputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DruidPool {

	/**
	 * Set only in initPool; getConnection uses it with no null check, while shutdown checks for
	 * null.
	 */
	private static DruidDataSource ds;
	private static Logger logger = Logger.getLogger(DruidPool.class);


	public static void initPool() throws SQLException {
		URL urlObj = DruidPool.class.getClassLoader().getResource("druid.properties");
		Properties properties = new Properties();
		if (urlObj == null) {
			System.err.println("找不到配置文件：druid.properties");
			logger.error("No configuration file can be found: druid.properties");
			// Exits with a non-zero status when the file is not on the classpath.
			System.exit(1);
		} else {
			try (InputStream in = urlObj.openStream()) {
				// The file is read through the resource URL's stream. A read failure is only logged,
				// and the pool is then built from an empty property set.
				properties.load(in);
				logger.debug("配置文件：druid.properties 加载完成");
			} catch (IOException e) {
				logger.error("Reading properties file error", e);
			}
		}

		ds = new DruidDataSource();
		ds.setUrl(Constants.DB_URL);
		ds.setDriverClassName(Constants.DB_DRIVER);
		ds.setUsername(Constants.DB_USER_NAME);
		ds.setPassword(Constants.DB_PASSWORD);
		// File properties are applied after the Constants settings. The name and max wait are set
		// after that, so those two always keep the values given here.
		ds.configFromPropety(properties);
		ds.setName("Druid连接池");
		ds.setMaxWait(Constants.DRUID_MAXWAIT_MILLIS);

		/* 初始化连接池，强制初始化 */
		ds.init();

		logger.debug("Druid初始化连接池成功," + ds.toString());
	}

	public static Connection getConnection() throws SQLException{
		Connection connection = ds.getConnection();
		logger.debug("获取连接成功");
		// A closed connection is only logged with a warning and is still returned.
		boolean closed = connection.isClosed();
		if (closed) {
			logger.warn("connection.toString()->" + connection.toString());
		}
		logger.debug("closed(" + closed + "),autoCommit=" + connection.getAutoCommit() + ", " + ds.toString());
		
		// Auto-commit is switched on every time, so each caller gets an auto-commit connection
		// whatever state it was borrowed in.
		connection.setAutoCommit(true);
		return connection;
	}
	
	/*
	 * 关闭连接池
	 */
	public static void shutdown() {
		// A null ds, meaning initPool never ran, makes this a no-op.
		if (ds != null) {
			ds.close();
		}
	}
	
	public static void main(String[] args) {
		try {
			initPool();
			Connection connection = getConnection();
			System.out.println(connection);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
