package com.obretia.server.service;
import com.obretia.server.bean.LoopMissionRoundInfo;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.Task1;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.MD5Util;
import com.socket.utils.FileComment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Raw types are needed for the untyped Iterator and Map casts in the file-list readers.
 */
@SuppressWarnings(value={"rawtypes","unchecked"})
public class UpgradeService extends CommonService{

	private final Logger logger = Logger.getLogger(UpgradeService.class);
	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
	
	
	
	/**
	 * Obtain the seq_ids of the nodes that succeeded in the earlier rounds of the loop task
	 * that the given round belongs to, as a comma-separated list that starts and ends with a comma
	 * @param curMissionId
	 * @return
	 */
	private String getAssignSuccessSeqIdsByMiss(Long curMissionId){
		// The result starts with a comma and each id adds a trailing comma, e.g. ",12,34,", so an
		// id can be matched as ",id,". With no rows or a null id the result is just ",".
		StringBuffer assignFailSeqIds=new StringBuffer(",");
		
		try {
			if(curMissionId!=null){
				ArrayList<String> nodeFields = new ArrayList<String>();
				StringBuffer nodeSQL = new StringBuffer();
				nodeFields.add("seq_id");
				nodeSQL.append(" select distinct mrt4.seq_id from mission_result_table4 mrt4 ");
				nodeSQL.append(" where mrt4.mission_id in( ");
				nodeSQL.append("       select lst.cur_mission_id  ");
				nodeSQL.append("       from loopmission_state_table lst  ");
				nodeSQL.append("       where lst.mission_id = ( ");
				nodeSQL.append("             select lstTmp.mission_id ");
				nodeSQL.append("             from loopmission_state_table lstTmp  "); 
				nodeSQL.append("             where lstTmp.cur_mission_id="+curMissionId+")");
				// Only rounds of the same loop task with a smaller cur_mission_id are searched.
				nodeSQL.append("             and lst.cur_mission_id<"+curMissionId);
				nodeSQL.append(" ) and  mrt4.result in (0,40,50,60,70,80)  "); 
				
				ArrayList<Map<String, String>> nodeMapList = dao.dbSelect(nodeSQL.toString(), nodeFields);
				if(nodeMapList!=null&&nodeMapList.size()>0){
					for (Map<String, String> map : nodeMapList) {
						if(StringUtils.isNotEmpty(map.get("seq_id"))){
							assignFailSeqIds.append(map.get("seq_id")+",");
						}
					}
				}
			}
		} catch (Exception e) {
			// On failure the ids gathered so far are returned, never null.
			logger.error("The node that succeeds in the last cycle of the execution node for the current task is querying,curMissionId="+curMissionId+" abnormal",e);
		}
		
		return assignFailSeqIds.toString();
	}
	
	/**
	 * Finds the running loop tasks whose latest round failed to be assigned on all nodes,
	 * initializes their current round and marks their expired rounds as state 4
	 * @return the ids of the tasks found
	 */
	public List<String> checkLoopMissAssignFail(){
		List<String> assignFailMissIds = new ArrayList<String>();
		try {
			ArrayList<String> missFields = new ArrayList<String>();
			StringBuffer missSQL = new StringBuffer();
			missFields.add("mission_id");
			missFields.add("cur_mission_id");
			missFields.add("nodeNum");
			missFields.add("assignFailNum");
			missFields.add("node_groups_id");
			missFields.add("node_ips_id");
			// The time is read once so every query and every round comparison in this pass uses
			// the same instant.
			final Date sysdateD  = new Date();
			final String sysdate = format.format(sysdateD);
			missSQL.append(" select tmp.mission_id,tmp.maxCurMissId cur_mission_id,tmp.nodeNum,tmp.assignFailNum,mpt4.node_groups_id,mpt4.node_ips_id ");
			missSQL.append(" from (  ");
			missSQL.append("       select tmp1.mission_id,tmp1.maxCurMissId,count(*) nodeNum, ");
			missSQL.append("              sum(case when mrt4.result=1 and mrt4.result_detail=41 then 1 else 0 end) assignFailNum        ");
			missSQL.append("       from  ");
			missSQL.append("       (  ");
			// maxCurMissId is the highest round id in state 2 or 3, taken as the latest round of
			// the task.
			missSQL.append("           select mst.mission_id,max(lst.cur_mission_id) maxCurMissId ");
			missSQL.append("           from mission_state_table mst  ");
			missSQL.append("           left join loopmission_state_table lst on lst.mission_id=mst.mission_id  ");
			missSQL.append("           left join mission_result_table4 mrt4 on mrt4.mission_id=lst.cur_mission_id  ");
			missSQL.append("           where mst.mission_type=4 and mst.is_loop=1 and mst.end_time>to_date('"+sysdate+"','yyyy-MM-dd HH24:mi:ss') ");
			missSQL.append("                 and mst.mission_state=2 ");
			missSQL.append("                 and lst.mission_state in (3,2)  ");
			missSQL.append("           group by mst.mission_id ");
			missSQL.append("        )tmp1 ");
			missSQL.append("        left join mission_result_table4 mrt4 on mrt4.mission_id=tmp1.maxCurMissId ");
			missSQL.append("        group by tmp1.mission_id,tmp1.maxCurMissId ");
			missSQL.append(" )tmp");
			missSQL.append(" left join mission_parameter_table4 mpt4 on mpt4.mission_id = tmp.mission_id ");
			missSQL.append(" left join loopmission_state_table lst2 on lst2.cur_mission_id=tmp.maxCurMissId ");
			// The left join gives a round with no result rows one null row, so nodeNum is 1 and
			// assignFailNum 0 and the task is skipped; only a round whose every result row has
			// result 1 and result_detail 41 is kept.
			missSQL.append(" where tmp.nodeNum=assignFailNum  and tmp.mission_id is not null and tmp.maxCurMissId is not null ");
			
			ArrayList<Map<String, String>> missMapList = dao.dbSelect(missSQL.toString(), missFields);
			if(missMapList!=null&&missMapList.size()>0){
				// Lists later rounds of the task with no result rows yet: toAssign is set for the
				// round open now, and assignFail for a round that has already ended. On Oracle,
				// ascending order puts nulls last, so open rounds come first and expired-only rows
				// follow.
				String initRltCurMissIdSql=" select  case when lst.end_time>to_date('"+sysdate+"','yyyy-MM-dd HH24:mi:ss')  and lst.start_time<=to_date('"+sysdate+"','yyyy-MM-dd HH24:mi:ss')  then lst.cur_mission_id  end toAssign ,"
								+" case when lst.end_time<=to_date('"+sysdate+"','yyyy-MM-dd HH24:mi:ss')  then lst.cur_mission_id end assignFail  " 
								+" from loopmission_state_table lst "
								+" left join mission_state_table mst on mst.mission_id=lst.mission_id "
								+" left join  mission_result_table4 mrt4 on lst.cur_mission_id=mrt4.mission_id "
								+" where lst.mission_id=? and lst.cur_mission_id>? and mrt4.result is null and mst.mission_state in (2,6)"
								+"       and (lst.end_time<=to_date('"+sysdate+"','yyyy-MM-dd HH24:mi:ss')  or (lst.start_time<=to_date('"+sysdate+"','yyyy-MM-dd HH24:mi:ss')  and lst.end_time>to_date('"+sysdate+"','yyyy-MM-dd HH24:mi:ss') ))"
								+ " order by toAssign asc";
				ArrayList<String> curMissFields =new ArrayList<String>();
				curMissFields.add("toAssign");
				curMissFields.add("assignFail");
				for (Map<String, String> map : missMapList) {
					if(StringUtils.isNotEmpty(map.get("mission_id"))){
						assignFailMissIds.add(map.get("mission_id"));
						Long missId=Long.parseLong(map.get("mission_id"));
						Long curMissId=Long.parseLong(map.get("cur_mission_id"));
						MissionStateTable mission=getMessionById(missId);
						
						String nodeGroupIds=map.get("node_groups_id");
						String nodeIds = map.get("node_ips_id");
						
						ArrayList<Map<String, String>> missCurMissMapList = dao.dbSelect(initRltCurMissIdSql,curMissFields,missId,curMissId);
						// Only the first open round of each task is initialized; any further
						// toAssign rows are passed over.
						boolean assignOneFlag=true;
						if(missCurMissMapList!=null&&missCurMissMapList.size()>0){
							for (Map<String, String> mapTmp : missCurMissMapList) {
								LoopMissionRoundInfo roundInfo=null;
								if(StringUtils.isNotBlank(mapTmp.get("toAssign"))&&assignOneFlag){
									Long toAssignCurMissId = Long.parseLong(mapTmp.get("toAssign"));
									
									checkAndInitMissionCycle(mission);
									List<LoopMissionRoundInfo>  roundInfoList=Common.getLoopMissionRoundInfoList().get(missId);
									if( roundInfoList!=null&&roundInfoList.size()>0){
										Iterator<LoopMissionRoundInfo> roundIte = roundInfoList.iterator();
										while(roundIte.hasNext()){
											roundInfo=roundIte.next();
											// Stops at the first cached round ending after now. If
											// none does, roundInfo is left on the last round in
											// the list.
											if(roundInfo.getEndTime().compareTo(sysdateD)==1){
												break;
											}
										}
										logger.info("当前轮次的id"+roundInfo.getCurMissionId()+",主id"+missId);
									}
									if(roundInfo!=null){
										// Only a cached round in state 0 or 1 is initialized, and
										// the cache is then moved to 2 so the same round is not
										// initialized twice.
										if(roundInfo.getMissionState()!=null&&(roundInfo.getMissionState()==0l||roundInfo.getMissionState()==1l)){
											//Initialize the results of this round, then mark the round as state 2
											initLoopMissionForAssignFail(toAssignCurMissId, nodeGroupIds, nodeIds, 3, null);
											roundInfo.setMissionState(2l);
										}
									}
									
									assignOneFlag=false;
								}else if(StringUtils.isNotBlank(mapTmp.get("assignFail"))){
									Long assignFailCurMissId = Long.parseLong(mapTmp.get("assignFail"));
									checkAndInitMissionCycle(mission);
									List<LoopMissionRoundInfo>  roundInfoList=Common.getLoopMissionRoundInfoList().get(missId);
									if( roundInfoList!=null&&roundInfoList.size()>0){
										Iterator<LoopMissionRoundInfo> roundIte = roundInfoList.iterator();
										while(roundIte.hasNext()){
											roundInfo=roundIte.next();
											if(roundInfo.getEndTime().compareTo(sysdateD)==1){
												break;
											}
										}
									}
									// With no cached round list, the expired round is left
									// unchanged in both table and cache.
									if(roundInfo!=null){
										updateLoopMissionState(assignFailCurMissId, 4);
										roundInfo.setMissionState(4l);
									}
								}
							}
						}
					}
				}
				// Returns every task found, even one for which no round was initialized or
				// expired.
				return assignFailMissIds;
			}
		} catch (Exception e) {
			// On an exception the ids gathered so far are returned.
			logger.error("In the statistical periodic task, the execution nodes are all blocked",e);
		}
		return assignFailMissIds;
	}
	
	
	
	/**
	 * Initializes the results (mission_result_table4) of one round of a loop task for all available nodes
	 * of the given node ids or groups, unless the round is already in state 2 or 6, and sets the round's
	 * state in loopmission_state_table to 1
	 * 
	 * @param curMissionId
	 * @param groupsId
	 * @param nodeIpsId
	 * @param resultValue
	 * @throws Exception
	 */
	public void initLoopMissionResults(Long curMissionId,String groupsId,String nodeIpsId,int resultValue) throws Exception{
		if(curMissionId==null||curMissionId==0l){
			return;
		}
		ArrayList<String> fields = new ArrayList<String>();
		StringBuffer searchSQL = new StringBuffer();
		// Rows in state 3 are left out and only the first remaining row is checked.
		searchSQL.append("select mst.mission_state from loopmission_state_table mst where mst.cur_mission_id = "+curMissionId+" and mst.mission_state<>3");
		fields.add("mission_state");
		ArrayList<Map<String, String>> rs = null;
		//When the round's state is 2 or 6 then return directly
		try {
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if((rs!=null)&&(rs.size()>0)&&(rs.get(0)!=null)&&(StringUtils.isNotEmpty(rs.get(0).get("mission_state")))
				&&("2".equals(rs.get(0).get("mission_state").trim())||"6".equals(rs.get(0).get("mission_state").trim()))){
				return;
			}
		} catch (Exception e) {
			// A failed state lookup is only logged, and initialization goes on.
			logger.error("", e);
		}
		searchSQL.delete(0, searchSQL.length());
		searchSQL.append("select distinct nt.seq_id ");
		searchSQL.append("from node_table nt ");
		searchSQL.append("where 1=1 ");
		//All nodes with no seq_id are not available
		searchSQL.append(" and nvl(nt.seq_id,-1)<> -1 ");
		//Nodes that are not available cannot be published
		searchSQL.append(" and nt.node_state = 0 ");
												
		// Explicit node ids win over groups; with neither, every available node is used.
		if (StringUtils.isNotBlank(nodeIpsId)) {
			// toIdList runs outside the try, so a non-numeric id throws out of this method before
			// any write.
			searchSQL.append(" and nt.NODE_ID in(").append(toIdList(nodeIpsId)).append(") ");
		} else if (StringUtils.isNotBlank(groupsId)) {
			String startWithConnectBy = dao
					.startWithConnectBy("select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 ",
							new StringBuffer(" nt.group_id in (").append(toIdList(groupsId)).append(") ").toString(),
							"group_id", "parent_group_id");
			searchSQL.append(" and nt.node_group_id in( ").append(startWithConnectBy).append(")");
		}
		fields.clear();
		fields.add("seq_id");
		try {
			rs = dao.dbSelect(searchSQL.toString(), fields);
			// Auto-commit is off so the state update and the inserts are committed or rolled back
			// together.
			dao.setAutoCommit(false);
			// With no matching nodes nothing is written, the round keeps its state, and the empty
			// transaction is still committed.
			if ((rs != null)&&(rs.size() > 0)) {
				String sql = " insert into mission_result_table4 (mission_id,seq_id,result) values (?,?,?)";
				LinkedList<String[]> params = new LinkedList<String[]>();
				for (Map<String, String> maps : rs) {
					params.add(new String[]{""+curMissionId,""+maps.get("seq_id"),resultValue+""});
				}
				//Set the round's state to 1
				dao.dbUpdate("update loopmission_state_table mst set mst.mission_state = 1 where mst.cur_mission_id="+curMissionId);
				dao.dbUpdateByBatch(sql, params);
			}
			dao.commit();
		} catch (Exception e) {
			try {
				dao.rollback();
			} catch (Exception e1) {
				logger.error("",e1);
			}
			logger.error("",e);
		}
		finally{dao.clearConn();}
	}
	
	/**
	 * Parses a comma-separated list of numeric ids and joins them again with commas
	 * 
	 * @param ids
	 * @return
	 */
	private String toIdList(String ids) {
		StringBuilder idList = new StringBuilder();
		// Callers pass only non-blank text; a null argument would make split return null and fail
		// here.
		for (String id : StringUtils.split(ids, ',')) {
			String trimmed = id.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			if (idList.length() > 0) {
				idList.append(',');
			}
			// parseLong throws on any non-numeric id, so only numbers reach the SQL. Example: " 5,
			// ,7" becomes "5,7".
			idList.append(Long.parseLong(trimmed));
		}
		return idList.toString();
	}
	
	/**
	 * According to the mission id query the relevant parameters of a type 1 task
	 * 
	 * @param missionId
	 * @return
	 */
	public Task1 getTask1ById(Long missionId) {
		// Null or 0 gives null. An unknown id gives an empty Task1, with empty columns stored as
		// null.
		if (missionId == null || missionId == 0l)
			return null;
		Task1 task1 = new Task1();
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mpt1.node_groups_id,mpt1.command_para,mpt1.NODE_IPS_ID ");
		searchSQL.append("from mission_parameter_table1 mpt1 ");
		searchSQL.append("where mpt1.mission_Id='").append(missionId).append("' ");
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("node_groups_id");
		fields.add("NODE_IPS_ID");
		fields.add("command_para");
		ArrayList<Map<String, String>> rs = null;
		try {
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if (rs != null && rs.size() > 0) {
				Map<String, String> maps = rs.get(0);
				task1.setTaskParam(StringUtils.isEmpty(maps.get("command_para")) ? null : maps.get("command_para"));
				task1.setNodeGroupsId(StringUtils.isEmpty(maps.get("node_groups_id")) ? null : maps.get("node_groups_id"));
				task1.setNodeIpsId(StringUtils.isEmpty(maps.get("NODE_IPS_ID")) ? null : maps.get("NODE_IPS_ID"));
			}
		} catch (Exception e) {
			logger.error("",e);
		} finally {
			dao.clearConn();
		}
		return task1;
	}

	
	/**
	 * Query the ip address of the server that initiated the task
	 * 
	 * 
	 * @return
	 */
	public String getHostIpByMissionId(Long mId) {
		String hostIp = null;
		StringBuffer searchSQL = new StringBuffer();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("system_ip");
		ArrayList<Map<String, String>> rs = null;
		try {
			// A null mId throws here, which is caught and logged, and null is returned. Only the
			// first row is used.
			rs = dao.dbSelect("select st.system_ip from system_table st,mission_state_table mst where mst.system_id = st.system_id and  mst.mission_id='"+mId.longValue()+"'", fields);
			if (rs != null && !rs.isEmpty()) {
				Map<String, String> map = rs.get(0);
				// A value of only spaces trims to "", which is logged as empty but returned as ""
				// rather than null.
				hostIp = StringUtils.isEmpty(map.get("system_ip")) ? null : StringUtils.trim(map.get("system_ip"));
			}
		} catch (Exception e) {
			logger.error("MissionId is："+mId+" ServerIp acquisition failure",e);
		}
		if (StringUtils.isEmpty(hostIp)) {
			logger.error("missionId is："+mId+" ServerIp is empty");
		}
		return hostIp;
	}

	// Obtain the system_ip from the system table based on the system id
	public String getHostIpBySystemId(Long systemId) {
		String hostIp = null;
		StringBuffer searchSQL = new StringBuffer();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("system_ip");
		ArrayList<Map<String, String>> rs = null;
		try {
			// A null systemId fails inside the try, so null is returned after logging.
			rs = dao.dbSelect("select st.system_ip from system_table st where st.system_id='"+systemId.longValue()+"'", fields);
			if (rs != null && !rs.isEmpty()) {
				Map<String, String> map = rs.get(0);
				hostIp = StringUtils.isEmpty(map.get("system_ip")) ? null : StringUtils.trim(map.get("system_ip"));
			}
		} catch (Exception e) {
			logger.error("SystemId 为："+systemId+" ServerIp acquisition failure",e);
		}
		if (StringUtils.isEmpty(hostIp)) {
			logger.error("SystemId 为："+systemId+" ServerIp is empty");
		}
		return hostIp;
	}

	/**
	 * Obtain the information of the file to be delivered based on the missionID
	 * 
	 * @param missionId
	 * @return
	 */
	
	public List<FileComment> getMissionFileInformations(Long missionId) {
		List<FileComment> pushFileList = new LinkedList<FileComment>();
		StringBuffer searchSQL = new StringBuffer();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("file_name");
		fields.add("md5_value");
		ArrayList<Map<String, String>> rs = null;
		try {
			// Files come back ordered by id. Sizes are given as 0 because only the name and MD5
			// are stored.
			rs = dao.dbSelect("select mfi.file_name,mfi.md5_value from mission_file_information mfi where mfi.mission_id='"+missionId.longValue()+"' order by mfi.id asc", fields);
			if (rs != null && rs.size() > 0) {
				Iterator iterator = rs.iterator();
				while (iterator.hasNext()) {
					Map<String, String> map = (Map) iterator.next();
					pushFileList.add(new FileComment(map.get("file_name"),0L, 0L,map.get("md5_value")));
				}
				return pushFileList;
			}
		} catch (Exception e) {
			// On failure the list built so far is returned, possibly empty.
			e.printStackTrace();
		}
		return pushFileList;
	}
	
	/**
	 * Obtain the information of the file to be delivered based on the missionID
	 * 
	 * @param missionId
	 * @return
	 */
	public List<FileComment> getMissionFileInformations2(Long missionId) {
		List<FileComment> pushFileList = new LinkedList<FileComment>();
		StringBuffer searchSQL = new StringBuffer();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("file_name");
		fields.add("md5_value");
		ArrayList<Map<String, String>> rs = null;
		try {
			rs = dao.dbSelect("select mfi.file_name,mfi.md5_value from mission_file_information mfi where mfi.mission_id='"+missionId.longValue()+"' order by mfi.id asc", fields);
			if (rs != null && rs.size() > 0) {
				Iterator iterator = rs.iterator();
				while (iterator.hasNext()) {
					Map<String, String> map = (Map) iterator.next();
					pushFileList.add(new FileComment(map.get("file_name"), 0L, 0L,map.get("md5_value")));
				}
				return pushFileList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pushFileList;
	}

	
	/**
	 * Check file integrity
	 * 
	 * @param fileSrc
	 * @param md5Val
	 * @return
	 */
	
	public boolean checkFileIntegrity(String fileSrc, String md5Val) {
		File file = new File(fileSrc);
		try {
			if (!file.exists()) {
				return false;
			}
			String md5Val0 = MD5Util.getFileMD5String(file);
			if (md5Val0.equals(md5Val)) {
				return true;
			} else {
				// A file whose MD5 does not match is deleted, so a failed check also removes the
				// local copy. The comparison is case-sensitive, and a null md5Val always fails.
				file.delete();
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

}
