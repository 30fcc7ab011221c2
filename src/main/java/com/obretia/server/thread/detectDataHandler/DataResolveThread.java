/*
 * Turns raw monitoring payloads into parsed records and routes them to shared queues. The run loop
 * takes byte arrays from Common's detection-data queue and parses them as CSV. resolveData sends
 * the rows to the old-format or new-format parser, each of which builds a 34-slot Object[] record.
 * The loop then moves that record's detail rows, and for system-info records its disk and net
 * rows, into typed queues before handing the record itself to putDetectInfoQueue. When the backlog
 * is too large, or when the thread stops, payloads are written unparsed to CSV files by
 * saveByteToFile. Parsing relies on two shared lookups in Common: the column layouts keyed by
 * check type, and the alarm rules keyed by monitoring-setting id.
 */
package com.obretia.server.thread.detectDataHandler;

import com.alibaba.druid.support.json.JSONUtils;
import com.fang.lang.Db;
import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.TableColumnsModel;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.service.CommonService;
import com.obretia.server.util.CSVUtils;
import com.obretia.server.util.FileUtils;
import com.obretia.server.util.StringUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Runs as a single long-lived task; all parsing state except the date formatter lives in method
 * locals, so each payload is handled independently.
 */
public class DataResolveThread implements Runnable{

    private static Logger logger = Logger.getLogger(DataResolveThread.class);
    /**
     * Formats epoch milliseconds for DATE columns and time fields in every parsed map;
     * SimpleDateFormat keeps mutable state, and this one is shared by all parse calls on the same
     * instance.
     */
    private SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
    /**
     * Fetched once when the class loads and used only by getPortNameBySeqId for the switch-port
     * lookup.
     */
    private static Db db = Common.getDb();

    @Override
    public void run() {
		// A fixed thread name lets log lines from this loop be told apart from other workers.
		Thread.currentThread().setName("Data Resolve Thread");
        logger.info("监测数据解析线程开始运行");
        while (true) {
            // The stop flag and the interrupt status are checked before every take, so a stop
            // request takes effect only after the current payload finishes.
            if (Common.isStop() || Thread.currentThread().isInterrupted()){
                break;
            }else {
                try {
                    // takeDeteDataQueue can throw InterruptedException, which the catch below
                    // turns into a loop exit; a null or zero-length payload is skipped without
                    // parsing.
                    byte[] data = Common.takeDeteDataQueue();
                    if (data != null && data.length > 0) {
                        // Backpressure: when the INFO queue already holds more than
                        // MAX_DETECT_DATA_RESOVE_LIMIT_NUM entries, the raw bytes go to disk
                        // unparsed and continue skips the parse. For example, with a limit of 1000
                        // and 1001 queued entries, the payload is saved to a file.
                        Queue queue = Common.DETECT_QUEUE.get("INFO");
                        if (queue != null && queue.size() > Constants.MAX_DETECT_DATA_RESOVE_LIMIT_NUM){
                            logger.warn("Excesive monitoring data："+ queue.size()+"pieces， data written to the hard disk");
                            saveByteToFile(data);
                            continue;
                        }
                        // 1、接收并拆分字节
                        List<String[]> strsList = CSVUtils.csvBytesParser(data, Constants.COMMON_TEXT_CODING);
                        if (strsList != null && strsList.size() > 0) {
                            // A null result means the first row was too short or failed
                            // validation; in that case nothing is queued for this payload.
                            Object[] result = this.resolveData(strsList);
                            if (result != null) {
                                // Slot 2 holds the check type and slot 16 the detail map list,
                                // matching the slot layout built by both parsers.
                                String checkType = (String) result[2];
                                List<Map<String, String>> detaiList = (List<Map<String, String>>) result[16];
                                if (detaiList != null && detaiList.size() > 0) {
                                    // Detail rows are queued under their check type, and slot 16
                                    // is cleared afterwards so the record sent to
                                    // putDetectInfoQueue no longer carries the rows already
                                    // queued.
                                    Common.putAllDetectQueue(checkType, detaiList);
                                    result[16] = null;
                                }
                                // Only system-info records have disk (slot 24) and net (slot 25)
                                // lists, because both parsers fill those slots only for that type.
                                if (Constants.DETEC_SYSTEMINFO_STR.equalsIgnoreCase(checkType)) {
                                    // The net and disk lists go to the fixed NET_STR and DISK_STR
                                    // queues, and their slots are cleared in the same way as slot
                                    // 16.
                                    List<Map<String, String>> netList = (List<Map<String, String>>) result[25];
                                    if (netList != null && netList.size() > 0) {
                                        Common.putAllDetectQueue("NET_STR", netList);
                                        result[25] = null;
                                    }
                                    List<Map<String, String>> diskList = (List<Map<String, String>>) result[24];
                                    if (diskList != null && diskList.size() > 0) {
                                        Common.putAllDetectQueue("DISK_STR", diskList);
                                        result[24] = null;
                                    }
                                }
                                //摆渡
                                Common.putDetectInfoQueue(result);
                            }
                        }
                    }
                }catch (InterruptedException e){
                    // cancel(true) mostly finds the thread waiting in take, which clears the flag
                    break;
                }catch (Exception e){
                    // Any other failure is logged and the loop moves on to the next payload, so
                    // one malformed message does not end the thread.
                    logger.error("",e);
                }
            }
        }
        logger.info("线程停止前将所有缓存数据写到文件");
        byte[] data = null;
        //程序退出则继续将队列的数据写到文件，防止数据丢失
        while ((data = Common.pollDeteDataQueue())!= null){
            saveByteToFile(data);
        }
        logger.info("监测数据解析线程停止运行");
    }

    /**
     * 功能描述: 解析监测数据
     *
     * 正常解析的数据最少有12个字段
     * @param list
     * @return
     */
    public Object[] resolveData(List<String[]> list) throws Exception{
        // Dispatches on the field count of the first row: more than 12 goes to the old parser,
        // exactly 12 to the new parser, and fewer than 12 yields null. For example, a 15-field row
        // is old format, a 12-field row is new format, and an 11-field row is rejected.
        Object[] detecInfo = null;
        String[] detailsStr = list.get(0);
        if (detailsStr != null){
            if (detailsStr.length > 12){
                logger.debug("旧格式数据");
                detecInfo = this.resoveOldData(list);
            }else if (detailsStr.length < 12){
                logger.debug("基本数据解析长度："+detailsStr.length+" 小于最小解析标准，不予解析；");
            }else {
                logger.debug("新格式数据");
                detecInfo = this.resoveNewData(list);
            }
        }
        return detecInfo;
    }

    /**
     * 功能描述: 根据seqId 获取该节点上设置监测的交换机端口名称
     */
    public static List<String> getPortNameBySeqId(String seqId){
        // Returns the name_flag values of the leaf rows in node_figure_info for this seqid whose
        // port_set_state is 1 or null. It returns null both when no row matches and when the query
        // throws SQLException, which is only logged, so callers must null-check the result.
        logger.debug("获取端口名称：seqId = "+seqId);
        List<String> result = null;
        StringBuffer sql = new StringBuffer();
        sql.append(" select  t.name_flag from node_figure_info t ");
        sql.append(" where  (t.port_set_state = 1 or t.port_set_state is null)  ");
        sql.append(" and seqid  =  ? ");
        sql.append("  and t.name_flag is not null  and t.is_leaf = 1   ");
        try {
            List<Map<String, Object>> list = db.select(sql.toString(), new Object[]{seqId});
            if (list != null && list.size() > 0){
                // Presized to the row count, with one name added per row in query order.
                result = new ArrayList<>(list.size());
                for(Map<String, Object> m : list){
                    result.add((String) m.get("name_flag"));
                }
				return result;
            }
        } catch (SQLException e) {
            logger.warn("",e);
        }
        return result;
    }

    /**
     *功能描述 : 解析旧格式数据
     *旧格式数据解析结果：
     *         0：   seqId(String)         节点id
     *         1：   setInfoId(String)     监测设置id
     *         2：   checkType(String)     监测类型
     *         3：   process(String)       监测进程
     *         4：   startTime(long)       监测服务启动时间
     *         5：   delayTime(int)        监测时延
     *         6：   checkTime(long)       本次监测时间
     *         7：   currentTimes(int)     尝试次数
     *         8：   nextCheckTime(long)   下次开始监测时间
     *         9：   arriveTime(long)      监测数据到达服务器时间
     *         10：  detectionState(int)   执行状态
     *         12：  policeLevel(int)      报警最高等级
     *         14：  dsinfo(String)        报警描述
     *         15：  pdata(String)         服务详细描述
     *         16：  datailList(map集合)   监测数据详细
     *         17：  delyFlag(boolean)
     *         18：  urgentLevel(int)      通知级别 (value:0,紧急通知；value:1,一般通知)
     *         19：  alarmInfo(String)     报警内容
     *         24：  disklist (List<Map<String, String>>)  磁盘数据
     *         25：  netlist (List<Map<String, String>>)   网络数据
     *         30：  showNumList
     *         31：  plevelList
     *         32：  alarmList
     * @param dataList 数据集合
     * @return 解析结果
     */
    public Object[] resoveOldData(List<String[]> dataList) throws Exception{
        // Parses the old layout, in which base fields 0–14 and the single detail record share the
        // first row. System-info payloads also carry disk and net sections in later rows, and
        // these are read through the same iterator.
        if (dataList == null || dataList.size() == 0){
            logger.debug("旧格式监测数据解析：数据内容为空，不予解析;");
            return null;
        }
        Object[] detectInfo = null;
        Iterator<String[]> strsIte = dataList.iterator();
        String[] datas = null;
        //基本字段
        if (strsIte != null && strsIte.hasNext()){
            datas = strsIte.next();
        }
        if (datas == null) {
            logger.debug("旧格式监测数据解析：数据内容为空，不予解析;");
            return null;
        }

        //日志输出
        if (datas.length > 0){
            String dateTime=null;
            // Only used for the debug line; a non-numeric field 6 throws NumberFormatException
            // here, which leaves the method and is logged by run.
            if(datas.length > 6){
                dateTime = format.format(Long.parseLong(datas[6]));
            }
            logger.debug("监测数据-旧格式 监测时间》"+dateTime+"  内容》"+Arrays.toString(datas));
            //解析字段数量过少直接返回
            if (datas.length < 15){
                logger.debug("旧格式监测数据解析：数据解析长度："+datas.length+" 小于最小解析标准，不予解析；");
                return null;
            }
        }else {
            return null;
        }

        String seqId =null;
        String setInfoId = null;
        String checkType = null;
        String process = null;
        Long startTime = null;
        Integer delayTime = null;
        Long checkTime = null;
        Integer currentTimes = null;
        Long nextCheckTime = null;
        // state stays -1 unless field 9 parses; pl starts at 99 so that the smallest level parsed
        // from field 11 replaces it.
        int state = -1;
        String showNums = null;
        String pLevel =null;
        int pl = 99;
        String pValue =null;
        String dsinfo = null;
        String pdata =null;
        // Validation messages are gathered here rather than thrown, so a single log line can
        // report every bad field; any content causes the record to be rejected.
        StringBuffer errorInfo = new StringBuffer();
        boolean delyFlag = true;
        try {
            //节点信息id
            seqId = datas[0];
            // seqId must be non-empty and must pass StringUtil.isNumber; a failure is recorded,
            // and checking continues with the next field.
            if (StringUtils.isEmpty(seqId)){
                errorInfo.append("Location0data node seqId (physical host ID) cannot be empty；");
            }else if (!StringUtil.isNumber(seqId)){
                errorInfo.append("Location0data node seqId (Physical Host ID) is not a positive integer:"+seqId);
            }
            //监测设置信息id
            setInfoId = datas[1];
            if (StringUtils.isEmpty(setInfoId)){
                errorInfo.append("位置1数据 监测设置ID不能为空；");
            }else if (!StringUtil.isNumber(setInfoId) && !"0".equals(setInfoId)){
                errorInfo.append("位置1数据 监测设置ID不是整数(包括0):"+setInfoId);
            }
            //监测类型
            checkType = datas[2];
            if (StringUtils.isEmpty(checkType)){
                errorInfo.append("位置2数据 监测类别不能为空；");
            }
            //执行进程名称
            process = datas[3];
            //监测服务启动时间
            String startTimeStr = datas[4];
            if (StringUtils.isNotEmpty(startTimeStr)){
                try {
                    startTime = Long.parseLong(startTimeStr);
                }catch (Exception e){
                    errorInfo.append("位置4数据 “"+startTimeStr+"” 监测服务启动时间须为整形数:"+startTimeStr);
                }
            }else {
                errorInfo.append("位置4数据 监测服务启动时间不能为空；");
            }
            //延时时长
            String delayTimeStr = datas[5];
            // Unlike the other numeric fields, an empty delay is allowed and leaves delayTime null
            // without recording an error.
            if (StringUtils.isNotEmpty(delayTimeStr)){
                try {
                    delayTime = Integer.parseInt(delayTimeStr);
                }catch (Exception e){
                    errorInfo.append("位置5数据 “"+delayTime+"” 检测时延（秒）须为整形数:"+delayTime);
                }
            }
            //本次检测时间
            String checkTimeStr = datas[6];
            if (StringUtils.isNotEmpty(checkTimeStr)){
                try {
                    checkTime = Long.parseLong(checkTimeStr);
                }catch (Exception e){
                    errorInfo.append("位置6数据 “"+checkTimeStr+"” 本次检测时间须为整形数:"+checkTime);
                }
            }else {
                errorInfo.append("位置6数据 本次检测时间不能为空；");
            }
            //尝试次数
            String currentTimesSre = datas[7];
            if (StringUtils.isNotEmpty(currentTimesSre)){
                try {
                    currentTimes = Integer.parseInt(currentTimesSre);
                }catch (Exception e){
                    errorInfo.append("位置7数据 “"+currentTimesSre+"” 尝试次数须为整形数:"+currentTimes);
                }
            }else {
                errorInfo.append("位置7数据 尝试次数不能为空；");
            }
            //下次计划检测时间
            String nextCheckTimeStr = datas[8];
            if (StringUtils.isNotEmpty(nextCheckTimeStr)){
                try {
                    nextCheckTime = Long.parseLong(nextCheckTimeStr);
                }catch (Exception e){
                    errorInfo.append("位置8数据 “"+nextCheckTimeStr+"” 下次计划监测时间须为整形数:"+nextCheckTime);
                }
            }else {
                errorInfo.append("位置8数据 尝试次数不能为空；");
            }
            //执行状态
            String stateStr = datas[9];
            if (StringUtils.isNotEmpty(stateStr)){
                try {
                    state = Integer.parseInt(stateStr);
                }catch (Exception e){
                    errorInfo.append("位置9数据 “"+stateStr+"” 执行状态须为整形数:"+state);
                }
            }else {
                errorInfo.append("位置9数据 执行状态不能为空；");
            }
            //监测设置行显ID集合
            showNums = datas[10];
            //告警级别
            pLevel = datas[11];
            // Field 11 holds levels separated by '|' (escaped because split takes a regex). Empty
            // pieces are skipped and the minimum is kept: "3|1||2" gives pl = 1. A non-numeric
            // piece throws, and the outer catch rejects the record.
            String[] nums0= pLevel.split("\\|");
            for(String num : nums0){
                if (StringUtils.isEmpty(num)){
                    continue;
                }
                int level = Integer.parseInt(num);
                if (pl > level){
                    pl = level;
                }
            }
            // A state of -1 replaces the level computed from field 11 with a fixed failure level,
            // which depends on whether the check type is NMSC.
            if (state == -1){
                if(checkType.equalsIgnoreCase(Constants.DETEC_NMSC_STR)){
                    pl = Constants.DETECT_FAIL_NMSC_POLICE_LEVEL;
                }else {
                    pl = Constants.DETECT_FAIL_NON_NMSC_POLICE_LEVEL;
                }
            }
            //告警值
            pValue = datas[12];
            //报警内容
            dsinfo = datas[13];
            if (StringUtils.isNotEmpty(dsinfo)){
                // Converts </br> to newlines and then, if the default-charset byte length exceeds
                // VARCHAR_MAX_LENGTH, shortens the text with StringUtil.substring.
                dsinfo = dsinfo.replaceAll("</br>","\n");
                if(dsinfo.getBytes().length > Constants.VARCHAR_MAX_LENGTH){
                    dsinfo = StringUtil.substring(dsinfo,Constants.VARCHAR_MAX_LENGTH);
                }
            }
            //服务详细描述
            pdata = datas[14];
            if (StringUtils.isNotEmpty(pdata)){
                pdata = pdata.replaceAll("</br>","\n");
                if(pdata.getBytes().length > Constants.VARCHAR_MAX_LENGTH){
                    pdata = StringUtil.substring(pdata,Constants.VARCHAR_MAX_LENGTH);
                }
            }else {
                // An empty detail text falls back to dsinfo, which has already been converted and
                // shortened above.
                pdata = dsinfo;
            }
        }catch (Exception e){//如果发生异常则不对异常类型数据进行接收
            String s = "基本数据部分解析失败"+e.getMessage();
            logger.warn(s);
            errorInfo.append(s);

        }
        if (errorInfo.length() != 0){
            logger.error("          第一步-1： 旧格式监测数据解析异常：  seqId:"+seqId+",setInfoId:"+setInfoId+",checkType:"+checkType
                +" checkTime:"+(checkTime == null ? null : new Date(checkTime))+" 监测数据解析异常："+ errorInfo);
            return null;
        }

        // A negative execution state skips detail-column parsing; the record is still built and
        // returned with a null detail list.
        if(state < 0){
            delyFlag = false;
        }

        // Captured once so that the record and every detail, disk and net map carry the same
        // arrival stamp.
        Calendar arriveTime = Calendar.getInstance();
        // Slots that are never assigned stay null; the meaning of each slot is documented above
        // the method.
        detectInfo = new Object[34];
        detectInfo[0] = seqId;
        detectInfo[1] = setInfoId;
        detectInfo[4] = startTime;
        detectInfo[5] = delayTime;
        detectInfo[6] = checkTime;
        detectInfo[7] = currentTimes;
        detectInfo[8] = nextCheckTime;
        detectInfo[2] = checkType;
        detectInfo[15] = pdata;
        detectInfo[9] = arriveTime.getTimeInMillis();
        detectInfo[10] = state;
        detectInfo[12]= pl;
        detectInfo[14]= dsinfo;
        detectInfo[3] = process;
        // The old format has a single showNums/level/value triple, which is wrapped in one-element
        // lists so that slots 30–32 match the per-row lists of the new format.
        List<String> showNumList = new LinkedList<>();
        List<String> plevelList = new LinkedList<>();
        List<String> alarmList = new LinkedList<>();
        showNumList.add(showNums);
        plevelList.add(pLevel);
        alarmList.add(pValue);
        detectInfo[30] = showNumList;
        detectInfo[31] = plevelList;
        detectInfo[32] = alarmList;
        Map<String, String> detail = new HashMap<>();
        // Maps 0-based column positions to column models for this check type; if no layout exists,
        // detail parsing is skipped rather than the payload being rejected.
        Map<Integer, TableColumnsModel> tableMap = Common.getTableMap().get(checkType);
        if (tableMap == null || tableMap.size() == 0){
            logger.error(checkType+"无法获取表结构");
            delyFlag = false;
        }
        List<Map<String, String>> detaiList = null;
        if(delyFlag){
            // 3、开始数据封装
            detaiList = new ArrayList<>();
            // Column data starts right after base fields 0–14.
            int index = 15;
            try {
                int i = 0;
                // Walks positions 0,1,2… until every layout entry is filled, skipping positions
                // with no model without consuming data. The guard ends the walk once more
                // positions than entries have been tried, which stops it when keys are sparse or
                // two columns share a name.
                while (detail.size() < tableMap.size()) {
                    TableColumnsModel field = tableMap.get(i);
                    i++;
                    if ((i - 1) > tableMap.size()){
                        break;
                    }
                    if (field != null) {
                        // Running out of data sets this column and every later one to null,
                        // because index does not advance. For example, with three columns and a
                        // 17-field row, columns 0 and 1 take fields 15 and 16, and column 2 gets
                        // null.
                        if (index == datas.length) {
                            //当前位置为空，表明当前表字段信息已经解析完
                            detail.put(field.getFiledName(), null);
                            continue;
                        }
                        try {
                            String fileType = field.getFiledType().toUpperCase();
                            // A numeric DATE value is read as epoch milliseconds and formatted;
                            // any other non-empty text is stored trimmed, unchanged.
                            if ("DATE".equals(fileType)) {//日期
                                if (StringUtils.isNotEmpty(datas[index]) && StringUtils.isNumeric(datas[index])) {
                                    detail.put(field.getFiledName(), format.format(new Date(Long.parseLong(datas[index].trim()))));
                                } else {
                                    detail.put(field.getFiledName(), datas[index].trim());
                                }
                            } else if ("NUMBER".equals(fileType)) {
                                // Blank or rational values are stored trimmed; text containing "
                                // days, " is converted by CommonService.getLongTimeStr; anything
                                // else fails the column.
                                if (StringUtils.isBlank(datas[index]) || StringUtil.isRationalNumber(datas[index])) {
                                    detail.put(field.getFiledName(), (datas[index].trim()));
                                }else if(datas[index].trim().contains(" days, ")){
                                    detail.put(field.getFiledName(), CommonService.getLongTimeStr(datas[index].trim()));
                                } else {
                                    throw new Exception("NUMBER数据格式错误！");
                                }
                            } else {
                                // Other columns are expected to be typed VARCHAR2(n): the regex
                                // leaves just n, for example "VARCHAR2(64)" becomes "64", and
                                // longer values fail. A type that does not match leaves
                                // non-digits, so parseInt throws and the column fails too.
                                String length = fileType.replaceAll("VARCHAR2\\((\\d+)\\)", "$1");
                                if (Integer.parseInt(length) < datas[index].trim().length()) {
                                    throw new Exception("VARCHAR2数据格式错误！");
                                }
                                detail.put(field.getFiledName(), (datas[index].trim()));
                            }
                        } catch (Exception e) {
                            // One bad column rejects the whole payload; the message includes the
                            // full row joined by commas, with the trailing comma removed.
                            errorInfo.append(checkType + " 表字段集合信息解析失败；");
                            errorInfo.append(field.getFiledName() + "字段取值" + datas[index] + "发生错误；异常数据行：");
                            for (String string : datas) {
                                errorInfo.append(string).append(',');
                            }
                            errorInfo.deleteCharAt(errorInfo.length() - 1);
                            logger.error("          第一步-1： 旧格式监测数据解析异常：" + " seqId:" + seqId + ",setInfoId:" + setInfoId + ",checkType:" + checkType
                                    + " checkTime:" + new Date(checkTime) + " 监测数据解析异常：" + errorInfo);
                            return null;
                        }
                        // index advances only after a modelled column has consumed a field, which
                        // keeps data positions aligned with the layout.
                        index++;
                    }
                }
                //添加监测数据的额外信息
                detail.put("SEQ_ID", seqId);
                //判断当前数据是否为正常!
                detail.put("DETECTIONED_STATE", state + "");
                detail.put("DETECTION_SET_INFO_ID", setInfoId + "");
                detail.put("DATA_CHECK_TIME_DIGITAL", checkTime + "");
                detail.put("DATA_CHECK_TIME", format.format(new Date(checkTime)));
                detail.put("DATA_ARRIVE_TIME_DIGITAL", arriveTime.getTimeInMillis() + "");
                detail.put("DATA_ARRIVE_TIME", format.format(arriveTime.getTime()));
                detaiList.add(detail);
            } catch (Exception e) {
                // Failures outside the per-column try, such as a null checkTime in the date
                // formatting, are only logged; the record is still returned with an empty detail
                // list.
                String s = "详细数据部分解析失败"+e.getMessage();
                logger.warn(s);
            }
        }

        // 1 is the general notification level and 0 the urgent one; the failure state uses
        // per-type constants instead.
        int urgentLevel = 1;
        if (state == -1){
            if(checkType.equalsIgnoreCase(Constants.DETEC_NMSC_STR)){
                urgentLevel = Constants.DETECT_FAIL_NMSC_POLICE_EMERGENT;
            }else {
                urgentLevel = Constants.DETECT_FAIL_NON_NMSC_POLICE_EMERGENT;
            }
        }
        String[] nums= showNums.split("\\|");
        String[] levels = pLevel.split("\\|");
        pValue.split("\\|");
        // The alarm rules for this monitoring setting; with none configured, every position is
        // skipped and the alarm text stays empty.
        List<AlarmInfo> aList = Common.getAlarmInfoMap().get(setInfoId);
        Iterator<AlarmInfo> iteAlarmList = null;
        String cpInfoTmp="";
        StringBuffer alarmInfo = new StringBuffer();
        // Alarm text is built only for state 0; other states leave slot 19 empty.
        if(state == 0){
            int pl0 = 99;
            //填报警信息
            for(int i=0;i<nums.length; i++){
                String num = nums[i];//实际表字段ID
                if(StringUtils.isEmpty(num) || aList == null || aList.size() == 0){
                    continue;
                }
                iteAlarmList = aList.iterator();
                cpInfoTmp = "";
                while (iteAlarmList.hasNext()) {
                    AlarmInfo elem = iteAlarmList.next();
                    if(elem.getShowNum().toString().equals(nums[i])){//比较行显ID判断是否警告信息处理
                        try {
                            // Keeps the lowest level seen; ties re-run the check, and the urgent
                            // level is 0 only when that lowest level equals LEVEL_OF_EMERGENCY.
                            if (pl0 >= Integer.parseInt(levels[i].trim())){
                                pl0 = Integer.parseInt(levels[i].trim());
                                if(pl0 == Constants.LEVEL_OF_EMERGENCY){
                                    urgentLevel = 0;
                                }else{
                                    urgentLevel = 1;
                                }
                            }
                        }catch (Exception e){
                            logger.error("旧格式监测数据-修改正告警级别时，解析告警level:"+levels[i]+" 异常",e);
                        }
                        String filedName = "";
                        String filedComments = "";
                        if (tableMap != null){
                            // The rule's showNum is also used as a layout position, which gives
                            // the column name whose value is read from the parsed detail map.
                            TableColumnsModel tm = tableMap.get(elem.getShowNum());
                            filedName = tm==null?"":tm.getFiledName();
                            filedComments = tm==null?"":tm.getFiledComments();
                        }
                        cpInfoTmp += (" ");
                        // The rule's own field comment is used as the label when present;
                        // otherwise the column name is used.
                        cpInfoTmp += StringUtils.isEmpty(elem.getFiledCommonts()) ? filedName : elem.getFiledCommonts() ;
                        cpInfoTmp += (" 为："+detail.get(filedName));
                        // A unit stored as the literal text "null" is treated the same as a
                        // missing unit.
                        cpInfoTmp += (elem.getPoliceUnit() == null ? "" : ("null".equals(elem.getPoliceUnit()) ? "" : elem.getPoliceUnit()));
                        cpInfoTmp += ("   报警级别："+levels[i]);
                        cpInfoTmp += (" \n");
                    }
                }
                // For NMSC checks the text is still built, but it is not added to the alarm
                // content.
                if (!Constants.DETEC_NMSC_STR.equalsIgnoreCase(checkType)){
                    alarmInfo.append(cpInfoTmp);
                }
            }
        }
        detectInfo[19] = alarmInfo.toString();
        detectInfo[18] = urgentLevel;
        detectInfo[17] = delyFlag;
        detectInfo[16] = detaiList;

        // 2、接收存储磁盘 和流量数据
        if (Constants.DETEC_SYSTEMINFO_STR.equalsIgnoreCase(checkType)){
            while(strsIte.hasNext()){
                String[] detailsArr = strsIte.next();
                if(detailsArr == null || detailsArr.length == 0){
                    continue;
                }
                // A header that does not have exactly two fields ends section parsing, and the
                // record is returned with whatever has been gathered so far.
                if (detailsArr.length != 2){
                    return detectInfo;
                }
                if ("disk".equalsIgnoreCase(detailsArr[0])){
                    List<Map<String ,String>> infoList = new ArrayList<>();
                    // endNum counts down once per row taken. A count of 2 reads two rows; an empty
                    // count starts at 0, goes to -1 on the first row, never reaches 0 again, and
                    // so reads every remaining row.
                    int endNum = StringUtils.isEmpty(detailsArr[1]) ? 0 : Integer.parseInt(detailsArr[1]);
                    while (strsIte.hasNext()){
                        endNum--;
                        String[] detailsArr0 = strsIte.next();
                        int len = detailsArr0.length;
                        Map<String ,String> diskInfo = new HashMap<>();
                        // Missing disk fields become empty strings rather than nulls, so every
                        // disk map has the same keys.
                        diskInfo.put("DISK_RANG", len > 0 ? detailsArr0[0] : "");
                        diskInfo.put("DISK_SIZE", len > 1 ? detailsArr0[1] : "");
                        diskInfo.put("DATA_CHECK_TIME_DIGITAL", checkTime +"");
                        diskInfo.put("DATA_CHECK_TIME", format.format(new Date(checkTime)));
                        diskInfo.put("DATA_ARRIVE_TIME_DIGITAL", arriveTime.getTimeInMillis() + "");
                        diskInfo.put("DATA_ARRIVE_TIME", format.format(arriveTime.getTime()));
                        diskInfo.put("DETECTION_SET_INFO_ID", setInfoId + "");
                        diskInfo.put("SEQ_ID", seqId + "");
                        diskInfo.put("DETECTIONED_STATE", state + "");
                        infoList.add(diskInfo);
                        if (endNum == 0){
                            logger.debug("disk解析完成 跳出循环");
                            break;
                        }
                    }
                    if (infoList.size() > 0){
                        detectInfo[24] = infoList;
                    }
                }else if ("net".equalsIgnoreCase(detailsArr[0])){
                    List<Map<String ,String>> infoList = new ArrayList<>();
                    int endNum = StringUtils.isEmpty(detailsArr[1]) ? 0 : Integer.parseInt(detailsArr[1]);
                    while (strsIte.hasNext()){
                        endNum--;
                        String[] netInfoTmp = strsIte.next();
                        int len = netInfoTmp.length;
                        Map<String ,String> netInfo = new HashMap<>();
                        // Net rows are positional: name, state, speed, IP, subnet mask, gateway
                        // and MAC in fields 0–6, each defaulting to "".
                        if (len > 0){
                            netInfo.put("NET_NAME", netInfoTmp[0]);
                        }else {
                            netInfo.put("NET_NAME", "");
                        }
                        if (len > 1){
                            netInfo.put("NET_STATE", netInfoTmp[1]);
                        }else {
                            netInfo.put("NET_STATE", "");
                        }
                        if (len > 2){
                            netInfo.put("NET_SPEED", netInfoTmp[2]);
                        }else {
                            netInfo.put("NET_SPEED","");
                        }
                        if (len > 3){
                            netInfo.put("NET_IP", netInfoTmp[3]);
                        }else {
                            netInfo.put("NET_IP","");
                        }
                        if (len > 4){
                            netInfo.put("NET_SUBMASK", netInfoTmp[4]);
                        }else {
                            netInfo.put("NET_SUBMASK","");
                        }
                        if (len > 5){
                            netInfo.put("NET_GATEWAY", netInfoTmp[5]);
                        }else {
                            netInfo.put("NET_GATEWAY","");
                        }
                        if (len > 6){
                            netInfo.put("NET_MAC", netInfoTmp[6]);
                        }else {
                            netInfo.put("NET_MAC","");
                        }
                        netInfo.put("DATA_CHECK_TIME",format.format(new Date(checkTime)));
                        netInfo.put("DATA_ARRIVE_TIME",format.format(arriveTime.getTime()));
                        netInfo.put("DATA_CHECK_TIME_DIGITAL",checkTime+"");
                        netInfo.put("DATA_ARRIVE_TIME_DIGITAL",arriveTime.getTimeInMillis() + "");
                        netInfo.put("DETECTION_SET_INFO_ID",setInfoId+ "");
                        netInfo.put("SEQ_ID",seqId+ "");
                        netInfo.put("DETECTIONED_STATE",state + "");
                        infoList.add(netInfo);
                        if (endNum == 0){
                            break;
                        }
                    }
                    if (infoList.size() > 0){
                        detectInfo[25] = infoList;
                    }
                }
            }
        }
        return detectInfo;
	}

	/**
	 * 功能描述 解析新格式监测数据
     *新格式数据解析结果：
     *         0：	seqId(String)         节点id
     *         1：	setInfoId(String)     监测设置id
     *         2：	checkType(String)     监测类型
     *         3：	process(String)       监测进程
     *         4：	startTime(long)       监测服务启动时间
     *         5：	delayTime(int)        监测时延
     *         6：	checkTime(long)       本次监测时间
     *         7：	currentTimes(int)     尝试次数
     *         8：	nextCheckTime(long)   下次开始监测时间
     *         9：	arriveTime(long)      监测数据到达服务器时间
     *         10：	detectionState(int)   执行状态
     *         12：	policeLevel(int)      报警最高等级
     *         14：	dsinfo(String)        报警描述
     *         15：	pdata(String)         服务详细描述
     *         16：	datailList(map集合)   监测数据详细
     *         17：	delyFlag(boolean)
     *         18：	urgentLevel(int)      通知级别 (value:0,紧急通知；value:1,一般通知)
     *         19：	alarmInfo(String)     报警内容
     *         20：	boolean (默认false)
     *         21：	boolean (默认false)
     *         22：	long (默认-1)
     *         24：	disklist (List<Map<String, String>>)  磁盘数据
     *         25：	netlist (List<Map<String, String>>)   网络数据
     *         30：	showNumList
     *         31：	plevelList
     *         32：	alarmList
     *
     * @param   dataList 数据集合
     * @return  解析结果
     */
     public Object[] resoveNewData(List<String[]> dataList) throws Exception{
        // Parses the new layout: a 12-field base row, then a "details" section with one row per
        // detail record, then disk and net sections for system-info payloads. Detail rows can also
        // change the payload-wide state, alarm level and description, as in the switch-port
        // checks.
        if (dataList == null || dataList.size() == 0){
            return null;
        }
        // resolveData only sends exactly 12 fields here, but the check also protects direct
        // callers.
        if (dataList.get(0).length < 12){ // 基础字段少于12个，不予解析
            return null;
        }
        Object[] detectInfo = null;
        Iterator<String[]> strsIte = dataList.iterator();
        String[] datas = strsIte.next();
        String seqId =null;
        String setInfoId = null;
        String checkType = null;
        String process = null;
        Long startTime = null;
        Integer delayTime = null;
        Long checkTime = null;
        Integer currentTimes = null;
        Long nextCheckTime = null;
        int state = -1;
        String dsinfo = null;
        String pdata =null;
        StringBuffer errorInfo = new StringBuffer();
        boolean delyFlag = true;
        Long stateChangeTime = null;
        // Fields 0–9 are validated exactly as in the old format; fields 10 and 11 carry
        // description text and detail text instead of levels.
        try {
            //节点信息id
            seqId = datas[0];
            if (StringUtils.isEmpty(seqId)){
                errorInfo.append("Location0data node seqId (physical host ID) cannot be empty；");
            }else if (!StringUtil.isNumber(seqId)){
                errorInfo.append("Location0data node seqId (physical host ID) is not a positive integer:"+seqId);
            }
            //监测设置信息id
            setInfoId = datas[1];
            if (StringUtils.isEmpty(setInfoId)){
                errorInfo.append("Location1data Monitoring Settings ID cannot be emp；");
            }else if (!StringUtil.isNumber(setInfoId) && !"0".equals(setInfoId)){
                errorInfo.append("Location1Data Monitoring setting ID is not an integer (can be 0, the default system basic information is set to 0):"+setInfoId);
            }
            //监测类型
            checkType = datas[2];
            if (StringUtils.isEmpty(checkType)){
                errorInfo.append("位置2数据 监测类别不能为空；");
            }
            //执行进程名称
            process = datas[3];
            //监测服务启动时间
            String startTimeStr = datas[4];
            if (StringUtils.isNotEmpty(startTimeStr)){
                try {
                    startTime = Long.parseLong(startTimeStr);
                }catch (Exception e){
                    errorInfo.append("位置4数据 “"+startTimeStr+"” 监测服务启动时间须为整形数:"+startTimeStr);
                }
            }else {
                errorInfo.append("位置4数据 监测服务启动时间不能为空；");
            }
            //延时时长
            String delayTimeStr = datas[5];
            if (StringUtils.isNotEmpty(delayTimeStr)){
                try {
                    delayTime = Integer.parseInt(delayTimeStr);
                }catch (Exception e){
                    errorInfo.append("位置5数据 “"+delayTime+"” 检测时延（秒）须为整形数:"+delayTime);
                }
            }
            //本次检测时间
            String checkTimeStr = datas[6];
            if (StringUtils.isNotEmpty(checkTimeStr)){
                try {
                    checkTime = Long.parseLong(checkTimeStr);
                }catch (Exception e){
                    errorInfo.append("位置6数据 “"+checkTimeStr+"” 本次检测时间须为整形数:"+checkTime);
                }
            }else {
                errorInfo.append("位置6数据 本次检测时间不能为空；");
            }
            //尝试次数
            String currentTimesSre = datas[7];
            if (StringUtils.isNotEmpty(currentTimesSre)){
                try {
                    currentTimes = Integer.parseInt(currentTimesSre);
                }catch (Exception e){
                    errorInfo.append("位置7数据 “"+currentTimesSre+"” 尝试次数须为整形数:"+currentTimes);
                }
            }else {
                errorInfo.append("位置7数据 尝试次数不能为空；");
            }
            //下次计划检测时间
            String nextCheckTimeStr = datas[8];
            if (StringUtils.isNotEmpty(nextCheckTimeStr)){
                try {
                    nextCheckTime = Long.parseLong(nextCheckTimeStr);
                }catch (Exception e){
                    errorInfo.append("位置8数据 “"+nextCheckTimeStr+"” 下次计划监测时间须为整形数:"+nextCheckTime);
                }
            }else {
                errorInfo.append("位置8数据 尝试次数不能为空；");
            }
            //执行状态
            String stateStr = datas[9];
            if (StringUtils.isNotEmpty(stateStr)){
                try {
                    state = Integer.parseInt(stateStr);
                }catch (Exception e){
                    errorInfo.append("位置9数据 “"+stateStr+"” 执行状态须为整形数:"+state);
                }
            }else {
                errorInfo.append("位置9数据 执行状态不能为空；");
            }
            //服务描述
            dsinfo = datas[10];
            //服务详细描述
            pdata = datas[11];
            if (StringUtils.isNotEmpty(pdata)){
                pdata = pdata.replaceAll("</br>","\n");
                if(pdata.getBytes().length > Constants.VARCHAR_MAX_LENGTH){
                    pdata = StringUtil.substring(pdata,Constants.VARCHAR_MAX_LENGTH);
                }
            }else {
                pdata = dsinfo;
            }
        }catch (Exception e){//如果发生异常则不对异常类型数据进行接收
            String s = "基本数据部分解析失败"+e.getMessage();
            logger.warn(s);
            errorInfo.append(s);

        }
        if (errorInfo.length() != 0){
            logger.error("          第一步-1： 新格式监测数据解析异常：" + " seqId:" + seqId + ",setInfoId:" + setInfoId + ",checkType:" + checkType
                    + " checkTime:" + (checkTime == null ? null : new Date(checkTime)) + " 监测数据解析异常："+ errorInfo);
            // The whole payload is logged as JSON so that a rejected message can be inspected.
            logger.error("错误数据内容如下 ： "+ JSONUtils.toJSONString(dataList));
            return null;
        }
        if(state < 0){
            delyFlag = false;
        }

        Calendar arriveTime = Calendar.getInstance();
        detectInfo = new Object[34];
        detectInfo[0] = seqId;
        detectInfo[1] = setInfoId;
        detectInfo[4] = startTime;
        detectInfo[5] = delayTime;
        detectInfo[6] = checkTime;
        detectInfo[7] = currentTimes;
        detectInfo[8] = nextCheckTime;
        detectInfo[2] = checkType;
        detectInfo[15] = pdata;
        detectInfo[9] = arriveTime.getTimeInMillis();
        detectInfo[3] = process;
        Map<Integer, TableColumnsModel> tableMap = Common.getTableMap().get(checkType);
        if (tableMap == null || tableMap.size() == 0){
            logger.error(checkType+"无法获取表结构");
            delyFlag = false;
        }
        // Starts as an empty list rather than null, so slot 16 is always a list in new-format
        // records.
        List<Map<String, String>> detaiList = new ArrayList<>();
        // 2、 开始解析服务信息detai详细数据；
        int pLevel = 99;//最高告警级别
        StringBuffer alarmInfo = new StringBuffer();
        int urgentLevel = 1;
        // Detail sections are read only when the state is non-negative and a column layout exists
        // for the check type.
        if (delyFlag) {
            //处理服务列表信息
            while (strsIte.hasNext()) {
                String[] detailsArr = strsIte.next();
                if (detailsArr == null || detailsArr.length == 0) {
                    continue;
                }
                if (detailsArr.length != 2) {
                    //错误的数据类型
                    break;
                }

                // Headers other than "details" are passed over here; after the first details
                // section the outer loop ends, and the iterator then resumes at the disk/net
                // parsing below.
                if ("details".equalsIgnoreCase(detailsArr[0])) {
                    //进入服务列表部分
                    //处理多条服务信息延时数据
                    int endNum = StringUtils.isEmpty(detailsArr[1]) ? 0 : Integer.parseInt(detailsArr[1]);

                    List<String> portNameList = null;//用来存储利于端口监测判断的端口名集合
                    // The configured port names are fetched once per payload, and only for switch
                    // checks that declare at least one detail row.
                    if (endNum > 0 && Constants.DETEC_SWITCH_STR.equalsIgnoreCase(checkType)) {
                        // 交换机端口监测
                        // 比较端口延时数据中的端口与设置的端口是否对应
                        //获取端口名称

                        portNameList = getPortNameBySeqId(seqId);
                    }
                    List<String> showNumList = new LinkedList<>();
                    List<String> plevelList = new LinkedList<>();
                    List<String> alarmList = new LinkedList<>();
                    // Ends either when the rows run out, at which point a leading "$@$" is
                    // stripped from dsinfo ("$@$abc" becomes "abc", while "$@$" alone is left as
                    // is), or when the declared count reaches 0.
                    while (true) {
                        if (!strsIte.hasNext()) {
                            //数据读完时，判断备注信息是否有特殊前缀$@$
                            if (dsinfo.startsWith("$@$") && dsinfo.length() > 3){
                                dsinfo = dsinfo.substring(3,dsinfo.length());
                            }
                            break;
                        }
                        endNum--;
                        String[] detailsArr0 = strsIte.next();
                        Map<String, String> detail = new HashMap<>();
                        if (detailsArr0 != null && detailsArr0.length > 0) {
                            // Each detail row holds the show-number list, the level list and the
                            // alarm values in fields 0–2, with layout columns starting at field 3.
                            String showNumStr = detailsArr0[0];
                            String pLevelStr = detailsArr0[1];
                            String alarmValue = detailsArr0[2];
                            showNumList.add(showNumStr);
                            plevelList.add(pLevelStr);
                            alarmList.add(alarmValue);
                            int index = 3;
                            try {
                                int i = 0;
                                while (detail.size() < tableMap.size()) {
                                    TableColumnsModel field = tableMap.get(i);
                                    i++;
                                    if ((i - 1) > tableMap.size()){
                                        break;
                                    }
                                    if (field != null) {
                                        if (index == detailsArr0.length) {
                                            //当前位置为空，表明当前表字段信息已经解析完
                                            detail.put(field.getFiledName(), null);
                                            continue;
                                        }
                                        try {
                                            String fileType = field.getFiledType().toUpperCase();
                                            String col = detailsArr0[index];
                                            if ("DATE".equals(fileType)) {//日期
                                                // Unlike the old format, blank DATE and NUMBER
                                                // values are stored as null here rather than as
                                                // trimmed empty text.
                                                if (StringUtils.isBlank(col)) {
                                                    detail.put(field.getFiledName(),null);
                                                } else if (StringUtils.isNumeric(col)) {
                                                    detail.put(field.getFiledName(), format.format(new Date(Long.parseLong(col.trim()))));
                                                } else {
                                                    detail.put(field.getFiledName(), col.trim());
                                                }
                                            } else if ("NUMBER".equals(fileType)) {
                                                if(StringUtils.isBlank(col)){
                                                    detail.put(field.getFiledName(),null);
                                                }else if (StringUtil.isRationalNumber(col)) {
                                                    detail.put(field.getFiledName(), (col.trim()));
                                                }else if (col.trim().contains(" days, ")){
                                                    detail.put(field.getFiledName(), CommonService.getLongTimeStr(col.trim()));
                                                } else {
                                                    throw new Exception("NUMBER数据格式错误！");
                                                }
                                            } else {
                                                String length = fileType.replaceAll("VARCHAR2\\((\\d+)\\)", "$1");
                                                if (Integer.parseInt(length) < col.trim().length()) {
                                                    throw new Exception("VARCHAR2数据格式错误！");
                                                }
                                                detail.put(field.getFiledName(), (col.trim()));
                                            }
                                        } catch (Exception e) {
                                            errorInfo.append(checkType+ " 表字段集合信息解析失败；");
                                            errorInfo.append(field.getFiledName() + "字段取值" + detailsArr0[index]  + "发生错误；异常数据行：");
                                            for (String string : detailsArr0) {
                                                errorInfo.append(string).append(',');
                                            }
                                            errorInfo.deleteCharAt(errorInfo.length() - 1);
                                            logger.error("          第一步-1： 新格式监测数据解析异常："  + " seqId:" + seqId + ",setInfoId:" + setInfoId + ",checkType:" + checkType
                                                    + " checkTime:" + new Date(checkTime) + " 监测数据解析异常："+ errorInfo,e);
                                            // A single bad column rejects the whole payload,
                                            // including detail rows that parsed earlier.
                                            return null;
                                        }
                                        index++;
                                    }
                                }
                                //添加监测数据的额外信息
                                detail.put("SEQ_ID", seqId);
                                //判断当前数据是否为正常!
                                String detailDetectionState = "";
                                // A row with a blank level list counts as normal ("1"); any level
                                // text marks it abnormal ("0").
                                if (StringUtils.isBlank(pLevelStr)){
                                    detailDetectionState = "1";
                                }else {
                                    detailDetectionState = "0";
                                }

                                // Port checks apply only to rows that are still normal and whose
                                // port name in field 4 is one of the configured names.
                                if (portNameList != null && portNameList.size() > 0) {// 交换机端口监测
                                    // 比较端口延时数据中的端口与设置的端口是否对应
                                    if ("1".equals(detailDetectionState)) {
                                        String ifDescr = detailsArr0[4];
                                        if (portNameList.contains(ifDescr)){
                                            String ifAdminStatus = detailsArr0[9];
                                            //禁用状态
                                            if ("2".equals(ifAdminStatus)){
                                                state = 0;
                                                dsinfo += "i18n_server.CommonService.dsinfo1_n81i" + ifDescr + "i18n_server.CommonService.dsinfo1.exception_n81i";
                                                detailDetectionState = "0";
                                                pLevel = Constants.PORT_ALARM_LEVEL;
                                            }
                                            if ("1".equals(detailDetectionState) && Constants.PORT_ZERO_WARNING_FLAG){
                                                // Fields 25 and 29 are the inbound and outbound
                                                // speeds, with null or empty read as 0. With in 0
                                                // and out 0 the sum is 0 and an alarm is raised;
                                                // with in 0.5 and out 0 the row stays normal.
                                                double inOctetsSpeed = detailsArr0[25] == null ? 0 : ("".equals(detailsArr0[25])? 0:Double.parseDouble(detailsArr0[25].trim()));
                                                double outOctetsSpeed = detailsArr0[29] == null ? 0 : ("".equals(detailsArr0[29])? 0:Double.parseDouble(detailsArr0[29].trim()));
                                                logger.info("test:port:inOctetsSpeed="+inOctetsSpeed+";outOctetsSpeed="+outOctetsSpeed);

                                                if ((inOctetsSpeed + outOctetsSpeed) <= 0){
                                                    state = 0;
                                                    //(端口：XXX：吞吐量为0异常)
                                                    dsinfo += "i18n_server.CommonService.dsinfo1_n81i" + ifDescr + "i18n_server.CommonService.dsinfo1.exception_n81i,inOctetsSpeed=" + inOctetsSpeed + ",outOctetsSpeed=" + outOctetsSpeed +",sum="+(inOctetsSpeed + outOctetsSpeed);
                                                    detailDetectionState = "0";
                                                    pLevel = Constants.PORT_ALARM_LEVEL;
                                                }
                                            }

                                        }
                                    }
                                }
                                detail.put("DETECTIONED_STATE", detailDetectionState);
                                detail.put("DETECTION_SET_INFO_ID", setInfoId + "");
                                detail.put("DATA_CHECK_TIME_DIGITAL", checkTime + "");
                                detail.put("DATA_CHECK_TIME", format.format(new Date(checkTime)));
                                detail.put("DATA_ARRIVE_TIME_DIGITAL", arriveTime.getTimeInMillis() + "");
                                detail.put("DATA_ARRIVE_TIME", format.format(arriveTime.getTime()));
                                detaiList.add(detail);

                                // state applies to the whole payload, so once it is 0, either from
                                // field 9 or from a port check, this row and every later row add
                                // alarm text.
                                if (state == 0){//等于 0 的时候视为异常，填写告警信息
                                    //填报警信息
                                    String[] nums = showNumStr.split("\\|");
                                    String[] levels = pLevelStr.split("\\|");
                                    alarmValue.split("\\|");
                                    List<AlarmInfo> aList = Common.getAlarmInfoMap().get(setInfoId);
                                    Iterator<AlarmInfo> ite = null;
                                    for (int m = 0; m < nums.length; m++) {
                                        String num = nums[m];//实际表字段ID
                                        if (StringUtils.isEmpty(num) || aList == null || aList.size() == 0) {
                                            continue;
                                        }
                                        ite = aList.iterator();
                                        String cpInfo = "";
                                        while (ite.hasNext()) {
                                            AlarmInfo elem = ite.next();
                                            if (elem.getShowNum().toString().equals(nums[m])) {
                                                //比较行显ID判断是否警告信息
                                                logger.debug( "********修正的告警级别："+elem.getPoliceLevel() );
                                                try {
                                                    // Same lowest-level rule as the old format, but
                                                    // pLevel is shared across rows, so the final level
                                                    // is the lowest over the whole details section.
                                                    if (pLevel >= Integer.parseInt(levels[m].trim())) {
                                                        pLevel = Integer.parseInt(levels[m].trim());
                                                        if (pLevel == Constants.LEVEL_OF_EMERGENCY) {
                                                            urgentLevel = 0;
                                                        } else {
                                                            urgentLevel = 1;
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    logger.error("新格式监测数据-修改正告警级别时，解析告警level:" + levels[m] + " 异常", e);
                                                }
                                                String filedName = "";
                                                String filedComments = "";
                                                if (tableMap != null) {
                                                    TableColumnsModel tm = tableMap.get(elem.getShowNum());
                                                    filedName = tm == null ? "" : tm.getFiledName();
                                                    filedComments = tm == null ? "" : tm.getFiledComments();
                                                }
                                                cpInfo += (" ");
                                                cpInfo += StringUtils.isEmpty(elem.getFiledCommonts()) ? filedName : elem.getFiledCommonts();
                                                cpInfo += (" i18n_server.CommonService.for_n81i：" + detail.get(filedName));
                                                cpInfo += (elem.getPoliceUnit() == null ? "" : ("null".equals(elem.getPoliceUnit()) ? "" : elem.getPoliceUnit()));
                                                cpInfo +=  "   i18n_server.CommonService.policyLevel_n81i：" + levels[m] ;
                                                cpInfo += (" \n");
                                            }
                                        }
                                        if (!Constants.DETEC_NMSC_STR.equalsIgnoreCase(checkType)) {
                                            alarmInfo.append(cpInfo);
                                        }
                                    }
                                }
                            }catch (Exception e){
                                String s = "详细数据部分解析失败"+e.getMessage();
                                logger.warn(s);
                            }
                        }
                        // The same three list objects are reassigned after every row; if the
                        // section has no rows, slots 30–32 stay null.
                        detectInfo[30] = showNumList;
                        detectInfo[31] = plevelList;
                        detectInfo[32] = alarmList;
                        if (endNum == 0){
                            break;
                        }
                    }
                    // Only the first details section is read, whether it ended by count or by
                    // running out of rows.
                    break;
                }
            }
        }

        // A failed execution overrides any level or urgency derived from alarm rules with the
        // fixed per-type failure values.
        if (state == -1){
            if(checkType.equalsIgnoreCase(Constants.DETEC_NMSC_STR)){
                pLevel = Constants.DETECT_FAIL_NMSC_POLICE_LEVEL;
                urgentLevel = Constants.DETECT_FAIL_NMSC_POLICE_EMERGENT;
            }else {
                pLevel = Constants.DETECT_FAIL_NON_NMSC_POLICE_LEVEL;
                urgentLevel = Constants.DETECT_FAIL_NON_NMSC_POLICE_EMERGENT;
            }
        }
        // Conversion and truncation happen here, after any port messages have been appended, so
        // the length limit also covers those messages.
        if (StringUtils.isNotEmpty(dsinfo)){
            dsinfo = dsinfo.replaceAll("</br>","\n");
            if(dsinfo.getBytes().length > Constants.VARCHAR_MAX_LENGTH){
                dsinfo = StringUtil.substring(dsinfo,Constants.VARCHAR_MAX_LENGTH);
            }
        }
        detectInfo[10] = state;
        detectInfo[14]= dsinfo;
        detectInfo[12]= pLevel;
        detectInfo[19] = alarmInfo.toString();
        detectInfo[18] = urgentLevel;
        detectInfo[17] = delyFlag;
        detectInfo[16] = detaiList;

        // 2、接收存储磁盘 和流量数据
        if (Constants.DETEC_SYSTEMINFO_STR.equalsIgnoreCase(checkType)){
            // Continues from where the details loop stopped; disk and net sections are parsed the
            // same way as in the old format.
            while(strsIte.hasNext()){
                String[] detailsArr = strsIte.next();
                if(detailsArr == null || detailsArr.length == 0){
                    continue;
                }
                if (detailsArr.length != 2){
                    //错误的数据类型
                    break;
                }
                if ("disk".equalsIgnoreCase(detailsArr[0])){
                    List<Map<String ,String>> infoList = new ArrayList<>();
                    int endNum = StringUtils.isEmpty(detailsArr[1]) ? 0 : Integer.parseInt(detailsArr[1]);
                    while (strsIte.hasNext()){
                        endNum--;
                        String[] detailsArr0 = strsIte.next();
                        int len = detailsArr0.length;
                        Map<String ,String> diskInfo = new HashMap<>();
                        diskInfo.put("DISK_RANG", len > 0 ? detailsArr0[0] : "");
                        diskInfo.put("DISK_SIZE", len > 1 ? detailsArr0[1] : "");
                        diskInfo.put("DATA_CHECK_TIME_DIGITAL", checkTime +"");
                        diskInfo.put("DATA_CHECK_TIME", format.format(new Date(checkTime)));
                        diskInfo.put("DATA_ARRIVE_TIME_DIGITAL", arriveTime.getTimeInMillis() + "");
                        diskInfo.put("DATA_ARRIVE_TIME", format.format(arriveTime.getTime()));
                        diskInfo.put("DETECTION_SET_INFO_ID", setInfoId + "");
                        diskInfo.put("SEQ_ID", seqId + "");
                        diskInfo.put("DETECTIONED_STATE", state + "");
                        infoList.add(diskInfo);
                        if (endNum == 0){
                            logger.debug("disk解析完成 跳出循环");
                            break;
                        }
                    }
                    if (infoList.size() > 0){
                        detectInfo[24] = infoList;
                    }
                }else if ("net".equalsIgnoreCase(detailsArr[0])){
                    List<Map<String ,String>> infoList = new ArrayList<>();
                    int endNum = StringUtils.isEmpty(detailsArr[1]) ? 0 : Integer.parseInt(detailsArr[1]);
                    while (strsIte.hasNext()){
                        endNum--;
                        String[] netInfoTmp = strsIte.next();
                        int len = netInfoTmp.length;
                        Map<String ,String> netInfo = new HashMap<>();
                        if (len > 0){
                            netInfo.put("NET_NAME", netInfoTmp[0]);
                        }else {
                            netInfo.put("NET_NAME", "");
                        }
                        if (len > 1){
                            netInfo.put("NET_STATE", netInfoTmp[1]);
                        }else {
                            netInfo.put("NET_STATE", "");
                        }
                        if (len > 2){
                            netInfo.put("NET_SPEED", netInfoTmp[2]);
                        }else {
                            netInfo.put("NET_SPEED","");
                        }
                        if (len > 3){
                            netInfo.put("NET_IP", netInfoTmp[3]);
                        }else {
                            netInfo.put("NET_IP","");
                        }
                        if (len > 4){
                            netInfo.put("NET_SUBMASK", netInfoTmp[4]);
                        }else {
                            netInfo.put("NET_SUBMASK","");
                        }
                        if (len > 5){
                            netInfo.put("NET_GATEWAY", netInfoTmp[5]);
                        }else {
                            netInfo.put("NET_GATEWAY","");
                        }
                        if (len > 6){
                            netInfo.put("NET_MAC", netInfoTmp[6]);
                        }else {
                            netInfo.put("NET_MAC","");
                        }
                        netInfo.put("DATA_CHECK_TIME",format.format(new Date(checkTime)));
                        netInfo.put("DATA_ARRIVE_TIME",format.format(arriveTime.getTime()));
                        netInfo.put("DATA_CHECK_TIME_DIGITAL",checkTime+"");
                        netInfo.put("DATA_ARRIVE_TIME_DIGITAL",arriveTime.getTimeInMillis() + "");
                        netInfo.put("DETECTION_SET_INFO_ID",setInfoId+ "");
                        netInfo.put("SEQ_ID",seqId+ "");
                        netInfo.put("DETECTIONED_STATE",state + "");
                        infoList.add(netInfo);
                        if (endNum == 0){
                            break;
                        }
                    }
                    if (infoList.size() > 0){
                        detectInfo[25] = infoList;
                    }
                }
            }
        }

        // 未设置的字段填充默认值
        if (detectInfo[10] == null){
            detectInfo[10] = -1;

        }
        if (detectInfo[12] == null){
            detectInfo[12] = 99;
        }
        if (detectInfo[17] == null){
            detectInfo[17] = false;
        }
        if (detectInfo[18] == null){
            detectInfo[18] = 0;
        }
        if (detectInfo[20] == null){
            detectInfo[20] = false;
        }
        if(detectInfo[21] == null){
            detectInfo[21] = false;
        }

        if(detectInfo[22] == null){
            detectInfo[22] = -1L;
        }
        return detectInfo;

    }

    /**
     * 将异常情况下接受的数据写到文件
     */
    private void saveByteToFile(byte[] data){
        // Used both when the backlog is over its limit and when the thread stops; a failed write
        // is only logged and is not retried.
        String filePath = "";
        try{
            // Files go under a per-date folder and are named from the current milliseconds plus a
            // random number from 1 to 1,000,000; for example, Math.random() of 0.25 gives 250001.
            // This keeps two writes in the same millisecond from colliding in most cases.
            filePath = Constants.OVERRUN_DETEC_FILE_DIR+ "/" + Common.getDateDirName() + "/"+ Calendar.getInstance().getTimeInMillis()+"_"+((int)(Math.random()*1000000)+1) +".csv";
            FileUtils.wirteBytesToFile(data,filePath);
        }catch (Exception e){
            logger.error("When there is too much monitoring data ,the data is stored on the hard disk exception",e);
        }
    }


}
