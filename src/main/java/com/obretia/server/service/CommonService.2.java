package com.obretia.server.service;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

// Reads node and detection information from the database.
public class CommonService {

	private final Logger logger = Logger.getLogger(CommonService.class);

	/**
	 * One formatter instance serves every call on this service, and SimpleDateFormat keeps state
	 * while parsing. The date-parsing methods must not run concurrently on the same instance.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

	/**
	 * Must be assigned before any method runs. Each method releases the connection through
	 * clearConn once its query is done.
	 */
	protected CommonDao dao = null;

	/**
	 * Returns null for a null id, when no row matches, or when the query fails. Only the first row
	 * is used.
	 */
	public NodeModel getNodeInfoById(final Long nodeId) {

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

			final String sql = new StringBuilder(
					"select t.node_id,t.node_ip, t.seq_id, t.node_type, t.node_name, t.node_state, t.system_id, t.node_group_id from node_table t where t.node_id = '")
					.append(nodeId).append("' ").toString();

			final ArrayList<Map<String, String>> mapList = dao.dbSelect(sql,
					fields);

			if (mapList != null && mapList.size() > 0) {

				node = new NodeModel();

				final Map<String, String> map = mapList.get(0);

				// The id is copied from the argument, not read back from the row.
				node.setNodeId(nodeId);
				node.setNodeIp(map.get("node_ip"));
				// Empty or missing columns become null. Non-numeric text throws after the node
				// already exists, so the partly filled node is returned.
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
			// Runs on every path that reached the try. The early return for a null id skips it.
			dao.clearConn();
		}

		return node;
	}

	/**
	 * Returns null for a null group id or if the query text cannot be built. After that it returns
	 * an empty list for no rows, and on a failure mid-loop the nodes converted so far.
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

			// The result is spliced into an IN list, so it has to return the single group_id
			// column. Only groups with leaf_group = 1 are kept.
			final String startWithConnectBy = dao.startWithConnectBy(
					"select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 ",
					new StringBuilder(" nt.group_id in ('").append(groupId)
							.append("') ").toString(), "group_id",
					"parent_group_id");

			// The getIpnSelect text is appended after the where clause, so it must be empty or a
			// condition fragment that continues it.
			final String sql = new StringBuilder(
					"select t.node_id,t.node_ip, t.seq_id, t.node_type, t.node_name, t.node_state, t.system_id, t.node_group_id  from node_table t where t.node_group_id in (")
					.append(startWithConnectBy)
					.append(") and t.node_state='0' ").append(" ")
					.append(getIpnSelect()).toString();

			nmList = new ArrayList<NodeModel>();

			final ArrayList<Map<String, String>> mapList = dao.dbSelect(sql,
					fields);

			Map<String, String> map = null;
			final Iterator<Map<String, String>> ite = mapList.iterator();
			while (ite.hasNext()) {
				map = ite.next();

				final NodeModel node = new NodeModel();

				// Unlike getNodeInfoById, the id comes from the row here. An empty column gives
				// null, and a non-numeric one ends the loop.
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

			return nmList;

		} catch (final Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}

		return nmList;

	}

	/**
	 * Returns ip, seq id and type of every active node (node_state '0') in a valid group. On a
	 * failure it returns whatever was converted so far.
	 */
	public List<NodeModel> getAllEffectiveNodeInfo() {

		List<NodeModel> nmList = null;

		try {

			final ArrayList<String> fields = new ArrayList<String>();
			fields.add("node_ip");
			fields.add("seq_id");
			fields.add("node_type");

			// The condition on ngt.is_valid drops nodes with no matching group, so only nodes in a
			// valid group remain despite the left join. The distinct applies to the ip, seq id and
			// type triple.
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
	 * Returns distinct IPs of active nodes with node_type '0' in a valid group.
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

			final String querySeqidSql=
					new StringBuilder(
							"select distinct t.seq_id from node_table t left join nodegroup_table ngt on ngt.group_id = t.node_group_id where t.node_state='0' and ngt.is_valid ='1' and t.node_type='0'  ")
							.append(getIpnSelect()).toString();
			final String sql=new StringBuilder(
					"select din.ID,din.DETECTION_SET_INFO_ID,din.CHECK_WAY,din.DETECTION_STATE_INFO,din.PERFORMACE_DATA,din.CURRENT_TIMES,din.START_TIME,din.WAIT_TIME,din.DELAY_TIME,din.NEXT_CHECK_TIME,din.OFF_LINE,din.POLICE_LEVEL," +
					"din.DATA_CHECK_TIME,din.DATA_ARRIVE_TIME,din.DETECTIONED_STATE,din.NODE_IP,din.STATUS_CHANGE_TIME,din.DATA_CHECK_TIME_DIGITAL,din.DATA_ARRIVE_TIME_DIGITAL," +
					"din.SEQ_ID,din.DETECTION_INFO_ID,din.VALID,din.POLICE_EMERGENT ").
					append("from detection_info_new din left join (").append(querySeqidSql).append(") s on din.seq_id = s.seq_id").toString();
			final ArrayList<Map<String, String>> mapList = dao
					.dbSelectByFetchSize(sql, fields);

			// The map is created after the query, so a query failure returns null. A parse failure
			// in any row ends the loop, and the rows already stored are returned.
			result = new HashMap<String, Map<String, Object[]>>();
			if (mapList != null && mapList.size() > 0) {
				String detecSetInfoId = null;
				String seqId = null;
				for (final Map<String, String> temp : mapList) {

					detecSetInfoId = temp.get("DETECTION_SET_INFO_ID");
					seqId = temp.get("SEQ_ID");
					// Slot layout the consumers read: 0 seq id, 1 set id, 4 start time, 5 delay, 6
					// check time, 7 current times, 8 next check time, 9 arrive time, 10
					// detectioned state, 12 police level, 14 state info, 15 performance data, 18
					// police emergent, 22 status change time, 28 detection info id. Every other
					// slot of the 33 stays null.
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
					// A missing police level, police emergent or current times becomes -1, while
					// the other numeric columns stay null. Only null is checked, so an empty
					// string throws NumberFormatException.
					obj[12] = (temp.get("POLICE_LEVEL") == null ? -1
							: Integer.parseInt(temp.get("POLICE_LEVEL")));
					obj[18] = (temp.get("POLICE_EMERGENT") == null ? -1
							: Integer.parseInt(temp.get("POLICE_EMERGENT")));
					obj[28] = temp.get("DETECTION_INFO_ID");
					// Text times are parsed with the shared formatter and stored as epoch
					// milliseconds. The *_DIGITAL columns are taken as numbers already.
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

					// Rows are grouped by set id, then by seq id. A second row with the same pair
					// replaces the first.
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
	 * Returns one array per SEQ_ID for the set. Returns null when setId is blank or not an
	 * integer, when no rows match, or when the query fails before the first row.
	 */
	public Map<String, Object[]> getDetectionInfoNewBySet(final String setId) {
		if (StringUtils.isBlank(setId)) {
			return null;
		}
		Map<String, Object[]> result = null;
		try {

			// setId is placed into the SQL text, so only plain integers are accepted
			if (!setId.trim().matches("-?\\d+")) {
				// A non-integer id yields null here, whereas getDetectionInfoNewBySetTest yields
				// an empty list for the same input.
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
			final String sql=new StringBuilder(
					"select din.ID,din.DETECTION_SET_INFO_ID,din.CHECK_WAY,din.DETECTION_STATE_INFO,din.PERFORMACE_DATA,din.CURRENT_TIMES,din.START_TIME,din.WAIT_TIME,din.DELAY_TIME,din.NEXT_CHECK_TIME,din.OFF_LINE,din.POLICE_LEVEL," +
					"din.DATA_CHECK_TIME,din.DATA_ARRIVE_TIME,din.DETECTIONED_STATE,din.NODE_IP,din.STATUS_CHANGE_TIME,din.DATA_CHECK_TIME_DIGITAL,din.DATA_ARRIVE_TIME_DIGITAL," +
					"din.SEQ_ID,din.DETECTION_INFO_ID,din.VALID,din.POLICE_EMERGENT ").
					append("from detection_info_new din left join (").append(querySeqidSql).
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
					// Stores the argument as given, so " 42" keeps its spaces. In
					// getAllDetectionInfoNew this slot comes from the row instead.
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

					// A repeated seq id replaces the earlier array.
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
	 * Reads detection_info, not detection_info_new, and returns rows without DETECTION_INFO_ID or
	 * VALID. A blank id gives null, a non-integer id an empty list.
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
			// rownum<=30000 caps the result at 30000 rows. With no order by, which rows survive
			// the cap is not fixed.
			final String sql=new StringBuilder(
					"select din.ID,din.DETECTION_SET_INFO_ID,din.CHECK_WAY,din.DETECTION_STATE_INFO,din.PERFORMACE_DATA,din.CURRENT_TIMES,din.START_TIME,din.WAIT_TIME,din.DELAY_TIME,din.NEXT_CHECK_TIME,din.OFF_LINE,din.POLICE_LEVEL," +
					"din.DATA_CHECK_TIME,din.DATA_ARRIVE_TIME,din.DETECTIONED_STATE,din.NODE_IP,din.STATUS_CHANGE_TIME,din.DATA_CHECK_TIME_DIGITAL,din.DATA_ARRIVE_TIME_DIGITAL,din.SEQ_ID,din.POLICE_EMERGENT ").
					append("from detection_info din left join (").append(querySeqidSql).append(") s on din.seq_id = s.seq_id ").
					append(" where DETECTION_SET_INFO_ID=").append(setId).append(" and rownum<=30000").toString();

			// If the query throws, the empty list created above is returned.
			rltList = dao.dbSelectList(sql, fields);

		} catch (final Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return rltList;
	}

}
