package com.obretia.server.service;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.ServerIpSegment;
import com.obretia.server.bean.ServerTable;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads detection settings, alarm rules, server parameters and check type names through the shared
 * CommonDao. Every query method except getNMSServerParams catches its own exceptions, logs them
 * and returns a default. Callers therefore see an empty object, an empty list, 0 or null rather
 * than an error.
 */
public class CommonService {

    private final Logger logger = Logger.getLogger(CommonService.class);

    /**
     * Parses the plan_check_time and control_start_time text of each row. plan_check_time is
     * rendered by to_char with Constants.DB_DATE_FORMAT, so that pattern and
     * Constants.COMMON_DATE_FORMAT must describe the same layout. Otherwise parse throws and row
     * handling stops in the catch block.
     */
    private final SimpleDateFormat format = new SimpleDateFormat(
            Constants.COMMON_DATE_FORMAT);

    // ping检测字符串
    private final String PING_STR = Constants.DETEC_PING_STR;

    // NMSC检测字符串
    private final String NMSC_STR = Constants.DETEC_NMSC_STR;

    protected CommonDao dao = null;

    public CommonService(CommonDao dao) {
        this.dao = dao;
    }

    /**
     * 获取邮件标识 存在此标识返回1,不存在返回0
     * 
     * @return
     */
    public int getFlagEmail() {
        // Stays 0 when no row matches or the query throws. The match on emailflag ignores case,
        // and only rows with type_state 0 count.
        int emailFlag = 0;
        try {
            // 存储所要查询的字段
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("type_identity");
            // 查找type_table中的emailflag标识
            String selectSql = "select type_identity from type_table t where t.type_state=0 and lower(t.type_identity)=lower('emailflag')";

            // Only the presence of a row matters; the returned values are never read.
            List list = dao.dbSelect(selectSql, fields);

            if (null != list && list.size() > 0) {
                emailFlag = 1;
            }
        } catch (Exception e) {
            logger.error("", e);
        }
        return emailFlag;
    }

    /**
     * 通过获取到的值，获取出完整的setInfo对象
     *
     * @param setInfoId
     * @return
     */
    public SetInfo getSetInfoById(Long setInfoId) {
        SetInfo setInfo = new SetInfo();
        try {
            // 声明一个数组 存储返回字段名集合
            ArrayList<String> fields = new ArrayList<String>();
            // 向数组 添加元素
            fields.add("id");
            // Each row is read back with map.get using these exact names, including the mixed case
            // of process_Iden. A column added to the select must be listed here with the same
            // spelling.
            fields.add("node_ips_id");
            fields.add("check_type_id");
            fields.add("check_gap");
            fields.add("check_out_time");
            fields.add("check_max_times");
            fields.add("process_Iden");
            fields.add("process_file");
            fields.add("process_path");
            fields.add("detection_set_state");
            fields.add("check_way");
            fields.add("check_type_name");
            fields.add("is_control_start");
            fields.add("control_start_time");
            fields.add("upload_gap");
            fields.add("plan_check_time");
            fields.add("is_schedule");
            fields.add("is_snmp");
            fields.add("node_groups_id");
            fields.add("process_search_keycode");
            // 存储查找当前告警(setInfo)的Sql
            StringBuilder sql = new StringBuilder();
            // A null setInfoId throws here. The catch below turns that into a logged error and an
            // empty SetInfo.
            sql.append("select dsi.id,")
                    .append("dsi.check_type_id,")
                    .append("dsi.node_ips_id,")
                    .append("dsi.check_gap,")
                    .append("dsi.check_out_time,")
                    .append("dsi.check_max_times,")
                    .append("check_way,")
                    .append("dsi.process_Iden,")
                    .append("dsi.process_file,")// 当前进程对应启动文件
                    .append("dsi.process_path,")// 当前进程对应启动文件路径
                    .append("cti.check_type_name,")
                    .append("cti.is_snmp,")// 是否SNMP
                    .append("dsi.detection_set_state,")
                    .append(" to_char(dsi.plan_check_time,'")
                    .append(Constants.DB_DATE_FORMAT)
                    .append("') plan_check_time, ")
                    .append("dsi.is_control_start,")
                    .append("dsi.upload_gap,")
                    .append("dsi.control_start_time,")
                    .append("is_schedule,")
                    .append("dsi.node_groups_id,")
                    .append("dsi.process_search_keycode ")// 添加查询关键字段
                    .append("from detection_set_info dsi ")
                    .append("left join check_type_info cti on cti.id = dsi.check_type_id ")
                    .append("where  dsi.id = '").append(setInfoId.longValue()).append("' ");

            @SuppressWarnings("unchecked")
            ArrayList<Map<String, String>> mapList = (ArrayList<Map<String, String>>) dao
                    .dbSelect(sql.toString(), fields);
            // 判断 遍历得到的mapList
            if (null != mapList && mapList.size() > 0) {
                Iterator<Map<String, String>> it = mapList.iterator();
                // Only the first row is used. The id comes from the argument, not from the row.
                // When nothing matches, every other field stays unset, so the method never returns
                // null.
                if (it.hasNext()) {
                    // 取第一条记录
                    Map<String, String> map = (Map<String, String>) it.next();
                    // 判断当前的setInfo(告警)的编号
                    setInfo.setId(setInfoId);
                    // 判断 getSetInfoById(Long) 设置告警对应显示的监测类(监测方法)
                    setInfo.setCheckTypeId(StringUtils.isEmpty(map.get("check_type_id")) ? null : Long.valueOf(map.get("check_type_id")));
                    // 判断setInfo中检测间隔
                    setInfo.setCheckGap(StringUtils.isEmpty(map.get("check_gap")) ? null : Long.valueOf(map.get("check_gap")));
                    // 判断setInfo中告警的超时时间
                    setInfo.setCheckOutTime(StringUtils.isEmpty(map.get("check_out_time")) ? null : Long.valueOf(map.get("check_out_time")));
                    // 判断setInfo中告警的最大次数
                    setInfo.setCheckMaxTimes(StringUtils.isEmpty(map.get("check_max_times")) ? null : Long.valueOf(map.get("check_max_times")));
                    // 判断setInfo中监测进程表示符
                    setInfo.setProcessIden(map.get("process_Iden"));
                    // 监测进程对应启动文件
                    setInfo.setProcessFile(map.get("process_file"));
                    // 监测进程对应启动文件的路径
                    setInfo.setProcessPath(map.get("process_path"));
                    // 判断setInfo中是否需要检测
                    setInfo.setCheckWay(map.get("check_way"));
                    // 判断setInfo中告警状态
                    setInfo.setCheckState(map.get("detection_set_state"));
                    // 判断setInfo中告警所属监测类名称
                    setInfo.setCheckTypeName(map.get("check_type_name"));
                    // 判断setInfo中标识是否已开始监测
                    setInfo.setIsControlStart(map.get("is_control_start"));
                    // 判断setInfo中当前上报的间隔时间
                    setInfo.setUploadGap(StringUtils.isEmpty(map.get("upload_gap")) ? null : Long.valueOf(map.get("upload_gap")));
                    // 计划检测时间
                    if (!StringUtils.isEmpty(map.get("plan_check_time"))) {
                        // A parse failure here jumps to the catch block. The fields set above are
                        // kept, and plan_check_time, control_start_time and everything after them
                        // stay unset.
                        setInfo.setPlanCheckTime(format.parse(
                                map.get("plan_check_time")).getTime());
                    }
                    // 判断setInfo中开始监测时间
                    if (!StringUtils.isEmpty(map.get("control_start_time"))) {
                        // control_start_time is selected without to_char, so its text as returned
                        // for the row must already fit Constants.COMMON_DATE_FORMAT.
                        setInfo.setControlStartTime(format.parse(
                                map.get("control_start_time")).getTime());
                    }
                    // 判断setInfo中是否定时启动监测
                    setInfo.setIsSchedule(StringUtils.trim(map
                            .get("is_schedule")));
                    // 是否SNMP
                    setInfo.setIsSNMP(StringUtils.isBlank(map.get("is_snmp")) ? null
                            : Long.valueOf(StringUtils.trim(map.get("is_snmp"))));
                    // 判断setInfo中进程所属主机编号
                    setInfo.setNodeIpsId(StringUtils.trim(map
                            .get("node_ips_id")));
                    setInfo.setNodeGroupsId(StringUtils.trim(map
                            .get("node_groups_id")));
                    setInfo.setProcessSearchKeyCode(StringUtils.trim(map.get("process_search_keycode")));
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            // Runs after both success and a caught exception, so the connection is cleared even
            // when an empty SetInfo is returned.
            dao.clearConn();
        }
        return setInfo;
    }

    /**
     * 获得所有配置信息（可以根据状态和检测方式进行查询）
     *
     * @param setInfoState
     *            状态
     * @param checkWay
     *            检测方式
     * @return
     */
    public List<SetInfo> getAllSetInfo(Integer setInfoState, Integer checkWay) {
        List<SetInfo> setInfoList = new ArrayList<SetInfo>();
        try {
            // 声明一个集合 存放返回字段名集合
            ArrayList<String> fields = new ArrayList<String>();
            // 往 fields添加元素
            fields.add("id");
            fields.add("node_ips_id");
            fields.add("check_type_id");
            fields.add("check_gap");
            fields.add("check_out_time");
            fields.add("check_max_times");
            fields.add("process_Iden");
            fields.add("process_file");
            fields.add("process_path");
            fields.add("detection_set_state");
            fields.add("check_way");
            fields.add("check_type_name");
            fields.add("is_control_start");
            fields.add("control_start_time");
            fields.add("upload_gap");
            fields.add("plan_check_time");
            fields.add("is_schedule");
            fields.add("is_snmp");
            fields.add("node_groups_id");// 添加查询字段
            fields.add("process_search_keycode");// 添加查询字段
            // 存储SetInfo 的Sql
            StringBuilder sql = new StringBuilder();
            // The query ends in "where 1=1" so each optional condition below can start with " and
            // ". The check on "where" therefore always adds the connective.
            sql.append("select dsi.id,").append("dsi.check_type_id,").append("dsi.node_ips_id,").append("dsi.check_gap,")
                    .append("dsi.check_out_time,").append("dsi.check_max_times,").append("check_way,")
                    .append("dsi.process_Iden,").append("dsi.process_file,")// 当前进程对应启动文件
                    .append("dsi.process_path,")// 当前进程对应启动文件路径
                    .append("cti.check_type_name,")
                    .append("cti.is_snmp,")// 是否SNMP
                    .append("dsi.detection_set_state,").append(" to_char(dsi.plan_check_time,'").append(Constants.DB_DATE_FORMAT).append("') plan_check_time, ")
                    .append("dsi.is_control_start,").append("dsi.upload_gap,").append("dsi.control_start_time,").append("is_schedule,")
                    .append("dsi.node_groups_id,")
                    .append("dsi.process_search_keycode ")// 加入用户查询字符串关键字
                    .append("from detection_set_info dsi ")
                    .append("left join check_type_info cti on cti.id = dsi.check_type_id ")
                    .append("where 1=1");
            // 判断告警状态是否为空
            if (null != setInfoState) {
                if (!sql.toString().trim().endsWith("where")) {
                    sql.append(" and ");
                }
                // 拼接sql
                sql.append("  dsi.DETECTION_SET_STATE ='").append(setInfoState).append("'");
            }
            // 判断是告警是否需要监测
            if (null != checkWay) {
                // 拼出sql
                sql.append(" and dsi.CHECK_WAY ='").append(checkWay).append("'");
            }

            // SNMP trap check types are never returned. The test is on the left-joined
            // check_type_info, so a setting whose check type row is missing has a null name. The
            // comparison is then not true, and that setting is dropped as well.
            sql.append(" and lower(cti.check_type_name) <>lower('")
                    .append(Constants.ALARM_SNMP_TRAP_STR).append("')");

            @SuppressWarnings("unchecked")
            ArrayList<Map<String, String>> mapList = (ArrayList<Map<String, String>>) dao.dbSelect(sql.toString(), fields);
            // 判断mapList是否为空和数组的长度
            if (null != mapList && mapList.size() > 0) {
                for (Iterator<Map<String, String>> it = mapList.iterator(); it
                        .hasNext();) {
                    // 迭代mapList
                    Map<String, String> map = (Map<String, String>) it.next();
                    // 实例化告警
                    SetInfo setInfo = new SetInfo();

                    // Here the id is read from the row, unlike getSetInfoById, which takes it from
                    // the argument.
                    setInfo.setId(StringUtils.isEmpty(map.get("id")) ? null : Long.valueOf(map.get("id")));
                    // 判断setInfo监测类编号
                    setInfo.setCheckTypeId(StringUtils.isEmpty(map.get("check_type_id")) ? null : Long.valueOf(map.get("check_type_id")));
                    // 判断setInfo的监测间隔
                    setInfo.setCheckGap(StringUtils.isEmpty(map.get("check_gap")) ? null : Long.valueOf(map.get("check_gap")));
                    // 判断setInfo监测超时时间
                    setInfo.setCheckOutTime(StringUtils.isEmpty(map.get("check_out_time")) ? null : Long.valueOf(map.get("check_out_time")));
                    // 判断setInfo最大监测次数
                    setInfo.setCheckMaxTimes(StringUtils.isEmpty(map.get("check_max_times")) ? null : Long.valueOf(map.get("check_max_times")));
                    // 判断进程标识符
                    setInfo.setProcessIden(map.get("process_Iden"));
                    // 进程对应启动文件
                    setInfo.setProcessFile(map.get("process_file"));
                    // 进程对应启动文件路径
                    setInfo.setProcessPath(map.get("process_path"));
                    // 判断setInfo 是否需要监测
                    setInfo.setCheckWay(map.get("check_way"));
                    // 告警状态
                    setInfo.setCheckState(map.get("detection_set_state"));
                    // 告警所属监测类的"监测类描述"
                    setInfo.setCheckTypeName(map.get("check_type_name"));
                    // setInfo是否已经启动监测
                    setInfo.setIsControlStart(map.get("is_control_start"));
                    // 上报间隔时间
                    setInfo.setUploadGap(StringUtils.isEmpty(map.get("upload_gap")) ? null : Long.valueOf(map.get("upload_gap")));
                    // 获得计划检测时间
                    if (!StringUtils.isEmpty(map.get("plan_check_time"))) {
                        // A row whose time text fails to parse ends the loop in the catch block.
                        // Rows already added are returned; that row and all later ones are not.
                        setInfo.setPlanCheckTime(format.parse(
                                map.get("plan_check_time")).getTime());
                    }

                    if (!StringUtils.isEmpty(map.get("control_start_time"))) {
                        setInfo.setControlStartTime(format.parse(
                                map.get("control_start_time")).getTime());
                    }
                    // 是否定时启动监测
                    setInfo.setIsSchedule(StringUtils.trim(map
                            .get("is_schedule")));
                    // 是否SNMP
                    setInfo.setIsSNMP(StringUtils.isBlank(map.get("is_snmp")) ? null
                            : Long.valueOf(StringUtils.trim(map.get("is_snmp"))));
                    // 进程所属主机编号
                    setInfo.setNodeIpsId(StringUtils.trim(map
                            .get("node_ips_id")));
                    setInfo.setNodeGroupsId(StringUtils.trim(map.get("node_groups_id")));
                    setInfo.setProcessSearchKeyCode(StringUtils.trim(map.get("process_search_keycode")));
                    // 将setInfo 存入 setInfoList 中
                    setInfoList.add(setInfo);
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            dao.clearConn();
        }
        // 返回告警列表
        return setInfoList;
    }

    /**
     * 获得所有的报警等级对应的关系
     *
     * @param setInfoId
     *            检测设置ID
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<AlarmInfo> getAlarmInfoListBySetInfoId(Long setInfoId) {
        List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
        ArrayList<String> fields = new ArrayList<String>();
        ArrayList<Map<String, String>> mapList=null;
        try {
            // The row lookups below use these names as keys, including the upper-case
            // MARKER_FILED_ID, so the spelling must match on both sides.
            fields.add("id");
            fields.add("detection_set_info_id");
            fields.add("check_type_name");
            fields.add("process_iden");
            fields.add("metadata_id");
            fields.add("show_num");
            fields.add("filed_comments");
            fields.add("police_state");
            fields.add("police_value");
            fields.add("police_unit");
            fields.add("police_symbols");
            fields.add("police_level");
            fields.add("marker");
            fields.add("MARKER_FILED_ID");

            StringBuilder buff = new StringBuilder();
            // Only rules with police_state 0 are returned. They are ordered by the metadata show
            // number and then by police level, lowest first, so the levels of each metric stay
            // together.
            buff.append("select dpr.id,")
                    .append("dpr.detection_set_info_id,cti.check_type_name,dsi.process_iden,")
                    .append("dpr.metadata_id,md.show_num,md.filed_comments,")
                    .append("dpr.police_state,dpr.police_value,dpr.police_unit,dpr.police_symbols,dpr.police_level,dpr.marker,dpr.MARKER_FILED_ID ")
                    .append(" from data_police_relation dpr ")
                    .append("left join metadata md on md.id = dpr.metadata_id ")
                    .append("left join detection_set_info dsi on dsi.id = dpr.detection_set_info_id ")
                    .append("left join check_type_info cti on cti.id = dsi.check_type_id ")
                    .append("where dpr.detection_set_info_id = '")
                    .append(setInfoId).append("' ")
                    .append("and dpr.police_state=0 ")
                    .append("order by md.show_num, DPR.POLICE_LEVEL ASC");


            mapList = (ArrayList<Map<String, String>>) dao
                    .dbSelect(buff.toString(), fields);

            if (null != mapList && mapList.size() > 0) {
                // Loaded once per call, and only when there is at least one rule row, to map a
                // marker field id to its show number.
                Map<Integer, Integer> metadataIdShownumMap=selectAllMetadata();
                for (Iterator<Map<String, String>> it = mapList.iterator(); it
                        .hasNext();) {
                    Map<String, String> map = (Map<String, String>) it.next();
                    AlarmInfo info = new AlarmInfo();
                    info.setId(StringUtils.isEmpty(map.get("id")) ? null : Long.valueOf(map.get("id")));
                    info.setSetInfoId(StringUtils.isEmpty(map.get("detection_set_info_id")) ? null : Long.valueOf(map.get("detection_set_info_id")));
                    info.setCheckType(map.get("check_type_name"));
                    info.setProcessIden(map.get("process_iden"));
                    info.setMetadataId(StringUtils.isEmpty(map.get("metadata_id")) ? null : Long.valueOf(map.get("metadata_id")));
                    info.setShowNum(StringUtils.isEmpty(map.get("show_num")) ? null : Integer.valueOf(map.get("show_num")));
                    info.setPoliceState(map.get("police_state"));
                    info.setPoliceValue(map.get("police_value"));
                    info.setPoliceUnit(map.get("police_unit"));
                    info.setPoliceSysmbols(map.get("police_symbols"));
                    info.setPoliceLevel(Integer.valueOf(map.get("police_level")));
                    info.setFiledCommonts(map.get("filed_comments"));
                    info.setMarker(map.get("marker"));
                    info.setMarkerFiledId(StringUtils.isEmpty(map.get("MARKER_FILED_ID")) ? null : Integer.valueOf(map.get("MARKER_FILED_ID")));
                    // Keyed by the same MARKER_FILED_ID as setMarkerFiledId. An id with no entry
                    // in the map leaves the show number null.
                    info.setMarkerFiledShowNum(metadataIdShownumMap.get(StringUtils.isEmpty(map.get("MARKER_FILED_ID")) ? null : Integer.valueOf(map.get("MARKER_FILED_ID"))));
                    alarmList.add(info);
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            dao.clearConn();
        }

        return alarmList;
    }

    /**
     * 根据当前机器IP，获取当前datacontroller的信息
     *
     * @param ip
     * @return
     * @throws Exception
     */
    public ServerTable getNMSServerParams(String ip) throws Exception {
        // Unlike the other lookups, failures here are thrown to the caller after the connection is
        // cleared.
        ServerTable serverTable = null;
        try {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("id");
            fields.add("server_name");
            fields.add("server_state");
            fields.add("server_ip");
            fields.add("server_ipn");

            StringBuilder buff = new StringBuilder();
            buff.append("select st.id,")
                    .append("st.server_name,")
                    .append("st.server_state, ")
                    .append("st.server_ip,")
                    .append("st.server_ipn ")
                    .append("from server_table st ")
                    .append("where st.server_state=0 ")
                    .append("order by st.id");

            ArrayList<Map<String, String>> mapsList = (ArrayList<Map<String, String>>) dao
                    .dbSelect(buff.toString(), fields);

            // 如果有结果集返回
            if (null != mapsList && mapsList.size() > 0) {
                //遍历所有结果集
                int index = 1;
                // index is the 1-based position of the matching server among the active servers
                // ordered by id, and the count is the number of all active servers. For active ids
                // 3, 7 and 9 with the IP matching id 7, index is 2 and the count is 3.
                for (Iterator<Map<String, String>> it = mapsList.iterator(); it
                        .hasNext();) {
                    Map<String, String> dpc = (Map<String, String>) it.next();
                    String sip = dpc.get("server_ip");
                    // The IP comparison ignores case. A null ip throws here and reaches the
                    // caller.
                    if (ip.equalsIgnoreCase(sip)) {
                        serverTable = new ServerTable();
                        serverTable.setId(StringUtils
                                .isEmpty(dpc.get(fields.get(0))) ? null : Long
                                .parseLong(dpc.get(fields.get(0))));
                        serverTable.setServerName(StringUtils
                                .isEmpty(dpc.get(fields.get(1))) ? null : dpc
                                .get(fields.get(1)));
                        serverTable.setServerState(StringUtils
                                .isEmpty(dpc.get(fields.get(2))) ? null : Long
                                .parseLong(dpc.get(fields.get(2))));
                        serverTable.setServerIp(StringUtils.isEmpty(dpc
                                .get(fields.get(3))) ? null : dpc
                                .get(fields.get(3)));
                        serverTable.setServerIpn(StringUtils
                                .isEmpty(dpc.get(fields.get(4))) ? null : Long
                                .parseLong(dpc.get(fields.get(4))));
                        //当前dc 序号，基于上述条件排序
                        serverTable.setIndex(index);
                        //当前相同server_state dc总个数
                        serverTable.setConut(mapsList.size());
                        break;
                    }

                    // Only advanced for rows that do not match, since the loop breaks on the first
                    // match.
                    index=index+1;

                }

                // Also covers a matching row whose id column is empty, because the segment query
                // below needs the id.
                if(serverTable==null || serverTable.getId() == null){
                    throw new Exception("IP为 "+ ip +" 的DataController信息 查询异常 无法查询出ID");
                }

                // A new list is set before loading, so the returned object holds only the segments
                // of this server.
                serverTable.setIpSegList(new LinkedList<ServerIpSegment>());
                // 对应的所有的网段
                fields.clear();
                // The same fields list is reused for the segment query, so the lookups by
                // fields.get(0) to fields.get(3) below refer to these four names in this order.
                fields.add("start_ip");
                fields.add("start_ipn");
                fields.add("end_ip");
                fields.add("end_ipn");

                buff = new StringBuilder();
                buff.append(
                        "select sis.start_ip,sis.start_ipn,sis.end_ip,sis.end_ipn from server_ip_segment sis where sis.server_id='")
                        .append(serverTable.getId().longValue()).append("'");

                mapsList = (ArrayList<Map<String, String>>) dao.dbSelect(
                        buff.toString(), fields);

                if (null != mapsList && mapsList.size() > 0) {
                    for (Iterator<Map<String, String>> it = mapsList.iterator(); it
                            .hasNext();) {
                        Map<String, String> dpc = (Map<String, String>) it
                                .next();
                        ServerIpSegment segment = new ServerIpSegment();
                        segment.setStartIp(StringUtils.isEmpty(dpc
                                .get(fields.get(0))) ? null : dpc.get(fields
                                .get(0)));
                        segment.setStartIpn(StringUtils.isEmpty(dpc
                                .get(fields.get(1))) ? null : Long
                                .parseLong(dpc.get(fields.get(1))));
                        segment.setEndIp(StringUtils.isEmpty(dpc
                                .get(fields.get(2))) ? null : dpc.get(fields
                                .get(2)));
                        segment.setEndIpn(StringUtils.isEmpty(dpc
                                .get(fields.get(3))) ? null : Long
                                .parseLong(dpc.get(fields.get(3))));
                        serverTable.getIpSegList().add(segment);
                    }

                    // The server is only returned when it has at least one IP segment. A server
                    // with none leads to the exception below.
                    return serverTable;
                } else {
                    throw new Exception("IP为 "+ ip +" 的DataController的IP段信息 数据库中不存在 请进行人工配置");
                }
            }else{
                throw new Exception("IP为 "+ ip +" 的DataController信息 数据库中不存在，请检查网络设置或进行人工DataController配置");
            }

        } finally {
            dao.clearConn();
        }
    }

    /**
     * 通过checkTypeId查询checkTypeName
     *
     * @param checkTypeId
     * @return
     */
    public String getCheckTypeNameById(Long checkTypeId) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("check_type_name");
        String checkTypeName=null;
        // 拼出要执行的sql
        String searchSql = "select t.check_type_name from check_type_info t where t.id = '"
                + checkTypeId + "'";
        ArrayList<Map<String, String>> mapList=null;
        try {

            mapList = (ArrayList<Map<String, String>>) dao
                    .dbSelect(searchSql, fields);
            if (null != mapList && mapList.size() > 0) {

                // When several rows share the id, the last one wins. checkTypeName stays null when
                // there is no row or the query fails.
                for (Iterator<Map<String, String>> it = mapList.iterator(); it
                        .hasNext();) {
                    Map<String, String> map = (Map<String, String>) it.next();
                    checkTypeName = map.get("check_type_name");
                }
            }
        } catch (Exception e) {
            logger.error("By parameter：" + checkTypeId + " to gain monitoring class name failure", e);
        } finally {
            dao.clearConn();
        }
        return checkTypeName;
    }

}
