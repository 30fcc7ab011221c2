/*
 * Starts the periodic file cleanup, keeping at most one DeleteFilesThread tracked under
 * "deleteTmpFiles" in the shared future map. If the tracked future is still running, it returns
 * without submitting another.
 */
package com.obretia.server.thread.deleteFiles;

import com.obretia.server.common.Common;
import com.obretia.server.util.ExceptionPrintUtils;

import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * 定时删除文件管理线程（log、 error->detect、download）
 * 
 *
 */
public class DeleteFilesManagerThread implements Runnable {

	private Logger logger = Logger.getLogger(DeleteFilesManagerThread.class);
	
	@Override
	public void run() {
		try {
			Thread.currentThread().setName("Regularly Delete Files (log, error->detect, download) Management Thread");
			// 启动对日志、 error->detect、 download 目录下的文件删除线程
			Future<?> future = Common.getFutureMap().get("deleteTmpFiles");
			if(future != null && !future.isCancelled() && !future.isDone()){
				logger.info("定时删除文件(log、error->detect、download)执行线程 运行中 不再启动新删除线程");
				return;
			}
			// Submission is asynchronous, so this run returns before any file is deleted.
			future = Common.service.submit(new DeleteFilesThread());
			Common.getFutureMap().put("deleteTmpFiles", future);
			
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		}
	}

	public static void main(String[] args) {
	}

}
