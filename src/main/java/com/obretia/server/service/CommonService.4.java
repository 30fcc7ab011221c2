package com.obretia.server.service;

import com.obretia.server.bean.NodeModel;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds, per task type, a map from node ip to that ip's tasks that are past the time limit with
 * no result: ip -> (mission_id -> task info).
 */
public class CommonService  {
	private final Logger logger = Logger.getLogger(CommonService.class);
	
	/**
	 * Every query method uses dao, including in its finally block, so it must be assigned before
	 * any method is called.
	 */
	protected CommonDao dao = null;
	
	/**
	 * 获取类型1任务中未返回结果的ip任务信息
	 */
	private Map<String, Map<String, String[]>> getNonRltIpTaskOneMap(int timeStandard){
		String task1AllSql=null;
		if(Constants.IS_MYSQL){
			task1AllSql=new StringBuilder("select distinct t.mission_id,para.node_groups_id,para.node_ips_id ,")
					.append("                    1 missionType,t.is_loop,date_format(t.create_time,'%Y-%m-%d %H:%i:%s') startTime,date_format(ifnull(t.end_time,''),'%Y-%m-%d %H:%i:%s') endTime ")
					.append(" from mission_state_table t")
					.append("      left join mission_parameter_table1 para")
					.append("      on para.mission_id=t.mission_id")
					.append(" where t.mission_type = 1")
					.append(" and t.create_time < date_add(now() ,interval -").append(timeStandard).append("*24*3600 second)")
					.append(" order by t.mission_id desc")
					.toString();
		}else{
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
		// Rows with result 1, 0 or -1 count as returned. distinct gives one row per ip and task.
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
					.append(" and t.create_time < date_add(now() ,interval -").append(timeStandard).append("*24*3600 second)")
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
		// Only loop runs whose state is 2 are checked. Start and end come from the loop state row,
		// not the mission row.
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
		// Both statements are logged at debug level before running so the generated time
		// conditions can be checked.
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
		// Starts from every eligible task per ip and removes the ones that already reported back.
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
				// Entries with a null key are skipped, and an ip missing from the full map has
				// nothing to remove.
				String ip=en.getKey().toString();
				String sucTaskIds=en.getValue().toString();
				Map<String, String[]> taskInfoMaps = ipTaskAllMap.get(en.getKey());
				if(taskInfoMaps==null||taskInfoMaps.size()<=0){
					continue;
				}
				// Success ids are stored as ",12,15,", so the split yields an empty first element.
				// Removing "" does nothing, and each real id is matched as a string against the
				// mission_id keys.
				String[] sucTaskIdAry=sucTaskIds.split(",");
				for(String sucTaskId:sucTaskIdAry){
					taskInfoMaps.remove(sucTaskId);
				}
				// An ip whose tasks all have results is dropped entirely, so the returned map only
				// holds ips with at least one outstanding task.
				if(taskInfoMaps.size()==0){
					ipTaskAllMap.remove(ip);
				}
			}
			
			// Assigned only after the loop, so an exception anywhere yields an empty map rather
			// than a half-filtered one.
			ipTaskFailMap=ipTaskAllMap;
		} catch (Exception e) {
			logger.error("", e);
		}finally{
			// The inner lookups already clear the connection in their own finally blocks. This
			// clears it once more, even when they failed.
			dao.clearConn();
		}
		return ipTaskFailMap;
	}
	
	/**
	 * 获得指定任务类型下的所有任务ip
	 */
	private Map<String, Map<String, String[]>> getNonRltIpTaskAllMap( String task1AllSql) {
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
			// Column names must match the select aliases in the SQL passed in, since values are
			// read back by these keys.
			ArrayList<Map<String, String>> mapList = dao.dbSelect(task1AllSql, fields);
			Iterator<Map<String, String>> ite = mapList.iterator();
			// All nodes and the group hierarchy are loaded once per call, before the rows are
			// iterated.
			List<NodeModel> nmList = getAllNodeModel();
			Map<Long, List<Long>> allGroupIDs=getAllGroupIdAndParentGroupID();
			while(ite.hasNext()){
				Map<String, String> map = ite.next();
				String node_ips_id=map.get("node_ips_id");
				String taskId=map.get("mission_id");
				// Layout: [0] missionType, [1] is_loop, [2] startTime, [3] endTime. One array
				// instance is shared by every ip this row reaches.
				String[] taskInfoTmp=new String[4];
				taskInfoTmp[0]=map.get("missionType");
				taskInfoTmp[1]=map.get("is_loop");
				taskInfoTmp[2]=map.get("startTime");
				taskInfoTmp[3]=map.get("endTime");
				List<NodeModel> nodeList=new ArrayList<NodeModel>();
				// node_ips_id takes precedence. node_groups_id is used only when no explicit node
				// ids are set, and a row with neither contributes no ips.
				if(node_ips_id==null||"".equals(node_ips_id)){
					String node_groups_id=map.get("node_groups_id");
					if(node_groups_id==null||"".equals(node_groups_id)){
						continue;
					}else{
					String[] tempIds=node_groups_id.split(",");
					Set<Long> tempLongIds=new HashSet<Long>();
					for(String temp:tempIds){
						try{
							// Non-numeric ids are logged at debug level and skipped, so "3,x,7"
							// targets ids 3 and 7.
							tempLongIds.add(Long.parseLong(temp));
						}catch(Exception e){
							logger.debug("",e);
						}
						
					}
					Set<Long> groupIds=null;
					if(tempLongIds.size()>0&&allGroupIDs!=null&&allGroupIDs.size()>0){
						// Group ids are resolved through the group/parent map before nodes are
						// matched. This is skipped when no id parsed or the map is empty.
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
						// When several rows bring the same task to the same ip, the first row's
						// info is kept.
						if(taskInfoMapTmp.get(taskId)==null){
							taskInfoMapTmp.put(taskId, taskInfoTmp);
						}
					}else{
						// A blank ip is never inserted as a key, so nodes without an ip are left
						// out.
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
				// Rows with a blank ip or task id are ignored.
				if(StringUtils.isNotBlank(ip)&&StringUtils.isNotBlank(taskId)){
					if(StringUtils.isBlank(ipTaskSucMap.get(ip))){
						// Ids are wrapped in commas so the contains check below matches whole ids
						// only: ",12," is not found in ",112,".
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
		List<NodeModel> nmList=null;
		// Returns null, not an empty list, when gids is empty or holds no numeric id. Callers must
		// check for null.
		if(StringUtils.isEmpty(gids)){
			return nmList;
		}
		// Only ids that parse as longs reach the SQL in-list. For example, " 3, x,7," becomes
		// "3,7".
		String gidList=toIdList(gids);
		if(StringUtils.isEmpty(gidList)){
			return nmList;
		}
		try{
			String gidsStr=null;
			if(StringUtils.isNotEmpty(gids)){
				// The given group ids are the start of a walk over group_id/parent_group_id links.
				// Nodes are then restricted to the groups it returns.
				String startWithConnectBy = dao.startWithConnectBy("select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 and ngt.is_valid = '1' ",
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
			// Only nodes whose node_state is '0' are returned.
			String sql="select t.node_id," +
							"t.node_ip, t.seq_id, t.node_type, t.node_name, t.node_state," +
							" t.system_id, t.node_group_id" +
							" from node_table t " +
							"where t.node_state='0' "+(StringUtils.isEmpty(gidsStr)?"":gidsStr);
			// Created before the query, so on a failure the caller gets the nodes built so far,
			// possibly none, instead of null.
			nmList=new ArrayList<NodeModel>();
			ArrayList<Map<String, String>> mapList= dao.dbSelect(sql,fields);
			Iterator<Map<String, String>> ite = mapList.iterator();
			while(ite.hasNext()){
				Map<String, String> map = ite.next();
				NodeModel node=new NodeModel();
				
				// Empty columns become null. A non-numeric value throws, which ends the loop
				// through the catch below.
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
	private String toIdList(String ids){
		StringBuilder sb=new StringBuilder();
		// Empty tokens such as those from ",," or a trailing comma are skipped. The result is an
		// empty string when nothing parses.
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
}
