package com.obretia.server.service;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UpgradeService extends CommonService{

	private final Logger logger = Logger.getLogger(UpgradeService.class);
	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

	/**
	 * 循环任务初始化节点结果
	 * @param curMissionId
	 * @param nodeGroupId
	 * @param nodeIpsId
	 * @param resultValue
	 * @throws Exception
	 */
	public void initLoopMissionResults2(Long curMissionId, String nodeGroupId, String nodeIpsId, int resultValue) throws Exception {
		// A null or zero mission id returns before any database work.
		if (curMissionId == null || curMissionId == 0) {
			return;
		}
		try {
			// Auto-commit is off so the state updates and the result batch commit or roll back
			// together. Any exception rolls back and is rethrown, and clearConn runs on every
			// path, including the early returns.
			dao.setAutoCommit(false);
			ArrayList<String> msFields = new ArrayList<>();
			StringBuffer msSQL = new StringBuffer();
			msFields.add("mission_state");
			msSQL.append("select mst.mission_state from loopmission_state_table mst where mst.cur_mission_id = " + curMissionId
					+ " and (mst.mission_state <> " + 3 + " or mst.mission_state <>" + 7 + ")");
			ArrayList<Map<String, String>> missionSateMap = dao.dbSelect(msSQL.toString(), msFields);
			if (missionSateMap == null || missionSateMap.size() == 0) {
				// Returning here skips commit, but nothing has been written yet.
				return;
			}
			// 查询该分组下所有的可下发的节点 seq_id
			ArrayList<String> nodeFields = new ArrayList<>();
			StringBuffer nodeSQL = new StringBuffer();
			nodeFields.add("seq_id");
			nodeFields.add("node_type");
			nodeSQL.append("select distinct nt.seq_id,nt.node_type ");
			nodeSQL.append("from node_table nt ");
			nodeSQL.append("where 1 = 1 ");
			//必须存在seq_id
			nodeSQL.append(" and nvl(nt.seq_id,-1)<> -1 ");
			nodeSQL.append(" and nt.node_state = 0 ");
			logger.info("curMissionId="+curMissionId+"nodeIps="+nodeIpsId);
			// 组装条件
			if (StringUtils.isNotBlank(nodeIpsId)) {
				nodeSQL.append(" and nt.NODE_ID in(" + toIdList(nodeIpsId)+") ");
			} else if (StringUtils.isNotBlank(nodeGroupId)) {
				
				String startWithConnectBy = dao.startWithConnectBy("select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 ",
						" nt.group_id in (" + toIdList(nodeGroupId) + ") ", "group_id", "parent_group_id");
				// 查询可以下发的叶子节点（非网管资源节点）
				nodeSQL.append(" and nt.node_group_id in( " + startWithConnectBy + ")");
			}
			ArrayList<Map<String, String>> nodeMapList = dao.dbSelect(nodeSQL.toString(), nodeFields);
			
			//可以下发的节点entMng
			if(nodeMapList != null && nodeMapList.size() > 0 ){
				// The list is seeded with "0" so the IN clause below is never empty. For example,
				// seq ids 12 and 15 give "0,12,15".
				StringBuffer uuidStr = new StringBuffer("0");
				for (Map<String, String> map : nodeMapList) {
					if(StringUtils.isNotEmpty(map.get("seq_id"))){
						uuidStr.append(",").append(map.get("seq_id"));
					}
				}
				
				// With MISSION_SINGLE set to "1", only this server's IP segments count. Otherwise
				// the segments of every server with server_state '0' count.
				boolean missionSingle = Constants.MISSION_SINGLE.equals("1");
				StringBuffer msSql = new StringBuffer("");
				if (missionSingle) {
					Long serverId = Common.getServerTable().getId();
					msSql.append("and sis.server_id=");
					msSql.append(serverId);
					msSql.append(" ");
				}
				ArrayList<String> ipnSegmentFields = new ArrayList<>();
				StringBuffer ipnSegmentSQL = new StringBuffer("select sis.start_ipn,sis.end_ipn from server_ip_segment sis left join server_table st on st.id = sis.server_id ");
				ipnSegmentSQL.append("where st.server_state='0' and nvl(sis.segment_state,0) <>-1 ");
				ipnSegmentSQL.append(msSql);
				ipnSegmentFields.add("start_ipn");
				ipnSegmentFields.add("end_ipn");
				ArrayList<Map<String, String>> omNodeMapList = dao.dbSelect(ipnSegmentSQL.toString(), ipnSegmentFields);
				// One range exclusion is ANDed per segment, so this query returns candidates lying
				// outside every active segment. ipn is compared as a string against the bounds.
				StringBuffer omNodeSql = new StringBuffer("select distinct nt.seq_id from node_table nt where 1=1 ");
				if(omNodeMapList != null && omNodeMapList.size() > 0){
					for (Map<String, String> map : omNodeMapList) {
						// 排除落在各网段内的节点
						omNodeSql.append(" and (ipn < '" + map.get("start_ipn")+"' or ipn > '" + map.get("end_ipn") + "')" );
					}
				}
				omNodeSql.append("and nt.seq_id in (" + uuidStr + ")");
				ArrayList<String> omNodeFields = new ArrayList<>();
				omNodeFields.add("seq_id");
				// From here on, omNodeMapList holds those out-of-segment seq ids rather than
				// segments. A node found in it is treated as unmanaged (unMana).
				omNodeMapList = dao.dbSelect(omNodeSql.toString(),omNodeFields);
				
				
				String sql = " insert into mission_result_table4 (mission_id,seq_id,result,result_desc) values (?,?,?,?)";
				LinkedList<String[]> params = new LinkedList<String[]>();
				String okSeqIds = "";
				//重新获取下发成功的seqIds
				if(resultValue == 40){
					okSeqIds = getAssignSuccessSeqIdsByMiss(curMissionId);
					System.out.println("curMissId="+curMissionId+",OKSeqIds="+okSeqIds);
					logger.info("curMissId="+curMissionId+",OKSeqIds="+okSeqIds);
				}
				
				boolean hasAssignFailNode = false;
				ArrayList<String> hasRltFields = new ArrayList<>();
				hasRltFields.add("result");
				hasRltFields.add("result_detail");
				String hasRltSQL = "select mrt4.result,mrt4.result_detail from mission_result_table4 mrt4 where mrt4.mission_id="+curMissionId;
				ArrayList<Map<String, String>> hasRltList =  dao.dbSelect(hasRltSQL,hasRltFields);
				// Results are inserted only when the mission has none yet, so a rerun never
				// duplicates rows. A null query result also inserts nothing.
				if (hasRltList != null && hasRltList.size() == 0) {
					for (Map<String, String> nodeMap : nodeMapList) {
						String seqIdTmp = nodeMap.get("seq_id")+"";
						// Nodes with a node_type other than "0" always get result 1 with the
						// not-server description.
						if("0".equals(nodeMap.get("node_type"))){
							//判断是否被纳管
							boolean unMana = false;
							if(omNodeMapList != null && omNodeMapList.size() > 0){
								for (Map<String, String> map : omNodeMapList) {
									if(seqIdTmp.equals(map.get("seq_id"))){
										unMana = true;
										break;
									}
								}
							}
							// 未纳管的节点不写入结果
							if (!unMana) {
								if(resultValue == 40){
									System.out.println("所有的的seq"+seqIdTmp);
									logger.info("所有的的seq"+seqIdTmp);
									// The match relies on okSeqIds being wrapped in commas, such
									// as ",12,15,". Without the outer commas, the first and last
									// ids would never match.
									if(!okSeqIds.contains("," + seqIdTmp + ",")){
										System.out.println("下发失败的seq"+seqIdTmp);
										logger.info("下发失败的seq"+seqIdTmp);
										// 任务分配失败的才需要部分重装
										hasAssignFailNode = true;
										// Nodes that were not assigned are stored with result 3
										// instead of 40, and the mission is flagged for a partial
										// reinstall.
										params.add(new String[] { curMissionId + "", seqIdTmp, "3", null });
									}else{
										params.add(new String[] { curMissionId + "", seqIdTmp, resultValue + "", null });
									}
								}else{
									params.add(new String[] { curMissionId + "", seqIdTmp, resultValue + "", null });
								}
							}
						}else{
							params.add(new String[] { curMissionId + "", seqIdTmp, "1", "i18n_server.MissionConstants.ERROR_RESULT_NOT_SERVER_n81i" });
						}
					}
				}
				//需要部分重装的节点
				if(hasAssignFailNode){
					MissionStateTable mission = getMissionInfoByCurMissionId(curMissionId);
					String[] missIds = new String[1];
					if(mission != null && mission.getMissionId() != null){
						missIds[0] = mission.getMissionId()+"";
						Common.addAssignFailMissionIds(mission.getMissionId()+"");
					}
				}
				// Result 3 moves the cycle to state 2 and result 5 moves it to state 6. Any other
				// result leaves the state unchanged.
				if (resultValue == 3) {
					dao.dbUpdate("update loopmission_state_table mst set mst.mission_state =? where mst.cur_mission_id=?", Integer.valueOf(2), curMissionId);
				} else if (resultValue == 5) {
					dao.dbUpdate("update loopmission_state_table mst set mst.mission_state =? where mst.cur_mission_id=?", Integer.valueOf(6), curMissionId);
				}
				dao.dbUpdateByBatch(sql, params);
			}else{
				//下发的节点无任何可用节点，记录说明并更新任务状态
				dao.dbUpdate("update mission_state_table mst set mst.AUTO_DESC=? where mst.mission_id in (select lmst.mission_id from loopmission_state_table lmst where lmst.cur_mission_id=? )",format.format(new Date())+" "+"i18n_server.MissionConstants.ERROR_TASK_RUND_NO_USED_NODE_n81i；",curMissionId);
				dao.dbUpdate("update loopmission_state_table mst set mst.mission_state = ? where mst.cur_mission_id= ?",Integer.valueOf(4),curMissionId);
			}
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			throw e;
		} finally {
			dao.clearConn();
		}
	}

	/**分配任务失败的seqId
	 * @param curMissionId
	 * @param nodeGroupId
	 * @param nodeIpsId
	 * @param resultVal
	 * @param resultDetail
	 * @throws Exception
	 */
	public void initLoopMissionForAssignFail(Long curMissionId, String nodeGroupId, String nodeIpsId, int resultVal, Integer resultDetail) throws Exception {
		if (curMissionId == null || curMissionId == 0) {
			return;
		}
		// A null resultDetail is stored as an empty string.
		String rltDetailStr = (resultDetail == null)?"":resultDetail+"";
		try {
			dao.setAutoCommit(false);
			ArrayList<String> msFields = new ArrayList<>();
			StringBuffer msSQL = new StringBuffer();
			msFields.add("mission_state");
			msSQL.append("select mst.mission_state from loopmission_state_table mst where mst.cur_mission_id = " + curMissionId
					+ " and (mst.mission_state <> " + 3 + " or mst.mission_state <>" + 7 + ")");
			ArrayList<Map<String, String>> missionSateMap = dao.dbSelect(msSQL.toString(), msFields);
			if (missionSateMap == null || missionSateMap.size() == 0) {
				return;
			}
			//  可以下发的节点entMng
			ArrayList<String> nodeFields = new ArrayList<>();
			StringBuffer nodeSQL = new StringBuffer();
			nodeFields.add("seq_id");
			nodeFields.add("node_type");
			nodeSQL.append("select distinct nt.seq_id,nt.node_type ");
			nodeSQL.append("from node_table nt ");
			nodeSQL.append("where 1 = 1 ");
			//必须存在seq_id
			nodeSQL.append(" and nvl(nt.seq_id,-1)<> -1 ");
			nodeSQL.append(" and nt.node_state = 0 ");
			// 组装条件
			if (StringUtils.isNotBlank(nodeIpsId)) {
				nodeSQL.append(" and nt.NODE_ID in(" + toIdList(nodeIpsId)+") ");
			} else if (StringUtils.isNotBlank(nodeGroupId)) {

				String startWithConnectBy = dao.startWithConnectBy("select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 ",
						" nt.group_id in (" + toIdList(nodeGroupId) + ") ", "group_id", "parent_group_id");
				// 查询可以下发的叶子节点（非网管资源节点）
				nodeSQL.append(" and nt.node_group_id in( " + startWithConnectBy +")");
			}
			// When no node qualifies, nothing is written and the empty transaction is committed.
			ArrayList<Map<String, String>> nodeMapList = dao.dbSelect(nodeSQL.toString(), nodeFields);

			//可以下发的节点entMng
			if(nodeMapList != null && nodeMapList.size() > 0 ){
				StringBuffer uuidStr = new StringBuffer("0");
				for (Map<String, String> map : nodeMapList) {
					if(StringUtils.isNotEmpty(map.get("seq_id"))){
						uuidStr.append(",").append(map.get("seq_id"));
					}
				}

				ArrayList<String> ipnSegmentFields = new ArrayList<>();
				StringBuffer ipnSegmentSQL = new StringBuffer("select sis.start_ipn,sis.end_ipn from server_ip_segment sis left join server_table st on st.id = sis.server_id ");
				ipnSegmentSQL.append("where st.server_state='0' and nvl(sis.segment_state,0) <>-1");
				ipnSegmentFields.add("start_ipn");
				ipnSegmentFields.add("end_ipn");
				ArrayList<Map<String, String>> omNodeMapList = dao.dbSelect(ipnSegmentSQL.toString(), ipnSegmentFields);
				StringBuffer omNodeSql = new StringBuffer("select distinct nt.seq_id from node_table nt where 1=1 ");
				if(omNodeMapList != null && omNodeMapList.size() > 0){
					for (Map<String, String> map : omNodeMapList) {
						// 排除落在各网段内的节点
						omNodeSql.append(" and (ipn < '" + map.get("start_ipn")+"' or ipn > '" + map.get("end_ipn") + "')" );
					}
				}
				omNodeSql.append("and nt.seq_id in (" + uuidStr + ")");
				ArrayList<String> omNodeFields = new ArrayList<>();
				omNodeFields.add("seq_id");
				omNodeMapList = dao.dbSelect(omNodeSql.toString(),omNodeFields);

				String sql = " insert into mission_result_table4 (mission_id,seq_id,result,result_detail,result_desc) values (?,?,?,?,?)";
				LinkedList<String[]> params = new LinkedList<String[]>();
				ArrayList<String> hasRltFields = new ArrayList<>();
				hasRltFields.add("result");
				hasRltFields.add("result_detail");
				String hasRltSQL = "select mrt4.result,mrt4.result_detail from mission_result_table4 mrt4 where mrt4.mission_id="+curMissionId;
				ArrayList<Map<String, String>> hasRltList =  dao.dbSelect(hasRltSQL,hasRltFields);
				if (hasRltList != null && hasRltList.size() == 0) {
					for (Map<String, String> nodeMap : nodeMapList) {
						String seqIdTmp = nodeMap.get("seq_id")+"";
						if("0".equals(nodeMap.get("node_type"))){
							//判断是否被纳管
							boolean unMana = false;
							if(omNodeMapList != null && omNodeMapList.size() > 0){
								for (Map<String, String> map : omNodeMapList) {
									if(seqIdTmp.equals(map.get("seq_id"))){
										unMana = true;
										break;
									}
								}
							}
							if (unMana) {
								params.add(new String[] { curMissionId + "", seqIdTmp, resultVal + "",rltDetailStr,"i18n_server.MissionConstants.ERROR_RESULT_UN_MANAGEMENT_NODE_n81i" });
								continue;
							}
							params.add(new String[] { curMissionId + "", seqIdTmp, resultVal + "", rltDetailStr, null });
							continue;
						}
						params.add(new String[]{ curMissionId + "", seqIdTmp,resultVal + "",rltDetailStr, "i18n_server.MissionConstants.ERROR_RESULT_NOT_SERVER_n81i" });
					}
				}

				if (resultVal == 3) {
					dao.dbUpdate("update loopmission_state_table mst set mst.mission_state =? where mst.cur_mission_id=?", Integer.valueOf(2), curMissionId);
				} else if (resultVal == 5) {
					dao.dbUpdate("update loopmission_state_table mst set mst.mission_state =? where mst.cur_mission_id=?", Integer.valueOf(6), curMissionId);
				}
				dao.dbUpdateByBatch(sql, params);
			}
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			throw e;
		} finally {
			dao.clearConn();
		}
	}

	/**
	 * 将逗号分隔的ID串解析为数字ID列表
	 * @param ids
	 * @return
	 */
	private String toIdList(String ids) {
		StringBuilder idList = new StringBuilder();
		for (String id : ids.split(",")) {
			String trimmed = id.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			if (idList.length() > 0) {
				idList.append(",");
			}
			idList.append(Long.parseLong(trimmed));
		}
		return idList.toString();
	}

	/**
	 * 查询上个周期任务下发失败的节点信息
	 * @param curMissionId
	 * @return
	 */
	private String getAssignFailSeqIdsByMiss(Long curMissionId) {
		// The result is wrapped in commas, such as ",12,15,", so callers can match ",id,". It is
		// just "," when the id is null or nothing matches.
		StringBuffer assignFailSeqIds = new StringBuffer(",");
		try {
			if (curMissionId != null) {
				ArrayList<String> nodeFields = new ArrayList<>();
				StringBuffer nodeSQL = new StringBuffer();
				nodeFields.add("seq_id");
				nodeSQL.append(" select mrt4.seq_id from mission_result_table4 mrt4 ");
				nodeSQL.append(" where mrt4.mission_id =( ");
				nodeSQL.append("       select max(lst.cur_mission_id)  ");
				nodeSQL.append("       from loopmission_state_table lst  ");
				nodeSQL.append("       where lst.mission_id = ( ");
				nodeSQL.append("             select lstTmp.mission_id ");
				nodeSQL.append("             from loopmission_state_table lstTmp  ");
				nodeSQL.append("             where lstTmp.cur_mission_id="+curMissionId+")");
				nodeSQL.append("             and (lst.mission_state =3 ) and lst.cur_mission_id<"+curMissionId);
				nodeSQL.append(" ) and mrt4.result=1 and mrt4.result_detail=41");
				ArrayList<Map<String, String>> nodeMapList = dao.dbSelect(nodeSQL.toString(), nodeFields);
				if (nodeMapList != null && nodeMapList.size() > 0) {
					for (Map<String, String> map : nodeMapList) {
						if (StringUtils.isNotEmpty(map.get("seq_id"))) {
							assignFailSeqIds.append(map.get("seq_id")+"").append(",");
						}
					}
				}
			}
		}catch (Exception e){
			// Errors are only logged, and the ids gathered so far are still returned.
			logger.error("The node that failed to query the current task during the previous cycle is curMissionId="+curMissionId+" abnormal",e);
		}
		return assignFailSeqIds.toString();
	}

}
