/*
 * Periodic check that starts the result-storage worker while the database is reachable, and after
 * repeated failed checks writes buffered results to disk. The worker's Future is kept in
 * Common.getFutureMap() under "missionResultResove", so a new MissionResultThread is submitted
 * only when no earlier one is still running and Common.SERVER_UN_UPGRADE_FLAG is set. The failure
 * counter is an instance field, so it only accumulates across runs if the same instance is run
 * again.
 */
package com.obretia.server.thread.mission;

import com.obretia.server.bean.MissionResult2;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.FileUtils;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * 任务结果管理线程,用于任务结果入库
 */
public class MissionResultManagerThread implements Runnable {

	private Logger logger = Logger.getLogger(MissionResultManagerThread.class);

	/**
	 * This counts failed database checks in a row, cycling 1..5. A successful check resets it to
	 * 0.
	 */
	private int testNum = 0;

	public void run() {
		try {
			Thread.currentThread().setName("Task Result Library Management Thread");
			boolean runFlag = true;
			Future<?> future = Common.getFutureMap().get("missionResultResove");
			// A Future that is neither cancelled nor done means the earlier worker is still
			// pending or running.
			if ((null != future) && (!future.isCancelled()) && (!future.isDone())) {
				runFlag = false;
				logger.info("任务结果入库线程 运行中 不再启动新线程");
			}

			boolean dbFlag = Common.isDbConnected();
			// 如果数据库连接成功，则启动结果解析线程
			if (dbFlag) {
				testNum = 0;

				if (runFlag && Common.SERVER_UN_UPGRADE_FLAG) {
					logger.info("任务结果入库线程  空闲中 启动新解析线程");
					future = Common.service.submit(new MissionResultThread("Task Result Database Thread"));
					Common.getFutureMap().put("missionResultResove", future);
				}
				logger.info("执行结束");
			} else {
				// The sequence is 0→1, 1→2 … 4→5, then 5%5=0→1. With
				// FLAG_TASK_RLT_SAVE_DISK_RESOVE set to 1, failures 1–5 write to disk at failure
				// 5, and failures 6–10 write again at failure 10.
				testNum %= 5;
				testNum++;
				// 确认已尝试5次连接数据库后仍连接失败，表明数据库连接失败，需要将数据集合写入硬盘
				if ((testNum == 5) && (1 == Constants.FLAG_TASK_RLT_SAVE_DISK_RESOVE.intValue())) {
					logger.warn("Create a database connection failure data to write to the hard disk");
					saveResultDataToDisk();
				}
			}
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		}
	}

	/**
	 * Returns true if a CommonDao can be constructed; the connection is closed at once either way.
	 */
	public boolean dbTest() {
		CommonDao dao = null;
		try {
			dao = new CommonDao();

			logger.debug("尝试获取数据库连接成功");
		} catch (Exception e) {
			logger.error("Try to get a database connection failure", e);

			return false;
		} finally {
			if (null != dao) {
				dao.close();
				dao = null;
			}
		}
		return true;
	}

	/**
	 * Interrupts a still-running storage worker before writing. Then, for mission types 1 to 6, it
	 * takes a clone of each buffered list and writes its entries to disk.
	 */
	public void saveResultDataToDisk() {
		try {
			Future<?> future = Common.getFutureMap().get("missionResultResove");
			if ((null != future) && (!future.isCancelled()) && (!future.isDone())) {
				future.cancel(true);
			}

			for (int i = 1; i <= 6; i++) {
				// 获取相应任务类型结果数据列表的克隆列表
				LinkedList<MissionResult2> result = Common.getResultListClone(i);
				if ((null != result) && (result.size() > 0)) {// 数据不为空的情况下写入硬盘
					saveMissObjToFile(result, i);
					// Only the clone is cleared here; entries leave the shared list one at a time
					// inside saveMissObjToFile.
					result.clear();
				}
			}
		} catch (IndexOutOfBoundsException e) {
			logger.error("When the result data is too much, the data is stored in the hard disk exception", e);
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		}
	}

	/**
	 * 将结果数据存到本地硬盘
	 * @param missObjList 结果对象列表数据
	 * @param missionType 任务类型
 	 */
	public void saveMissObjToFile(LinkedList<MissionResult2> missObjList, int missionType) {
		String filePath = "";
		int missObjSize = missObjList.size();
		try {
			// 去除目录配置末尾的一个字符
			String parPath = Constants.OVERRUN_RESULT_FILE_DIR.substring(0, Constants.OVERRUN_RESULT_FILE_DIR.length() - 1);
			// 结果数据存储格式: 存储位置/missionResult任务类型/日期目录/时间戳_序号.result
			LinkedList<MissionResult2> tmpList = new LinkedList<MissionResult2>();
			for (int j = 0; j < missObjSize; j++) {
				MissionResult2 result = missObjList.get(j);
				// Produces parPath/missionResult<type>/<date dir>/<millis>_<j>.result; the index j
				// keeps names distinct when several writes fall in the same millisecond.
				filePath = new StringBuilder(String.valueOf(parPath)).append("/missionResult").append(missionType).append("/").append(Common.getDateDirName()).append("/")
						.append(Calendar.getInstance().getTimeInMillis()).append("_").append(j).append(".result").toString();
				File file = new File(filePath);
				FileUtils.writeObjToFile(result, file);
				tmpList.add(result);
				// 写入硬盘后将该数据从链表中移除
				Common.removeResultsFormList(missionType, tmpList);
				tmpList.clear();
				logger.info(new StringBuilder("任务结果数据过多，已保存至").append(filePath).toString());
			}
		} catch (Exception e) {
			logger.error("When the result data is too much, the data is stored in the hard disk exception", e);
		}
	}

	/**
	 * Buffers three type-1 results in the shared list and writes a clone of that list to disk.
	 */
	public static void main(String[] args) {
		new LinkedList<MissionResult2>();
		MissionResult2 m1 = new MissionResult2();
		m1.setUuid(Long.valueOf(1l));
		m1.setDescription("i18n_server.MissionResultManagerThread.desc_n81i 1-desc");
		m1.setMissionType(Long.valueOf(1l));
		MissionResult2 m2 = new MissionResult2();
		m2.setUuid(Long.valueOf(2l));
		m2.setDescription("i18n_server.MissionResultManagerThread.desc_n81i 2-desc");
		m2.setMissionType(Long.valueOf(1l));
		MissionResult2 m3 = new MissionResult2();
		m3.setUuid(Long.valueOf(3l));
		m3.setDescription("i18n_server.MissionResultManagerThread.desc_n81i 3-desc");
		m3.setMissionType(Long.valueOf(1l));

		Common.addResultToResultList(m1);
		Common.addResultToResultList(m2);
		Common.addResultToResultList(m3);

		LinkedList<MissionResult2> result = Common.getResultListClone(1);
		if (null == result || result.size() <= 0) {
			return;
		}
		new MissionResultManagerThread().saveMissObjToFile(result, 1);
		result.clear();
		return;
	}
}
