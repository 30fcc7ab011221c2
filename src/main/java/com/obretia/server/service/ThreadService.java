/*
 * Restarts or stops one scheduled monitor task from a SetInfo. Any task registered under the same
 * name is cancelled first. A new MonitorManagerThread is then scheduled on Common.scheduled only
 * when checking is switched on and active.
 */
package com.obretia.server.service;

import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.monitor.MonitorManagerThread;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ThreadService{
	
	private static Logger logger = Logger.getLogger(ThreadService.class);

	/**
	 * 对线程进行启停操作
	 * */
	public void updateThread(SetInfo eventSet){
		long delayTime = Constants.HANDSHANK_DELAY_TIME;
		if(null != eventSet.getPlanCheckTime()){
			// planCheckTime is compared with the current epoch milliseconds; a time already passed
			// gives 0, so the task starts at once.
			delayTime = eventSet.getPlanCheckTime() - (new Date()).getTime();
			delayTime = delayTime>0?delayTime:0;
		}
		String end = StringUtils.isEmpty(eventSet.getProcessIden())?"":eventSet.getProcessIden();
		// For example, check type name ping with no process identifier gives ping_.
		String runnableName = eventSet.getCheckTypeName()+"_"+end;
		Common.cancelRunnableAtOnce(runnableName);
		// Cancelling before these checks means a disabled or passive setting still stops the old
		// task.
		if(StringUtils.isEmpty(eventSet.getCheckState()) || "0".equals(eventSet.getCheckState()))
			return;
		//被动方式，返回
		if(StringUtils.isEmpty(eventSet.getCheckWay()) || "1".equals(eventSet.getCheckWay()))
			return;
		logger.info("主动监测设置启动 "+runnableName);
		Runnable runnable = new MonitorManagerThread(runnableName,eventSet);
		// The delay in milliseconds is truncated to whole seconds (1500 ms becomes 1 s), and
		// checkGap is in minutes, so a checkGap of 5 runs every 300 seconds.
		ScheduledFuture<?> rea = Common.scheduled.scheduleAtFixedRate(runnable,delayTime/1000, eventSet.getCheckGap()*60L,TimeUnit.SECONDS);
		Common.registRunnable(runnableName,rea);
	}
	
	
}
