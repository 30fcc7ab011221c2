/*
 * Holds one static BoneCP pool built from Constants settings and hands out JDBC connections from
 * it. initPool first shuts down any existing pool, then loads the driver and builds a lazily
 * initialised pool, so calling it again rebuilds the pool. getConnection returns null until
 * initPool has succeeded and again after shutdown. Each borrowed connection is logged with pool
 * counts and the figures from getDBLinkSize, then switched to auto-commit before it is returned.
 */
package com.obretia.server.util;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;
import com.obretia.server.common.Constants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The Class BoneCPPool. Response for JDBC pool management
 */
public class BoneCPPool {

    private static Logger logger = Logger.getLogger(BoneCPPool.class);

    /** The connection pool. */
    private static BoneCP connectionPool;

    /**
     * 初始化连接池
     *
     */
    public static void initPool() throws ClassNotFoundException, SQLException, Exception {
        // Closing any previous pool first keeps a re-initialisation from leaving the old pool's
        // connections open.
        shutdown();
        // Loading the driver class here makes a missing driver fail as ClassNotFoundException
        // before the pool is built.
        Class.forName(Constants.DB_DRIVER);
        BoneCPConfig config = new BoneCPConfig(); // create a new configuration object
        config.setJdbcUrl(Constants.DB_URL); // jdbc url specific to your database, eg jdbc:mysql://127.0.0.1/yourdb
        config.setUsername(Constants.DB_USER_NAME); 
        config.setPassword(Constants.DB_PASSWORD);

        // The pool's upper limit is partitions times the per-partition maximum; for example, 3
        // partitions with a maximum of 20 each allow 60 connections.
        config.setPartitionCount(Constants.DB_POOL_PARTITION_COUNT);
        config.setMaxConnectionsPerPartition(Constants.DB_POOL_CONNECTIONS_PER_PARTITION_MAX);
        config.setMinConnectionsPerPartition(Constants.DB_POOL_CONNECTIONS_PER_PARTITION_MIN);
        config.setAcquireIncrement(Constants.DB_POOL_ACQUIRE_INCREMENT);
        config.setReleaseHelperThreads(Constants.DB_POOL_RELEASE_HELPER_THREADS);
        config.setStatementReleaseHelperThreads(Constants.DB_POOL_STATEMENT_RELEASE_HELPER_THREADS);
        config.setMaxConnectionAge(Constants.DB_POOL_MAX_CONNECTION_AGE, TimeUnit.MINUTES);
        config.setIdleMaxAge(Constants.DB_POOL_IDLE_MAX_AGE, TimeUnit.MINUTES);
        config.setIdleConnectionTestPeriod(Constants.DB_POOL_IDLE_CONNECTION_TEST_PERIOD, TimeUnit.MINUTES);
        // The same trivial query is used both to test idle connections and as the init SQL run on
        // each new connection.
        config.setConnectionTestStatement("select 1 from dual");
        config.setInitSQL("select 1 from dual");
        // Connections are not reset when they are returned, so state left by one borrower reaches
        // the next; getConnection sets auto-commit itself for this reason.
        config.setResetConnectionOnClose(false);
        config.setAcquireRetryDelay(10, TimeUnit.SECONDS); 
        config.setConnectionTimeout(Constants.DB_GET_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        config.setLazyInit(true);  // if set to false, the pool will immediately create all the connections.
        config.setCloseConnectionWatch(true);
        config.setLogStatementsEnabled(Constants.DB_POOL_LOG_STATEMENT_ENABLE);
        // Statements running longer than this many seconds are logged by the pool.
        config.setQueryExecuteTimeLimit(Constants.DB_POOL_QUERY_EXECUTE_TIME_LIMIT, TimeUnit.SECONDS);
        config.setPoolName("DC connection pool");

        connectionPool = new BoneCP(config); // setup the connection pool
        logger.debug("BoneCP初始化连接池成功");
    }

    /**
     * 获取连接
     *
     * @return Connection
     * @throws SQLException
     */
    public static Connection getConnection() throws SQLException {
        // With no pool, because initPool has not run or shutdown has, the method falls through and
        // returns null rather than throwing.
        if (connectionPool != null) {
            logger.debug("获取连接中。。。");
            Connection connection = connectionPool.getConnection();
            
            logger.debug("获取连接成功");
            boolean closed = connection.isClosed();
            // A connection the pool reports as closed is only logged with a warning and is still
            // returned to the caller.
            if(closed){
                logger.warn("connection.toString()->" + connection.toString());
            }
          
            int [] linksArrays = getDBLinkSize(connection);
            
            logger.debug("closed("+closed+"),autoCommit="+connection.getAutoCommit()
                         +" [dbpool:总数("+connectionPool.getTotalCreatedConnections()+")空闲("+connectionPool.getTotalFree()
                         + ")已使用("+ connectionPool.getTotalLeased() + ")]"
                         +"[oracle:总数("+linksArrays[0]+")活动数("+linksArrays[0]+")]");
            // Forcing auto-commit gives every caller the same starting state, whatever the
            // previous borrower left behind.
            connection.setAutoCommit(true);
            return connection;
        }
        
        
       
        return null;
    } 

    /**
     * Returns a two-slot array whose first slot is preset to -1 and whose second slot stays 0; ps
     * and rs remain null here, so the finally block closes nothing.
     */
    public static int [] getDBLinkSize(Connection conn){
        int linksArrays[] = new int [2]; //1总连接数 2 活动连接
        linksArrays[0] = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            boolean isMysql = Constants.IS_MYSQL;
        } catch (Exception e) {
            logger.error("Query activity database connection information exception",e);
        } finally {
            try {
                if(rs != null){
                    rs.close();
                }
                if(ps != null){
                    ps.close();
                }
            } catch (Exception e) {
                logger.error("Query activity database connection information exception",e);
            }
        }
      return linksArrays;    
    }


    /**
     * 关闭连接池
     *
     */
    public static void shutdown() {
        // Setting the field to null makes a repeated shutdown a no-op and makes getConnection
        // return null afterwards.
        if (connectionPool != null) {
            connectionPool.close();
            connectionPool.shutdown();
            connectionPool = null;
        }
    }

}
