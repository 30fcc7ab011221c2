package com.obretia.server.service;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.NodegroupModel;
import com.obretia.server.bean.ServerIpSegment;
import com.obretia.server.bean.ServerTable;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.bean.TableColumnsModel;
import com.obretia.server.bean.TableModel;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** 
 * Description: 
 * <p>
 * 此类存放nmsServer计划任务中数据的获取和初始化操作
 * <p/>
 */
public class CommonService {

    private final Logger logger = Logger.getLogger(CommonService.class);

    /**
     * This pattern parses plan_check_time and control_start_time into epoch milliseconds.
     */
    private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

    /**
     * dao must be assigned before any method is called. Every query releases the connection
     * through clearConn in its finally block, whether or not it succeeded.
     */
    protected CommonDao dao = null;

    /**
     * 根据子网Id获取子网信息对象
     * 
     * @param nodeGroupId
     *            子网Id
     * @return 子网组信息对象
     */
    public NodegroupModel getNodeGroupInfoById(Long nodeGroupId) {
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
                // The id is taken from the argument, not from the group_id column. Only the first
                // matching row is used.
                nodeGroup.setGroupId(nodeGroupId);
                nodeGroup.setGroupName(map.get("group_name"));

                // An empty column gives null instead of a parse error. Non-numeric text throws
                // after nodeGroup was created, so the partly filled object is returned.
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
        String selectSql = "select dsi.id,dsi.process_iden_name from detection_set_info dsi where dsi.detection_set_state =1 and id is not null";
        // A siId of null or 0 means a full reload: the passed map is cleared and no id filter is
        // added. Rows are written to Common.getSetInfoNameMape().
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
        String selectSql = "select cti.check_type_name,cti.table_name,cti.is_snmp,cti.oid,cti.check_type_name1 from check_type_info cti where CRETE_STATE =0 ";
        if (StringUtils.isNotEmpty(typeName)) {
            // DETEC_SNMP_STR selects every type whose IS_SNMP is not 2, and a null IS_SNMP counts
            // as 2. Any other name is matched case-insensitively with single quotes doubled. With
            // a name, existing entries are only overwritten by put; without one, the map is
            // cleared first.
            if (Constants.DETEC_SNMP_STR.equals(typeName)) {
                selectSql += "and nvl(cti.IS_SNMP,2) <> '2' ";
            } else {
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

                    // An empty is_snmp gives a null flag. Non-numeric text throws and ends the
                    // loop, with earlier rows already stored.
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
        String selectSql = "select cti.check_type_name,md.show_num, md.filed_name,md.filed_comments,md.filed_type,md.oid from metadata md " + "left join check_type_info cti on cti.id = md.check_type_id "
                + "where md.state = 0 and cti.check_type_name is not null ";
        if (StringUtils.isNotEmpty(typeName)) {
            selectSql += "and lower(cti.check_type_name) = lower('" + StringUtils.replace(typeName, "'", "''") + "') ";
            // Only the requested type is dropped before reloading, so columns of other types are
            // kept; with no type the whole map is rebuilt. If the query then fails, the removed
            // type stays absent.
            tableColumnsMap.remove(typeName);
        } else {
            tableColumnsMap.clear();
        }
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

                    // The column map is fetched again only when the type changes. Every row stores
                    // its map back right away, so a type met again later still merges into its
                    // existing map.
                    if (!oldType.equals(data.get("check_type_name"))) {

                        map = tableColumnsMap.get(data.get("check_type_name"));
                        oldType = data.get("check_type_name") + "";

                    }

                    if (null == map) {

                        map = new HashMap<Integer, TableColumnsModel>();
                    }

                    // show_num must be an integer. A bad value aborts the remaining rows, while
                    // rows already put stay in the map.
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

    protected String getIpnSelect() {
        ServerTable serverTable = Common.getServerTable();
        StringBuffer ipnStr = new StringBuffer();
        if (serverTable != null && serverTable.getIpSegList() != null && serverTable.getIpSegList().size() > 0) {
            for (ServerIpSegment ipSegment : serverTable.getIpSegList()) {
                if (ipnStr.length() == 0) {
                    // Segments 10-20 and 30-40 give " and ((ipn >= '10' and ipn <= '20')or (ipn >=
                    // '30' and ipn <= '40'))".
                    ipnStr.append("(ipn >= '" + ipSegment.getStartIpn().longValue() + "' and ipn <= '" + ipSegment.getEndIpn().longValue() + "')");
                } else {
                    ipnStr.append("or (ipn >= '" + ipSegment.getStartIpn().longValue() + "' and ipn <= '" + ipSegment.getEndIpn().longValue() + "')");
                }
            }
            // The prefix and closing bracket are added only when at least one segment exists.
            // Otherwise the result is an empty string, so callers can append it unconditionally.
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
            // Each task's list ends up ordered by show_num, then by police_level ascending,
            // because rows are appended in query order.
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
            // Clearing waits until the query has returned, so if dbSelect throws, the previous
            // alarms stay in place. With setId, only that task's list is emptied, and it is
            // refilled as the same list object, so code already holding the list sees the new
            // rules.
            if (setId == null) {
                alarmMap.clear();
            } else {
                List<AlarmInfo> policeList = alarmMap.get(setId + "");
                if (policeList != null) {
                    policeList.clear();
                }
            }

            if (mapList != null && mapList.size() > 0) {
                Map<Integer, Integer> metadataIdShownumMap = selectAllMetadata();
                for (Map<String, String> map : mapList) {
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
                    // The marker field's show_num is looked up by MARKER_FILED_ID in a map loaded
                    // once per call rather than once per row.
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
            // A non-numeric item in showNums or levels throws inside toNumberList. The catch below
            // then makes this method return null, not an empty list.
            return dao.dbSelect(selectSql, fields);
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            dao.clearConn();
        }
        // Reached only after an exception. The connection has already been released in finally.
        return null;
    }

    private static String toNumberList(String values) {
        StringBuilder list = new StringBuilder();
        // The limit -1 keeps empty items, so "1,,2" or a trailing comma makes parseLong throw
        // instead of dropping the item. Null or empty input also throws. For example, " 3, 1 ,2"
        // becomes "3,1,2".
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
        if (StringUtils.isEmpty(checktype)) {
            return new LinkedList<SetInfo>();
        }
        // This overload passes seqId with a null checkWay. groupState is 1, nodeState 0 and
        // agentFlag false.
        return selectSetInfoList(null, null, seqId, checktype, null, 1L, null, 0L, false);
    }

    /**
     * A null argument prints the text "null".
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
        List<SetInfo> setList = new LinkedList<SetInfo>();
        if (StringUtils.isEmpty(checktype)) {
            return setList;
        }
        // Unlike the overload above, this passes checkWay 0 and no seqId. The other filters are
        // the same.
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
            // If the query fails, pingList stays null and an empty list is returned.
            pingList = dao.dbSelect(searchSql, fields);
        } catch (Exception e) {
            logger.error("", e);
        } finally {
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
}
