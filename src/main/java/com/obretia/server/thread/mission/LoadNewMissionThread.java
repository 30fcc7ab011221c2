/*
 * Loads missions waiting to be dispatched, initialises new or revoked ones, fetches their
 * attachments and passes ready missions to Common.assignMssion. run() builds a CommonDao, an
 * UpgradeService and an EmailService that the check methods share, so those methods work only
 * after run() has set them and before its finally block closes the DAO. Each mission in state 1 or
 * 5 goes through checkAndInitMission, which picks a per-type check that validates the task, seeds
 * result rows, writes the state and sends a mail. Missions of types 1 and 6 then wait on an
 * attachment download whose unfinished Future is kept in a shared map between runs. When a
 * download is missing or unfinished, a new instance is scheduled three minutes later.
 */
package com.obretia.server.thread.mission;

import com.obretia.server.bean.LoopMissionRoundInfo;
import com.obretia.server.bean.MissionResult;
import com.obretia.server.bean.MissionResult2;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.Task1;
import com.obretia.server.bean.Task4;
import com.obretia.server.bean.Task6;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.EmailService;
import com.obretia.server.service.UpgradeService;
import com.obretia.server.thread.socket.NMSWebBPDownload;
import com.socket.utils.FileComment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance is one pass over the mission list, run once on an executor; retries are new
 * instances, not repeated calls to run().
 */
public class LoadNewMissionThread implements Runnable {

    private Logger                 logger       = Logger.getLogger(LoadNewMissionThread.class);
    /**
     * Package-private so code in the same package can set it; createDownload sets it when
     * interrupted, and the mission loop checks it before each mission and before every retry it
     * schedules.
     */
    volatile boolean               stop         = false;
    /**
     * Stays null until run() creates it, and is closed and cleared again in run()'s finally block,
     * so the check methods cannot be used outside a run.
     */
    private CommonDao              dao          = null;
    private UpgradeService         service      = null;
    private EmailService           emailService = null;
    /**
     * Null means the service is asked for new missions without a specific id; the same value is
     * passed to every rescheduled instance.
     */
    private Long                   missionId    = null;

    //日期格式化 
    SimpleDateFormat               format       = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

    /**
     * missionId may be null; only run() reads it, for the thread name, the mission query and the
     * retries.
     */
    public LoadNewMissionThread(Long missionId) {
        this.missionId = missionId;
    }

    @Override
    public void run() {
        // The name carries the mission id when there is one, so log lines from scheduled retries
        // can be told apart.
        if (missionId != null) {
            Thread.currentThread().setName("The New Task Is Loaded With Thread Id:>" + missionId);
        } else {
            Thread.currentThread().setName("The New Task Load Thead");
        }
        try {
            // A random delay from 0 to just under 20000 ms; for example Math.random() of 0.4 gives
            // 8000 ms, so instances started together do not all query at once.
            int waitTime = (int) (Math.random() * 1000 * 20);
            Thread.sleep(waitTime);
            logger.debug("任务加载时间(ms)：" + waitTime);

            // The service and mail service share this one DAO, which the finally block closes.
            dao = new CommonDao();
            service = new UpgradeService(dao);
            emailService = new EmailService(dao);

            List<MissionStateTable> missionList = service.getNewMessionList(missionId);
            logger.debug("Mission_Run 新任务数量:>" + missionList.size());
            // With an empty list, the completion updates at the end of this block are not run
            // either.
            if (missionList != null && missionList.size() > 0) {
                // stop is checked before each mission, so a break or an interrupt ends the loop
                // after the current mission.
                for (int i = 0; i < missionList.size() && !stop; i++) {
                    MissionStateTable mission = missionList.get(i);
                    logger.debug("Mission_Run 任务Id:>" + mission.getMissionId());
                    if (mission.getMissionState() != null) {
                        // A successful init changes the in-memory state from 1 to 2, or from 5 to
                        // 6 for a revoked loop task, so the result lookup below sees 2 or 6.
                        if (mission.getMissionState() == 1 || mission.getMissionState() == 5) {
                            logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() +" 执行任务初始化");
                            boolean initFlag = checkAndInitMission(mission);
                            if (!initFlag) {
                                logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() + "初始化失败 执行结束");
                                continue;
                            }
                        }

                        List<MissionResult> mrList = null;
                        // For loop tasks, state 2 reads rows with status 3 and state 6 reads rows
                        // with status 5, the same codes checkAndInitLoopTask4 seeds them with; any
                        // other state leaves mrList null and the mission is skipped.
                        if (mission.getLoopFlag() != null && mission.getLoopFlag() == 1) {
                            if (mission.getMissionState() == 2) {
                                mrList = service.getMissionResultsForLoopTask(mission.getMissionId(), mission.getMissionType().intValue(), 3);
                            } else if (mission.getMissionState() == 6) {
                                mrList = service.getMissionResultsForLoopTask(mission.getMissionId(), mission.getMissionType().intValue(), 5);
                            }
                        } else {
                            mrList = service.getMissionResultsForTask(mission.getMissionId(), mission.getMissionType().intValue());
                        }
                        // No result rows means nothing is due here, so the mission is neither
                        // downloaded nor assigned.
                        if (mrList == null || mrList.size() == 0) {
                            continue;
                        }
                        logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() + (mrList == null || mrList.size() == 0 ? "当前DC不执行" : "当前DC执行下发"));
                        // 类型1和6的任务需要从中心下载附件
                        List<FileComment> missionFileList = null;
                        if (mission.getMissionType().intValue() == 1 || mission.getMissionType().intValue() == 6) {
                            missionFileList = service.getMissionFileInformations(mission.getMissionId());
                            logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() + "当前DC有附件 数量：" + missionFileList.size());
                            //通过websocket下载附件 中心IP和端口
                            String hostIp = Constants.FILE_DOWNLOAD_FROM_COMMUNICATE_WEB ? Constants.WEB_SOCKET_IP : service.getHostIpBySystemId(mission.getSystemId());
                            Integer port = Constants.WEB_SOCKET_PORT;
                            // A mission of type 1 or 6 with no attachment rows is assigned at
                            // once, without a download.
                            if (missionFileList == null || missionFileList.size() <= 0) {
                                Common.assignMssion(mission);
                            } else {
                                // An entry here is a download an earlier run started that did not
                                // finish within its wait, so it is reused rather than started
                                // again.
                                Future<Object> bpf = Common.getBpDownMissionFilesMap().get(mission.getMissionId());
                                if (bpf == null) {
                                    // A null return means the download threw or the wait was
                                    // interrupted. The retry is
                                    // scheduled with this run's missionId, not the current
                                    // mission's id.
                                    bpf = createDownload(mission.getMissionId(), hostIp, port, missionFileList);
                                    if (bpf == null) {
                                        if (stop) {
                                            break;
                                        }
                                        logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() + " 附件下载失败 3分后再执行");
                                        Common.scheduled.schedule(new LoadNewMissionThread(missionId), 3, TimeUnit.MINUTES);
                                        continue;
                                    }
                                }
                                // An unfinished download skips to the else branch below and the
                                // mission is retried later without blocking this run.
                                if (bpf.isDone()) {
                                    // The future is already done, so the one-second wait returns
                                    // at once; a null result would fail the Integer unboxing and
                                    // end the run in the general catch.
                                    int result = (Integer) bpf.get(1, TimeUnit.SECONDS);
                                    // Result codes -1 and -2 start one fresh download; its own
                                    // result code is not read, and the file check below decides
                                    // whether the mission goes ahead.
                                    if (result == -1 || result == -2) {
                                        bpf = createDownload(mission.getMissionId(), hostIp, port, missionFileList);
                                        // A null future or one that timed out (and was stored in
                                        // the map by createDownload) schedules a retry.
                                        if (bpf == null || !bpf.isDone()) {
                                            if (stop) {
                                                break;
                                            }
                                            Common.scheduled.schedule(new LoadNewMissionThread(missionId), 3, TimeUnit.MINUTES);
                                            continue;
                                        }
                                    }

                                    //做验证文件 是否存在
                                    boolean missionDFFlag = true;
                                    String errorFileName = null;
                                    for (FileComment fileInfo : missionFileList) {
                                        File file = new File(Constants.MISSION_FILE_DOWNLOAD_DIR + fileInfo.getFileName());
                                        logger.debug("DC下载文件的路径：" + Constants.MISSION_FILE_DOWNLOAD_DIR + fileInfo.getFileName());
                                        if (!file.exists()) {
                                            missionDFFlag = false;
                                            errorFileName = fileInfo.getFileName();
                                            break;
                                        }
                                    }

                                    if (!missionDFFlag) {
                                        // Every result row of the mission is written as a failure,
                                        // with result 1 and a description made of the missing
                                        // file's name and a message key, so no node receives the
                                        // mission.
                                        for (MissionResult mr : mrList) {
                                            MissionResult2 result2 = new MissionResult2();
                                            result2.setMissionId(mr.getMissionId());
                                            result2.setMissionType(mission.getMissionType());
                                            result2.setUuid(mr.getUuid());
                                            result2.setLoopFlag(mission.getLoopFlag());
                                            result2.setStartTime(null);
                                            result2.setEndTime(null);
                                            result2.setText(null);
                                            result2.setResult(1L);
                                            result2.setDescription(errorFileName + " " + "i18n_server.MissionConstants.ERROR_RESULT_FILE_DOWNLOAD_FAIL_n81i");
                                            Common.addResultToResultList(result2);
                                        }
                                    }

                                    //附件下载未成功 不执行任务
                                    if (!missionDFFlag) {
                                        //删除文件
                                        for (FileComment fileInfo : missionFileList) {
                                            File file = new File(Constants.MISSION_FILE_DOWNLOAD_DIR + fileInfo.getFileName());
                                            if (file.exists()) {
                                                file.delete();
                                                logger.debug(file.getAbsolutePath() + "已删除！");
                                            } else {
                                                logger.debug(file.getAbsolutePath() + "不存在");
                                            }
                                        }
                                        // Turns a pending interrupt into stop, so the loop ends at
                                        // its next check.
                                        if (Thread.currentThread().isInterrupted()) {
                                            stop = true;
                                        }
                                        continue;
                                    }
                                    // Reached only when every listed file exists in the download
                                    // directory.
                                    Common.assignMssion(mission);
                                } else {
                                    // The unfinished Future stays in the shared map, so the
                                    // scheduled run picks it up instead of downloading again.
                                    logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() + " 附件下载未完成 3分后再执行");
                                    Common.scheduled.schedule(new LoadNewMissionThread(missionId), 3, TimeUnit.MINUTES);
                                }
                            }
                        } else {
                            logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() + "当前DC无附件 ");
                            Common.assignMssion(mission);
                        }
                    }
                }
                // Runs after the loop even when stop broke out of it early.
                service.updateCommonMissionComplete();
                service.updateLoopMissionComplete();
            }

        } catch (InterruptedException e) {
            logger.warn("Thread interrupt operation, execute exit", e);
        } catch (Exception e) {
            logger.error("loadNewMission error ", e);
        } finally {
            // Runs on success and on every caught exception, so the DAO is closed whichever way
            // the run ends.
            if (dao != null) {
                dao.close();
                dao = null;
            }
        }
    }

    /**
     * 检查除任务初始状态 若异常则更新任务状态 并 写入提示信息
     */
    public boolean checkAndInitMission(MissionStateTable mission) {
        if (mission == null) {
            return false;
        }

        boolean taskFlag = true;
        // The type must not be null here, since intValue() is called on it; types other than 1, 4
        // and 6 fail without any state update from a check method.
        switch (mission.getMissionType().intValue()) {
            case 1:
                taskFlag = this.checkAndInitTask1(mission);
                break;
            case 4:
                if (mission.getLoopFlag() != null && mission.getLoopFlag() == 1) {// 1 - true
                    taskFlag = this.checkAndInitLoopTask4(mission);
                } else {
                    taskFlag = this.checkAndInitTask4(mission);
                }
                break;
            case 6:
                taskFlag = this.checkAndInitTask6(mission);
                break;
            default:
                taskFlag = false;
                break;
        }
        String missType = mission.getMissionType() == null ? "" : mission.getMissionType().toString();
        String isLoop = mission.getLoopFlag() == null ? null : mission.getLoopFlag().toString();
        String missId = mission.getMissionId() == null ? "" : mission.getMissionId().toString();
        // Only type 4 with loop flag 1 uses the loop update; every other mission passes its type
        // code and id to the common update.
        if ("4".equals(missType) && "1".equals(isLoop)) {
            service.updateLoopMissionStateDesc(missId);
        } else {
            service.updateCommonMissionStateDesc(Integer.parseInt(missType), missId);
        }
        return taskFlag;
    }

    /**
     * <p>
     * 任务1检查和初始化，检查任务本身，检查附件是否上传，检查节点IP信息任务结果缓存
     */
    public boolean checkAndInitTask1(MissionStateTable mission) {
        boolean taskFlag = true;
        StringBuffer errorInfo = new StringBuffer();
        // 获取任务信息
        Task1 task1 = service.getTask1ById(mission.getMissionId());
        List<FileComment> fileCommentsList = null;
        // Reasons are joined with a full-width semicolon, so a mission missing both parameter and
        // files would report only the first, since the file check is skipped.
        if (task1 == null || StringUtils.isEmpty(task1.getTaskParam())) {
            errorInfo.append("i18n_server.MissionConstants.ERROR_TASK_PARAMS_n81i；");
            taskFlag = false;
        }
        if (taskFlag) {
            // 检查附件是否上传成功
            fileCommentsList = service.getMissionFileInformations(mission.getMissionId());
            if (fileCommentsList == null || fileCommentsList.size() == 0) {
                errorInfo.append("i18n_server.MissionConstants.ERROR_TASK_NO_FILE_n81i；");
                taskFlag = false;
            }
        }
        try {
            if (taskFlag) {
                logger.debug("missionId:> " + mission.getMissionId() + " 初始化信息");
                // The type passed here is the mission's own type, 1; the loop variant passes fixed
                // status codes instead.
                service.initMissionResults2(mission.getMissionId(), task1.getNodeGroupsId(), task1.getNodeIpsId(), mission.getMissionType().intValue());
                //邮件发送
                emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.LoadNewMissionThread.missionLssue_n81i", "i18n_server.LoadNewMissionThread.missionLssueStart_n81i");
                // 更改任务状态为运行中
                mission.setMissionState(new Long(2));
            } else {
                logger.error("missionId:> " + mission.getMissionId() + " init info>" + errorInfo);
                // 更新任务状态为初始化异常
                service.updateMissionState(mission.getMissionId(), 4, format.format(System.currentTimeMillis()) + " " + errorInfo);
                //邮件发送
                emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.LoadNewMissionThread.missionInitFail_n81i", errorInfo.toString());
            }
        } catch (Exception e) {
            logger.error("Initialization failed", e);
            taskFlag = false;
        } catch (Throwable e) {
        }
        return taskFlag;
    }

    /**
     * <p>
     * 任务4检查和初始化，检查任务本身，检查节点IP信息任务结果缓存
     */
    public boolean checkAndInitTask4(MissionStateTable mission) {
        boolean taskFlag = true;
        StringBuffer errorInfo = new StringBuffer();
        // 获取任务信息
        Task4 task4 = service.getTask4ById(mission.getMissionId());
        if (task4 == null || StringUtils.isEmpty(task4.getCommandName()) || task4.getCommandType() == 0) {
            errorInfo.append("i18n_server.LoadNewMissionThread.errorInfo1_n81i");
            taskFlag = false;
        }

        try {
            if (taskFlag) {
                logger.debug("missionId:> " + mission.getMissionId() + " 初始化信息");
                service.initMissionResults2(mission.getMissionId(), task4.getNodeGroupsId(), task4.getNodeIpsId(), mission.getMissionType().intValue());
                //邮件发送
                emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.LoadNewMissionThread.missionLssue_n81i", "i18n_server.LoadNewMissionThread.missionLssueStart_n81i");
                // 更改任务状态为运行中
                mission.setMissionState(new Long(2));
            } else {
                logger.error("missionId:> " + mission.getMissionId() + " init info>" + errorInfo);
                // 更新任务状态为初始化异常
                service.updateMissionState(mission.getMissionId(), 4, format.format(System.currentTimeMillis()) + " " + errorInfo);
                //邮件发送
                emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.LoadNewMissionThread.missionExecFail_n81i", errorInfo.toString());
            }
        } catch (Exception e) {
            logger.error("Initialization failed", e);
            taskFlag = false;
        } catch (Throwable e) {
        }
        return taskFlag;
    }

    /**
     * <p>
     * 周期任务4检查和初始化，检查任务本身，检查节点IP信息任务结果缓存
     */
    public boolean checkAndInitLoopTask4(MissionStateTable mission) {
        boolean taskFlag = true;
        StringBuffer errorInfo = new StringBuffer();
        // 获取任务信息
        Task4 task4 = service.getTask4ById(mission.getMissionId());
        if (task4 == null || StringUtils.isEmpty(task4.getCommandName()) || task4.getCommandType() == 0) {
            errorInfo.append("i18n_server.LoadNewMissionThread.errorInfo1_n81i");
            taskFlag = false;
        }

        // A missing end time fails the same way as one already in the past.
        if (mission.getEndTime() == null || (mission.getEndTime() != null && mission.getEndTime().getTime() < System.currentTimeMillis())) {
            errorInfo.append("i18n_server.LoadNewMissionThread.errorInfo2_n81i");
            taskFlag = false;
        }
        // A local formatter shadows the field for the rest of this method.
        SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

        try {
            logger.debug(mission.getMissionId() + " 周期任务状态" + "  " + mission.getMissionState());
            // Node groups and IPs are copied onto the mission before the round generation that
            // reads it, as null when the task was not found.
            mission.setNodeGroupsId(task4 == null ? null : task4.getNodeGroupsId());
            mission.setNodeIpsId(task4 == null ? null : task4.getNodeIpsId());
            //根据周期生成轮次
            service.checkAndInitMissionCycle(mission);
            //判断本轮是否完成            
            LoopMissionRoundInfo roundInfo = null;
            List<LoopMissionRoundInfo> roundInfoList = Common.getLoopMissionRoundInfoList().get(mission.getMissionId());
            if (roundInfoList != null && roundInfoList.size() > 0) {
                Iterator<LoopMissionRoundInfo> roundIte = roundInfoList.iterator();
                //获取当前执行轮次信息
                while (roundIte.hasNext()) {
                    roundInfo = roundIte.next();
                    if (roundInfo.getEndTime().getTime() > System.currentTimeMillis()) {
                        break;
                    }
                }
            }

            // Null only when the mission has no round list or an empty one.
            if (roundInfo == null) {
                errorInfo.append("i18n_server.LoadNewMissionThread.errorInfo3_n81i");
                taskFlag = false;
            }

            if (taskFlag && mission.getMissionState() != null && mission.getMissionState() == 1) {//周期执行业务
                logger.info("该周期任务 按正常业务执行");
                //初始化本轮MissionResult    
                if (roundInfo != null && (roundInfo.getMissionState() == null || roundInfo.getMissionState() == 0 || roundInfo.getMissionState() == 1)) {
                    logger.info("周期任务 轮次信息初始化");
                    // Status 3 matches what run() asks for when the loop mission's state is 2.
                    service.initLoopMissionResults2(roundInfo.getCurMissionId(), task4.getNodeGroupsId(), task4.getNodeIpsId(), 3);
                    roundInfo.setMissionState(2L);//轮次状态设为运行中
                }
                //邮件发送
                service.updateMissionState(mission.getMissionId(), 2, format.format(System.currentTimeMillis()) + " " + "i18n_server.LoadNewMissionThread.missionStart_n81i");
                mission.setMissionState(new Long(2));
                emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.LoadNewMissionThread.missionLssue_n81i", "i18n_server.LoadNewMissionThread.missionStart_n81i");
            } else if (taskFlag && mission.getMissionState() != null && mission.getMissionState() == 5) {//按撤销业务执行  
                logger.debug("该周期任务 按撤销业务执行");
                // The round's state before revocation decides below whether rows must be created
                // or existing ones changed.
                int oldRoundState = roundInfo.getMissionState() == null ? 0 : roundInfo.getMissionState().intValue();
                service.updateLoopMissionState(roundInfo.getCurMissionId(), 5);
                service.deleteLoopMissionPreset(mission.getMissionId(), roundInfo.getCurMissionId());
                service.updateLoopMissionRoundInfo(Common.getLoopMissionRoundInfoList(), mission.getMissionId());
                //初始化本轮MissionResult    
                if (oldRoundState == 0) {
                    // A round never started gets fresh rows with status 5, the code run() reads
                    // for a mission in state 6.
                    service.initLoopMissionResults2(roundInfo.getCurMissionId(), task4.getNodeGroupsId(), task4.getNodeIpsId(), 5);
                } else if (oldRoundState > 0) {
                    //已经初始化 则撤销
                    service.updateMissionResultsResult(roundInfo.getCurMissionId(), 4, 5);
                    service.updateLoopMissionState(roundInfo.getCurMissionId(), 6);
                }
                roundInfo.setMissionState(6L);
                //邮件发送
                service.updateMissionState(mission.getMissionId(), 6, format.format(System.currentTimeMillis()) + " " + "Task revocation start execute");
                mission.setMissionState(new Long(6));
                emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.LoadNewMissionThread.missionRevoke_n81i", "i18n_server.LoadNewMissionThread.missionRevokeStart_n81i");

            }
            // Also covers a failed task lookup or end-time check, after the round generation above
            // has run.
            if (!taskFlag) {
                // 更新任务状态为初始化异常
                service.updateMissionState(mission.getMissionId(), 4, format.format(System.currentTimeMillis()) + " " + "Task execution failure");
                //邮件发送
                emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.LoadNewMissionThread.missionExecFail_n81i", errorInfo.toString());
            }
        } catch (Exception e) {
            logger.error("Initialization failed", e);
            taskFlag = false;
        } catch (Throwable e) {
        }
        return taskFlag;
    }

    /**
     * <p>
     * 任务6检查和初始化，检查任务本身，检查附件是否上传，检查节点IP信息任务结果缓存
     */
    public boolean checkAndInitTask6(MissionStateTable mission) {
        boolean taskFlag = true;
        StringBuffer errorInfo = new StringBuffer();
        // 获取任务信息
        Task6 task6 = service.getTask6ById(mission.getMissionId());
        List<FileComment> fileCommentsList = null;
        if (task6 == null || StringUtils.isEmpty(task6.getCommandName()) || task6.getCommandType() == 0) {
            errorInfo.append("i18n_server.LoadNewMissionThread.errorInfo4_n81i");
            taskFlag = false;
        }
        if (taskFlag) {
            // 检查附件是否上传成功
            fileCommentsList = service.getMissionFileInformations(mission.getMissionId());
            // A task with a version, or one with an old task id, passes with no attachment rows at
            // all.
            if (task6.getVersion() == null) {
                //非回退
                if (task6.getOldTaskId() == null) {
                    //新任务
                    if (fileCommentsList == null || fileCommentsList.size() == 0) {
                        errorInfo.append("i18n_server.MissionConstants.ERROR_TASK_NO_FILE_n81i；");
                        taskFlag = false;
                    }
                }
            }
        }
        try {
            if (taskFlag) {
                logger.debug("missionId:> " + mission.getMissionId() + " 初始化信息");
                service.initMissionResults2(mission.getMissionId(), task6.getNodeGroupsId(), task6.getNodeIpsId(), mission.getMissionType().intValue());
                //邮件发送
                emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.LoadNewMissionThread.missionLssue_n81i", "i18n_server.LoadNewMissionThread.missionLssueStart_n81i");
                // 更改任务状态为运行中
                mission.setMissionState(new Long(2));
            } else {
                logger.error("missionId:> " + mission.getMissionId() + " init info>" + errorInfo);
                // 更新任务状态为初始化异常
                service.updateMissionState(mission.getMissionId(), 4, format.format(System.currentTimeMillis()) + " " + errorInfo);
                //邮件发送
                emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.LoadNewMissionThread.missionExecFail_n81i", errorInfo.toString());
            }
        } catch (Exception e) {
            logger.error("Initialization failed", e);
            taskFlag = false;
        } catch (Throwable e) {
        }
        return taskFlag;
    }

    /**
     * Submits a download of the listed files into the mission download directory and waits up to
     * the configured delay. A finished download is returned without being stored. A timeout stores
     * the running Future under missionId and returns it, so the caller sees it unfinished. An
     * interrupt restores the thread's interrupt flag, sets stop and returns null; any other
     * failure, including the download throwing, is logged and returns null.
     */
    private Future<Object> createDownload(Long missionId, String ip, Integer port,
            List<FileComment> missionFileList) {
        Future<Object> bpf = null;

        try {
            // 创建附件下载任务
            bpf = Common.service.submit(new NMSWebBPDownload(ip, port, missionFileList, Constants.MISSION_FILE_DOWNLOAD_DIR, "1"));
            // This blocks the calling thread up to MISSION_FILE_DOWNLOAD_DELAY seconds. A timeout
            // registers the running download and returns it.
            bpf.get(Constants.MISSION_FILE_DOWNLOAD_DELAY, TimeUnit.SECONDS);
            if (!bpf.isDone()) {
                Common.getBpDownMissionFilesMap().put(missionId, bpf);
            }
            return bpf;
        } catch (TimeoutException e) {
            Common.getBpDownMissionFilesMap().put(missionId, bpf);
            return bpf;
        } catch (InterruptedException e) {
            // Restoring the flag keeps the interrupt visible to later checks, such as the one
            // after the file cleanup in run().
            Thread.currentThread().interrupt();
            stop = true;
            return null;
        } catch (Exception e) {
            logger.error("Failure to create a download thread ", e);
            return null;
        }
    }

    /**
     * Submits one run for a fixed mission id to the shared executor.
     */
    public static void main(String[] args) {
        Common.service.submit(new LoadNewMissionThread(4125L));
    }
}
