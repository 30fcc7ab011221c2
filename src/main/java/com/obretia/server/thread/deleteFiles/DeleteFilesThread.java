/*
 * Deletes expired entries from three places. These are the log4j log file's directory,
 * Constants.MISSION_FILE_DOWNLOAD_DIR, and Constants.ERROR_DETEC_FILE_DIR. Log and download
 * entries expire by last-modified time. Detect entries expire by a yyyyMMdd date in their own
 * name. Both cut-offs are Constants.KEEP_FILE_DAYS days before now. Each stage is skipped when its
 * path is blank, not absolute or not a directory, and the three stages run in that order on one
 * thread.
 */
package com.obretia.server.thread.deleteFiles;

import com.obretia.server.common.Constants;
import com.obretia.server.util.FileUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.OptionConverter;

/**
 * 定时删除文件线程(log、 download、 error->detect)
 * 
 */
public class DeleteFilesThread implements Runnable {

	private Logger logger = Logger.getLogger(DeleteFilesThread.class);
	
	@Override
	public void run() {
		Thread.currentThread().setName("Regularly Delete Files (log, error->detect, download) Thread");
		try {
			
			// 删除 日志文件 过期文件 
			// 获取 日志路径
			ResourceBundle log4jRb = ResourceBundle.getBundle("log4j");
			String logFileStr = null;
			try {
				// ${...} is filled from the system properties, as log4j itself does for this key.
				logFileStr = OptionConverter.substVars(log4jRb.getString("log4j.appender.logfile.File"), null);
			} catch (Exception e) {
				// A missing key only skips the log stage, so the download and detect stages still
				// run.
				logger.info("未找到 旧格式日志文件路径 跳过旧格式日志删除");
			}
			if(StringUtils.isNotBlank(logFileStr)){
				File logFile = new File(logFileStr);
				if(logFile != null && logFile.isAbsolute()){
					String logPath = logFile.getParent();  //取得log日志文件夹的全路径名 即log日志文件全路径名减去log文件名
					File tmpFiles = new File(logPath);
					if(tmpFiles != null && tmpFiles.isAbsolute() && tmpFiles.isDirectory()){
						logger.info("删除日志文件开始");
						int delLogFilesNum = deleteFilesFrom(logPath, "日志");
						logger.info("删除日志文件结束，共删除" + delLogFilesNum + "个文件");
					}
				}
			}
			
			// 删除 download 目录 过期文件夹
			String downloadPath = Constants.MISSION_FILE_DOWNLOAD_DIR;
			if(StringUtils.isNotBlank(downloadPath)){
				logger.info("删除download文件开始");
				int delDownloadFilesNum = deleteFilesFrom(downloadPath, "download");
				logger.info("删除download文件结束，共删除" + delDownloadFilesNum + "个文件");
			}
			
			// 删除 error->detect目录 过期文件夹
			String detectPath = Constants.ERROR_DETEC_FILE_DIR;
			if(StringUtils.isNotBlank(detectPath)){
				logger.info("删除detect文件开始");
				int delDetectFilesNum = deleteFilesFromByFileName(detectPath, "detect");
				logger.info("删除detect文件结束，共删除" + delDetectFilesNum + "个文件夹");
			}
			
		} catch (Exception e) {
			// An exception from an earlier stage skips the later stages for this run.
			logger.error("Regularly delete files (log, error->detect, download) exceptions",e);
		}
		
	}
	
	/**
	 * 从指定的路径中删除符合时间的文件
	 * 
	 * @param pathName 文件路径
	 * @param tip 类型日志提示
	 * @return 影响数目
	 * @throws Exception
	 */
	private int deleteFilesFrom(String pathName, String tip) throws Exception{
		File tmpFiles = new File(pathName);
		int deleteFileNum = 0;
		if(tmpFiles != null && tmpFiles.isAbsolute() && tmpFiles.isDirectory()){
			logger.info(tip + "文件所在路径：" + pathName);
			if(tmpFiles.exists()){
				File [] filesTmp = tmpFiles.listFiles();
				if(filesTmp != null && filesTmp.length > 0){
					Date now = new Date();
					Calendar nowCal = Calendar.getInstance();
					nowCal.setTime(now);
					// Calendar is lenient, so a negative HOUR rolls back whole days: with
					// KEEP_FILE_DAYS 7 at hour 10, HOUR becomes -158, which normalises to the same
					// time 7 days earlier.
					nowCal.set(Calendar.HOUR, nowCal.get(Calendar.HOUR) - Constants.KEEP_FILE_DAYS*24);  //获取Constants.KEEP_FILE_DAYS天前日期
					
					for(File f : filesTmp){
						Calendar lastModifyTime = FileUtils.getModifiedTime(f);//获取文件的最后修改时间
						// Only entries modified strictly before the cut-off are removed. The count
						// grows by one per top-level entry handed to deleteAllFiles, however many
						// files a directory holds.
						if(nowCal.compareTo(lastModifyTime) > 0){
							FileUtils.deleteAllFiles(f, true);
							deleteFileNum++;
						}
					}
					return deleteFileNum;
				}
			}
		}
		return deleteFileNum;
	}
	
	/**
	 * 从指定的路径中删除符合时间的文件 （适用于Error detec目录下时间格式的文件夹）
	 * 
	 * @param pathName 文件路径
	 * @param tip 类型日志提示
	 * @return 影响数目
	 * @throws Exception
	 */
	private int deleteFilesFromByFileName(String pathName, String tip) throws Exception{
		File tmpFiles = new File(pathName);
		int deleteFileNum = 0;
		if(tmpFiles != null && tmpFiles.isAbsolute() && tmpFiles.isDirectory()){
			logger.info(tip + "文件所在路径：" + pathName);
			if(tmpFiles.exists()){
				File [] filesTmp = tmpFiles.listFiles();
				if(filesTmp != null && filesTmp.length > 0){
					Date now = new Date();
					Calendar nowCal = Calendar.getInstance();
					nowCal.setTime(now);
					nowCal.set(Calendar.HOUR, nowCal.get(Calendar.HOUR) - Constants.KEEP_FILE_DAYS*24);  //获取Constants.KEEP_FILE_DAYS天前时间
					
					for(File f : filesTmp){
						String fileName = f.getName();
						// A name with no leading yyyyMMdd date raises ParseException and is kept.
						// For example, "20150218" parses to midnight of that day and is deleted
						// once the cut-off passes it.
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		        		try {
		        			Date date = format.parse(fileName);  //将 "20150218" 解析成日期
		        			Calendar lastModifyTime = Calendar.getInstance();
		        			lastModifyTime.setTime(date);
		        			if(nowCal.compareTo(lastModifyTime) > 0){
								FileUtils.deleteAllFiles(f, true);
								deleteFileNum++;
							}
		        		} catch (ParseException e) {
		        			logger.info("删除 detect文件时，解析" + pathName + "路径下的文件夹名称，转换为日期形式   异常");
		        		}
					}
					return deleteFileNum;
				}
			}
		}
		return deleteFileNum;
	}
	
	/**
	 * Runs one cleanup pass on a plain thread, outside the executor and the future map.
	 */
	public static void main(String[] args) {
		new Thread(new DeleteFilesThread()).start();
	}

}
