/*
 * Sends the release-detect command to a host over an SSL connection handled by SSLSocketCallable,
 * and logs the reply.
 */
package com.obretia.server.thread.socket;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.socket.SSLSocketCallable;

import org.apache.log4j.Logger;

public class SSLClient extends SSLSocketCallable {
	private static Logger logger = Logger.getLogger(SSLClient.class);

	private String cmd = null;
	public static final String RELEASE_DETECT = "char:releaseDetect";

	public SSLClient(String ip, int port, String cmd) {
		super(ip, port);
		this.cmd = cmd;
	}

	public SSLClient(String ip, int port) throws Exception {
		super(ip, port);
	}

	@Override
	protected Object toDo() throws Exception {
		Thread.currentThread().setName("通信线程 TO:>" + ip);
		logger.debug("通讯命令:>" + cmd);

		// 释放探测命令
		if (RELEASE_DETECT.equalsIgnoreCase(cmd)) {
			sendMessage(cmd);

			// 读取目标端回复
			String msg = receiveMessage();
			logger.debug(RELEASE_DETECT + " -> " + msg);
		}

		return null;
	}

	/**
	 * 发送释放文件探测命令
	 */
	public static void sengReleaseDetect() {
		try {
			// 异步提交发送任务
			Common.service.submit(new SSLClient(Constants.WEB_SOCKET_IP, Constants.WEB_SOCKET_PORT, RELEASE_DETECT));
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	public static void main(String[] args) {
	}
}
