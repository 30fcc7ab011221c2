/*
 * Scans the three zip inbox directories and hands every zip found to one UnZipThread, whose future
 * is kept in Common's future map under "unZipFile". The key "unZipFileManager" holds this
 * manager's own periodic future. scheduleIfAbsent creates that future only when the key is empty,
 * and run cancels it once all inboxes are empty.
 */
package com.obretia.server.thread.file;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * zip文件解压任务管理线程，未解压文件有，则创建解压任务线程，无则终止周期任务
 * 
 */
public class UnZipManagerThread implements Runnable {

	Logger logger = Logger.getLogger(UnZipManagerThread.class);

	/**
	 * Each pass rebuilds the list from disk, so zips that arrive while an extraction runs are
	 * handled by a later pass, not added to the running task.
	 */
	public void run() {
		Thread.currentThread().setName("UnZip Management Thread");
		try {
			List<File> zipFiles = new LinkedList<File>();
			zipFiles.addAll(Arrays.asList(
					FileUtils.listFilesEndWith(new File(Constants.ZIP_FILE_DETECT_DATA_DIR), ".zip")));
			zipFiles.addAll(Arrays.asList(
					FileUtils.listFilesEndWith(new File(Constants.ZIP_FILE_TASK_RESULT_DIR), ".zip")));
			zipFiles.addAll(Arrays.asList(
					FileUtils.listFilesEndWith(new File(Constants.ZIP_FILE_TASK_RETURN_DIR), ".zip")));
			
			if (zipFiles.size() == 0) {
				logger.info("已无可解压文件 周期任务终止");
				Common.cancelRunnableAtOnce("unZipFileManager");
				return;
			}

			Future<?> future = Common.getFutureMap().get("unZipFile");
			// A new extraction starts only when there is no earlier task or it was cancelled or
			// has finished, so this manager never runs two of its UnZipThreads at once.
			if (future != null && !future.isCancelled() && !future.isDone()) {
				logger.info("UnZip线程 运行中 不再重复启动");
				return;
			}else{
				logger.info("UnZip线程 空闲中 启动新线程");
				future = Common.service.submit(new UnZipThread("UnZip线程", zipFiles));
				Common.getFutureMap().put("unZipFile", future);
			}
			
		} catch (Exception e){
			logger.error("", e);
		}
	}

	/**
	 * Schedules the manager every 30 s under "unZipFileManager" unless it is registered already.
	 * The class lock keeps two receivers of zips from scheduling it twice.
	 */
	public static synchronized void scheduleIfAbsent() {
		if (Common.getFutureMap().get("unZipFileManager") == null) {
			Common.registRunnable("unZipFileManager",
					Common.scheduled.scheduleWithFixedDelay(new UnZipManagerThread(), 0, 30, TimeUnit.SECONDS));
		}
	}

	/**
	 * Runs a single pass directly, without the 30 s schedule.
	 */
	public static void main(String[] args) {
		Common.service.submit(new UnZipManagerThread());
	}

}
