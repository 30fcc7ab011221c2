/*
 * Starts the server: main registers a shutdown hook, submits PID-file writing to Common.service,
 * builds the database pool and the Db wrapper over it, optionally seeds sequences, checks SSL
 * certificates, then submits the SSL socket server, an optional Netty server and server
 * initialisation. A database failure is only logged, so startup still reaches the network
 * services.
 */
package com.obretia.server;

import com.fang.lang.Db;
import com.obretia.server.common.Common;
import com.obretia.server.common.Config;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.InitServerThread;
import com.obretia.server.thread.WritePidThread;
import com.obretia.server.thread.netty.NettyServer;
import com.obretia.server.thread.socket.SSLCertManager;
import com.obretia.server.thread.socket.SSLServerManager;
import com.obretia.server.util.DbPool;

import java.io.File;
import java.sql.Connection;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class DataController{

	private static Logger logger = Logger.getLogger(DataController.class);
	
	public static void doShutDownWork(){
		logger.info("注册程序退出事件");
		//程序退出事件
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                	Thread.currentThread().setName("Exit DC, Caching Data Cleaning Thread");
                	Common.stop();
					logger.info("停止DataController，处理缓存数据。。。");
                	Common.clearDataInMem();
                	logger.info("停止DataController，处理缓存数据 完成");
                } catch (Exception ex) {
                	logger.error("Stop DataController, cache data entry anomalies, cache data to disk", ex);
                	
                	/**
                	 * 保存必要的数据
                	 */
                	Common.saveDataInMemToDisk();
                    
                	logger.error("Stop DataController, cache data entry anomalies, cache data stored in hard disk to complete", ex);
                }
            }
        });
	}

	public static void main(String[] args) {//程序入口
		Thread.currentThread().setName("Main Program");
		logger.info("------- DataController 启动开始------------");
		DataController.doShutDownWork();
		//写立即进程号文件
		Common.service.submit(new WritePidThread());
		//初始化数据库连接池
		try {
			Thread.sleep(3000);
			DbPool.initPool();// 初始化连接池
			// Each call asks DbPool for a connection and returns null when that throws, so users
			// of Common.getDb() can get null.
			Common.initDb(new Db(new Db.DataSource() {
				@Override
				public Connection getConnection() {
					try {
						return DbPool.getConnection();
					} catch (Exception e) {
						logger.error("", e);
					} 
					return null;
				}
			}));
			Thread.sleep(3000);
			// 是否需要初始化序列
			String sequenceTable = Config.getString("sequence.table","detection_info");
			if(!sequenceTable.equals("0")) {
				String[] split = sequenceTable.split(",");
				// Must follow initDb, since this connection comes from the data source installed
				// above.
				Common.initSequence(Common.getDb().getConnection(),split);
			}
		} catch (ClassNotFoundException e) {
			logger.error("Load database driver failure");
		} catch (Exception e) {
			logger.error("Initialization of connection pool exception："+e.getMessage());
		} 
		
		
		// The key and trust stores the SSL servers read: made by keytool when their certificates are missing.
		new File(Constants.SYSTEM_PATH, Constants.SSL_DIR).mkdirs();
		new SSLCertManager().initCheckForServer();
		try {
			Common.service.submit(new SSLServerManager(Constants.SSL_SERVER_PORT,true));//socket协助通信启动
			// Only the value 1 starts Netty.
			if(Constants.NETTY_SERVER_FLAG==1){
				Common.service.submit(new NettyServer(Constants.NETTY_SERVER_PORT,Constants.NETTY_SERVER_SSL));//Netty协助通信启动
			}
		} catch (Exception e) {
			String info = "The communication service failed to start! \n please confirm whether the program has not started or checked the service port["+Constants.SSL_SERVER_PORT+"]is not occupied!！\n"+e.getMessage();
			logger.error(info);
			JOptionPane.showMessageDialog(null, info, "Error",JOptionPane.ERROR_MESSAGE); 
			System.exit(0);
		}
		
		Common.service.submit(new InitServerThread());	// 初始化服务线程
	}
		
}
