/*
 * Asks one remote endpoint to cancel a mission and returns its reply, or null if the exchange
 * throws.
 */
package com.obretia.server.thread.mission;

import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.socket.SSLSocketCallable;

import org.apache.log4j.Logger;

/**
 * 多线程并发发送信息
 */
public class NMSClientTask4Cancel extends SSLSocketCallable{

    private final Logger logger = Logger.getLogger(NMSClientTask4Cancel.class);
    
    private long missionId;
    
    public NMSClientTask4Cancel(String ip, int port, long missionId) throws Exception {
    	super(ip, port);
		this.missionId = missionId;
	}

	@Override
	protected String toDo() throws Exception {
		// Sits outside the try, so a failure here propagates rather than yielding null.
		Thread.currentThread().setName("Task 4:> " + missionId + " IP:> " + socket.getRemoteSocketAddress());
		String result = null;
		try {
			this.sendMessage("char:taskCancel");
			this.receiveMessage();
			// The id travels as plain decimal text after the cancel command has been acknowledged.
			this.sendMessage(missionId+"");
			result = this.receiveMessage();
			logger.debug("任务执行下发结果是 " + result);
			this.sendMessage("success");
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			result = null;
		}
		return result;
	}
}
