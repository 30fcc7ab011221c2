/*
 * Checks on each run how much received monitoring data is waiting and decides what to do with it.
 * Above the configured limit, run cancels any running parse task, writes both waiting lists to
 * disk files and stops there. Otherwise DETECT_INSERT_MODE chooses one of three actions: do
 * nothing, start a parse task through modeTwo, or start one only when the web side has not sent a
 * handshake recently. modeTwo and saveDetectDataToDisk share the future stored under the
 * "detecDataResove" key, so the disk path can cancel the task that modeTwo submitted. A counter
 * kept per instance spaces out disk writes while the database stays unavailable.
 */
package com.obretia.server.thread.detecData;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.FileUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * @Description: 定时管理解析线程
 */
public class DetecDataResoveManagerThread implements Runnable
{

	private Logger logger = Logger.getLogger(DetecDataResoveManagerThread.class);
	private int testNum = 0;

	@Override
	public void run()
	{
		Thread.currentThread().setName("Monitoring Data Parsing Management Thread");
		try
		{
			int detectDataNum = Common.getAllDeteDataNum();
			if (detectDataNum >= Constants.MAX_DETECT_DATA_RESOVE_LIMIT_NUM)// 未处理的监测数据超过上限
			{
				logger.warn("Excesive monitoring data：" + detectDataNum + "pieces， data written to the hard disk");
				this.saveDetectDataToDisk();// 写入硬盘
				// Returning here skips the insert modes, so nothing is parsed in a run that wrote
				// the data to disk.
				return;
			}

			if (Constants.DETECT_INSERT_MODE == 1)
			{

				logger.debug("DETECT_INSERT_MODE = " + Constants.DETECT_INSERT_MODE + ",不启动监测数据入库线程");
			}
			else if (Constants.DETECT_INSERT_MODE == 2)
			{

				logger.debug("DETECT_INSERT_MODE = " + Constants.DETECT_INSERT_MODE + ",主动入库");
				modeTwo();
			}
			else if (Constants.DETECT_INSERT_MODE == 3)
			{
				long last = Common.getLastWebHandshake();
				long now = System.currentTimeMillis();
				// Inserts actively only when the scaled gap since the last handshake exceeds one
				// period; e.g. with a divisor of 2 and a period of 60, more than 120000 ms must
				// have passed.
				if ((now - last) / Constants.WEB_NOTICE_INSERT_DETECT_OVER_TIMES > Constants.DETEC_DATA_RESOLVE_PERIOD * 1000)
				{
					logger.debug("超过两个周期都没有web握手信息，dc 主动入库,lastTime : " + new Date(last).toLocaleString());
					modeTwo();
				}
				else
				{
					logger.debug("等待web 通知监测数据入库，lastTime : " + new Date(last).toLocaleString());
				}

			}
			else
			{
			}

		}
		catch (Exception e)
		{
			// Errors are only logged and not rethrown, so the run ends normally.
			logger.error("", e);
			return;
		}
		finally
		{
			logger.debug("执行结束");
		}
	}

	public void modeTwo()
	{
		boolean runFlag = Common.isDbConnected();
		Future<?> future = Common.getFutureMap().get("detecDataResove");
		// 解析线程仍在运行时不再启动新线程
		if (future != null && !future.isCancelled() && !future.isDone() && runFlag)
		{
			runFlag = false;
			logger.info("监测数据解析执行线程 运行中 不再启动新解析线程");
		}

		if (!runFlag)// 数据库未连接或解析线程运行中
		{
			// The counter cycles 1,2,3,4,5,1. From 0, the fifth failure reaches 5 and writes to
			// disk when the flag is 1; after a success resets it to 1, the next failure makes it
			// 2.
			testNum = testNum % 5;
			testNum++;
			if (testNum == 5 && Constants.FLAG_DETECT_DATA_SAVE_DISK_RESOVE == 1)// 连续5次后才写入硬盘
			{
				logger.warn("Failed to create database connection,data written to hard disk");
				saveDetectDataToDisk();
			}
			return;
		}

		testNum = 1;// once success set to one

		// When this flag is false no task is submitted, although the counter was still reset.
		if (Common.SERVER_UN_UPGRADE_FLAG)
		{
			// 获取监测数据接收集合
			LinkedList<byte[]> dsbList = Common.getDeteDataList();
			if (dsbList != null && dsbList.size() > 0)
			{
				logger.info("监测数据解析执行线程  空闲中 启动新解析线程");
				future = Common.dataResoveService.submit(new NewDetecDataResoveThread("Monitoring Data Parse Perform Thread", dsbList));
				// Stored so later runs see the task is still active and saveDetectDataToDisk can
				// cancel it.
				Common.getFutureMap().put("detecDataResove", future);
			}
			else
			{
				logger.info("获取到的集合中数据数量为0，无需启动解析线程");
			}
		}

	}

	/**
	 * 将内存中的监测数据写入硬盘
	 */
	public void saveDetectDataToDisk()
	{
		// 将未解析集合内数据保存到硬盘
		LinkedList<byte[]> notResolvingDetectDataList = Common.getNotResovlingDeteDataList();

		try
		{

			// 关闭实时解析进行的线程
			Future<?> future = Common.getFutureMap().get("detecDataResove");
			if (future != null && !future.isCancelled() && !future.isDone())
			{
				// cancel(true) interrupts the running parse task before its list is written to
				// disk.
				future.cancel(true);
			}

			// 将监测数据解析集合内的数据写入硬盘
			LinkedList<byte[]> detectDataList = Common.getDeteDataList();
			saveByteToFile(detectDataList);
			saveByteToFile(notResolvingDetectDataList);

		}
		catch (IndexOutOfBoundsException e)
		{
			logger.error("When there is too much monitoring data ,the data is stored on the hard disk exception", e);
		}
		catch (Exception e)
		{
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		}
	}

	/**
	 * @param dataList
	 * @Title: saveByteToFile
	 * @Description: 将集合中的数据逐条写入硬盘文件
	 */
	private void saveByteToFile(LinkedList<byte[]> dataList)
	{
		String filePath = "";
		// Size is read once, so items added during the loop are left for a later pass; the check
		// inside skips a step if the list shrank elsewhere.
		int dataSize = dataList.size();
		logger.info("监测数据过多，共" + dataSize + "条监测数据，等待存入硬盘:" + Constants.OVERRUN_DETEC_FILE_DIR + "/" + Common.getDateDirName() + "/");
		try
		{
			for (int j = 0; j < dataSize; j++)
			{
				if (dataList.size() > 0)
				{
					byte[] data = dataList.get(0);
					// Named by the current millis and the loop index, e.g. <millis>_3.csv for the
					// fourth item, under the per-date directory.
					filePath = Constants.OVERRUN_DETEC_FILE_DIR + "/" + Common.getDateDirName() + "/" + Calendar.getInstance().getTimeInMillis() + "_" + j + ".csv";
					FileUtils.wirteBytesToFile(data, filePath);
					// The head is removed only after its write returns. If a write throws, that
					// item and all after it stay in the list.
					dataList.remove(0);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("When there is too much monitoring data ,the data is stored on the hard disk exception", e);
		}
	}

	public static void main(String[] args)
	{

		// Schedules a run every 50 s with no initial delay, then exits after 10 s, so only the
		// first run takes place.
		Common.scheduled.scheduleAtFixedRate(new DetecDataResoveManagerThread(), 0, 50, TimeUnit.SECONDS);
		try
		{
			Thread.sleep(10000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		System.exit(0);
	}
}
