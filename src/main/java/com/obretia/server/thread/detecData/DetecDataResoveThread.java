/*
 * Parses a queue of raw CSV monitoring records, works out status changes against the latest stored
 * records, and writes the results to the database in batches, all inside one run of call. call
 * drains the byte arrays into a nested list grouped by check type, monitoring setting id and
 * seqId, which detecAddToList builds. stateChange and judgeState then mark changed records with
 * alarm text, an urgency level and an EmailInfo. Each group is inserted with manual commits, and
 * any batch that is rolled back is written back to disk as CSV through objectToString,
 * handleException and getFilePath. Last, updateDetectDataValid marks stored latest records as
 * invalid when their seqId no longer belongs to their setting; the id block, the recovery counter
 * and the last file timestamp are instance fields that persist across calls.
 */
package com.obretia.server.thread.detecData;

import com.obretia.server.bean.EmailInfo;
import com.obretia.server.bean.TableColumnsModel;
import com.obretia.server.bean.TableModel;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.util.CSVUtils;
import com.obretia.server.util.FileUtils;
import com.obretia.server.util.StringUtil;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 1、将byte[]解析，
 * 2、批量保存
 * 3、异常文件保存
 */
public class DetecDataResoveThread implements Callable<Object> {

    Logger logger = Logger.getLogger(DetecDataResoveThread.class); // 记录异常
    /**
     * Only names that match this pattern are spliced into the detail insert by createDetailSql: a
     * letter or underscore first, then letters, digits, underscore, $ or #. Any other key of a
     * detail map is logged and dropped.
     */
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*"); // 列名格式
    /**
     * Checked before each record in the parse loop. It is set on thread interrupt, on
     * InterruptedException and on a ConcurrentModificationException from the shared list. It ends
     * parsing early, but the later steps still run on what was parsed. volatile makes a write from
     * another thread visible to the loop.
     */
    volatile boolean stop = false; // 中断标识
    private String name;
    /**
     * Shared input queue of raw CSV records. It is held by reference, and call removes each item
     * as it handles it and clears the list at the end, so items are consumed even when parsing
     * stops early.
     */
    private LinkedList<byte[]> dsbList;

    /**
     * Used by stateChange to format a record's check time for the email. It is an instance field,
     * so each worker has its own formatter.
     */
    private SimpleDateFormat format2 = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);


    /**
     * Id block state for getSequenceId. infoId is the first id of the block reserved through the
     * service, currentId is the last id handed out and interval is the block size. -1 means no
     * block has been fetched yet.
     */
    private long infoId = -1;
    private long currentId = -1;
    private long interval = -1;

    /**
     * Counts stale records that received a stored recovery record at index 26 during step two. It
     * is only logged and never reset, so a reused instance keeps adding to it.
     */
    private int warnResumeNum = 0;

    /**
     * name becomes the thread name while call runs. dsbList is stored as given, not copied, and
     * call empties it.
     */
    public DetecDataResoveThread(String name, LinkedList<byte[]> dsbList) {
        this.name = name;
        this.dsbList = dsbList;
    }

    /**
     * Runs steps zero to four: load port names, parse, check state changes, batch insert, and
     * update validity. Every path returns null. Exceptions from the steps are logged, not thrown,
     * and the dao is always closed in finally.
     */
    @Override
    public Object call() {
        // Renames the executing thread for the duration of the pass so it can be told apart from
        // other workers.
        Thread.currentThread().setName(name);
        logger.info("配置文件设置批量入库监测数据条数：" + Constants.DETECTION_INFO_DATA_MAX_ROWS);

        long sTime;
        CommonDao dao = null;
        try {
            // The dao is created before the empty-queue check, so even that early return passes
            // through finally, which closes it.
            dao = new CommonDao();
            CommonService service = new CommonService(dao);

            if (dsbList == null || dsbList.size() == 0) {
                logger.debug("缓存监测数据 为空，无需解析");
                return null;
            }
            long eNewTime = System.currentTimeMillis();
            // Port names are loaded once per pass and handed to every old-format and new-format
            // parse below.
            Map<String, List<String>> allPortName = service.getAllPortName();
            long portTime = System.currentTimeMillis() - eNewTime;
            // Splits elapsed milliseconds into minutes, seconds and milliseconds. For 125430 ms
            // this gives 2, 5 and 430. The same split is repeated after each later step.
            int portTimeM = (int) portTime / 1000 / 60;
            int portTimeS = (int) ((portTime / 1000) % 60);
            int portTimeMS = (int) portTime % 1000;
            logger.info("第零步：获取端口表的所有数据，总耗时：" + portTimeM + "分 " + portTimeS + "秒 " + portTimeMS + "毫秒");

            sTime = System.currentTimeMillis();
            logger.debug("缓存监测数据 " + dsbList.size() + "条，解析开始");

            // 新的数据
            List<List<Object>> dataList = new LinkedList<List<Object>>();
            Iterator<byte[]> dsbIte = dsbList.iterator();
            int totalCount = dsbList.size(); // 总记录数
            int successCount = 0; // 成功记录数
            int falseCount = 0; // 失败记录数
            int zeroByteCount = 0; // 空数据记录数
            String[] detailsStr; // 第一行基本数据，按其长度区分新旧格式
            // Iterates the shared list directly and stops as soon as stop is set, even with
            // records left.
            while (dsbIte.hasNext() && !stop) {
                byte[] dsb = null;
                try {
                    dsb = dsbIte.next();
                    // Null or zero-length arrays are only counted as empty data. They are neither
                    // parsed nor saved to the error directory.
                    if (dsb != null && dsb.length > 0) {
                        // The bytes are decoded with Constants.COMMON_TEXT_CODING into rows of CSV
                        // fields. The first row is the record header and decides the format.
                        List<String[]> strsList = CSVUtils.csvBytesParser(dsb, Constants.COMMON_TEXT_CODING);
                        if (strsList != null && strsList.size() > 0) {
                            Object[] detecInfo = null;

                            detailsStr = strsList.get(0);
                            if (detailsStr != null) {
                                // More than 12 header fields means the old format and exactly 12
                                // means the new one; fewer are rejected. For example, a 15-field
                                // header goes to resoveOldData, while an 11-field header yields no
                                // record and is then saved as a failure.
                                if (detailsStr.length > 12) {
                                    logger.debug("旧格式数据");
                                    detecInfo = service.resoveOldData(strsList, allPortName);
                                } else if (detailsStr.length < 12) {
                                    logger.debug("基本数据解析长度：" + detailsStr.length + " 小于最小解析标准，不予解析；");
                                } else {
                                    logger.debug("新格式数据");
                                    detecInfo = service.resoveNewData(strsList, allPortName);
                                }
                            }

                            // A null parser result, a short header or a null first row all count
                            // as failures. The raw bytes are then written unchanged to a new file
                            // under the error directory.
                            if (detecInfo != null) {
                                successCount++;
                                detecAddToList(dataList, detecInfo); // 将一条监测数据插入解析好的监测数据列表中
                            } else {
                                falseCount++;
                                String filePath = getFilePath();
                                logger.error("The format of the monitoring data is exceptions, and the file has been saved to" + filePath);
                                FileUtils.wirteBytesToFile(dsb, filePath);
                            }
                        }
                    } else {
                        zeroByteCount++;
                    }
                    // Removal happens for every record that reaches this point, including failures
                    // and empty ones. A record whose handling threw skips it and stays in the list
                    // until the clear after the loop.
                    dsbIte.remove();

                    // The interrupt status is only polled, not cleared, so it stays set for the
                    // rest of the pass on this thread.
                    if (Thread.currentThread().isInterrupted()) {
                        logger.info("监测数据解析线程 被中断");
                        stop = true;
                    }
                } catch (InterruptedException e) {
                    logger.error("Monitoring data parsing threads are interrupted", e);
                    stop = true;

                } catch (ConcurrentModificationException e) {
                    // The list iterator throws this when the list was changed outside it, for
                    // example by another thread adding to the queue. Parsing then stops for this
                    // pass.
                    logger.debug("获取下一条监测数据 异常 停止本轮解析!", e);
                    stop = true;

                } catch (Exception e) {
                    // Any other failure counts the record as failed and tries to save its bytes. A
                    // failure of that save is only logged, so one bad record never ends the loop.
                    logger.debug("一条监测数据解析失败!", e);
                    falseCount++;
                    if (dsb != null) {
                        try {
                            FileUtils.wirteBytesToFile(dsb, getFilePath());
                        } catch (Exception ex) {
                            logger.error("Saving the unparsable monitoring data to file failed", ex);
                        }
                    }
                }
            }
            // Everything not consumed is discarded here, including records left after an early
            // stop or a record whose handling threw.
            dsbList.clear();

            long resoveCurTime = System.currentTimeMillis(); // 第一步结束时间
            long resoveTime = resoveCurTime - sTime; // 此步骤消耗时间
            int resoveTimeM = (int) resoveTime / 1000 / 60;
            int resoveTimeS = (int) ((resoveTime / 1000) % 60);
            int resoveTimeMS = (int) resoveTime % 1000;
            logger.info("第一步：解析完毕，共:" + totalCount + "条[成功:" + successCount + "条,失败:" + falseCount + "条,空数据:" + zeroByteCount + "条] 总耗时：" + resoveTimeM + "分 " + resoveTimeS + "秒 " + resoveTimeMS + "毫秒");

            // Step two: for each setting, the latest stored records are fetched once and compared
            // with the freshly parsed records of each seqId under it.
            if (dataList != null && dataList.size() > 0) {
                // 从设置表中获取详细信息
                for (List<Object> checkTypeList : dataList) {
                    int setCount = checkTypeList.size();
                    String setId;
                    // Index 0 of every group list holds its key (check type, setting id or seqId),
                    // so every loop over the nested lists starts at 1.
                    for (int i = 1; i < setCount; i++) {
                        List<Object> setIdList = (List<Object>) checkTypeList.get(i);
                        setId = (String) setIdList.get(0);
                        List<Object[]> detectionInfoNewData = null;
                        List<String> seqList = new ArrayList<String>(); // 一个监控设置项下多个nodeId
                        // seqList starts empty and is passed in here, then handed to getIndexObj
                        // together with the returned rows. The result of getIndexObj is treated as
                        // the stored record for the seqId.
                        detectionInfoNewData = service.getDetectionInfoNewListBySet(setId, seqList);
                        int setIdSize = setIdList.size();
                        String seqId;
                        for (int seqIndex = 1; seqIndex < setIdSize; seqIndex++) {
                            List<Object> seqIdList = (List<Object>) setIdList.get(seqIndex);
                            seqId = (String) seqIdList.get(0);
                            List<Object[]> allDeteInfo = (List<Object[]>) seqIdList.get(1);

                            if (allDeteInfo != null && allDeteInfo.size() > 0) {
                                Object[] oldDetecInfo = null;
                                if (detectionInfoNewData != null) {
                                    oldDetecInfo = service.getIndexObj(seqList, seqId, detectionInfoNewData);
                                } else {
                                    oldDetecInfo = null;
                                }
                                // Records with no stored counterpart are left as parsed. A seqId's
                                // first record therefore gets no change flag, alarm text or email
                                // in this step.
                                if (oldDetecInfo != null) {
                                    // A single new record goes through stateChange when it is
                                    // newer than the stored one. Otherwise, if it is abnormal
                                    // while the stored record is normal with level 99, the stored
                                    // record is attached at index 26 so that step three also
                                    // writes a warning row for it.
                                    if (allDeteInfo.size() < 2) {
                                        Object[] newDetecInfo = allDeteInfo.get(0);
                                        int state = (Integer) newDetecInfo[10];
                                        if ((Long) oldDetecInfo[6] < (Long) newDetecInfo[6]) { //时间有效
                                            stateChange(newDetecInfo, oldDetecInfo);
                                        } else {
                                            if (state != 1 && (Integer) oldDetecInfo[10] == 1 && (Integer) oldDetecInfo[12] == 99) {
                                                newDetecInfo[26] = oldDetecInfo;
                                                warnResumeNum++;
                                            }
                                        }
                                    } else {  //批量处理前进行按时间顺序进行排序
                                        // Sorting by check time (index 6) in ascending order lets
                                        // judgeState compare each record with the one just before
                                        // it.
                                        Collections.sort(allDeteInfo, new Comparator<Object[]>() {
                                            @Override
                                            public int compare(Object[] o1, Object[] o2) {
                                                Long time1 = (Long) o1[6];
                                                Long time2 = (Long) o2[6];
                                                return time1 < time2 ? -1 : 1;
                                            }

                                        });

                                        judgeState(allDeteInfo, oldDetecInfo);
                                    }
                                }
                            }
                        }
                        // Releases the stored rows of this setting before the next setting's rows
                        // are loaded.
                        if (detectionInfoNewData != null) {
                            detectionInfoNewData.clear();
                        }
                        detectionInfoNewData = null;
                    }
                }
            }

            long stateCurTime = System.currentTimeMillis(); // 第二步结束时间
            long stateCheckTime = stateCurTime - resoveCurTime; // 此步骤消耗时间
            int stateCheckM = (int) stateCheckTime / 1000 / 60;
            int stateCheckS = (int) ((stateCheckTime / 1000) % 60);
            int stateCheck = (int) stateCheckTime % 1000;
            logger.info("第二步：判断监测状态变更完毕（只针对解析成功的），共:" + successCount + "条" + "  总耗时：" + stateCheckM + "分 " + stateCheckS + "秒 " + stateCheck + "毫秒");

            logger.info("          第二步-1： 补录告警恢复告警信息：" + warnResumeNum + "条");

            // With the commit flag off, the parsed and state-checked data is dropped. The method
            // returns before step three and also skips the validity update.
            if (Constants.FLAG_RESOVE_COMMIT_DB != 1) { // 不需要保存入库
                String s = "file.resove.commitDB.flag 不为1,数据不可保存，请检查配置文件";
                logger.warn(s);
                return null;
            }

            // Counts records, not batches, whose insert was rolled back. The type string gets the
            // check type appended once per failed batch.
            int failBatchInsert = 0;
            String failBatchInsertCheckType = "";

            if (dataList != null && dataList.size() > 0) {
                int infoCount = 0; // detection_info 记录条数
                int detailCount = 0; // detail表 记录条数
                int sysinfoCount = 0; // 磁盘、网卡等特殊追加信息记录条数
                int warningCount = 0; // warning表 记录条数
                int statusChange = 0; // 状态变更记录条数

                // The email address maps start null. They are loaded on first need and reused for
                // the rest of the pass.
                int emailCount = 0;
                Map<String, List<String>> setInfoEmail = null;
                Map<String, List<String>> seqIdEmail = null;

                List<String> logList = new ArrayList<String>(); //记录日志
                // With auto-commit off, the commits below are the only commit points, so a failed
                // batch can be rolled back as a whole.
                dao.setAutoCommit(false); // 手动提交
                // 记录批量保存的数据，入库失败时保存到文件
                LinkedList<byte[]> dsbBatchList = new LinkedList<byte[]>();
                String detailTableName = null;
                int checkTypeRecordNum = 0; // 每个监测类型下 detail表记录数

                Iterator<List<Object>> iteDataList = dataList.iterator();
                while (iteDataList.hasNext()) {
                    List<Object> checkTypeList = iteDataList.next();
                    String checkType = (String) checkTypeList.get(0);
                    checkTypeRecordNum = 0;
                    String insertDetailSql = null;
                    List<String> fieldNames = new ArrayList<String>();
                    // Check types without a detail-table mapping in Common.getInsertTable are
                    // skipped entirely. Their groups stay in dataList, and none of their records
                    // is inserted or saved to disk.
                    detailTableName = Common.getInsertTable().get(checkType) == null ? null : ((TableModel) Common.getInsertTable().get(checkType)).getTableName();
                    if (detailTableName == null) {
                        logger.error(checkType + "the corresponding detailed table was not found and the data could not be stored");
                        continue;
                    }

                    String seqId = null;
                    // Each nested iterator first skips the key element of its list. Every element
                    // is removed once it has been handled, so dataList empties group by group as
                    // it is saved.
                    Iterator<Object> checkIte = checkTypeList.iterator();
                    boolean firstKey1 = true;
                    while (checkIte.hasNext()) {
                        if (!firstKey1) {
                            List<Object> setIdList = (List<Object>) checkIte.next();

                            String setInfoId = (String) setIdList.get(0);
                            Iterator<Object> setIte = setIdList.iterator();
                            boolean firstKey2 = true;
                            while (setIte.hasNext()) {
                                if (!firstKey2) {
                                    List<Object> seqIdList = (List<Object>) setIte.next();
                                    seqId = (String) seqIdList.get(0);

                                    List<Object[]> detecDatas = (List<Object[]>) seqIdList.get(1);

                                    Iterator<Object[]> detecIte = detecDatas.iterator();
                                    // Reset for each seqId. -1 means no positive NMSC change time
                                    // has been seen yet.
                                    long statusChangeTime = -1;
                                    while (detecIte.hasNext()) {
                                        // Each record is serialized back to CSV before insertion.
                                        // If its batch is rolled back, the bytes can then be
                                        // written to disk, and the same bytes feed the log lines
                                        // below.
                                        Object[] temInfo = detecIte.next();

                                        // 1、检测数据插入detection_info 和 detail表,包括特殊数据等等
                                        byte[] dsb = objectToString(temInfo); // 将Object[]保存文件格式化
                                        dsbBatchList.add(dsb); // 记录批量保存的数据，以便补录

                                        if (temInfo != null) {
                                            // One id links the info row with its detail, disk, net
                                            // and warning rows. Ids come from a reserved block;
                                            // see getSequenceId.
                                            currentId = getSequenceId(service);
                                            // 3、监测数据插入detection_info表
                                            service.addInfoStmt(currentId, temInfo);
                                            infoCount++;
                                            logger.debug(" detection_info表id:" + currentId + ",监测类别：" + checkType + ",监测设置id：" + setInfoId + ",seqId：" + seqId);

                                            // 4.detail表数据插入
                                            if ((Boolean) temInfo[17]) { // 判断detailList ！=null
                                                List<Map<String, String>> details = (List<Map<String, String>>) temInfo[16]; // detail表数据
                                                if (details != null && details.size() > 0) {
                                                    // 首次使用时拼接插入sql
                                                    for (Map<String, String> tempMap : details) {
                                                        // The insert statement is built only once per check
                                                        // type, from the first detail map seen. fieldNames
                                                        // keeps that column order for every later map passed
                                                        // to setDetailVals.
                                                        if (insertDetailSql == null || "".equals(insertDetailSql)) {
                                                            insertDetailSql = createDetailSql(fieldNames, detailTableName, tempMap);
                                                            logger.debug("监测设置id: " + setInfoId + " ,detail表插入语句:" + insertDetailSql);
                                                        }
                                                        dao.setDetailVals(insertDetailSql, fieldNames, tempMap, currentId, detailTableName);
                                                        checkTypeRecordNum++;
                                                        detailCount++;
                                                    }
                                                }
                                            }

                                            // Only system-info records carry disk rows (index 24)
                                            // and net rows (index 25). Rows with 7 or fewer fields
                                            // are skipped.
                                            if (Constants.DETEC_SYSTEMINFO_STR.equalsIgnoreCase(checkType)) { // 特殊处理
                                                List<String[]> diskInfoList = (List<String[]>) temInfo[24];
                                                List<String[]> netInfoList = (List<String[]>) temInfo[25];
                                                if (diskInfoList != null && diskInfoList.size() > 0) {
                                                    for (String[] temDiskInfo : diskInfoList) {
                                                        if (temDiskInfo != null && temDiskInfo.length > 7) {
                                                            service.addDiskStmt(currentId, temDiskInfo);
                                                            sysinfoCount++;
                                                        }
                                                    }
                                                }

                                                if (netInfoList != null && netInfoList.size() > 0) {
                                                    for (String[] temNetInfo : netInfoList) {
                                                        if (temNetInfo != null && temNetInfo.length > 7) {
                                                            service.addNetStmt(currentId, temNetInfo);
                                                            sysinfoCount++;
                                                        }
                                                    }
                                                }
                                            }

                                            // 5. 告警信息记录 新增告警
                                            // 状态非1或状态发生变更时插入告警信息
                                            if ((Integer) temInfo[10] != 1 || (Boolean) temInfo[21]) {
                                                // Reached for abnormal records and for any record
                                                // that stateChange flagged as changed. A return to
                                                // normal is therefore also recorded as a warning
                                                // row.
                                                service.addWarningStmt(currentId + "", temInfo); // 告警信息保存到数据库
                                                logList.addAll(generateLog(dsb, "          第三步-1： 添加一条告警信息,状态发生变更或者数据异常!state=" + temInfo[10] + ",isChange=" + (Boolean) temInfo[21]));
                                                warningCount++;
                                            }

                                            // Index 26 holds the stored record attached in step
                                            // two. Its warning is written under its own index-28
                                            // value instead of currentId.
                                            if (temInfo[26] != null) {
                                                Object[] warningInfo = (Object[]) temInfo[26];
                                                service.addWarningStmt((String) warningInfo[28], warningInfo);
                                                logList.addAll(generateLog(dsb, "         第三步-1： 追加一条延迟数据的告警信息!"));
                                                warningCount++;
                                            }

                                            // 邮件
                                            if (Constants.flag_email != 1) {
                                                logger.info("邮件功能已关闭");
                                            } else {
                                                // Setting-level addresses take priority; seqId-level
                                                // addresses are used only when the setting has none.
                                                // A record is mailed only when stateChange set index
                                                // 20 and built an EmailInfo at index 23.
                                                if ((Boolean) temInfo[20]) { // 需要发送邮件
                                                    EmailInfo emailInfo = (EmailInfo) temInfo[23];
                                                    if (emailInfo != null) {
                                                        if (setInfoEmail == null) {
                                                            setInfoEmail = service.getDetecSetEmailListOf123();
                                                        }
                                                        if (seqIdEmail == null) {
                                                            seqIdEmail = service.getDetecEmailListOf4();
                                                        }
                                                        if ((setInfoEmail != null && setInfoEmail.size() != 0) || (seqIdEmail != null && seqIdEmail.size() != 0)) {
                                                            List<String> emailAddress = null;
                                                            if (setInfoEmail != null) {
                                                                // 优先使用监测设置项的邮件地址
                                                                emailAddress = setInfoEmail.get(setInfoId);
                                                            }

                                                            if (emailAddress == null) {
                                                                emailAddress = seqIdEmail.get(seqId);
                                                            }
                                                            // One email statement is queued for each non-empty
                                                            // address. A setting with three addresses adds three
                                                            // to emailCount.
                                                            if (emailAddress != null && emailAddress.size() > 0) {
                                                                for (String tempAddress : emailAddress) {
                                                                    if (StringUtils.isNotEmpty(tempAddress)) {
                                                                        emailCount++;
                                                                        service.addEmailStmt(emailInfo, tempAddress);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            logger.debug("未找到邮件地址！");
                                                        }
                                                    }
                                                }
                                            }

                                            // NMSC类型的监测数据记录最新的状态变更时间
                                            if (checkType.equalsIgnoreCase(Constants.DETEC_NMSC_STR)) {
                                                // For NMSC records, the latest positive change time
                                                // among a seqId's records is kept, and one
                                                // state-change statement is queued per seqId once
                                                // its records are done. For example, change times
                                                // -1, 500 and 300 give 500.
                                                long temChangeTime = (Long) temInfo[22];
                                                if (temChangeTime > 0 && temChangeTime > statusChangeTime) {
                                                    statusChangeTime = temChangeTime;
                                                }
                                            }
                                        }

                                        // Intermediate commit every DETECTION_INFO_DATA_MAX_ROWS
                                        // info rows, counted over the whole pass rather than per
                                        // type. With a limit of 500 it commits after the 500th
                                        // row, the 1000th row and so on.
                                        if (infoCount != 0 && infoCount % Constants.DETECTION_INFO_DATA_MAX_ROWS == 0) {
                                            int dataLen = dsbBatchList.size();
                                            try {
                                                dao.executeBatchAllStmt(false);

                                                dao.commit();
                                            } catch (SQLException e) {
                                                // After the rollback, the serialized records of the
                                                // whole batch are saved to disk. handleException
                                                // chooses between per-record error files and
                                                // Common.saveByteToFile by looking at the error
                                                // message.
                                                dao.rollback(); // 必然会回滚

                                                handleException(dsbBatchList, e);

                                                // The failure count uses the batch size measured
                                                // before the save, so it counts records.
                                                failBatchInsert += dataLen;
                                                failBatchInsertCheckType += checkType + "  ";
                                            } catch (Exception e) {
                                                logger.error("Batch save failed, database error, total:" + dataLen, e);

                                                dao.rollback();

                                                Common.saveByteToFile(dsbBatchList);
                                                failBatchInsert += dataLen;
                                                failBatchInsertCheckType += checkType + "  ";
                                            }

                                            // The backup list is cleared after every commit
                                            // attempt, so it only holds records of the current
                                            // batch.
                                            dsbBatchList.clear();
                                        }

                                        detecIte.remove();
                                    }
                                    if (statusChangeTime > 0) {
                                        service.addStateChangeStmt(statusChangeTime, seqId);

                                        statusChange++;
                                        logger.info("状态变更详细信息：seqId=" + seqId + " changeTime=" + statusChangeTime);
                                    }
                                } else {
                                    firstKey2 = false;
                                    setIte.next();
                                }
                                setIte.remove();
                            }
                        } else {
                            checkIte.next();
                            firstKey1 = false;
                        }
                        checkIte.remove();
                    }
                    iteDataList.remove();

                    // 保存一个类型入库记录
                    int dataLastLen = dsbBatchList.size();
                    // The remainder of each check type is flushed and committed here, so a batch
                    // never spans two check types. The finally block closes the detail statement
                    // and empties the backup list, and insertDetailSql is rebuilt for the next
                    // type's table.
                    try {
                        dao.executeBatchAllStmt(true);

                        dao.commit();
                    } catch (SQLException e) {
                        dao.rollback(); // 必然会回滚

                        handleException(dsbBatchList, e);

                        failBatchInsert += dataLastLen;
                        failBatchInsertCheckType += checkType + "  ";
                    } catch (Exception e) {
                        logger.error("Batch save failed, database error, total:" + dsbBatchList.size(), e);

                        dao.rollback();
                        logger.error("Monitoring data batch storage, database error, the file has been saved to the hard disk.");
                        Common.saveByteToFile(dsbBatchList);

                        failBatchInsert += dataLastLen;
                        failBatchInsertCheckType += checkType + "  ";
                    } finally {
                        dao.closeDetailBatchStatement();
                        dsbBatchList.clear();
                    }

                    logList.add("          第三步-1： 监测类型：" + checkType + " ，批量入库结束，记录数： " + checkTypeRecordNum);
                }

                long endTime = System.currentTimeMillis(); // 第三步结束时间
                long curTime = endTime - stateCurTime;
                int m = (int) curTime / 1000 / 60;
                int s = (int) ((curTime / 1000) % 60);
                int ms = (int) curTime % 1000;

                // By this point every saved check type has been removed, so this counts only the
                // types still in dataList.
                logList.add("          第三步-1： 共" + dataList.size() + " 种详细信息 ");
                logList.add("          第三步-1： new表状态变更 共" + statusChange + " 条 ");

                logger.info("第三步：批量保存入库完毕（只针对解析成功的），共:" + successCount + "条[共插入detection_info表： " + infoCount + " 条，detail表： " + detailCount + " 条，特殊追加信息： " + sysinfoCount + " 条，warning 表： " + warningCount + " 条。]" + " 总耗时：" + m + "分 " + s + "秒 " + ms + "毫秒,批量入库失败记录数：" + failBatchInsert + "  具体" + failBatchInsertCheckType);

                // Per-record log lines are gathered during the inserts and written after the whole
                // step, so they follow the summary line.
                printLogs(logList);
            }

            // 将不在监测设置中的seqId对应的detection_info_new数据置为无效
            long startUpdateTime = System.currentTimeMillis();
            // Step four runs whenever the commit flag is on, even if nothing was parsed or saved.
            updateDetectDataValid(dao);
            long updateCurTime = System.currentTimeMillis() - startUpdateTime;
            int updateCurTimeM = (int) updateCurTime / 1000 / 60;
            int updateCurTimeS = (int) ((updateCurTime / 1000) % 60);
            int updateCurTimeMS = (int) updateCurTime % 1000;
            logger.info("第四步：更新监测数据有效性完毕，总耗时：" + updateCurTimeM + "分 " + updateCurTimeS + "秒 " + updateCurTimeMS + "毫秒");

            long eTime = System.currentTimeMillis(); // 全过程结束时间
            // The total is measured from the start of parsing, so the port-name load in step zero
            // is not included.
            long curTime = eTime - sTime;
            int m = (int) curTime / 1000 / 60;
            int s = (int) ((curTime / 1000) % 60);
            int ms = (int) curTime % 1000;
            logger.info("第一到四步，整体解析批量入库监测数据全过程执行完毕，共:" + totalCount + "条[成功:" + successCount + "条,失败:" + falseCount + "条,空数据:" + zeroByteCount + "条]" +
                    " 总耗时：" + m + "分 " + s + "秒 " + ms + "毫秒,批量入库失败记录数：" + failBatchInsert + "  具体" + failBatchInsertCheckType);
        } catch (Exception e) {
            // Any exception that escapes the steps, including one from the validity update, is
            // logged and ends the pass with null.
            logger.error("Running exception", e);
            return null;
        } finally {
            // Both batch statements are closed before the connection, on every path out of the
            // method.
            if (dao != null) {
                dao.closeCommonBatchStatement();
                dao.closeDetailBatchStatement();
                dao.close();
                dao = null;
            }
            logger.debug("数据清理 解析完成");
        }
        return null;
    }

    /**
     * Saves every record of a rolled-back batch to disk and never throws; a failure while saving
     * is only logged. When the message contains one of the listed Oracle error codes, which the
     * code treats as data-format errors, each record gets its own file from getFilePath. Any other
     * SQL error hands the whole list to Common.saveByteToFile. The list is not cleared here; the
     * caller does that.
     */
    public void handleException(LinkedList<byte[]> dsbBatchList, SQLException e) {
        try {
            int size = dsbBatchList.size();
            if (e.getMessage().indexOf("ORA-01722") >= 0 ||
                    e.getMessage().indexOf("ORA-01400") >= 0 ||
                    e.getMessage().indexOf("ORA-01401") >= 0 ||
                    e.getMessage().indexOf("ORA-01861") >= 0 ||
                    e.getMessage().indexOf("ORA-00351") >= 0) { // 数据格式相关的数据库错误
                logger.error("Monitoring data batch storage: abnormal monitoring data format, a total of" + size + "files," +
                        " to save to" + getParentDirPath(), e);
                byte[] data;
                // getFilePath is called once per record, so records saved within the same
                // millisecond still get distinct names.
                for (int j = 0; j < size; j++) {
                    data = dsbBatchList.get(j);
                    FileUtils.wirteBytesToFile(data, getFilePath());
                }
            } else {
                logger.error("Monitoring data batch storage, database error, a total of" + size + "the file has been saved to the hard disk", e);
                Common.saveByteToFile(dsbBatchList);
            }
        } catch (Exception ex) {
            logger.error("Batch storage of hard disk abnormal after batch storage of abnormal monitoring data", ex);
        }
    }

    /**
     * Fills null fields of a parsed record with defaults and files the record in dataList, a
     * three-level list. Each check-type list is [checkType, setting lists...], each setting list
     * is [settingId, seqId lists...], and each seqId list is exactly [seqId, records]. Missing
     * levels are created as needed, and records keep their arrival order within a seqId.
     */
    public void detecAddToList(List<List<Object>> dataList, Object[] detecInfo) {
        String checkType = (String) detecInfo[2];
        String setInfoId = (String) detecInfo[1];
        String seqId = (String) detecInfo[0];

        // Later steps cast these fields without null checks, for example (Integer) at index 10 and
        // (Boolean) at indices 17, 20 and 21. The defaults are state -1, level 99, no details,
        // urgency 0, no email, unchanged and change time -1.
        if (detecInfo[10] == null) {  //状态设置为-1
            detecInfo[10] = -1;
        }

        if (detecInfo[12] == null) {  //警告级别设置为99
            detecInfo[12] = 99;
        }
        if (detecInfo[17] == null) {  //detail数据标识默认为false
            detecInfo[17] = false;
        }
        if (detecInfo[18] == null) {
            detecInfo[18] = 0;
        }
        if (detecInfo[20] == null) {
            detecInfo[20] = false;
        }
        if (detecInfo[21] == null) {
            detecInfo[21] = false;
        }
        if (detecInfo[22] == null) {
            detecInfo[22] = (long) -1;
        }

        // Each level is searched by key. A new branch is appended only after the last entry at
        // that level was compared without a match. For example, with types A and B present, a
        // record of type C is compared with A, then with B at the last index, and a new [C, [set,
        // [seq, [record]]]] list is appended.
        if (dataList.size() != 0) {
            int dataCount = dataList.size();
            for (int i = 0; i < dataCount; i++) {
                List tempObj = dataList.get(i); // 循环所有的监测类型
                String key = (String) tempObj.get(0);
                if (checkType.equals(key)) {
                    int setCount = tempObj.size();
                    for (int setIndex = 1; setIndex < setCount; setIndex++) {
                        List<Object> tempSet = (LinkedList<Object>) tempObj.get(setIndex);
                        String setKey = (String) tempSet.get(0);
                        if (setInfoId.equals(setKey)) {
                            int seqCount = tempSet.size();
                            for (int seqIndex = 1; seqIndex < seqCount; seqIndex++) {
                                List<Object> tempSeq = (LinkedList<Object>) tempSet.get(seqIndex);
                                String seqKey = (String) tempSeq.get(0);
                                if (seqId.equals(seqKey)) {  //找到等到seqId对应的list对象
                                    List<Object[]> detecList = (List<Object[]>) tempSeq.get(1);
                                    detecList.add(detecInfo);
                                    // Each level returns as soon as the record is placed, so the
                                    // loops never revisit an entry that was just appended.
                                    return;
                                } else if (seqIndex == seqCount - 1) { // 没找到，遍历到当前设置项下最后一个seqId
                                    List<Object[]> detecList = new LinkedList<Object[]>();
                                    detecList.add(detecInfo);

                                    List<Object> seqList = new LinkedList<Object>();
                                    seqList.add(seqId); // seqId
                                    seqList.add(detecList); // 检测数据
                                    tempSet.add(seqList); // 将seqList列表添加到setId 对应的 List<Object>中
                                }
                            }
                            // Reached after the seqId loop whenever the setting matched, whether
                            // the record joined an existing seqId or started a new one.
                            return;
                        } else if (setIndex == setCount - 1) { // 没找到，遍历到当前监测类型下最后一个setInfoId
                            List<Object[]> detecList = new LinkedList<Object[]>();
                            detecList.add(detecInfo); // 检测数据
                            List<Object> seqList = new LinkedList<Object>();
                            seqList.add(seqId); // seqId
                            seqList.add(detecList); // 检测数据

                            List<Object> setIdList = new LinkedList<Object>();
                            setIdList.add(detecInfo[1]); // 监测设置id
                            setIdList.add(seqList); // 将seqList列表添加到setId 对应的 List<Object>
                            tempObj.add(setIdList); // 将一个setId列表添加到该类型下
                        }
                    }
                    return;
                } else if (i == dataCount - 1) {  // 没找到，遍历到最后一个checkType
                    List<Object[]> detecList = new LinkedList<Object[]>();
                    detecList.add(detecInfo);

                    List<Object> seqList = new LinkedList<Object>();
                    seqList.add(seqId); // seqId
                    seqList.add(detecList); // 检测数据

                    List<Object> setIdList = new LinkedList<Object>();
                    setIdList.add(detecInfo[1]); // 监测设置id
                    setIdList.add(seqList);

                    List<Object> checkTypeList = new LinkedList<Object>();
                    checkTypeList.add(checkType);
                    checkTypeList.add(setIdList);

                    dataList.add(checkTypeList);
                }
            }
        } else {  //类型为空则直接添加
            List<Object[]> detecList = new LinkedList<Object[]>();
            detecList.add(detecInfo);

            List<Object> seqList = new LinkedList<Object>();
            seqList.add(seqId); // seqId
            seqList.add(detecList); //检测数据

            List<Object> setIdList = new LinkedList<Object>();
            setIdList.add(detecInfo[1]); // 监测设置id
            setIdList.add(seqList);

            List<Object> checkTypeList = new LinkedList<Object>();
            checkTypeList.add(checkType);
            checkTypeList.add(setIdList);

            dataList.add(checkTypeList);
        }
    }

    /**
     * Groups a parsed record the same way as detecAddToList, but in nested HashMaps keyed by check
     * type, setting id and seqId, and creates each missing level. Map iteration order does not
     * follow arrival order, while the records under one seqId keep theirs.
     */
    public void detecAddToMap(Map<String, Map<String, Map<String, List<Object[]>>>> newDataMap, Object[] detecInfo) {
        String detecSetInfoId = (String) detecInfo[1];
        String seqId = (String) detecInfo[0];
        String checkType = (String) detecInfo[2];

        if (newDataMap.get(checkType) == null) { // map中不存在该类型的监测数据，创建一个记录
            Map<String, Map<String, List<Object[]>>> setInfoIdMap = new HashMap<String, Map<String, List<Object[]>>>();
            Map<String, List<Object[]>> seqIdMap = new HashMap<String, List<Object[]>>();
            List<Object[]> detecInfoList = new ArrayList<Object[]>();
            detecInfoList.add(detecInfo);
            seqIdMap.put(seqId, detecInfoList);
            setInfoIdMap.put(detecSetInfoId, seqIdMap);
            newDataMap.put(checkType, setInfoIdMap);
        } else { // checkType存在
            Map<String, Map<String, List<Object[]>>> setInfoIdMap = newDataMap.get(checkType);
            if (setInfoIdMap.get(detecSetInfoId) == null) { // 该类型下 不存在监测设置id，添加一条设置
                Map<String, List<Object[]>> seqIdMap = new HashMap<String, List<Object[]>>();
                List<Object[]> detecInfoList = new ArrayList<Object[]>();
                detecInfoList.add(detecInfo);
                seqIdMap.put(seqId, detecInfoList);
                setInfoIdMap.put(detecSetInfoId, seqIdMap);
            } else { // 监测设置id存在，获取对应的map
                Map<String, List<Object[]>> seqIdMap = setInfoIdMap.get(detecSetInfoId);
                if (seqIdMap.get(seqId) == null) { // 不存在seqId添加一条
                    List<Object[]> detecInfoList = new ArrayList<Object[]>();
                    detecInfoList.add(detecInfo);
                    seqIdMap.put(seqId, detecInfoList);
                } else {
                    seqIdMap.get(seqId).add(detecInfo); // 存在直接添加
                }
            }
        }
    }

    /**
     * Builds a parameterized insert for one detail table and appends the column order to
     * fieldNames. fieldNames is only appended to, so the caller starts it empty. detection_info_id
     * always comes first, then each valid key of tempMap in the map's iteration order. For
     * example, keys cpu and mem give insert into T ( detection_info_id,cpu,mem ) values (?,?,? ).
     */
    public String createDetailSql(List<String> fieldNames, String detailTableName, Map<String, String> tempMap) {
        StringBuffer preSql = new StringBuffer();
        StringBuffer sufSql = new StringBuffer();
        preSql.append(",detection_info_id");
        sufSql.append(",?");
        fieldNames.add("detection_info_id");

        for (String tempField : tempMap.keySet()) {
            if (tempField == null || !COLUMN_NAME_PATTERN.matcher(tempField).matches()) {
                logger.error("Invalid column name ignored for table " + detailTableName + ": " + tempField);
                continue;
            }
            fieldNames.add(tempField);
            preSql.append("," + tempField);

            String value = tempMap.get(tempField);
            sufSql.append(",?");
        }

        // substring(1) drops the leading comma of each part. Both parts always hold the
        // detection_info_id entry, so neither is ever empty.
        String insertDetailSql = "insert into " + detailTableName + " ( " + preSql.substring(1) +
                " ) values (" + sufSql.substring(1) + " )";

        return insertDetailSql;
    }

    /**
     * 判断数据库中检测信息状态
     *
     * @param allDetectInfo
     */
    public void judgeState(List<Object[]> allDetectInfo, Object[] inDbInfo) {
        // The list must already be sorted by check time. startIndex counts leading records that
        // are older than the stored record inDbInfo. The first record not older is compared with
        // inDbInfo and each later one with its predecessor. Example: stored time 100 and new times
        // 90, 110 and 120; 90 is skipped, 110 is checked against the stored record and 120 against
        // 110.
        int startIndex = 0;
        int detectCount = allDetectInfo.size();
        Object[] newDetecInfo;
        Object[] oldDetecInfo;

        for (int i = 0; i < detectCount; i++) {
            newDetecInfo = allDetectInfo.get(i);
            oldDetecInfo = null;

            if (newDetecInfo == null || (Long) newDetecInfo[6] < (Long) inDbInfo[6]) { //时间非有效
                startIndex++;

                // Only when the last record is also older than the stored one does it get the
                // recovery check used in the single-record path of call. That check attaches the
                // stored record at index 26 and counts it in warnResumeNum.
                if (i < detectCount - 1) {
                    continue;
                }
                if ((Integer) newDetecInfo[10] != 1 && (Integer) inDbInfo[10] == 1 && (Integer) inDbInfo[12] == 99) {
                    newDetecInfo[26] = inDbInfo;
                    warnResumeNum++;
                }
            }
            if (i == startIndex) {
                oldDetecInfo = inDbInfo;
            } else {
                oldDetecInfo = allDetectInfo.get(i - 1);
            }
            stateChange(newDetecInfo, oldDetecInfo);
        }
    }

    /**
     * 判断检测状态变更
     *
     * @param newDetecInfo
     * @param oldDetecInfo
     */
    public void stateChange(Object[] newDetecInfo, Object[] oldDetecInfo) {
        // Acts only when both records exist and the new check time is not earlier than the old
        // one. It then compares state (index 10) and, for the same state, warning level (index
        // 12). If neither changed, the record is left untouched.
        if (newDetecInfo != null && oldDetecInfo != null && (Long) newDetecInfo[6] >= (Long) oldDetecInfo[6]) { // 时间有效性
            if ((Integer) oldDetecInfo[10] != (Integer) newDetecInfo[10] // 状态不一致
                    || ((Integer) oldDetecInfo[10] == (Integer) newDetecInfo[10] && (Integer) oldDetecInfo[12] != (Integer) newDetecInfo[12]) //状态一致，警告级别不一致
            ) { // 状态改变了，要插入数据了
                // 获得该告警信息的详细内存
                int state = (Integer) newDetecInfo[10];
                StringBuffer alarmInfo = new StringBuffer((String) newDetecInfo[19]);

                String dsinfo = (String) newDetecInfo[14];
                String checkType = (String) newDetecInfo[2];
                long checkTime = (Long) newDetecInfo[6];
                // 检测状态
                int actionType = 11;
                int urgentLevel = 1;

                // State -1 (initial) and state 0 (abnormal) give action type 11, and state 1 gives
                // action type 10. For NMSC records, states -1 and 0 are urgent (level 0), and for
                // state 0 the alarm text is replaced by the detail info alone. Any other state
                // keeps action type 11, urgency 1 and the text unchanged.
                if (state == -1) { // 初始状态
                    alarmInfo.append("i18n_server.DetecDataResoveThread.alarmInfo1_n81i\n  ").append(dsinfo + "\n");
                    actionType = 11;
                    if (Constants.DETEC_NMSC_STR.equalsIgnoreCase(checkType)) {
                        urgentLevel = 0;
                    }
                } else if (state == 0) { // 不正常的状态
                    alarmInfo.append("  " + dsinfo + "\n");
                    if (!Constants.DETEC_NMSC_STR.equalsIgnoreCase(checkType)) {
                        alarmInfo.append(dsinfo + " \n");
                    } else {
                        alarmInfo.delete(0, alarmInfo.length());
                        alarmInfo.append(dsinfo + " \n");
                        urgentLevel = 0;
                    }
                    actionType = 11;
                } else if (state == 1) { // 正常的状态
                    alarmInfo.append("i18n_server.DetecDataResoveThread.alarmInfo1_n81i");
                    actionType = 10;
                    urgentLevel = 1;
                    if (checkType.equalsIgnoreCase(Constants.DETEC_NMSC_STR)) {
                        // A return to normal on an NMSC record stores the check time at index 22.
                        // Step three collects it as the seqId's state-change time.
                        newDetecInfo[22] = checkTime;
                    }
                }

                // 5、标记状态变更并更新告警信息
                newDetecInfo[21] = true;
                newDetecInfo[19] = alarmInfo.toString();
                // 6、添加邮件告警信息
                newDetecInfo[20] = true;
                // 7、邮件紧急级别
                newDetecInfo[18] = urgentLevel;
                // Urgency 0 forces the emergency level, and an emergency level in turn forces
                // urgency 0, so the two go together from here on.
                if (urgentLevel == 0) { // isEmergency
                    newDetecInfo[12] = Constants.LEVEL_OF_EMERGENCY; // 紧急级别
                }

                if (newDetecInfo[12].equals(Constants.LEVEL_OF_EMERGENCY)) { // 告警级别是紧急，邮件必须是紧急邮件
                    newDetecInfo[18] = 0;
                }

                // 8、添加邮件告警信息 邮件内容 Object[23] -> EmailInfo
                // 查询nodeIp
                long seqIdLong = Long.parseLong((String) newDetecInfo[0]);
                // Both ids must be numeric strings. Long.parseLong throws on anything else, and
                // the exception propagates to the caller of stateChange.
                long setInfoIdLong = Long.parseLong((String) newDetecInfo[1]);

                String emailContent = alarmInfo.toString();
                // The limit applies to bytes in the platform default charset, so multi-byte text
                // is shortened sooner than its character count suggests. The cut itself is done by
                // StringUtil.substring.
                if (emailContent.getBytes().length > 290) {
                    emailContent = StringUtil.substring(emailContent, 290);
                }
                // The title combines the cached setting name with the check-type display name. The
                // node IP is looked up from the numeric seqId, and the check time is formatted
                // with format2.
                EmailInfo emailInfo = new EmailInfo(actionType,
                        Common.getSetInfoNameMape().get(setInfoIdLong) + "(" + Common.getCheckTypeNameMape().get(checkType) + ")",
                        Common.getNodeIpByUUID(seqIdLong),
                        format2.format(new Date(checkTime)),
                        emailContent, 0, urgentLevel);
                newDetecInfo[23] = emailInfo; // 存入检测信息对象中
            }
        }
    }

    /**
     * Hands out ids from a block reserved through the service, where temp[0] is the first id and
     * temp[1] the block size. Example: block (1000, 50) returns 1000 when fetched, then 1001 up to
     * 1049. At 1049 the test 1049 < 1000 + 50 - 1 fails and a new block is fetched. A non-positive
     * first id returns -1 and keeps the old state, so the next call fetches again.
     */
    public long getSequenceId(CommonService service) {
        long result = -1;
        if ((infoId != -1) && (currentId != -1) && (currentId < (infoId + interval - 1)) && (interval != -1)) {
            currentId = currentId + 1;
            result = currentId;
        } else {  // 当前号段已用完，重新获取序列号段
            long[] temp = service.getDetectionInfoSequenceID();
            if (temp[0] > 0) {
                long l = temp[0];
                currentId = l;
                infoId = l;
                result = l;
                interval = temp[1];
            }
        }
        return result;
    }

    /**
     * The last timestamp used for an error file name. It is per instance, so it keeps names apart
     * only within this instance.
     */
    private long lastFileTime = -1;

    /**
     * Names the file after the current millisecond, or one past the last one used when that is
     * not later, under getParentDirPath(). Returns an empty string if building the path fails.
     */
    private String getFilePath() {
        String filePath = "";
        try {
            String parentDirPath = getParentDirPath();
            // Two calls in the same millisecond 1000 give 1000.csv, then 1001.csv. A clock that
            // steps backwards still yields increasing names.
            long fileTime = Math.max(Calendar.getInstance().getTimeInMillis(), lastFileTime + 1);
            lastFileTime = fileTime;
            filePath = parentDirPath + "/" + fileTime + ".csv"; //文件：时间戳+".csv"
        } catch (Exception e) {
            logger.error("Getting the error file path exception", e);
        }
        return filePath;
    }

    /**
     * 获取相对父目录
     *
     * @return
     */
    private String getParentDirPath() {
        // Picks a date-named subdirectory of the error directory that holds fewer than 500
        // entries. If none does, it names a new one with the next numeric suffix.
        String parentDirPath = Constants.ERROR_DETEC_FILE_DIR;
        String currentDirName = Common.getDateDirName();
        String dirPath = parentDirPath + "/" + currentDirName;
        File parentDirFile = new File(parentDirPath);
        List<File> existDir = new ArrayList<File>();
        // If the error directory does not exist yet, the plain date path is returned as is;
        // nothing here creates it.
        if (!parentDirFile.exists()) {  // 不存在异常文件存放目录，直接返回该目录
            return dirPath;
        } else { // 存在父目录
            File[] dirFiles = parentDirFile.listFiles(); // 父目录下的文件
            if (dirFiles.length > 0) {
                for (File dirFile : dirFiles) {
                    // Any entry whose name contains the date name counts, so both the plain date
                    // directory and its suffixed siblings are candidates. listFiles order decides
                    // which one is tried first.
                    if (dirFile.getName().contains(Common.getDateDirName())) {
                        existDir.add(dirFile);
                    }
                }
            }

            boolean isGetFile = false;
            for (File dirFile : existDir) { // 遍历获得存在的子目录
                File[] files = dirFile.listFiles();
                // currentDirName tracks the lexically largest candidate name seen before a usable
                // directory is found. When all candidates are full, it is the base for the new
                // suffix.
                if (currentDirName.compareTo(dirFile.getName()) < 0) {
                    currentDirName = dirFile.getName();
                }
                if (files.length < 500) { // 文件数量小于500 获得该目录
                    dirPath = dirFile.getAbsolutePath();
                    isGetFile = true;
                    break;
                }
            }

            if (!isGetFile) {
                // A name without an underscore gets _1 appended, and a numeric part after the
                // first underscore is increased; for example, a full directory ending in _3 leads
                // to _4. A non-numeric suffix makes parseInt throw, which getFilePath catches and
                // turns into an empty path.
                String[] currentDirNames = currentDirName.split("_");
                if (currentDirNames.length == 1) {
                    currentDirName = currentDirName + "_1";
                } else {
                    currentDirName = currentDirNames[0] + "_" + (Integer.parseInt(currentDirNames[1]) + 1);
                }
                dirPath = parentDirPath + "/" + currentDirName;
            }
        }
        return dirPath;
    }

    /**
     * 将detection_info_new表中不属于当前监测设置项的seqId数据置为无效
     *
     * @throws Exception
     */
    public void updateDetectDataValid(CommonDao dao) throws Exception {
        // Both maps are keyed by setting id. The configured value is read as a comma-separated
        // seqId list, and the stored-data value as an array of seqIds.
        CommonService service = new CommonService(dao);
        //获取设置配置项中的seqIds
        Map<String, String> detectSetSeqIdMap = service.getDetectSetInfo();

        //获取检测数据detection_info_new表中的seqIds
        Map<String, String[]> detectDataSeqIdMap = service.getDetectSeq("detection_info_new");

        Iterator detectDateSeqIte = detectDataSeqIdMap.entrySet().iterator();
        String invalidSeqIds = "";
        List<String> sqls = new ArrayList<String>();
        while (detectDateSeqIte.hasNext()) {
            invalidSeqIds = "";
            Map.Entry en = (Map.Entry) detectDateSeqIte.next();
            String setId = (String) en.getKey();

            String seqIdsValid = detectSetSeqIdMap.get(setId);
            // Settings absent from the current configuration are skipped, so their stored rows
            // keep their valid flag.
            if (seqIdsValid != null) {
                // Wrapping the list in commas makes the contains test match whole ids. Example:
                // configured 3,15 and stored seqIds 3, 5 and 15 leave only 5, because ,5, is not
                // inside ,3,15,. The result is one update with seq_id in (5).
                seqIdsValid = "," + seqIdsValid + ",";

                String[] seqIds = (String[]) en.getValue();
                for (String seqIdTmp : seqIds) {
                    if (seqIdTmp != null && !"".equals(seqIdTmp)) {
                        if (!seqIdsValid.contains("," + seqIdTmp
                                + ",")) {
                            invalidSeqIds += seqIdTmp + ",";
                        }
                    }
                }

                // Null or empty stored ids are skipped, and a setting with no invalid ids adds no
                // statement.
                if (invalidSeqIds.endsWith(",")) {
                    invalidSeqIds = invalidSeqIds.substring(0, invalidSeqIds.length() - 1);
                    // Only rows still marked valid=1 are changed. All statements run together
                    // through dbUpdateByBatch.
                    sqls.add("update detection_info_new t set valid=0 where t.valid=1 "
                            + " and t.detection_set_info_id=" + setId
                            + " and t.seq_id in (" + invalidSeqIds + ")");
                }
            }
        }

        if (sqls.size() > 0) {
            dao.dbUpdateByBatch(sqls);
        }
    }

    /**
     * Logs at debug level the counts per check type, setting and seqId for a map in the shape
     * built by detecAddToMap.
     */
    @SuppressWarnings("unused")
    private void printDetectDataInfo(Map<String, Map<String, Map<String, List<Object[]>>>> newDataMap) {
        if (newDataMap != null && newDataMap.size() > 0) {
            logger.debug("解析完毕：共" + newDataMap.size() + "个监测类型");
            for (Map.Entry<String, Map<String, Map<String, List<Object[]>>>> setInfoIdMap : newDataMap.entrySet()) {
                logger.debug("监测类型： " + setInfoIdMap.getKey() + " 共有：" + setInfoIdMap.getValue().size() + " 个监测设置项");
                if (setInfoIdMap.getValue() != null) {
                    for (Map.Entry<String, Map<String, List<Object[]>>> me : setInfoIdMap.getValue().entrySet()) {
                        if (me.getValue() != null) {
                            logger.debug("监测设置id: " + me.getKey() + " 共包含：" + me.getValue().size() + " 节点");
                            for (Map.Entry<String, List<Object[]>> seqMe : me.getValue().entrySet()) {
                                if (seqMe.getValue() != null) {
                                    logger.debug("seqId : " + seqMe.getKey() + " 共包含：" + seqMe.getValue().size() + " 条监测数据");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 将解析后的监测数据格式化为CSV字节
     */
    private byte[] objectToString(Object[] temInfo) {
        byte[] dsb = null;

        try {
            int index = 0;

            // The header row has 12 fields, the length that call treats as the new format, so a
            // saved file parses back through resoveNewData. Record indices 9 and 11 to 13 are not
            // written.
            String[] totalData = new String[12];
            totalData[index++] = (String) temInfo[0];
            totalData[index++] = (String) temInfo[1];
            String checkType = totalData[index++] = (String) temInfo[2];
            totalData[index++] = (String) temInfo[3];
            totalData[index++] = temInfo[4] + "";
            totalData[index++] = temInfo[5] + "";
            totalData[index++] = temInfo[6] + "";
            totalData[index++] = temInfo[7] + "";
            totalData[index++] = temInfo[8] + "";

            totalData[index++] = temInfo[10] + "";
            totalData[index++] = temInfo[14] + "";
            totalData[index++] = temInfo[15] + "";

            List<String> showNumList = (List<String>) temInfo[30];
            List<String> plevelList = (List<String>) temInfo[31];
            List<String> alarmList = (List<String>) temInfo[32];

            List<String[]> dataList = new LinkedList<String[]>();
            dataList.add(totalData);
            // 获取检测结果 主要是detail表中的数据
            List<Map<String, String>> details = (List<Map<String, String>>) temInfo[16];
            if (details != null && details.size() > 0) {
                String value;

                // 1 获取表字段 获取字段名长度
                Map<Integer, TableColumnsModel> tableMap = Common.getTableMap().get(checkType);
                Map<String, Integer> fieldMap = fieldNameToLower(tableMap);

                dataList.add(new String[]{"details", details.size() + ""});

                List<String[]> detailDataList = new LinkedList<String[]>();
                String fieldName;
                int listIndex = 0;
                for (Map<String, String> temp : details) {
                    // Detail rows are as wide as the table's column map plus 4. Slots 0 to 2 hold
                    // this row's entries from the lists at indices 30 to 32. Each remaining field
                    // goes to its column position plus 2.
                    String[] tempDetail = new String[tableMap.size() + 4];

                    tempDetail[0] = showNumList.get(listIndex);
                    tempDetail[1] = plevelList.get(listIndex);
                    tempDetail[2] = alarmList.get(listIndex);

                    for (Map.Entry<String, String> tempEntry : temp.entrySet()) { // 遍历信息
                        fieldName = tempEntry.getKey().toLowerCase();

                        // Key, time and state columns are left out of the detail row. A field
                        // missing from the table map makes fieldMap.get return null, the unboxing
                        // throws, and the catch below turns that into a null result.
                        if (!"seq_id".equals(fieldName) && !"detectioned_state".equals(fieldName) && !"detection_set_info_id".equals(fieldName)
                                && !"data_check_time_digital".equals(fieldName) && !"data_check_time".equals(fieldName)
                                && !"data_arrive_time_digital".equals(fieldName) && !"data_arrive_time".equals(fieldName)) {
                            value = tempEntry.getValue();
                            int arrIndex = fieldMap.get(fieldName) + 2;
                            tempDetail[arrIndex] = value;
                        }
                    }

                    detailDataList.add(tempDetail);
                    listIndex++;
                }
                dataList.addAll(detailDataList);

                // Only system-info records that also have details get these blocks. Net rows come
                // before disk rows, and each block starts with a row holding its name and count.
                if ("systeminfo".equalsIgnoreCase(checkType)) {
                    List<String[]> netList = (List<String[]>) temInfo[25];
                    if (netList != null && netList.size() > 0) {
                        dataList.add(new String[]{"net", netList.size() + ""});
                        dataList.addAll(netList);
                    }

                    List<String[]> diskList = (List<String[]>) temInfo[24];
                    if (diskList != null && diskList.size() > 0) {
                        dataList.add(new String[]{"disk", diskList.size() + ""});
                        dataList.addAll(diskList);
                    }
                }
            }

            dsb = CSVUtils.csvBytesPrinter1(dataList, Constants.COMMON_TEXT_CODING);
        } catch (Exception e) {
            // On any failure null is returned, and call still adds that null to the batch backup
            // list.
            e.printStackTrace();
            logger.error("Conversion from Object[] to byte[] failure", e);
        }

        return dsb;
    }

    /**
     * 将字段名全部转为小写
     *
     * @param tableMap
     * @return
     */
    private Map<String, Integer> fieldNameToLower(Map<Integer, TableColumnsModel> tableMap) {
        String fieldName;
        TableColumnsModel column;
        Map<String, Integer> result = new HashMap<String, Integer>();
        if (tableMap != null && tableMap.size() > 0) {
            for (Map.Entry<Integer, TableColumnsModel> temp : tableMap.entrySet()) {
                column = temp.getValue();
                if (column != null) {
                    // Maps each column's lower-cased name to its key in tableMap. Null columns are
                    // skipped, and a null or empty map gives an empty result.
                    fieldName = column.getFiledName().toLowerCase();
                    result.put(fieldName, temp.getKey());
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * 一条监测数据对应多条日志
     *
     * @param info
     * @param head
     * @return
     */
    private List<String> generateLog(byte[] info, String head) {
        List<String> warnInfoList = new ArrayList<String>();
        try {
            // Parses the serialized record back into rows, so each CSV row becomes one log line
            // prefixed by the head text and the current time in milliseconds. On a parse failure,
            // the lines built so far are returned.
            List<String[]> strsList = CSVUtils.csvBytesParser(info, Constants.COMMON_TEXT_CODING);
            String time = System.currentTimeMillis() + "";
            for (String[] strArr : strsList) {
                warnInfoList.add(head + "  " + time + "  " + StringUtils.join(strArr, ","));
            }
            return warnInfoList;
        } catch (Exception e) {
            // 日志生成失败时忽略
        }
        return warnInfoList;
    }

    private void printLogs(List<String> logList) {
        for (String log : logList) {
            logger.info(log);
        }
    }

    public static void main(String[] args) {
    }
}
