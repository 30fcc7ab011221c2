/*
 * Drains one directory of detection .csv files into Common's detection data. Files are taken in
 * ascending name order; the content of each non-empty file is passed as raw bytes to
 * Common.addDeteData, and the file is deleted. A file whose read fails is first copied into
 * ERROR_DETEC_FILE_DIR. With no .csv files the task calls Common.cancelRunnableAtOnce with the
 * directory path; after a pass, leftover .tp files are deleted.
 */
package com.obretia.server.thread.file;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class DetectFileReaderThread implements Runnable {
	Logger logger = Logger.getLogger(DetectFileReaderThread.class);

	private String dir;
	
	/**
	 * 任务线程的名字
	 */
	private String name = "";

	public DetectFileReaderThread(String name, String url) {
		this.dir = url;
		this.name = name;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(name);
		try {
			
			logger.info(new StringBuilder("文件夹路径 :>").append(dir).toString());
			File driFile = new File(dir);
			File[] files = FileUtils.sortByFileNameASC(
					FileUtils.listFilesEndWith(driFile, ".csv"));
	
			if(files == null || files.length == 0) {
				Common.cancelRunnableAtOnce(dir);
				return;
			}
			logger.debug(new StringBuilder(
					"文件夹路径 :>").append(driFile.getAbsolutePath()).append(" 下 ").append(files.length).append("个文件，解析开始").toString());
			
			long l = Calendar.getInstance().getTimeInMillis();
			if(files != null && files.length > 0) {
				for(File file : files) {
					// Empty files are not read but are still deleted below.
					if(file.length() > 0) {
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(file);
							// The length is cast to int, and the file is read with one read call
							// into a buffer of that size.
							int fileLength = (int)file.length();
							int len = 0;
							byte[] buff = new byte[fileLength];
							if(fileLength > 0) {
								len = fis.read(buff);
							}
							if(buff.length == 0) {
								continue;
							}
							Common.addDeteData(buff);
							fis.close();
						} catch(Exception e) {
							FileUtils.copyFile(file, 
									new File(
											new StringBuilder(String.valueOf(Constants.ERROR_DETEC_FILE_DIR)).append("/").append(file.getName()).toString()));
							logger.error(
								new StringBuilder(
										"Monitoring data file reading errors：").append(Constants.ERROR_DETEC_FILE_DIR).append(
																"/").append(file.getName()).toString(), e);
						} finally {
							if(fis != null) {
								try {
									fis.close();
								} catch(Exception ce) {
									logger.error("", ce);
								}
							}
						}
					}
					// Deletion follows a successful read, a failed read after its copy, or a
					// skipped empty file.
					file.delete();
				}
			}
				logger.debug(new StringBuilder(driFile.getAbsolutePath()).append(" 解析完成耗时：>").append(
						Calendar.getInstance().getTimeInMillis() - l).toString());
	
			// .tp files are removed only after the .csv pass, and only when .csv files existed,
			// because an empty directory returns earlier.
			files = FileUtils.sortByFileNameASC(
										FileUtils.listFilesEndWith(driFile, ".tp"));
			if(files != null && files.length > 0) {
				for(File file : files) {
					file.delete();
				}
			}
			logger.debug("临时文件清理完成");
		} catch (Exception e) {
			logger.error("", e);
		}
	}

}
