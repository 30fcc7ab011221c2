/*
 * Starts the server's background work in one pass. It validates the parameter file, loads cached
 * settings through initCommonInfo, registers the SNMP trap responder, and then, for each enabled
 * Constants flag, cancels any task under a fixed key and schedules a fresh one on the Common
 * executors under that key. Constants.flag_init is the shared state that gates the whole pass: it
 * is set only at the very end. A database or other failure reschedules this same Runnable five
 * minutes later, so every block may run again. ResetServerThread in mode 1 also submits a new
 * instance while flag_init is still false.
 */
package com.obretia.server.thread;

import com.obretia.server.bean.ServerTable;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.service.ThreadService;
import com.obretia.server.service.UpgradeService;
import com.obretia.server.snmp.trap.TrapServer;
import com.obretia.server.thread.alarmData.AlarmDataResoveManagerThread;
import com.obretia.server.thread.change.ChangeManagerThread;
import com.obretia.server.thread.dataCollect.DataCollectManagerThread;
import com.obretia.server.thread.dataCollect.NoDetectDataCollectManagerThread;
import com.obretia.server.thread.dataCollect.NonRltTaskResultCollectManagerThread;
import com.obretia.server.thread.deleteFiles.DeleteFilesManagerThread;
import com.obretia.server.thread.detecData.DetecDataResoveManagerThread;
import com.obretia.server.thread.detectDataHandler.DataInsertManagerThread;
import com.obretia.server.thread.detectDataHandler.DataResolveThread;
import com.obretia.server.thread.detectDataHandler.DetectInfoInsertThread;
import com.obretia.server.thread.email.RefreshEmailFlagThread;
import com.obretia.server.thread.errorinfo.ErrorInfoResoveManagerThread;
import com.obretia.server.thread.file.UnZipManagerThread;
import com.obretia.server.thread.file.upload.FileUploadManagerThread;
import com.obretia.server.thread.mission.InitRunningMissionThread;
import com.obretia.server.thread.mission.LoadNewMissionThread;
import com.obretia.server.thread.mission.MissionResultManagerThread;
import com.obretia.server.thread.overrunData.DataFileReaderManagerThread;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * @Description:系统启动的初始化程序
 */
public class InitServerThread implements Runnable {
	private Logger logger = Logger.getLogger(InitServerThread.class);

	/**
	 * Runs once per attempt; reaching the end marks startup done, and an exception at any step
	 * leads to a full rerun of this method after five minutes.
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("Initialization thread");	//命名线程，便于统计
		
		// Kept outside the try so the finally block can close it on every exit path, including the
		// early return below.
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			CommonService service = new CommonService(dao);
			//检查参数配置文件
			if(!service.initServerParams()){
				// This return happens inside the try, so neither catch block runs and nothing is
				// rescheduled; a failed parameter check ends startup with flag_init still false.
				return;
			}
			//初始化检查
			if(!Constants.flag_init){
				//初始化参数
				if(!initCommonInfo(dao)){
					// Not caught locally: the general Exception handler at the bottom catches it
					// and schedules the retry.
					throw new IllegalStateException("NMSServer参数初始化失败");
				}
				
				//开启监听服务TrapServer.getInstance()
				try {
					// A failure here is only logged; startup goes on without the trap responder.
					Common.getSnmp().addCommandResponder(TrapServer.getInstance());
				}catch(Exception e){
					logger.error("Start the SNMP monitoring service port exception", e);
				}
				
				//开启数据解析管理线程
				//FLAG_DETEC_RESOVE
				if(Constants.FLAG_DETEC_RESOVE == 1){
					
					// Mode 1 runs a single resolve manager, with its start offset so that each DC
					// in the server table gets its own slot within the period.
					if(Constants.DETECT_INSERT_THREAD_MODE == 1){
						Common.cancelRunnableAtOnce("detecDataResoveManager");
						
						//单机多DC模式 , 计算数据库线程 延迟启动时间，使DC均匀分批操作数据库
						int delay = 0;
						Date dbNow = service.getDbTime();
						long dbLong = dbNow.getTime();
						// The setting is in seconds; everything in this branch works in
						// milliseconds.
						int period = Constants.DETEC_DATA_RESOLVE_PERIOD * 1000;
						ServerTable st = Common.getServerTable();
						int count = st.getConut();
						int index = st.getIndex();
						// This is the slot offset for this DC. Example: period 60000, count 3,
						// index 2 gives cst = 1*60000/3 = 20000. A count of 0 makes this division
						// throw ArithmeticException, which reschedules the whole startup.
						int cst = (index-1)*period/count;
						int pass = (int)(dbLong%period);	//当前时间距离 上一次整点启动的毫秒数
						
						// pass is how far the database clock is into the current period. Example:
						// with pass 45000 and cst 20000, the slot has already gone by, so delay =
						// 60000 - 45000 + 20000 = 35000 ms, and the task lands 20 s into the next
						// period.
						if(cst>=pass){
							delay = (cst - pass);
						} else {
							delay = (period - pass + cst);
						}
						
						logger.debug("共 "+count+" 个 有效DC,当前DC index :  "+index+", 数据库当前时间 ："+dbNow.toLocaleString()+" ,DETEC_DATA_RESOLVE_PERIOD ："+Constants.DETEC_DATA_RESOLVE_PERIOD+" s , 监测数据解析入库管理线程延迟："+delay+" ms 启动");
						
						// Uses a fixed rate rather than a fixed delay, so later runs stay aligned
						// to the slot computed above.
						ScheduledFuture<?> fcFuture = Common.scheduled.scheduleAtFixedRate(new DetecDataResoveManagerThread(), delay, period, TimeUnit.MILLISECONDS);
						Common.registRunnable("detecDataResoveManager", fcFuture);
					} else if(Constants.DETECT_INSERT_THREAD_MODE == 2){
						// Mode 2 splits the work into basic-info insert, detail insert and byte
						// resolving. Times and delays are in seconds, and a mode value of 1
						// selects fixed rate while any other value selects fixed delay.
						int im = Constants.DETECT_INFO_THREAD_MODE;
						int it = Constants.DETECT_INFO_THREAD_TIME;
						int id = Constants.DETECT_INFO_THREAD_DELAY;
						int dm = Constants.DETECT_DETAIL_THREAD_MODE;
						int dt = Constants.DETECT_DETAIL_THREAD_TIME;
						int dd = Constants.DETECT_DETAIL_THREAD_DELAY;
						
						//取消旧线程
						Common.cancelRunnableAtOnce("DETECT_INFO_THREAD_KEY");
						Common.cancelRunnableAtOnce("DETECT_DETAIL_THREAD_KEY");
						Common.cancelRunnableAtOnce("DETECT_RESOVE_THREAD_KEY");
						
						//基本信息入库线程
						if(im == 1){//周期执行
							ScheduledFuture<?> fcFuture = Common.scheduled.scheduleAtFixedRate(new DetectInfoInsertThread(), 
									id, it, TimeUnit.SECONDS);
							Common.registRunnable("DETECT_INFO_THREAD_KEY", fcFuture);
						} else {//延迟执行
							ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(new DetectInfoInsertThread(), 
									id, it, TimeUnit.SECONDS);
							Common.registRunnable("DETECT_INFO_THREAD_KEY", fcFuture);
						}
						//明细信息入库线程
						if(dm == 1){
							ScheduledFuture<?> fcFuture = Common.scheduled.scheduleAtFixedRate(new DataInsertManagerThread(), 
									dd, dt, TimeUnit.SECONDS);
							Common.registRunnable("DETECT_DETAIL_THREAD_KEY", fcFuture);
						} else {
							ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(new DataInsertManagerThread(), 
									dd, dt, TimeUnit.SECONDS);
							Common.registRunnable("DETECT_DETAIL_THREAD_KEY", fcFuture);
						}
						//详数据 字节解析线程 ，需要常驻守护
						Future<?> future = Common.service.submit(new DataResolveThread());
						Common.registRunnable("DETECT_RESOVE_THREAD_KEY", future);
					} else {
						// For any other mode, no detect task is started and startup still
						// continues.
						logger.error("detect.insert.thread.mode = "+Constants.DETECT_INSERT_THREAD_MODE+" is error");
					}
				}
				
				//开启错误信息解析
				//启动错误信息解析线程 FLAG_ERROR_INFO
				if(Constants.FLAG_ERROR_INFO == 1){
					Common.cancelRunnableAtOnce("errorInfoResoveManager");
					
					ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(new ErrorInfoResoveManagerThread(), 
							0, Constants.ERROR_INFO_RESOVE_PERIOD, TimeUnit.SECONDS);
					Common.registRunnable("errorInfoResoveManager", fcFuture);
				}
				
				//报警数据解析线程
				//FLAG_ALARM_RESOVE
				if(Constants.FLAG_ALARM_RESOVE == 1){
					Common.cancelRunnableAtOnce("alarmDataResoveManager");
					
					// Reuses the detect resolve period, here read directly as seconds.
					ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(new AlarmDataResoveManagerThread(), 
							0, Constants.DETEC_DATA_RESOLVE_PERIOD, TimeUnit.SECONDS);
					Common.registRunnable("alarmDataResoveManager", fcFuture);
				}
				
				//文件读取线程
				//FLAG_FILES_READER_RESOVE
				if(Constants.FLAG_FILES_READER_RESOVE == 1){
					Common.cancelRunnableAtOnce("overrunDataResove");

					ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(new DataFileReaderManagerThread(), 
							0, Constants.DISK_DATA_RESOLVE_PERIOD, TimeUnit.SECONDS);
					Common.registRunnable("overrunDataResove", fcFuture);
				}
				
				//开启数据采集线程
				//FLAG_DATA_COLLECT
				if(Constants.FLAG_DATA_COLLECT == 1){
					Common.cancelRunnableAtOnce("dataCollectManager");
					
					// Both collectors use a fixed rate with no initial delay, so they start as
					// soon as startup reaches this point.
					ScheduledFuture<?> fcFuture = Common.scheduled.scheduleAtFixedRate(new DataCollectManagerThread(), 
							0, Constants.DATA_COLLECT_PERIOD, TimeUnit.SECONDS);
					Common.registRunnable("dataCollectManager", fcFuture);
					
					//未检测数据节点的采集线程
					Common.cancelRunnableAtOnce("noDetectDataNodeDataCollectManager");
					
					ScheduledFuture<?> enFuture = Common.scheduled.scheduleAtFixedRate(new NoDetectDataCollectManagerThread(), 
							0, Constants.ERROR_NODE_DATA_COLLECT_PERIOD, TimeUnit.SECONDS);
					Common.registRunnable("noDetectDataNodeDataCollectManager", enFuture);
				}
				
				//预警邮件检查
				if(Constants.FLAG_EMAIL_START == 1){
					Common.cancelRunnableAtOnce("emailStartThread");
					
					// The period is a literal 300 s rather than a configured value.
					ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(new RefreshEmailFlagThread(), 
							0, 300, TimeUnit.SECONDS);
					Common.registRunnable("emailStartThread", fcFuture);
				}
				
				//删除临时文件
				//FLAG_DELETE_TMP_FILES
				if(Constants.FLAG_DELETE_TMP_FILES == 1){
					Common.cancelRunnableAtOnce("deteleTmpFilesManager");
					
					// Unlike the other tasks, this period is counted in hours.
					ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(new DeleteFilesManagerThread(), 
							0, Constants.DELETE_TMP_FILES_PERIOD, TimeUnit.HOURS);
					Common.registRunnable("deteleTmpFilesManager", fcFuture);
				}
				
				//测试给node相关任务的结果采集线程
				//FLAG_NONRLTTASK_RESULT_COLLECT
				if(Constants.FLAG_NONRLTTASK_RESULT_COLLECT ==1){
					Common.cancelRunnableAtOnce("nonRltTaskResultCollectManager");
					
					ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(new NonRltTaskResultCollectManagerThread(), 
							0, Constants.NONRLTTASK_RESULT_COLLECT_PERIOD, TimeUnit.SECONDS);
					Common.registRunnable("nonRltTaskResultCollectManager", fcFuture);
				}
				
				//候补站点文件上传线程
				//FLAG_FILE_UPLOAD
				if(Constants.FLAG_FILE_UPLOAD == 1){
					Common.cancelRunnableAtOnce("missionFileUpload");
					
					ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(new FileUploadManagerThread(), 
							0, Constants.MISSION_FILE_UPLOAD_PERIOD, TimeUnit.SECONDS);
					Common.registRunnable("missionFileUpload", fcFuture);
				}
				
				//配置更改扫描线程
				//FLAG_CHANGE_OPERATIONS
				if(Constants.FLAG_CHANGE_OPERATIONS == 1){
					Common.cancelRunnableAtOnce("changeOperationsManager");
					
					ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(new ChangeManagerThread(), 
							0, Constants.CHANGE_OPERATIONS_PERIOD, TimeUnit.SECONDS);
					Common.registRunnable("changeOperationsManager", fcFuture);
				}
				
				//任务相关 线程
				//FLAG_MISSION
				if(Constants.FLAG_MISSION == 1){
					// Runs once, after MISSION_FIRST_START seconds. This task and the polling
					// task below are registered, so a retried startup replaces them.
					Common.cancelRunnableAtOnce("initRunningMission");
					// Scheduled with schedule(), so it runs exactly once. It and the polling task
					// receive a null argument.
					ScheduledFuture<?> irFuture = Common.scheduled.schedule(new InitRunningMissionThread(null), Constants.MISSION_FIRST_START, TimeUnit.SECONDS);
					Common.registRunnable("initRunningMission", irFuture);
					Common.cancelRunnableAtOnce("loadNewMission");
					ScheduledFuture<?> lnFuture = Common.scheduled.scheduleWithFixedDelay(new LoadNewMissionThread(null), Constants.MISSION_CHECK_NEW_START, Constants.MISSION_CHECK_NEW_PERIOD, TimeUnit.SECONDS);
					Common.registRunnable("loadNewMission", lnFuture);
					
					//任务结果解析入库线程
					if(Constants.FLAG_MISSION_RESULT == 1){
						Common.cancelRunnableAtOnce("missionResultResoveManager");
						// Nested inside the mission flag: result saving starts only when both
						// FLAG_MISSION and FLAG_MISSION_RESULT are 1.
						ScheduledFuture<?> mrFuture = Common.scheduled.scheduleWithFixedDelay(new MissionResultManagerThread(), 
								Constants.MISSION_RESULTS_SAVE_START, Constants.MISSION_RESULTS_SAVE_PERIOD, TimeUnit.SECONDS);
						Common.registRunnable("missionResultResoveManager", mrFuture);
					}
					
				}
				
				//主动监测初始化
				//FLAG_NMSC
				if(Constants.FLAG_NMSC == 1){
					// Each detection type is checked on its own flag, and each one loads its own
					// SetInfo rows from the database through dao.
					initDrivingDetectionThread(dao, Constants.DETEC_NMSC_STR);
				}
				//FLAG_SNMP
				if(Constants.FLAG_SNMP == 1){
					initDrivingDetectionThread(dao, Constants.DETEC_SNMP_STR);
				}
				//FLAG_PING
				if(Constants.FLAG_PING == 1){
					initDrivingDetectionThread(dao, Constants.DETEC_PING_STR);
				}
				//FLAG_SWITCH
				if(Constants.FLAG_SWITCH == 1){
					initDrivingDetectionThread(dao, Constants.DETEC_SWITCH_STR);
				}
				//FLAG_SYSTEMDATE
				if(Constants.FLAG_SYSTEMDATE == 1){
					initDrivingDetectionThread(dao, Constants.DETEC_SYSTEMDATE_STR);
				}

				//文件解压开始
				//FLAG_ZIP
				if(Constants.FLAG_ZIP == 1){//启动文件解压线程，线程需要常驻，不需要控制
					// Registered by key, so a retry replaces the earlier one.
					Common.cancelRunnableAtOnce("unZipManager");
					// Submitted as one long-lived task, not scheduled.
					Future<?> unZipFuture = Common.service.submit(new UnZipManagerThread());
					Common.registRunnable("unZipManager", unZipFuture);
				}
				
				//自检线程
				if(Constants.DETECSELFTHREAD_FLAG){
					Common.cancelRunnableAtOnce("DetecSelfThread");
					// Runs on dcPrivScheduled, the same executor used by the GC and DB-check tasks
					// below, not on Common.scheduled.
					ScheduledFuture<?> dsFuture = Common.dcPrivScheduled.scheduleAtFixedRate(new DetecSelfThread(), 
							Constants.DETECSELFTHREAD_INITIALDELAY, Constants.DETECSELFTHREAD_PERIOD , TimeUnit.SECONDS);
					Common.registRunnable("DetecSelfThread", dsFuture);
				}
				
				//定时采集线程
				if(Constants.FLAG_DATA_COLLECT == 1){
					Common.cancelRunnableAtOnce("DetecDataCollectThread");
					// Gated by the same FLAG_DATA_COLLECT as the collectors above, but submitted
					// once to the plain executor.
					Future<?> detecDataCollectFuture = Common.service.submit(new DetecDataCollectThread());
					Common.registRunnable("DetecDataCollectThread", detecDataCollectFuture);
				}
				
				//定时GC及清理旧事件记录
				Common.cancelRunnableAtOnce("ResetServerThread");
				// Model -1 selects ResetServerThread's GC and old-event cleanup branch. The first
				// run is 8 hours after startup, then every 8 hours.
				ScheduledFuture<?> rsFuture = Common.dcPrivScheduled.scheduleAtFixedRate(new ResetServerThread(-1), 
						8L, 8L, TimeUnit.HOURS);
				Common.registRunnable("ResetServerThread", rsFuture);
				
				//启动 数据库连接池 监测，防止连接池断开
				Common.cancelRunnableAtOnce("DbConnectionThreadName");
				// Runs every 3 minutes after a 3-minute wait.
				ScheduledFuture<?> dbcFuture = Common.dcPrivScheduled.scheduleAtFixedRate(new DBTestThread(), 
						3L, 3L, TimeUnit.MINUTES);
				Common.registRunnable("DbConnectionThreadName", dbcFuture);
				
				logger.info("------- DataController Start Success------------");
				
				// Set only after every task above has been scheduled. A failure anywhere earlier
				// leaves it false, so the retry goes through every block again.
				Constants.flag_init = true;//初始化成功 赋值true
			}
		} catch(SQLException e){
			logger.error("Failed to get database connection, execute again in 5 minutes"+e.getMessage());
			// Reschedules this same instance; the catch blocks are the only retry path.
			Common.scheduled.schedule(this, 5, TimeUnit.MINUTES);
			
			// Only the SQLException path records this error entry; other failures are logged and
			// retried without it.
			Common.addErrorInfoForMySelf("DBConnectError", 1L, "");
		} catch (Exception e) {
			logger.error("DataController initialization failure", e);
			Common.scheduled.schedule(this, 5, TimeUnit.MINUTES);
		}finally{
			// The dao is closed on every exit, so the tasks scheduled above must not depend on it.
			if(dao != null){
				dao.close();
				dao = null;
			}
			logger.debug("启动程序dao已关闭");
		}
	}
	
	/**
	 * @description 主动监测初始化
	 * @param dao
	 * @param checkType
	 * @return boolean
	 */
	public boolean initDrivingDetectionThread(CommonDao dao, String checkType){
		// Loads the active-detection SetInfo rows of one check type and passes each to
		// ThreadService.updateThread. Exceptions from the service calls are not caught here and
		// reach run()'s handlers.
		boolean isSuccess = true;
		CommonService commonService = new CommonService(dao);
		ThreadService service = new ThreadService();
		
		List<SetInfo> setList = commonService.getDrivingSetInfo(checkType);
		// A null list is logged as 0 and then skipped by the check below.
		logger.info("检查主动监测类别："+checkType+" 关联监测设置："+(setList==null?0:setList.size())+"个");
		
		if(setList != null && setList.size()>0){
			for(Iterator<SetInfo> setIte = setList.iterator(); setIte.hasNext();){
				SetInfo si = setIte.next();
				// For the SNMP type, rows whose check type name is the switch type are skipped, so
				// those devices still send traps but are never polled.
				if(Constants.DETEC_SNMP_STR.equalsIgnoreCase(checkType) && Constants.DETEC_SWITCH_STR.equalsIgnoreCase(si.getCheckTypeName())){//允许SNMP Trap接收，但不允许主动轮循
					continue;
				}
				
				service.updateThread(si);
			}
		}
		
		// Nothing assigns false to isSuccess, so the method returns true whenever it returns
		// normally.
		return isSuccess;
	}
	

	/**
	 * Creates the working directories, then reloads the shared caches in Common from the database
	 * through dao. It returns false instead of throwing, and ResetServerThread calls it again
	 * later to refresh parameters.
	 */
	public boolean initCommonInfo(CommonDao dao){
		//创建目录
		this.initCheck();
		
		boolean flag = true;
		CommonService service = new CommonService(dao);
		UpgradeService upService = new UpgradeService(dao);
		
		try{
			//获取预警设置
			Constants.flag_email = service.getFlagEmail();
			//1.1原设置库存在校验，检查数据，更新记录Id
			service.updateCheckTableInfo(Common.getInsertTable(), null);
			//1动态名称
			service.updateSetInfoName(Common.getSetInfoNameMape(), null);
			//2动态文件表信息
			service.updateTableColumnsMap(Common.getTableMap(), null);
			//2.1动态报警内容表信息
			service.updateAlarmInfo(Common.getAlarmInfoMap(), null);
			// The later loads run in a fixed order; an exception at any step skips the remaining
			// ones and leaves them with their previous contents.
			service.updateSimpleNodeByUUID(null);
			
			//同步NODE表 电信节点 获得并缓存数据
			service.updateSeqIdByNodeIp(Common.getIpSeqIdMap(), null);
			//加载站点ip对应janet服务器账号
			service.updateUserPwdByNodeIp(Common.getIpUserPwdMap(), null);
			
			//初始化至轮询任务节点信息
			upService.updateLoopMissionInfo(Common.getLoopMissionInfoMap(), null);
			upService.updateLoopMissionRoundInfo(Common.getLoopMissionRoundInfoList(), null);
			
			//初始化SNMP TRAP SetInfo
			List<SetInfo> siList = service.getDrivingSetInfo(Constants.ALARM_SNMP_TRAP_STR);
			// Only the first returned row is used. With an empty or null list, the existing trap
			// SetInfo is left unchanged.
			if(siList != null && siList.size()>0){
				com.obretia.server.common.Common.setSnmpTrapSetInfo(siList.get(0));
			}
			
		} catch(Exception e){
			logger.error("NMSServer参数初始化失败",e);
			// Any failure here is reported through the return value, so run() can retry.
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * @Description: 初始化基本检查
	 * @return void
	 */
	public void initCheck(){
		// Each directory is created together with any missing parents, and only when it does not
		// already exist.
		File file = new File(Constants.MISSION_FILE_UPLOAD_DIR);//原始存放坐标
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(Constants.MISSION_FILE_DOWNLOAD_DIR);//原始存放坐标
		if(!file.exists()){
			file.mkdirs();
		}


		
		file = new File(Constants.ZIP_FILE_DETECT_DATA_DIR);//监测数据ZIP文件夹
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(Constants.ZIP_FILE_TASK_RESULT_DIR);//任务结果数据ZIP文件夹
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(Constants.ZIP_FILE_TASK_RETURN_DIR);//任务下发数据ZIP文件夹
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(Constants.ZIP_RESOVE_DETECT_DATA_DIR);//监测数据ZIP解压后根据异常规则存放文件夹
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(Constants.ZIP_RESOVE_TASK_RESULT_DIR);//监测数据ZIP解压[NONRLT]后存放文件夹
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(Constants.ZIP_RESOVE_TASK_RESULT_DIR);//监测数据ZIP解压[NONRLT]后存放文件夹
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(Constants.ZIP_RESOVE_TASK_RETURN_DIR);//监测数据ZIP解压[NONRLT]后存放文件夹
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(Constants.ERROR_DETEC_FILE_DIR);//错误监测数据文件存放文件夹
		if(!file.exists()){
			file.mkdirs();
		}
	}
}
