package com.obretia.server.thread.detectDataHandler;

import com.fang.U;
import com.fang.lang.Db;
import com.fang.lang.StopWatch;
import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.EmailInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.thread.detecData.NewDetecDataResoveThread;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * @Description: 监测数据基本信息入库。Takes what is queued under INFO (the Object[34] records of
 * DataResolveThread) and writes them as mode 1 (NewDetecDataResoveThread) does: detection_info,
 * detection_info_warning, email_table, detection_info_new and the NMSC status change time. One
 * pass per run.
 */
public class DetectInfoInsertThread implements Runnable {

    private static final Logger logger = Logger.getLogger(DetectInfoInsertThread.class);

    /**
     * Mode 1's state comparison (judgeState, stateChange) and valid update, used as they are.
     */
    private NewDetecDataResoveThread resove = new NewDetecDataResoveThread("DetectInfoInsertThread", null);

    private CommonDao dao = null;
    private CommonService service = null;
    private PreparedStatement newInsertStmt = null;
    private PreparedStatement newUpdateStmt = null;
    private PreparedStatement warnUpdateStmt = null;
    private List<Object[]> insertNew = new ArrayList<Object[]>();
    private List<Object[]> updateNew = new ArrayList<Object[]>();
    private Map<String, List<String>> setInfoEmail = null;
    private Map<String, List<String>> seqIdEmail = null;

    @Override
    public void run() {
        Thread.currentThread().setName("DetectInfoInsertThread");
        LinkedBlockingDeque<Object[]> queue = Common.DETECT_QUEUE.get(DetectInfo.INFO_KEY);
        if (queue == null || queue.isEmpty()) {
            logger.info("没有监测基本数据");
            return;
        }
        StopWatch sw = U.StopWatch.newStopWacth();
        sw.start();
        List<Object[]> data = new LinkedList<Object[]>();
        try {
            dao = new CommonDao();
            service = new CommonService(dao);
            newInsertStmt = dao.getConn().prepareStatement(DetectInfo.getSaveToNewSql());
            newUpdateStmt = dao.getConn().prepareStatement(DetectInfo.getUpdateToNewSql());
            warnUpdateStmt = dao.getConn().prepareStatement(DetectInfo.getChangeWarningInfoSql());

            // Rows are taken only once a connection is held; with the DB down they stay queued.
            queue.drainTo(data);
            logger.info("开始运行->" + data.size());
            saveData(data);
            resove.updateDetectDataValid(dao);
            sw.end();
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            Db.closeQuiet(newInsertStmt);
            Db.closeQuiet(newUpdateStmt);
            Db.closeQuiet(warnUpdateStmt);
            if (dao != null) {
                dao.closeCommonBatchStatement();
                dao.close();
            }
            dao = null;
            service = null;
            insertNew.clear();
            updateNew.clear();
            setInfoEmail = null;
            seqIdEmail = null;
        }
        logger.info("监测数据基本信息入库，共 " + data.size() + " 条，耗时： " + U.StopWatch.toString(sw.total()));
    }

    /**
     * Groups the records by set id and seq id, compares each group with its detection_info_new
     * row, and commits every BATCH_RESOVE_COUNT records.
     */
    private void saveData(List<Object[]> data) throws SQLException {
        Map<String, Map<String, List<Object[]>>> sets = new LinkedHashMap<String, Map<String, List<Object[]>>>();
        for (Object[] info : data) {
            // the same defaults as NewDetecDataResoveThread.detecAddToList
            if (info[10] == null) info[10] = -1;
            if (info[12] == null) info[12] = 99;
            if (info[17] == null) info[17] = false;
            if (info[18] == null) info[18] = 0;
            if (info[20] == null) info[20] = false;
            if (info[21] == null) info[21] = false;
            if (info[22] == null) info[22] = -1L;
            Map<String, List<Object[]>> seqs = sets.get((String) info[1]);
            if (seqs == null) {
                seqs = new LinkedHashMap<String, List<Object[]>>();
                sets.put((String) info[1], seqs);
            }
            List<Object[]> infos = seqs.get((String) info[0]);
            if (infos == null) {
                infos = new ArrayList<Object[]>();
                seqs.put((String) info[0], infos);
            }
            infos.add(info);
        }

        int count = 0;
        for (Map.Entry<String, Map<String, List<Object[]>>> set : sets.entrySet()) {
            // getDetectionInfoNewListBySet leaves in seqList the seq ids of the rows it returns
            List<String> seqList = new ArrayList<String>(set.getValue().keySet());
            List<Object[]> olds = service.getDetectionInfoNewListBySet(set.getKey(), seqList);
            for (Map.Entry<String, List<Object[]>> seq : set.getValue().entrySet()) {
                Object[] old = olds == null ? null : service.getIndexObj(seqList, seq.getKey(), olds);
                List<Object[]> infos = seq.getValue();
                judge(infos, old);
                long statusChangeTime = -1;
                for (Object[] info : infos) {
                    addInfo(info);
                    if (Constants.DETEC_NMSC_STR.equalsIgnoreCase((String) info[2]) && (Long) info[22] > statusChangeTime) {
                        statusChangeTime = (Long) info[22];
                    }
                    if (++count % Constants.BATCH_RESOVE_COUNT == 0) {
                        commit();
                    }
                }
                if (statusChangeTime > 0) {
                    service.addStateChangeStmt(statusChangeTime, seq.getKey());
                }
            }
        }
        commit();
    }

    /**
     * Sets the change fields (18-23) of the records, and queues the newest one for
     * detection_info_new: insert when the node has no row for the set, otherwise update when newer.
     */
    private void judge(List<Object[]> infos, Object[] old) throws SQLException {
        Collections.sort(infos, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                return ((Long) o1[6]).compareTo((Long) o2[6]);
            }
        });
        Object[] last = infos.get(infos.size() - 1);
        if (old == null) {
            // 首次入库，变更时间取检测时间
            for (Object[] info : infos) {
                if ((Long) info[22] == -1L) {
                    info[22] = info[6];
                }
            }
            insertNew.add(last);
            return;
        }
        if (infos.size() > 1) {
            resove.judgeState(infos, old);
        } else if ((Long) old[6] < (Long) last[6]) {
            resove.stateChange(last, old);
        }
        if ((Long) last[6] > (Long) old[6]) {
            updateNew.add(last);
        }
        // 恢复正常：告警置为无效
        if ((Integer) last[10] == 1) {
            service.addRecordToStatement(warnUpdateStmt, new Object[] { last[0], last[1] });
        }
    }

    /**
     * Adds one record to the detection_info batch, and to the warning and email batches, as mode 1
     * does.
     */
    private void addInfo(Object[] info) throws SQLException {
        String id = DetectInfo.computeId(info[6].toString(), (String) info[0], (String) info[1]);
        service.addInfoStmt(Long.parseLong(id), info);
        if ((Integer) info[10] != 1 || (Boolean) info[21]) {
            service.addWarningStmt(id, info);
        }
        if (Constants.flag_email == 1 && (Boolean) info[20] && info[23] != null) {
            // 查询所有的邮件地址，每次运行只查询一次
            if (setInfoEmail == null) {
                setInfoEmail = service.getDetecSetEmailListOf123();
                seqIdEmail = service.getDetecEmailListOf4();
            }
            List<String> emailAddress = setInfoEmail.get(info[1]);
            if (emailAddress == null) {
                emailAddress = seqIdEmail.get(info[0]);
            }
            if (emailAddress != null) {
                for (String address : emailAddress) {
                    if (StringUtils.isNotEmpty(address)) {
                        service.addEmailStmt((EmailInfo) info[23], address);
                    }
                }
            }
        }
    }

    /**
     * Executes and commits what is batched. A failed batch is rolled back and its rows are lost.
     */
    private void commit() {
        try {
            // the CommonService queries switch auto-commit back on
            dao.setAutoCommit(false);
            dao.executeBatchAllStmt(true);
            service.saveToNew(insertNew, 0, newInsertStmt);
            service.saveToNew(updateNew, 1, newUpdateStmt);
            warnUpdateStmt.executeBatch();
            dao.commit();
        } catch (Exception e) {
            logger.error("批量保存监测基本信息失败", e);
            try {
                dao.rollback();
                warnUpdateStmt.clearBatch();
            } catch (SQLException e1) {
            }
            // drop what the failed batch left pending
            dao.closeCommonBatchStatement();
            insertNew.clear();
            updateNew.clear();
        }
    }
}
