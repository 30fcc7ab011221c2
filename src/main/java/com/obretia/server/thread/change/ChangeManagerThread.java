/*
 * Starts a ChangeThread through Common.service only when the future stored under
 * "changeOperations" in Common's future map is absent, cancelled or done. Otherwise it logs that a
 * change thread is still running and returns.
 */
package com.obretia.server.thread.change;

import com.obretia.server.common.Common;

import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * 变更操作的管理线程 防止一直推动变更操作线程
 * 
 */
public class ChangeManagerThread implements Runnable {
	
	Logger logger = Logger.getLogger(ChangeManagerThread.class);
	
	@Override
	public void run() {
		try {
			Thread.currentThread().setName("Changing The Operation Management Thread");
			Future<?> future = Common.getFutureMap().get("changeOperations");
			if (future != null && !future.isCancelled() && !future.isDone()) {
				logger.info("变更操作线程 运行中 不再启动新线程");
			} else {
				logger.info("变更操作线程 空闲中 启动新线程");
				future = Common.service.submit(new ChangeThread("Changing The Operating Thread"));
				// The new future replaces the old entry, so the next run checks the thread just
				// submitted.
				Common.getFutureMap().put("changeOperations", future);
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}
}
