package com.obretia.server.thread.socket;

import com.obretia.server.common.Constants;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.socket.SocketUtils;
import com.obretia.server.util.socket.limiter.InputStreamLimiter;
import com.obretia.server.util.socket.limiter.OutputStreamLimiter;
import com.socket.utils.FileComment;

import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 文件下载线程
 */
public class NMSWebBPDownload extends SocketUtils implements Callable<Object> {
	private static Logger logger = Logger.getLogger(NMSWebBPDownload.class);

	/**
	 * The constructor appends downType, so TYPE_MISSION gives "byte:bpDownloadFile:1".
	 */
	private String cmd = "byte:bpDownloadFile";
	private String downDir = null;
	private final List<FileComment> fileList;

	public static final String TYPE_MISSION = "1";
	public static final String TYPE_SNMP_CLASS = "2";
	public static final String TYPE_SNMP_MIB = "3";

	/**
	 * 构造
	 * 
	 * @param IP
	 *            目标主机
	 * @param PORT
	 *            目标端口
	 * @param fileList
	 *            待下载文件列表
	 * @param downDir
	 *            文件下载存放路径
	 * @param downType
	 *            下载类型
	 * @throws Exception
	 */
	public NMSWebBPDownload(String IP, Integer PORT, List<FileComment> fileList, String downDir, String downType) throws Exception {
		super(IP, PORT);
		this.fileList = fileList;
		this.downDir = downDir;

		// 命令后追加下载类型
		cmd += ":" + downType;
	}

	@Override
	public Object call() {
		Thread.currentThread().setName("Task File Download Thread");
		Object obj = null;
		// A socket that is already set skips creation and the handshake.
		if (socket == null) {
			if (StringUtils.isNotEmpty(ip) && port != null) {
				try {
					SSLSocketFactory ssf = sSLContext.getSocketFactory();
					socket = (SSLSocket) ssf.createSocket(ip, port);
					logger.debug("create socket success.");
					socket.setSoTimeout(Constants.SSL_SO_TIMEOUT * 1000);

					((SSLSocket) socket).startHandshake();
					logger.debug("handshake success.");
				} catch (Exception e) {
					logger.warn("Target communication:>" + ip + ":" + port + " create failure", e);
					close();// 异常关闭通信
					// This returns before the later try block, so the close() just above is the
					// only cleanup on this path.
					return -2;
				}
			}
		}

		try {
			outl = new OutputStreamLimiter(socket.getOutputStream());
			inl = new InputStreamLimiter(socket.getInputStream());
			// Set again so that a socket that was already open also gets the timeout, in
			// milliseconds.
			socket.setSoTimeout(Constants.SSL_SO_TIMEOUT * 1000);

			obj = toDo();
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			obj = -1;
		} finally {
			close();
			logger.info("--- 通信关闭 ---");
		}

		return obj;
	}

	public Object toDo() throws Exception {
		Thread.currentThread().setName("Task file download thread");
		try {
			// An empty list sends nothing and falls through to return 0, and a null list throws
			// and is caught as -1.
			if (fileList.size() > 0) {
				// 适用于文件过多，需要MD5校验的场合
				sendMessage(cmd);

				// 等待目标端响应
				receiveMessage();

				// 发送FileComment集合到目标端
				sendObject(fileList);

				// 接收文件并做MD5校验
				return bpReceiveFileByBathMd5(downDir);
			}
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return -1;
		}
		return 0;
	}
}
