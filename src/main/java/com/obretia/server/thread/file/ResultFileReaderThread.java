/*
 * Turns task result files in one directory into MissionResult2 objects. The .result files are
 * taken in ascending name order, and only the first line of each is split on the literal separator
 * "$@$". The parts go through Common.resoveMissionResult, the result is appended with
 * Common.addResultToResultList, and each file is then deleted. With no .result files the task
 * calls Common.cancelRunnableAtOnce with the directory; after a pass, .tp files are removed.
 */
package com.obretia.server.thread.file;

import com.obretia.server.bean.MissionResult2;
import com.obretia.server.common.Common;
import com.obretia.server.util.FileUtils;
import com.obretia.server.util.UnicodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 任务执行结果文件解析
 */
public class ResultFileReaderThread implements Runnable {
	Logger logger = Logger.getLogger(ResultFileReaderThread.class);

	private String dir;
	
	/**
	 * 任务线程的名字
	 */
	private String name = "";

	public ResultFileReaderThread(String name, String url) {
		this.dir = url;
		this.name = name;
	}

	@Override
	public void run() {
		// The thread name carries the directory, e.g. "name /data/result", so log lines show which
		// directory is being read.
		Thread.currentThread().setName(new StringBuilder(String.valueOf(name)).append(" ").append(dir).toString());
		try {
			logger.info(new StringBuilder("文件夹路径 :>").append(dir).toString());
			File driFile = new File(dir);
			File[] files = FileUtils.sortByFileNameASC(
					FileUtils.listFilesEndWith(driFile, ".result"));
	
			if(files == null || files.length == 0) {
				Common.cancelRunnableAtOnce(dir);
				return;
			}
			logger.debug(new StringBuilder(
					"文件夹路径 :>").append(driFile.getAbsolutePath()).append(" 下 ").append(files.length).append("个文件，解析开始").toString());
			
			long l = Calendar.getInstance().getTimeInMillis();
			if(files != null && files.length > 0) {
				for(File file : files) {
					if(file.length() > 0) {
						BufferedReader reader = null;
						try {
							reader = new BufferedReader(
									new UnicodeReader(
											new FileInputStream(file), Charset.defaultCharset().name()));
							// Only the first line is used. A blank or whitespace-only line gives
							// null and adds nothing, though the file is still deleted.
							String data = StringUtils.trim(reader.readLine());
							// The regex escapes each $, so the separator is the three characters
							// $@$; "a$@$b" splits into "a" and "b".
							String[] result = StringUtils.isEmpty(data) ? null : data.split("\\$@\\$");
							
							// 构建对象将其存入
							if(result != null) {
								MissionResult2 result2 = Common.resoveMissionResult(result);
								Common.addResultToResultList(result2);
							}
							
							reader.close();
						} catch(Exception e) {
							// A read or parse failure is only logged, and the file is deleted
							// below regardless.
							logger.error("", e);
						} finally {
							if(reader != null) {
								try {
									reader.close();
								} catch(Exception ce) {
									logger.error("", ce);
								}
							}
						}
					}
					file.delete();
				}
			}
				logger.debug(new StringBuilder(driFile.getAbsolutePath()).append(" 解析完成耗时：>").append(
						Calendar.getInstance().getTimeInMillis() - l).toString());
	
			files = FileUtils.sortByFileNameASC(
										FileUtils.listFilesEndWith(driFile, ".tp"));
			if(files != null && files.length > 0) {
				for(File file : files) {
					file.delete();
				}
			}
			logger.debug("清理临时文件完成");
		} catch (Exception e) {
			logger.error("", e);
		}
	}
}
