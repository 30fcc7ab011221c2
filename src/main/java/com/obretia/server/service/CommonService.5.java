package com.obretia.server.service;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.dao.CommonDao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads node and node-group rows through dao and maps them to NodeModel or plain id collections.
 * Query failures are logged and never rethrown; each method returns what it has collected, or its
 * initial value.
 */
public class CommonService {

    /** 日志管理器 */
    private final Logger logger = Logger.getLogger(CommonService.class);

    /**
     * Every query method dereferences dao, so it must be assigned before any of them is called.
     */
    protected CommonDao dao = null;

    /**
     * <pre>
     * 根据节点ID查询物理节点信息列表，不按管理域过滤
     * </pre>
     * 
     * @param ids 节点ID
     * @return List<NodeModel>
     */
    public List<NodeModel> getNodeModelByNodeIdsWithoutManageSegment(String ids) {
        // Blank ids give an empty list without a query. On any failure the error is logged and the
        // rows converted before it are returned. This includes a non-numeric id or a non-numeric
        // column value. So an empty or short list does not prove the ids are absent.
        List<NodeModel> nmList = new LinkedList<NodeModel>();
        if (StringUtils.isBlank(ids)) {
            return nmList;
        }

        try {
            // Each name here is read back from the row maps below. Keep this list, the select list
            // and the setters in step.
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("node_id");
            fields.add("node_ip");
            fields.add("seq_id");
            fields.add("node_type");
            fields.add("node_name");
            fields.add("node_state");
            fields.add("system_id");
            fields.add("node_group_id");

            // Same query as getNodeModelByIds but without the getIpnSelect() clause. Only rows
            // with node_state '0' come back.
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

                // An empty column becomes null. A non-numeric value throws, which ends the loop
                // through the catch below.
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
            // The finally block runs on every path, including the returns inside try, so clearConn
            // follows each query whatever the outcome.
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
        List<NodeModel> nmList = new LinkedList<NodeModel>();
        if (StringUtils.isBlank(ids)) {
            return nmList;
        }

        try {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("node_ip");
            fields.add("seq_id");
            fields.add("node_type");

            // distinct over ip, seq and type collapses node ids that share all three into one
            // model. These models carry no node id, name, state, system or group.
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
        Map<String, String> ipAndInfoMap = new HashMap<String, String>();//设备IP和新的NmsClient之间的映射

        if (setInfo == null) {
            return ipAndInfoMap;
        }

        try {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("node_ip");
            fields.add("detection_state_info");

            String sql = new StringBuilder("select")
                    .append(" nt.node_ip,t.detection_state_info ")
                    .append("  from detection_info_new t")
                    .append(" left join node_table nt on" + "  nt.seq_id=t.seq_id ")

                    .append(" where t.detection_set_info_id=").append(setInfo.getId())
                    .append(getIpnSelect()).toString();

            ArrayList<Map<String, String>> mapList = dao.dbSelect(sql, fields);

            for (Iterator<Map<String, String>> ite = mapList.iterator(); ite.hasNext();) {
                Map<String, String> map = ite.next();
                // The left join keeps detection rows with no matching node, and these land under a
                // null IP key. When several rows share an IP, the last one read wins.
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

    public Long getNodeTypeByIp(String ip) {
        Long nodeType = null;
        // escapeSql doubles single quotes, so the ip stays inside the literal.
        String sql = new StringBuilder("select distinct nt.node_type from node_table nt ").append(
                "where nt.node_ip = '").append(StringEscapeUtils.escapeSql(ip)).append("' ").toString();
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("node_type");

        try {
            ArrayList<Map<String, String>> mapsList = dao.dbSelect(sql, fields);

            if (mapsList != null && mapsList.size() > 0) {
                Map<String, String> map = null;
                // Only the first row is used. With several distinct node types for one IP, no
                // order by is given, so the database decides which comes first. The value is
                // trimmed before parsing.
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
        // Null when no row matches, the column is blank, or the query fails.
        return nodeType;
    }

    /**
     * Turns a comma-separated id string into a numeric SQL list. Each token goes through
     * Long.parseLong, so only numbers reach the query text. StringUtils.split drops empty tokens,
     * so " 12,,7 " becomes "12,7", and "," falls back to "0", which keeps "in (...)" valid. A
     * whitespace-only or non-numeric token throws NumberFormatException, which the calling methods
     * catch and log.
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
        // nmList stays null if building the SQL fails, so callers must accept null as well as a
        // partial list.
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
        // Filters the given list in memory, keeping its order and the same NodeModel instances. A
        // node with no group is kept only if groupIds contains null. A null argument is logged at
        // debug level and an empty list is returned.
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
        // Returns null, not the input set, when allGroupIDs is null or empty. Otherwise the result
        // always holds groupIds themselves plus every descendant found. A null groupIds throws
        // inside the try, so the empty set is returned.
        Set<Long> result = null;
        try {
            if (allGroupIDs != null && allGroupIDs.size() > 0) {
                result = new HashSet<Long>();

                Set<Long> condition = new HashSet<Long>();
                Set<Long> tempResult = new HashSet<Long>();
                condition.addAll(groupIds);
                result.addAll(groupIds);

                // Walks the parent-to-children map one level per pass. condition holds the ids
                // found on the previous level, and the loop stops on the first pass that finds no
                // children. Example: with {1=[2,3], 2=[4]} and groupIds {1}, the passes collect
                // {2,3}, then {4}, then nothing, giving {1,2,3,4}.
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
        // Builds a parent-id to child-ids map from valid leaf-group rows only, the shape
        // getNodeGroupId reads. Rows missing either id are skipped, and children keep row order.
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
            // On failure the caller gets null, not an empty or partial map.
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
        // Unlike the id-based lookups, this returns null rather than an empty list for empty gids.
        // It also returns null on a failure raised before the list is created, such as a
        // non-numeric id. A failure while reading rows returns the rows converted so far.
        List<NodeModel> nmList = null;

        if (StringUtils.isEmpty(gids)) {
            return nmList;
        }

        try {
            String gidsStr = null;
            if (StringUtils.isNotEmpty(gids)) {

                // The string returned here is pasted inside "in( ... )" below, so it must be SQL
                // yielding group ids. Its start condition is built with toIdList(gids), so only
                // numeric ids reach it.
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
        // Same null and partial-list rules as getNodeModelByGroupIds(String).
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
        // Returns false without querying when the node, its id or its seq id is null. The group id
        // is unboxed while the SQL is built, before the try, so a null group id reaches the caller
        // as a NullPointerException.
        if (node == null || node.getNodeId() == null || node.getSeqId() == null) {
            return false;
        }
        
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("node_id");
        
        // The subquery counts state-0 rows sharing the node's seq_id. The outer filter
        // ntc.node_count=1 drops the unmatched rows of the left join. So a row comes back only for
        // nodes in the node's group whose seq_id has exactly one state-0 node.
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
            
            // Comparing from the constant side keeps a null node state out of this branch. Null
            // and every value other than 1 take the else path.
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
        
        
        // A query failure, and the no-row case for states other than 1, both end in false after
        // clearConn has run.
        return false;

    }

}
