/*
 * Turns one detection run into CSV rows and hands the encoded bytes to Common.addDeteData.
 * createMonitorData splits each detail record on SEPARATOR and passes it to getAlarmState, which
 * tests every alarm rule against the record and uses getAlarmSymbol for the operator wording. The
 * per-record results are merged into a 12-column summary row, then a counted "details" section,
 * then one counted section per related-data entry. Exceptions are logged and never thrown to the
 * caller.
 */
package com.obretia.server.thread.monitor.util;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.CSVUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MonitorUtil {

    // class 日志
    private static Logger logger = Logger.getLogger(MonitorUtil.class);
    // 监测明细数据 字段分隔符
    public static final String SEPARATOR = "@#@";
    
    /**
     * 生成监测数据，以CSV格式保存
     * 
     * @param ip
     * @param setInfo
     * @param startTime
     * @param alarmInfos
     * @param detectInfo
     */
    public static void createMonitorData(String ip, SetInfo setInfo, Long startTime, List<AlarmInfo> alarmInfos,
            DetectInfo detectInfo) {
        
        // One timestamp feeds both the write-time column and the next-check calculation, so the
        // two columns always agree.
        Date writeDate = new Date(); // 数据生成时间
        int testTimes = detectInfo.getTestTimes();
        
        try {
            
            // Whole seconds elapsed since the detection started, measured at this moment.
            String checkDelayTime = getCheckDelayTime(detectInfo.getCheckTime());
            // The status stays "right" unless there are no detail records (error) or some record
            // fires a rule (wrong); once wrong, it never returns to right.
            int totalStatus = Constants.DETECTION_INFO_DETEC_RIGHT;// 默认检测成功
            int totalAlarmLevel = 99; // 默认监测合并数据的报警级别
            StringBuffer functionSb = new StringBuffer();
            // Each entry holds three alarm columns followed by that record's own fields.
            List<String[]> detailDataList = new LinkedList<String[]>();
            
            // With no detail records, no detail rows are built and the "details" section header
            // below carries a count of 0.
            if (detectInfo == null || detectInfo.getDetailDatas() == null || detectInfo.getDetailDatas().size() == 0) {
                totalStatus = Constants.DETECTION_INFO_DETEC_ERROR;// 检测失败
                logger.info("预设监测 setId: " + setInfo.getId() + " > " + setInfo.getCheckTypeName() + "_"
                        + setInfo.getProcessIden() + "，获取数据失败");
            } else {
                List<String> detailDatas = detectInfo.getDetailDatas();
                for (int i = 0; i < detailDatas.size(); i++) {
                    
                    String[] detailData = detailDatas.get(i).split(SEPARATOR);
                    int index = 0;
                    String[] dataArr = new String[3 + detailData.length];
                    
                    // The result layout is [fields, levels, thresholds, description, lowest
                    // level]; a non-empty first element means at least one rule fired for this
                    // record.
                    String[] alarmArr = getAlarmState(detailData, alarmInfos);
                    if (alarmArr == null || !"".equals(alarmArr[0])) {
                        totalStatus = Constants.DETECTION_INFO_DETEC_WRONG;// 检测出现异常
                        // 监测数据中每条记录的 报警字段、级别、阈值数值
                        dataArr[index++] = alarmArr[0];
                        dataArr[index++] = alarmArr[1];
                        dataArr[index++] = alarmArr[2];
                        
                        if (!"".equals(alarmArr[4]) && totalAlarmLevel > Integer.parseInt(alarmArr[4])) {
                            totalAlarmLevel = Integer.parseInt(alarmArr[4]);
                        }
                    } else { // 检测未出现异常
                        dataArr[index++] = "";
                        dataArr[index++] = "";
                        dataArr[index++] = "";
                    }
                    
                    // With several records, each non-empty description is prefixed by the record's
                    // first field in 【】 and ended with "</br>", so sources can be told apart; a
                    // single record's text is appended bare.
                    if ((detailDatas.size() > 1) && (alarmArr[3].length() > 0)) {
                        functionSb.append("【" + detailData[0] + "】 " + alarmArr[3] + "</br>");
                    } else {
                        functionSb.append(alarmArr[3]);
                    }
                    
                    // 检测明细数据
                    for (int j = 0; j < detailData.length; j++) {
                        // Record fields start at column 3. Example: "eth0@#@85" with rule 2 (level
                        // 3, threshold 80) firing gives ["2","3","80","eth0","85"].
                        dataArr[index + j] = detailData[j];
                    }
                    detailDataList.add(dataArr);
                    
                }
            }
            
            //获取监测的结果，并生成总数据
            int index = 0;
            // Column order: id from ip, set id, check type, process, start time, delay seconds,
            // write time, test count, next check time, status, desc info, function description.
            String[] totalData = new String[12];
            totalData[index++] = Common.getUUIDByIp(ip) + "";
            totalData[index++] = setInfo.getId() + "";
            totalData[index++] = setInfo.getCheckTypeName();
            totalData[index++] = setInfo.getProcessIden();
            totalData[index++] = startTime + "";
            totalData[index++] = checkDelayTime;
            totalData[index++] = writeDate.getTime() + "";
            totalData[index++] = testTimes + "";
            // Write time plus the set's gap in minutes, in epoch milliseconds.
            totalData[index++] = getNextCheckTime(writeDate, setInfo.getCheckGap().intValue());
            totalData[index++] = totalStatus + "";
            totalData[index++] = detectInfo == null ? "" : detectInfo.getDescInfo();
            // The check-type comparison ignores case. That type always reports descInfo; other
            // types use the collected rule descriptions and fall back to descInfo when those are
            // blank.
            if (Constants.DETEC_NMSC_STR.toLowerCase().equals(setInfo.getCheckTypeName().toLowerCase())) {
                totalData[index++] = detectInfo == null ? "" : detectInfo.getDescInfo();
            } else {
                totalData[index++] = StringUtils.isBlank(functionSb.toString()) ? detectInfo == null ? "" : detectInfo
                        .getDescInfo() : functionSb.toString();
            }
            
            List<String[]> dataList = new LinkedList<String[]>();
            dataList.add(totalData);
            
            // Each section is a [name, row count] header followed by exactly that many rows, so a
            // reader can split the flat list back into sections.
            dataList.add(new String[] { "details", detailDataList.size() + "" });
            dataList.addAll(detailDataList);
            
            if (detectInfo != null && detectInfo.getRelatedDatas() != null) {
                // Related sections follow the map's own iteration order.
                Set<Map.Entry<String, List<String[]>>> set = detectInfo.getRelatedDatas().entrySet();
                for (Map.Entry<String, List<String[]>> entry : set) {
                    dataList.add(new String[] { entry.getKey(), entry.getValue().size() + "" });
                    dataList.addAll(entry.getValue());
                }
            }
            
            for (String[] val : dataList) {
                logger.debug(Arrays.toString(val));
            }
            
            // 保存监测数据
            try {
                // Saving has its own catch, so a serialization or storage failure is logged apart
                // from a failure while building the rows.
                Common.addDeteData(CSVUtils.csvBytesPrinter1(dataList, Constants.COMMON_TEXT_CODING));
                logger.debug("监测数据以 CSV格式 保存完成");
            } catch (Exception e) {
                logger.error("Monitoring data to save exceptions in CSV format", e);
            }
        } catch (Exception e) {
            // Any earlier exception ends up here, for example a NumberFormatException from a
            // numeric rule, and then nothing is saved for this run.
            logger.error("Error generating monitoring data", e);
        }
    }
    
    /**
     * 根据获取的监测数据，判断是否触发 阈值报警和获取 结果描述
     * 
     * @param sysData
     *            获取到的监测数据
     * @return
     */
    private static String[] getAlarmState(String[] sysData, List<AlarmInfo> alarmInfos) {
        // The first four slots collect "|"-joined fields, levels, thresholds and "；"-ended
        // sentences; the last slot holds the lowest level among the rules that fired.
        String[] strs = { "", "", "", "", "" };
        // A null rule list leaves every slot empty, including the level; an empty list instead
        // yields "99" in the last slot.
        if (alarmInfos == null) {
            return strs;
        }
        int maxAlarmLevel = 99;
        
        for (AlarmInfo alarm : alarmInfos) {
            // showNum is a 1-based column; a rule that points past the record, such as showNum 5
            // on a 4-field record, is ignored.
            if (sysData.length < alarm.getShowNum()) {
                continue;
            }
            String data = sysData[alarm.getShowNum() - 1];
            boolean alarmFlag = false;
            // 判断是否报警
            if ("equals".equalsIgnoreCase(alarm.getPoliceSysmbols())) { // 字符串等于
                if (data.equals(alarm.getPoliceValue())) {
                    alarmFlag = true;
                }
            } else if ("include".equalsIgnoreCase(alarm.getPoliceSysmbols())) { // 字符串包含
                if (data.contains(alarm.getPoliceValue())) {
                    alarmFlag = true;
                }
            } else if ("exclude".equalsIgnoreCase(alarm.getPoliceSysmbols())) { // 字符串不包含
                if (!data.contains(alarm.getPoliceValue())) {
                    alarmFlag = true;
                }
            } else { // 数值比较
                // Any other operator parses both sides as doubles, and the sign of the difference
                // decides: data "85", threshold "80", ">" gives 5 > 0, so the rule fires. An
                // unrecognized operator never fires but still parses.
                double result = Double.parseDouble(data) - Double.parseDouble(alarm.getPoliceValue());
                if ((">".equals(alarm.getPoliceSysmbols()) && result > 0)
                        || ("<".equals(alarm.getPoliceSysmbols()) && result < 0)
                        || ("=".equals(alarm.getPoliceSysmbols()) && result == 0)
                        || (">=".equals(alarm.getPoliceSysmbols()) && result >= 0)
                        || ("<=".equals(alarm.getPoliceSysmbols()) && result <= 0)) {
                    alarmFlag = true;
                }
            }
            
            // 获取报警描述
            String sysmbol = getAlarmSymbol(alarm.getPoliceSysmbols(), alarmFlag);
            // Only rules that fire add to the field, level and threshold lists and can lower the
            // level; every rule that is checked adds a sentence to the description.
            if (alarmFlag) { // 超出正常范围
                strs[0] += alarm.getShowNum() + "|"; // 报警字段
                strs[1] += alarm.getPoliceLevel() + "|"; // 报警级别
                strs[2] += alarm.getPoliceValue() + "|"; // 报警阈值
                // The sentence joins the field comment, actual value, unit, operator text, literal
                // key strings, threshold and unit.
                strs[3] += alarm.getFiledCommonts() + sysData[alarm.getShowNum() - 1] + alarm.getPoliceUnit() + sysmbol
                        + "i18n_server.MonitorUtil.warnValue_n81i" + alarm.getPoliceValue()
                        + alarm.getPoliceUnit() + "  i18n_server.MonitorUtil.abnormal_n81i；";
                if (maxAlarmLevel > alarm.getPoliceLevel()) {
                    maxAlarmLevel = alarm.getPoliceLevel();
                }
            } else { // 在正常范围内
                strs[3] += alarm.getFiledCommonts() + sysData[alarm.getShowNum() - 1] + alarm.getPoliceUnit() + sysmbol
                        + "i18n_server.MonitorUtil.warnValue_n81i" + alarm.getPoliceValue()
                        + alarm.getPoliceUnit() + "  i18n_server.MonitorUtil.normal_n81i；";
            }
        }
        
        // Removes one trailing separator from each of the first four slots: "2|4|" becomes "2|4",
        // and the final "；" of the description is dropped.
        for (int i = 0; i < strs.length - 1; i++) {
            if (strs[i].length() > 0) {
                strs[i] = strs[i].substring(0, strs[i].length() - 1);
            }
        }
        // Example: with levels 3 and 1 both fired, the lowest, 1, is stored; "99" means nothing
        // fired.
        strs[strs.length - 1] = maxAlarmLevel + "";
        return strs;
    }
    
    /**
     * 获取报警符号对应的关系
     * 
     * @param oldSymbol
     * @return
     */
    private static String getAlarmSymbol(String oldSymbol, boolean alarmFlag) {
        String symbol = "";
        
        // A fired comparison operator maps to its own key string; a fired text operator passes
        // through unchanged.
        if (alarmFlag) {
            if (">".equals(oldSymbol)) {
                symbol = "i18n_server.MonitorUtil.gt_n81i";
            } else if (">=".equals(oldSymbol)) {
                symbol = "i18n_server.MonitorUtil.out_n81i";
            } else if ("<".equals(oldSymbol)) {
                symbol = "i18n_server.MonitorUtil.lt_n81i";
            } else if ("<=".equals(oldSymbol)) {
                symbol = "i18n_server.MonitorUtil.in_n81i";
            } else if ("=".equals(oldSymbol)) {
                symbol = "i18n_server.MonitorUtil.eq_n81i";
            } else {
                symbol = oldSymbol;
            }
        } else {
            // A non-fired operator maps to a separate key, and text operators are negated
            // (include↔exclude, equals→"not equals"); an unknown operator gives "".
            if (">".equals(oldSymbol)) {
                symbol = "i18n_server.MonitorUtil.in_n81i";
            } else if (">=".equals(oldSymbol)) {
                symbol = "i18n_server.MonitorUtil.lt_n81i";
            } else if ("<".equals(oldSymbol)) {
                symbol = "i18n_server.MonitorUtil.out_n81i";
            } else if ("<=".equals(oldSymbol)) {
                symbol = "i18n_server.MonitorUtil.gt_n81i";
            } else if ("=".equals(oldSymbol)) {
                symbol = "i18n_server.MonitorUtil.notEquels_n81i";
            } else if ("equals".equalsIgnoreCase(oldSymbol)) {
                symbol = "not equals";
            } else if ("include".equalsIgnoreCase(oldSymbol)) {
                symbol = "exclude";
            } else if ("exclude".equalsIgnoreCase(oldSymbol)) {
                symbol = "include";
            }
        }
        return symbol;
    }
    
    /**
     * @param checkTime
     * @return 检测所用的时间（秒）
     */
    private static String getCheckDelayTime(Long checkTime) {
        // Example: a check that started 2500 ms ago gives "2", because integer division drops the
        // fraction.
        long val = System.currentTimeMillis() - checkTime;
        return (val / 1000) + "";
    }
    
    private static String getNextCheckTime(Date now, int gap) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Calendar rolls over hours and days: a gap of 5 adds 300000 ms.
        cal.add(Calendar.MINUTE, gap);
        return cal.getTimeInMillis() + "";
    }
}
