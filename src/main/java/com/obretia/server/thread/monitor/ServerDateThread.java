/*
 * Checks clock drift of server nodes using data already held in the heartbeat cache, without
 * opening any connection. run walks the node list and keeps only nodes whose type is 0. For each,
 * it reads the online flag and the two timestamps stored for that node's IP and builds one
 * DetectInfo, which MonitorUtil.createMonitorData records. A failure while building or recording
 * one node's result is caught inside the loop and raised as an alarm, so the remaining nodes are
 * still checked.
 */
package com.obretia.server.thread.monitor;

import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.monitor.util.MonitorUtil;
import com.obretia.server.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 服务器中NC系统的服务器时间与被监控节点的系统时间时间差监控线程
 * 
 */
public class ServerDateThread implements Runnable {
	private static Logger logger = Logger.getLogger(ServerDateThread.class);
	private String name;
	private SetInfo setInfo;
	// 待监控节点列表
	private List<NodeModel> nodeList;
	private Long startTime;

	public ServerDateThread(String name, SetInfo setInfo, List<NodeModel> nodeList, Long startTime) {
		super();
		this.setInfo = setInfo;
		this.name = name;
		this.nodeList = nodeList;
		this.startTime = startTime;
	}

	public void run() {
		Thread.currentThread().setName("ServerDateThread->" + this.name);
		try {
			for (NodeModel model : nodeList) {
				// The null test comes first because comparing a null node type with 0 would throw
				// on unboxing; nodes of any other type are only logged.
				if (null != model.getNodeType() && model.getNodeType() == 0) {
					String detecteObj = model.getNodeIp();
					// 从心跳信息中读取在线状态及两端时间
					Boolean online = Common.getHbInfo(detecteObj, "online");
					Long localDate = Common.getHbInfo(detecteObj, "dcTime");
					Long sysDate = Common.getHbInfo(detecteObj, "ncTime");
					try {
						DetectInfo detectInfo = null;
						// Drift is computed only when the node is reported online and both
						// timestamps are present; otherwise the generic failure description below
						// is recorded.
						if (null != online && online && null != localDate && null != sysDate) {
							logger.debug("服务器系统时间：" + sysDate);
							long timeDelay = Math.abs(getMinutesFromBeginToEnd(sysDate, localDate));
							detectInfo = new DetectInfo();
							// The detail record is dcTime@#@ncTime@#@minutes, with the minute
							// value already made non-negative by Math.abs.
							detectInfo.getDetailDatas().add(localDate + "@#@" + sysDate + "@#@" + timeDelay);
							detectInfo.setDescInfo("server:"+ DateUtil.getStingDate(DateUtil.YYYY_MM_DD_HH24_MM_SS, new Date(localDate))
									+ " agent:"+ DateUtil.getStingDate(DateUtil.YYYY_MM_DD_HH24_MM_SS, new Date(sysDate)));
						}
						if (null == detectInfo) {
							detectInfo = new DetectInfo();
							detectInfo.setDescInfo("i18n_server.SystemDateThread.getSysTimeFail_n81i");
						}
						// A single attempt is always reported, because the values come from the
						// cache rather than from retried requests.
						detectInfo.setTestTimes(1);
						detectInfo.setCheckTime(System.currentTimeMillis());
						MonitorUtil.createMonitorData(detecteObj, setInfo, startTime,
								Common.getAlarmInfoMap().get(setInfo.getId() + ""), detectInfo);
					} catch (Exception ex) {
						logger.error("Getting the time anomaly of NC system", ex);
						String[] alarm = Common.alarmExceptionInfo(setInfo.getId(), detecteObj, Constants.DETEC_SYSTEMDATE_STR,
								setInfo.getProcessIden(), startTime, 1L, Constants.DETECTION_INFO_ALARM_WRONG, ex.getMessage());
						Common.addAlarmData(alarm);
					}
				}else{
					logger.info("监测目标:" + model.getNodeIp() + " 是非服务器节点，不进行"
							+ Constants.DETEC_SYSTEMDATE_STR + "监测");
				}
			}
		} catch (Exception e) {
			logger.error("error", e);
		}
	}

	/**
	 * 计算两个时间之间相差的时间差,单位：分钟
	 */
	public static long getMinutesFromBeginToEnd(long begin, long end) {
		// Integer division truncates toward zero, so 150000 ms gives 2 and -150000 ms gives -2;
		// callers take the absolute value.
		long minutes = (end - begin) / (1000 * 60);
		return minutes;
	}

}
