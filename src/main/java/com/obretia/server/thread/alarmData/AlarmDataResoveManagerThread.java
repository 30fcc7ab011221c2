/*
 * Runs alarm parsing on a schedule. Each run checks the database connection and the shared future
 * stored under "alarmDataResove". When no parse is active, it submits an AlarmDataResoveThread to
 * the shared executor with the list from Common.getAlarmDataList(). When the database is down or a
 * parse is still running, every few skipped runs can instead cancel that parse and write the
 * queued and unparsed alarm records to per-record CSV files on disk.
 */
package com.obretia.server.thread.alarmData;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.StringUtil;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 
 * <pre>
 * 告警数据解析管理线程
 * </pre>
 * 
 */
public class AlarmDataResoveManagerThread implements Runnable {
	private Logger logger = Logger.getLogger(AlarmDataResoveManagerThread.class);

	// 测试用
	private int testNum = 0;

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		Thread.currentThread().setName(
				"Alarm Data Parsing Management Threads");
		try {
			// runFlag starts as the connection state and is cleared below if a parse is still
			// active, so false covers both cases.
			boolean runFlag = Common.isDbConnected();
			Future<?> future = (Future) Common.getFutureMap().get(
					"alarmDataResove");
			if (future != null && (!future.isCancelled()) && (!future.isDone()) && runFlag) {
				runFlag = false;
				logger.info("告警解析 运行中 不再启动");
			}
			if (runFlag == false) {
				// 测试保存告警数据到硬盘，5次执行1次
				testNum = testNum % 5;
				// The counter cycles 1..5. Starting from 0, the fifth consecutive skipped run
				// reaches 5. After the reset to 1 below, the fourth skipped run reaches it instead
				// (2, 3, 4, 5).
				testNum += 1;
				if (testNum == 5
						&& Constants.FLAG_WARN_DATA_SAVE_DISK_RESOVE == 1) {
					logger.warn("Create a database connection failure data to write to the hard disk");
					saveWarningDataToDisk();
				}
				return;
			}
			// A pass that goes on to parse restarts the skip count.
			testNum = 1;

			// 每次都需要改变告警数组的标志
			if (Common.SERVER_UN_UPGRADE_FLAG) { // 软件升级中 不解析告警
				// The flag is changed before the list is fetched, so the worker gets the list read
				// after the change. The worker removes records from that list as it handles them.
				Common.changeAlarmDataFlag();
				LinkedList<String[]> adList = Common.getAlarmDataList();
				if (adList != null && adList.size() > 0) {
					logger.info("告警解析 空闲中 启动");
					// The future is stored so later runs can see whether this parse is still
					// active, and so saveWarningDataToDisk can cancel it.
					future = Common.service.submit(new AlarmDataResoveThread("Alarm Parsing", adList));
					Common.getFutureMap().put(
							"alarmDataResove", future);
				} else {
					logger.info("告警数据为0，解析结束");
				}
			}
		}  catch (Exception e) {
			logger.error("Running exception", e);
		}
	}

	/**
	 * <pre>
	 * 尝试获得数据库连接测试，获取成功返回true，否则false
	 * </pre>
	 * 
	 * @return
	 */
	public boolean dbTest() {
		// Returns true only when a CommonDao could be constructed. Any dao that was created is
		// closed before returning.
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			logger.debug("尝试获取数据库连接成功");
		} catch (Exception e) {
			logger.error("Try to get a database connection failure", e);
			return false;
		} finally {
			if (dao != null) {
				dao.close();
				dao = null;
			}
		}
		return true;
	}

	/**
	 * 需要立即保存告警数据，主要是因为数据库连接失败和告警数据过多，这两种情况 存在告警解析数组中的告警数据和不能被解析的告警数据都需要保存到硬盘
	 */
	@SuppressWarnings("deprecation")
	public void saveWarningDataToDisk() {
		LinkedList<String[]> notResovlingWarningDataList = Common
				.getNotResovlingWarnDataList();
		try {
			Future<?> future = (Future) Common.getFutureMap().get("alarmDataResove");
			if (future != null && !future.isCancelled() && !future.isDone()) { // 告警解析执行未完成
				// Cancelling with interruption makes the worker stop after its current record, so
				// records it has not handled stay in the list written below.
				future.cancel(true);
			}
			LinkedList<String[]> warningDataList = Common.getAlarmDataList();
			saveStrToFile(warningDataList);
			saveStrToFile(notResovlingWarningDataList);
		} catch (IndexOutOfBoundsException e) {
			logger.error("When the alarm data is too much, the data is stored in the hard disk", e);
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		}
	}

	/**
	 * Writes each record to its own file, <dir>/<date dir>/<millis>_<index>.csv, with the fields
	 * joined by "$@$". The head record is removed only after its write succeeds, so an exception
	 * ends the loop and leaves the rest in the list. Example: a 3-record list yields files ending
	 * _0, _1 and _2, and the list ends empty.
	 */
	private void saveStrToFile(LinkedList<String[]> dataList) {
		String filePath = "";
		int dataSize = dataList.size();
		logger.info("告警数据过多，共" + dataSize + "条告警数据，等待存入硬盘");
		try {
			for (int j = 0; j < dataSize; j++) {
				// The size is read once before the loop, so this check skips the remaining
				// iterations if the list shrinks meanwhile.
				if (dataList.size() > 0) {
					String[] data = dataList.get(0);
					filePath = Constants.OVERRUN_WARNING_FILE_DIR + "/" + Common.getDateDirName() + "/"
							+ Calendar.getInstance().getTimeInMillis() + "_" + j + ".csv";
					File file = new File(filePath);
					String dataStr = StringUtil.linkToString(data, "$@$", "");
					FileUtils.writeStringToFile(file, dataStr);
					dataList.remove(0);
					logger.info("告警数据过多，已保存至" + filePath);
				}
			}
		} catch (Exception e) {
			logger.error("When the alarm data is too much, the data is stored in the hard disk", e);
		}
	}

	/**
	 * Manual test: queues two records, changes the alarm-list flag, queues a third, then writes
	 * the lists to disk.
	 */
	public static void main(String[] args) {
		String[] a1 = { "1", "2", "3", "4" };
		String[] a2 = { "21", "2", "3", "4" };
		String[] a3 = { "31", "2", "3", "4" };

		Common.addAlarmData(a1);
		Common.addAlarmData(a2);
		Common.changeAlarmDataFlag();
		Common.addAlarmData(a3);
		new AlarmDataResoveManagerThread().saveWarningDataToDisk();
	}
}
