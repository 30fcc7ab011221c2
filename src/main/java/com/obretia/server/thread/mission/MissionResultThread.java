/*
 * Runs one pass over mission result types 1 to 6, and for each type takes the pending results,
 * persists them through UpgradeService, commits through the shared dao, and only then removes them
 * from the store in Common. A failure in one type is logged and rolled back, and the loop moves on
 * to the next type; an interruption stops the loop. After the loop it marks missions complete if
 * any type had results, then checks loop missions that timed out or failed assignment. Ids that
 * failed assignment are scheduled for a delayed retry. The dao is closed in finally on every path.
 */
package com.obretia.server.thread.mission;

import com.obretia.server.bean.MissionResult2;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.UpgradeService;
import com.obretia.server.util.BoneCPPool;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.StringUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *@功能描述: 任务结果数据解析线程
 */
public class MissionResultThread implements Runnable{
	private Logger logger = Logger.getLogger(MissionResultThread.class);
	
	private String name; //线程名称
	/**
	 * Set only inside run when the thread is interrupted; once true, the loop ends before the next
	 * type, but the steps after the loop still run.
	 */
	volatile boolean stop = false;
	public MissionResultThread(String name){
		this.name = name;
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName(name);
		// Set before the batch update, so a type that has results but fails later still turns on
		// the completion updates after the loop.
		boolean upFlag = false;
		boolean loopFlag = false;
		CommonDao dao = null;
		try {
			
			// One dao backs every service call in this pass, so commit and rollback cover
			// everything it has done since the last commit.
			dao = new CommonDao();
			UpgradeService service = new UpgradeService(dao);
			LinkedList<MissionResult2> mr2List;
			// Example: an interrupt during type 2 sets stop, so types 3 to 6 are skipped, and the
			// completion and retry steps below still run.
			for(int i=1;i<=6 && !stop;i++){
				try {
					mr2List = Common.getResultListClone(i);//获取初始的临时任务结果
					//任务结果数据存在时
					if(mr2List!=null && mr2List.size()>0){
						upFlag = true;
						//1.将任务结果数据持久化到数据库中
						service.updateMissionResult2ByBatch(i, mr2List);
						
						//3.更新执行式任务执行描述信息
						service.updateCommonMissionStateDesc(i,mr2List);
						
						//4. 循环任务，更新循环任务的执行描述信息
						if(i==4){
							// Only type 4 carries loop-mission results, so only it enables the
							// loop completion update.
							loopFlag = true;
							service.updateLoopMissionStateDesc(mr2List);
						}
						// Commits after steps 1, 3 and 4 have run; the results are removed only once committed.
						dao.commit();
						
						//2.将初始的当前类型任务结果移除
						Common.removeResultsFormList(i, mr2List);
						// The batch is cleared only after the removal call, which receives this
						// same list.
						mr2List.clear();
					}
				} catch (InterruptedException e) {
					// Rolls back the uncommitted work of this type; its results stay in the store,
					// because the removal step was never reached.
					logger.error("Task result data parsing thread is interrupted",e);
					rollbackQuietly(dao);
					stop = true;
				}catch(Exception e1){
					// The rollback keeps this type's partial updates out of the next type's
					// commit, and its results stay for a later pass.
					logger.error("The task result data parsing thread ,which is abnormal when task type\uff1a "+i+" is parsed ,ends the entry of the result of this type of task,and continues to enter the result of the next type of task",e1);
					rollbackQuietly(dao);
				}
				// Catches an interrupt flag that was set without any InterruptedException being
				// thrown inside the type step.
				if(Thread.currentThread().isInterrupted()){
					logger.info("任务结果数据解析线程 被中断");
					stop = true;
				}
			}
			
			if (upFlag) {
				service.updateCommonMissionComplete();// 将存在任务结果数据的执行式任务更新为完成状态
				if (loopFlag) {
					service.updateLoopMissionComplete();// 更新循环实例所属的循环任务状态
				}
			}
			// Runs on every pass, whether or not any results were found.
			service.checkTimeoutLoopMisssionAndAddResult();// 检查超时的循环任务并添加结果
			
			//检查循环任务分配失败的任务
			List<String> missIds = service.checkLoopMissAssignFail();
			if (missIds != null && missIds.size() > 0) {
				Common.addAllAssignFailMissionIds(missIds);
			}
			String[] idsTmp = new String[]{};
			// A zero-length array lets toArray size the result array itself.
			idsTmp = Common.getAssignFailMissIds().toArray(idsTmp);
			String assignFailMissionIds = StringUtil.linkToString(idsTmp, ",", "");
			if (StringUtils.isNotBlank(assignFailMissionIds)) {// 分配产生第一次实例失败的任务延时后继续对其进行分配
				// The retry task gets all the ids as one string and runs after
				// Constants.MISSION_FIRST_START seconds; the held ids are then dropped through
				// removeAllAssignFailMissionIds.
				Common.scheduled.schedule(new InitRunningMissionThread(assignFailMissionIds), Constants.MISSION_FIRST_START, TimeUnit.SECONDS);
				Common.removeAllAssignFailMissionIds();
			}
		} catch (Exception e) {
			// Reached by failures outside the per-type try, for example in the completion or retry
			// steps, and rolls back any uncommitted work.
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			try {
				if(dao != null){
					dao.rollback();
				}
			} catch (Exception e1) {
				logger.error(ExceptionPrintUtils.printExceptionStack(e1));
			}
		} finally {
			if(dao!=null){
				dao.close();
				dao = null;
			}
		}
	}
	/**
	 * Logs a failed rollback instead of throwing, so a failure in one type cannot end the loop
	 * over types.
	 */
	private void rollbackQuietly(CommonDao dao){
		try {
			dao.rollback();
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		}
	}
	/**
	 * Runs the assignment-failure retry steps by hand against a pool set up here; unlike run, it
	 * clears the id set directly.
	 */
	public static void main(String[] args)
	{
		
		String data = "2695$@$4$@$58$@$0$@$1365574748735$@$1365574761781$@$$@$1$@$执行失败，详细信息如下：执行“/home/demo/hello.sh”失败，结果文件“/home/demo/3.txt”不存在;";
		
		CommonDao dao = null;
		try {
			BoneCPPool.initPool();
			dao = new CommonDao();
			UpgradeService service = new UpgradeService(dao);
			List<String> missIds = service.checkLoopMissAssignFail();
			if(missIds!=null&&missIds.size()>0){
				Common.addAllAssignFailMissionIds(missIds);
			}
			Common.addAssignFailMissionIds("5122");
			String[] idsTmp = new String[]{};
			idsTmp = Common.getAssignFailMissIds().toArray(idsTmp);
			String assignFailMissionIds = StringUtil.linkToString(idsTmp, ",", "");
			if(StringUtils.isNotBlank(assignFailMissionIds)){
				// 分配产生第一次实例失败的任务延时后继续对其进行分配
				Common.scheduled.schedule(new InitRunningMissionThread(assignFailMissionIds), Constants.MISSION_FIRST_START, TimeUnit.SECONDS);
				Common.getAssignFailMissIds().clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
