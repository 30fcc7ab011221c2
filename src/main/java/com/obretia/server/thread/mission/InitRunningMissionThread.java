/*
 * Finds the missions to start for the given ids and decides, for each one, whether this node runs
 * it. Missions that this node runs reach Common.assignMssion either directly or after their
 * attachment files are downloaded and found on disk. run() builds a new DAO and services each time
 * it runs, then walks the mission list. Downloads start through createDownload, and an unfinished
 * one is kept in the shared map keyed by mission id, so that a later pass can pick it up. An
 * unfinished or failed download puts a LoadNewMissionThread on the shared scheduler three minutes
 * later. If a file is missing, failure results are recorded and the downloaded files are deleted.
 */
package com.obretia.server.thread.mission;

import com.obretia.server.bean.MissionResult;
import com.obretia.server.bean.MissionResult2;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.EmailService;
import com.obretia.server.service.UpgradeService;
import com.obretia.server.thread.socket.NMSWebBPDownload;
import com.socket.utils.FileComment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * 获取当前需要执行的任务线程
 */
public class InitRunningMissionThread implements Runnable {

    private Logger logger = Logger.getLogger(InitRunningMissionThread.class);

    /**
     * Checked before each mission and after a failed download start. createDownload sets it when
     * interrupted. It is volatile so that a write from another thread is seen by the loop.
     */
    volatile boolean stop = false;

    private CommonDao dao = null;
    
    private UpgradeService service = null;
    
    private EmailService emailService = null;
    
    /**
     * Passed unchanged to getStartMessionList; main passes null.
     */
    private String missIds = null;

    public InitRunningMissionThread(String missIdsTmp) {
        this.missIds = missIdsTmp;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Task Loading Thread");
        try {
            // A new DAO is made for each run and closed in finally, so the services built on it
            // must not be used after run returns.
            dao = new CommonDao();
            service = new UpgradeService(dao);
            emailService = new EmailService(dao);
            List<MissionStateTable> missionList = service.getStartMessionList(missIds);
            // A null or empty list does nothing except close the DAO in finally.
            if(missionList != null && missionList.size() > 0) {
                for(int i = 0; i < missionList.size(); i++) {
                    if(stop) {
                        break;
                    }
                    MissionStateTable mission = missionList.get(i);
                    logger.debug("Mission_Run 开始执行任务：Id:>" + mission.getMissionId() + " " + mission.getMissionState());
                    // Missions without a state are skipped, because the longValue() comparisons
                    // below would throw on null.
                    if(mission.getMissionState() == null) {
                        continue ;
                    }
                    
                    List<MissionResult> mrList = null; //对应的DC任务结果列表
                    
                    // Loop missions are those with flag 1. A missing end time counts as expired.
                    // An expired mission in state 2 is set to state 3 with a timestamped message
                    // and a failure email is sent. Expired missions in other states are only
                    // skipped.
                    if(mission.getLoopFlag() != null && mission.getLoopFlag().longValue() == 1L) {
                        if(mission.getEndTime() == null  || mission.getEndTime().getTime() < System.currentTimeMillis()) {
                            if(mission.getMissionState().longValue() == 2L) {
                                SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
                                service.updateMissionState(mission.getMissionId(), 3, 
                                        format.format(System.currentTimeMillis()) + " i18n_server.InitRunningMissionThread.outEndTime_n81i");
                                emailService.sendEmailForMission(mission.getMissionId(), "i18n_server.InitRunningMissionThread.missionFail_n81i", " i18n_server.InitRunningMissionThread.outEndTime_n81i");
                                logger.warn("The task has exceeded the end time and the task execution has ended");
                            }
                            continue ;
                        } else {
                            // State 2 asks for results with argument 3 and state 6 with argument
                            // 5. Any other state leaves mrList null, and the mission is skipped
                            // below.
                            if(mission.getMissionState().longValue() == 2L) {
                                mrList = service.getMissionResultsForLoopTask(mission.getMissionId(), mission.getMissionType().intValue(), 3);
                            } else if(mission.getMissionState().longValue() == 6L) {
                                mrList = service.getMissionResultsForLoopTask(mission.getMissionId(), mission.getMissionType().intValue(), 5);
                            }
                        }
                    } else {
                        // Non-loop missions load their results without a state argument.
                        mrList = service.getMissionResultsForTask(mission.getMissionId(), mission.getMissionType().intValue());
                    } 
                    
                    // No result rows means this node does not run the mission.
                    if (mrList == null || mrList.size() == 0) {
                        // 当前DC不执行该任务
                        continue;
                    }
                    
                    logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() 
                            + ((mrList == null || mrList.size() == 0) ? "当前DC不执行" : "当前DC执行下发"));
                    
                    List<FileComment> missionFileList = null;
                    // Only types 1 and 6 have attachments. Every other type, for example type 2,
                    // is assigned at once without any download.
                    if (mission.getMissionType().intValue() == 1 || mission.getMissionType().intValue() == 6) {
                        missionFileList = service.getMissionFileInformations(mission.getMissionId());
                        logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() + "当前DC有附件 数量："+missionFileList.size());
                    } else {
                        //没有附件，下发任务
                        logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() + "当前DC无附件 ");
                        Common.assignMssion(mission);
                        continue ;
                    }
                    
                    //获取hostIp
                    String hostIp = service.getHostIpBySystemId(mission.getSystemId());
                    // The port is the same constant for every mission; only the host ip depends on
                    // the mission's system id.
                    Integer port = Constants.WEB_SOCKET_PORT;
                    
                    // An attachment type with no files listed needs no download and is assigned
                    // directly.
                    if (missionFileList == null || missionFileList.size() <= 0) {
                        Common.assignMssion(mission);
                        continue ;
                    }
                    
                    // A download still tracked from an earlier pass is reused instead of being
                    // started again.
                    Future<Object> bpf = Common.getBpDownMissionFilesMap().get(mission.getMissionId());
                    if (bpf == null) {
                        bpf = createDownload(mission.getMissionId(), hostIp, port, missionFileList);
                        // A null result means either an interrupt (stop is true, so the loop ends)
                        // or a failed start (the mission is retried in three minutes).
                        if (bpf == null) {
                            if (stop) {
                                break;
                            }
                            logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() 
                                    + " 附件下载失败 3分后再执行");
                            Common.scheduled.schedule(new LoadNewMissionThread(mission.getMissionId()), 
                                    3L, TimeUnit.MINUTES);
                            continue ;
                        }
                    }
                    
                    // A finished download is read with a one-second timeout. A result of -1 or -2
                    // starts one new download. If that one is not finished within the download
                    // delay, the mission is retried later. Any other result goes on to the file
                    // check. If get throws ExecutionException, the outer catch ends the whole run,
                    // including the missions that follow.
                    if(bpf.isDone()) {
                        int result = (Integer)bpf.get(1, TimeUnit.SECONDS);
                        if(result == -1 || result == -2) {
                            bpf = createDownload(mission.getMissionId(), hostIp, port, missionFileList);
                            if(bpf == null || !bpf.isDone()) {
                                Common.scheduled.schedule(new LoadNewMissionThread(mission.getMissionId()), 
                                        3L, TimeUnit.MINUTES);
                                
                                continue ;
                            }
                        }
                    } else {
                        //未下载完成3分后再执行
                        logger.debug("Mission_Run 任务：Id:>" + mission.getMissionId() 
                                + " 附件下载未完成 3分后再执行");
                        // The future stays in the shared map, so the retry finds the same download
                        // rather than starting a new one.
                        Common.scheduled.schedule(new LoadNewMissionThread(mission.getMissionId()), 
                                3L, TimeUnit.MINUTES);
                        continue ;
                    }
                    
                    // 检查附件是否存在
                    boolean missionDFFlag = true;
                    String errorFileName = null;
                    for (FileComment fileInfo : missionFileList) {
                        File file = new File(Constants.MISSION_FILE_DOWNLOAD_DIR
                                + fileInfo.getFileName());
                        // The scan stops at the first missing file, and only that name is
                        // reported.
                        if (!file.exists()) {
                            missionDFFlag = false;
                            errorFileName = fileInfo.getFileName();
                            break;
                        }
                    }
                    if (!missionDFFlag) {
                        // 生成失败结果
                        for (MissionResult mr : mrList) {
                            // One failure result (result 1) is recorded per result row, naming the
                            // missing file. The times and text are left null.
                            MissionResult2 result2 = new MissionResult2();
                            result2.setMissionId(mr.getMissionId());
                            result2.setMissionType(mission.getMissionType());
                            result2.setUuid(mr.getUuid());
                            result2.setLoopFlag(mission.getLoopFlag());
                            result2.setStartTime(null);
                            result2.setEndTime(null);
                            result2.setText(null);
                            result2.setResult(1L);
                            result2.setDescription(errorFileName + " "
                                    + "i18n_server.MissionConstants.ERROR_RESULT_FILE_DOWNLOAD_FAIL_n81i");
                            Common.addResultToResultList(result2);
                        }
                    }
                    // On failure, every file that exists is deleted, so the next download starts
                    // from nothing. The mission is not assigned.
                    if (!missionDFFlag) {
                        for (FileComment fileInfo : missionFileList) {
                            File file = new File(Constants.MISSION_FILE_DOWNLOAD_DIR
                                    + fileInfo.getFileName());
                            if (file.exists()) {
                                file.delete();
                                logger.debug(file.getAbsolutePath() + "已删除！");
                            } else {
                                logger.debug(file.getAbsolutePath() + "不存在");
                            }
                        }
                        continue;
                    }
                    
                    // Reached only when the download ended with a result other than -1 or -2 and
                    // every listed file exists.
                    Common.assignMssion(mission);
                }
            }
        } catch (InterruptedException e) {
            logger.warn("Thread interrupt operation, execute exit", e);
            return;
        } catch (Exception e) {
            logger.error("loadNewMission error ", e);
            return;
        } finally {
            // Resetting the field after closing keeps a closed DAO from being reused.
            if (dao != null) {
                dao.close();
                dao = null;
            }
        }   
    }
    
    /**
     * Blocks up to MISSION_FILE_DOWNLOAD_DELAY seconds; a timeout stores the running download in the
     * map and returns it unfinished, a failed download ends in the catch and returns null; callers
     * treat both as "retry in 3 minutes". An interrupt sets stop and returns null.
     */
    private Future<Object> createDownload(Long missionId, String ip, Integer port, List<FileComment> missionFileList) {
        Future<Object> bpf = null;
        try {
            //开始下载任务对应的附件
            bpf = Common.service.submit(new NMSWebBPDownload(ip, port, missionFileList, 
                    Constants.MISSION_FILE_DOWNLOAD_DIR, "1"));
            // Normal return only happens when the download finished within the delay. A timeout
            // goes to the catch below instead.
            bpf.get(Constants.MISSION_FILE_DOWNLOAD_DELAY.intValue(), TimeUnit.SECONDS);
            if(!bpf.isDone()) {
                Common.getBpDownMissionFilesMap().put(missionId, bpf);
            }
            return bpf;
        } catch (TimeoutException e) {
            // The running download is stored so that a later pass finds it through the map and
            // checks isDone instead of starting it again.
            Common.getBpDownMissionFilesMap().put(missionId, bpf);
            return bpf;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that the executor running this task still sees it.
            // stop makes run leave its loop.
            Thread.currentThread().interrupt();
            stop = true;
            return null;
        } catch (Exception e) {
            // A failed download ends here. The caller turns null into a three-minute retry unless
            // stop is set.
            logger.error("Failure to create a download thread ", e);
            return null;
        }
    }
    
    public static void main(String[] args) {
        // Runs one load on the shared executor with null mission ids.
        Common.service.submit(new InitRunningMissionThread(null));
    }
}
