/*
 * Periodic manager that hands queued DC error records to a worker. Each run checks the database
 * connection and whether the previous ErrorInfoResoveThread, kept in Common's future map under
 * "errorInfoResove", is still running. If the database is up and no worker is busy, it calls
 * Common.changeErrorInfoFlag, takes Common.getErrorInfoList and submits a new worker with that
 * list on Common.service. Otherwise it counts the run, and on the fifth count it may cancel the
 * worker and log and drop both pending lists.
 */
package com.obretia.server.thread.errorinfo;

import com.obretia.server.bean.NmsErrorInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.util.ExceptionPrintUtils;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * DC错误消息解析启动管理线程
 */
public class ErrorInfoResoveManagerThread implements Runnable {
	
	private Logger logger = Logger.getLogger(ErrorInfoResoveManagerThread.class);
	
	/**
	 * Run counter for the no-work path. It cycles from 1 to 5 and is reset to 1 whenever the
	 * database is up and no worker is running.
	 */
	private int testNum = 0;

	@Override
	public void run() {
		Thread.currentThread().setName("DC Error Message Parsing Management Threads");
		try {
			boolean runFlag = Common.isDbConnected();
			
			// 1 判断当前启动的任务线程是否执行完成
			Future<?> future = Common.getFutureMap().get("errorInfoResove");
			if(future != null) {
				if(future.isCancelled() || future.isDone()) {
				} else {
					// A busy worker is treated like a lost connection. runFlag turns false, so
					// this run starts nothing and counts towards the drain below.
					if(runFlag) {
						runFlag = false;
						logger.info("DC错误信息解析执行线程 运行中 不再启动新解析线程");
					}
				}
			}
			
			// 数据库是否连接成功
			if(!runFlag) {
				// 如果数据库连接失败则每5次执行一次数据保存到磁盘
				testNum = testNum%5;
				testNum = testNum + 1;
				if(testNum == 5) {
					// Draining happens only when FLAG_ERROR_DATA_SAVE_DISK_RESOVE equals 1.
					if(Constants.FLAG_ERROR_DATA_SAVE_DISK_RESOVE == 1) {
						logger.warn("Create a database connection failure and data stored to the hard disk");
						saveErrorDataToDisk();
					}
				}
				return;
			}
			testNum = 1;
			
			// While SERVER_UN_UPGRADE_FLAG is false nothing is submitted, but testNum has still
			// been reset.
			if(Common.SERVER_UN_UPGRADE_FLAG) {
				Common.changeErrorInfoFlag();
				LinkedList<NmsErrorInfo> dsbList = Common.getErrorInfoList();
				// 3 判断当前集合中是否有数据
				if(dsbList != null && dsbList.size() > 0) {
					logger.info("DC错误信息解析执行线程  空闲中 启动新解析线程");
					future = Common.service.submit(
							new ErrorInfoResoveThread("DC错误信息解析执行线程", dsbList));
					// Storing the future lets the next run, and saveErrorDataToDisk, check or
					// cancel this worker.
					Common.getFutureMap().put("errorInfoResove", future);
				} else {
					logger.info("获取到的集合中数据数量为0，无需启动解析线程");
				}
			}
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		} finally {
			logger.debug("执行结束");
		}
	}
	
	/**
	 * 尝试获取连接
	 * @return
	 */
	public boolean dbTest() {
		// Returns false if constructing a CommonDao throws, otherwise true. The DAO is closed at
		// once.
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			logger.debug("尝试获取数据库连接成功");
		} catch (Exception e) {
			logger.error("Try to get a database connection failure", e);
			return false;
		} finally {
			if(dao != null) {
				dao.close();
				dao = null;
			}
		}
		return true;
	}
	
	/**
	 * 清理待处理的错误信息集合
	 */
	public void saveErrorDataToDisk() {
		// The not-resolving list is fetched before a still-running worker is cancelled with
		// interruption. Then every record in the error list, and then in the not-resolving list,
		// is logged and removed.
		LinkedList<NmsErrorInfo> notResolvingErrorInfoList = Common.getNotResovlingErrorInfoList();
		
		try {
			Future<?> future = Common.getFutureMap().get("errorInfoResove");
			if(future != null) {
				if(future.isCancelled() || future.isDone()) {
				} else {
					future.cancel(true);
				}
			}
			
			// 逐条记录并移除集合中的数据
			LinkedList<NmsErrorInfo> errorInfoList = Common.getErrorInfoList();
			logAndRemoveErrorInfos(errorInfoList);
			logAndRemoveErrorInfos(notResolvingErrorInfoList);
		} catch (IndexOutOfBoundsException e) {
			logger.error("When monitoring data is too much, the data is stored in the hard disk exception", e);
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		}
	}
	
	/**
	 * 将集合中的错误信息逐条写入日志后移除
	 * @param dataList
	 */
	private void logAndRemoveErrorInfos(LinkedList<NmsErrorInfo> dataList) {
		String filePath = "";
		// dataSize is fixed before the loop, so records added during the drain stay for a later
		// call. Records are always taken from the head at index 0, and the size check stops
		// removal once the list is empty.
		int dataSize = dataList.size();
		logger.info(new StringBuilder(
				"错误数据过多，共").append(dataSize).append(
						"条错误数据，等待存入硬盘").toString());
		try {
			
			for(int j = 0; j < dataSize; j++) {
				if(dataList.size() > 0) {
					NmsErrorInfo data = dataList.get(0);
					// The composed path, e.g. <dir>/<date dir>/<millis>_3.csv for the fourth
					// record, is only logged. The record itself is logged field by field and then
					// removed.
					filePath = new StringBuilder(
							String.valueOf(Constants.OVERRUN_DETEC_FILE_DIR)).append("/").append(Common.getDateDirName()).append(
									"/").append(Calendar.getInstance().getTimeInMillis()).append("_").append(j).append(".csv").toString();
					logger.info(new StringBuilder("被抛弃的DC ErrorInfo:").append(data.getErrorCode()).append("-").append(data.getErrortDesc()).append("=")
										.append(data.getErrortGetip()).append("=").append(data.getErrortIp()).append("=").append(data.getErrorTime()).toString());
					dataList.remove(0);
					
					logger.info(new StringBuilder("监测数据过多，已保存至").append(filePath).toString());
				}
			}
		} catch (Exception e) {
			logger.error("When monitoring data is too much, the data is stored in the hard disk exception", e);
		}
	}
	
	
	/**
	 * 测试
	 * @param args
	 */
	public static void main(String[] args) {
		// Schedules the manager every 50 seconds and exits the JVM after 10 seconds, so only the
		// immediate first run takes place.
		Common.scheduled.scheduleAtFixedRate(new ErrorInfoResoveManagerThread(), 0, 50, TimeUnit.SECONDS);
		
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.exit(0);
	}

}
