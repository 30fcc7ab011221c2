/*
 * Extracts a list of zips in sorted order. Each zip goes to the target directory that matches the
 * inbox it was found in, and the zip is deleted once it is extracted. The code then checks that a
 * periodic reader task exists for that target directory. Reader futures are stored in Common's
 * future map under the target directory path, so each directory's reader is scheduled once and
 * later batches reuse it.
 */
package com.obretia.server.thread.file;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.FileUtils;
import com.obretia.server.util.ZipUtil;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * zip文件解压任务
 * 
 */
public class UnZipThread implements Callable<Object> {

	Logger logger = Logger.getLogger(UnZipThread.class);

	private List<File> zipFileList;

	private String name;

	public UnZipThread(String name, List<File> zipFileList) {
		this.zipFileList = zipFileList;
		this.name = name;
	}

	@Override
	public Object call() {
		Thread.currentThread().setName(name);
		try {
			File files[] = FileUtils.sortByFileNameASC(zipFileList.toArray(new File[] {}));
			if (files != null && files.length > 0) {
				long startTime = Calendar.getInstance().getTimeInMillis();
				String resoveDirPath = null;
				int fileType = -1;
				for (File file : files) {
					logger.debug("解压文件 :>" + file.getAbsolutePath());
					try {
						// The inbox is found by absolute-path prefix: the detect-data inbox gives
						// type 1, the task-result inbox type 2 and the task-return inbox type 3.
						// The type later picks the reader class to schedule.
						if (file.getAbsolutePath()
								.startsWith(new File(Constants.ZIP_FILE_DETECT_DATA_DIR).getAbsolutePath())) {
							resoveDirPath = Constants.ZIP_RESOVE_DETECT_DATA_DIR;
							fileType = 1;
						} else if (file.getAbsolutePath()
								.startsWith(new File(Constants.ZIP_FILE_TASK_RESULT_DIR).getAbsolutePath())) {
							resoveDirPath = Constants.ZIP_RESOVE_TASK_RESULT_DIR;
							fileType = 2;
						} else if (file.getAbsolutePath()
								.startsWith(new File(Constants.ZIP_FILE_TASK_RETURN_DIR).getAbsolutePath())) {
							resoveDirPath = Constants.ZIP_RESOVE_TASK_RETURN_DIR;
							fileType = 3;
						} else {
							file.delete();// 移除掉不明属性的文件
							return null;
						}
						// A type 3 zip is extracted to its own path, made by appending the zip's
						// full file name directly to the return target path. For example, a.zip
						// goes to ZIP_RESOVE_TASK_RETURN_DIR + "a.zip". Types 1 and 2 each share
						// one directory.
						if(fileType == 3){
							ZipUtil.unZip(file.getAbsolutePath(), resoveDirPath+file.getName());	
						}else{
							ZipUtil.unZip(file.getAbsolutePath(), resoveDirPath);	
						}
						//解压完成后，删除zip文件
						file.delete();
						
						//待解压目录对应的结果解析或回传文件解析线程是否启动，若没有则启动
						Future<?> future = Common.getFutureMap().get(resoveDirPath);
						// Only a missing entry leads to scheduling; an entry whose task was
						// cancelled or ended is left in place.
						if (future == null) {
							switch (fileType) {
							case 1:
								future = Common.scheduled.scheduleWithFixedDelay(
										new DetectFileReaderThread("解析 监测数据文件",
												resoveDirPath),
										0, 10, TimeUnit.SECONDS);
								break;
							case 2:
								future = Common.scheduled.scheduleWithFixedDelay(
										new ResultFileReaderThread("解析 任务结果文件",
												resoveDirPath),
										0, 10, TimeUnit.SECONDS);
								break;
							case 3:
								future = Common.scheduled.scheduleWithFixedDelay(
										new ReturnFileReaderThread("解析 回传文件文件",
										resoveDirPath),
										0, 10, TimeUnit.SECONDS);
								break;
							default:
								break;
							}
							Common.registRunnable(resoveDirPath, future);
						}
					} catch (Exception e) {
						// A failure on one zip is logged and the loop goes on. The zip is not
						// deleted, because the delete follows unZip, so the manager's next scan
						// finds it again.
						logger.error("Unzip file abnormality " + file.getAbsolutePath(), e);
					} 
				}
				logger.debug(zipFileList.size() + "个zip文件 解压完成 共耗时：>"
						+ (Calendar.getInstance().getTimeInMillis() - startTime));
			}
		} catch (Exception e) {
			logger.error("",e);
		}
		return null;
	}

}
