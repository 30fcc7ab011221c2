/*
 * Drains data that was spilled to disk, one pass per run() call. run() checks the database
 * connection, then handles detection CSV files by reading them into the in-memory cache up to its
 * remaining capacity, alarm CSV files by splitting them into field arrays for an alarm parsing
 * task, and task result files by handing the folder to MissionResultFileResoveThread. The alarm
 * and result steps, and the alternative detection path readDetectDataFile, store their submitted
 * Future in Common's future map under a fixed key. They skip a new submission while that Future is
 * neither cancelled nor done. Files that fail to read are copied to an error directory.
 */
package com.obretia.server.thread.overrunData;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.thread.InitServerThread;
import com.obretia.server.thread.alarmData.AlarmDataResoveThread;
import com.obretia.server.thread.detecData.NewDetecDataResoveThread;
import com.obretia.server.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * 硬盘溢出数据文件管理线程
 */
//数据文件管理线程简介 
//1.此线程启动后将会扫描以下三个文件夹下是否有文件, 有则读取并交由相应的处理逻辑, 读取后文件被删除。
//2.读取异常的文件复制到error文件夹中，可人工处理
//3.处理以下三种类型的文件:
//		(1)监测数据文件读取到内存缓存
//		(2)告警信息文件按 $@$ 拆分后交由告警数据解析线程处理
//		(3)任务结果解析成对象存入数据库
//4.三个文件夹分别是:
//		Constants.OVERRUN_DETEC_FILE_DIR   监测数据文件夹
//		Constants.OVERRUN_WARNING_FILE_DIR 告警数据文件夹
//		Constants.OVERRUN_RESULT_FILE_DIR  任务结果文件夹
public class DataFileReaderManagerThread implements Runnable {

	Logger logger = Logger.getLogger(DataFileReaderManagerThread.class);
	boolean stop = false;
	
	@Override
	public void run() {
		// The name is set on whichever thread calls run(), including the caller's own thread when
		// main invokes run() directly.
		Thread.currentThread().setName("Hard Disk Data (Monitoring Data, Alarm data, Task results: Data stored on hard disk because data is too large, temporarily inaccessible, and stored on the hard disk)");
		
		//检查数据库连接
		if(!Common.isDbConnected()){
			logger.info("数据库连接不可用，操作结束");
			return ;
		}
		
		// readDetectFile and readWarningDataFile catch their own exceptions, so this handler only
		// sees failures from readResultDataFile.
		try {
			this.readDetectFile(); // 读取溢出监测数据文件
			this.readWarningDataFile();// 读取信息告警信息文件
			this.readResultDataFile(); // 读取任务结果文件
		} catch (Exception e) {
			logger.error("", e);
		}
	}
	
	/**
	 * 读取监测文件数据到内存，
	 */
	public void readDetectFile(){
		try {
			// The cache count gates the whole step: once it exceeds the limit no file is read, and
			// files wait for a later pass.
			int size = Common.getAllDeteDataNum();
			if(size > Constants.MAX_DETECT_DATA_RESOVE_LIMIT_NUM){
				logger.warn(new StringBuilder("内存缓存监测数据过多，size ：").append(size));
				return ;
			}
			
			logger.info(new StringBuilder("文件夹路径 :>").append(Constants.OVERRUN_DETEC_FILE_DIR));
			File driFile = new File(Constants.OVERRUN_DETEC_FILE_DIR);
			if(!driFile.exists()){return;}
			//size为剩余数据容量大小
			size = Constants.MAX_DETECT_DATA_RESOVE_LIMIT_NUM  - size;
			
			File filesTmp[] = FileUtils.listAllFilesEndWith(driFile, "csv");
			// Ascending name order decides which files get cached when the remaining capacity cuts
			// the list short.
			File[] files = FileUtils.sortByFileNameASC(filesTmp);
			
			if(files == null || files.length == 0 ){return;}
			FileInputStream fis = null;
			int count = 0;
			int len =0;
			for(File f:files){
				if(count > size ){
					break;
				}
				// The length is cast to int, and the whole file is read into one array with a
				// single read call.
				len = (int)f.length();
				// Empty files are skipped before the try block, so they are neither cached nor
				// deleted.
				if(len<1){continue;}
				try {
					fis = new FileInputStream(f);
					byte[] dsb = new byte[len];
					fis.read(dsb);
					Common.addDeteData(dsb);
					count++;
				} catch (Exception e) {
					// A failed file is copied to the error directory, and the finally block then
					// deletes the original, so it is not retried from this folder.
					FileUtils.copyFile(f, new File(new StringBuilder(String.valueOf(Constants.ERROR_DETEC_FILE_DIR)).append("/").append(f.getName()).toString()));
					logger.error(new StringBuilder("Hard disk data (monitoring data) file reading error：").append(Constants.ERROR_DETEC_FILE_DIR).append("/").append(f.getName()),e);
				}finally{
					if(fis != null){
						fis.close();
					}
					f.delete();
				}
			}
			logger.info(new StringBuilder("本次共从硬盘读取  ").append(count).append(" 个文件"));

		} catch (Exception e) {
			logger.error("",e);
		}
	}

	/**
	 * 读取监测文件
	 * 
	 */
	public void readDetectDataFile() {
		try {
			long sTime = System.currentTimeMillis();
			
			// A new batch is not started while the task stored under this key is neither cancelled
			// nor done.
			Future<?> future = Common.getFutureMap().get("overrunDetecDataResove");
			if(future != null && ! future.isCancelled() && ! future.isDone()){
				logger.info("硬盘监测数据 解析入库线程 运行中 不再启动新线程");
				return;
			}
			
			logger.info(new StringBuilder("文件夹路径 :>").append(Constants.OVERRUN_DETEC_FILE_DIR));
			File driFile = new File(Constants.OVERRUN_DETEC_FILE_DIR);
			if(!driFile.exists()){return;}
			File filesTmp[] = FileUtils.listAllFilesEndWith(driFile, "csv");
			File[] files = FileUtils.sortByFileNameASC(filesTmp);
			if(files == null || files.length == 0 ){return;}
			logger.debug(new StringBuilder("文件夹路径 :>").append(driFile.getAbsolutePath()).append(" 下 ").append(files.length).append("个文件，解析开始"));
			// i counts every file visited, empty ones included, so at most 1000 files are looked
			// at per call and the rest wait for the next call.
			int max = 1000; //一次取回的文件数
			int i = 0;
			Calendar cal = Calendar.getInstance();
			long l = cal.getTimeInMillis();
			if(files!=null&&files.length>0){
				LinkedList<byte[]> dataList = new LinkedList<byte[]>();
				for (File file:files) {
					i++;
					if(i>max){
						break;
					}
					if (file.length() <= 0) {
						continue;
					}
					FileInputStream fis = null;
					try {
						
						fis = new FileInputStream(file);
						int fileLength = (int) file.length();
						int len = 0;
						byte[] buff = new byte[fileLength];
						len = 0;
						if (fileLength > 0) {
							len = fis.read(buff);
						}
						if(buff.length==0){
							continue;
						}
						dataList.add(buff);
						fis.close();
						// The file is deleted only after its bytes are queued; on a read failure
						// it is copied to the error directory but left in place.
						file.delete();
					} catch (Exception e) {
						FileUtils.copyFile(file, new File(new StringBuilder(String.valueOf(Constants.ERROR_DETEC_FILE_DIR)).append("/").append(file.getName()).toString()));
						logger.error(new StringBuilder("Hard disk data (monitoring data) file reading error：").append(Constants.ERROR_DETEC_FILE_DIR).append("/").append(file.getName()),e);
					} finally {
						if (fis != null) {
							try { fis.close(); } catch (Exception ce) { logger.error("", ce); }
						}
					}
				}
				
				//若有数据则提交解析线程
				if(dataList != null && dataList.size() > 0){
					// All bytes read in this call go to one parsing task on
					// Common.dataResoveService, and its Future is stored so the check above sees
					// it next time.
					NewDetecDataResoveThread thread = new NewDetecDataResoveThread("Hard Disk Monitoring Data Parsing Execution Thread Startup", dataList);
					future = Common.dataResoveService.submit(thread);
					Common.getFutureMap().put("overrunDetecDataResove", future);
				}
			}
			
			logger.debug(new StringBuilder(driFile.getAbsolutePath()).append(" 解析csv文件完成耗时：>").append(Calendar.getInstance().getTimeInMillis()-sTime));
			// Leftover tp files in the same folder are deleted after the CSV pass, whether or not
			// any data was submitted.
			files=FileUtils.sortByFileNameASC(FileUtils.listAllFilesEndWith(driFile, "tp"));
			if(files!=null&&files.length>0){
				for (File file:files) {
					file.delete();
				}
			}
			logger.debug("临时文件清理完成");
		} catch (Exception e) {
			logger.error("",e);
		}
	}
	
	/**
	 * 读取告警信息文件
	 * 文件内容各字段以 $@$ 分隔
	 */
	public void readWarningDataFile() {
		try {
			Future<?> future = Common.getFutureMap().get("overrunWarningDataResove");
			if(future != null && ! future.isCancelled() && ! future.isDone()){
				logger.info("硬盘告警数据 解析入库线程 运行中 不再启动新线程");
				return;
			}
			
			logger.info(new StringBuilder("文件夹路径 :>").append(Constants.OVERRUN_WARNING_FILE_DIR));
			File driFile = new File(Constants.OVERRUN_WARNING_FILE_DIR);
			if(!driFile.exists()){return;}
			File filesTmp[] = FileUtils.listAllFilesEndWith(driFile, "csv");
			File[] files = FileUtils.sortByFileNameASC(filesTmp);
			
			if(files == null || files.length == 0 ){return;}
			logger.debug(new StringBuilder("文件夹路径 :>").append(driFile.getAbsolutePath()).append(" 下 ").append(files.length).append("个文件，解析开始"));
			// As with detection files, the counter includes empty files, so one call visits at
			// most 500.
			int max = 500;
			int i = 0;
			long startTime = Calendar.getInstance().getTimeInMillis();
			if(files!=null&&files.length>0){
				LinkedList<String[]> dataList = new LinkedList<String[]>();
				for (File file:files) {
					i++;
					if(i>max){break;}
					if (file.length() <= 0) {continue;}
					try {
						// The whole file becomes one string split on the literal delimiter,
						// escaped because $ is a regex metacharacter; each file adds one field
						// array to the list.
						String[] warnStr = FileUtils.readFileToString(file).split("\\$@\\$");
						dataList.add(warnStr);
						// Deletion follows only a successful read and split; a failing file is
						// copied aside and stays in the folder.
						file.delete();
					} catch (Exception e) {
						FileUtils.copyFile(file, new File(new StringBuilder(String.valueOf(Constants.ERROR_DETEC_FILE_DIR)).append("/").append(file.getName()).toString()));
						logger.error(new StringBuilder("Hard disk data (alarm data) file reading error：").append(Constants.ERROR_DETEC_FILE_DIR).append("/").append(file.getName()),e);
					}
				}
				
				//若有数据则提交解析线程
				if(dataList != null && dataList.size() > 0){
					AlarmDataResoveThread thread = new AlarmDataResoveThread("Hard disk alarm data parsing execution thread startup", dataList);
					// Alarm batches go to Common.service, not to the executor used for detection
					// data.
					future = Common.service.submit(thread);
					Common.getFutureMap().put("overrunWarningDataResove", future);
				}
			}
			
			logger.debug(new StringBuilder(driFile.getAbsolutePath()).append(" 解析完成耗时：>").append(Calendar.getInstance().getTimeInMillis()-startTime));
			files=FileUtils.sortByFileNameASC(FileUtils.listAllFilesEndWith(driFile, "tp"));
			if(files!=null&&files.length>0){
				for (File file:files) {
					file.delete();
				}
			}
			logger.debug("临时文件清理完成");
		} catch (Exception e) {
			logger.error("",e);
		}
	}
	
	/**
	 * 读取任务结果文件
	 */
	public void readResultDataFile() {
		// Unlike the other steps, this one does not list the folder itself; the submitted task
		// does the scanning, so it is started even when the folder is empty or missing.
		Future<?> future = Common.getFutureMap().get("overrunResultDataResove");
		if(future != null && ! future.isCancelled() && ! future.isDone()){
			logger.info("硬盘任务结果数据 解析入库线程 运行中 不再启动新线程");
			return;
		}
		
		logger.info(new StringBuilder("文件夹路径 :>").append(Constants.OVERRUN_RESULT_FILE_DIR));
		MissionResultFileResoveThread thread = new MissionResultFileResoveThread("Hard disk alarm data parsing execution thread startup", Constants.OVERRUN_RESULT_FILE_DIR);
		future = Common.service.submit(thread);
		Common.getFutureMap().put("overrunResultDataResove", future);
	}
	
	public static void main(String[] args) {
		// Runs one pass synchronously on the calling thread after initializing common info through
		// a DAO, which is closed afterward.
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			InitServerThread init=new InitServerThread();
			init.initCommonInfo(dao);
			DataFileReaderManagerThread dt=new DataFileReaderManagerThread();
			dt.run();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(dao != null){dao.close();dao = null;}
		}
	}
}
