/*
 * Measures clock drift of a remote node by asking it for its time over a socket connection
 * inherited from SocketUtils. run calls getSystemDateBysocket up to the set's maximum check count
 * and stops at the first non-null result. It then records the outcome through
 * MonitorUtil.createMonitorData; any exception on that path becomes an alarm instead. Each attempt
 * opens its own connection and closes it in finally.
 */
package com.obretia.server.thread.monitor;

import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.monitor.util.MonitorUtil;
import com.obretia.server.util.DateUtil;
import com.obretia.server.util.socket.SocketUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 获取NC系统时间监测信息的线程 NC系统时间监测
 * 
 */
public class SystemDateThread extends SocketUtils implements Runnable {
	private Logger logger = Logger.getLogger(SystemDateThread.class);
	// 线程名称
	private String name;
	// 指令集
	private SetInfo info;
	// 计划监测时间
	private Long startTime = null;

	public SystemDateThread(String name, String ip, int port, SetInfo info,
			Long startTime) {
		super(ip, port);
		this.name = name;
		this.info = info;
		this.startTime = startTime;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(this.name + " " + this.ip);

		Long sitInfoId = info.getId();
		Long maxTimes = info.getCheckMaxTimes();
		// The check time is taken once before any attempt, so retries do not move it.
		Long checkTime = System.currentTimeMillis();
		String processIden = info.getProcessIden();

		try {
			int attempt = 0;
			DetectInfo detectInfo = null;
			// maxTimes is a boxed Long. If it is null, the comparison throws and the catch below
			// raises an alarm; if it is 0 or less, no attempt runs and testTimes is 0. With 3
			// allowed and success on the second try, testTimes is 2.
			while (attempt < maxTimes) {
				detectInfo = getSystemDateBysocket();
				attempt = attempt + 1;
				if (null != detectInfo) {
					break;// 获取成功，跳出循环
				}
			}
			// Every attempt failed or none ran, so a failure description is recorded instead of
			// drift data.
			if (null == detectInfo) {
				detectInfo = new DetectInfo();
				detectInfo
						.setDescInfo("i18n_server.SystemDateThread.getSysTimeFail_n81i");
			}
			// 设置重试次数
			detectInfo.setTestTimes(attempt);
			detectInfo.setCheckTime(checkTime);
			// 将监测到的内容设置到监测到的列表中
			MonitorUtil.createMonitorData(ip, info, startTime,
					Common.getAlarmInfoMap().get(info.getId() + ""), detectInfo);

		} catch (Exception ex) {
			logger.error("Getting the time anomaly of NC system", ex);
			String[] alarm = Common.alarmExceptionInfo(sitInfoId, ip,
					Constants.DETEC_SYSTEMDATE_STR, processIden, startTime, 1L,
					Constants.DETECTION_INFO_ALARM_WRONG, ex.getMessage());
			Common.addAlarmData(alarm);

		}
	}

	/**
	 * 通过socket连接获取服务器端NC系统日期信息
	 */
	private DetectInfo getSystemDateBysocket() {
		DetectInfo detectInfo = null;
		// The exchange is: connect, send char:systemdate, read the reply, then send success. The
		// reply must be a millisecond timestamp; otherwise parsing throws and the method returns
		// null.
		try {
			// 创建与服务器的客户端连接
			createClientSocket();
			// 发送给服务器请求指令
			sendMessage("char:systemdate");
			// 获得服务器端发送来的响应结果
			String msg = receiveMessage();
			logger.debug("服务器系统时间：" + msg);
			// 验证成功
			sendMessage("success");

			// Local time is read after the exchange, so the round trip counts toward the
			// difference. For example, a 90000 ms gap gives 1 minute after truncation.
			long localDate = System.currentTimeMillis();
			long sysDate = Long.parseLong(msg);
			long timeDelay = Math.abs(getMinutesFromBeginToEnd(sysDate,
					localDate));

			detectInfo = new DetectInfo();
			detectInfo.getDetailDatas().add(
					localDate + "@#@" + sysDate + "@#@" + timeDelay);
			detectInfo
					.setDescInfo("server:"
							+ DateUtil.getStingDate(
									DateUtil.YYYY_MM_DD_HH24_MM_SS, new Date(
											localDate))
							+ " agent:"
							+ DateUtil
									.getStingDate(DateUtil.YYYY_MM_DD_HH24_MM_SS,
											new Date(sysDate)));
		} catch (Exception e) {
			logger.error("Getting system time failure：" + e.getMessage());
		} finally {
			// Closing in finally releases each attempt's connection whether or not it succeeded.
			close();
		}

		return detectInfo;
	}

	/**
	 * 计算两个时间之间相差的时间差,单位：分钟
	 */
	public static long getMinutesFromBeginToEnd(long begin, long end) {
		long minutes = (end - begin) / (1000 * 60);
		return minutes;
	}

	public static void main(String[] args) throws UnknownHostException,
			SocketException, IOException, InterruptedException {

	}

}
