package com.obretia.server.service;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.TableColumnsModel;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.StringUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommonService {
    private final Logger logger = Logger.getLogger(CommonService.class);
    private final SimpleDateFormat format =new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

    /**
     * 处理检测得到数据 ---- 新格式
     * 将检测服务的数据进行拆分准备插库
     *
     * @param strsList 一条检测信息数据
     * @param allPortName 各节点seqId对应的端口名称集合
     * @return Object[] 准备插库的对象 <br>
     * [0]= SEQ_ID，	<br>
     * [1]= detection_set_info_id,	<br>
     * [2]= checkType,	<br>
     * [3]= processId <br>
     * [4]= serverStartTime <br>
     * [5]= timeDelay,	<br>
     * [6]= checkTime,	<br>
     * [7]= tryTimes,	<br>
     * [8]= nextTime,	<br>
     * [9]= arriveTime,<br>
     * [10]= detectionState,<br>
     * [12]= policeLevel,<br>
     * [14]= detectionInfoStr,<br>
     * [15]= pdata,<br>
     * [16]=detecDatas,<br>
     * <p/>
     * [17]=detectionDataState<br>
     * [18]=urgentLevel<br>
     * [19]= alarmInfo,<br>
     * <p/>
     * [24]=SystemInfoDiskInfo<br>
     * [25]=SystemInfoNetInfo,<br>
     * [30]、[31]、[32]= showNum、pLevel、alarmValue集合<br>
     */
    public Object[] resoveNewData(List<String[]> strsList, Map<String, List<String>> allPortName) throws Exception {
        // The first row must carry at least 12 fields, because positions 0 to 11 are read without
        // further bounds checks; null means the record is discarded.
        if (strsList == null || strsList.size() == 0 || strsList.get(0).length < 12) {
            return null;
        }
        Object[] detectInfo = null;
        List<String> portNameList;
        //正式开始解析监测数据
        Iterator<String[]> strsIte = strsList.iterator();
        String datas[] = strsIte.next();
        String seqId = null;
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
        String pdata = null;
        StringBuffer errorInfo = new StringBuffer();
        boolean delyFlag = true;
        Long stateChangeTime=null;
        try {
            //监测数据中节点seqId（物理主机ID）
            seqId = datas[0];
            if (StringUtils.isEmpty(seqId)) {
                errorInfo.append("Location0data node seqId (physical host ID) cannot be empty；");
            } else if (!StringUtil.isNumber(seqId)) {
                errorInfo.append("Location0data node seqId (physical host ID) is not a positive integer:" + seqId);
            }
            //监控设置ID（可为：0、大于0的正整数）
            setInfoId = datas[1];
            if (StringUtils.isEmpty(setInfoId)) {
                errorInfo.append("Location1data Monitoring Settings ID cannot be emp；");
            } else if (!StringUtil.isNumber(setInfoId) && !"0".equals(setInfoId)) {
                errorInfo.append("Location1Data Monitoring setting ID is not an integer (can be 0, the default system basic information is set to 0):" + setInfoId);
            }
            //检测类别，详见Constants.DETEC_SWITCH_STR等
            checkType = datas[2];
            if (StringUtils.isEmpty(checkType)) {
                errorInfo.append("位置2数据 监测类别不能为空；");
            }
            //流程号
            process = datas[3];
            //监测服务启动时间
            String startTimeStr = datas[4];
            if (StringUtils.isNotEmpty(startTimeStr)) {
                try {
                    startTime = Long.parseLong(startTimeStr);
                } catch (Exception e) {
                    errorInfo.append("位置4数据 “" + startTimeStr + "” 监测服务启动时间须为整形数:" + startTime);
                }
            } else {
                errorInfo.append("位置4数据 监测服务启动时间不能为空；");
            }
            //检测时延（秒）
            String delayTimeStr = datas[5];
            if (StringUtils.isNotEmpty(delayTimeStr)) {
                try {
                    delayTime = Integer.parseInt(delayTimeStr);
                } catch (Exception e) {
                    errorInfo.append("位置5数据 “" + delayTimeStr + "” 检测时延（秒）须为整形数:" + delayTime);
                }
            }
            //本次检测时间
            String checkTimeStr = datas[6];
            if (StringUtils.isNotEmpty(checkTimeStr)) {
                try {
                    checkTime = Long.parseLong(checkTimeStr);
                } catch (Exception e) {
                    errorInfo.append("位置6数据 “" + checkTimeStr + "” 本次检测时间须为整形数:" + checkTime);
                }
            } else {
                errorInfo.append("位置6数据 本次检测时间不能为空；");
            }
            //尝试次数
            String currentTimesSre = datas[7];

            if (StringUtils.isNotEmpty(currentTimesSre)) {
                try {
                    currentTimes = Integer.parseInt(currentTimesSre);
                } catch (Exception e) {
                    errorInfo.append("位置7数据 “" + currentTimesSre + "” 尝试次数须为整形数:" + currentTimes);
                }
            } else {
                errorInfo.append("位置7数据 尝试次数不能为空；");
            }
            //下次计划监测时间(整型时间)
            String nextCheckTimeStr = datas[8];
            if (StringUtils.isNotEmpty(nextCheckTimeStr)) {
                try {
                    nextCheckTime = Long.parseLong(nextCheckTimeStr);
                } catch (Exception e) {
                    errorInfo.append("位置8数据 “" + nextCheckTimeStr + "” 下次计划监测时间须为整形数:" + nextCheckTime);
                }
            } else {
                errorInfo.append("位置8数据 尝试次数不能为空；");
            }
            //执行状态
            String stateStr = datas[9];
            if (StringUtils.isNotEmpty(stateStr)) {
                try {
                    state = Integer.parseInt(stateStr);
                } catch (Exception e) {
                    errorInfo.append("位置9数据 “" + stateStr + "” 执行状态须为整形数:" + state);
                }
            } else {
                errorInfo.append("位置9数据 执行状态不能为空；");
            }
            //详情信息，含错误原因等信息
            dsinfo = datas[10];
            //原始数据
            pdata = datas[11];
            if (StringUtils.isNotEmpty(pdata)) {
                // "</br>" is converted before measuring, so the byte limit applies to the stored
                // text; getBytes uses the platform default charset.
                pdata = pdata.replaceAll("</br>", "\n");
                if (pdata.getBytes().length > Constants.VARCHAR_MAX_LENGTH) {
                    pdata = StringUtil.substring(pdata, Constants.VARCHAR_MAX_LENGTH);
                }
            } else {
                //没有就直接放值
                pdata = dsinfo;
            }
        } catch (Exception e) {
            String s = "基本数据部分解析失败" + e.getMessage();
            logger.warn(s);
            errorInfo.append(s);
        }
        //基本数据解析有误时放弃本条数据
        if (errorInfo.length() != 0) {
            logger.error("          第一步-1： 新格式监测数据解析异常：" + " seqId:" + seqId + ",setInfoId:" + setInfoId + ",checkType:" + checkType + " checkTime:" + (checkTime == null ? null : new Date(checkTime)) + " 监测数据解析异常：" + errorInfo);
            return null;
        }

        // A negative execution state skips detail parsing and is reported as false at index 17.
        if (state < 0) {
            delyFlag = false;
        }

        //到达时间
        Calendar arriveTime = Calendar.getInstance();

        //准备输出数据
        detectInfo = new Object[33];
        detectInfo[0] = seqId;
        detectInfo[1] = setInfoId;
        //监测服务启动时间
        detectInfo[4] = startTime;
        //检测时延
        detectInfo[5] = delayTime;
        detectInfo[6] = checkTime;
        //尝试次数
        detectInfo[7] = currentTimes;
        //下次检测时间
        detectInfo[8] = nextCheckTime;
        detectInfo[2] = checkType;
        //详细信息，错误原因
        detectInfo[15] = pdata;
        // Arrival time is taken once and reused for every detail, disk and net row of this record.
        detectInfo[9] = arriveTime.getTimeInMillis();
        detectInfo[3] = process;
        // The column map is keyed by check type; without one, details are skipped just as for a
        // failed check.
        Map<Integer, TableColumnsModel> tableMap = Common.getTableMap().get(checkType);
        if (tableMap == null || tableMap.size() == 0) {
            logger.error(checkType + "无法获取表结构");
            delyFlag = false;
        }
        List<Map<String, String>> detaiList = new ArrayList<Map<String, String>>();

        // 99 is the least severe starting level; 1 in urgentLevel means not urgent.
        int pLevel = 99;
        StringBuffer alarmInfo = new StringBuffer();
        int urgentLevel = 1;
        if (delyFlag) {
            detailsLoop:
            while (strsIte.hasNext()) {
                String[] detailsArr = strsIte.next();
                if (detailsArr == null || detailsArr.length == 0) {
                    continue;
                } else if (detailsArr.length != 2) {
                    break;
                }
                if (!"details".equalsIgnoreCase(detailsArr[0])) {
                    continue;
                }
                int endNum;
                //详细数据条数
                if (StringUtils.isEmpty(detailsArr[1])) {
                    endNum = 0;
                } else {
                    // A non-numeric count is not caught here and propagates to the caller.
                    endNum = Integer.parseInt(detailsArr[1]);
                }
                portNameList=null;
                // Port names are looked up only for switch checks that announce detail rows.
                if(endNum>0&&Constants.DETEC_SWITCH_STR.equalsIgnoreCase(checkType)){
                    portNameList=allPortName.get(seqId);
                }

                List<String> showNumList = new LinkedList<String>();
                List<String> plevelList = new LinkedList<String>();
                List<String> alarmList = new LinkedList<String>();
                // A count of 0 or an empty count never meets the endNum == 0 exit, because the
                // first decrement makes it -1, so rows are read until the input runs out; a count
                // of 3 reads exactly three rows and stops.
                do {
                    if (!strsIte.hasNext()) {
                        // When the input ends inside a details section, a leading "$@$" marker is
                        // removed from dsinfo, but only if text follows it; the labelled continue
                        // then ends the outer loop as well.
                        if (dsinfo.startsWith("$@$") && dsinfo.length() > 3) {
                            dsinfo = dsinfo.substring(3, dsinfo.length());
                        }
                        continue detailsLoop;
                    }
                    --endNum;
                    String[] detailsArr0 = strsIte.next();
                    //表字段
                    Map<String, String> detail = new HashMap<String, String>();
                    if (detailsArr0 != null && detailsArr0.length > 0) {
                        String showNumStr = detailsArr0[0];
                        String pLevelStr = detailsArr0[1];
                        String alarmValue = detailsArr0[2];
                        showNumList.add(showNumStr);
                        plevelList.add(pLevelStr);
                        alarmList.add(alarmValue);

                        int index = 3;
                        try {
                            int i = 0;
                            // Table columns are keyed by position from 0 and are filled from row
                            // values starting at index 3; a null position is skipped without using
                            // up a row value, and the guard below stops the scan once positions
                            // past size + 1 have been tried.
                            while (detail.size() < tableMap.size()) {
                                TableColumnsModel field = tableMap.get(i);
                                i++;
                                if (i - 1 > tableMap.size()) {
                                    break;
                                }
                                if (field == null) {
                                    continue;
                                } else if (index == detailsArr0.length) {
                                    detail.put(field.getFiledName(), null);
                                    continue;
                                }
                                //根据tableName field
                                try {
                                    String fileType = field.getFiledType().toUpperCase();
                                    if ("DATE".equals(fileType)) {
                                        // Numeric text is read as epoch milliseconds and
                                        // formatted; other text is stored as given.
                                        if (StringUtils.isNumeric(detailsArr0[index])) {
                                            detail.put(field.getFiledName(), format.format(new Date(Long.parseLong(detailsArr0[index].trim()))));
                                        } else {
                                            detail.put(field.getFiledName(), detailsArr0[index].trim());
                                        }
                                    } else if ("NUMBER".equals(fileType)) {
                                        // Blank or rational values are kept as given; text
                                        // containing " days, " is passed through getLongTimeStr;
                                        // anything else is rejected.
                                        if (StringUtils.isBlank(detailsArr0[index]) || StringUtil.isRationalNumber(detailsArr0[index])) {
                                            detail.put(field.getFiledName(), detailsArr0[index].trim());
                                        } else if (detailsArr0[index].trim().contains(" days, ")) {
                                            detail.put(field.getFiledName(), getLongTimeStr(detailsArr0[index].trim()));
                                        } else {
                                            throw new Exception("NUMBER数据格式错误！");
                                        }
                                    } else {
                                        // Any other type is expected to read "VARCHAR2(n)", so
                                        // "VARCHAR2(64)" yields 64 and a value longer than 64
                                        // characters is rejected; a type of any other form fails
                                        // the parse and is rejected the same way.
                                        String length = fileType.replaceAll("VARCHAR2\\((\\d+)\\)", "$1");
                                        if (Integer.parseInt(length) < detailsArr0[index].trim().length()) {
                                            throw new Exception("VARCHAR2数据格式错误！");
                                        }
                                        detail.put(field.getFiledName(), detailsArr0[index].trim());
                                    }
                                } catch (Exception e) {
                                    errorInfo.append(checkType + " 表字段集合信息解析失败；");
                                    errorInfo.append(field.getFiledName() + "字段取值" + detailsArr0[index] + "发生错误；异常数据行：");
                                    for (String string : detailsArr0) {
                                        errorInfo.append(string).append(',');
                                    }
                                    // Removes the trailing comma left by the loop above.
                                    errorInfo.deleteCharAt(errorInfo.length() - 1);
                                    logger.error("          第一步-1： 新格式监测数据解析异常：" + " seqId:" + seqId + ",setInfoId:" + setInfoId + ",checkType:" + checkType + " checkTime:" + new Date(checkTime) + " 监测数据解析异常：" + errorInfo);
                                    return null;
                                }
                                index++;
                            }
                            //监测节点基本信息
                            detail.put("SEQ_ID", seqId);
                            //检测正常 标志
                            String detailDetectionState="";
                            // A blank level marks the row as normal with "1"; any level marks it
                            // as "0".
                            if (StringUtils.isBlank(pLevelStr)) {
                                detailDetectionState="1";
                            } else {
                                detailDetectionState="0";
                            }
                            // Port checks run only for switch records with configured port names,
                            // and only on rows still marked normal; positions 4, 9, 25 and 29 hold
                            // ifDescr, ifAdminStatus and the in and out octet speeds.
                            if (portNameList!=null&&portNameList.size()>0&&"1".equals(detailDetectionState)) {
                                String ifDescr=detailsArr0[4];
                                if(portNameList.contains(ifDescr)){
                                    String ifAdminStatus=detailsArr0[9];
                                    //check ifAdminStatus，运维管理状态，2=已关闭状态
                                    if ("2".equals(ifAdminStatus)) {
                                        // Forcing state to 0 sends this row and every later row
                                        // through the alarm handling below, and the level may
                                        // still be lowered there by a more severe reported level.
                                        state=0;
                                        dsinfo+="i18n_server.CommonService.dsinfo1_n81i"+ifDescr+"i18n_server.CommonService.dsinfo1.exception_n81i";
                                        detailDetectionState = "0";
                                        pLevel=Constants.PORT_ALARM_LEVEL;
                                    }
                                    if("1".equals(detailDetectionState)){
                                        // Null or empty counts as 0; any other non-numeric text
                                        // throws and is caught below, so the row is lost.
                                        double inOctetsSpeed=detailsArr0[25]==null?0d:"".equals(detailsArr0[25])?0d:Double.parseDouble(detailsArr0[25].trim());
                                        double outOctetsSpeed=detailsArr0[29]==null?0d:"".equals(detailsArr0[29])?0d:Double.parseDouble(detailsArr0[29].trim());
                                        logger.info("test:port:inOctetsSpeed="+inOctetsSpeed+";outOctetsSpeed="+outOctetsSpeed);
                                        //check ifInOctetsSpeed + ifOutOctetsSpeed <= 0
                                        if(inOctetsSpeed+outOctetsSpeed<=0d){

                                            state=0;
                                            dsinfo+="i18n_server.CommonService.dsinfo1_n81i"+ifDescr+"i18n_server.CommonService.dsinfo2.exception_n81i,inOctetsSpeed="+inOctetsSpeed+",outOctetsSpeed="+outOctetsSpeed+",sum="+(inOctetsSpeed+outOctetsSpeed);
                                            detailDetectionState = "0";
                                            pLevel=Constants.PORT_ALARM_LEVEL;
                                        }
                                    }
                                }
                            }
                            detail.put("DETECTIONED_STATE", detailDetectionState);
                            detail.put("detection_set_info_id", setInfoId);
                            detail.put("data_check_time_digital", checkTime + "");
                            detail.put("data_check_time", format.format(new Date(checkTime)));
                            detail.put("data_arrive_time_digital", arriveTime.getTimeInMillis() + "");
                            detail.put("data_arrive_time", format.format(arriveTime.getTime()));

                            detaiList.add(detail);
                            if (state == 0) {
                                // The three pipe-separated lists are paired by position: nums[m]
                                // goes with levels[m] and alarms[m].
                                String nums[] = showNumStr.split("\\|");
                                String levels[] = pLevelStr.split("\\|");
                                String alarms[] = alarmValue.split("\\|");
                                List<AlarmInfo> aList = Common.getAlarmInfoMap().get(setInfoId);
                                Iterator<AlarmInfo> ite = null;
                                for (int m = 0; m < nums.length; m++) {
                                    String num = nums[m];
                                    if (StringUtils.isEmpty(num) || aList == null || aList.size() == 0) {
                                        continue;
                                    }
                                    ite = aList.iterator();
                                    String cpInfo = "";
                                    while (ite.hasNext()) {
                                        AlarmInfo elem = ite.next();
                                        if (elem.getShowNum().toString().equals(nums[m])) {
                                            logger.debug("********修正的告警级别：" + elem.getPoliceLevel());
                                            //将所有告警中的最高告警级别取出
                                            try {
                                                // A smaller number is the more severe level, and
                                                // pLevel starts at 99, so levels "3|1" leave pLevel
                                                // at 1; urgentLevel becomes 0 only when the most
                                                // severe level so far equals LEVEL_OF_EMERGENCY.
                                                if (pLevel >= Integer.parseInt(levels[m].trim())) {
                                                    pLevel = Integer.parseInt(levels[m].trim());
                                                    if (pLevel == Constants.LEVEL_OF_EMERGENCY) {
                                                        //处理为紧急告警 1是非紧急告警，0是紧急告警
                                                        urgentLevel = 0;
                                                    } else {
                                                        urgentLevel = 1;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                logger.error("新格式监测数据-修改正告警级别时，解析告警level:" + levels[m] + " 异常", e);
                                            }

                                            //获取告警内容
                                            String filedName = "";
                                            String filedComments = "";
                                            if (tableMap != null) {
                                                // showNum is used as the key into the same position
                                                // map as the columns, to find the column name and
                                                // comment for the alarm text.
                                                TableColumnsModel tm = tableMap.get(elem.getShowNum());
                                                filedName = tm == null ? "" : tm.getFiledName();
                                                filedComments = tm == null ? "" : tm.getFiledComments();
                                            }
                                            cpInfo += " " + (StringUtils.isEmpty(elem.getFiledCommonts()) ? filedName : elem.getFiledCommonts());
                                            cpInfo += " i18n_server.CommonService.for_n81i：" + detail.get(filedName);
                                            cpInfo += elem.getPoliceUnit() == null ? "" : "null".equals(elem.getPoliceUnit()) ? "" : elem.getPoliceUnit();
                                            cpInfo += "   i18n_server.CommonService.policyLevel_n81i：" + pLevel;
                                            cpInfo += " \n";
                                        }
                                    }
                                    // NMSC alarm texts are not gathered into the combined alarm
                                    // content.
                                    if (!Constants.DETEC_NMSC_STR.equalsIgnoreCase(checkType)) {
                                        //除NMSC外的告警内容添加到同一条告警内容中
                                        alarmInfo.append(cpInfo);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            String s = "详细数据部分解析失败" + e.getMessage();
                            logger.warn(s);
                        }
                    }
                    //告警内容
                    detectInfo[30] = showNumList;
                    detectInfo[31] = plevelList;
                    detectInfo[32] = alarmList;
                    if (endNum == 0) {
                        break;
                    }
                } while (true);
                // Only the first details section is processed; later rows are left in the iterator
                // for the systemInfo sections below.
                break;
            }
        }
        //检测失败时的告警级别处理
        if (state == -1) {
            if (checkType.equalsIgnoreCase(Constants.DETEC_NMSC_STR)) {
                pLevel = Constants.DETECT_FAIL_NMSC_POLICE_LEVEL;
                urgentLevel = Constants.DETECT_FAIL_NMSC_POLICE_EMERGENT;
            } else {
                pLevel = Constants.DETECT_FAIL_NON_NMSC_POLICE_LEVEL;
                urgentLevel = Constants.DETECT_FAIL_NON_NMSC_POLICE_EMERGENT;
            }
        }
        //处理异常消息
        if (StringUtils.isNotEmpty(dsinfo)) {
            dsinfo = dsinfo.replaceAll("</br>", "\n");
            if (dsinfo.getBytes().length > Constants.VARCHAR_MAX_LENGTH) {
                dsinfo = StringUtil.substring(dsinfo, Constants.VARCHAR_MAX_LENGTH);
            }
        }
        //执行状态
        detectInfo[10] = state;
        //异常消息
        detectInfo[14] = dsinfo;
        //告警级别
        detectInfo[12] = pLevel;
        //告警内容
        detectInfo[19] = alarmInfo.toString();
        //紧急告警标志
        detectInfo[18] = urgentLevel;

        //是否检测正常
        detectInfo[17] = delyFlag;

        //详细数据
        detectInfo[16] = detaiList;
        //systemInfo对磁盘和网络有特殊处理得到列表
        if (Constants.DETEC_SYSTEMINFO_STR.equalsIgnoreCase(checkType)) {
            while (strsIte.hasNext()) {
                String[] detailsArr = strsIte.next();
                if (detailsArr == null || detailsArr.length == 0) {
                    continue;
                } else if (detailsArr.length != 2) {
                    break;
                }
                if ("disk".equalsIgnoreCase(detailsArr[0])) {

                    List<String[]> infoList = new ArrayList<String[]>();
                    int endNum;
                    //磁盘数据条数
                    if (StringUtils.isEmpty(detailsArr[1])) {
                        endNum = 0;
                    } else {
                        endNum = Integer.parseInt(detailsArr[1]);
                    }
                    while (strsIte.hasNext()) {
                        --endNum;
                        String[] detailsArr0 = strsIte.next();
                        int len = detailsArr0.length;
                        // Slot 0 is left null; 1 and 2 come from the row, with "" when short, 3
                        // and 4 hold the check time, 5 and 6 the arrival time, and 7 the setting
                        // ID.
                        String[] diskInfo = new String[8];
                        diskInfo[1] = len > 0 ? detailsArr0[0] : "";
                        diskInfo[2] = len > 1 ? detailsArr0[1] : "";
                        //监测时间
                        diskInfo[3] = checkTime + "";
                        diskInfo[4] = format.format(new Date(checkTime));
                        //爬取时间
                        diskInfo[5] = arriveTime.getTimeInMillis() + "";
                        diskInfo[6] = format.format(arriveTime.getTime());
                        //监测设置
                        diskInfo[7] = setInfoId;
                        //SystemInfoDiskInfo
                        infoList.add(diskInfo);

                        if (endNum == 0) {
                            logger.debug("disk解析完成 跳出循环");
                            break;
                        }
                    }
                    // Index 24 stays null unless at least one disk row was read.
                    if (infoList.size() > 0) {
                        detectInfo[24] = infoList;
                    }
                } else if ("net".equalsIgnoreCase(detailsArr[0])) {
                    List<String[]> infoList = new ArrayList<String[]>();
                    int endNum;
                    //网络数据条数
                    if (StringUtils.isEmpty(detailsArr[1])) {
                        endNum = 0;
                    } else {
                        endNum = Integer.parseInt(detailsArr[1]);
                    }
                    while (strsIte.hasNext()) {
                        --endNum;
                        String[] netInfoTmp = strsIte.next();
                        int len = netInfoTmp.length;
                        //SystemInfoNetInfo
                        String netInfo[] = new String[13];
                        netInfo[1] = len > 0 ? netInfoTmp[0] : "";
                        netInfo[2] = len > 1 ? netInfoTmp[1] : "";
                        netInfo[3] = len > 2 ? netInfoTmp[2] : "";
                        netInfo[4] = len > 3 ? netInfoTmp[3] : "";
                        netInfo[5] = len > 4 ? netInfoTmp[4] : "";
                        netInfo[6] = len > 5 ? netInfoTmp[5] : "";
                        netInfo[7] = len > 6 ? netInfoTmp[6] : "";
                        //检测日期、抓取日期
                        netInfo[8] = format.format(new Date(checkTime));
                        netInfo[9] = format.format(arriveTime.getTime());
                        //检测日期_digital、抓取日期_digital
                        netInfo[10] = checkTime + "";
                        netInfo[11] = arriveTime.getTimeInMillis() + "";
                        //监测设置id
                        netInfo[12] = setInfoId;
                        infoList.add(netInfo);
                        if (endNum == 0) {
                            break;
                        }
                    }
                    if (infoList.size() > 0) {
                        detectInfo[25] = infoList;
                    }
                }
            }
        }
        return detectInfo;
    }

}
