/*
 * Reads and writes the monitoring database through one CommonDao. It loads detection settings,
 * alarm thresholds, nodes, node groups, this server's IP segments and mission states, returning
 * them as beans or as maps. It also parses raw detection reports into 33-slot Object arrays and
 * queues those arrays for the detection, warning, email, disk and net tables. Nearly every query
 * builds SQL text and passes it to dao.dbSelect together with a list of column names; each row
 * comes back as a String map keyed by those names, and a finally block then calls dao.clearConn.
 * Node queries are limited to this server's IP ranges by appending getIpnSelect, which reads the
 * ServerTable that initServerParams stores in Common, so until initServerParams succeeds no range
 * filter applies. Parsing relies on Common caches (column layouts, thresholds, setting and
 * check-type names) that the update* methods here fill, and one shared SimpleDateFormat does every
 * date conversion in the class.
 */
package com.obretia.server.service;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.EmailInfo;
import com.obretia.server.bean.NmsErrorInfo;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.NodegroupModel;
import com.obretia.server.bean.ServerIpSegment;
import com.obretia.server.bean.ServerTable;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.bean.SimpleNode;
import com.obretia.server.bean.TableColumnsModel;
import com.obretia.server.bean.TableModel;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.util.DateUtil;
import com.obretia.server.util.IpCovert;
import com.obretia.server.util.SQLExecuteTimeoutException;
import com.obretia.server.util.StringUtil;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class CommonService {

    private final Logger logger = Logger.getLogger(CommonService.class);

    /**
     * Shared by every parse and format in the class. Several queries turn dates into text with
     * Constants.DB_DATE_FORMAT and read them back through this field, so that text must have the
     * layout of Constants.COMMON_DATE_FORMAT or format.parse throws ParseException.
     */
    private final SimpleDateFormat format = new SimpleDateFormat(
            Constants.COMMON_DATE_FORMAT);

    // ping检测字符串
    private final String PING_STR = Constants.DETEC_PING_STR;

    // NMSC检测字符串
    private final String NMSC_STR = Constants.DETEC_NMSC_STR;

    /**
     * Set once by the constructor and used by every method; nearly all of them release its
     * connection with clearConn when they finish.
     */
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
        // Stays 0 when the lookup fails or finds nothing. Any returned row, even several, gives 1.
        int emailFlag = 0;
        try {
            // 存储所要查询的字段
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("type_identity");
            // 查找type_table中的emailflag标识
            String selectSql = "select type_identity from type_table t where t.type_state=0 and lower(t.type_identity)=lower('emailflag')";

            // The identity is compared case-insensitively, and only rows with type_state 0 count.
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
        // An empty SetInfo is returned rather than null when nothing matches or the query fails.
        // Only a found row sets the id, so callers test getId() to tell the two cases apart.
        SetInfo setInfo = new SetInfo();
        try {
            // 声明一个数组 存储返回字段名集合
            ArrayList<String> fields = new ArrayList<String>();
            // 向数组 添加元素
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
            fields.add("node_groups_id");
            fields.add("process_search_keycode");
            // 存储查找当前告警(setInfo)的Sql
            StringBuilder sql = new StringBuilder();
            // plan_check_time is converted to text with DB_DATE_FORMAT so the shared format field
            // can parse it back. setInfoId is unboxed with longValue(), so a null id throws inside
            // the try; the exception is only logged, and the empty object is returned.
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

            ArrayList<Map<String, String>> mapList = dao
                    .dbSelect(sql.toString(), fields);
            // 判断 遍历得到的mapList
            if (null != mapList && mapList.size() > 0) {
                // Only the first row is read, even if the query returned more than one.
                Iterator<Map<String, String>> it = mapList.iterator();
                if (it.hasNext()) {
                    // 取第一条记录
                    Map<String, String> map = it.next();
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
                        // A value that doesn't match the format throws ParseException, and the
                        // fields after it stay unset. The partly filled object is still returned,
                        // because the catch only logs.
                        setInfo.setPlanCheckTime(format.parse(
                                map.get("plan_check_time")).getTime());
                    }
                    // 判断setInfo中开始监测时间
                    if (!StringUtils.isEmpty(map.get("control_start_time"))) {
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
                    // Group ids are kept as trimmed comma-separated text.
                    // getNodeModelListBySetInfo later passes it to getNodesByGroupIds, which
                    // splits it.
                    setInfo.setNodeGroupsId(StringUtils.trim(map
                            .get("node_groups_id")));
                    setInfo.setProcessSearchKeyCode(StringUtils.trim(map.get("process_search_keycode")));
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            // Runs after success and failure alike, so the DAO connection used by dbSelect is
            // always released before the object is returned.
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
        // Never returns null: an empty list means no rows or an early failure. A failure part-way
        // through the loop keeps the settings already added.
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
                // The base text ends with 'where 1=1', so this test always passes and ' and ' is
                // always added. For example, setInfoState=1 and checkWay=null give '... where 1=1
                // and   dsi.DETECTION_SET_STATE ='1' and lower(cti.check_type_name) <>lower(...)'.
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

            // SNMP trap settings are always left out. Because the comparison uses cti, settings
            // whose check type has no check_type_info row drop out too: a null name never passes
            // the <> test.
            sql.append(" and lower(cti.check_type_name) <>lower('")
                    .append(Constants.ALARM_SNMP_TRAP_STR).append("')");

            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql.toString(), fields);
            // 判断mapList是否为空和数组的长度
            if (null != mapList && mapList.size() > 0) {
                for (Iterator<Map<String, String>> it = mapList.iterator(); it
                        .hasNext();) {
                    // 迭代mapList
                    Map<String, String> map = it.next();
                    // 实例化告警
                    SetInfo setInfo = new SetInfo();

                    // Empty columns become null, and non-empty ones must be numeric. A bad number
                    // throws NumberFormatException, which ends the loop and leaves the settings
                    // collected so far.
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
                        // Same ParseException rule as in getSetInfoById, except that here it ends
                        // the whole loop, not just one object.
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
        // Returns the active thresholds (police_state 0) of one setting, ordered by field show
        // number and then by level ascending. The list is empty when there are none or the query
        // fails.
        List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
        ArrayList<String> fields = new ArrayList<String>();
        ArrayList<Map<String, String>> mapList=null;
        try {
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


            mapList = dao
                    .dbSelect(buff.toString(), fields);

            if (null != mapList && mapList.size() > 0) {
                // Loaded only when there are rows, and once per call. It maps metadata id to show
                // number, so each threshold's marker field id can be turned into that field's show
                // number.
                Map<Integer, Integer> metadataIdShownumMap=selectAllMetadata();
                for (Iterator<Map<String, String>> it = mapList.iterator(); it
                        .hasNext();) {
                    Map<String, String> map = it.next();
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
                    // police_level is parsed without an empty check. A row with no level throws
                    // NumberFormatException, which ends the loop and returns the thresholds built
                    // so far.
                    info.setPoliceLevel(Integer.valueOf(map.get("police_level")));
                    info.setFiledCommonts(map.get("filed_comments"));
                    info.setMarker(map.get("marker"));
                    info.setMarkerFiledId(StringUtils.isEmpty(map.get("MARKER_FILED_ID")) ? null : Integer.valueOf(map.get("MARKER_FILED_ID")));
                    // When MARKER_FILED_ID is empty the lookup key is null. selectAllMetadata
                    // never stores a null key, so the marker show number stays null.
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
        // Finds this server's record among the servers with state 0, together with its IP
        // segments. Nothing is caught here: each failure case raises an Exception with a readable
        // message, after the finally has released the connection.
        ServerTable serverTable = null;
        try {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("id");
            fields.add("server_name");
            fields.add("server_state");
            fields.add("server_ip");
            fields.add("server_ipn");

            StringBuilder buff = new StringBuilder();
            // Every state-0 server is read in id order, and the caller's ip is then matched in
            // Java, ignoring case, instead of in SQL.
            buff.append("select st.id,")
                    .append("st.server_name,")
                    .append("st.server_state, ")
                    .append("st.server_ip,")
                    .append("st.server_ipn ")
                    .append("from server_table st ")
                    .append("where st.server_state=0 ")
                    .append("order by st.id");

            ArrayList<Map<String, String>> mapsList = dao
                    .dbSelect(buff.toString(), fields);

            // 如果有结果集返回
            if (null != mapsList && mapsList.size() > 0) {
                //遍历所有结果集
                int index = 1;
                // index is the 1-based position of the matching server among all state-0 servers
                // in id order. With servers A, B and C and an ip that matches B, index is 2 and
                // the count is 3.
                for (Iterator<Map<String, String>> it = mapsList.iterator(); it
                        .hasNext();) {
                    Map<String, String> dpc = it.next();
                    String sip = dpc.get("server_ip");
                    // ip must not be null, because equalsIgnoreCase is called on it.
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
                        // Stops at the first match, so index only counts the rows before it.
                        break;
                    }

                    index=index+1;

                }

                // Raised when no state-0 server has this ip, or when the matching row's id was
                // empty.
                if(serverTable==null || serverTable.getId() == null){
                    throw new Exception("IP为 "+ ip +" 的DataController信息 查询异常 无法查询出ID");
                }

                // The segment list is replaced before filling, so every ServerTable returned here
                // has its own list.
                serverTable.setIpSegList(new LinkedList<ServerIpSegment>());
                // 对应的所有的网段
                fields.clear();
                fields.add("start_ip");
                fields.add("start_ipn");
                fields.add("end_ip");
                fields.add("end_ipn");

                buff = new StringBuilder();
                buff.append(
                        "select sis.start_ip,sis.start_ipn,sis.end_ip,sis.end_ipn from server_ip_segment sis where sis.server_id='")
                        .append(serverTable.getId().longValue()).append("'");

                mapsList = dao.dbSelect(
                        buff.toString(), fields);

                // A server with no IP segments raises an exception instead of being returned with
                // an empty list. initServerParams relies on this to refuse such a record.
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

                    // Returned from inside the try; the finally block still runs clearConn before
                    // the caller gets the value.
                    return serverTable;
                } else {
                    throw new Exception("IP为 "+ ip +" 的DataController的IP段信息 数据库中不存在 请进行人工配置");
                }
            }else{
                // Reached when server_table has no rows with state 0 at all.
                throw new Exception("IP为 "+ ip +" 的DataController信息 数据库中不存在，请检查网络设置或进行人工DataController配置");
            }

        } finally {
            // There is no catch clause, so every exception above reaches the caller after the
            // connection is released.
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
        // Returns the name from the last matching row, or null when no row matches or the query
        // fails. A null checkTypeId is written into the SQL as the text null.
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("check_type_name");
        String checkTypeName=null;
        // 拼出要执行的sql
        String searchSql = "select t.check_type_name from check_type_info t where t.id = '"
                + checkTypeId + "'";
        ArrayList<Map<String, String>> mapList=null;
        try {

            mapList = dao
                    .dbSelect(searchSql, fields);
            if (null != mapList && mapList.size() > 0) {

                // The loop overwrites on every row, so with several rows the last one wins.
                for (Iterator<Map<String, String>> it = mapList.iterator(); it
                        .hasNext();) {
                    Map<String, String> map = it.next();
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

	// Reads node and detection information from the database.

	public NodeModel getNodeInfoById(final Long nodeId) {

		// Reads node and detection information from the database; getNodeInfoById itself returns
		// null for a null nodeId, when there is no node row, or when the query fails, and
		// otherwise a NodeModel built from the first row.
		NodeModel node = null;

		if (nodeId == null) {
			return node;
		}

		try {

			final ArrayList<String> fields = new ArrayList<String>();
			fields.add("node_id");
			fields.add("node_ip");
			fields.add("seq_id");
			fields.add("node_type");
			fields.add("node_state");
			fields.add("system_id");
			fields.add("node_group_id");

			// node_name is selected but is not listed in fields, so it is never read back. The
			// node id comes from the argument, not from the row.
			final String sql = new StringBuilder(
					"select t.node_id,t.node_ip, t.seq_id, t.node_type, t.node_name, t.node_state, t.system_id, t.node_group_id from node_table t where t.node_id = '")
					.append(nodeId).append("' ").toString();

			final ArrayList<Map<String, String>> mapList = dao.dbSelect(sql,
					fields);

			if (mapList != null && mapList.size() > 0) {

				node = new NodeModel();

				// Only the first row is used.
				final Map<String, String> map = mapList.get(0);

				node.setNodeId(nodeId);
				node.setNodeIp(map.get("node_ip"));
				node.setSeqId(StringUtils.isEmpty(map.get("seq_id")) ? null
						: Long.valueOf(map.get("seq_id")));
				node.setNodeType(StringUtils.isEmpty(map.get("node_type")) ? null
						: Long.valueOf(map.get("node_type")));
				node.setNodeState(StringUtils.isEmpty(map.get("node_state")) ? null
						: Long.valueOf(map.get("node_state")));
				node.setSystemId(StringUtils.isEmpty(map.get("system_id")) ? null
						: Long.valueOf(map.get("system_id")));
				node.setGroupId(StringUtils.isEmpty(map.get("node_group_id")) ? null
						: Long.valueOf(map.get("node_group_id")));
			}
		} catch (final Exception e) {
			logger.error(new StringBuilder("From parameter：").append(nodeId)
					.append(" to get node information failure").toString(), e);
		} finally {
			dao.clearConn();
		}

		return node;
	}

	/**
	 * Returns null for a null groupId, or when a failure happens before the list is created.
	 * Otherwise it returns every state-0 node in the group and the groups that startWithConnectBy
	 * links to it, limited to this server's IP ranges.
	 */
	public List<NodeModel> getNodeInfoByGroupId(final Long groupId) {

		List<NodeModel> nmList = null;

		if (groupId == null) {
			return nmList;
		}

		try {

			final ArrayList<String> fields = new ArrayList<String>();
			fields.add("node_id");
			fields.add("node_ip");
			fields.add("seq_id");
			fields.add("node_type");
			fields.add("node_name");
			fields.add("node_state");
			fields.add("system_id");
			fields.add("node_group_id");

			// Arguments are the leaf-group query, a start condition on groupId, and the id and
			// parent-id column names. The SQL text it returns is placed inside 'node_group_id in
			// (...)' below, so it must yield a single column of group ids.
			final String startWithConnectBy = dao.startWithConnectBy(
					"select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 ",
					new StringBuilder(" nt.group_id in ('").append(groupId)
							.append("') ").toString(), "group_id",
					"parent_group_id");

			// getIpnSelect adds ' and (...)' ranges on ipn for this server, or nothing when no
			// server table is loaded.
			final String sql = new StringBuilder(
					"select t.node_id,t.node_ip, t.seq_id, t.node_type, t.node_name, t.node_state, t.system_id, t.node_group_id  from node_table t where t.node_group_id in (")
					.append(startWithConnectBy)
					.append(") and t.node_state='0' ").append(" ")
					.append(getIpnSelect()).toString();

			nmList = new ArrayList<NodeModel>();

			final ArrayList<Map<String, String>> mapList = dao.dbSelect(sql,
					fields);

			Map<String, String> map = null;
			// mapList has no null check. A null result throws NullPointerException, which the
			// catch logs, and the still-empty list is returned.
			final Iterator<Map<String, String>> ite = mapList.iterator();
			while (ite.hasNext()) {
				map = ite.next();

				final NodeModel node = new NodeModel();

				node.setNodeId(StringUtils.isEmpty(map.get("node_id")) ? null
						: Long.valueOf(map.get("node_id")));
				node.setNodeIp(map.get("node_ip"));
				node.setSeqId(StringUtils.isEmpty(map.get("seq_id")) ? null
						: Long.valueOf(map.get("seq_id")));
				node.setNodeType(StringUtils.isEmpty(map.get("node_type")) ? null
						: Long.valueOf(map.get("node_type")));
				node.setNodeState(StringUtils.isEmpty(map.get("node_state")) ? null
						: Long.valueOf(map.get("node_state")));
				node.setSystemId(StringUtils.isEmpty(map.get("system_id")) ? null
						: Long.valueOf(map.get("system_id")));
				node.setGroupId(StringUtils.isEmpty(map.get("node_group_id")) ? null
						: Long.valueOf(map.get("node_group_id")));

				nmList.add(node);
			}

			// Returning inside the try still runs the finally block, so the connection is released
			// on this path too.
			return nmList;

		} catch (final Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}

		return nmList;

	}

	/**
	 * Distinct (ip, seq id, type) triples of state-0 nodes in valid groups within this server's IP
	 * ranges; each NodeModel has only those three fields set. Null is returned only if a failure
	 * happens before the list is created.
	 */
	public List<NodeModel> getAllEffectiveNodeInfo() {

		List<NodeModel> nmList = null;

		try {

			final ArrayList<String> fields = new ArrayList<String>();
			fields.add("node_ip");
			fields.add("seq_id");
			fields.add("node_type");

			// The condition ngt.is_valid ='1' rejects rows without a matching group, so this left
			// join behaves like an inner join.
			final String sql = new StringBuilder(
					"select distinct t.node_ip, t.seq_id, t.node_type from node_table t left join nodegroup_table ngt on ngt.group_id = t.node_group_id where t.node_state='0' and ngt.is_valid ='1'  ")
					.append(getIpnSelect()).toString();

			nmList = new ArrayList<NodeModel>();

			final ArrayList<Map<String, String>> mapList = dao.dbSelect(sql,
					fields);

			Map<String, String> map = null;
			final Iterator<Map<String, String>> ite = mapList.iterator();
			while (ite.hasNext()) {
				map = ite.next();

				final NodeModel node = new NodeModel();

				node.setNodeIp(map.get("node_ip"));
				node.setSeqId(StringUtils.isEmpty(map.get("seq_id")) ? null
						: Long.valueOf(map.get("seq_id")));
				node.setNodeType(StringUtils.isEmpty(map.get("node_type")) ? null
						: Long.valueOf(map.get("node_type")));

				nmList.add(node);
			}

			return nmList;

		} catch (final Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}

		return nmList;

	}

	/**
	 * Same filter as getAllEffectiveNodeInfo plus node_type 0, returning only the distinct IP
	 * strings. Null means the failure happened before the list was created.
	 */
	public List<String> getAllComputerIp() {

		List<String> nmList = null;

		try {

			final ArrayList<String> fields = new ArrayList<String>();
			fields.add("node_ip");

			final String sql = new StringBuilder(
					"select distinct t.node_ip from node_table t left join nodegroup_table ngt on ngt.group_id = t.node_group_id where t.node_state='0' and ngt.is_valid ='1' and t.node_type='0'  ")
					.append(getIpnSelect()).toString();

			nmList = new ArrayList<String>();

			final ArrayList<Map<String, String>> mapList = dao.dbSelect(sql,
					fields);

			Map<String, String> map = null;
			final Iterator<Map<String, String>> ite = mapList.iterator();
			while (ite.hasNext()) {
				map = ite.next();
				nmList.add(map.get("node_ip"));
			}

			return nmList;

		} catch (final Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return nmList;

	}// end of getAllComputerIp

	/**
	 * Loads the stored detection rows of detection_info_new for every seq id of this server's
	 * active type-0 nodes. They are grouped as setting id -> seq id -> 33-slot array in the slot
	 * layout that resoveNewData documents: 0 seq id, 1 setting, 4 start, 5 delay, 6 check time, 7
	 * tries, 8 next check, 9 arrival, 10 state, 12 level, 14 info, 15 raw data and 18 urgency,
	 * plus 22 status change time and 28 detection info id.
	 */
	public Map<String, Map<String, Object[]>> getAllDetectionInfoNew() {
		Map<String, Map<String, Object[]>> result = null;
		try {

			final ArrayList<String> fields = new ArrayList<String>();
			fields.add("ID");
			fields.add("DETECTION_SET_INFO_ID");
			fields.add("CHECK_WAY");
			fields.add("DETECTION_STATE_INFO");
			fields.add("PERFORMACE_DATA");
			fields.add("CURRENT_TIMES");
			fields.add("START_TIME");
			fields.add("WAIT_TIME");
			fields.add("DELAY_TIME");
			fields.add("NEXT_CHECK_TIME");
			fields.add("OFF_LINE");
			fields.add("POLICE_LEVEL");
			fields.add("DATA_CHECK_TIME");
			fields.add("DATA_ARRIVE_TIME");
			fields.add("DETECTIONED_STATE");
			fields.add("NODE_IP");
			fields.add("STATUS_CHANGE_TIME");
			fields.add("DATA_CHECK_TIME_DIGITAL");
			fields.add("DATA_ARRIVE_TIME_DIGITAL");
			fields.add("SEQ_ID");
			fields.add("DETECTION_INFO_ID");
			fields.add("VALID");
			fields.add("POLICE_EMERGENT");

			// A subquery of distinct seq ids; the inner join on it keeps only rows of nodes that
			// this server covers.
			final String querySeqidSql=
					new StringBuilder(
							"select distinct t.seq_id from node_table t left join nodegroup_table ngt on ngt.group_id = t.node_group_id where t.node_state='0' and ngt.is_valid ='1' and t.node_type='0'  ")
							.append(getIpnSelect()).toString();
			final String sql=new StringBuilder(
					"select din.ID,din.DETECTION_SET_INFO_ID,din.CHECK_WAY,din.DETECTION_STATE_INFO,din.PERFORMACE_DATA,din.CURRENT_TIMES,din.START_TIME,din.WAIT_TIME,din.DELAY_TIME,din.NEXT_CHECK_TIME,din.OFF_LINE,din.POLICE_LEVEL," +
					"din.DATA_CHECK_TIME,din.DATA_ARRIVE_TIME,din.DETECTIONED_STATE,din.NODE_IP,din.STATUS_CHANGE_TIME,din.DATA_CHECK_TIME_DIGITAL,din.DATA_ARRIVE_TIME_DIGITAL," +
					"din.SEQ_ID,din.DETECTION_INFO_ID,din.VALID,din.POLICE_EMERGENT ").
					append("from detection_info_new din join (").append(querySeqidSql).append(") s on din.seq_id = s.seq_id").toString();
			// Rows come back in the same map form as dbSelect, keyed by the names in fields.
			final ArrayList<Map<String, String>> mapList = dao
					.dbSelectByFetchSize(sql, fields);

			// Created before the row check, so an empty table gives an empty map. Null is returned
			// only if the failure happens before this line.
			result = new HashMap<String, Map<String, Object[]>>();
			if (mapList != null && mapList.size() > 0) {
				String detecSetInfoId = null;
				String seqId = null;
				for (final Map<String, String> temp : mapList) {

					detecSetInfoId = temp.get("DETECTION_SET_INFO_ID");
					seqId = temp.get("SEQ_ID");
					// Slots not set below stay null. Null columns stay null, except POLICE_LEVEL,
					// POLICE_EMERGENT and CURRENT_TIMES, which default to -1.
					final Object[] obj = new Object[33];
					obj[0] = seqId;
					obj[1] = detecSetInfoId;
					obj[10] = (temp.get("DETECTIONED_STATE") == null ? null
							: Integer
									.parseInt(temp.get("DETECTIONED_STATE")));
					obj[6] = (temp
							.get("DATA_CHECK_TIME_DIGITAL") == null ? null
							: Long.parseLong(temp
									.get("DATA_CHECK_TIME_DIGITAL")));
					obj[12] = (temp.get("POLICE_LEVEL") == null ? -1
							: Integer.parseInt(temp.get("POLICE_LEVEL")));
					obj[18] = (temp.get("POLICE_EMERGENT") == null ? -1
							: Integer.parseInt(temp.get("POLICE_EMERGENT")));
					obj[28] = temp.get("DETECTION_INFO_ID");
					// STATUS_CHANGE_TIME, NEXT_CHECK_TIME and START_TIME arrive as date text and
					// are parsed with the shared format into epoch milliseconds. The *_DIGITAL
					// columns are already numbers and only need Long.parseLong.
					obj[22] = (temp
							.get("STATUS_CHANGE_TIME") == null ? null : format
							.parse(temp.get("STATUS_CHANGE_TIME"))
							.getTime());
					obj[9] = (temp
							.get("DATA_ARRIVE_TIME_DIGITAL") == null ? null
							: Long.parseLong(temp
									.get("DATA_ARRIVE_TIME_DIGITAL")));
					obj[5] = (temp.get("DELAY_TIME") == null ? null
							: Integer.parseInt(temp.get("DELAY_TIME")));
					obj[8] = (temp
							.get("NEXT_CHECK_TIME") == null ? null : format
							.parse(temp.get("NEXT_CHECK_TIME"))
							.getTime());
					obj[4] = (temp.get("START_TIME") == null ? null
							: format.parse(temp.get("START_TIME"))
									.getTime());
					obj[14] = temp
							.get("DETECTION_STATE_INFO");
					obj[15] = temp.get("PERFORMACE_DATA");
					obj[7] = (temp.get("CURRENT_TIMES") == null ? -1
							: Integer.parseInt(temp.get("CURRENT_TIMES")));

					// Groups by setting id. A second row for the same setting and seq id replaces
					// the first.
					if (result.get(detecSetInfoId) == null) {
						final Map<String, Object[]> seqIdMap = new HashMap<String, Object[]>();
						seqIdMap.put(seqId, obj);
						result.put(detecSetInfoId, seqIdMap);
					} else {
						result.get(detecSetInfoId).put(seqId, obj);
					}
					detecSetInfoId = null;
					seqId = null;
				}
			}
		} catch (final Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return result;
	}

	/**
	 * Same read as getAllDetectionInfoNew restricted to one setting, returning seq id -> array.
	 * Null for a blank or non-integer setId, for no rows, or for a failure.
	 */
	public Map<String, Object[]> getDetectionInfoNewBySet(final String setId) {
		if (StringUtils.isBlank(setId)) {
			return null;
		}
		Map<String, Object[]> result = null;
		try {

			// setId is placed into the SQL text, so only plain integers are accepted
			if (!setId.trim().matches("-?\\d+")) {
				return result;
			}

			final ArrayList<String> fields = new ArrayList<String>();
			fields.add("ID");
			fields.add("DETECTION_SET_INFO_ID");
			fields.add("CHECK_WAY");
			fields.add("DETECTION_STATE_INFO");
			fields.add("PERFORMACE_DATA");
			fields.add("CURRENT_TIMES");
			fields.add("START_TIME");
			fields.add("WAIT_TIME");
			fields.add("DELAY_TIME");
			fields.add("NEXT_CHECK_TIME");
			fields.add("OFF_LINE");
			fields.add("POLICE_LEVEL");
			fields.add("DATA_CHECK_TIME");
			fields.add("DATA_ARRIVE_TIME");
			fields.add("DETECTIONED_STATE");
			fields.add("NODE_IP");
			fields.add("STATUS_CHANGE_TIME");
			fields.add("DATA_CHECK_TIME_DIGITAL");
			fields.add("DATA_ARRIVE_TIME_DIGITAL");
			fields.add("SEQ_ID");
			fields.add("DETECTION_INFO_ID");
			fields.add("VALID");
			fields.add("POLICE_EMERGENT");

			final String querySeqidSql=
					new StringBuilder(
							"select distinct t.seq_id from node_table t left join nodegroup_table ngt on ngt.group_id = t.node_group_id where t.node_state='0' and ngt.is_valid ='1' and t.node_type='0'  ")
							.append(getIpnSelect()).toString();
			// The unqualified DETECTION_SET_INFO_ID resolves to din, because the joined subquery
			// only exposes seq_id.
			final String sql=new StringBuilder(
					"select din.ID,din.DETECTION_SET_INFO_ID,din.CHECK_WAY,din.DETECTION_STATE_INFO,din.PERFORMACE_DATA,din.CURRENT_TIMES,din.START_TIME,din.WAIT_TIME,din.DELAY_TIME,din.NEXT_CHECK_TIME,din.OFF_LINE,din.POLICE_LEVEL," +
					"din.DATA_CHECK_TIME,din.DATA_ARRIVE_TIME,din.DETECTIONED_STATE,din.NODE_IP,din.STATUS_CHANGE_TIME,din.DATA_CHECK_TIME_DIGITAL,din.DATA_ARRIVE_TIME_DIGITAL," +
					"din.SEQ_ID,din.DETECTION_INFO_ID,din.VALID,din.POLICE_EMERGENT ").
					append("from detection_info_new din join (").append(querySeqidSql).
					append(") s on din.seq_id = s.seq_id ").
					append(" where DETECTION_SET_INFO_ID=").append(setId).toString();
			final ArrayList<Map<String, String>> mapList = dao
					.dbSelectByFetchSize(sql, fields);

			if (mapList != null && mapList.size() > 0) {
				result = new HashMap<String, Object[]>();

				String seqId = null;
				for (final Map<String, String> temp : mapList) {

					seqId = temp.get("SEQ_ID");
					final Object[] obj = new Object[33];
					obj[0] = seqId;
					// Slot 1 holds the caller's setId string, not the column value.
					obj[1] = setId;

					obj[10] = (temp.get("DETECTIONED_STATE") == null ? null
							: Integer
									.parseInt(temp.get("DETECTIONED_STATE")));

					obj[6] = (temp
							.get("DATA_CHECK_TIME_DIGITAL") == null ? null
							: Long.parseLong(temp
									.get("DATA_CHECK_TIME_DIGITAL")));

					obj[12] = (temp.get("POLICE_LEVEL") == null ? -1
							: Integer.parseInt(temp.get("POLICE_LEVEL")));

					obj[18] = (temp.get("POLICE_EMERGENT") == null ? -1
							: Integer.parseInt(temp.get("POLICE_EMERGENT")));

					obj[28] = temp.get("DETECTION_INFO_ID");

					obj[22] = (temp
							.get("STATUS_CHANGE_TIME") == null ? null : format
							.parse(temp.get("STATUS_CHANGE_TIME"))
							.getTime());

					obj[9] = (temp
							.get("DATA_ARRIVE_TIME_DIGITAL") == null ? null
							: Long.parseLong(temp
									.get("DATA_ARRIVE_TIME_DIGITAL")));

					obj[5] = (temp.get("DELAY_TIME") == null ? null
							: Integer.parseInt(temp.get("DELAY_TIME")));

					obj[8] = (temp
							.get("NEXT_CHECK_TIME") == null ? null : format
							.parse(temp.get("NEXT_CHECK_TIME"))
							.getTime());
					obj[4] = (temp.get("START_TIME") == null ? null
							: format.parse(temp.get("START_TIME"))
									.getTime());

					obj[14] = temp
							.get("DETECTION_STATE_INFO");
					obj[15] = temp.get("PERFORMACE_DATA");
					obj[7] = (temp.get("CURRENT_TIMES") == null ? -1
							: Integer.parseInt(temp.get("CURRENT_TIMES")));

					// Keyed by seq id alone, so a later row for the same seq id overwrites the
					// earlier one.
					result.put(seqId, obj);
				}
			}
		} catch (final Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return result;
	}

	/**
	 * Reads detection_info rather than detection_info_new for one setting, at most 30000 rows
	 * through rownum. Each row is returned raw as a String array in the order of fields, which
	 * here has no DETECTION_INFO_ID or VALID. Blank setId gives null; a non-integer setId gives an
	 * empty list.
	 */
	public List<String[]> getDetectionInfoNewBySetTest(final String setId) {
		if (StringUtils.isBlank(setId)) {
			return null;
		}
		List<String[]> rltList = new ArrayList<String[]>();
		try {

			// setId is placed into the SQL text, so only plain integers are accepted
			if (!setId.trim().matches("-?\\d+")) {
				return rltList;
			}

			final ArrayList<String> fields = new ArrayList<String>();
			fields.add("ID");
			fields.add("DETECTION_SET_INFO_ID");
			fields.add("CHECK_WAY");
			fields.add("DETECTION_STATE_INFO");
			fields.add("PERFORMACE_DATA");
			fields.add("CURRENT_TIMES");
			fields.add("START_TIME");
			fields.add("WAIT_TIME");
			fields.add("DELAY_TIME");
			fields.add("NEXT_CHECK_TIME");
			fields.add("OFF_LINE");
			fields.add("POLICE_LEVEL");
			fields.add("DATA_CHECK_TIME");
			fields.add("DATA_ARRIVE_TIME");
			fields.add("DETECTIONED_STATE");
			fields.add("NODE_IP");
			fields.add("STATUS_CHANGE_TIME");
			fields.add("DATA_CHECK_TIME_DIGITAL");
			fields.add("DATA_ARRIVE_TIME_DIGITAL");
			fields.add("SEQ_ID");
			fields.add("POLICE_EMERGENT");

			final String querySeqidSql=
					new StringBuilder(
							"select distinct t.seq_id from node_table t left join nodegroup_table ngt on ngt.group_id = t.node_group_id where t.node_state='0' and ngt.is_valid ='1' and t.node_type='0'  ")
							.append(getIpnSelect()).toString();
			final String sql=new StringBuilder(
					"select din.ID,din.DETECTION_SET_INFO_ID,din.CHECK_WAY,din.DETECTION_STATE_INFO,din.PERFORMACE_DATA,din.CURRENT_TIMES,din.START_TIME,din.WAIT_TIME,din.DELAY_TIME,din.NEXT_CHECK_TIME,din.OFF_LINE,din.POLICE_LEVEL," +
					"din.DATA_CHECK_TIME,din.DATA_ARRIVE_TIME,din.DETECTIONED_STATE,din.NODE_IP,din.STATUS_CHANGE_TIME,din.DATA_CHECK_TIME_DIGITAL,din.DATA_ARRIVE_TIME_DIGITAL,din.SEQ_ID,din.POLICE_EMERGENT ").
					append("from detection_info din join (").append(querySeqidSql).append(") s on din.seq_id = s.seq_id ").
					append(" where DETECTION_SET_INFO_ID=").append(setId).append(" and rownum<=30000").toString();

			// If the query fails, rltList keeps the empty list created above.
			rltList = dao.dbSelectList(sql, fields);

		} catch (final Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return rltList;
	}

    /**
     * 根据 监测设置 查询detection_info_new表最新数据，返回包含seqId的List<Object[]>
     * 将查到的seqId add到seqIdList
     * @param setId     监测设置
     * @param seqIdList 要查询的seqId列表，方法执行后只保留new表中查到的seqId
     * @return 监测设置对应的检测信息，在new表中最新一次的执行情况
     */
    public List<Object[]> getDetectionInfoNewListBySet(String setId, List<String> seqIdList) {
    	// Returns null for a blank setId or a null or empty seqIdList. Otherwise the list is
    	// emptied before the query, so if the query fails the caller's list also ends up empty.
    	if (StringUtils.isBlank(setId) || (null == seqIdList) || (1 > seqIdList.size())) {
    		return null;
    	}
    	List<Object[]> rltList = new ArrayList<Object[]>();
    	// Seq ids are joined unchanged, for example [12, 34] becomes '12,34' and is pasted into
    	// 'din.seq_id in ( 12,34 )'. Each entry must therefore already be a numeric literal; setId
    	// is pasted the same way.
    	String seqIds = StringUtils.join(seqIdList.iterator(), ",");
		seqIdList.clear();
    	try {
    		ArrayList<String> fields = new ArrayList<String>();
    		fields.add("ID");
    		fields.add("DETECTION_SET_INFO_ID");
    		fields.add("CHECK_WAY");
    		fields.add("DETECTION_STATE_INFO");
    		fields.add("PERFORMACE_DATA");
    		fields.add("CURRENT_TIMES");
    		fields.add("START_TIME");
    		fields.add("WAIT_TIME");
    		fields.add("DELAY_TIME");
    		fields.add("NEXT_CHECK_TIME");
    		fields.add("OFF_LINE");
    		fields.add("POLICE_LEVEL");
    		fields.add("DATA_CHECK_TIME");
    		fields.add("DATA_ARRIVE_TIME");
    		fields.add("DETECTIONED_STATE");
    		fields.add("NODE_IP");
    		fields.add("STATUS_CHANGE_TIME");
    		fields.add("DATA_CHECK_TIME_DIGITAL");
    		fields.add("DATA_ARRIVE_TIME_DIGITAL");
    		fields.add("SEQ_ID");
    		fields.add("DETECTION_INFO_ID");
    		fields.add("VALID");
    		fields.add("POLICE_EMERGENT");

    		StringBuilder sbSql = new StringBuilder();
    		sbSql.append("select din.ID,din.DETECTION_SET_INFO_ID,din.CHECK_WAY,din.DETECTION_STATE_INFO,din.PERFORMACE_DATA");
    		sbSql.append(",din.CURRENT_TIMES,din.START_TIME,din.WAIT_TIME,din.DELAY_TIME,din.NEXT_CHECK_TIME");
    		sbSql.append(",din.OFF_LINE,din.POLICE_LEVEL,din.DATA_CHECK_TIME,din.DATA_ARRIVE_TIME,din.DETECTIONED_STATE,din.NODE_IP");
    		sbSql.append(",din.STATUS_CHANGE_TIME,din.DATA_CHECK_TIME_DIGITAL,din.DATA_ARRIVE_TIME_DIGITAL,din.SEQ_ID,din.DETECTION_INFO_ID,din.VALID,din.POLICE_EMERGENT");
    		sbSql.append(" from ");
    		sbSql.append("detection_info_new din ");
			sbSql.append(" where DETECTION_SET_INFO_ID = ");
    		sbSql.append(setId);
			sbSql.append(" and din.seq_id in ( ");
			sbSql.append(seqIds);
			sbSql.append(" )");
    		
    		String sql = sbSql.toString();
    		logger.debug(
					new StringBuilder("查询new表对应监测设置的最新周期数据，进行状态比较：").append(sql).toString());

    		// Each row comes back as a String array aligned with fields, which getIndexContent
    		// relies on to find a column by name.
    		List<String[]> rltArrayList = dao.dbSelectList(sql, fields);

    		if (null != rltArrayList && rltArrayList.size() > 0) {
    			String seqId = null;
    			String state = null;
    			String checkTime = null;
    			String policeLevel = null;
    			String policeEmergent = null;
    			String detectionInfoId = null;
    			String statusChangeTime = null;
    			String dataArriveTimeDigital = null;
    			String delayTime = null;
    			String nextCheckTime = null;
    			String startTime = null;
    			String detectionStateInfo = null;
    			String performaceData = null;
    			String currentTimes = null;
    			
    			for (String[] temp : rltArrayList) {
    				// Each lookup scans fields from the start: 14 lookups over 23 names for every
    				// row.
    				seqId = getIndexContent(fields, "SEQ_ID", temp);
    				state = getIndexContent(fields, "DETECTIONED_STATE", temp);
    				checkTime = getIndexContent(fields, "DATA_CHECK_TIME_DIGITAL", temp);
    				policeLevel = getIndexContent(fields, "POLICE_LEVEL", temp);
    				policeEmergent = getIndexContent(fields, "POLICE_EMERGENT", temp);
    				detectionInfoId = getIndexContent(fields, "DETECTION_INFO_ID", temp);
    				statusChangeTime = getIndexContent(fields, "STATUS_CHANGE_TIME", temp);
    				dataArriveTimeDigital = getIndexContent(fields, "DATA_ARRIVE_TIME_DIGITAL", temp);
    				delayTime = getIndexContent(fields, "DELAY_TIME", temp);
    				nextCheckTime = getIndexContent(fields, "NEXT_CHECK_TIME", temp);
    				startTime = getIndexContent(fields, "START_TIME", temp);
    				detectionStateInfo = getIndexContent(fields, "DETECTION_STATE_INFO", temp);
    				performaceData = getIndexContent(fields, "PERFORMACE_DATA", temp);
    				currentTimes = getIndexContent(fields, "CURRENT_TIMES", temp);

    				Object[] obj = new Object[33];
    				obj[0] = seqId;
    				obj[1] = setId;
    				// Same slot layout and -1 defaults as getAllDetectionInfoNew, so the arrays
    				// can be compared with those built from fresh reports.
    				obj[10] = (null == state) ? null : Integer.valueOf(Integer.parseInt(state));
    				obj[6] = (null == checkTime) ? null : Long.valueOf(Long.parseLong(checkTime));
    				obj[12] = (null == policeLevel) ? -1 : Integer.parseInt(policeLevel);
					obj[18] = (null == policeEmergent) ? -1 : Integer.parseInt(policeEmergent);
    				obj[28] = detectionInfoId;
    				obj[22] = (null == statusChangeTime) ? null : Long.valueOf(format.parse(statusChangeTime).getTime());
    				obj[9] = (null == dataArriveTimeDigital) ? null : Long.valueOf(Long.parseLong(dataArriveTimeDigital));
    				obj[5] = (null == delayTime) ? null : Integer.valueOf(Integer.parseInt(delayTime));
    				obj[8] = (null == nextCheckTime) ? null : Long.valueOf(format.parse(nextCheckTime).getTime());
    				obj[4] = (null == startTime) ? null : Long.valueOf(format.parse(startTime).getTime());
    				obj[14] = detectionStateInfo;
    				obj[15] = performaceData;
    				obj[7] = (null == currentTimes) ? -1 : Integer
							.parseInt(currentTimes);
    				
	    			// Only seq ids that actually have a row are added back, which is how the
	    			// caller learns which of its seq ids exist in the table.
	    			seqIdList.add(seqId);
    				rltList.add(obj);
    			}
    			// The early return still passes through finally, so the size log there reports the
    			// full count.
    			return rltList;
    		}
    	} catch (Exception e) {
    		logger.error("", e);
    	} finally {
    		dao.clearConn();
    		logger.debug(
					new StringBuilder("查询new表对应监测设置的最新周期数据，进行状态比较,new 表共：").append(rltList.size()).append("条").toString());
    	}
		return rltList;
    }
    
    /**
     * Returns temp at the position where fieldName appears in fields, or null when the name is
     * absent. For fields [A, B, C] and name B it returns temp[1], so temp must be at least as long
     * as that position.
     */
    public String getIndexContent (List<String> fields, String fieldName, String [] temp) {
    	String indexContent = null;
    	for (int i = 0; i < fields.size(); i++) {
			if (fieldName.equals(fields.get(i))) {
				indexContent = temp[i];
				break;
			}
		}
    	return indexContent;
    }
    
    /**
     * Same positional lookup over a list of arrays, but only when the two lists have equal size.
     * Otherwise it logs an error and returns null.
     */
    public Object[] getIndexObj (List<String> fields, String fieldName, List<Object[]> temp) {
    	Object[] indexObj = null;
    	try {
    		int fieldsNum = fields.size();
        	if (fieldsNum == temp.size()) {
        		for (int i = 0; i < fieldsNum; i++) {
        			if (fieldName.equals(fields.get(i))) {
        				indexObj = temp.get(i);
        				break;
    				}
        		}
        	} else {
        		logger.error("Finding the corresponding object exception based on the index");
        	}
    	} catch (Exception e) {
    		logger.error("", e);
    	}
    	return indexObj;
    }
    
    /**
     * 获取所有【在用】节点的网口名称
     * @return Map  KEY:SEQ_ID   VALUE:网口名称列表
     */
    public Map<String , List<String>> getAllPortName(){
    	// Maps node seq id to the names of leaf ports that have a name and a port_set_state of 1
    	// or null, for seq ids of this server's active type-0 nodes. The result is never null and
    	// may be empty.
    	Map<String ,List<String>> result = new HashMap<String ,List<String>>() ;
    	try{
    		List<String> portNameList = null ;
	    	ArrayList<String> fields = new ArrayList<String>() ;
			fields.add("seqid");
			fields.add("name_flag");
			// getIpnSelect comes before the is_valid condition here. That still gives valid SQL,
			// because its text begins with ' and'.
			String querySeqidSql = new StringBuilder().append( "select distinct t.seq_id from node_table t" ).
					append( " left join nodegroup_table ngt on ngt.group_id = t.node_group_id").append(" where  t.node_state='0' ").
					append(getIpnSelect()).append(" and ngt.is_valid ='1'").
					append(" and t.node_type='0' ").toString() ;
			StringBuffer sql = new StringBuffer() ;
			sql.append(" select t.seqid, t.name_flag from node_figure_info t ");
			sql.append(" where  (t.port_set_state = 1 or t.port_set_state is null)  ");
			sql.append(" and seqid in (");
			sql.append(querySeqidSql);
			sql.append(" ) and t.name_flag is not null  and t.is_leaf = 1   ");
	    	
			ArrayList<Map<String,String>> mapList = dao.dbSelectByFetchSize(sql.toString(), fields) ;
			if(null != mapList && mapList.size()>0){
				String nameFlag = null ;
				String seqId = null ;
				// Names are grouped per seq id, and duplicates are kept.
				for(Map<String,String> temp : mapList){
					nameFlag = temp.get("name_flag");
					seqId = temp.get("seqid");
					if(null ==  result.get(seqId)){
						portNameList = new ArrayList<String>() ;
						portNameList.add(nameFlag);
						result.put(seqId, portNameList) ;
					}else{
						result.get(seqId).add(nameFlag) ;
					}
					
					nameFlag = null ;
					seqId = null ;
				}
				return result ;
			}
    	}catch(Exception e){
    		logger.error("Getting node network port name failed", e);
    	}finally{
    		dao.clearConn();
    	}
    	return result ;
    }


    /**
     * @Description:获取监测设置和联系人的关系 1,2,3
     * @return Map<String,List<String>> Key:Detection_Set_Info的id
     * Value：Xt_Yh_Jbxx的Email
     */
	public Map<String , List<String>> getDetecSetEmailListOf123(){
    	// Maps each detection setting id to recipient emails collected by three unioned queries.
    	// The result is empty on failure, which is only logged at debug level.
    	Map<String , List<String>> result = new HashMap<String , List<String>>() ;
    	
    	StringBuilder sb = new StringBuilder() ;
    	// The first branch covers settings with their own contact_user_ids. Wrapping both the list
    	// and each user id in commas makes LIKE match whole ids only: ',3,15,' matches ',15,' but
    	// not ',5,'. The second branch covers settings without contacts at view level 2 and
    	// reaches the users of the creating user group. The third covers view level 3 and reaches
    	// the user groups linked to the setting's system.
    	sb.append(" select distinct c.id, xyj1.email  ").
    	append(" from xt_yh_jbxx xyj1, ").
    	append("    (select dsi.id, ',' || dsi.contact_user_ids || ',' as ids ").
    	append("     from detection_set_info dsi ").
    	append("    where dsi.contact_user_ids is not null) c ").
    	append(" where  c.ids  like ('%,' || xyj1.yhid || ',%') ").
    	append(" and xyj1.email  is not null ").
    	append("  union  ").
    	append(" (select distinct dsi.id,xyj.email ").
    	append("   from detection_set_info dsi ").
    	append("   left join xt_js_jbxx xjj ").
    	append("     on dsi.create_usergroup_id = xjj.jsbh ").
    	append("   left join xt_yh_js_index xyji ").
    	append("     on xjj.jsbh = xyji.jsbh ").
    	append("   left join xt_yh_jbxx xyj ").
    	append("     on xyj.yhid = xyji.yhid ").
    	append("  where xyj.is_receiveemail = '0' ").
    	append("    and xjj.zxbz = 0 ").
    	append("    and xjj.type = 1 ").
    	append("    and xyj.zxbz = 0 ").
    	append("    and dsi.view_level = 2 ").
    	append("    and xyj.email is not null ").
    	append("    and dsi.create_usergroup_id is not null ").
    	append("    and dsi.contact_user_ids is null) ").
    	append(" union ").
    	append(" ( ").
    	append("    select distinct dsi.id,xyj.email from detection_set_info dsi ").
    	append("  left join gorup_system_table gst ").
        append("    on gst.system_id = dsi.system_id ").
        append("  left join xt_js_jbxx xjj  ").
        append("  on gst.user_group_id = xjj.jsbh ").
    	append(" left join xt_yh_js_index xyji ").
    	append(" on xjj.jsbh = xyji.jsbh ").
    	append(" left join xt_yh_jbxx xyj ").
    	append(" on xyji.yhid = xyj.yhid ").
    	append(" where xyj.is_receiveemail = '0' ").
        append("    and xjj.zxbz = 0 ").
    	append("    and xjj.type = 1 ").
    	append("    and xyj.zxbz = 0 ").
    	append("    and dsi.view_level = 3  ").
    	append("    and xyj.email is not null ").
    	append("    and dsi.contact_user_ids is null ").
    	append(" ) ");
    	
    	ArrayList<String> fields = new ArrayList<String>() ;
    	fields.add("id");
    	fields.add("email");
		try {
			// UNION already removes duplicate (id, email) pairs across the three branches, so each
			// list holds distinct addresses.
			List<Map<String, String>> map1 = dao.dbSelect(sb.toString(), fields);
			if(null != map1 && map1.size()>0){
				String email = null ;
				String id = null ;
				List<String> tempList = null ;
				for( Map<String ,String> temp : map1){
					id = temp.get("id");
					email = temp.get("email");
					
					tempList = result.get(id) ;
					if(null ==  tempList){
						List<String> emailList = new ArrayList<String>() ;
						emailList.add(email);
						result.put(id, emailList) ;
					}else{
						tempList.add(email) ;
					}
					
					id = null ;
					email = null ;
					tempList = null ;
				}
				
				return result ;
			}
		} catch (Exception e) {
			// A failure leaves the map empty or partly filled and is logged at debug level only.
			logger.debug( "查询邮件列表失败",e);
		}finally{
			dao.clearConn();
		}
		return result ;
    }

    /**
     * 获取节点和联系人邮件的关系
     * @return Map<String,List<String>> Key:节点seq_id Value：Xt_Yh_Jbxx的Email
     */
	public Map<String , List<String>> getDetecEmailListOf4(){
    	// Maps node seq id to the emails of users whose user group is linked to the node's system.
    	// Users must have is_receiveemail '0', nodes state 0 in a valid group, and the system
    	// state 0.
    	Map<String , List<String>> result = new HashMap<String , List<String>>() ;
    	
		try {
	    	String querySeqidSql = new StringBuilder().append( "select distinct t.seq_id from node_table t" ).
					append( " left join nodegroup_table ngt on ngt.group_id = t.node_group_id").append(" where t.node_state='0'").
					append(" and ngt.is_valid ='1'").
					append(" and t.node_type='0'  ").append(getIpnSelect()).toString() ;
			
	    	
	    	StringBuilder sb = new StringBuilder() ;
	    	// Join chain: user -> user-group index -> user group -> group's systems -> nodes of
	    	// that system. The conditions on nt, ngt and st in the where clause make these left
	    	// joins act as inner joins for the rows kept.
	    	sb.append(" select distinct nt.seq_id ,xyj.email").
	    	append("   from xt_yh_jbxx xyj ").
	    	append("   left join xt_yh_js_index xyji ").
	    	append("     on xyji.yhid = xyj.yhid ").
	    	append("   left join xt_js_jbxx xjj ").
	    	append("     on xjj.jsbh = xyji.jsbh ").
	    	append("   left join gorup_system_table gst ").
	        append("     on gst.user_group_id = xjj.jsbh ").
	    	append("   left join system_table st ").
	    	append("     on st.system_id = gst.system_id ").
	    	append("   left join node_table nt ").
	    	append("     on nt.system_id = gst.system_id ").
	    	append("   left join nodegroup_table ngt ").
	    	append("     on ngt.group_id = nt.node_group_id ").
	    	append(new StringBuilder().append("     left join ( ").append(querySeqidSql).append(" ) ns ").toString()).
	    	append("     on nt.seq_id = ns.seq_id ").
	    	append("  where xyj.is_receiveemail = '0' ").
	    	append("    and nt.node_state = 0 ").
	    	append("    and ngt.is_valid = 1 ").
	    	append("    and st.system_state = 0 ").
	    	append("    and xjj.zxbz = 0 ").
	    	append("    and xjj.type = 1 ").
	    	append("    and xyj.zxbz = 0 ");
	    	
	    	ArrayList<String> fields = new ArrayList<String>() ;
	    	fields.add("seq_id");
	    	fields.add("email");
	    	
			List<Map<String, String>> map1 = dao.dbSelect(sb.toString(), fields);
			if(null != map1 && map1.size()>0){
				String email = null ;
				String seqId = null ;
				List<String> tempList = null ;
				for( Map<String ,String> temp : map1){
					seqId = temp.get("seq_id");
					email = temp.get("email");
					
					tempList = result.get(seqId) ;
					if(null ==  tempList){
						List<String> emailList = new ArrayList<String>() ;
						emailList.add(email);
						result.put(seqId, emailList) ;
					}else{
						tempList.add(email) ;
					}
					
					seqId = null ;
					email = null ;
					tempList = null ;
				}
				
				return result ;
			}
		} catch (Exception e) {
			logger.debug( "查询邮件列表失败",e);
		}finally{
			dao.clearConn();
		}
    	return result ;
    }
  

    /**
     * 汇总各类需要收集结果的任务，按ip分组
     * @return Map KEY:ip VALUE:(KEY:任务id VALUE:任务其他信息)
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Map<String,Map<String,String[]>> getNonRltIpTaskMap(){
    	// For each node IP, collects missions of type 1, of type 4 (one-shot and looping) and of
    	// type 6 that are old enough to have reported but have no result from that IP. Returned as
    	// ip -> mission id -> [type, is_loop, start, end].
    	Map<String,Map<String,String[]>> ipTaskMap = new HashMap<String,Map<String,String[]>>();
    	try{
	    	// timeStandard is the grace time in seconds: check period + release period × release
	    	// times + 2 × collect period + reserved period. With 60, 30, 3, 60 and 60 it is 60 +
	    	// 90 + 120 + 60 = 330.
	    	int timeStandard = Constants.MISSION_CHECK_NEW_PERIOD.intValue() + Constants.MISSION_RELEASE_PERIOD.intValue() * Constants.MISSION_RELEASE_TIMES.intValue() + 2 * Constants.DATA_COLLECT_PERIOD.intValue() + Constants.TASK_RLT_COLLECT_RESERVED_PERIOD.intValue();
	    	// addMaps changes ipTaskMap in place and returns it. Each later map adds to the
	    	// earlier ones, and a repeated mission id for the same IP is overwritten.
	    	ipTaskMap = addMaps(ipTaskMap,this.getNonRltIpTaskOneMap(timeStandard));
	    	ipTaskMap = addMaps(ipTaskMap,this.getNonRltIpTaskFourNoLoopMap(timeStandard));
	    	ipTaskMap = addMaps(ipTaskMap,this.getNonRltIpTaskFourLoopMap(timeStandard));
	    	ipTaskMap = addMaps(ipTaskMap,this.getNonRltIpTaskSixMap(timeStandard));
	    	logger.info("需要收集结果的任务相关信息");
	    	// This walk only logs; it doesn't change the map.
	    	Iterator iteAll = ipTaskMap.entrySet().iterator();
	    	while(iteAll.hasNext()){
	    		Map.Entry en = (Map.Entry)iteAll.next();
	    		String ip = en.getKey().toString();
	    		Map<String,String[]> allTaskInfo = (Map<String,String[]>)en.getValue();
	    		Iterator iteTackAll = allTaskInfo.entrySet().iterator();
	    		logger.info("ip="+ip);
	    		while(iteTackAll.hasNext()){
	    			Map.Entry enTask = (Map.Entry)iteTackAll.next();
	    			String taskId = enTask.getKey().toString();
	    			String[] tInfo = (String[])enTask.getValue();
	    			logger.info("taskId="+taskId);
	    			logger.info("taskOtherInfo="+ArrayUtils.toString(tInfo));
	    		}
	    	}
    	}catch(Exception e){
    		logger.error("",e);
    	}finally{
    		dao.clearConn();
    	}
    	
    	
    	return ipTaskMap;
    }
    
    /**
     * Merges newMap into oldMap in place. A new IP takes newMap's own inner map, not a copy; an IP
     * already present gets putAll, which overwrites duplicate mission ids.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<String ,Map<String,String[]>> addMaps(Map<String ,Map<String,String[]>> oldMap,Map<String ,Map<String,String[]>> newMap) throws Exception{
		Iterator ite = newMap.entrySet().iterator();
		while(ite.hasNext()){
			Map.Entry en = (Map.Entry)ite.next();
			String ip = en.getKey().toString();
			Map<String,String[]> taskInfoMaps = (Map<String,String[]>)en.getValue();
			if(oldMap.containsKey(ip)){
				Map<String,String[]> oldTaskInfoMaps = oldMap.get(ip);
				oldTaskInfoMaps.putAll(taskInfoMaps);
			}else{
				oldMap.put(ip, taskInfoMaps);
			}
		}
		return oldMap;
	}


	/**
	 * 获取类型1任务中未返回结果的ip任务信息
	 */
	private Map<String, Map<String, String[]>> getNonRltIpTaskOneMap(int timeStandard){
		// Builds the two queries for type-1 missions. The first lists every mission created more
		// than timeStandard seconds ago with its target node ids or group ids. The second lists
		// the (ip, mission) pairs with a result of 1, 0 or -1, and getNonRltIpTaskMap removes
		// those from the first.
		String task1AllSql=null;
		// Constants.IS_MYSQL selects the date syntax of the first query. The result query below
		// uses sysdate in both cases.
		if(Constants.IS_MYSQL){
			task1AllSql=new StringBuilder("select distinct t.mission_id,para.node_groups_id,para.node_ips_id ,")
					.append("                    1 missionType,t.is_loop,date_format(t.create_time,'%Y-%m-%d %H:%i:%s') startTime,date_format(ifnull(t.end_time,''),'%Y-%m-%d %H:%i:%s') endTime ")
					.append(" from mission_state_table t")
					.append("      left join mission_parameter_table1 para")
					.append("      on para.mission_id=t.mission_id")
					.append(" where t.mission_type = 1")
					// timeStandard is in seconds, as in the Oracle branch; the "*24*3600" that read it as days is dropped.
					.append(" and t.create_time < date_add(now() ,interval -").append(timeStandard).append(" second)")
					.append(" order by t.mission_id desc")
					.toString();
		}else{
			// (sysdate - create_time) is a day count in this dialect, so multiplying by 24*3600
			// gives seconds: 0.01 days is 864 seconds.
			task1AllSql=new StringBuilder("select distinct t.mission_id,para.node_groups_id,para.node_ips_id ,")
					.append("                    1 missionType,t.is_loop,to_char(t.create_time,'").append(Constants.DB_DATE_FORMAT).append("') startTime,")
					.append("to_char(nvl(t.end_time,''),'").append(Constants.DB_DATE_FORMAT).append("') endTime ")
					.append(" from mission_state_table t")
					.append("      left join mission_parameter_table1 para")
					.append("      on para.mission_id=t.mission_id")
					.append(" where t.mission_type = 1")
					.append(" and (sysdate-t.create_time)*24*3600>").append(timeStandard)
					.append(" order by t.mission_id desc")
					.toString();
		}
		// timeStandard/24/3600 turns seconds back into days before subtracting from sysdate, so
		// the result query uses the same cutoff as the mission query.
		String task1SucSql=new StringBuilder("select info.ip,info.mission_id as taskIds from (")
					.append("    select distinct node.node_ip as ip,rlt.mission_id as mission_id")
					.append("    from  mission_result_table1 rlt")
					.append("        left join node_table node")
					.append("        on node.seq_id=rlt.seq_id ")
					.append("     where rlt.result  in (1,0,-1)")
					.append("    and rlt.mission_id in(")
					.append("         select distinct t.mission_id ") 
					.append("         from mission_state_table t  ") 
					.append("           where t.mission_type = 1")
					.append("        and t.create_time< sysdate- ").append(timeStandard).append("/24/3600 ")
					.append("    )").append(" )info ")
					.toString();
		return getNonRltIpTaskMap(task1AllSql, task1SucSql);
	}
	
	/**
	 * 获取类型4非循环任务中未返回结果的ip任务信息
	 */
	private Map<String, Map<String, String[]>> getNonRltIpTaskFourNoLoopMap(int timeStandard){
		// Same pair of queries for type-4 missions whose is_loop is anything but 1.
		String task4NoLoopAllSql=null;
		if(Constants.IS_MYSQL){
			task4NoLoopAllSql=new StringBuilder("select distinct t.mission_id,para.node_groups_id,para.node_ips_id,")
					.append("                     4 missionType,t.is_loop,to_char(t.create_time,'").append(Constants.DB_DATE_FORMAT).append("') startTime,")
					.append("date_format(ifnull(t.end_time,''),'%Y-%m-%d %H:%i:%s') endTime ")
					.append(" from mission_state_table t")
					.append("      left join mission_parameter_table4 para")
					.append("      on para.mission_id=t.mission_id")
					.append(" where t.mission_type = 4")
					.append(" and t.is_loop!=1")
					// timeStandard is in seconds, as in the Oracle branch; the "*24*3600" that read it as days is dropped.
					.append(" and t.create_time < date_add(now() ,interval -").append(timeStandard).append(" second)")
					.toString();
		}else{
			task4NoLoopAllSql=new StringBuilder("select distinct t.mission_id,para.node_groups_id,para.node_ips_id,")
					.append("                     4 missionType,t.is_loop,to_char(t.create_time,'").append(Constants.DB_DATE_FORMAT).append("') startTime,")
					.append("to_char(nvl(t.end_time,''),'").append(Constants.DB_DATE_FORMAT).append("') endTime ")
					.append(" from mission_state_table t")
					.append("      left join mission_parameter_table4 para")
					.append("      on para.mission_id=t.mission_id")
					.append(" where t.mission_type = 4")
					.append(" and t.is_loop!=1")
					.append(" and (sysdate-t.create_time)*24*3600>").append(timeStandard)
					.toString();
		}
		String task4NoLoopSucSql=new StringBuilder("select info.ip,info.mission_id as taskIds from (")
					.append("    select distinct node.node_ip as ip,rlt.mission_id as mission_id")
					.append("    from  mission_result_table4 rlt")
					.append("        left join node_table node")
					.append("        on node.seq_id=rlt.seq_id ")
					.append("     where rlt.result  in (1,0,-1)")
					.append("    and rlt.mission_id in(")
					.append("         select distinct t.mission_id ")
					.append("         from mission_state_table t  ")
					.append("           where t.mission_type = 4")
					.append("        and t.is_loop!=1")
					.append("        and t.create_time< sysdate- ").append(timeStandard).append("/24/3600 ")
					.append("    )").append(" )info ")
					.toString();
		return getNonRltIpTaskMap(task4NoLoopAllSql, task4NoLoopSucSql);
	}
	
	/**
	 * 获取类型4循环任务中未返回结果的ip任务信息
	 */
	private Map<String, Map<String, String[]>> getNonRltIpTaskFourLoopMap(int timeStandard){
		// For looping type-4 missions, the age and the start and end times come from
		// loopmission_state_table rows with Mission_State 2, so one mission can produce several
		// rows. getNonRltIpTaskAllMap keeps the first row it reads for each mission and IP.
		String task4LoopAllSql=new StringBuilder("select distinct t.mission_id as mission_id,para.node_groups_id,para.node_ips_id,")
					.append(" 4 missionType,t.is_loop,to_char(loopMis.Start_Time,'").append(Constants.DB_DATE_FORMAT).append("') startTime,")
					.append("to_char(loopMis.End_Time,'").append(Constants.DB_DATE_FORMAT).append("') endTime")
					.append(" from mission_state_table t")
					.append("    left join mission_parameter_table4 para")
					.append("    on para.mission_id=t.mission_id") 
					.append("    left join loopmission_state_table loopMis")
					.append("    on loopMis.Mission_Id=t.mission_id") 
					.append(" where t.mission_type = 4")
					.append(" and t.is_loop=1")
					.append(" and loopMis.Mission_State=2")
					.append(" and loopMis.Start_Time< sysdate- ").append(timeStandard).append("/24/3600 ")
					.toString();
		String task4LoopSucSql=new StringBuilder("select info.ip,info.mission_id as taskIds from (")
					.append("    select distinct node.node_ip as ip,rlt.mission_id as mission_id")
					.append("    from  mission_result_table4 rlt")
					.append("        left join node_table node")
					.append("        on node.seq_id=rlt.seq_id ")
					.append("       where rlt.result  in (1,0,-1)")
					.append("    and rlt.mission_id in(")
					.append("         select distinct t.mission_id as mission_id")
					.append("         from mission_state_table t ")
					.append("                 left join loopmission_state_table loopMis")
					.append("              on loopMis.Mission_Id=t.mission_id")
					.append("              where t.mission_type = 4")
					.append("              and t.is_loop=1")
					.append("              and loopMis.Mission_State=2 and loopMis.Start_Time< sysdate-")
					.append(timeStandard).append("/24/3600 ")
					.append("    )").append(" )info ")
					.toString();
		return getNonRltIpTaskMap(task4LoopAllSql, task4LoopSucSql);
	}
	
	/**
	 * 获取手机任务
	 */
	private Map<String, Map<String, String[]>> getNonRltIpTaskSixMap(int timeStandard){
		// Type-6 missions measure their age from the later of create_time and the parameter
		// start_time, so a mission scheduled to start later is not counted before that start.
		String task6AllSql=null;
		String task6SucSql=null;
		
		if (Constants.IS_MYSQL) {
			task6AllSql =new StringBuilder("select distinct t.mission_id,para.node_groups_id,para.node_ips_id, ")
				.append(" 6 missionType,t.is_loop,")
				.append("date_format(greatest(t.create_time, ifnull(para.start_time, t.create_time)),'%Y-%m-%d %H:%i:%s') startTime,")
				.append("date_format(ifnull(t.end_time,''),'%Y-%m-%d %H:%i:%s') endTime")
				.append(" from mission_state_table t").append("      left join mission_parameter_table6 para")
				.append("      on para.mission_id=t.mission_id").append(" where t.mission_type = 6").append(" and ")
				.append("greatest(t.create_time,ifnull(para.start_time,t.create_time))<date_add(now() ,interval -")
				.append(timeStandard).append(" second)").toString();

			task6SucSql = new StringBuilder("select info.ip,info.mission_id as taskIds from (")
				.append("    select distinct node.node_ip as ip,rlt.mission_id as mission_id")
				.append("    from  mission_result_table6 rlt").append("        left join node_table node")
				.append("        on node.seq_id=rlt.seq_id ").append("     where rlt.result  in (1,0,-1)")
				.append("    and rlt.mission_id in(").append("         select distinct t.mission_id ")
				.append("         from mission_state_table t  ").append("               left join mission_parameter_table6 para  ")
				.append("          on para.mission_id=t.mission_id").append("        where t.mission_type = 6 and ")
				.append("greatest(t.create_time,ifnull(para.start_time,t.create_time))<date_add(now() ,interval -")
				.append(timeStandard).append(" second)").append(")").append(" )info ").toString();

		}else{
			task6AllSql=new StringBuilder("select distinct t.mission_id,para.node_groups_id,para.node_ips_id, ")
					.append(" 6 missionType,t.is_loop,")
					.append("to_char(greatest(t.create_time, nvl(para.start_time, t.create_time)),'")
					.append(Constants.DB_DATE_FORMAT).append("') startTime,")
					.append("to_char(nvl(t.end_time,''),'").append(Constants.DB_DATE_FORMAT).append("') endTime")
					.append(" from mission_state_table t")
					.append("      left join mission_parameter_table6 para")
					.append("      on para.mission_id=t.mission_id")
					.append(" where t.mission_type = 6")
					.append(" and ").append("(sysdate-greatest(t.create_time,nvl(para.start_time,t.create_time)))>").append(timeStandard)
					.toString();
			
			task6SucSql=new StringBuilder("select info.ip,info.mission_id as taskIds from (")
					.append("    select distinct node.node_ip as ip,rlt.mission_id as mission_id")
					.append("    from  mission_result_table6 rlt")
					.append("        left join node_table node")
					.append("        on node.seq_id=rlt.seq_id ")
					.append("     where rlt.result  in (1,0,-1)")
					.append("    and rlt.mission_id in(")
					.append("         select distinct t.mission_id ")
					.append("         from mission_state_table t  ")
					.append("               left join mission_parameter_table6 para  ")
					.append("          on para.mission_id=t.mission_id")
					.append("        where t.mission_type = 6")
					.append("        and ").append("(sysdate-greatest(t.create_time,nvl(para.start_time,t.create_time)))>").append(timeStandard).append("    )")
					.append(" )info ")
					.toString();
			
		}
		logger.debug("重新手机任务结果sql(task6AllSql)-->"+task6AllSql);
		logger.debug("重新手机任务结果sql(task6SucSql)-->"+task6SucSql);
		
		return getNonRltIpTaskMap(task6AllSql, task6SucSql);
	}
	
	/**
	 * 获得不同任务类型未返回任务结果的信息
	 * @param taskAllSql 所有任务
	 * @param taskSucSql 超过合理时间点前有回流的任务
	 */
	private Map<String, Map<String, String[]>> getNonRltIpTaskMap(String taskAllSql,String taskSucSql) {
		// Starts from every IP's target missions and removes the missions that IP has reported.
		// IPs left with no missions are dropped.
		Map<String, Map<String, String[]>> ipTaskAllMap=new HashMap<String, Map<String, String[]>>();
		Map<String, String> ipTaskSucMap=new HashMap<String, String>();
		Map<String, Map<String, String[]>> ipTaskFailMap=new HashMap<String, Map<String, String[]>>();
		try {
			ipTaskAllMap=getNonRltIpTaskAllMap(taskAllSql);
			
			ipTaskSucMap=getNonRltIpTaskSucMap(taskSucSql);
			Iterator iteSuc=ipTaskSucMap.entrySet().iterator();
			while(iteSuc.hasNext()){
				Map.Entry en=(Map.Entry) iteSuc.next();
				if(en==null||en.getKey()==null){
					continue;
				}
				String ip=en.getKey().toString();
				String sucTaskIds=en.getValue().toString();
				Map<String, String[]> taskInfoMaps = ipTaskAllMap.get(en.getKey());
				if(taskInfoMaps==null||taskInfoMaps.size()<=0){
					continue;
				}
				// sucTaskIds is stored as ',id1,id2,', so split yields an empty first entry, which
				// remove simply ignores. With ',7,9,' and missions {7, 8, 9}, only 8 remains.
				String[] sucTaskIdAry=sucTaskIds.split(",");
				for(String sucTaskId:sucTaskIdAry){
					taskInfoMaps.remove(sucTaskId);
				}
				if(taskInfoMaps.size()==0){
					ipTaskAllMap.remove(ip);
				}
			}
			
			// This assignment is reached only on success. If a step fails, the empty map created
			// above is returned instead of a partial result.
			ipTaskFailMap=ipTaskAllMap;
		} catch (Exception e) {
			logger.error("", e);
		}finally{
			dao.clearConn();
		}
		return ipTaskFailMap;
	}
	
	/**
	 * 获得指定任务类型下的所有任务ip
	 */
	private Map<String, Map<String, String[]>> getNonRltIpTaskAllMap( String task1AllSql) {
		// Resolves each mission's targets to node IPs. Explicit node ids win; otherwise group ids
		// are expanded to all their descendant groups and those groups' nodes, and missions with
		// neither are skipped.
		Map<String, Map<String, String[]>> ipTaskAllMap=new HashMap<String, Map<String, String[]>>();
		try {
			ArrayList<String> fields=new ArrayList<String>();
			fields.add("mission_id");
			fields.add("node_groups_id");
			fields.add("node_ips_id");
			fields.add("missionType");
			fields.add("is_loop");
			fields.add("startTime");
			fields.add("endTime");
			ArrayList<Map<String, String>> mapList = dao.dbSelect(task1AllSql, fields);
			Iterator<Map<String, String>> ite = mapList.iterator();
			// The state-0 nodes within this server's ranges and the parent -> children group map
			// are loaded once and reused for every mission row.
			List<NodeModel> nmList = getAllNodeModel();
			Map<Long, List<Long>> allGroupIDs=getAllGroupIdAndParentGroupID();
			while(ite.hasNext()){
				Map<String, String> map = ite.next();
				String node_ips_id=map.get("node_ips_id");
				String taskId=map.get("mission_id");
				// One array per mission row; the same instance is stored under every IP that
				// mission targets.
				String[] taskInfoTmp=new String[4];
				taskInfoTmp[0]=map.get("missionType");
				taskInfoTmp[1]=map.get("is_loop");
				taskInfoTmp[2]=map.get("startTime");
				taskInfoTmp[3]=map.get("endTime");
				List<NodeModel> nodeList=new ArrayList<NodeModel>();
				if(node_ips_id==null||"".equals(node_ips_id)){
					String node_groups_id=map.get("node_groups_id");
					if(node_groups_id==null||"".equals(node_groups_id)){
						continue;
					}else{
					// Non-numeric ids are logged at debug level and skipped, so '3,x,5' yields {3,
					// 5}.
					String[] tempIds=node_groups_id.split(",");
					Set<Long> tempLongIds=new HashSet<Long>();
					for(String temp:tempIds){
						try{
							tempLongIds.add(Long.parseLong(temp));
						}catch(Exception e){
							logger.debug("",e);
						}
						
					}
					Set<Long> groupIds=null;
					if(tempLongIds.size()>0&&allGroupIDs!=null&&allGroupIDs.size()>0){
						// getNodeGroupId returns the given groups plus all groups below them in
						// the parent map.
						groupIds=getNodeGroupId(tempLongIds, allGroupIDs);
					}
					if(groupIds!=null&&groupIds.size()>0){
						nodeList=getNodeModelByGroupIds(groupIds, nmList);
					}
					}
				}else{
					String[] tempIds=node_ips_id.split(",");
					Set<Long> tempLongIds=new HashSet<Long>();
					for(String temp:tempIds){
						try{
							tempLongIds.add(Long.parseLong(temp));
						}catch(Exception e){
							logger.debug("",e);
						}
						
					}
					if(tempLongIds.size()>0&&nmList!=null&&nmList.size()>0){
						for(NodeModel tempModel:nmList){
							// nmList only holds nodes inside this server's ranges, so ids of other
							// nodes match nothing.
							if(tempLongIds.contains(tempModel.getNodeId())){
								nodeList.add(tempModel);
							}
						}
					}
				}
				for(NodeModel node:nodeList){
					String ip=node.getNodeIp();
					if(ipTaskAllMap.containsKey(ip)){
						Map<String, String[]> taskInfoMapTmp = ipTaskAllMap.get(ip);
						// Only the first row read for a given mission and IP is kept.
						if(taskInfoMapTmp.get(taskId)==null){
							taskInfoMapTmp.put(taskId, taskInfoTmp);
						}
					}else{
						// Nodes with a blank IP are left out, so no empty key is created.
						if(StringUtils.isNotBlank(ip)){
						Map<String, String[]>  taskInfoMap=new HashMap<String, String[]> ();
						taskInfoMap.put(taskId, taskInfoTmp);
						ipTaskAllMap.put(ip, taskInfoMap);
						}
					}
				}
			}
			return ipTaskAllMap;
		} catch (Exception e) {
			logger.error("", e);
		}finally{
			dao.clearConn();
		}
		return ipTaskAllMap;
	}

	/**
	 * 超过合理时间点前有回流的任务
	 */
	private Map<String, String> getNonRltIpTaskSucMap(String task1SucSql) {
		// Builds ip -> ',id1,id2,' from the result rows, adding each mission id once. The
		// surrounding commas make contains match whole ids, so adding 1 after ',12,' isn't blocked
		// by the 1 inside 12.
		Map<String, String> ipTaskSucMap=new HashMap<String, String>();
		try {
			ArrayList<String> fields=new ArrayList<String>();
			fields.add("ip");
			fields.add("taskIds");
			ArrayList<Map<String, String>> mapList = dao.dbSelect(task1SucSql, fields);
			Iterator<Map<String, String>> ite = mapList.iterator();
			while(ite.hasNext()){
				Map<String, String> map = ite.next();
				String ip=map.get("ip");
				String taskId=map.get("taskIds");
				if(StringUtils.isNotBlank(ip)&&StringUtils.isNotBlank(taskId)){
					if(StringUtils.isBlank(ipTaskSucMap.get(ip))){
						ipTaskSucMap.put(ip, new StringBuilder(",").append(taskId.trim()).append(",").toString());
					}else{
						
						String val = ipTaskSucMap.get(ip);
						if(!val.contains(new StringBuilder(",").append(taskId).append(",").toString())){
							val=new StringBuilder(val).append(taskId).append(",").toString();
							ipTaskSucMap.put(ip, val);
						}
					}
				}
			}
			return ipTaskSucMap;
		} catch (Exception e) {
			logger.error("", e);
		}finally{
			dao.clearConn();
		}
		return ipTaskSucMap;
	}
	
	/**
	 * 无管段信息 根据组id获取该组下节点
	 */
	public List<NodeModel> getNodeInfoByGroupsIdsWithoutManageSegment(String gids){
		// Like getNodeModelByGroupIds but without the IP range filter. Returns null for empty
		// input, when no id in gids is numeric, or on a failure before the list exists.
		List<NodeModel> nmList=null;
		if(StringUtils.isEmpty(gids)){
			return nmList;
		}
		// Keeps only numeric ids so the text can go straight into the SQL; ' 4, a ,7' becomes
		// '4,7'.
		String gidList=toValidIdList(gids);
		if(StringUtils.isEmpty(gidList)){
			return nmList;
		}
		try{
			String gidsStr=null;
			if(StringUtils.isNotEmpty(gids)){
				// The groups listed in gidList form the start set, with the walk limited to rows
				// that have leaf_group 1 and is_valid '1'. The returned SQL becomes the
				// node_group_id subquery.
				String startWithConnectBy = dao.startWithConnectBy("select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 and nt.is_valid = '1' ",
		                  new StringBuilder(" nt.group_id in ("+gidList+") ").toString(), 
		                  "group_id", 
		                  "parent_group_id");
				gidsStr = new StringBuilder("and t.node_group_id in( ")
				.append(startWithConnectBy )
				.append(" )").toString();
			}
			ArrayList<String> fields=new ArrayList<String>();
			fields.add("node_id");
			fields.add("node_ip");
			fields.add("seq_id");
			fields.add("node_type");
			fields.add("node_name");
			fields.add("node_state");
			fields.add("system_id");
			fields.add("node_group_id");
			String sql="select t.node_id," +
							"t.node_ip, t.seq_id, t.node_type, t.node_name, t.node_state," +
							" t.system_id, t.node_group_id" +
							" from node_table t " +
							"where t.node_state='0' "+(StringUtils.isEmpty(gidsStr)?"":gidsStr);
			nmList=new ArrayList<NodeModel>();
			ArrayList<Map<String, String>> mapList= dao.dbSelect(sql,fields);
			Iterator<Map<String, String>> ite = mapList.iterator();
			while(ite.hasNext()){
				Map<String, String> map = ite.next();
				NodeModel node=new NodeModel();
				
				node.setNodeId(StringUtils.isEmpty(map.get("node_id"))?null:Long.valueOf(map.get("node_id")));
				node.setNodeIp(map.get("node_ip"));
				node.setSeqId(StringUtils.isEmpty(map.get("seq_id"))?null:Long.valueOf(map.get("seq_id")));
				node.setNodeType(StringUtils.isEmpty(map.get("node_type"))?null:Long.valueOf(map.get("node_type")));
				node.setNodeState(StringUtils.isEmpty(map.get("node_state"))?null:Long.valueOf(map.get("node_state")));
				node.setSystemId(StringUtils.isEmpty(map.get("system_id"))?null:Long.valueOf(map.get("system_id")));
				node.setGroupId(StringUtils.isEmpty(map.get("node_group_id"))?null:Long.valueOf(map.get("node_group_id")));
				
				nmList.add(node);
			}
		}catch (Exception e) {
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
		return nmList;
	}
	
	/**
	 * 将逗号分隔的id串整理为数字id列表
	 */
	private String toValidIdList(String ids){
		// Parsing and then appending v rather than t also normalises forms such as '007' to '7'.
		// Pieces that don't parse as a long are logged at debug level and dropped, and an input
		// with none left gives an empty string.
		StringBuilder sb=new StringBuilder();
		for(String id:ids.split(",")){
			String t=id.trim();
			if(t.length()==0){
				continue;
			}
			try{
				long v=Long.parseLong(t);
				if(sb.length()>0){
					sb.append(",");
				}
				sb.append(v);
			}catch(NumberFormatException e){
				logger.debug("",e);
			}
		}
		return sb.toString();
	}


    /**
     * <pre>
     * 根据节点ID查询物理节点信息列表，不按管理域过滤
     * </pre>
     * 
     * @param ids 节点ID
     * @return List<NodeModel>
     */
    public List<NodeModel> getNodeModelByNodeIdsWithoutManageSegment(String ids) {
        // Never returns null: the list is empty for blank ids and for any failure. This includes a
        // non-numeric id, which toIdList rejects with NumberFormatException while the SQL is being
        // built.
        List<NodeModel> nmList = new LinkedList<NodeModel>();
        if (StringUtils.isBlank(ids)) {
            return nmList;
        }

        try {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("node_id");
            fields.add("node_ip");
            fields.add("seq_id");
            fields.add("node_type");
            fields.add("node_name");
            fields.add("node_state");
            fields.add("system_id");
            fields.add("node_group_id");

            // ids can't be blank at this point, so the ternary always takes toIdList.
            String sql = new StringBuilder("select")
                    .append(" t.node_id,")
                    .append("t" + ".node_ip, ")
                    .append("t" + ".seq_id, ")
                    .append("t" + ".node_type, ")
                    .append("t" + ".node_name, ")
                    .append("t" + ".node_state, ")
                    .append("t" + ".system_id, ")
                    .append("t" + ".node_group_id ")

                    .append("from node_table t ")

                    .append("where t.node_id in (").append(StringUtils.isNotBlank(ids) ? toIdList(ids) : 0)
                    .append(") and " + "t" + ".node_state='0' ").toString();

            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql, fields);

            for (Iterator<Map<String, String>> ite = mapList.iterator(); ite.hasNext();) {
                Map<String, String> map = ite.next();
                NodeModel node = new NodeModel();

                node.setNodeId(StringUtils.isEmpty(map.get("node_id")) ? null : Long.valueOf(map.get("node_id")));
                node.setNodeIp(map.get("node_ip"));
                node.setSeqId(StringUtils.isEmpty(map.get("seq_id")) ? null : Long.valueOf(map.get("seq_id")));
                node.setNodeType(StringUtils.isEmpty(map.get("node_type")) ? null : Long.valueOf(map.get("node_type")));

                node.setNodeState(StringUtils.isEmpty(map.get("node_state")) ? null
                        : Long.valueOf(map.get("node_state")));
                node.setSystemId(StringUtils.isEmpty(map.get("system_id")) ? null : Long.valueOf(map.get("system_id")));
                node.setGroupId(StringUtils.isEmpty(map.get("node_group_id")) ? null : Long.valueOf(map
                        .get("node_group_id")));
                nmList.add(node);
            }

            return nmList;

        }
        catch (Exception e) {
            logger.error("", e);

            return nmList;
        }
        finally {
            dao.clearConn();
        }
    }

    /**
     * <pre>
     * 根据节点ID查询物理节点信息列表
     * </pre>
     * 
     * @param ids 节点ID
     * @return List<NodeModel>
     */
    public List<NodeModel> getNodeModelByIds(String ids) {
        // Same as getNodeModelByNodeIdsWithoutManageSegment plus this server's IP range filter, so
        // given nodes outside the ranges are left out.
        List<NodeModel> nmList = new LinkedList<NodeModel>();
        if (StringUtils.isBlank(ids)) {
            return nmList;
        }

        try {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("node_id");
            fields.add("node_ip");
            fields.add("seq_id");
            fields.add("node_type");
            fields.add("node_name");
            fields.add("node_state");
            fields.add("system_id");
            fields.add("node_group_id");

            String sql = new StringBuilder("select")
                    .append(" t.node_id,")
                    .append("t" + ".node_ip, ")
                    .append("t" + ".seq_id, ")
                    .append("t" + ".node_type, ")
                    .append("t" + ".node_name, ")
                    .append("t" + ".node_state, ")
                    .append("t" + ".system_id, ")
                    .append("t" + ".node_group_id ")

                    .append("from node_table t ")

                    .append("where t.node_id in (").append(StringUtils.isNotBlank(ids) ? toIdList(ids) : 0)
                    .append(") and " + "t" + ".node_state='0' ").append(" ").append(getIpnSelect()).toString();

            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql, fields);

            for (Iterator<Map<String, String>> ite = mapList.iterator(); ite.hasNext();) {
                Map<String, String> map = ite.next();
                NodeModel node = new NodeModel();

                node.setNodeId(StringUtils.isEmpty(map.get("node_id")) ? null : Long.valueOf(map.get("node_id")));
                node.setNodeIp(map.get("node_ip"));
                node.setSeqId(StringUtils.isEmpty(map.get("seq_id")) ? null : Long.valueOf(map.get("seq_id")));
                node.setNodeType(StringUtils.isEmpty(map.get("node_type")) ? null : Long.valueOf(map.get("node_type")));

                node.setNodeState(StringUtils.isEmpty(map.get("node_state")) ? null
                        : Long.valueOf(map.get("node_state")));
                node.setSystemId(StringUtils.isEmpty(map.get("system_id")) ? null : Long.valueOf(map.get("system_id")));
                node.setGroupId(StringUtils.isEmpty(map.get("node_group_id")) ? null : Long.valueOf(map
                        .get("node_group_id")));
                nmList.add(node);
            }

            return nmList;

        }
        catch (Exception e) {
            logger.error("", e);

            return nmList;
        }
        finally {
            dao.clearConn();
        }
    }

    /**
     * <pre>
     * 根据节点ID查询设备信息列表
     * </pre>
     * 
     * @param ids 节点ID
     * @return List<NodeModel>
     */
    public List<NodeModel> getNodesByIds(String ids) {
        // Distinct ip, seq id and type triples of the given state-0 nodes within this server's
        // ranges. Nodes that share an ip, seq id and type collapse into one entry.
        List<NodeModel> nmList = new LinkedList<NodeModel>();
        if (StringUtils.isBlank(ids)) {
            return nmList;
        }

        try {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("node_ip");
            fields.add("seq_id");
            fields.add("node_type");

            String sql = new StringBuilder("select distinct")
                    .append(" t.node_ip, ")
                    .append("t" + ".seq_id, ")
                    .append("t" + ".node_type ")

                    .append(" from node_table t ")

                    .append(" where t.node_id in (").append(StringUtils.isNotBlank(ids) ? toIdList(ids) : 0)
                    .append(") and " + "t" + ".node_state='0' ").append(" ").append(getIpnSelect()).toString();

            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql, fields);

            for (Iterator<Map<String, String>> ite = mapList.iterator(); ite.hasNext();) {
                Map<String, String> map = ite.next();
                NodeModel node = new NodeModel();

                node.setNodeIp(map.get("node_ip"));
                node.setSeqId(StringUtils.isEmpty(map.get("seq_id")) ? null : Long.valueOf(map.get("seq_id")));
                node.setNodeType(StringUtils.isEmpty(map.get("node_type")) ? null : Long.valueOf(map.get("node_type")));

                nmList.add(node);
            }

            return nmList;

        }
        catch (Exception e) {
            logger.error("", e);

            return nmList;
        }
        finally {
            dao.clearConn();
        }
    }

    /**
     * <pre>
     *      获取设置设备IP和新的NmsClient之间的映射
     * 
     * @param setInfo           任务
     * 
     * @return Map<IP,InfoMap>  设备IP和新的NmsClient之间的映射      
     * </pre>
     */
    @SuppressWarnings({ "unchecked" })
    public Map<String, String> getIpAndNewNmsclientInfo(SetInfo setInfo) {
        // Maps node ip to detection_state_info for the setting's rows in detection_info_new. Rows
        // whose seq id matches no node give a null key, and a later row for the same ip overwrites
        // an earlier one.
        Map<String, String> ipAndInfoMap = new HashMap<String, String>();//设备IP和新的NmsClient之间的映射

        if (setInfo == null) {
            return ipAndInfoMap;
        }

        try {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("node_ip");
            fields.add("detection_state_info");

            // ipn is a node_table column (newClientCheck writes it there), so the range filter
            // applies to the joined node.
            String sql = new StringBuilder("select")
                    .append(" nt.node_ip,t.detection_state_info ")
                    .append("  from detection_info_new t")
                    .append(" left join node_table nt on" + "  nt.seq_id=t.seq_id ")

                    .append(" where t.detection_set_info_id=").append(setInfo.getId())
                    .append(getIpnSelect()).toString();

            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql, fields);

            for (Iterator<Map<String, String>> ite = mapList.iterator(); ite.hasNext();) {
                Map<String, String> map = ite.next();
                ipAndInfoMap.put(map.get("node_ip"), map.get("detection_state_info"));
            }

            return ipAndInfoMap;

        }
        catch (Exception e) {
            logger.error("", e);

            return ipAndInfoMap;
        }
        finally {
            dao.clearConn();
        }
    }

    /**
     * Returns the node_type of the first distinct row for ip, or null when there is none, the
     * value is blank, or the query fails. escapeSql doubles single quotes so ip stays inside the
     * literal.
     */
    public Long getNodeTypeByIp(String ip) {
        Long nodeType = null;
        String sql = new StringBuilder("select distinct nt.node_type from node_table nt ").append(
                "where nt.node_ip = '").append(StringEscapeUtils.escapeSql(ip)).append("' ").toString();
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("node_type");

        try {
            ArrayList<Map<String, String>> mapsList = dao.dbSelect(sql, fields);

            if (mapsList != null && mapsList.size() > 0) {
                Map<String, String> map = null;
                for (Iterator iterator = mapsList.iterator(); iterator.hasNext();) {
                    map = (Map<String, String>) iterator.next();
                    nodeType = StringUtils.isBlank(map.get("node_type")) ? null : Long.parseLong(StringUtils.trim(map
                            .get("node_type")));
                    break;
                }
            }
        }
        catch (Exception e) {
            logger.error("By parameter：" + ip + " to get node type failure", e);
        }
        finally {
            dao.clearConn();
        }
        return nodeType;
    }

    /**
     * Turns '1, 2,3' into '1,2,3'. StringUtils.split drops empty pieces, and a non-numeric piece
     * throws NumberFormatException to the caller. '0' is returned when nothing remains, so 'in
     * (0)' is still valid SQL.
     */
    private String toIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : StringUtils.split(ids, ',')) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Long.parseLong(id.trim()));
        }
        return sb.length() > 0 ? sb.toString() : "0";
    }

    /**
     * <pre>
     * 取所有的节点model
     * </pre>
     * 
     * @return List<NodeModel>
     */
    public List<NodeModel> getAllNodeModel() {
        // Every state-0 node within this server's IP ranges, with every NodeModel field filled.
        // Null only if the failure happens before the list is created.
        List<NodeModel> nmList = null;

        try {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("node_id");
            fields.add("node_ip");
            fields.add("seq_id");
            fields.add("node_type");
            fields.add("node_name");
            fields.add("node_state");
            fields.add("system_id");
            fields.add("node_group_id");

            String sql = new StringBuilder("select")
                    .append(" t.node_id,")
                    .append("t" + ".node_ip, ")
                    .append("t" + ".seq_id, ")
                    .append("t" + ".node_type, ")
                    .append("t" + ".node_name, ")
                    .append("t" + ".node_state, ")
                    .append("t" + ".system_id, ")
                    .append("t" + ".node_group_id ")

                    .append("from node_table t ")

                    .append("where " + "t" + ".node_state='0' ").append(" ").append(getIpnSelect()).toString();
            nmList = new ArrayList<NodeModel>();
            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql, fields);

            for (Iterator<Map<String, String>> ite = mapList.iterator(); ite.hasNext();) {
                Map<String, String> map = ite.next();
                NodeModel node = new NodeModel();

                node.setNodeId(StringUtils.isEmpty(map.get("node_id")) ? null : Long.valueOf(map.get("node_id")));
                node.setNodeIp(map.get("node_ip"));
                node.setSeqId(StringUtils.isEmpty(map.get("seq_id")) ? null : Long.valueOf(map.get("seq_id")));
                node.setNodeType(StringUtils.isEmpty(map.get("node_type")) ? null : Long.valueOf(map.get("node_type")));

                node.setNodeState(StringUtils.isEmpty(map.get("node_state")) ? null
                        : Long.valueOf(map.get("node_state")));
                node.setSystemId(StringUtils.isEmpty(map.get("system_id")) ? null : Long.valueOf(map.get("system_id")));
                node.setGroupId(StringUtils.isEmpty(map.get("node_group_id")) ? null : Long.valueOf(map
                        .get("node_group_id")));
                nmList.add(node);
            }

            return nmList;
        }
        catch (Exception e) {
            logger.error("", e);

            return nmList;
        }
        finally {
            dao.clearConn();
        }
    }

    /**
     * 
     * <pre>
     * 根据节点组ID，获取该节点组下的所有设备
     * </pre>
     * 
     * @param groupIds
     * @param nodeModelList
     * @return
     */
    public List<NodeModel> getNodeModelByGroupIds(Set<Long> groupIds, List<NodeModel> nodeModelList) {
        // Filters nodeModelList down to nodes whose group id is in groupIds, keeping their order.
        // A null list makes the loop throw; that is logged at debug level and the result stays
        // empty.
        List<NodeModel> result = null;
        try {
            result = new ArrayList<NodeModel>();

            NodeModel tempNode = null;
            Long groupId = null;
            for (Iterator<NodeModel> it = nodeModelList.iterator(); it.hasNext();) {
                tempNode = (NodeModel) it.next();
                groupId = tempNode.getGroupId();
                if (groupIds.contains(groupId)) {
                    result.add(tempNode);
                }
            }
        }
        catch (Exception e) {
            logger.debug("", e);
        }
        return result;
    }

    /**
     * 
     * <pre>
     * 获取该节点下的所有节点组信息，并包含本节点情况
     * </pre>
     * 
     * @param groupIds
     * @param allGroupIDs
     * @return
     */
    public Set<Long> getNodeGroupId(Set<Long> groupIds, Map<Long, List<Long>> allGroupIDs) {
        // A breadth-first walk over a parent -> children map. The result starts as groupIds, each
        // round adds the children of the previous round's groups, and it stops when a round adds
        // none. With {1: [2, 3], 2: [4]} and groupIds {1}, the rounds add {2, 3}, then {4}, then
        // nothing, giving {1, 2, 3, 4}. Children are queued again even if already present, so the
        // map must not contain a cycle. Null is returned when allGroupIDs is null or empty.
        Set<Long> result = null;
        try {
            if (allGroupIDs != null && allGroupIDs.size() > 0) {
                result = new HashSet<Long>();

                Set<Long> condition = new HashSet<Long>();
                Set<Long> tempResult = new HashSet<Long>();
                condition.addAll(groupIds);
                result.addAll(groupIds);

                while (condition.size() > 0) {

                    for (Iterator<Map.Entry<Long, List<Long>>> tempIt = allGroupIDs.entrySet().iterator(); tempIt
                            .hasNext();) {
                        Map.Entry<Long, List<Long>> tempGroupIds = tempIt.next();
                        Long parentGroupId = tempGroupIds.getKey();
                        if (condition.contains(parentGroupId)) {
                            tempResult.addAll(tempGroupIds.getValue());
                        }
                    }

                    condition.clear();
                    if (tempResult.size() > 0) {
                        result.addAll(tempResult);
                        condition.addAll(tempResult);
                        tempResult.clear();
                    }
                }
            }

        }
        catch (Exception e) {
            logger.debug("", e);
        }

        return result;
    }

    /**
     * 
     * <pre>
     * 获取所有节点组信息
     * </pre>
     * 
     * @return
     */
    public Map<Long, List<Long>> getAllGroupIdAndParentGroupID() {
        // Builds parent id -> child ids from groups with leaf_group 1 and is_valid 1; rows with a
        // blank id or parent are skipped. A failed query or number parse gives null, not an empty
        // map, which is why callers test for null.
        Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
        StringBuilder sb = null;
        try {

            sb = new StringBuilder("");
            sb.append("select ");
            sb.append("ngt.group_id, ");
            sb.append("ngt.parent_group_id ");
            sb.append("from NODEGROUP_TABLE ngt ");
            sb.append("where ");
            sb.append("ngt.leaf_group = 1 ");
            sb.append("and ngt.is_valid = 1 ");

            String sql = sb.toString();

            ArrayList<String> fields = new ArrayList<String>();
            fields.add("group_id");
            fields.add("parent_group_id");

            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql, fields);
            Map<String, String> map = null;
            for (Iterator<Map<String, String>> ite = mapList.iterator(); ite.hasNext();) {
                map = ite.next();
                String groupId = map.get("group_id");
                String parentGroupId = map.get("parent_group_id");
                if (StringUtils.isNotBlank(groupId) && StringUtils.isNotBlank(parentGroupId)) {
                    List<Long> tempList = result.get(Long.parseLong(parentGroupId));
                    if (tempList == null) {
                        tempList = new ArrayList<Long>();
                        tempList.add(Long.parseLong(groupId));
                        result.put(Long.parseLong(parentGroupId), tempList);
                    }
                    else {
                        tempList.add(Long.parseLong(groupId));
                    }
                }

                map = null;
                groupId = null;
                parentGroupId = null;

            }

        } catch (Exception e) {
            logger.debug("获取节点组信息失败", e);
            result = null;
        } finally {
            dao.clearConn();
        }
        return result;
    }

    /**
     * <pre>
     * 根据组ID查询物理节点信息列表
     * </pre>
     * 
     * @param gids 组ID
     * @return List<NodeModel>
     */
    public List<NodeModel> getNodeModelByGroupIds(String gids) {
        // Nodes of the given groups and of the groups that startWithConnectBy links to them, state
        // 0 and within this server's ranges. Null for empty gids, and also when a non-numeric id
        // makes toIdList throw, because that happens before the list exists.
        List<NodeModel> nmList = null;

        if (StringUtils.isEmpty(gids)) {
            return nmList;
        }

        try {
            String gidsStr = null;
            if (StringUtils.isNotEmpty(gids)) {

                String startWithConnectBy = dao.startWithConnectBy("select "
                        + "nt.group_id from NODEGROUP_TABLE nt where " + "nt" + ".leaf_group = 1 and " + "nt"
                        + ".is_valid = '1' ", new StringBuilder(" " + "nt" + ".group_id in (").append(toIdList(gids)).append(") ")
                        .toString(), "group_id", "parent_group_id");

                gidsStr = new StringBuilder("and t.node_group_id in( ").append(startWithConnectBy).append(" )")
                        .toString();
            }
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("node_id");
            fields.add("node_ip");
            fields.add("seq_id");
            fields.add("node_type");
            fields.add("node_name");
            fields.add("node_state");
            fields.add("system_id");
            fields.add("node_group_id");

            String sql = new StringBuilder("select")
                    .append(" t.node_id,")
                    .append("t" + ".node_ip, ")
                    .append("t" + ".seq_id, ")
                    .append("t" + ".node_type, ")
                    .append("t" + ".node_name, ")
                    .append("t" + ".node_state, ")
                    .append("t" + ".system_id, ")
                    .append("t" + ".node_group_id ")

                    .append("from node_table t ")

                    .append("where " + "t" + ".node_state='0' ").append(StringUtils.isEmpty(gidsStr) ? "" : gidsStr)
                    .append(" ").append(getIpnSelect()).toString();

            nmList = new ArrayList<NodeModel>();

            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql, fields);

            for (Iterator<Map<String, String>> ite = mapList.iterator(); ite.hasNext();) {
                Map<String, String> map = ite.next();
                NodeModel node = new NodeModel();

                node.setNodeId(StringUtils.isEmpty(map.get("node_id")) ? null : Long.valueOf(map.get("node_id")));
                node.setNodeIp(map.get("node_ip"));
                node.setSeqId(StringUtils.isEmpty(map.get("seq_id")) ? null : Long.valueOf(map.get("seq_id")));
                node.setNodeType(StringUtils.isEmpty(map.get("node_type")) ? null : Long.valueOf(map.get("node_type")));

                node.setNodeState(StringUtils.isEmpty(map.get("node_state")) ? null
                        : Long.valueOf(map.get("node_state")));
                node.setSystemId(StringUtils.isEmpty(map.get("system_id")) ? null : Long.valueOf(map.get("system_id")));
                node.setGroupId(StringUtils.isEmpty(map.get("node_group_id")) ? null : Long.valueOf(map
                        .get("node_group_id")));

                nmList.add(node);
            }

            return nmList;

        }
        catch (Exception e) {
            logger.error("", e);

            return nmList;
        }
        finally {
            dao.clearConn();
        }
    }

    /**
     * <pre>
     * 根据组ID查询物理节点信息列表
     * </pre>
     * 
     * @param gids 组ID
     * @return List<NodeModel>
     */
    public List<NodeModel> getNodesByGroupIds(String gids) {
        // Same group expansion as getNodeModelByGroupIds, but returns distinct ip, seq id and type
        // triples.
        List<NodeModel> nmList = null;

        if (StringUtils.isEmpty(gids)) {
            return nmList;
        }

        try {
            String gidsStr = null;
            if (StringUtils.isNotEmpty(gids)) {

                String startWithConnectBy = dao.startWithConnectBy("select "
                        + "nt.group_id from NODEGROUP_TABLE nt where " + "nt" + ".leaf_group = 1 and " + "nt"
                        + ".is_valid = '1' ", new StringBuilder(" " + "nt" + ".group_id in (").append(toIdList(gids)).append(") ")
                        .toString(), "group_id", "parent_group_id");

                gidsStr = new StringBuilder("and t.node_group_id in( ").append(startWithConnectBy).append(" )")
                        .toString();
            }
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("node_ip");
            fields.add("seq_id");
            fields.add("node_type");

            String sql = new StringBuilder("select distinct")
                    .append(" t.node_ip, ")
                    .append("t" + ".seq_id, ")
                    .append("t" + ".node_type ")

                    .append("from node_table t ").append("where " + "t" + ".node_state='0' ")
                    .append(StringUtils.isEmpty(gidsStr) ? "" : gidsStr).append(" ").append(getIpnSelect()).toString();

            nmList = new ArrayList<NodeModel>();

            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql, fields);

            for (Iterator<Map<String, String>> ite = mapList.iterator(); ite.hasNext();) {
                Map<String, String> map = ite.next();
                NodeModel node = new NodeModel();

                node.setNodeIp(map.get("node_ip"));
                node.setSeqId(StringUtils.isEmpty(map.get("seq_id")) ? null : Long.valueOf(map.get("seq_id")));
                node.setNodeType(StringUtils.isEmpty(map.get("node_type")) ? null : Long.valueOf(map.get("node_type")));

                nmList.add(node);
            }

            return nmList;

        }
        catch (Exception e) {
            logger.error("", e);

            return nmList;
        }
        finally {
            dao.clearConn();
        }
    }

    /**
     * 
     * <pre>
     * 检查节点的seq在本组内是否只对应一个正常节点
     * </pre>
     * 
     * @param node
     * @return
     */
    public boolean checkUpdateNodeIsPhysicalNode(NodeModel node) {
        // The query returns the nodes of node's group whose seq id has exactly one state-0 node.
        // If node's state is 1 the answer is true only when no such row exists; for any other
        // state it is true only when one does. A null node, id or seq id, or any failure, gives
        // false. node.getGroupId() must not be null, because it is unboxed while the SQL is built,
        // before the try.
        if (node == null || node.getNodeId() == null || node.getSeqId() == null) {
            return false;
        }
        
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("node_id");
        
        String sql = new StringBuilder(" select nt.node_id ")
                .append("  from node_table nt ")
                
                .append("  left join ( ")
                .append(" select count(nt.node_id) node_count,nt.seq_id ")
                .append(" from node_table nt ").append(" where nt.seq_id = ")
                .append(node.getSeqId().longValue()).append(" and nt.node_state=0 ")
                
                .append(" group by nt.seq_id ) ntc ")
                .append(" on nt.seq_id =ntc.seq_id  ")
                .append(" where ntc.node_count=1 and nt.node_group_id=").append(node.getGroupId().longValue()).toString();

        try {

            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql, fields);
            
            // equals compares by value, so a null state goes to the else branch.
            if(new Long(1).equals(node.getNodeState())){
                // 状态为1时：查到记录返回false，否则返回true
                if (mapList != null && mapList.size() > 0) {
                    return false;
                }
                return true;
                
            }else{
                // 其他状态：查到记录返回true
                if (mapList != null && mapList.size() > 0) {
                    return true;
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
        	
            dao.clearConn();
        }
        
        
        return false;

    }

	/*
	 * Description: 
	 * <p>
	 * 此类存放nmsServer计划任务中数据的获取和初始化操作
	 * <p/>
	 */

    /**
     * 根据子网Id获取子网信息对象
     * 
     * @param nodeGroupId
     *            子网Id
     * @return 子网组信息对象
     */
    public NodegroupModel getNodeGroupInfoById(Long nodeGroupId) {
        // Null for a null id, no row, or a failure. The group id is taken from the argument, not
        // from the row.
        NodegroupModel nodeGroup = null;
        if (nodeGroupId == null) {
            return nodeGroup;
        }
        try {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("group_id");
            fields.add("group_name");
            fields.add("group_type");
            fields.add("system_id");
            fields.add("is_valid");
            String sql = "select t.group_id,t.group_name, t.group_type, t.system_id, t.is_valid from nodegroup_table t where t.group_id = '" + nodeGroupId.longValue() + "' ";

            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql, fields);
            if (null != mapList && mapList.size() > 0) {
                nodeGroup = new NodegroupModel();
                Map<String, String> map = mapList.get(0);
                nodeGroup.setGroupId(nodeGroupId);
                nodeGroup.setGroupName(map.get("group_name"));

                nodeGroup.setGroupType(StringUtils.isEmpty(map.get("group_type")) ? null : Long.valueOf(map.get("group_type")));
                nodeGroup.setIsValid(StringUtils.isEmpty(map.get("is_valid")) ? null : Long.valueOf(map.get("is_valid")));
                nodeGroup.setSystemId(StringUtils.isEmpty(map.get("system_id")) ? null : Long.valueOf(map.get("system_id")));
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            dao.clearConn();
        }
        return nodeGroup;
    }

    /**
     * 获取所有的任务名称键值对(任务Id, 任务名称)
     * 
     * @param setInfoNameMap
     * @param siId
     *            任务信息Id
     */
    public void updateSetInfoName(Map<Long, String> setInfoNameMap, Long siId) {
        // Refreshes the set id -> name cache for settings with detection_set_state 1. A null or 0
        // siId clears setInfoNameMap and reloads every setting; otherwise only that setting is
        // read and the other entries stay. Rows are written into Common.getSetInfoNameMape(), so
        // the clear affects that cache only when the caller passes that same map.
        String selectSql = "select dsi.id,dsi.process_iden_name from detection_set_info dsi where dsi.detection_set_state =1 and id is not null";
        // siId == 0 compares the unboxed value; null is tested first, so Long 0 also means all
        // settings.
        if (siId == null || siId == 0) {
            setInfoNameMap.clear();
        } else {
            selectSql += " and dsi.id = " + siId.toString();
        }
        selectSql += "";
        ArrayList<String> fields = new ArrayList<String>();

        fields.add("id");
        fields.add("process_iden_name");

        try {

            ArrayList<Map<String, String>> datas = dao.dbSelect(selectSql, fields);
            if (null != datas && datas.size() > 0) {
                for (Map<String, String> data : datas) {
                    // The 'id is not null' condition in the query keeps parseLong from meeting a
                    // null id.
                    Common.getSetInfoNameMape().put(Long.parseLong(data.get("id")), data.get("process_iden_name"));
                }

            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            dao.clearConn();
        }
    }

    /**
     * 获取所有的任务类型键值对
     * 
     * @param checkTable
     * @param typeName
     *            探测类型名称
     */
    public void updateCheckTableInfo(Map<String, TableModel> checkTable, String typeName) {
        // Loads check type name -> TableModel(table name, oid, is_snmp) into checkTable, and name
        // -> check_type_name1 into Common's check type name cache. An empty typeName clears
        // checkTable and reloads every type. The SNMP marker loads every type whose is_snmp isn't
        // 2, with null counted as 2. Any other name reloads only that type, matched
        // case-insensitively.
        String selectSql = "select cti.check_type_name,cti.table_name,cti.is_snmp,cti.oid,cti.check_type_name1 from check_type_info cti where CRETE_STATE =0 ";
        if (StringUtils.isNotEmpty(typeName)) {
            if (Constants.DETEC_SNMP_STR.equals(typeName)) {
                selectSql += "and nvl(cti.IS_SNMP,2) <> '2' ";
            } else {
                // Single quotes in typeName are doubled, so the name stays inside the literal.
                selectSql += "and lower(cti.check_type_name) = lower('" + StringUtils.replace(typeName, "'", "''") + "') ";
            }
        } else {
            checkTable.clear();
        }
        selectSql += "";
        ArrayList<String> fields = new ArrayList<String>();

        fields.add("check_type_name");
        fields.add("table_name");
        fields.add("is_snmp");
        fields.add("oid");
        fields.add("check_type_name1");
        try {
            ArrayList<Map<String, String>> datas = dao.dbSelect(selectSql, fields);
            if (null != datas && datas.size() > 0) {
                for (Map<String, String> data : datas) {

                    checkTable.put(data.get("check_type_name"), new TableModel(data.get("table_name"), data.get("oid"), StringUtils.isEmpty(data.get("is_snmp")) ? null : Long.valueOf(Long
                            .parseLong(data.get("is_snmp")))));
                    Common.getCheckTypeNameMape().put(data.get("check_type_name"), data.get("check_type_name1"));
                }

            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            dao.clearConn();
        }
    }

    /**
     * 更新字段信息
     * 
     * @param tableColumnsMap
     *            key=探测类型名称,value=字段Map, 字段显示编号 ---> 字段对应对象 <TableColumnsModel>
     * @param typeName
     *            操作探测方式
     */
    public void updateTableColumnsMap(Map<String, Map<Integer, TableColumnsModel>> tableColumnsMap, String typeName) {
        // Rebuilds check type -> (show number -> column model) from active metadata rows. With a
        // typeName, that type is removed and reloaded; without one, the whole map is cleared
        // first.
        String selectSql = "select cti.check_type_name,md.show_num, md.filed_name,md.filed_comments,md.filed_type,md.oid from metadata md " + "left join check_type_info cti on cti.id = md.check_type_id "
                + "where md.state = 0 and cti.check_type_name is not null ";
        if (StringUtils.isNotEmpty(typeName)) {
            selectSql += "and lower(cti.check_type_name) = lower('" + StringUtils.replace(typeName, "'", "''") + "') ";
            tableColumnsMap.remove(typeName);
        } else {
            tableColumnsMap.clear();
        }
        // Sorting by type name lets the loop below fetch each type's inner map once, when the name
        // changes; sorting by show_num keeps the put order stable.
        selectSql += "order by cti.check_type_name,md.show_num asc";

        ArrayList<String> fields = new ArrayList<String>();
        fields.add("check_type_name");
        fields.add("show_num");
        fields.add("filed_name");
        fields.add("filed_comments");
        fields.add("filed_type");
        fields.add("oid");
        try {

            ArrayList<Map<String, String>> datas = dao.dbSelect(selectSql, fields);
            String oldType = "";
            if (null != datas && datas.size() > 0) {
                Map<Integer, TableColumnsModel> map = null;
                for (Map<String, String> data : datas) {

                    // oldType holds the current type name, and map is switched only when the name
                    // changes. Rows for types a, a, b fetch an inner map twice.
                    if (!oldType.equals(data.get("check_type_name"))) {

                        map = tableColumnsMap.get(data.get("check_type_name"));
                        oldType = data.get("check_type_name") + "";

                    }

                    // A type not yet in the outer map gets a new inner map, which the put below
                    // stores under oldType.
                    if (null == map) {

                        map = new HashMap<Integer, TableColumnsModel>();
                    }

                    // show_num must be numeric. A blank value throws, which ends the reload with
                    // the rows stored so far.
                    map.put(Integer.parseInt(data.get("show_num")), new TableColumnsModel(data.get("filed_name"), data.get("filed_comments"), data.get("filed_type"), data.get("oid")));
                    tableColumnsMap.put(oldType, map);

                }

            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            dao.clearConn();
        }
    }

    /**
     * Builds ' and ((ipn >= 'a' and ipn <= 'b')or (ipn >= 'c' and ipn <= 'd'))' from the server's
     * IP segments; one segment from 100 to 200 gives ' and ((ipn >= '100' and ipn <= '200'))'.
     * With no server table or no segments it returns an empty string, so callers can always append
     * it. ipn is unqualified, so the calling query must have only one ipn column in scope.
     */
    protected String getIpnSelect() {
        ServerTable serverTable = Common.getServerTable();
        StringBuffer ipnStr = new StringBuffer();
        if (serverTable != null && serverTable.getIpSegList() != null && serverTable.getIpSegList().size() > 0) {
            for (ServerIpSegment ipSegment : serverTable.getIpSegList()) {
                if (ipnStr.length() == 0) {
                    ipnStr.append("(ipn >= '" + ipSegment.getStartIpn().longValue() + "' and ipn <= '" + ipSegment.getEndIpn().longValue() + "')");
                } else {
                    ipnStr.append("or (ipn >= '" + ipSegment.getStartIpn().longValue() + "' and ipn <= '" + ipSegment.getEndIpn().longValue() + "')");
                }
            }
            ipnStr.insert(0, " and (");
            ipnStr.append(")");
        }
        return ipnStr.toString();
    }

    /**
     * 根据任务Id更新告警信息内容
     * 
     * @param alarmMap
     *            key=任务Id,value=告警对象集合,更新时以任务Id为key获取集合,并clear
     * @param setId
     *            不为空时只查询当前集合,为空则查询全部
     */
    public void updateAlarmInfo(Map<String, List<AlarmInfo>> alarmMap, Long setId) {
        // Reloads threshold rows of active settings (state 1) into alarmMap, keyed by setting id
        // text. With setId null the map is cleared and rebuilt; otherwise only that setting's list
        // is emptied and refilled.
        try {
            // 注意联查字段和内容
            String selectSql = "select dpr.id,dpr.detection_set_info_id, dpr.metadata_id, dpr.police_state, dpr.police_value, dpr.police_unit, dpr.police_symbols, "
                    + "md.show_num, dpr.police_level,dpr.police_emergent,md.filed_comments,dpr.marker,dpr.MARKER_FILED_ID from data_police_relation dpr "
                    + "left join metadata md on md.id = dpr.metadata_id " + "left join detection_set_info dsi on dsi.id = dpr.detection_set_info_id "
                    + "where dpr.police_state = 0 " + "and dsi.detection_set_state = 1 ";
            // 更新当前任务的即可
            if (setId != null) {
                selectSql += "and dsi.id =  " + setId;
            }
            selectSql += " order by md.show_num, DPR.POLICE_LEVEL ASC";

            ArrayList<String> fields = new ArrayList<String>();

            fields.add("id");
            fields.add("detection_set_info_id");
            fields.add("metadata_id");
            fields.add("police_state");
            fields.add("police_value");
            fields.add("police_unit");
            fields.add("police_symbols");
            fields.add("show_num");
            fields.add("police_level");
            fields.add("police_emergent");
            fields.add("filed_comments");
            fields.add("marker");
            fields.add("MARKER_FILED_ID");

            List<Map<String, String>> mapList = dao.dbSelect(selectSql, fields);
            // The clear happens only after the query has succeeded, so a failed query leaves the
            // old cache in place.
            if (setId == null) {
                alarmMap.clear();
            } else {
                // Keys are strings, so setId is turned into text to match the
                // detection_set_info_id values used as keys below.
                List<AlarmInfo> policeList = alarmMap.get(setId + "");
                if (policeList != null) {
                    // The list is cleared in place, so anyone holding it sees the new thresholds
                    // after the loop. A setting whose thresholds were all removed keeps an empty
                    // list.
                    policeList.clear();
                }
            }

            if (mapList != null && mapList.size() > 0) {
                Map<Integer, Integer> metadataIdShownumMap = selectAllMetadata();
                for (Map<String, String> map : mapList) {
                    // Each row goes into its setting's list, and a missing list is created on
                    // first use. Rows keep the query order: show number, then level.
                    List<AlarmInfo> policeList = alarmMap.get(map.get("detection_set_info_id"));
                    if (policeList == null) {
                        policeList = new ArrayList<AlarmInfo>();
                        alarmMap.put(map.get("detection_set_info_id"), policeList);
                    }

                    AlarmInfo info = new AlarmInfo();
                    info.setId(StringUtils.isEmpty(map.get("id")) ? null : Long.valueOf(map.get("id")));
                    info.setSetInfoId(StringUtils.isEmpty(map.get("detection_set_info_id")) ? null : Long.valueOf(map.get("detection_set_info_id")));
                    info.setMetadataId(StringUtils.isEmpty(map.get("metadata_id")) ? null : Long.valueOf(map.get("metadata_id")));
                    info.setShowNum(StringUtils.isEmpty(map.get("show_num")) ? null : Integer.valueOf(map.get("show_num")));
                    info.setPoliceLevel(StringUtils.isEmpty(map.get("police_level")) ? null : Integer.valueOf(map.get("police_level")));

                    info.setPoliceState(map.get("police_state"));
                    info.setPoliceValue(map.get("police_value"));
                    info.setPoliceUnit(map.get("police_unit"));
                    info.setPoliceSysmbols(map.get("police_symbols"));
                    info.setPoliceEmergent(StringUtils.isEmpty(map.get("police_emergent")) ? null : Integer.valueOf(map.get("police_emergent")));
                    info.setFiledCommonts(map.get("filed_comments"));

                    info.setMarker(map.get("marker"));
                    info.setMarkerFiledId(StringUtils.isEmpty(map.get("MARKER_FILED_ID")) ? null : Integer.valueOf(map.get("MARKER_FILED_ID")));
                    info.setMarkerFiledShowNum(metadataIdShownumMap.get(StringUtils.isEmpty(map.get("MARKER_FILED_ID")) ? null : Integer.valueOf(map.get("MARKER_FILED_ID"))));
                    policeList.add(info);

                }
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            dao.clearConn();
        }

    }

    /**
     * 根据探测参数Id和字段集合查询对应的告警
     * 
     * @param setInfoId
     *            探测参数Id
     * @param showNums
     *            字段ID 通常为SHOWNUM集合 如 1,2,3,4,5
     * @param levels
     *            告警级别集合 如 1,2,3
     * @return
     */
    public List<Map<String, String>> getAlarmInfo(String setInfoId, String showNums, String levels) {
        // Returns raw rows for one setting, limited to the given show numbers and alarm levels.
        // showNums and levels must be comma-separated integers: anything else makes toNumberList
        // throw, which is logged, and null is returned.
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("filed_comments");
        fields.add("show_num");
        fields.add("police_level");
        fields.add("police_symbols");
        fields.add("police_value");
        fields.add("police_unit");

        try {
            String selectSql = "select md.filed_comments,md.show_num,dpr.police_level,dpr.police_symbols,dpr.police_value,dpr.police_unit from data_police_relation dpr " + "left join metadata md on dpr.metadata_id = md.id "
                    + "where md.state = 0 " + "and dpr.detection_set_info_id = '" + StringUtils.replace(setInfoId, "'", "''") + "' " + "and md.show_num in (" + toNumberList(showNums) + ") " + "and dpr.police_level in (" + toNumberList(levels) + ") "
                    + "order by md.show_num,dpr.police_level asc";
            return dao.dbSelect(selectSql, fields);
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            dao.clearConn();
        }
        return null;
    }

    /**
     * Parses every comma-separated piece as a long and joins them again, so ' 3, 4' becomes '3,4'.
     * The -1 limit keeps empty pieces, so '1,,2' or a trailing comma throws NumberFormatException.
     */
    private static String toNumberList(String values) {
        StringBuilder list = new StringBuilder();
        for (String item : values.split(",", -1)) {
            if (list.length() > 0) {
                list.append(',');
            }
            list.append(Long.parseLong(item.trim()));
        }
        return list.toString();
    }

    /**
     * 获取自驱动管道 没有则返回空集合
     * 
     * @param checktype
     * @return
     */
    public List<SetInfo> getDrivingSetInfo(String checktype, Long seqId) {
        // Active settings of checktype for the node with seqId, in valid groups with node state 0,
        // with any check way and limited to this server's IP ranges. An empty checktype gives an
        // empty list without a query.
        if (StringUtils.isEmpty(checktype)) {
            return new LinkedList<SetInfo>();
        }
        return selectSetInfoList(null, null, seqId, checktype, null, 1L, null, 0L, false);
    }

    /**
     * Prints to standard output, writing null for a null argument.
     */
    public static void p(Object ss) {
        System.out.print((ss == null) ? null : ss.toString());
    }

    public static void pl(Object ss) {
        System.out.println(ss == null ? null : ss.toString());
    }

    /**
     * 获取自驱动管道 没有则返回空集合
     * 
     * @param checktype
     * @return
     */
    public List<SetInfo> getDrivingSetInfo(String checktype) {
        // Same query as the overload above, but for all nodes and restricted to check way 0.
        List<SetInfo> setList = new LinkedList<SetInfo>();
        if (StringUtils.isEmpty(checktype)) {
            return setList;
        }
        return selectSetInfoList(0L, null, null, checktype, null, 1L, null, 0L, false);

    }

    /**
     * 根据条件查询探测参数列表
     * 
     * @param checktype
     *            探测方式
     * @param seqId
     *            质量组
     * @return
     */
    public List<SetInfo> selectSetInfoList(Long checkWay, Long setInfoId, Long seqId, String checktype, String groupId, Long groupState, String nodeId, Long nodeState, boolean agentFlag) {
        // Builds the union query with selectSetInfoSql and maps each row to a SetInfo. A failed
        // query is logged and gives an empty list. A date that fails to parse stops mapping and
        // returns the settings mapped so far, while other parse errors, such as a non-numeric
        // check_gap, reach the caller.
        List<SetInfo> setInfoList = new LinkedList<SetInfo>();
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("id");
        fields.add("node_ips_id");
        fields.add("check_type_id");
        fields.add("process_Iden");
        fields.add("process_file");
        fields.add("process_path");
        fields.add("check_gap");
        fields.add("check_out_time");
        fields.add("check_max_times");
        fields.add("plan_check_time");
        fields.add("check_type_name");
        fields.add("detection_set_state");
        fields.add("node_groups_id");
        fields.add("check_way");
        fields.add("is_control_start");
        fields.add("control_start_time");
        fields.add("upload_gap");
        fields.add("VIEW_LEVEL");
        fields.add("IS_SNMP");
        fields.add("is_schedule");
        fields.add("process_search_keycode");
        ArrayList<Map<String, String>> pingList = null;
        try {
            String searchSql = selectSetInfoSql(checkWay, setInfoId, seqId, checktype, groupId, groupState, nodeId, nodeState, agentFlag);
            pingList = dao.dbSelect(searchSql, fields);
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            // The connection is released before mapping, since the mapping below doesn't touch the
            // database.
            dao.clearConn();
        }
        if (pingList != null && pingList.size() > 0) {
            try {
                for (Map<String, String> map : pingList) {
                    SetInfo info = new SetInfo();
                    info.setId(StringUtils.isEmpty(map.get("id")) ? null : Long.valueOf(map.get("id")));
                    info.setCheckTypeId(StringUtils.isEmpty(map.get("check_type_id")) ? null : Long.valueOf(map.get("check_type_id")));

                    info.setCheckGap(StringUtils.isEmpty(map.get("check_gap")) ? null : Long.valueOf(map.get("check_gap")));
                    info.setCheckOutTime(StringUtils.isEmpty(map.get("check_out_time")) ? null : Long.valueOf(map.get("check_out_time")));
                    info.setCheckMaxTimes(StringUtils.isEmpty(map.get("check_max_times")) ? null : Long.valueOf(map.get("check_max_times")));
                    info.setProcessIden(map.get("process_Iden"));
                    info.setProcessFile(map.get("process_file"));
                    info.setProcessPath(map.get("process_path"));
                    info.setCheckWay(map.get("check_way"));
                    info.setCheckState(map.get("detection_set_state"));
                    info.setCheckTypeName(map.get("check_type_name"));
                    info.setIsControlStart(map.get("is_control_start"));
                    info.setUploadGap(StringUtils.isEmpty(map.get("upload_gap")) ? null : Long.valueOf(map.get("upload_gap")));
                    info.setViewLevel(StringUtils.isEmpty(map.get("VIEW_LEVEL")) ? null : Long.valueOf(map.get("VIEW_LEVEL")));
                    info.setIsSNMP(StringUtils.isEmpty(map.get("IS_SNMP")) ? null : Long.valueOf(map.get("IS_SNMP")));
                    if (!StringUtils.isEmpty(map.get("plan_check_time"))) {
                        info.setPlanCheckTime(format.parse(map.get("plan_check_time")).getTime());
                    }

                    if (!StringUtils.isEmpty(map.get("control_start_time"))) {
                        info.setControlStartTime(format.parse(map.get("control_start_time")).getTime());
                    }
                    info.setIsSchedule(map.get("is_schedule"));
                    info.setNodeIpsId(StringUtils.trim(map.get("node_ips_id")));
                    info.setNodeGroupsId(StringUtils.trim(map.get("node_groups_id")));
                    info.setProcessSearchKeyCode(StringUtils.trim(map.get("process_search_keycode")));
                    setInfoList.add(info);
                }
            } catch (ParseException e) {
                logger.error("", e);
            }
            return setInfoList;
        }
        return setInfoList;
    }

	/**
	 * 根据 条件 判断查询某一类的检测集
	 * @param checkWay				检测方式
	 * @param setInfoId				检测集ID
	 * @param seqId					UUID
	 * @param checktype				检测集名称
	 * @param groupIds				节点组ID
	 * @param groupState			节点组是否有效	
	 * @param nodeIds				节点
	 * @param nodeState				节点状态
	 * @param agentFlag				是否是代理检测模式
	 * @return						联合SQL
	*/
	public String selectSetInfoSql(Long checkWay, Long setInfoId, Long seqId, 
			String checktype, String groupIds, Long groupState, String nodeIds, Long nodeState, boolean agentFlag) throws Exception{
		// Returns one SQL text that unions three queries over v_detection_set_info: settings bound
		// to specific nodes, settings bound to node groups, and whole-network settings with
		// neither. All three share the state-1, check way, check type and id filters. Only the
		// node part filters on node ids, node state and seq id, and the whole-network part ignores
		// groupState.
		StringBuffer groupsIdsSQL = new StringBuffer();
		StringBuffer nodeGroupSQL = new StringBuffer();
		// First selects leaf groups (leaf_group 1) that contain the wanted nodes. Each filter
		// below is applied to nt or ngt of this join.
		nodeGroupSQL.append("select ngt.group_id from NODEGROUP_TABLE ngt left join node_table nt on nt.node_group_id = ngt.group_id where ngt.leaf_group = 1 ");
		// nodeIds is pasted unchanged, so it must already be a comma-separated list of numbers;
		// the text 'null' counts as absent.
		if(StringUtils.isNotBlank(nodeIds) && !"null".equals(nodeIds)){
			nodeGroupSQL.append("and nt.node_id in ("+nodeIds+") ");
		}
		if(seqId != null){
			nodeGroupSQL.append("and nt.seq_id =" + seqId + " ");
		}
		if(nodeState != null){
			nodeGroupSQL.append("and nt.node_state =" + nodeState + " ");
		}
		if(StringUtils.isNotEmpty(groupIds)){
			nodeGroupSQL.append("and nt.node_group_id in ("+ (StringUtils.isEmpty(groupIds)?"0":groupIds) +") ");
		}
		if(groupState != null){
			nodeGroupSQL.append("and ngt.is_valid = "+ groupState + " ");
		}
		//只有非agent检测模式下，才追加此条件
		if(!agentFlag){
			// In agent mode the range filter is skipped, so a node is matched by its seq id alone.
			nodeGroupSQL.append(getIpnSelect());
		}
		// Receives the table, a null start set, the condition on the selected leaf groups, and the
		// id and parent column names. The SQL text it returns is used as the group id set in the
		// group and node parts below.
		String gIds = dao.startWithConnectByReverse("NODEGROUP_TABLE", null, "group_id in ( " + nodeGroupSQL.toString() + " ) ", "group_id", "parent_group_id");
		groupsIdsSQL.append(gIds);
		
		StringBuffer allSql = new StringBuffer(); //全网对象
		StringBuffer groupSql = new StringBuffer(); //节点组对象
		StringBuffer nodeSql = new StringBuffer(); //节点对象
		
		allSql.append(new StringBuilder("select distinct dsi.id,  dsi.node_ips_id,  dsi.check_type_id,  dsi.process_iden,  dsi.process_file,  dsi.process_path,  dsi.check_gap,  ")
			.append("check_out_time,  check_max_times,  to_char(dsi.plan_check_time, '")
			.append(Constants.DB_DATE_FORMAT).append("') plan_check_time, ")
			.append(" cti.check_type_name, ").append(" detection_set_state, ")
			.append(" dsi.node_groups_id, ").append(" dsi.check_way, ")
			.append(" dsi.is_control_start, ").append(" dsi.upload_gap, ")
			.append(" dsi.VIEW_LEVEL, ").append(" to_char(dsi.control_start_time, '")
			.append(Constants.DB_DATE_FORMAT).append("') control_start_time, ")
			.append(" IS_SNMP, ").append(" cti.is_schedule,dsi.process_search_keycode ")
			.toString());
		// Selects from the view v_detection_set_info; the group and node parts filter on its
		// node_group_id, node_id, node_state, seq_id and is_valid columns, which
		// detection_set_info is not queried for elsewhere.
		allSql.append("from v_detection_set_info dsi ");
		allSql.append("left join check_type_info cti on cti.id = dsi.check_type_id ");
		allSql.append("where 1=1 ");
		allSql.append("and dsi.detection_set_state = '1' ");
		if(checkWay != null){
			allSql.append("and dsi.check_way = '"+ checkWay +"' ");
		}
		if(StringUtils.isNotEmpty(checktype)){
			if(Constants.DETEC_SNMP_STR.equals(checktype)){
				// For the SNMP marker type the whole-network part also excludes the switch type;
				// the group and node parts don't.
				allSql.append("and nvl(cti.IS_SNMP,2) <> '2' and lower(cti.check_type_name) <> lower('"+Constants.DETEC_SWITCH_STR+"') ");
			}else{
				allSql.append("and lower(cti.check_type_name) = lower('"+ StringUtils.replace(checktype, "'", "''") +"') ");
			}
		}
		if(setInfoId != null){
			allSql.append("and dsi.id = '"+ setInfoId +"' ");
		}
		// Whole-network settings are the ones with neither node groups nor node ids.
		allSql.append("and dsi.node_groups_id is null ");
		allSql.append("and dsi.node_ips_id is null ");
		
		groupSql.append(new StringBuilder("select distinct dsi.id,  dsi.node_ips_id,  dsi.check_type_id,  dsi.process_iden,  dsi.process_file,  dsi.process_path,  dsi.check_gap,  ")
			.append("check_out_time,  check_max_times,  to_char(dsi.plan_check_time, '")
			.append(Constants.DB_DATE_FORMAT).append("') plan_check_time, ")
			.append(" cti.check_type_name, ").append(" detection_set_state, ")
			.append(" dsi.node_groups_id, ").append(" dsi.check_way, ")
			.append(" dsi.is_control_start, ").append(" dsi.upload_gap, ")
			.append(" dsi.VIEW_LEVEL, ").append(" to_char(dsi.control_start_time, '")
			.append(Constants.DB_DATE_FORMAT).append("') control_start_time, ")
			.append(" IS_SNMP, ").append(" cti.is_schedule,dsi.process_search_keycode ")
			.toString());
		groupSql.append("from v_detection_set_info dsi ");
		groupSql.append("left join check_type_info cti on cti.id = dsi.check_type_id ");
		groupSql.append("where 1=1 ");
		groupSql.append("and dsi.detection_set_state = '1' ");
		if(checkWay != null){
			groupSql.append("and dsi.check_way = '"+ checkWay +"' ");
		}
		// groupState is matched against the view's is_valid, here and in the node part.
		if(groupState != null){
			groupSql.append("and dsi.is_valid = '"+ groupState +"' ");
		}
		// The text comes from the DAO, so whether this filter is added depends only on
		// startWithConnectByReverse returning something.
		if(StringUtils.isNotEmpty(groupsIdsSQL.toString())){
			groupSql.append("and dsi.node_group_id in ("+ groupsIdsSQL +") ");
		}
		if(StringUtils.isNotEmpty(checktype)){
			if(Constants.DETEC_SNMP_STR.equals(checktype)){
				groupSql.append("and nvl(cti.IS_SNMP,2) <> '2' ");
			}else{
				groupSql.append("and lower(cti.check_type_name) = lower('"+ StringUtils.replace(checktype, "'", "''") +"') ");
			}
		}
		if(setInfoId != null){
			groupSql.append("and dsi.id = '"+ setInfoId +"' ");
		}
		// Group settings have groups but no node ids; the node part below requires both.
		groupSql.append("and dsi.node_groups_id is not null ");
		groupSql.append("and dsi.node_ips_id is null ");
		
		nodeSql.append(new StringBuilder("select distinct dsi.id,  dsi.node_ips_id,  dsi.check_type_id,  dsi.process_iden,  dsi.process_file,  dsi.process_path,  dsi.check_gap,  ")
			.append("check_out_time,  check_max_times,  to_char(dsi.plan_check_time, '")
			.append(Constants.DB_DATE_FORMAT).append("') plan_check_time, ")
			.append(" cti.check_type_name, ").append(" detection_set_state, ")
			.append(" dsi.node_groups_id, ").append(" dsi.check_way, ")
			.append(" dsi.is_control_start, ").append(" dsi.upload_gap, ")
			.append(" dsi.VIEW_LEVEL, ").append(" to_char(dsi.control_start_time, '")
			.append(Constants.DB_DATE_FORMAT).append("') control_start_time, ")
			.append(" IS_SNMP, ").append(" cti.is_schedule,dsi.process_search_keycode ")
			.toString());
		nodeSql.append("from v_detection_set_info dsi ");
		nodeSql.append("left join check_type_info cti on cti.id = dsi.check_type_id ");
		nodeSql.append("where 1=1 ");
		nodeSql.append("and dsi.detection_set_state = '1' ");
		if(checkWay != null){
			nodeSql.append("and dsi.check_way = '"+ checkWay +"' ");
		}
		if(groupState != null){
			nodeSql.append("and dsi.is_valid = '"+ groupState +"' ");
		}
		if(StringUtils.isNotEmpty(groupsIdsSQL.toString())){
			nodeSql.append("and dsi.node_group_id in ("+ groupsIdsSQL +") ");
		}
		if(!StringUtils.isEmpty(nodeIds)){
			nodeSql.append("and dsi.node_id in("+nodeIds+")");
		}
		if(nodeState != null){
			nodeSql.append("and dsi.node_state = '"+ nodeState +"' ");
		}
		if(StringUtils.isNotEmpty(checktype)){
			if(Constants.DETEC_SNMP_STR.equals(checktype)){
				nodeSql.append("and nvl(cti.IS_SNMP,2) <> '2' ");
			}else{
				nodeSql.append("and lower(cti.check_type_name) = lower('"+ StringUtils.replace(checktype, "'", "''") +"') ");
			}
		}
		if(setInfoId != null){
			nodeSql.append("and dsi.id = '"+ setInfoId +"' ");
		}
		if(seqId != null){
			nodeSql.append("and dsi.seq_id = '"+ seqId +"' ");
		}
		nodeSql.append("and dsi.node_groups_id is not null ");
		nodeSql.append("and dsi.node_ips_id is not null ");
		
		StringBuffer unionSql = new StringBuffer();
		unionSql.append("");
		// allSql and groupSql always contain their select text here, so the result is '(node part)
		// union all (group part) union all (whole-network part)'.
		if(allSql.length() == 0 && groupSql.length() == 0){
			unionSql.append(nodeSql);
		}else{
			unionSql.append(new StringBuilder("(").append(nodeSql).append(")").toString());
			if(groupSql.length() != 0){
				unionSql.append(new StringBuilder(" union all (").append(groupSql).append(")").toString());
			}
			if(allSql.length() != 0){
				unionSql.append(new StringBuilder(" union all (").append(allSql).append(")").toString());
			}
		}
		return unionSql.toString();
	}
	
	/*
	 * 校验并更新节点参数
	 * @param uuid		更新/校验的节点ID
	 * @param newIP		更新/校验的IP
	 * @param systemType	节点的操作系统类型
	 * @return 0:信息已更新;1：IP已被其他节点使用，无法更新
	 * 
	 */
	public String[] checkAndUpdateNodeParams(Long uuid,String newIP,Integer systemType){
		// Looks up rows that have this seq id or the new IP. If a row belongs to another seq id,
		// the IP is taken and ['1', message key] is returned. Otherwise every node with this seq
		// id gets the new IP and system type, and ['0', success text] is returned. On failure both
		// slots stay null.
		String[] resultInfo = new String[2];
		try {
			List<String> oldNodeParams = null;
			List<String> newNodeParams = null;
			
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("node_ip"); fields.add("seq_id"); fields.add("NODE_SYSTEM_TYPE");
			// uuid is appended as a number, and newIP is quoted with its single quotes doubled.
			String selectSql = new StringBuilder("select distinct nt.node_ip,nt.seq_id,nt.NODE_SYSTEM_TYPE from node_table nt where nt.seq_id=")
								.append(uuid).append(" or nt.node_ip ='").append(StringUtils.replace(newIP, "'", "''")).append("'").toString();
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(selectSql, fields);
			if(mapsList != null && mapsList.size() > 0){
				for(Map<String, String> map : mapsList){
					// A row with another seq id can only be here because it has the new IP, so a
					// non-null oldNodeParams means the IP is in use.
					if(StringUtils.isNotEmpty(map.get(fields.get(1))) && !map.get(fields.get(1)).equals(uuid.toString())){
						oldNodeParams = new ArrayList<String>();
						oldNodeParams.add(StringUtils.isEmpty(map.get(fields.get(0)))? null : map.get(fields.get(0))); //ip
						oldNodeParams.add(StringUtils.isEmpty(map.get(fields.get(1)))? null : map.get(fields.get(1))); //uuid
						oldNodeParams.add(StringUtils.isEmpty(map.get(fields.get(2)))? null : map.get(fields.get(2))); //系统类型
					}
					if(StringUtils.isNotEmpty(map.get(fields.get(0))) && !map.get(fields.get(1)).equals(uuid.toString())){
						newNodeParams = new ArrayList<String>();
						newNodeParams.add(StringUtils.isEmpty(map.get(fields.get(0)))? null : map.get(fields.get(0))); //ip
						newNodeParams.add(StringUtils.isEmpty(map.get(fields.get(1)))? null : map.get(fields.get(1))); //uuid
						newNodeParams.add(StringUtils.isEmpty(map.get(fields.get(2)))? null : map.get(fields.get(2))); //系统类型
					}
				}
			}
			if(oldNodeParams != null){
				resultInfo[0] = "1";
				resultInfo[1] = "i18n_server.CommonService.resultInfo1_n81i";
			}else{
				// Updates every row with this seq id, so all nodes sharing it change IP and system
				// type together.
				dao.dbUpdate(new StringBuilder("update node_table nt set nt.node_ip='")
									.append(StringUtils.replace(newIP, "'", "''"))
									.append("' ,nt.NODE_SYSTEM_TYPE='").append(systemType).append("' where nt.seq_id=")
									.append(uuid).toString() );
				resultInfo[0] = "0";
				resultInfo[1] = "更新成功";
			}
		} catch (Exception e) {
			logger.error("校验并更新节点参数失败", e);
			return resultInfo;
		}finally{
			dao.clearConn();
		}
		return resultInfo;
	}
	
	
	/** 
	 * 解析告警信息，并更新告警表
	 * <检测集ID>,<UUID>,<检测类型>,<进程标识>,<开始时间>,<检测时间>,<告警级别>,<检测状态>,<描述>[,<显示序号>]
	 * @param alarms	告警信息字段
	 * @return	是否保存成功
	 * @throws Exception 
	 */
	public boolean resoveAlarms(String[] alarms) throws Exception{
		// Parses one alarm line, decides its level and urgency, and may send an email through
		// EmailService. It then inserts the row into detection_info and detection_info_warning in
		// one transaction. Returns false for fewer than nine fields or any failure, otherwise the
		// result of the warning insert.
		boolean flag = false;
		if(alarms == null || alarms.length < 9){
			return false;
		}
		try {
			String setInfoId = alarms[0];
			Map<String,String> publicInfo = new HashMap<String,String>();
			String seqId = alarms[1];
			publicInfo.put("seq_Id", seqId);
			publicInfo.put("detection_set_info_id", setInfoId);
			publicInfo.put("check_way", "1"); //告警表中保存的检测方式固定为1
			
			String checkType = alarms[2];
			String process = alarms[3];
			// Fields 4 and 5 are epoch milliseconds. Anything else throws, and the catch rolls
			// back and returns false.
			String startTime = this.format.format(new Date(Long.parseLong(alarms[4])));
			publicInfo.put("start_time", startTime);
			String checkTime = this.format.format(new Date(Long.parseLong(alarms[5])));
			publicInfo.put("DATA_CHECK_TIME".toLowerCase(), checkTime);
			String pLevel = alarms[6];
			String state = alarms[7];
			// An empty level is derived from the state: -2 takes Constants.NC_ALARM_POLICE_LEVEL
			// and 2 takes 99. Any other state leaves the level empty, so the parseInt below throws
			// and the alarm is dropped.
			if(StringUtils.isEmpty(pLevel)){
				if("-2".equals(state)){
					pLevel = Constants.NC_ALARM_POLICE_LEVEL;
				}else if("2".equals(state)){
					pLevel = "99";
				}
			}
			publicInfo.put("police_level", pLevel);
			publicInfo.put("detectioned_state", state);
			
			String dsinfo = alarms[8];
			if(StringUtils.isNotEmpty(dsinfo)){
				dsinfo = dsinfo.replaceAll("</br>","\n");
				// The length is measured in bytes of the platform charset, and longer text is cut
				// with StringUtil.substring to Constants.VARCHAR_MAX_LENGTH.
				if(dsinfo.getBytes().length > Constants.VARCHAR_MAX_LENGTH){
					dsinfo = StringUtil.substring(dsinfo, Constants.VARCHAR_MAX_LENGTH);
				}
			}
			publicInfo.put("detection_state_info", dsinfo);
			// The same text goes into both the state info and the raw data column.
			publicInfo.put("performace_data", dsinfo);
			
			
			String showNum = null;
			int urgentLevel = 0;
			// An optional tenth field gives the show number of the field that raised the alarm.
			if(alarms.length > 9){
				showNum = alarms[9];
			}
			
			//根据显示序号确定紧急程度
			if(StringUtils.isNotBlank(showNum) && NumberUtils.isNumber(showNum)){
				// Urgency is taken from the cached thresholds of this setting with the same show
				// number; when several match, the last one wins.
				List<AlarmInfo> alarmList = (List<AlarmInfo>) Common.getAlarmInfoMap().get(setInfoId);
				if(alarmList != null && alarmList.size() > 0){
					for (AlarmInfo info : alarmList) {
						if(info != null && (info.getPoliceEmergent() != null)){
							if(info.getShowNum().intValue() == Integer.parseInt(showNum)){
								urgentLevel = info.getPoliceEmergent();
							}
						}
					}
				}
			}
			int actionType = 20;
			// Level 99 changes the action type from 20 to 21 and forces urgency 1.
			if("99".equals(pLevel)){
				actionType = 21;
				urgentLevel = 1;
			}
			
			//告警级别大于0时为紧急
			if(Integer.parseInt(pLevel) > 0){
				urgentLevel = 1;
			}
			
			publicInfo.put("POLICE_EMERGENT", new StringBuilder().append(urgentLevel).toString());
			
			// Arrival time is the moment of parsing; it is stored both as text and as
			// milliseconds.
			Calendar arriveTime = Calendar.getInstance();
			publicInfo.put("DATA_ARRIVE_TIME".toLowerCase(), this.format.format(arriveTime.getTime()));
			publicInfo.put("STATUS_CHANGE_TIME".toLowerCase(), checkTime);
			publicInfo.put("data_check_time_digital".toLowerCase(), alarms[5]);
			publicInfo.put("data_arrive_time_digital".toLowerCase(), String.valueOf(arriveTime.getTimeInMillis()));
			
			//组装邮件的告警信息
			StringBuffer pInfo = new StringBuffer();
			// The email text starts with an i18n key followed by the details. For levels other
			// than 99 the raw level field is included as well.
			if("99".equals(pLevel)){
				pInfo.append("i18n_server.CommonService.pInfo1_n81i ").append(dsinfo).append("\n");
			}else{
				pInfo.append("i18n_server.CommonService.pInfo2_n81i ").append(alarms[6]).append(" i18n_server.CommonService.monitorContent_n81i ").append(dsinfo).append("\n");
			}
			
			ArrayList<String> fields = new ArrayList<String>();
			// Counts earlier rows of this node and setting in detection_info_new whose check time
			// is before this alarm's and whose state differs, or whose state matches but level
			// differs. The values are bound as parameters, not pasted into the SQL.
			String searchSql = "select count(1) counts from detection_info_new din where din.seq_id = ?  and din.detection_set_info_id = ? and (din.detectioned_state <>? or (din.detectioned_state = ? and din.police_level<>?))  and din.data_check_time_digital < ?";
			fields.add("counts");
			List<Map<String, String>> dta = dao.dbSelect(searchSql, fields, seqId,  setInfoId, 
					publicInfo.get("detectioned_state"), publicInfo.get("detectioned_state"),publicInfo.get("police_level"), alarms[5]);
			boolean sendEmailFlag = false; //是否发送邮件
			// A non-zero count, or no result row at all, triggers an email; a count of '0' or
			// 'null' doesn't.
			if(dta != null && dta.size() != 0){
				if(dta.get(0) != null){
					String counts = dta.get(0).get("counts");
					if(StringUtils.isNotEmpty(counts) && !"null".equalsIgnoreCase(counts) && !counts.equals("0")){
						sendEmailFlag = true;
					}
				}
			}else{
				sendEmailFlag = true;
			}
			if(sendEmailFlag){
				// seqId and setInfoId must be numeric here, because both are parsed before the
				// email is built.
				long seqIdLong = Long.parseLong(seqId),setInfoIdLong = Long.parseLong(setInfoId);
				String emailContent = pInfo.toString();
				//发送邮件
				if(emailContent.getBytes().length > 290){
					emailContent = StringUtil.substring(emailContent, 290);
				}
				// The second argument reads '<setting name>(<check type display name>)' from the
				// caches filled by updateSetInfoName and updateCheckTableInfo; a missing entry
				// appears as the text null.
				EmailInfo emailInfo = new EmailInfo(actionType, new StringBuilder().append((String) Common.getSetInfoNameMape().get(setInfoIdLong)).append("(").append((String) Common.getCheckTypeNameMape().get(checkType)).append(")").toString(), Common.getNodeIpByUUID(seqIdLong), checkTime, emailContent, 0, urgentLevel);
				// A new EmailService is created for each call, sharing this service's DAO.
				new EmailService(dao).sendEmailForDetectionBySeqId(setInfoIdLong, seqIdLong,emailInfo);
			}
			fields.clear();
			// DetectInfo.computeId derives the row id from check time, seq id and setting id; the
			// same id goes into detection_info and, as detection_info_id, into the warning row.
			String id = DetectInfo.computeId(alarms[5], seqId, setInfoId);			
			// Auto-commit is turned off, so the two inserts are committed together here or rolled
			// back together in the catch.
			dao.setAutoCommit(false);
			publicInfo.put("id", id);
			dao.insertObj("detection_info", publicInfo);
			// The warning row reuses the same map, with the id moved to detection_info_id.
			publicInfo.remove("id");
			publicInfo.put("detection_info_id", id);
			flag = dao.insertObj("detection_info_warning".toLowerCase(), publicInfo);
			dao.commit();
		} catch (Exception e) {
			logger.error("resoveAlarms 告警信息解析异常：",e);
			dao.rollback();
			return false;
		}finally{
			dao.clearConn();
		}
		return flag;
	}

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
        // Parses the newer report format. The first array holds base fields 0 to 11, an optional
        // ['details', n] header is followed by n detail rows, and system info reports may add
        // ['disk', n] and ['net', n] blocks. Returns null when the list is empty, when the first
        // array has fewer than 12 fields, or when any base or column value fails validation.
        if (strsList == null || strsList.size() == 0 || strsList.get(0).length < 12) {
            return null;
        }
        Object[] detectInfo = null;
        List<String> portNameList;
        //正式开始解析监测数据
        Iterator<String[]> strsIte = strsList.iterator();
        // Base fields: seq id, setting id, check type, process, start time, delay, check time,
        // tries, next check, state, details and raw data.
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
        // Every base field is checked before giving up, so errorInfo collects all the problems for
        // a single log line.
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
                    errorInfo.append("位置4数据 “" + startTimeStr + "” 监测服务启动时间须为整形数:" + startTimeStr);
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

        // A negative state skips detail parsing. The same flag ends up in slot 17 as the
        // detection-normal marker.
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
        detectInfo[9] = arriveTime.getTimeInMillis();
        detectInfo[3] = process;
        // The column layout comes from the cache that updateTableColumnsMap fills. Without one,
        // details are skipped and the report is still returned.
        Map<Integer, TableColumnsModel> tableMap = Common.getTableMap().get(checkType);
        if (tableMap == null || tableMap.size() == 0) {
            logger.error(checkType + "无法获取表结构");
            delyFlag = false;
        }
        List<Map<String, String>> detaiList = new ArrayList<Map<String, String>>();

        // pLevel starts at 99 and is lowered to the smallest level found; urgentLevel starts at 1,
        // meaning not urgent.
        int pLevel = 99;
        StringBuffer alarmInfo = new StringBuffer();
        int urgentLevel = 1;
        if (delyFlag) {
            // Scans forward to the first ['details', n] header, skipping empty arrays and
            // two-field headers with other names. An array of any other length ends the scan.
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
                    // n is the number of detail rows that follow. A non-numeric n throws out of
                    // the method.
                    endNum = Integer.parseInt(detailsArr[1]);
                }
                portNameList=null;
                // Port names are looked up only for switch checks that have at least one detail
                // row.
                if(endNum>0&&Constants.DETEC_SWITCH_STR.equalsIgnoreCase(checkType)){
                    portNameList=allPortName.get(seqId);
                }

                List<String> showNumList = new LinkedList<String>();
                List<String> plevelList = new LinkedList<String>();
                List<String> alarmList = new LinkedList<String>();
                // Reads detail rows until endNum reaches 0. If the input ends first, a leading
                // '$@$' marker is stripped from dsinfo and the outer loop continues, finding no
                // more input.
                do {
                    if (!strsIte.hasNext()) {
                        if (dsinfo.startsWith("$@$") && dsinfo.length() > 3) {
                            dsinfo = dsinfo.substring(3, dsinfo.length());
                        }
                        continue detailsLoop;
                    }
                    // The count is decremented before each read, so with n = 3 the loop stops
                    // right after the third row.
                    --endNum;
                    String[] detailsArr0 = strsIte.next();
                    //表字段
                    Map<String, String> detail = new HashMap<String, String>();
                    if (detailsArr0 != null && detailsArr0.length > 0) {
                        // Positions 0 to 2 hold show numbers, levels and alarm values, each
                        // possibly several values joined by '|'. Column values start at position
                        // 3.
                        String showNumStr = detailsArr0[0];
                        String pLevelStr = detailsArr0[1];
                        String alarmValue = detailsArr0[2];
                        showNumList.add(showNumStr);
                        plevelList.add(pLevelStr);
                        alarmList.add(alarmValue);

                        int index = 3;
                        try {
                            int i = 0;
                            // Fills one entry per known column, trying show numbers 0, 1, 2 and so
                            // on in the column map; a number with no column is skipped without
                            // using a value. Once the row runs out of values, the remaining
                            // columns get null. With columns at 0 and 1 and the row [s, l, a,
                            // 'x'], column 0 gets 'x' and column 1 gets null.
                            while (detail.size() < tableMap.size()) {
                                TableColumnsModel field = tableMap.get(i);
                                i++;
                                // Ends the walk once the number being tried is larger than the
                                // column count, so the loop can't run forever when columns sit at
                                // higher numbers.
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
                                    // DATE columns: numeric text is read as epoch milliseconds and
                                    // formatted; any other text is stored trimmed.
                                    if ("DATE".equals(fileType)) {
                                        if (StringUtils.isNotEmpty(detailsArr0[index]) && StringUtils.isNumeric(detailsArr0[index])) {
                                            detail.put(field.getFiledName(), format.format(new Date(Long.parseLong(detailsArr0[index].trim()))));
                                        } else {
                                            detail.put(field.getFiledName(), detailsArr0[index].trim());
                                        }
                                    } else if ("NUMBER".equals(fileType)) {
                                        // NUMBER columns accept blanks and rational numbers as
                                        // given. Uptime text such as '2 days, 3:04:05' is turned
                                        // into milliseconds by getLongTimeStr, and anything else
                                        // fails the whole report.
                                        if (StringUtils.isBlank(detailsArr0[index]) || StringUtil.isRationalNumber(detailsArr0[index])) {
                                            detail.put(field.getFiledName(), detailsArr0[index].trim());
                                        } else if (detailsArr0[index].trim().contains(" days, ")) {
                                            detail.put(field.getFiledName(), getLongTimeStr(detailsArr0[index].trim()));
                                        } else {
                                            throw new Exception("NUMBER数据格式错误！");
                                        }
                                    } else {
                                        // Other types are expected to look like VARCHAR2(n), and n
                                        // is pulled out, so 'VARCHAR2(64)' gives 64. A longer
                                        // value fails the report, and so does a type of another
                                        // form, because parseInt rejects what the replace leaves.
                                        String length = fileType.replaceAll("VARCHAR2\\((\\d+)\\)", "$1");
                                        if (Integer.parseInt(length) < detailsArr0[index].trim().length()) {
                                            throw new Exception("VARCHAR2数据格式错误！");
                                        }
                                        detail.put(field.getFiledName(), detailsArr0[index].trim());
                                    }
                                } catch (Exception e) {
                                    // Any column error logs the whole row and drops the entire
                                    // report by returning null.
                                    errorInfo.append(checkType + " 表字段集合信息解析失败；");
                                    errorInfo.append(field.getFiledName() + "字段取值" + detailsArr0[index] + "发生错误；异常数据行：");
                                    for (String string : detailsArr0) {
                                        errorInfo.append(string).append(',');
                                    }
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
                            // A row with no levels counts as normal ('1'); a row with levels
                            // counts as an alarm ('0').
                            if (StringUtils.isBlank(pLevelStr)) {
                                detailDetectionState="1";
                            } else {
                                detailDetectionState="0";
                            }
                            // For switch checks, a normal row whose port name at position 4 is a
                            // monitored port of this node is examined further. An admin status of
                            // '2' at position 9, or in and out speeds at positions 25 and 29 that
                            // sum to 0 or less, turn the report into an alarm at
                            // Constants.PORT_ALARM_LEVEL.
                            if (portNameList!=null&&portNameList.size()>0&&"1".equals(detailDetectionState)) {
                                String ifDescr=detailsArr0[4];
                                if(portNameList.contains(ifDescr)){
                                    String ifAdminStatus=detailsArr0[9];
                                    //check ifAdminStatus，运维管理状态，2=已关闭状态
                                    if ("2".equals(ifAdminStatus)) {
                                        state=0;
                                        dsinfo+="i18n_server.CommonService.dsinfo1_n81i"+ifDescr+"i18n_server.CommonService.dsinfo1.exception_n81i";
                                        detailDetectionState = "0";
                                        pLevel=Constants.PORT_ALARM_LEVEL;
                                    }
                                    if("1".equals(detailDetectionState)){
                                        // Null or empty speeds count as 0, so a port with both
                                        // fields empty is flagged.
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
                            // The row state, setting id, and check and arrival times, as digits
                            // and as text, are added so the row can be stored as it is.
                            detail.put("DETECTIONED_STATE", detailDetectionState);
                            detail.put("detection_set_info_id", setInfoId);
                            detail.put("data_check_time_digital", checkTime + "");
                            detail.put("data_check_time", format.format(new Date(checkTime)));
                            detail.put("data_arrive_time_digital", arriveTime.getTimeInMillis() + "");
                            detail.put("data_arrive_time", format.format(arriveTime.getTime()));

                            detaiList.add(detail);
                            // Once state is 0, whether reported or set by the port check, each
                            // '|'-separated show number is matched with this setting's cached
                            // thresholds. This builds the alarm text and picks the lowest level.
                            if (state == 0) {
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
                                                // Keeps the smallest level seen. A level equal to
                                                // Constants.LEVEL_OF_EMERGENCY sets urgency 0, and
                                                // any other new minimum sets it back to 1; the
                                                // levels '3|1' end at 1.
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
                                                // tableMap is keyed by show number, so this finds
                                                // the column name of the threshold's field, and its
                                                // value is then read from detail.
                                                TableColumnsModel tm = tableMap.get(elem.getShowNum());
                                                filedName = tm == null ? "" : tm.getFiledName();
                                                filedComments = tm == null ? "" : tm.getFiledComments();
                                            }
                                            // Each line gives the field description, its value and
                                            // unit, and the level. The description falls back to
                                            // the column name when the threshold has none.
                                            cpInfo += " " + (StringUtils.isEmpty(elem.getFiledCommonts()) ? filedName : elem.getFiledCommonts());
                                            cpInfo += " i18n_server.CommonService.for_n81i：" + detail.get(filedName);
                                            cpInfo += elem.getPoliceUnit() == null ? "" : "null".equals(elem.getPoliceUnit()) ? "" : elem.getPoliceUnit();
                                            cpInfo += "   i18n_server.CommonService.policyLevel_n81i：" + levels[m];
                                            cpInfo += " \n";
                                        }
                                    }
                                    // NMSC reports add no text to slot 19.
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
                    // Slots 30 to 32 are set again on every row to the same growing lists, so
                    // after the loop they hold the values of all rows.
                    detectInfo[31] = plevelList;
                    detectInfo[32] = alarmList;
                    if (endNum == 0) {
                        break;
                    }
                } while (true);
                // Only the first details block is read.
                break;
            }
        }
        //检测失败时的告警级别处理
        if (state == -1) {
            // A failed check (-1) takes the fixed failure level and urgency for NMSC or for other
            // types, replacing anything found above.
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
            // dsinfo may have grown with port messages, so line breaks are restored and the length
            // cut only here, after parsing.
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
            // For system info, the rest of the input is scanned for ['disk', n] and ['net', n]
            // blocks in any order; an array of any other length ends the scan.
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
                        // Slot 0 stays empty. addDiskStmt reads slots 1 to 7 in this order: the
                        // two disk fields, check time as digits and text, arrival time as digits
                        // and text, and the setting id.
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
                        // Slots 1 to 7 take the first seven fields, with '' for missing ones.
                        // Slots 8 and 9 get the formatted times, 10 and 11 the digital times, and
                        // 12 the setting id, matching the parameter order of addNetStmt.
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

	/**
	 * 老数据组装
	 * @param strsList 数据行
	 * @param allPortName 端口名称（本方法未使用）
	 * @return 解析结果
	 * @throws Exception 异常
	 */
	@SuppressWarnings("unchecked")
	public Object[] resoveOldData(List<String[]> strsList, Map<String, List<String>> allPortName) throws Exception {
		// Parses the older single-array format: base fields 0 to 9 as in resoveNewData, show
		// numbers at 10, levels at 11, alarm values at 12, details at 13, raw data at 14, and
		// column values from 15 on. It produces the same 33-slot array; allPortName is not read.
		if (strsList == null || strsList.size() == 0) {
			logger.debug("旧格式监测数据解析：数据内容为空，不予解析;");
			return null;
		}

		Object[] detectInfo = null; // 解析的最终结果
		Iterator<String[]> strsIte = strsList.iterator();
		String[] datas = null;

		// ---------------------------------处理基本数据--------------------------
		if (strsIte != null && strsIte.hasNext()) {
			datas = strsIte.next();
		}
		if (datas == null) {
			logger.debug("旧格式监测数据解析：数据内容为空，不予解析;");
			return null;
		}

		if (datas.length > 0) {
			String dateTime = null;

			// Used only for the debug log: field 6 is shown as a date when it is numeric, or as it
			// is otherwise.
			if (datas.length > 6) {
				try {
					dateTime = format.format(Long.parseLong(datas[6]));
				} catch (NumberFormatException e) {
					dateTime = datas[6];
				}
			}

			logger.debug("监测数据-旧格式 监测时间》" + dateTime + "  内容》" + Arrays.toString(datas));
			// At least 15 fields are required, so the base fields and the details and raw data
			// positions exist.
			if (datas.length < 15) {
				logger.debug("旧格式监测数据解析：数据解析长度：" + datas.length + " 小于最小解析标准，不予解析；");
				return null;
			}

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
			String showNums = null;
			String pLevel = null;
			int pl = 99;
			String pValue = null;
			String dsinfo = null;
			String pdata = null;
			StringBuffer errorInfo = new StringBuffer();

			// 检测数据集合标志
			boolean delyFlag = true;
			try {
				seqId = datas[0];
				if (StringUtils.isEmpty(seqId)) {
					errorInfo.append("Location0data node seqId (physical host ID) cannot be empty；");
				} else {
					if (!StringUtil.isNumber(seqId)) {
						errorInfo.append("Location0data node seqId (Physical Host ID) is not a positive integer:").append(seqId);
					}
				}

				setInfoId = datas[1];
				if (StringUtils.isEmpty(setInfoId)) {
					errorInfo.append("位置1数据 监测设置ID不能为空；");
				} else {
					if (!StringUtil.isNumber(setInfoId) && !"0".equals(setInfoId)) {
						errorInfo.append("位置1数据 监测设置ID不是整数(包括0):").append(setInfoId);
					}
				}

				checkType = datas[2];
				if (StringUtils.isEmpty(checkType)) {
					errorInfo.append("位置2数据 监测类别不能为空；");
				}

				process = datas[3];

				String startTimeStr = datas[4];
				if (StringUtils.isNotEmpty(startTimeStr)) {
					try {
						startTime = Long.parseLong(startTimeStr);
					} catch (Exception e) {
						errorInfo.append("位置4数据 “").append(startTimeStr).append("” 监测服务启动时间须为整形数:").append(startTimeStr);
					}
				} else {
					errorInfo.append("位置4数据 监测服务启动时间不能为空；");

				}

				String delayTimeStr = datas[5];
				if (StringUtils.isNotEmpty(delayTimeStr)) {
					try {
						delayTime = Integer.parseInt(delayTimeStr);
					} catch (Exception e) {
						errorInfo.append("位置5数据 “").append(delayTimeStr).append("” 检测时延（秒）须为整形数:").append(delayTime);
					}
				}

				String checkTimeStr = datas[6];
				if (StringUtils.isNotEmpty(checkTimeStr)) {
					try {
						checkTime = Long.parseLong(checkTimeStr);
					} catch (Exception e) {
						errorInfo.append("位置6数据 “").append(checkTimeStr).append("” 本次检测时间须为整形数:").append(checkTime);
					}
				} else {
					errorInfo.append("位置6数据 本次检测时间不能为空；");

				}

				String currentTimesSre = datas[7];
				if (StringUtils.isNotEmpty(currentTimesSre)) {
					try {
						currentTimes = Integer.parseInt(currentTimesSre);
					} catch (Exception e) {
						errorInfo.append("位置7数据 “").append(currentTimesSre).append("” 尝试次数须为整形数:").append(currentTimes);
					}
				} else {
					errorInfo.append("位置7数据 尝试次数不能为空；");

				}

				String nextCheckTimeStr = datas[8];
				if (StringUtils.isNotEmpty(nextCheckTimeStr)) {
					try {
						nextCheckTime = Long.parseLong(nextCheckTimeStr);
					} catch (Exception e) {
						errorInfo.append("位置8数据 “").append(nextCheckTimeStr).append("” 下次计划监测时间须为整形数:").append(nextCheckTime);
					}
				} else {
					errorInfo.append("位置8数据 下次计划监测时间不能为空；");

				}

				String stateStr = datas[9];
				if (StringUtils.isNotEmpty(stateStr)) {
					try {
						state = Integer.parseInt(stateStr);
					} catch (Exception e) {
						errorInfo.append("位置9数据 “").append(stateStr).append("” 执行状态须为整形数:").append(state);
					}
				} else {
					errorInfo.append("位置9数据 执行状态不能为空；");

				}
				showNums = datas[10];
				pLevel = datas[11];
				// pl becomes the smallest non-empty level in the '|' list, starting from 99, so
				// '3|1|' gives 1. A non-numeric piece throws and is reported as a base-data error.
				String nums0[] = pLevel.split("\\|");
		        for (String num : nums0) {
		            if (!StringUtils.isEmpty(num)) {
		                int level = Integer.parseInt(num);
		                if(pl > level){
		                	pl = level;
		                }
		            }
		        }
		        // A failed check replaces the level with the fixed NMSC or non-NMSC failure level.
		        if(state == -1){
		        	if (checkType.equalsIgnoreCase(Constants.DETEC_NMSC_STR)) {
		        		pl = Constants.DETECT_FAIL_NMSC_POLICE_LEVEL;
		        	}else{
		        		pl = Constants.DETECT_FAIL_NON_NMSC_POLICE_LEVEL;
		        	}
		        }
				pValue = datas[12];
				dsinfo = datas[13];
				if ((dsinfo != null) && (dsinfo.length() > 0)) {
					dsinfo = dsinfo.replaceAll("</br>", "\n");
					if (dsinfo.getBytes().length > Constants.VARCHAR_MAX_LENGTH) {
						dsinfo = StringUtil.substring(dsinfo, Constants.VARCHAR_MAX_LENGTH);
					}
				}
				pdata = datas[14];
				if ((pdata != null) && (pdata.length() > 0)) {
					pdata = pdata.replaceAll("</br>", "\n");
					if (pdata.getBytes().length > Constants.VARCHAR_MAX_LENGTH) {
						pdata = StringUtil.substring(pdata, Constants.VARCHAR_MAX_LENGTH);
					}
				} else {
					pdata = dsinfo;
				}
			} catch (Exception e) {
				String s = "基本数据部分解析失败" + e.getMessage();
				logger.warn(s);
				errorInfo.append(s);
			}

			if (errorInfo.length() != 0) {
				logger.error("          第一步-1： 旧格式监测数据解析异常：  seqId:" + seqId + ",setInfoId:" + setInfoId + ",checkType:" + checkType + " checkTime:" + (checkTime == null ? null : new Date(checkTime)) + " 监测数据解析异常：" + errorInfo);
				return null;
			}

			if (state < 0) {
				delyFlag = false;
			}

			Calendar arriveTime = Calendar.getInstance();

			detectInfo = new Object[33];
			// ------------------------------------------------为父表赋值--------------------------------------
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
			detectInfo[12] = pl;
			detectInfo[14] = dsinfo;
			detectInfo[3] = process;

			// 旧格式的告警显示序号、级别和告警值
			List<String> showNumList = new LinkedList<String>();
			// The old format carries a single row, so each of these lists holds one '|'-joined
			// entry.
			List<String> plevelList = new LinkedList<String>();
			List<String> alarmList = new LinkedList<String>();
			showNumList.add(showNums);
			plevelList.add(pLevel);
			alarmList.add(pValue);
			detectInfo[30] = showNumList;
			detectInfo[31] = plevelList;
			detectInfo[32] = alarmList;

			// ------------------------------------------------根据类别解析子表数据---------------------------------

			Map<String, String> detail = new HashMap<String, String>();

			Map<Integer, TableColumnsModel> tableMap = (Map) Common.getTableMap().get(checkType);
			if (tableMap == null || tableMap.size() == 0) {
				logger.error(checkType + "无法获取表结构");
				delyFlag = false;
			}
			List<Map<String, String>> detaiList = null;
			if (delyFlag) {
				detaiList = new ArrayList<Map<String, String>>();

				// Same column walk as resoveNewData, starting at position 15 of the base array; a
				// bad value drops the whole report.
				int index0 = 15;
				try {
					TableColumnsModel tm;
					String filedType;
					for (int idx = 0; detail.size() < tableMap.size();) {
						tm = tableMap.get(idx);
						idx += 1;
						if (idx - 1 > tableMap.size()) {
							break;
						}
						if (tm == null) {
							continue;
						} else {
							if (index0 == datas.length) {
								detail.put(tm.getFiledName(), null);
								continue;
							}
						}
						try {
							filedType = tm.getFiledType().toUpperCase();
							if ("DATE".equals(filedType)) {
								if (StringUtils.isNotEmpty(datas[index0]) && StringUtils.isNumeric(datas[index0])) {
									detail.put(tm.getFiledName(), format.format(new Date(Long.parseLong(datas[index0].trim()))));
								} else {
									detail.put(tm.getFiledName(), datas[index0].trim());
								}
							} else if ("NUMBER".equals(filedType)) {
								if (StringUtils.isBlank(datas[index0]) || StringUtil.isRationalNumber(datas[index0])) {
									detail.put(tm.getFiledName(), datas[index0].trim());
								} else if (datas[index0].trim().contains(" days, ")) {
									detail.put(tm.getFiledName(), getLongTimeStr(datas[index0].trim()));
								} else {
									throw new Exception("NUMBER数据格式错误！");
								}
							} else {
								String length = filedType.replaceAll("VARCHAR2\\((\\d+)\\)", "$1");
								if (Integer.parseInt(length) < datas[index0].trim().length()) {
									throw new Exception("VARCHAR2数据格式错误！");
								}
								detail.put(tm.getFiledName(), datas[index0].trim());
							}
						} catch (Exception e) {
							errorInfo.append(checkType + " 表字段集合信息解析失败；");
							errorInfo.append(tm.getFiledName()).append("字段取值" + datas[index0]).append("发生错误；异常数据行：");
							for (String string : datas) {
								errorInfo.append(string).append(',');
							}
							errorInfo.deleteCharAt(errorInfo.length() - 1);

							logger.error("          第一步-1： 旧格式监测数据解析异常： seqId:" + seqId + ",setInfoId:" + setInfoId + ",checkType:" + checkType + " checkTime:" + new Date(checkTime) + " 监测数据解析异常：" + errorInfo);
							return null;
						}
						index0++;

					}

					detail.put("SEQ_ID", seqId);
					// Unlike the new format, the report's own state is stored in the row
					// unchanged.
					detail.put("DETECTIONED_STATE", state + "");
					detail.put("detection_set_info_id", setInfoId + "");
					detail.put("data_check_time_digital", checkTime + "");
					detail.put("data_check_time", format.format(new Date(checkTime)));
					detail.put("data_arrive_time_digital", arriveTime.getTimeInMillis() + "");
					detail.put("data_arrive_time", format.format(arriveTime.getTime()));
					detaiList.add(detail);
				} catch (Exception e) {
					String s = "详细数据部分解析失败" + e.getMessage();
					logger.warn(s);
				}
			}

			int urgentLevel = 1;
			if(state == -1){
	        	if (checkType.equalsIgnoreCase(Constants.DETEC_NMSC_STR)) {
	        		urgentLevel = Constants.DETECT_FAIL_NMSC_POLICE_EMERGENT;
	        	}else{
	        		urgentLevel = Constants.DETECT_FAIL_NON_NMSC_POLICE_EMERGENT;
	        	}
	        }
			// Split again here to pair each show number with its level for the alarm text.
			String[] nums = showNums.split("\\|");
			String[] levels = pLevel.split("\\|");
			pValue.split("\\|");

			List<AlarmInfo> aList = (List) Common.getAlarmInfoMap().get(setInfoId);
			Iterator<AlarmInfo> iteAlarmList = null;

			String cpInfoTmp = "";
			StringBuffer alarmInfo = new StringBuffer();
			if (state == 0) {
				// pl0 only drives the urgency decision; slot 12 keeps pl from the base parse.
				int pl0 = 99;
				for (int i = 0; i < nums.length; i++) {
					String num = nums[i];
					if (StringUtils.isEmpty(num) || aList == null || aList.size() == 0) {
						continue;
					} else {
						iteAlarmList = aList.iterator();
						cpInfoTmp = "";
					}
					while (iteAlarmList.hasNext()) {
						AlarmInfo elem = iteAlarmList.next();
						if (elem.getShowNum().toString().equals(nums[i])) {
							try {
								if (pl0 >= Integer.parseInt(levels[i].trim())) {
									pl0 = Integer.parseInt(levels[i].trim());
									if (pl0 == Constants.LEVEL_OF_EMERGENCY) {
										urgentLevel = 0;
									} else {
										urgentLevel = 1;
									}
								}
							} catch (Exception e) {
								logger.error("旧格式监测数据-修改正告级别时，解析告警level:" + levels[i] + " 异常", e);
							}
							String filedName = "";
							String filedComments = "";
							if (tableMap != null) {
								TableColumnsModel tm = tableMap.get(elem.getShowNum());
								filedName = tm == null ? "" : tm.getFiledName();
								filedComments = tm == null ? "" : tm.getFiledComments();
							}

							cpInfoTmp += " ";
							cpInfoTmp += (StringUtils.isEmpty(elem.getFiledCommonts()) ? filedName : elem.getFiledCommonts());
							cpInfoTmp += " 为：";
							cpInfoTmp += detail.get(filedName);
							cpInfoTmp += (elem.getPoliceUnit() == null ? "" : ("null".equals(elem.getPoliceUnit()) ? "" : elem.getPoliceUnit()));
							cpInfoTmp += "   报警级别：";
							cpInfoTmp += levels[i];
							cpInfoTmp += " \n";
						}
					}
					if (!Constants.DETEC_NMSC_STR.equalsIgnoreCase(checkType)) {
						alarmInfo.append(cpInfoTmp);
					}
				}
			}
			// 设置告警信息
			detectInfo[19] = alarmInfo.toString();
			detectInfo[18] = urgentLevel;
			detectInfo[17] = delyFlag;
			detectInfo[16] = detaiList;
			// ---------------------------------------------组装子表---------------------------------------------
			if (Constants.DETEC_SYSTEMINFO_STR.equalsIgnoreCase(checkType)) {
				// System info disk and net blocks are parsed exactly as in resoveNewData, from the
				// arrays after the base one.
				String[]  detailsArr;
				while (strsIte.hasNext()) {
					detailsArr = strsIte.next();
					if ((detailsArr == null) || (detailsArr.length == 0)) {
						continue;
					}
					if (detailsArr.length != 2) {
						break;
					}
					if ("disk".equalsIgnoreCase(detailsArr[0])) {
						List<String[]> infoList = new ArrayList<String[]>();
						int endNum = StringUtils.isEmpty(detailsArr[1]) ? 0 : Integer.parseInt(detailsArr[1]);
						String[] detailsArr0;
						while (strsIte.hasNext()) {
							endNum -= 1;
							detailsArr0 = strsIte.next();
							int len = detailsArr0.length;
							String[] diskInfo = new String[8];
							diskInfo[1] = len > 0 ? detailsArr0[0] : "";
							diskInfo[2] = len > 1 ? detailsArr0[1] : "";
							diskInfo[3] = checkTime + "";
							diskInfo[4] = format.format(new Date(checkTime));
							diskInfo[5] = arriveTime.getTimeInMillis() + "";
							diskInfo[6] = format.format(arriveTime.getTime());
							diskInfo[7] = setInfoId;
							infoList.add(diskInfo);
							if (endNum == 0) {
								logger.debug("disk解析完成 跳出循环");
								break;
							}
						}
						if (infoList.size() > 0) {
							detectInfo[24] = infoList;
						}
					} else if ("net".equalsIgnoreCase(detailsArr[0])) {
						List<String[]> infoList = new ArrayList<String[]>();
						String[] netInfoTmp;

						int endNum = StringUtils.isEmpty(detailsArr[1]) ? 0 : Integer.parseInt(detailsArr[1]);
						while (strsIte.hasNext()) {
							endNum -= 1;
							netInfoTmp = strsIte.next();
							int len = netInfoTmp.length;
							String[] netInfo = new String[13];
							netInfo[1] = len > 0 ? netInfoTmp[0] : "";
							netInfo[2] = len > 1 ? netInfoTmp[1] : "";
							netInfo[3] = len > 2 ? netInfoTmp[2] : "";
							netInfo[4] = len > 3 ? netInfoTmp[3] : "";
							netInfo[5] = len > 4 ? netInfoTmp[4] : "";
							netInfo[6] = len > 5 ? netInfoTmp[5] : "";
							netInfo[7] = len > 6 ? netInfoTmp[6] : "";
							netInfo[8] = format.format(new Date(checkTime));
							netInfo[9] = format.format(arriveTime.getTime());
							netInfo[10] = checkTime + "";
							netInfo[11] = arriveTime.getTimeInMillis() + "";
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
		}
		return detectInfo;
	}

	/**
	 * Splits the error records into inserts and updates and runs each group as a batch. Records
	 * with state 1 are inserted. Any other state is set on rows still in state 1 that have the
	 * same code, description, source and target ip and an error_time no later than this record's.
	 * Always returns null; a null or empty list does nothing.
	 */
	public String resoveErrorInfo(List<NmsErrorInfo> neiList)throws SQLExecuteTimeoutException, SQLException{
		String errorInfo = null;
		String insertSql="insert into nms_error_info (error_code,error_time,errort_getip,errort_ip,error_state,error_des) values (?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,?,?,?)";
		String updateSql="UPDATE nms_error_info  SET error_state=?,state_update_time=to_date(?,'yyyy-mm-dd hh24:mi:ss') WHERE error_state=1 AND error_code=? AND error_des = ? AND error_time<=to_date(?,'yyyy-mm-dd hh24:mi:ss') and errort_getip=? and errort_ip=?";
		
		List<String[]> paramsList = new LinkedList<String[]>();
		
		List<String[]> paramsListForUpdate = new LinkedList<String[]>();
		
		if(neiList!=null && neiList.size()>0){
			for(NmsErrorInfo nei : neiList){
				Long stateTmp=nei.getErrorState();
				if(stateTmp!=null && stateTmp.longValue()==1){
					// The order follows the placeholders of insertSql. In the update, the error
					// time appears twice: as state_update_time and as the time bound.
					String[] params={nei.getErrorCode(),format.format(nei.getErrorTime()),nei.getErrortGetip(),nei.getErrortIp(),"1",nei.getErrortDesc()};
					paramsList.add(params);
				}else{
					// A null state is written as 0.
					String[] params={String.valueOf(nei.getErrorState()==null?0:nei.getErrorState().intValue()),format.format(nei.getErrorTime()),nei.getErrorCode(),nei.getErrortDesc(),format.format(nei.getErrorTime()),nei.getErrortGetip(),nei.getErrortIp()};
					paramsListForUpdate.add(params);
				}

			}

			
			try {
				dao.dbUpdateByBatch(insertSql, paramsList);
				dao.dbUpdateByBatch(updateSql, paramsListForUpdate);
			} catch (SQLExecuteTimeoutException e) {
				dao.rollback();
				throw e;
			}finally{
				dao.clearConn();
			}
			
			
		}
		
		return errorInfo;
	}


	/**
	 * Converts text like 'D days, H:M:S' into milliseconds, returned as text: '2 days, 3:04:05.5'
	 * gives 172800000 + 10800000 + 240000 + 5500 = 183845500. Seconds may have decimals, and the
	 * compound assignment truncates the sum to whole milliseconds. Text without ' days, ' or with
	 * a bad number comes back unchanged.
	 */
	public static String getLongTimeStr(String data) {
		
			String[] da = data.split(" days, ");
			String[] da2 ;
			if (da.length > 1) {
				try {
					long date = Long.parseLong(da[0].trim()) * 24 * 60 * 60
							* 1000;
					da2 = da[1].split(":");
					if (da2.length >= 1)
						date+= Long.parseLong(da2[0].trim()) * 60 * 60 * 1000;
					if (da2.length >= 2)
						date+= Long.parseLong(da2[1].trim()) * 60 * 1000;
					if (da2.length >= 3)
						date+= Double.parseDouble(da2[2].trim()) * 1000;
					return date + "";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		return data;
	}


	/**
	 * Picks a setting's target nodes in priority order: a single node IP, explicit node ids, node
	 * groups, or else all effective nodes. The last two return null after an early failure.
	 */
	public List<NodeModel> getNodeModelListBySetInfo(SetInfo setInfo){
		List<NodeModel> ipList= new LinkedList<NodeModel>();
			if (StringUtils.isNotBlank(setInfo.getNodeIp2())) {
				ipList.add(new NodeModel(setInfo.getNodeIp2(),getNodeTypeByIp(setInfo.getNodeIp2())));
			} else if (StringUtils.isNotBlank(setInfo.getNodeIpsId())) {
				ipList.addAll(getNodesByIds(setInfo.getNodeIpsId()));
			} else if (StringUtils.isNotBlank(setInfo.getNodeGroupsId())) {
				ipList = getNodesByGroupIds(setInfo.getNodeGroupsId());
			} else {
				ipList = getAllEffectiveNodeInfo();
			}
		return ipList;
	}


	
	/**
	 * Builds the init reply for an agent at ip. It holds the agent's active check-way-1 settings,
	 * looked up by the ip's seq id without the range filter, plus their thresholds, the auto-alarm
	 * switch, and the current time under 'number'. The S2C change records for that seq id are then
	 * deleted. Returns null for an empty ip.
	 */
	public JSONObject agentInit(String ip) {
		if (StringUtils.isEmpty(ip)) {
			return null;
		}
		JSONObject jsonObj = new JSONObject();
		try {
			try {
				boolean agentFlag = true;
				// When the ip isn't in Common's ip -> seq id map, seqId is null and the seq id
				// filters are left out of selectSetInfoSql.
				List<SetInfo> setInfoList = selectSetInfoList(1L, null, Common.getIpSeqIdMap().get(ip), null, null, 1L, null, 0L, agentFlag);
				List<AlarmInfo> alarmInfoList = selectAlarmInfoBySetIfoList(setInfoList);

				Boolean startAutoAlarm = selectIsStartAutoAlarm();
				try {
					jsonObj.put("number", Calendar.getInstance().getTimeInMillis());
					jsonObj.put("showAutoAlarm", startAutoAlarm);
					jsonObj.put("setInfo", setInfoList);
					System.out.println("*****");
					System.out.println(jsonObj);
					System.out.println("*****");
					jsonObj.put("alarmInfo", alarmInfoList);
				} catch (JSONException e) {
					logger.error("",e);
				}

			} catch (Exception e1) {
				logger.error("",e1);
			}
		} catch (Exception e){
			logger.error("Socket Agent initialization operation \u300b" + ip + "appears exceptions\uff1a" , e);
			return null;
		} finally {
			logger.debug("Socket Agent\u521d\u59cb\u5316\u64cd\u4f5c  \u7ed3\u675f");
			dao.clearConn();
		}
		// Runs even when building the reply failed; the seq id is bound as a parameter.
		String sql = "delete from event_record_library  where record_type='S2C' and seq_ids=?";
		try {
			dao.dbUpdate(sql,new Object[]{ Common.getIpSeqIdMap().get(ip) });
		}catch(Exception e){
			logger.error("\u540c\u6b65\u6e05\u7406 \u53d8\u66f4\u8bb0\u5f55\u8868\u4fe1\u606f " + ip + " \u51fa\u73b0\u5f02\u5e38",e);
		}finally{
			dao.clearConn();
		}
		return jsonObj;
	}



	
	/**
	 * Loads the active thresholds of all given settings in one query, excluding the ping and NMSC
	 * types; null for a null or empty list. The id list starts with 0 so it is never empty: ids 5
	 * and 9 give 'in (0,5,9)'.
	 */
	public List<AlarmInfo> selectAlarmInfoBySetIfoList(List<SetInfo> setInfoList) {
		if(setInfoList==null || setInfoList.size()==0){
			return null;
		}
		List<AlarmInfo> alarmInfoList = new ArrayList<AlarmInfo>();
		try {
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<Map<String, String>> mapList = null;
			SetInfo si;
			Iterator<SetInfo> siIte = setInfoList.iterator();
			StringBuffer ipSb = new StringBuffer("0");
			while(siIte.hasNext()){
				 si  = (SetInfo)siIte.next() ;
				 ipSb.append(","+si.getId());
			}
			StringBuffer sb = new StringBuffer();
			sb.append("select dpr.id,dpr.detection_set_info_id,cti.check_type_name,dsi.process_iden,dpr.metadata_id,md.show_num,md.filed_comments,dpr.police_state,dpr.police_value,dpr.police_unit,dpr.police_symbols,dpr.police_level,dpr.marker,dpr.MARKER_FILED_ID");
			sb.append(" from data_police_relation dpr");
			sb.append(" left join metadata md on md.id = dpr.metadata_id");
			sb.append(" left join detection_set_info dsi on dsi.id = dpr.detection_set_info_id");
			sb.append(" left join check_type_info cti on cti.id = dsi.check_type_id");
			sb.append(" where dpr.detection_set_info_id in ("+ipSb+") ");
			sb.append("and dpr.police_state=0 ");
			sb.append("and lower(cti.check_type_name) not in(lower('")
			.append(PING_STR)
			.append("'),lower('")
			.append(NMSC_STR)
			.append("'))")
			
			.append("order by md.show_num, DPR.POLICE_LEVEL ASC");
			fields.clear();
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
			mapList = dao.dbSelect(sb.toString(), fields);
			if(mapList != null && mapList.size() > 0) {
				Map<Integer,Integer> metadataIdShownumMap = selectAllMetadata();
				for(Map<String,String> map : mapList) {
					AlarmInfo info = new AlarmInfo();
					info.setId(  StringUtils.isEmpty(map.get("id"))?null:Long.valueOf(map.get("id") ) );
					info.setSetInfoId( StringUtils.isEmpty(map.get("detection_set_info_id"))?null:Long.valueOf(map.get("detection_set_info_id") ) );
					info.setCheckType( map.get("check_type_name") );
					info.setProcessIden( map.get("process_iden") );
					info.setMetadataId( StringUtils.isEmpty(map.get("metadata_id"))?null:Long.valueOf(map.get("metadata_id") ) );
					info.setShowNum( StringUtils.isEmpty(map.get("show_num"))?null:Integer.valueOf(map.get("show_num") ) );
					info.setFiledCommonts( map.get("filed_comments") );
					info.setPoliceState( map.get("police_state") );
					info.setPoliceValue( map.get("police_value") );
					info.setPoliceUnit( map.get("police_unit") );
					info.setPoliceSysmbols(  map.get("police_symbols") );
					info.setPoliceLevel(  StringUtils.isEmpty( map.get("police_level"))?null:Integer.valueOf( map.get("police_level") ) );
					info.setMarker( map.get("marker") );
					info.setMarkerFiledId(  StringUtils.isEmpty(map.get("MARKER_FILED_ID"))?null:Integer.valueOf( map.get("MARKER_FILED_ID")) );
					info.setMarkerFiledShowNum( metadataIdShownumMap.get( StringUtils.isEmpty(map.get("MARKER_FILED_ID"))?null:Integer.valueOf( map.get("MARKER_FILED_ID") ) ) );
					alarmInfoList.add(info);
				}
			}
		} catch (Exception e) {
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
		return alarmInfoList;
	}

	
	/**
	 * False when the showAutoAlarm row is missing or the query fails; only the first row is read.
	 */
	public Boolean selectIsStartAutoAlarm() {
		Boolean startAutoAlarm = false;
		try {
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<Map<String, String>> mapList = null;
			
			fields.clear();
			fields.add("type_state");
			mapList = dao.dbSelect("select t.type_state from type_table t where t.type_identity='showAutoAlarm'", fields);
			if(mapList != null && mapList.size() > 0) {
				String startAutoAlarmStr = mapList.get(0).get("type_state");
				// 状态码 0 表示开启
				if("0".equals(startAutoAlarmStr)){
					startAutoAlarm=true;
				}
			}
		} catch (Exception e) {
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
		return startAutoAlarm;
	}


	
	/**
	 * Maps every metadata id to its show number. Rows with a blank value are skipped, and a
	 * non-numeric one stops the load, keeping the entries read so far.
	 */
	public Map<Integer,Integer> selectAllMetadata() {
		Map<Integer,Integer> metadataList = new HashMap<Integer,Integer>();
		try {
			ArrayList<Map<String, String>> mapList = null;
			ArrayList<String> fields = new ArrayList<String>();
			fields.clear();
			fields.add("id");
			fields.add("show_num");
			mapList = dao.dbSelect(" select md.id,md.show_num  from  metadata md " , fields);
			if(mapList != null && mapList.size() > 0) {
				for(Map<String,String> map : mapList) {
					
					if(StringUtils.isNotBlank(map.get("id"))&&StringUtils.isNotBlank(map.get("show_num")))
					{
						   metadataList.put(Integer.valueOf(map.get("id")), Integer.valueOf(map.get("show_num") ));	
						   
					}
				}
			}
		} catch (Exception e) {
			logger.error("Querying all records in the metadata table, returning the map exception of id:showNum",e);
		}finally{
			dao.clearConn();
		}
		return metadataList;
	}

	
	/**
	 * Registers an IP in Common's caches. Returns false when the IP is already cached or a step
	 * fails. Returns true when the IP was found in node_table and cached, or was inserted as a new
	 * node in the default group.
	 */
	public boolean newClientCheck(String ip,Integer snmpVersion) {
		//return false,表明已有该node
		try {
			Long ss = Common.getIpSeqIdMap().get(ip);
			if(ss!=null){
				return false;
			}else{
				ArrayList<String> fields = new ArrayList<String>();
				fields.add("node_ip");
				fields.add("seq_id");
				fields.add("snmp_version");
				List<Map<String, String>> list = dao.dbSelect("select nt.node_ip,nt.seq_id,nt.snmp_version from node_table nt where nt.node_ip='"+StringEscapeUtils.escapeSql(ip)+"' ", fields);
				if(list!=null && list.size()>0 && StringUtils.isNotEmpty(list.get(0).get("seq_id"))){
					// Caches the seq id and a SimpleNode with the stored SNMP version; the
					// snmpVersion argument is not used on this path.
					Common.getIpSeqIdMap().put(ip,Long.parseLong(list.get(0).get("seq_id")));
					//版本
					Common.putSimpleNode(Long.parseLong(list.get(0).get("seq_id")), new SimpleNode(list.get(0).get("node_ip"),StringUtils.isNotEmpty(list.get(0).get("snmp_version"))?Integer.parseInt(list.get(0).get("snmp_version")):null));
					return true;
				}else{
					// 临时加入node_table
					logger.info("\u53d1\u73b0\u65b0\u8282\u70b9:> " + ip + " \u4e34\u65f6\u6570\u636e\u4fdd\u5b58");
					// The new node joins the default group, which is created if needed. Since the
					// IP has no row, getSeqIdIpByNodeIp takes its seq id from seq_seq_id.
					Long groupId = getDefaultNodeGroup();
					SimpleDateFormat format=new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
					Long seqId = getSeqIdIpByNodeIp(ip);
					Map<String,String> info = new HashMap<String,String>();
					info.put("node_id", "");
					info.put("node_ip", ip);
					info.put("node_type", "0");
					// The name is 'New node_' followed by the current time in milliseconds.
					info.put("node_name", "New node_"+Calendar.getInstance().getTimeInMillis());
					info.put("node_state", "0");
					info.put("NODE_GROUP_ID", groupId+"");
					info.put("node_createtime", format.format(Calendar.getInstance().getTime()));
					info.put("is_temp", "0");
					info.put("seq_id", seqId+"");
					// ipn is the numeric form of the IP from IpCovert; it is the column that
					// getIpnSelect's range filters compare.
					info.put("ipn", IpCovert.ipToLong(ip)+"");
					dao.insertObj("node_table", info);
					// Committed before the caches are updated.
					dao.commit();
					Common.getIpSeqIdMap().put(ip,seqId);
					Common.putSimpleNode(seqId, new SimpleNode(ip,snmpVersion));
					
				}
			}
		} catch (Exception e) {
			logger.error("",e);
			return false;
		} finally{
			dao.clearConn();
		}
		return true;
	}

	/**
	 * Returns the lowest valid group id named Constants.DEFAULT_NODE_GROUP_NAME. If there is none,
	 * it creates that group as a valid leaf at level 1 under parent 0 and reads it back. Null on
	 * failure, or if the read-back finds nothing.
	 */
	public Long getDefaultNodeGroup() {
		String nodeGroupName = Constants.DEFAULT_NODE_GROUP_NAME;
		Long groupId = null;
		// nvl(group_id,-999)<>-999 drops rows with a null id, and the ascending order makes the
		// first row the lowest id.
		StringBuffer ngtSql = new StringBuffer("select ngt.group_id from nodegroup_table ngt where ngt.group_name='")
			.append(nodeGroupName)
			.append("' and ngt.is_valid ='1'")
			.append(" and nvl(ngt.group_id,-999)<>-999")
			.append(" order by ngt.group_id asc");
		ArrayList<Map<String, String>> mapsList;
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("group_id");
		try {
			mapsList = dao.dbSelect(ngtSql.toString(), fields);
			if(mapsList!=null && mapsList.size()>0){
				String groupIdStr = mapsList.get(0).get("group_id");
				groupId = StringUtils.isBlank(groupIdStr)?null:Long.valueOf(Long.parseLong(groupIdStr));
			}
			if(groupId==null){
				Map<String,String> info = new HashMap<String,String>();
				info.put("GROUP_NAME", nodeGroupName);
				info.put("VIEW_LEVEL", "4");
				info.put("GROUP_TYPE", "0");
				info.put("GROUP_DESC", "i18n_server.CommonService.saveDefault_n81i");
				info.put("IS_VALID", "1");
				info.put("GROUP_CREATETIME", format.format(Calendar.getInstance().getTime()));
				info.put("PARENT_GROUP_ID", "0");
				info.put("LEAF_GROUP", "1");
				info.put("GROUP_LEVEL", "1");
				info.put("SHOW_INDEX", "0");
				dao.insertObj("nodegroup_table", info);
				mapsList = dao.dbSelect(ngtSql.toString(), fields);
				if(mapsList!=null && mapsList.size()>0){
					String groupIdStr = mapsList.get(0).get("group_id");
					groupId = StringUtils.isBlank(groupIdStr)?null:Long.valueOf(Long.parseLong(groupIdStr));
				}
			}
		} catch (Exception e) {
			logger.error("\u67e5\u8be2 \u9ed8\u8ba4\u8282\u70b9\u7ec4\u5f02\u5e38",e);
		}
		return groupId;
	}
	
	
	/**
	 * Fills map with ip -> seq id for one IP, or for every node when nodeIp is empty. Rows missing
	 * either value are skipped, and existing entries are overwritten but never removed.
	 */
	public void updateSeqIdByNodeIp(Map<String, Long> map,String nodeIp){
		StringBuffer sql = new StringBuffer();
		ArrayList<Map<String, String>> mapsList;
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("node_ip");
		fields.add("seq_id");
		sql.append("select distinct nt.node_ip,nt.seq_id from node_table nt where 1=1 ");
		if(StringUtils.isNotEmpty(nodeIp)){
			sql.append("and nt.node_ip='").append(StringEscapeUtils.escapeSql(nodeIp)).append("'");
		}
		try {
			mapsList = dao.dbSelect(sql.toString(), fields);
			if(mapsList!=null && mapsList.size()>0){
				for(Map<String, String> obj:mapsList){
					if(StringUtils.isNotEmpty(obj.get("node_ip")) &&StringUtils.isNotEmpty(obj.get("seq_id")) ){
						map.put(obj.get("node_ip"), Long.parseLong(obj.get("seq_id")));
					}
				}
			}
		} catch (Exception e) {
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
	}

	/**
	 * 根据节点IP来更新nodeUser, nodePwd
	 */
	public void updateUserPwdByNodeIp(Map<String, String[]> ipNodeMap, String nodeIp) {
		// Fills ipNodeMap with ip -> [user, decoded password, system type] for active type-0 nodes
		// in valid groups: one IP when given, otherwise all nodes in this server's ranges.
		// Passwords are stored Base64-encoded and decoded with the platform charset; a blank
		// password leaves slot 1 null.
		logger.debug("更新节点用户名密码信息。。。");
		StringBuffer sql = new StringBuffer();
		sql.append("select distinct NODE_IP,NODE_USERNAME,NODE_PASSWORD,NODE_SYSTEM_TYPE "
				+ "from node_table t left join nodegroup_table ngt on ngt.group_id = t.node_group_id "
				+ "where t.node_state='0'" 
				+ " and ngt.is_valid ='1'"
				+" and t.node_type='0'  ");
		// Quoted through toSqlLiteral, which doubles single quotes.
		if(StringUtils.isNotBlank(nodeIp))
		    sql.append("and t.node_ip=").append(toSqlLiteral(nodeIp));
		else
		    sql.append(getIpnSelect());
		
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("NODE_IP");
		fields.add("NODE_USERNAME");
		fields.add("NODE_PASSWORD");
		fields.add("NODE_SYSTEM_TYPE");
		try{
			List<Map<String, String>> sid = dao.dbSelect(sql.toString(), fields);
			// Returns without touching the map when nothing matches.
			if(sid==null || sid.size()<=0)
				return;
			// The MIME decoder skips line breaks and other non-Base64 characters, as sun.misc.BASE64Decoder did.
			Base64.Decoder decoder = Base64.getMimeDecoder();
			for(Map<String, String> map : sid){
				String[] ipInfo = new String[3];
				ipInfo[0] = map.get("NODE_USERNAME");
				String passward = map.get("NODE_PASSWORD");
				if(StringUtils.isNotBlank(passward)){
					passward = new String(decoder.decode(passward));
					ipInfo[1] = passward;	
				}
				ipInfo[2] = map.get("NODE_SYSTEM_TYPE");
				ipNodeMap.put(map.get("NODE_IP"), ipInfo);
			}
		}catch(SQLException e){
		    e.printStackTrace();
			logger.error("Query node username and password failed", e);
		}catch(IllegalArgumentException e){
		    e.printStackTrace();
			logger.error("Query node username and password failed", e);
		}finally{
		    if(dao!=null) dao.clearConn();
		}
	}
	
	/**
	 * 更新node表的seqid
	 * @param seqId
	 */
	public void updateSimpleNodeByUUID(Long seqId) {
		
		// Refreshes Common's seq id -> SimpleNode cache for one seq id, or for all nodes when
		// seqId is null. Rows with an empty IP or seq id are not cached; instead they get a seq id
		// from getSeqIdIpByNodeIp and node_table is updated.
		StringBuffer sql = new StringBuffer();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("node_ip");
		fields.add("seq_id");
		fields.add("snmp_version");
		sql.append("select distinct nt.node_ip,nt.seq_id,nt.snmp_version from node_table nt where 1=1 ");
		if(seqId!=null){
		    sql.append("and nt.seq_id='").append(seqId).append("'");
		}
		try {
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(sql.toString(), fields);	
			if(mapsList!=null && mapsList.size()>0){
			    for(Map<String, String> obj : mapsList){
			        if(StringUtils.isEmpty(obj.get("node_ip")) 
			            || StringUtils.isEmpty(obj.get("seq_id"))){
			            // An IP whose row lacks a seq id gets the next value of seq_seq_id. The
			            // row enters the cache only when a later refresh reads it back.
			            long aa = getSeqIdIpByNodeIp(obj.get("node_ip"));
			            dao.dbUpdate("update node_table nt set nt.seq_id='"+aa+"' where nt.node_ip="+toSqlLiteral(obj.get("node_ip")));
			            continue;
			        }
			        Common.putSimpleNode(Long.parseLong(obj.get("seq_id")),
	                        new SimpleNode(obj.get("node_ip"),
	                                StringUtils.isNotEmpty(obj.get("snmp_version")) ? Integer.valueOf(Integer.parseInt(obj.get("snmp_version").trim())) : null));
			    } 
			}
		}catch(Exception e){
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
	}
	
	/**
	 * 根据nodeip获得seqid，
	 * 当seqid为空时，使用序列生成的seqid来代替
	 * @param nodeIp
	 * @return
	 */
	private Long getSeqIdIpByNodeIp(String nodeIp){
	    // Returns the stored seq id of the first row with this IP. When there is no row, or its
	    // seq id is empty, the next value of the sequence seq_seq_id is taken from dual. Null on
	    // failure.
	    ArrayList<String> fields = new ArrayList<String>();
        fields.add("node_ip");
        fields.add("seq_id");
	    try{
	        List<Map<String, String>> list = dao.dbSelect("select nt.node_ip,nt.seq_id from node_table nt where nt.node_ip="+toSqlLiteral(nodeIp)+" ", fields);	        
	        if(list!=null && list.size()>0){
	            if(StringUtils.isNotEmpty(list.get(0).get("seq_id"))){
	                return Long.parseLong(list.get(0).get("seq_id"));
	            }else{
	                // Removing node_ip leaves seq_id, the only column the sequence query returns.
	                fields.remove("node_ip");
	                list = dao.dbSelect("select seq_seq_id.nextval seq_id from dual", fields);
	                return Long.parseLong(list.get(0).get("seq_id"));
	            }
	        }else{
	            fields.remove("node_ip");
	            list = dao.dbSelect("select seq_seq_id.nextval seq_id from dual", fields);
	            return Long.parseLong(list.get(0).get("seq_id"));
	        }
	        
	    }catch(Exception e){
	        logger.error("",e);
	    }finally{
	        dao.clearConn();
	    }
	    return null;
	}
	
	/**
	 * 初始化DC本地参数信息
	 */
	public boolean initServerParams() {
		// Looks up this machine's server record by Common.getLocalIp() and stores it in Common,
		// which switches on the IP range filter used by getIpnSelect. False when the local IP is
		// empty, the record or its segments are missing, or the lookup throws.
		String localIp = Common.getLocalIp();
		if (StringUtils.isEmpty(localIp)) {
			logger.error("Failure to read local IP update DC parameter information");
			return false;
		}
		try {
			ServerTable serverTable = getNMSServerParams(localIp);
			if(serverTable==null || serverTable.getId()==null || serverTable.getIpSegList()==null
					|| serverTable.getIpSegList().size()<=0)
			{
				return false;
			}
			Common.setServerTable(serverTable);
			logger.info("DC 参数信息更新");
		} catch (Exception e) {
			logger.error("DC 参数信息查询失败", e);
			return false;
		}finally{
			dao.clearConn();
		}

		return true;
	}
	
	/**
	 * 根据过滤表名获取该表的监测设置ID与seqid值
	 */
	public Map<String, String[]> getDetectSeq(String tableName) {
		// For a detection table name, maps each setting id that has valid rows (valid=1) to the
		// sorted distinct seq ids of this server's active type-0 nodes that have them. tableName
		// is inserted into the SQL unchanged, so it must be a plain table name.
		String querySeqidSql = "select distinct t.seq_id from node_table t left join nodegroup_table ngt on ngt.group_id = t.node_group_id "
				+ "where t.node_state='0'" 
				+ " and ngt.is_valid ='1'"
				+" and t.node_type='0'  "
				+ getIpnSelect();
		String sql = "select t.detection_set_info_id detSetId ,t.seq_id seqIds from (" + querySeqidSql + ") s left join " + tableName + " t "
				+" on t.seq_id = s.seq_id "
				+" where t.valid=1";
		Map<String, String[]> detectSetSeqIdsMap = new HashMap<String, String[]>();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("detSetId");
		fields.add("seqIds");
		try{
			ArrayList<Map<String,String>> mapsList = dao.dbSelectByFetchSize(sql, fields);	
			if(mapsList==null || mapsList.size()<=0)
			{
				return detectSetSeqIdsMap;
			}
			
			// tempMap builds ',a,b,' per setting, so contains rejects repeats of whole ids.
			Map<String,String> tempMap = new HashMap<String,String>();
			for(Map<String, String> obj : mapsList){
					String detSetId = obj.get("detSetId");
					String seqId = obj.get("seqIds")==null ? "" : obj.get("seqIds");
					if(tempMap.get(detSetId)!=null){
						String ids = tempMap.get(detSetId);
						if(!ids.contains(","+seqId+","))
							tempMap.put(detSetId, ids + (seqId + ","));
					}else{
						if(!StringUtils.isBlank(detSetId))
							tempMap.put(detSetId, ","+seqId + ",");
					}				
			}
			for(Map.Entry<String, String> entry : tempMap.entrySet()){
				// Strips the outer commas, splits and sorts as text: ',3,12,' gives ['12', '3'],
				// because '1' sorts before '3'.
				if(entry.getValue().length()>1){
					String val = entry.getValue().substring(1, entry.getValue().length()-1);
					String[] arr = val.split(",");
					Arrays.sort(arr);
					detectSetSeqIdsMap.put(entry.getKey(), arr);
				}
			}
			
		}catch(Exception e){
			logger.error("In the statistical monitoring data table, monitoring settings: SEQID anomalies with valid data", e);
		}finally{
			dao.clearConn();
		}
		
		return detectSetSeqIdsMap;
	}
	
	
	/**
	 * 获取监测设置关联的设备组、设备IP
	 * @return
	 */
	public Map<String, String> getDetectSetInfo(){
		// For each active setting that has node groups, resolves its target seq ids with
		// getDetecSetSeq and returns setting id -> comma-separated seq ids.
		String sql = " select dsi.id id,dsi.node_groups_id nodeGroupsId,dsi.node_ips_id nodeIpsId "
				+"from detection_set_info dsi where dsi.node_groups_id is not null " 
				+ " and dsi.detection_set_state='1'";
		Map<String, String> detectSetSeqIdsMap = new HashMap<String, String>();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("id");
		fields.add("nodeGroupsId");
		fields.add("nodeIpsId");
		try{
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(sql, fields);
			
			if(mapsList==null || mapsList.size()<=0){
				return detectSetSeqIdsMap;
			}
			
			// Loaded once for all settings: 'node' maps node id to seq id, and 'group' maps group
			// id to the seq ids of its nodes.
			Map<String,Object> allData = getAllNodeTableData();
			Map<String,List<String>> groupSeq = (Map<String, List<String>>) allData.get("group");
			Map<String,String> nodeSeq = (Map<String, String>) allData.get("node");
			
			for(Map<String, String> obj : mapsList){
				String id = obj.get("id");
				String nodeIpsId = obj.get("nodeIpsId");
				String nodeGroupsId = obj.get("nodeGroupsId");
				
				String seqIds = getDetecSetSeq(nodeGroupsId, nodeIpsId, groupSeq, nodeSeq);
				detectSetSeqIdsMap.put(id, seqIds);
			}
		}catch(Exception e){
			logger.error("Invalid non valid monitoring settings information for query node group", e);
		}finally{
			dao.clearConn();
		}
		return detectSetSeqIdsMap;
	}
	
	/**
	 * Node ids win over group ids, and with neither every node's seq id is used. Ids are trimmed
	 * before lookup and unknown ones are skipped. Duplicates are kept, so nodes 1 and 2 that both
	 * have seq id 7 give '7,7'; only the leading comma is removed.
	 */
	public String getDetecSetSeq(String nodeGroupsId, String nodeIpsId,Map<String,List<String>> groupSeq,Map<String,String> nodeSeq){
		StringBuilder result = new StringBuilder();
		if(StringUtils.isNotBlank(nodeIpsId)){
			String[] nodeIds = nodeIpsId.split(",");
			for(String temp : nodeIds){
				if(StringUtils.isNotBlank(nodeSeq.get(temp.trim()))){
					result.append(","+nodeSeq.get(temp.trim()));
				}
			}
		}else if(StringUtils.isNotBlank(nodeGroupsId)){
			String[] groupIds = nodeGroupsId.split(",");
			for(String temp : groupIds){
				List<String> tempList = groupSeq.get(temp.trim());
				if(tempList!=null && tempList.size()>0){
					for(String tempSeqId : tempList){
						result.append(","+tempSeqId);
					}
				}
			}
		}else{
			for(Map.Entry<String, String> temp : nodeSeq.entrySet()){
				result.append(","+temp.getValue());
			}
		}
		if(result.length()>1)
			result.deleteCharAt(0);
		return result.toString();
	}
	
	/**
	 * Reads every node_table row without filters into {'node': node id -> seq id, 'group': group
	 * id -> seq ids in row order}. Null when the table is empty or the query fails.
	 */
	public Map<String, Object> getAllNodeTableData() {
		Map<String,Object> result = null;
		Map<String,String> nodeSeq = null;
		Map<String,List<String>> groupSeq = null;
		String sql = "select nt.node_id nodeId , nt.seq_id seqId ,nt.node_group_id nodeGroupId from node_table nt ";
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("nodeId");
		fields.add("seqId");
		fields.add("nodeGroupId");
		try{
			List<Map<String, String>> mapList = dao.dbSelect(sql, fields);
			if(mapList!=null && mapList.size()>0){
				nodeSeq = new HashMap<String,String>();
				groupSeq = new HashMap<String,List<String>>();
				for(Map<String, String> temp : mapList){
					String nodeId = temp.get("nodeId");
					String seqId = temp.get("seqId");
					String nodeGroupId = temp.get("nodeGroupId");
					nodeSeq.put(nodeId, seqId);
					if(StringUtils.isNotBlank(nodeGroupId)){
						if(groupSeq.get(nodeGroupId)==null){
							List<String> tempList = new ArrayList<String>();
							tempList.add(seqId);
							groupSeq.put(nodeGroupId, tempList);
						}else{
							groupSeq.get(nodeGroupId).add(seqId);
						}
					}
				}
				result = new HashMap<String,Object>();
				result.put("node", nodeSeq);
				result.put("group", groupSeq);
				return result;
			}
		}catch(Exception e){
			logger.error("Query all record exceptions of the node_table table", e);
		}finally{
			dao.clearConn();
		}
		return result;
	}
	
	/**
	 * 获取所有节点组对应的节点seqId
	 * @return
	 */
	public Map<String,List<String>> getAllNodeGroupSeqId(){
		// Maps group id to the seq ids of its nodes, over all nodes. Nodes whose group row is
		// missing are listed under a null key.
		Map<String,List<String>> result = null;
		String sql = "select ngt.group_id groupId, nt.seq_id  seqId from node_table nt "
				+ "left join nodegroup_table ngt on ngt.group_id = nt.node_group_id order by ngt.group_id";
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("groupId");
		fields.add("seqId");
		try{
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(sql, fields);
			String nodeGroupId = null;
			String seqId = null;
			List<String> temp = null;
			if(mapsList!=null && mapsList.size()>0){
				result = new HashMap<String,List<String>>();
				for(Map<String, String> obj : mapsList){
					nodeGroupId = obj.get("groupId");
					seqId = obj.get("seqId");
					temp = result.get(nodeGroupId);
					if(temp!=null){
						temp.add(seqId);
					}else{
						temp = new ArrayList<String>();
						temp.add(seqId);
						result.put(nodeGroupId, temp);
					}
					temp = null;
				}
				return result;
			}
		}catch(Exception e){
			logger.error("Query the node seqid exception corresponding to all node groups", e);
		}finally{
			dao.clearConn();
		}
		return result;
	}
	
	/**
	 * 获取所有节点的NodeId和SeqId
	 * @return
	 */
	public Map<String,String> getAllNodeIdSeqId(){
		// Maps node id to seq id for every node. Null when the table is empty or the query fails.
		Map<String,String> result = null;
		String sql = "select nt.node_id nodeId , nt.seq_id seqId  from node_table nt order by nt.node_id";
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("nodeId");
		fields.add("seqId");
		try{
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(sql, fields);
			String nodeId = null;
			String seqId = null;
			if(mapsList!=null && mapsList.size()>0){
				result = new HashMap<String,String>();
				for(Map<String, String> obj : mapsList){
					nodeId = obj.get("nodeId");
					seqId = obj.get("seqId");
					result.put(nodeId, seqId);
				}
				return result;
			}
		}catch(Exception e){
			logger.error("Query the node seqid exception corresponding to all node groups", e);
		}finally{
			dao.clearConn();
		}
		return result;
	}
	
	/**
	 * 根据节点ID和节点组ID，获取有效的seqId，用逗号连接
	 * @param ipIds
	 * @param groupIds
	 * @return
	 */
	public String getValidSeq(String ipIds, String groupIds){
		// Distinct seq ids joined as '1,2,3', taken from the given node ids, else the given group
		// ids, else all nodes. Each id is quoted through toSqlInList. Returns an empty string when
		// there are none or on failure.
		String seqIds = "";
		try{
			String sql = "";
			if(ipIds!=null && !"".equals(ipIds.trim())){
				sql = " select distinct t.seq_id seqIds from node_table t  where t.node_id in ("+toSqlInList(ipIds)+") ";
			}else if(groupIds!=null && !"".equals(groupIds.trim())){
				sql = " select distinct t.seq_id seqIds from node_table t  where t.node_group_id in ("+toSqlInList(groupIds)+") ";
			}else{
				sql = " select distinct t.seq_id seqIds from node_table t ";
			}
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("seqIds");
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(sql, fields);
			String str = ",";
			String seqId = null;
			for(Map<String, String> map : mapsList){
				seqId = map.get("seqIds");
				// The ',a,b,' accumulator makes contains match whole ids, and blank seq ids are
				// skipped.
				if(!StringUtils.isBlank(seqId) && !str.contains(","+seqId+",")){
					str = str + seqId + ",";
				}
			}
			if(str.length()>1)
				seqIds = str.substring(1,str.length()-1);
			else
				seqIds = "";
		}catch(Exception e){
			logger.error("According to node ID and node group ID, get valid seqId, and use comma to connect exceptions", e);
		}finally{
			dao.clearConn();
		}
		return seqIds;
	}
	
	/**
	 * Wraps the value in single quotes and doubles inner ones, so a'b becomes 'a''b'. A null
	 * becomes the literal 'null'.
	 */
	private static String toSqlLiteral(String value){
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * Quotes each trimmed piece: '1, 2' becomes '1','2', and an empty piece becomes ''.
	 */
	private static String toSqlInList(String ids){
		StringBuilder sb = new StringBuilder();
		for(String id : ids.split(",")){
			if(sb.length()>0)
				sb.append(',');
			sb.append(toSqlLiteral(id.trim()));
		}
		return sb.toString();
	}

	/**
	 * Queues one detection_info row built from a parsed 33-slot array through dao.addRecordToInfo.
	 * Time slots hold epoch milliseconds and are formatted for to_date. A null slot added with +""
	 * becomes the text null.
	 */
	public void addInfoStmt(long id, Object[] temInfo) throws SQLException {
		// True when a counter is registered under "detection_info"; this alone picks which of the
		// two INSERT statements is used.
		boolean useSequnce = Common.SEQUENCE.get("detection_info") != null;
		String insertInfoSql = "";
		
		if(useSequnce){
			insertInfoSql = "INSERT INTO DETECTION_INFO (ID, DETECTION_SET_INFO_ID, "
				+ "DETECTION_STATE_INFO, PERFORMACE_DATA, CURRENT_TIMES, "
				+ "START_TIME, DELAY_TIME, NEXT_CHECK_TIME, POLICE_LEVEL, "
				+ "DATA_CHECK_TIME, DATA_ARRIVE_TIME, DETECTIONED_STATE, "
				+ "DATA_CHECK_TIME_DIGITAL, DATA_ARRIVE_TIME_DIGITAL, SEQ_ID, POLICE_EMERGENT,SEQUENCE) VALUES "
				+ "(?, ?, ?, ?, ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), "
				+ "to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, ?, ?, ?, ?,?)";
		}else {
			insertInfoSql = "INSERT INTO DETECTION_INFO (ID, DETECTION_SET_INFO_ID, "
				+ "DETECTION_STATE_INFO, PERFORMACE_DATA, CURRENT_TIMES, "
				+ "START_TIME, DELAY_TIME, NEXT_CHECK_TIME, POLICE_LEVEL, "
				+ "DATA_CHECK_TIME, DATA_ARRIVE_TIME, DETECTIONED_STATE, "
				+ "DATA_CHECK_TIME_DIGITAL, DATA_ARRIVE_TIME_DIGITAL, SEQ_ID, POLICE_EMERGENT) VALUES "
				+ "(?, ?, ?, ?, ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), "
				+ "to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, ?, ?, ?, ?)";
		}
		
		List<String[]> infoParameter = new ArrayList<String[]>();
		try {
			// The order follows the column list; slots 6 and 9 appear twice, as formatted dates
			// and as digits. When a detection_info counter exists, incrementAndGet advances it on
			// every call, so each row takes the next value.
			String[] params = new String[] { 
					id +  "",
					(String)temInfo[1], 
					(String)temInfo[14],
					(String)temInfo[15],
					temInfo[7]+"", 
					temInfo[4]!=null? format.format(new Date((Long) temInfo[4])) : null,
					temInfo[5]+"",
					temInfo[8]!=null? format.format(new Date((Long) temInfo[8])) : null,
					temInfo[12]+"",
					temInfo[6]!=null? format.format(new Date((Long) temInfo[6])) : null,
					temInfo[9]!=null? format.format(new Date((Long) temInfo[9])) : null, 
					temInfo[10]+"",
					temInfo[6]+"", 
					temInfo[9]+"",
					(String)temInfo[0],
					temInfo[18]+"",
					Common.SEQUENCE.get("detection_info") == null ? null : Common.SEQUENCE.get("detection_info").incrementAndGet() + ""
				};
			
			// the statement without the SEQUENCE column takes one parameter less
			if(!useSequnce){
				params = Arrays.copyOf(params, params.length-1);
				
			}
			infoParameter.add(params);
			dao.addRecordToInfo(insertInfoSql, infoParameter);
		} catch (Exception e) {
			// Failures are only logged, together with the SQL and every value.
			logger.error(new StringBuilder("          Third step -1: adding alarm information exception：sql：")
			.append(insertInfoSql)
			.append("  ;  value:").append(id)
			.append(", ").append(temInfo[1])
			.append(", ").append(temInfo[14])
			.append(", ").append(temInfo[15])
			.append(", ").append(temInfo[7])
			.append(", ").append(temInfo[4])
			.append(", ").append(temInfo[5])
			.append(", ").append(temInfo[8])
			.append(", ").append(temInfo[12])
			.append(", ").append(temInfo[6])
			.append(", ").append(temInfo[9])
			.append(", ").append(temInfo[10])
			.append(", ").append(temInfo[6])
			.append(", ").append(temInfo[9])
			.append(", ").append(temInfo[0])
			.append(", ").append(temInfo[18]).append(", ").toString(),e);
		}
	}

	/**
	 * Queues one email_table row for tempAddress through dao.addRecordToEmail. The action date
	 * must already be text in the to_date pattern, and CREATE_TIME comes from
	 * DateUtil.getCurrentTime().
	 */
	public void addEmailStmt(EmailInfo emailInfo, String tempAddress) throws SQLException {
		
		String insertEmailSql = " insert into email_table "
			+ "(to_address,action_type,content,send_flag,action_ip,"
			+ "action_date,action_desc,send_level,CREATE_TIME) values"
			+ "(?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'))";
		
		List<String[]> infoParameter = new ArrayList<String[]>();
		String[] params = new String[] { 
				tempAddress, 
				emailInfo.getActionType()+"",
				new StringBuilder()
					.append(emailInfo.getContent()).toString(),
				emailInfo.getSendFlag()+"",
				emailInfo.getActionIp(),
				emailInfo.getActionDate(),
				emailInfo.getActionDesc(),
				emailInfo.getSendLevel() + "", 
				DateUtil.getCurrentTime()
			};
		infoParameter.add(params);
		dao.addRecordToEmail(insertEmailSql, infoParameter);
	}

	/**
	 * Queues an update of status_change_time for every detection_info_new row of seqId, whatever
	 * its setting.
	 */
	public void addStateChangeStmt(long statusChangeTime, String seqId) throws SQLException {
		String sqlUpdateStatusChangeTime = "update detection_info_new din set din.status_change_time =to_date(?,'yyyy-mm-dd hh24:mi:ss')  where din.seq_id=?";
		List<String[]> infoParameter = new ArrayList<String[]>();
		String [] params = {format.format(new Date(statusChangeTime)), seqId};
		infoParameter.add(params);
		dao.addRecordToStatusChange(sqlUpdateStatusChangeTime, infoParameter);
	}

	/**
	 * Queues one di_systeminfo_net row; slots 1 to 12 of the array built by the parsers map to the
	 * columns in order, after the detection info id.
	 */
	public void addNetStmt(long currentId, String[] temNetInfo) throws SQLException, ParseException {
		String netSql = " insert into di_systeminfo_net "
			+ "(detection_info_id,net_name,net_state, net_speed,net_ip,net_submask,net_gateway,NET_MAC, data_check_time,"
			+ "data_arrive_time, data_check_time_digital,data_arrive_time_digital,DETECTION_SET_INFO_ID)  "
			+ "values (?,?,?,?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,?,?) ";
		
		List<String[]> infoParameter = new ArrayList<String[]>();
		String[] params = new String[] { 
				currentId + "", 
				temNetInfo[1], 
				temNetInfo[2], 
				temNetInfo[3],
				temNetInfo[4],
				temNetInfo[5], 
				temNetInfo[6],
				temNetInfo[7],
				temNetInfo[8],
				temNetInfo[9], 
				temNetInfo[10],
				temNetInfo[11], 
				temNetInfo[12]
			};
		infoParameter.add(params);
		dao.addRecordToNet(netSql, infoParameter);
	}

	/**
	 * Queues one di_systeminfo_disk row; slots 1 to 7 of the disk array map to the columns in
	 * order, after the detection info id.
	 */
	public void addDiskStmt(long currentId, String[] temDiskInfo) throws SQLException, ParseException {
		String diskSql = " insert into di_systeminfo_disk "
			+ "(detection_info_id,disk_rang,disk_size, data_check_time_digital,"
			+ "data_check_time, data_arrive_time_digital,data_arrive_time,"
			+ "DETECTION_SET_INFO_ID)  values (?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?) ";
		
		List<String[]> infoParameter = new ArrayList<String[]>();
		String[] params = new String[] { 
				currentId + "",
				temDiskInfo[1],
				temDiskInfo[2], 
				temDiskInfo[3], 
				temDiskInfo[4],
				temDiskInfo[5], 
				temDiskInfo[6],
				temDiskInfo[7]
			};
		
		infoParameter.add(params);
		dao.addRecordToDisk(diskSql, infoParameter);
	}

	/**
	 * Same parameters as addInfoStmt without the sequence column, for detection_info_warning, with
	 * the id passed as text. Failures are only logged.
	 */
	public void addWarningStmt(String currentId, Object[] temInfo) {
		String insertWaringSql = "INSERT INTO DETECTION_INFO_WARNING (ID, DETECTION_SET_INFO_ID, "
			+ "DETECTION_STATE_INFO, PERFORMACE_DATA, CURRENT_TIMES, "
			+ "START_TIME, DELAY_TIME, NEXT_CHECK_TIME, POLICE_LEVEL, "
			+ "DATA_CHECK_TIME, DATA_ARRIVE_TIME, DETECTIONED_STATE, "
			+ "DATA_CHECK_TIME_DIGITAL, DATA_ARRIVE_TIME_DIGITAL, SEQ_ID, POLICE_EMERGENT) VALUES "
			+ "(?, ?, ?, ?, ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), "
			+ "to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, ?, ?, ?, ?)";

		try {
			List<String[]> infoParameter = new ArrayList<String[]>();
			String[] params = new String[] { 
					currentId + "", 
					(String)temInfo[1], 
					(String)temInfo[14],
					(String)temInfo[15],
					temInfo[7]+"", 
					temInfo[4]!=null? format.format(new Date((Long) temInfo[4])) : null,
					temInfo[5]+"",
					temInfo[8]!=null? format.format(new Date((Long) temInfo[8])) : null,
					temInfo[12]+"", 
					temInfo[6]!=null? format.format(new Date((Long) temInfo[6])) : null,
					temInfo[9]!=null? format.format(new Date((Long) temInfo[9])) : null,
					temInfo[10]+"", 
					temInfo[6]+"", 
					temInfo[9]+"",
					(String)temInfo[0],
					temInfo[18]+""};
			infoParameter.add(params);
			dao.addRecordToWarning(insertWaringSql, infoParameter);
		} catch (Exception e) {
			logger.error(new StringBuilder("          Third step -1: adding alarm information exception：sql：")
					.append(insertWaringSql)
					.append("  ;  value:").append(currentId)
					.append(", ").append(temInfo[1])
					.append(", ").append(temInfo[14])
					.append(", ").append(temInfo[15])
					.append(", ").append(temInfo[7])
					.append(", ").append(temInfo[4])
					.append(", ").append(temInfo[5])
					.append(", ").append(temInfo[8])
					.append(", ").append(temInfo[12])
					.append(", ").append(temInfo[6])
					.append(", ").append(temInfo[9])
					.append(", ").append(temInfo[10])
					.append(", ").append(temInfo[6])
					.append(", ").append(temInfo[9])
					.append(", ").append(temInfo[0])
					.append(", ").append(temInfo[18]).append(", ").toString(), e);
		}
	}

	/**
	 * Returns [next value, increment] of the detection_info sequence. On MySQL the increment comes
	 * from sys_sequence and the value from the configured nextval function; otherwise both come
	 * from the database sequence and user_sequences in one query. Both are -1 after a
	 * SQLException, and a slot stays 0 if its query returns no rows.
	 */
	public long[] getDetectionInfoSequenceID() {
		long[] result = new long[2];
		
		String searchIdSql = null;
		try{
			if(Constants.IS_MYSQL){
				searchIdSql = "select  t.INCREMENT ival from sys_sequence t where t.name = 'SEQ_DETECTION_INFO'";
				ArrayList<String> fields = new ArrayList<String>();
				fields.add("ival");
				List<Map<String, String>> sid = dao.dbSelect(searchIdSql, fields);
				if (sid != null && sid.size() > 0) {
					result[1] = Long.parseLong(sid.get(0).get("ival"));
				}
				
				searchIdSql = "select  " + Constants.NEXTVAL_FUNCTION_NAME + "('seq_detection_info') val from dual";
				
				fields = new ArrayList<String>();
				fields.add("val");
				sid = dao.dbSelect(searchIdSql, fields);
				if (sid != null && sid.size() > 0) {
					result[0] = Long.parseLong(sid.get(0).get("val"));
				}
			}else{
				searchIdSql = "select seq_detection_info.NEXTVAL val, t.increment_by ival from user_sequences t where t.sequence_name = 'SEQ_DETECTION_INFO'";
				ArrayList<String> fields = new ArrayList<String>();
				fields.add("val");
				fields.add("ival");
				List<Map<String, String>> sid = dao.dbSelect(searchIdSql, fields);
				if (sid != null && sid.size() > 0) {
					result[0] = Long.parseLong(sid.get(0).get("val"));
					result[1] = Long.parseLong(sid.get(0).get("ival"));
				}
			}
			logger.info(new StringBuilder("获取的detection_info表的sequence已使用完毕，重新获取,间隔为：")
								.append(result[1])
								.append(",next值为：")
								.append(result[0]).toString());
		}catch(SQLException e){
			logger.warn("获取detection_info 的sequence id 失败", e);
			result[0] = -1L;
			result[1] = -1L;
		}
		
		
		return result;
	}
	
	/**
	 * get data server time
	 */
	public Date getDbTime(){
		// Reads the database clock as text in DB_DATE_FORMAT and parses it with Common's format;
		// null on any failure. Exceptions from clearConn are swallowed, so the finally can't
		// replace the returned value.
		String sql = new StringBuilder("select to_char(sysdate,'")
					.append(Constants.DB_DATE_FORMAT).append("') now from dual")
					.toString();
		
		try{
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("now");
			String now = dao.dbSelect(sql, fields).get(0).get("now");
			return Common.getFormat().parse(now);
		}catch(Exception e){
			logger.error("", e);
			return null;
		}finally{
			try {
				dao.clearConn();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Writes parsed arrays to detection_info_new as a batch of inserts (flag 0) or updates (flag
	 * 1), using DetectInfo's SQL; other flags write nothing. The given stmt is used if present;
	 * otherwise one is prepared on the DAO connection and closed afterwards. dataList is cleared
	 * at the end, even after an SQLException, so failed rows are not kept in it.
	 */
	public void saveToNew(List<Object[]> dataList,int flag,PreparedStatement stmt) {
		if(dataList==null || dataList.size()<1)return;
		boolean ownStmt = stmt == null;
		if(dataList!=null && dataList.size()>0){
			if(flag == 0){
				String sql = DetectInfo.getSaveToNewSql();
				try {
					if(stmt == null)
						stmt = (PreparedStatement) dao.getConn().prepareStatement(sql);
					for(Object[] newData : dataList){
						// Slots 6, 1 and 0 must not be null, because their toString() results
						// build the id.
						String checkTime = newData[6].toString();
						String setId = newData[1].toString();
						String seqId = newData[0].toString();
						String id = DetectInfo.computeId(checkTime, seqId, setId);
						// The order must match the placeholders of DetectInfo.getSaveToNewSql();
						// slot 29 goes between the start time and the delay.
						Object[] params = { 
								newData[1], 
								newData[14], 
								newData[15], 
								newData[7], 
								newData[4]!=null? format.format(new Date((Long) newData[4])) : null,
								newData[29], 
								newData[5],
								newData[8]!=null? format.format(new Date((Long) newData[8])) : null, 
								newData[12],
								newData[6]!=null? format.format(new Date((Long) newData[6])) : null, 
								newData[9]!=null? format.format(new Date((Long) newData[9])) : null, 
								newData[10],
								newData[22]!=null? format.format(new Date((Long) newData[22])) : null,
								newData[0],
								id,
								newData[6],
								newData[9],
								newData[18] };
						addRecordToStatement(stmt, params);
					}
					// All rows go to the database in one batch call; one failure logs the message
					// and skips the rest of this call.
					stmt.executeBatch();
					logger.info("info_new table insert success! size : "+dataList.size());
				} catch (SQLException e) {
					logger.error(new StringBuilder("save info to info_new table error")
					.append(e.getMessage()).toString());
				} finally {
					if(ownStmt) closeStmt(stmt);
				}
			}else if(flag == 1){
				String sql = DetectInfo.getUpdateToNewSql();
				try {
					if(stmt == null)
						stmt = (PreparedStatement) dao.getConn().prepareStatement(sql);
					for(Object[] newData : dataList){
						String checkTime = newData[6].toString();
						String setId = newData[1].toString();
						String seqId = newData[0].toString();
						String id = DetectInfo.computeId(checkTime, seqId, setId);
						// The order must match DetectInfo.getUpdateToNewSql(): set values first,
						// then setting id and seq id as the where values. A status change time of
						// -1 is written as null, but only in updates.
						Object[] params = { 
								newData[14], 
								newData[15], 
								newData[7], 
								newData[4]!=null? format.format(new Date((Long) newData[4])) : null,
								newData[29], 
								newData[5],
								newData[8]!=null? format.format(new Date((Long) newData[8])) : null, 
								newData[12],
								newData[6]!=null? format.format(new Date((Long) newData[6])) : null, 
								newData[9]!=null? format.format(new Date((Long) newData[9])) : null, 
								newData[10],
								newData[22]!=null && (Long)newData[22] != -1? format.format(new Date((Long) newData[22])) : null,
								id,
								newData[6],
								newData[9],
								newData[18],
								newData[1],
								newData[0]};
						addRecordToStatement(stmt, params);
					}
					stmt.executeBatch();
					logger.info("info_new table update success! size : "+dataList.size());
				} catch (SQLException e) {
					logger.error(new StringBuilder("update info to info_new table error")
					.append(e.getMessage()).toString());
				} finally {
					if(ownStmt) closeStmt(stmt);
				}
			}
		}
		dataList.clear();
	}
	/**
	 * Closing errors are logged, not thrown, so they don't hide the result of the batch.
	 */
	private void closeStmt(PreparedStatement stmt) {
		if (stmt == null) {
			return;
		}
		try {
			stmt.close();
		} catch (SQLException e) {
			logger.error("", e);
		}
	}
	/**
	 * Binds params to positions 1 to n in order and adds one batch entry; a null array adds
	 * nothing. Each call logs the values at debug level.
	 */
	public void addRecordToStatement(PreparedStatement stmt, Object[] params)
	 throws SQLException {
		if (params == null) {
			return;
		}else{
			logger.debug(" params "+Arrays.toString(params));
			for (int i = 0; i < params.length; ++i) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.addBatch();
		}
	}
	/**
	 * Prints true, false, false: isNumeric accepts only digits, so '1245.463' with its dot fails,
	 * just like the letters in '1asd5463'.
	 */
	public static void main(String[] args) {
		System.out.println(StringUtils.isNumeric("1245463"));
		System.out.println(StringUtils.isNumeric("1245.463"));
		System.out.println(StringUtils.isNumeric("1asd5463"));
	}
}
