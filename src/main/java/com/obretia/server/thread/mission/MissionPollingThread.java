/*
 * Drains a queue of mission records. Each mission is dispatched by its type to a routine that
 * loads its parameters through a CommonDao and UpgradeService made for that call, then hands one
 * client object per target node to Common.sendMissionInfo. Handled missions move from missionList
 * to missionList2. Once the queue is empty and the pass count is below
 * Constants.MISSION_RELEASE_TIMES, a new instance carrying missionList2 and testNum+1 is scheduled
 * on Common.scheduled after MISSION_RELEASE_PERIOD seconds, so a batch is sent again on later
 * passes. Type-4 missions with loopFlag 1 go through a round-based state machine that keeps its
 * state in Common's shared loop-mission maps.
 */
package com.obretia.server.thread.mission;

import com.obretia.server.bean.LoopMissionRoundInfo;
import com.obretia.server.bean.MissionResult;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.Task1;
import com.obretia.server.bean.Task4;
import com.obretia.server.bean.Task6;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.EmailService;
import com.obretia.server.service.UpgradeService;
import com.obretia.server.util.ExceptionPrintUtils;
import com.socket.utils.FileComment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 任务定时轮询线程 用于定时执行任务
 */
public class MissionPollingThread implements Runnable {
	private final Logger logger = Logger.getLogger(MissionPollingThread.class);

	/**
	 * 线程名称
	 */
	private String threadName;
	/**
	 * 已轮询到该队列的次数
	 */
	private Integer testNum = 1;
	/**
	 * 待执行列表
	 */
	private List<MissionStateTable> missionList = null;
	/**
	 * 下批要执行的任务
	 */
	private List<MissionStateTable> missionList2 = new ArrayList<MissionStateTable>();

	/**
	 * The list is held by reference, and run() empties it by removing entries, so the caller must
	 * not reuse it.
	 */
	public MissionPollingThread(String threadName, Integer testNum, List<MissionStateTable> missionList) {
		this.missionList = missionList;
		this.testNum = testNum;
		this.threadName = threadName;
	}

	public void run() {
		Thread.currentThread().setName(threadName);
		// A null pass count or a null or empty queue ends the pass without scheduling a successor,
		// which ends the chain of passes.
		if ((null == testNum) || (null == missionList) || (0 == missionList.size())) {
			logger.warn("The task queue is empty and does not need to be executed");
			return;
		}
		try {
			// Always reads and removes index 0, so the loop ends once every entry has moved to
			// missionList2. An exception that escapes here, such as a null mission type, skips the
			// scheduling below for the whole batch.
			while (missionList.size() > 0) {
				MissionStateTable mission = missionList.get(0);
				// The thread is renamed for each mission so log lines identify the mission being
				// sent.
				Thread.currentThread().setName(threadName + " Id:>" + mission.getMissionId());
				// 按任务类型分发，类型四中区分周期任务
				switch (mission.getMissionType().intValue()) {
				case 1:
					forTask1(mission);
					break;
				case 4:
					// A null loopFlag, or any value other than 1, is treated as a one-shot type-4
					// mission.
					if ((null == mission.getLoopFlag()) || (1 != mission.getLoopFlag()))
						forTask4(mission);
					else {
						forLoopMission(mission);
					}
					break;
				case 6:
					forTask6(mission);
					break;
				// Types 2, 3 and 5 send nothing but are still carried into the next pass.
				case 2:
				case 3:
				case 5:
				}

				// The mission is carried forward even if its handler failed, because handlers log
				// their own exceptions and return normally.
				missionList2.add(mission);
				missionList.remove(0);
			}

			// If the limit were 3, passes 1 and 2 each schedule a successor, and pass 3 drops the
			// batch.
			if (testNum.intValue() < Constants.MISSION_RELEASE_TIMES.intValue()) {
				logger.info("开始第“" + (testNum.intValue() + 1) + "”次任务轮询");
				Common.scheduled.schedule(new MissionPollingThread("第“" + (testNum.intValue() + 1) + "”次轮询线程", Integer.valueOf(testNum.intValue() + 1), missionList2), Constants.MISSION_RELEASE_PERIOD.intValue(), TimeUnit.SECONDS);
				// A fresh list is needed because the scheduled instance now owns the old one and
				// removes entries from it; clearing it here would empty the successor's queue.
				missionList2 = new ArrayList<MissionStateTable>();
			} else {
				missionList2.clear();
			}
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		}
	}


	/**
	 * 对任务类型为一的任务生成发送的对象并发送到对应的任务编号下TCP客户端
	 */
	public void forTask1(MissionStateTable mission) {
		// The DAO is opened for this call only and closed in finally. Failures are logged with the
		// mission id and not rethrown, so run() goes on to the next mission.
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			UpgradeService service = new UpgradeService(dao);
			Task1 task1 = service.getTask1ById(mission.getMissionId());
			List<FileComment> fileCommentsList = service.getMissionFileInformations(mission.getMissionId());
			// One row per target node; an empty list sends nothing.
			ArrayList<MissionResult> mrList = service.getMissionResultsForTask(mission.getMissionId(), mission.getMissionType().intValue());
			for (MissionResult result : mrList) {
				NMSClientTask1 client = new NMSClientTask1(result.getNodeIp(), Constants.SSL_CLIENT_PORT, mission, task1, fileCommentsList);
				// The two null arguments are the round start and end times, which only loop
				// missions pass.
				Common.sendMissionInfo(mission, client, result.getUuid(), testNum, null, null);
			}
		} catch (Exception e) {
			logger.error("Task Id:>" + mission.getMissionId() + " task execution failure", e);
		} finally {
			if(dao != null){
				dao.close();
				dao = null;
			}
		}

	}

	/**
	 * 对任务类型为四的任务生成发送的对象并发送到对应的任务编号下TCP客户端
	 */
	public void forTask4(MissionStateTable mission) {
		// Same flow as forTask1, except each client also receives its own MissionResult row.
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			UpgradeService service = new UpgradeService(dao);

			Task4 task4 = service.getTask4ById(mission.getMissionId());
			ArrayList<MissionResult> mrList = service.getMissionResultsForTask(mission.getMissionId(), mission.getMissionType().intValue());
			for (MissionResult result : mrList) {
				NMSClientTask4 client = new NMSClientTask4(result.getNodeIp(), Constants.SSL_CLIENT_PORT, mission, task4, result);
				Common.sendMissionInfo(mission, client, result.getUuid(), testNum, null, null);
			}
		} catch (Exception e) {
			logger.error("Task Id:>" + mission.getMissionId() + " task execution failure", e);
		} finally {
			if(dao != null){
				dao.close();
				dao = null;
			}
		}
	}

	/**
	 * Mission state selects the branch: 1 starts a round, 2 resends pending results, 5 begins
	 * revoking the current round, 6 resends pending revocations, and any other state returns. Both
	 * missing parameters and an expired end time are handled before the branch is chosen.
	 */
	private void forLoopMission(MissionStateTable mission) {
		if(null == mission){
			return;
		} else if(null == mission.getMissionState()){
			return;
		}

		CommonDao dao = null;
		SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
		try {
			dao = new CommonDao();
			UpgradeService service = new UpgradeService(dao);
			EmailService emailService = new EmailService(dao);

			Task4 task4 = service.getTask4ById(mission.getMissionId());
			// The mission needs a task4 row with a non-empty command name and a non-zero command
			// type; otherwise it is marked state 4 with a timestamped message and an email is
			// sent.
			if (!((null != task4) && (!StringUtils.isEmpty(task4.getCommandName())) && (0L != task4.getCommandType()))) {
				service.updateMissionState(mission.getMissionId(), 4, format.format(Long.valueOf(System.currentTimeMillis())) + " i18n_server.MissionPollingThread.noParam_n81i");
				emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.MissionPollingThread.missionFail_n81i", "i18n_server.MissionPollingThread.noParam_n81i");
				logger.warn("The task parameter is empty and the task cannot be executed");
				return;
			}

			// A null end time counts as expired. Only a running mission (state 2) is marked 3 and
			// emailed; in any other state the method returns silently.
			if(null == mission.getEndTime() || (mission.getEndTime().getTime() < System.currentTimeMillis())) {
				if(mission.getMissionState().longValue() == 2l) {
					service.updateMissionState(mission.getMissionId(), 3, format.format(Long.valueOf(System.currentTimeMillis()))+ "i18n_server.MissionPollingThread.outEndTime_n81i");
					
					emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.MissionPollingThread.missionFail_n81i", "i18n_server.MissionPollingThread.outEndTime_n81i");
					logger.warn("The task has exceeded the end time ,and the task execution has ended");
				}
				return;
			}

			ArrayList<MissionResult> mrList = null;
			LoopMissionRoundInfo roundInfo = null;

			logger.debug(mission.getMissionId() + " 周期任务状态" + "  " + mission.getMissionState());
			// 记录参数，用于后面 如果传送文件时使用
			mission.setNodeGroupsId(task4.getNodeGroupsId());
			// The node ids are copied onto the mission before task4's group id is cleared further
			// down.
			mission.setNodeIpsId(task4.getNodeIpsId());
			if((1l == mission.getMissionState())) {
				// 对已存在的周期任务,根据上一次任务的的执行结果,初始化本次任务的执行进度
				service.checkAndInitMissionCycle(mission);

				List<LoopMissionRoundInfo> roundInfoList = Common.getLoopMissionRoundInfoList().get(mission.getMissionId());
				if((null != roundInfoList) && (roundInfoList.size() > 0)) {
					// Leaves roundInfo on the first round whose end time is still in the future,
					// or on the last round if all have ended. For example, with rounds ending at
					// 10:00, 11:00 and 12:00 and the time now 11:30, the 12:00 round is chosen.
					for(Iterator<LoopMissionRoundInfo> roundIte = roundInfoList.iterator() ; roundIte.hasNext() ; ) {
						roundInfo = roundIte.next();

						if(roundInfo.getEndTime().getTime() > System.currentTimeMillis()) {
							break;
						}
					}
					// 本轮任务尚未开始时初始化本轮结果
					if((null != roundInfo) && (null == roundInfo.getMissionState() || 0L == roundInfo.getMissionState())){
						// 初始化本轮任务结果
						service.initLoopMissionResults2(roundInfo.getCurMissionId(), task4.getNodeGroupsId(), task4.getNodeIpsId(), 3);

						// Marking the round 2 keeps later passes from initialising its results
						// again. mrList is only filled here; if no round was started, the method
						// stops at the null check below after the state update.
						roundInfo.setMissionState(2l);
						mrList = service.getMissionResultsForTask(roundInfo.getCurMissionId(), mission.getMissionType().intValue());
					}
				}

				// The mission becomes state 2 whether or not a round was started.
				service.updateMissionState(mission.getMissionId(), 2, format.format(Long.valueOf(System.currentTimeMillis())) + " i18n_server.MissionPollingThread.missionExec_n81i");
				emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.MissionPollingThread.missionExecNotice_n81i", 
						" i18n_server.MissionPollingThread.missionExec_n81i");

				mission.setMissionState(2l);
				Common.getLoopMissionInfoMap().put(mission.getMissionId(), mission);
			} else if((2l == mission.getMissionState())) {
				// 继续处理任务
				mrList = service.getMissionResultsForLoopTask(mission.getMissionId(), mission.getMissionType().intValue(), 3);
				// Nothing pending with status 3 means nothing to send on this pass.
				if(null == mrList || mrList.size() == 0){
					return;
				}
			} else if((6l == mission.getMissionState())){
				// 继续撤销未结束的任务
				mrList = service.getMissionResultsForLoopTask(mission.getMissionId(), mission.getMissionType().intValue(), 5);
				// Once no results with status 5 remain, the loop-mission table is updated and the
				// method stops.
				if(null == mrList || mrList.size() == 0){
					// 更新周期任务表
					service.updateLoopMissionComplete();
					return;
				}
			} else if((5l == mission.getMissionState())) {
				// 开始撤销
				logger.debug("周期任务 撤销操作");

				// 对已存在的周期任务,根据上一次任务的的执行结果,初始化本次任务的执行进度
				service.checkAndInitMissionCycle(mission);

				List<LoopMissionRoundInfo> roundInfoList = Common.getLoopMissionRoundInfoList().get(mission.getMissionId());
				if((null != roundInfoList) && (roundInfoList.size() > 0)) {
					for(Iterator<LoopMissionRoundInfo> roundIte = roundInfoList.iterator() ; roundIte.hasNext() ; ) {
						roundInfo = roundIte.next();

						if(roundInfo.getEndTime().getTime() > System.currentTimeMillis()) {
							break;
						}
					}

					// roundInfo is non-null here because the list is non-empty. Its earlier state
					// decides the next step: state 0 means the round never started, so results are
					// created with status 5; a positive state means existing results are marked
					// failed (4) with status 5.
					int oldRoundState = (null == roundInfo.getMissionState()) ? 0 : roundInfo.getMissionState().intValue();
					// 更新周期任务状态
					service.updateLoopMissionState(roundInfo.getCurMissionId(), 5);
					// 删除本轮中终端的任务预启动表
					service.deleteLoopMissionPreset(mission.getMissionId(), roundInfo.getCurMissionId());
					// Refreshes the cached round list after the preset rows are deleted.
					service.updateLoopMissionRoundInfo(Common.getLoopMissionRoundInfoList(), mission.getMissionId());

					if(oldRoundState == 0) {
						// 初始化本轮任务结果
						service.initLoopMissionResults2(roundInfo.getCurMissionId(), task4.getNodeGroupsId(), task4.getNodeIpsId(), 5);
					} else if(oldRoundState > 0) {
						// 更新任务表里面的结果, 结果为失败
						service.updateMissionResultsResult(roundInfo.getCurMissionId(), 4, 5);
					}
				}

				mrList = service.getMissionResultsForLoopTask(mission.getMissionId(), mission.getMissionType().intValue(), 5);
				// If no targets are left, the round is marked 7 and nothing is sent. Otherwise the
				// round and the mission become 6, so later passes take the state-6 branch.
				if(null == mrList || mrList.size() == 0){// 该任务本轮已无可分发的对象
					if(null != roundInfo) {
						service.updateLoopMissionState(roundInfo.getCurMissionId(), 7);
						roundInfo.setMissionState(7L);
					}
					return;
				} else if(null != roundInfo) {
					service.updateLoopMissionState(roundInfo.getCurMissionId(), 6);
					roundInfo.setMissionState(6L);
				}

				service.updateMissionState(mission.getMissionId(), 6, format.format(Long.valueOf(System.currentTimeMillis())) + 
						" i18n_server.MissionPollingThread.missionRevoke_n81i");

				mission.setMissionState(6L);

				emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.MissionPollingThread.missionExecNotice_n81i", 
						" i18n_server.MissionPollingThread.missionRevoke_n81i");
			} else {
				return;
			}

			Common.getLoopMissionInfoMap().put(mission.getMissionId(), mission);

			// Cleared only after the value has been stored on the mission.
			task4.setNodeGroupsId(null);


			LoopMissionRoundInfo roundInfo0 = null;
			// mrList is still null when state 1 found no round to start.
			if(null == mrList){
				return;
			}

			for (MissionResult result : mrList) {
				// 不下发已执行成功的任务
				if((null != result.getResult()) && (0 == result.getResult())){
					continue;
				}
				// The round is looked up first in the cached list and then in the database. A
				// database hit is inserted at the front of the shared list so later lookups find
				// it in memory. Results without a round are skipped, because its start and end
				// times are needed for the send.
				roundInfo0 = service.getRoundInfoFromCommonListByID(mission.getMissionId(), result.getMissionId());

				if(null == roundInfo0){
					roundInfo0 = service.getRoundInfoFromDBByID(result.getMissionId());

					if(null == roundInfo0){
						continue;
					}

					List<LoopMissionRoundInfo> list0 = Common.getLoopMissionRoundInfoList().get(mission.getMissionId());
					if(null == list0){
						list0 = new LinkedList<LoopMissionRoundInfo>();
						Common.getLoopMissionRoundInfoList().put(mission.getMissionId(), list0);
					}
					list0.add(0, roundInfo0);
				}

				// State 6 sends a cancel client and state 2 sends the task; both pass the round's
				// start and end as epoch milliseconds.
				if(mission.getMissionState() == 6L) {
					NMSClientTask4Cancel client = new NMSClientTask4Cancel(result.getNodeIp(), Constants.SSL_CLIENT_PORT, mission.getMissionId());
					Common.sendMissionInfo(mission, client, result.getUuid(), testNum, roundInfo0.getStartTime().getTime(), roundInfo0.getEndTime().getTime());
				} else if(mission.getMissionState() == 2L) {
					NMSClientTask4 client = new NMSClientTask4(result.getNodeIp(), Constants.SSL_CLIENT_PORT, mission, task4, result);
					Common.sendMissionInfo(mission, client, result.getUuid(), testNum, roundInfo0.getStartTime().getTime(), roundInfo0.getEndTime().getTime());
				}
			}
		} catch (Exception e) {
			// Exceptions go to standard error instead of the logger; the DAO is still closed in
			// finally.
			e.printStackTrace();
		} finally {
			if(dao != null){
				dao.close();
				dao = null;
			}
		}
	}

	/**
	 * 对任务类型为六的任务生成发送的对象并发送到对应的任务编号下TCP客户端
	 */
	public void forTask6(MissionStateTable mission) {
		// Loads task6 and its file list, then sends one client per result row.
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			UpgradeService service = new UpgradeService(dao);
			Task6 task6 = service.getTask6ById(mission.getMissionId());
			List<FileComment> fileCommentsList = service.getMissionFileInformations(mission.getMissionId());

			// 不需要记录参数
			task6.setNodeGroupsId(null);

			ArrayList<MissionResult> mrList = service.getMissionResultsForTask(mission.getMissionId(), mission.getMissionType().intValue());
			// 有版本信息时发送覆盖任务
			if((null != task6.getVersion()) && (0l != task6.getVersion())) {
				for (MissionResult result : mrList) {
					NMSClientTask6Cover client = new NMSClientTask6Cover(result.getNodeIp(), Constants.SSL_CLIENT_PORT, mission, task6, result, fileCommentsList);
					Common.sendMissionInfo(mission, client, result.getUuid(), testNum, null, null);
				}
			} else {
				for (MissionResult result : mrList) {
					NMSClientTask6 client = new NMSClientTask6(result.getNodeIp(), Constants.SSL_CLIENT_PORT, mission, task6, result, fileCommentsList);
					Common.sendMissionInfo(mission, client, result.getUuid(), testNum, null, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(dao != null){
				dao.close();
				dao = null;
			}
		}
	}
}
