/*
 * Binds an SSL listening socket and then, run as a Callable, accepts client connections in a loop
 * and hands each one to an SSLServer task on the shared executor Common.service. The constructor
 * retries the bind with a pause between tries, publishes the bound socket to Constants.sslServer
 * and sets whether clients must authenticate. call() depends on that socket, so it can only run
 * after construction has succeeded. Each accept is preceded by acquiring the server semaphore;
 * when the upgrade flag blocks new work, the permit is handed back and the socket is closed at
 * once.
 */
package com.obretia.server.thread.socket;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.socket.SocketUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLServerSocket;

import org.apache.log4j.Logger;

/**
 * 通讯服务线程管理类
 */
public class SSLServerManager implements Callable<Object> {
	Logger logger = Logger.getLogger(SSLServerManager.class);

	/** SSL监听套接字 */
	private SSLServerSocket sslServer = null;
	/**
	 * C'tor
	 * @param port 通讯绑定端口
	 * @param isClientAuth 是否需要客户端认证
	 * @throws Exception 多次绑定端口失败
	 */
	public SSLServerManager(int port,boolean isClientAuth) throws Exception{
		// The counter starts at 3 and drops after each failed bind, and the constructor throws
		// once it goes below zero, so four binds are tried with 10-second pauses between them.
		int test = 3;
		while(true){
			logger.info("开始绑定端口。。。。。");
			
			// A fresh unbound socket is created on every attempt because a failed one is closed
			// and nulled below.
			sslServer = (SSLServerSocket)SocketUtils.getSSLContext().getServerSocketFactory().createServerSocket();
			try{
				sslServer.setReuseAddress(true);
				// The backlog is 80% of the socket thread pool size truncated to int; for example,
				// 50 threads gives a backlog of 40.
				sslServer.bind(new InetSocketAddress(port), (int)(Constants.EXECUTOR_SOCKET_THREAD_SIZE*0.8));
			}catch(IOException e){
				// The exception is only logged; the isBound check below decides between success
				// and retry.
				logger.warn(new StringBuilder("The port[").append(port).append("]binding error"), e);
			}

			if(sslServer != null && sslServer.isBound()){
				logger.info(new StringBuilder("端口[").append(port).append("]绑定成功，通讯服务启动成功"));
				Constants.sslServer = sslServer;
				//判断是否是双向认证
				sslServer.setNeedClientAuth(isClientAuth);
				logger.info(new StringBuilder("本地通讯端口").append(port).append("监听线程启动成功"));
				return;
			}else{
				if(sslServer != null){
					sslServer.close();
					sslServer = null;
				}
				test--;
				if(test < 0){
					logger.error("The communication service port binding failed, exceeding the maximum number of attempts.");
					throw new Exception("The communication service port binding failed and exceeded the maximum number of times to start failure.");
				}else{
					logger.warn(new StringBuilder("The port[").append(port).append("]binding failed, and the communication service started again after 10 seconds"));
				}
				Thread.sleep(10*1000);
			}
		}
	}
	
	/**
	 * Runs until accept or the semaphore wait throws, then closes the listener and returns null.
	 */
	public Object call() {
		Thread.currentThread().setName("Receiving communication");
		try {
			while (true) {
				//传递通信线程信号量
				Common.acquireServerSemaphore();

				// The permit is taken before blocking on accept, so an accepted socket always has
				// a permit behind it.
				Socket socket = sslServer.accept();
				//拿到其ip
				String addr = socket.getInetAddress().getHostAddress();
				logger.debug(String.format("client addr ：%s",addr));
				if(Common.SERVER_UN_UPGRADE_FLAG){
					// 提交通讯线程
					Common.service.submit(new SSLServer(socket));
				}else{
					logger.debug(String.format("Server升级 抛弃通讯：%s",addr));
					// 释放信号量
					Common.releaseServerSemaphore();
					socket.close();
				}
			}
		} catch (IOException e) {
			logger.error(new StringBuilder("Local communication port monitor thread exception termination").append(e.getMessage()));
			// Records one runtime error for this host with the current time, after the log line.
			Common.addErrorInfo("DCSocketServerRuntimeError", Common.getLocalIp(), Calendar.getInstance().getTime(), 1L, "");
		} catch (InterruptedException e) {
			logger.error("socket server error", e);
		}finally{
			try{
				// Closing in finally frees the port on either exception path.
				sslServer.close();
			}catch(IOException e){
				logger.error("", e);
			}
		}
		return null;
	}


	public static void main(String[] args) {
		try {
			Common.service.submit(new SSLServerManager(60702,true));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
