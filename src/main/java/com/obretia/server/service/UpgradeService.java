/*
 * Reads and writes the mission tables for numbered mission types, with dedicated readers for types
 * 1, 4 and 6. It loads missions waiting to start or run, builds task payloads for a node agent
 * that restarts, creates one result row per target node, splits loop missions into timed rounds,
 * stores batches of node results, and rolls finished rounds and missions up into final states.
 * Most methods that query release the inherited dao's connection with clearConn in a finally
 * block, so each public call stands on its own. Loop missions share two caches held by Common:
 * mission id to MissionStateTable, and mission id to its newest rounds. Node targeting follows one
 * pattern: explicit node ids win over node groups, groups are expanded through
 * dao.startWithConnectBy, and a node's ipn is checked against server_ip_segment ranges.
 */
package com.obretia.server.service;

import com.obretia.server.bean.EmailInfo;
import com.obretia.server.bean.LoopMissionRoundInfo;
import com.obretia.server.bean.MissionResult;
import com.obretia.server.bean.MissionResult2;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.ServerIpSegment;
import com.obretia.server.bean.Task1;
import com.obretia.server.bean.Task4;
import com.obretia.server.bean.Task6;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.common.MissionConstants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.thread.mission.NMSClientTask4Cancel;
import com.obretia.server.util.BoneCPPool;
import com.obretia.server.util.DateUtil;
import com.obretia.server.util.MD5Util;
import com.obretia.server.util.socket.SocketUtils;
import com.socket.utils.FileComment;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Loads upgrade missions from mission_state_table and turns each row into a MissionStateTable.
 * <p>
 * Raw types are needed for the untyped Iterator and Map casts in the file-list readers.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class UpgradeService extends CommonService {
	
	/**
	 * 日志
	 */
	private final Logger logger = 
		Logger.getLogger(UpgradeService.class);
	
	/**
	 * 日期格式
	 */
	private final SimpleDateFormat format = 
		new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
	
	// The dao is handed to CommonService. Every query in this class runs through it, and callers
	// must not expect the connection to stay open across calls, since most methods end with
	// clearConn.
	public UpgradeService(CommonDao d) {
		super(d);
	}
	
	/**
	 * 获取新任务列表
	 */
	public ArrayList<MissionStateTable> getNewMessionList(Long missionId){
		// Selects missions in states 1 and 5, oldest first. In single-deployment mode, keeps only
		// those that have at least one target node inside this server's IP segments. Missions that
		// fail that test are written back with state -1. Any exception is logged and ends the
		// scan, and the missions gathered up to that point are returned.
		StringBuffer searchSQL=new StringBuffer();
		searchSQL.append("select mst.mission_id,");
		searchSQL.append("mst.mission_type,");
		searchSQL.append("mst.mission_state,");
		searchSQL.append("mst.system_id,");
		searchSQL.append("mst.group_id,");
		searchSQL.append("to_char(mst.start_time,'").
			append(Constants.DB_DATE_FORMAT).append("') start_time,");
		searchSQL.append("to_char(mst.end_time,'").
			append(Constants.DB_DATE_FORMAT).append("') end_time,");
		searchSQL.append("mst.is_loop,");
		searchSQL.append("mst.loop_delay ");
		searchSQL.append("from mission_state_table mst ");
		searchSQL.append("where 1=1 ");
		
		// A null or zero id adds no filter, so every mission in states 1 and 5 is loaded.
		if(missionId!=null && missionId!=0)
			searchSQL.append("and mst.mission_id = '").append(missionId).append("' ");
		
		searchSQL.append("and mst.mission_state in (1,5) ");
		// create_time first and mission_id second gives a stable order, even when two missions
		// share a creation time.
		searchSQL.append("order by mst.create_time,mst.mission_id asc ");
		// dbSelect keys each row map by these names, so every alias in the select must appear here
		// with the same spelling that the maps.get calls below use.
		ArrayList<String> fields=new ArrayList<String>();
		fields.add("mission_id");
		fields.add("mission_type");
		fields.add("mission_state");
		fields.add("system_id");
		fields.add("group_id");
		fields.add("start_time");
		fields.add("end_time");
		fields.add("is_loop");
		fields.add("loop_delay");
		ArrayList<Map<String,String>>rs=null;
		ArrayList<MissionStateTable> mstList=
			new ArrayList<MissionStateTable>();
		try{
			// The whole result set is read before any filtering, so each mission row below
			// triggers its own follow-up queries against the parameter and node tables.
			rs=dao.dbSelect(searchSQL.toString(), fields);
			if(rs != null && rs.size()>0){
				// serverId is only logged; the actual range check uses the IP segments of the same
				// server record, fetched just below.
				Long serverId = Common.getServerTable().getId();
				// Single-deployment mode is on only when Constants.MISSION_SINGLE is exactly "1".
				// In any other case the else branch marks every mission as kept without touching
				// node data.
				boolean tempFlag = Constants.MISSION_SINGLE.equals("1");
				logger.info("开始加载新任务..." +
						"过滤当前dc范围内的任务：" + (tempFlag ? "是" : "否"));
				boolean flag ;
				List<ServerIpSegment> ipSegList = 
					Common.getServerTable().
						getIpSegList();
				for(Map<String,String>maps:rs){
					// The flag starts false for each mission and becomes true only when some
					// parameter row shows a node in range. A mission whose check finds nothing is
					// therefore cancelled below.
					flag = false;
					//单机部署
					if(tempFlag){
						//查询出dc范围内的节点
						logger.info("当前dc的server_id:" + serverId);
						// The parameter table name gets the mission type as a suffix, so a type 4
						// mission reads mission_parameter_table4. A type or id that is not numeric
						// makes parseLong throw, and the outer catch ends the whole load.
						String messionType = maps.get("mission_type");
						StringBuffer mnSql = new StringBuffer();
						mnSql.append("SELECT mpt.node_ips_id, mpt.node_groups_id ");
						mnSql.append("FROM mission_state_table mst ");
						mnSql.append("LEFT JOIN mission_parameter_table");
						mnSql.append(Long.parseLong(messionType.trim()));
						mnSql.append(" mpt ON mpt.mission_id=mst.mission_id ");
						mnSql.append("where mst.mission_id=").append(Long.parseLong(maps.get("mission_id").trim()));
						ArrayList<String> mnFields=new ArrayList<String>();
						mnFields.add("node_ips_id");
						mnFields.add("node_groups_id");
						ArrayList<Map<String,String>> mns=dao.dbSelect(mnSql.toString(), mnFields);
						if(mns != null && mns.size()>0){
							// Each parameter row is tested on its own. The first row that proves a
							// node lies in range ends the loop through the break below, so later
							// rows are not queried.
							for (Map<String,String> mn : mns) {
								
								StringBuffer nodeSQL = new StringBuffer();
								nodeSQL.append("select distinct nt.seq_id,nt.node_type "); 
								nodeSQL.append("from node_table nt ");
								nodeSQL.append("where 1 = 1 "); 
								// Only nodes that have a seq_id and node_state 0 are considered.
								// These are the same conditions the result-initialising methods
								// use, so the range check and the result rows look at the same
								// node set.
								nodeSQL.append(" and nvl(nt.seq_id,-1)<> -1 ");
								nodeSQL.append(" and nt.node_state = 0 ");
								
								ArrayList<String> nodeFields = new ArrayList<String>();
								nodeFields.add("seq_id");
								nodeFields.add("node_type");
								
								// Explicit node ids take priority over groups. When both are blank
								// no extra filter is added, and every active node in node_table is
								// tested.
								if (StringUtils.isNotBlank(mn
										.get("node_ips_id"))) {
									
									nodeSQL.append(" and nt.NODE_ID in(");
									nodeSQL.append(toIdList(mn.get("node_ips_id")));
									nodeSQL.append(") ");
									
								} else if (StringUtils.isNotBlank(mn
										.get("node_groups_id"))) {

									// The returned text is spliced straight into an in (...)
									// clause, so startWithConnectBy must yield a comma-separated
									// id list for the groups given.
									String sgids = dao.startWithConnectBy(
											"select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 ",
											" nt.group_id in ("
													+ toIdList(mn.get("node_groups_id"))
													+ ") ",
											"group_id", "parent_group_id");
									nodeSQL.append(" and nt.node_group_id in( ");
									nodeSQL.append(sgids);
									nodeSQL.append(")");
								}
								
								ArrayList<Map<String,String>>dts=dao.dbSelect(nodeSQL.toString(), nodeFields);
								
								// The list starts with "0" so the later in (...) clause is never
								// empty. For example, nodes 12 and 15 give "0,12,15", and no nodes
								// give just "0".
								StringBuffer uuidStr = new StringBuffer("0");
								
								if(dts != null && dts.size()>0){	
									for(Map<String,String>map:dts){
										if(StringUtils.isNotEmpty(map.get("seq_id"))){
											uuidStr.append(",").append(Long.parseLong(map.get("seq_id").trim()));
										}
									}
								}
								
								logger.info("mission_id:" + maps.get("mission_id")+",seq_id范围:"+uuidStr.toString());
								
								// Each segment of this server adds "and (ipn < start or ipn >
								// end)". The query therefore returns only nodes whose ipn lies
								// outside every segment.
								StringBuffer omNodeSql = new StringBuffer("select distinct nt.seq_id from node_table nt where 1=1 ");
								
								// With no segments no range condition is added, so every listed
								// node counts as outside and the mission cannot pass the count
								// test below.
								if (null != ipSegList && ipSegList.size() > 0) {
									for (ServerIpSegment map : ipSegList) {
										omNodeSql.append(" and (ipn < '")
												.append(map.getStartIpn())
												.append("' or ipn > '")
												.append(map.getEndIpn())
												.append("')");
									}
								}
								
								// The seq_id list from the node query limits the outside-range
								// check to this mission's own targets.
								omNodeSql.append("and nt.seq_id in (")
									.append(uuidStr).append(")");
								ArrayList<String> omNodeFields = new ArrayList<String>();
								omNodeFields.add("seq_id");
								
								ArrayList<Map<String, String>> omNodeMapList = dao
										.dbSelect(omNodeSql.toString(),
												omNodeFields);

								// fewer nodes outside the server's ranges than in total: some node is in range
								if (omNodeMapList != null
										&& dts != null
										&& omNodeMapList.size() < dts.size()) {
									// For example, with 5 target nodes of which 3 lie outside all
									// segments, 3 < 5 shows at least one node is inside, so the
									// mission is kept.
									flag = true;
									break;
								}

							}
						}
					}else{
						// Outside single-deployment mode no node check is made, and every mission
						// in states 1 and 5 is returned.
						flag = true;
					}
					
					if(flag){
						logger.info("任务节点在dc范围内，开始加载...");
						MissionStateTable mission=new MissionStateTable();
						// Blank columns become null. The dates are produced by to_char with
						// DB_DATE_FORMAT and parsed with COMMON_DATE_FORMAT, so the two patterns
						// must describe the same text; otherwise parse throws and the load stops.
						mission.setMissionId(StringUtils.isEmpty(maps.get("mission_id"))?null:Long.parseLong(maps.get("mission_id")));
						mission.setMissionType(StringUtils.isEmpty(maps.get("mission_type"))?null:Long.parseLong(maps.get("mission_type")));
						mission.setMissionState(StringUtils.isEmpty(maps.get("mission_state"))?null:Long.parseLong(maps.get("mission_state")));
						mission.setSystemId(StringUtils.isEmpty(maps.get("system_id"))?null:Long.parseLong(maps.get("system_id")));
						mission.setGroupId(StringUtils.isEmpty(maps.get("group_id"))?null:Long.parseLong(maps.get("group_id")));
						mission.setStartTime(StringUtils.isEmpty(maps.get("start_time"))?null:format.parse(maps.get("start_time")));
						mission.setEndTime(StringUtils.isEmpty(maps.get("end_time"))?null:format.parse(maps.get("end_time")));
						mission.setLoopFlag(StringUtils.isEmpty(maps.get("is_loop"))?null:Long.parseLong(maps.get("is_loop")));
						mission.setLoopDelay(StringUtils.isEmpty(maps.get("loop_delay"))?null:Long.parseLong(maps.get("loop_delay")));
						mstList.add(mission);
					}else{
						// State -1 takes the mission out of the 1 and 5 set this method selects,
						// so later calls do not test it again.
						String cancelSql = "update mission_state_table set mission_state=-1 where mission_id=" + Long.parseLong(maps.get("mission_id").trim());
						dao.dbUpdate(cancelSql);
						logger.info("任务节点不在dc范围内，已取消");
					}
				}
			}
		}catch(Exception e){
			// Failures are only logged, so a caller cannot tell an empty result from an aborted
			// load.
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
		return mstList;
	}
	

	/**
	 * 获取开始任务列表
	 */
	public ArrayList<MissionStateTable> getStartMessionList(String ids){
		// ids is a comma-separated list. toIdList rebuilds it from parsed longs, so any
		// non-numeric entry makes the method return an empty list without querying.
		String idList = null;
		if(StringUtils.isNotEmpty(ids)){
			try{
				idList = toIdList(ids);
			}catch(NumberFormatException e){
				logger.error("",e);
				return new ArrayList<MissionStateTable>();
			}
		}
		StringBuffer searchSQL=new StringBuffer();
		searchSQL.append("select mst.mission_id,");
		searchSQL.append("mst.mission_type,");
		searchSQL.append("mst.mission_state,");
		searchSQL.append("mst.system_id,");
		searchSQL.append("mst.group_id,");
		searchSQL.append("to_char(mst.start_time,'").
			append(Constants.DB_DATE_FORMAT).append("') start_time,");
		searchSQL.append("to_char(mst.end_time,'").
			append(Constants.DB_DATE_FORMAT).append("') end_time,");
		searchSQL.append("mst.is_loop,");
		searchSQL.append("mst.loop_delay ");
		searchSQL.append("from mission_state_table mst ");
		searchSQL.append("where 1=1 ");
		// Only missions in states 2 and 6 are returned here, while getNewMessionList reads states
		// 1 and 5.
		searchSQL.append("and mst.mission_state in(2,6) ");
		// An empty ids argument adds no id filter, so every mission in states 2 and 6 is returned.
		if(StringUtils.isNotEmpty(ids))
			searchSQL.append("and mst.mission_id in (").append(idList).append(") ");
		searchSQL.append("order by mst.create_time,mst.mission_id asc ");
		ArrayList<String> fields=new ArrayList<String>();
		fields.add("mission_id");
		fields.add("mission_type");
		fields.add("mission_state");
		fields.add("system_id");
		fields.add("group_id");
		fields.add("start_time");
		fields.add("end_time");
		fields.add("is_loop");
		fields.add("loop_delay");
		ArrayList<Map<String,String>>rs=null;
		ArrayList<MissionStateTable> mstList=
			new ArrayList<MissionStateTable>();
		try{
			rs=dao.dbSelect(searchSQL.toString(), fields);
			if(rs != null && rs.size()>0){
				MissionStateTable mission;
				// Each row becomes a MissionStateTable, with blank columns set to null and dates
				// parsed with the shared format field.
				for(Map<String,String>maps:rs){
					mission=new MissionStateTable();
					mission.setMissionId(StringUtils.isEmpty(maps.get("mission_id"))?null:Long.parseLong(maps.get("mission_id")));
					mission.setMissionType(StringUtils.isEmpty(maps.get("mission_type"))?null:Long.parseLong(maps.get("mission_type")));
					mission.setMissionState(StringUtils.isEmpty(maps.get("mission_state"))?null:Long.parseLong(maps.get("mission_state")));
					mission.setSystemId(StringUtils.isEmpty(maps.get("system_id"))?null:Long.parseLong(maps.get("system_id")));
					mission.setGroupId(StringUtils.isEmpty(maps.get("group_id"))?null:Long.parseLong(maps.get("group_id")));
					mission.setStartTime(StringUtils.isEmpty(maps.get("start_time"))?null:format.parse(maps.get("start_time")));
					mission.setEndTime(StringUtils.isEmpty(maps.get("end_time"))?null:format.parse(maps.get("end_time")));
					mission.setLoopFlag(StringUtils.isEmpty(maps.get("is_loop"))?null:Long.parseLong(maps.get("is_loop")));
					mission.setLoopDelay(StringUtils.isEmpty(maps.get("loop_delay"))?null:Long.parseLong(maps.get("loop_delay")));
					mstList.add(mission);
				}
			}
		}catch(Exception e){
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
		return mstList;
	}

	/*重启agent时，发送补充升级任务*/
	public JSONArray getMissionForAgentStart(Long uuid) {
		// Builds a JSONArray of the tasks to resend to the node with this seq_id. It covers
		// non-loop type 4 missions, the current round of loop type 4 missions, and type 6 missions
		// whose result for this node is 3. Each element holds typeInfo (the mission type) and
		// taskInfo (the Task4 or Task6 bean). It returns null for a null or zero id and also on
		// any exception.
		try {
			
			if (uuid == null || uuid == 0) {
				return null;
			}
			
			/*****
			 * 获取节点所属组及其上级组的id
			 */
			
			StringBuffer groupsIdsSQL = new StringBuffer();
			// The id was already checked above, so this block always runs.
			if (uuid != null) {
				StringBuffer groupsIdsSQLN = new StringBuffer();
				groupsIdsSQLN.append("select nt.node_group_id from NODE_TABLE nt where 1=1 ");
				// The inner select yields the node's group while the node is active.
				// startWithConnectByReverse turns that into an id list that is spliced into both
				// view queries below.
				groupsIdsSQLN.append("and nt.seq_id = " + uuid + " and nt.node_state=0 ");
				/* 向上查询--查询组和父亲组 */
				String groupIds=dao.startWithConnectByReverse("NODEGROUP_TABLE", null, "group_id in ( "+groupsIdsSQLN.toString()+" ) ", 
						"group_id", "parent_group_id");
				groupsIdsSQL.append(groupIds);
			}
			
			// These two subqueries give the missions tied to any of those groups, through the
			// views for type 4 and type 6 respectively.
			String missionSql4 ="select distinct t.mission_id from v_mission_node_group_4 t where t.node_group_id in ("+groupsIdsSQL+")";
			String missionSql6 ="select distinct t.mission_id from v_mission_node_group_6 t where t.node_group_id in ("+groupsIdsSQL+")";
			
			JSONArray infoArray = new JSONArray();
			ArrayList<String> fields = new ArrayList<String>();// 查询字段结果

			ArrayList<Map<String, String>> mapsList = new ArrayList<Map<String, String>>();
			StringBuffer searchSql = new StringBuffer();// sql语句
			
			// mapsList, fields and searchSql are reused for all three queries, so each section
			// clears them first. A stale field name would otherwise leak into the next select.
			mapsList.clear();
			fields.clear();
			fields.add("mission_id");
			fields.add("mission_type");
			fields.add("command_type");
			fields.add("command_ename");
			fields.add("command_para");
			fields.add("start_time");
			fields.add("end_time");
			fields.add("result");
			fields.add("version");
			
			searchSql.delete(0, searchSql.length());
			// Non-loop missions in state 2 whose end_time is still ahead or unset, and whose
			// result row for this node has result 3, are sent again.
			searchSql.append("select t.mission_id,t.mission_type,to_char(t.start_time,'"+Constants.DB_DATE_FORMAT+"') start_time,to_char(t.end_time,'"+Constants.DB_DATE_FORMAT+"') end_time, ");
			searchSql.append("mpt4.command_type, mpt4.command_ename, mpt4.command_para, mrt4.result,mpt4.version ");
			searchSql.append("from mission_state_table t ");
			searchSql.append("left join mission_parameter_table4 mpt4 on t.mission_id = mpt4.mission_id ");
			searchSql.append("left join mission_result_table4 mrt4 on mrt4.mission_id = mpt4.mission_id ");
			searchSql.append("where (t.end_time>sysdate or t.end_time is null) ");
			searchSql.append("and t.mission_state =2 ");//任务执行中
			searchSql.append("and t.is_loop =0 ");//非循环任务
			searchSql.append("and mpt4.mission_id in( "+missionSql4+") ");//所属组节点的任务
			searchSql.append("and mrt4.result = 3 ");//任务执行错误的
			searchSql.append("and mrt4.seq_id =" + uuid + " ");
			searchSql.append("order by t.create_time asc ");
			mapsList = dao.dbSelect(searchSql.toString(), fields);
			String split="|";
			if (mapsList!=null && mapsList.size()>0) {
				for (Map<String, String> map : mapsList) {
					Task4 task4=new Task4();
					JSONObject object=new JSONObject();
					task4.setTaskId(StringUtils.isNotEmpty(map.get("mission_id"))?Long.parseLong(map.get("mission_id")):null);
					task4.setTaskType(StringUtils.isNotEmpty(map.get("mission_type"))?Long.parseLong(map.get("mission_type")):null);
					task4.setCommandName(map.get("command_ename"));
					if(StringUtils.isNotEmpty(map.get("command_para"))){
						StringBuffer newStrs = new StringBuffer();
						// The pipe is escaped because String.split takes a regular expression.
						// Each part that parses as a COMMON_DATE_FORMAT date is replaced by its
						// epoch milliseconds, and other parts are kept as they are.
						String[] strs = (map.get("command_para")).split("\\|");
						for (String str : strs) {
							if (DateUtil.isDate(str,Constants.COMMON_DATE_FORMAT)) {
								newStrs.append(split+format.parse(str).getTime());
							} else {
								newStrs.append(split+str);
							}
						}
						// Every part was appended with a leading "|", so the first one is dropped.
						// For example, "a|b" becomes "|a|b" in the loop and "a|b" after this step.
						newStrs = newStrs.length() > 0 ? newStrs.delete(0,split.length()) : newStrs;
						task4.setCommandParam(newStrs.toString());
					}
					task4.setStartTime(StringUtils.isEmpty(map.get("start_time"))?null:format.parse(map.get("start_time")).getTime());
					task4.setEndTime(StringUtils.isEmpty(map.get("end_time"))?null:format.parse(map.get("end_time")).getTime());
					task4.setCommandType(StringUtils.isNotEmpty(map.get("command_type"))?Long.parseLong(map.get("command_type")):null);
					task4.setState(StringUtils.isNotEmpty(map.get("result"))?Long.parseLong(map.get("result")):null);
					task4.setVersion(StringUtils.isNotEmpty(map.get("version"))?Long.parseLong(map.get("version")):null);
					// The type is stored next to the bean so the receiver can tell which task
					// class taskInfo holds.
					object.put("typeInfo", task4.getTaskType());
					object.put("taskInfo", task4);
					infoArray.add(object);
				}
			}
			
			mapsList.clear();
			fields.clear();
			fields.add("mission_id");
			fields.add("mission_type");
			fields.add("command_type");
			fields.add("command_ename");
			fields.add("command_para");
			fields.add("start_time");
			fields.add("end_time");
			fields.add("result");
			fields.add("version");
			fields.add("is_loop");
			fields.add("loop_delay");
			fields.add("mission_state");
			
			searchSql.delete(0, searchSql.length());
			// Loop missions read their result from the current round, whose cur_mission_id is
			// joined through loopmission_state_table. taskId still carries the parent mission id.
			searchSql.append("select t.mission_id,t.mission_type,to_char(t.start_time,'"+Constants.DB_DATE_FORMAT+"') start_time,to_char(t.end_time,'"+Constants.DB_DATE_FORMAT+"') end_time, ");
			searchSql.append("mpt4.command_type, mpt4.command_ename, mpt4.command_para, mrt4.result,mpt4.version,t.is_loop,t.loop_delay,t.mission_state ");
			searchSql.append("from mission_state_table t ");
			searchSql.append("left join mission_parameter_table4 mpt4 on t.mission_id = mpt4.mission_id ");
			searchSql.append("left join loopmission_state_table lmst on lmst.mission_id = t.mission_id ");
			searchSql.append("left join mission_result_table4 mrt4 on mrt4.mission_id = lmst.cur_mission_id ");
			searchSql.append("where 1=1 ");
			searchSql.append("and t.mission_state =2 ");//任务执行中
			// Only the highest cur_mission_id per mission among rounds in states 1 or 2 qualifies,
			// so at most the newest active round of each loop mission is resent.
			searchSql.append("and lmst.cur_mission_id in ( select max(lmst.cur_mission_id) from loopmission_state_table lmst where lmst.mission_state in (1,2) group by lmst.mission_id)");
			searchSql.append("and t.is_loop =1 ");//循环任务
			searchSql.append("and mpt4.mission_id in( "+missionSql4+") ");//所属组节点的任务
			searchSql.append("and mrt4.result = 3 ");//任务执行错误的
			searchSql.append("and mrt4.seq_id =" + uuid + " ");
			searchSql.append("order by t.create_time asc ");
			mapsList = dao.dbSelect(searchSql.toString(), fields);
			split="|";
			if (mapsList!=null && mapsList.size()>0) {
				for (Map<String, String> map : mapsList) {
					Task4 task4=new Task4();
					JSONObject object=new JSONObject();
					task4.setTaskId(StringUtils.isNotEmpty(map.get("mission_id"))?Long.parseLong(map.get("mission_id")):null);
					task4.setTaskType(StringUtils.isNotEmpty(map.get("mission_type"))?Long.parseLong(map.get("mission_type")):null);
					task4.setCommandName(map.get("command_ename"));
					if(StringUtils.isNotEmpty(map.get("command_para"))){
						StringBuffer newStrs = new StringBuffer();
						String[] strs = (map.get("command_para")).split("\\|");
						for (String str : strs) {
							if (DateUtil.isDate(str,Constants.COMMON_DATE_FORMAT)) {
								newStrs.append(split+format.parse(str).getTime());
							} else {
								newStrs.append(split+str);
							}
						}
						newStrs = newStrs.length() > 0 ? newStrs.delete(0,split.length()) : newStrs;
						task4.setCommandParam(newStrs.toString());
					}
					task4.setStartTime(StringUtils.isEmpty(map.get("start_time"))?null:format.parse(map.get("start_time")).getTime());
					task4.setEndTime(StringUtils.isEmpty(map.get("end_time"))?null:format.parse(map.get("end_time")).getTime());
					task4.setCommandType(StringUtils.isNotEmpty(map.get("command_type"))?Long.parseLong(map.get("command_type")):null);
					task4.setState(StringUtils.isNotEmpty(map.get("result"))?Long.parseLong(map.get("result")):null);
					task4.setVersion(StringUtils.isNotEmpty(map.get("version"))?Long.parseLong(map.get("version")):null);
					// Only the loop entries carry is_loop, loop_delay and mission_state, which
					// lets the receiver schedule the remaining rounds.
					task4.setIsLoop(StringUtils.isNotEmpty(map.get("is_loop"))?Long.parseLong(map.get("is_loop")):null);
					task4.setLoopDelay(StringUtils.isNotEmpty(map.get("loop_delay"))?Long.parseLong(map.get("loop_delay")):null);
					task4.setMissionState(StringUtils.isNotEmpty(map.get("mission_state"))?Long.parseLong(map.get("mission_state")):null);
					object.put("typeInfo", task4.getTaskType());
					object.put("taskInfo", task4);
					infoArray.add(object);
				}
			}
			
			mapsList.clear();
			fields.clear();
			fields.add("mission_id");
			fields.add("mission_type");
			fields.add("command_type");
			fields.add("command_ename");
			fields.add("command_para");
			fields.add("source_path");
			fields.add("target_path");
			fields.add("check_value");
			fields.add("start_time");
			fields.add("result");
			fields.add("version");
			fields.add("old_task_id");
			
			searchSql.delete(0, searchSql.length());
			searchSql.append("select t.mission_id,t.mission_type, ");
			searchSql.append("mpt6.old_task_id, ");
			// For type 6 the upgrade time comes from the parameter table's start_time, not from
			// mission_state_table.
			searchSql.append("mpt6.command_type, mpt6.command_ename, mpt6.command_para,mpt6.source_path,mpt6.target_path,mpt6.check_value,to_char(mpt6.start_time,'"+Constants.DB_DATE_FORMAT+"') start_time,  mrt6.result,mpt6.version ");
			searchSql.append("from mission_state_table t ");
			searchSql.append("left join mission_parameter_table6 mpt6 on t.mission_id = mpt6.mission_id ");
			searchSql.append("left join mission_result_table6 mrt6 on mrt6.mission_id = mpt6.mission_id ");
			searchSql.append("where (t.end_time>sysdate or t.end_time is null) ");
			searchSql.append("and t.mission_state =2 ");//任务执行中
			searchSql.append("and mpt6.mission_id in( "+missionSql6+") ");//所属组节点的任务
			searchSql.append("and mrt6.result = 3 ");//任务执行错误的
			searchSql.append("and mrt6.seq_id =" + uuid + " ");
			searchSql.append("order by t.create_time asc ");
			mapsList = dao.dbSelect(searchSql.toString(), fields);
			if (mapsList!=null && mapsList.size() > 0) {
				for (Map<String, String> map : mapsList) {
					Task6 task6=new Task6();
					JSONObject object=new JSONObject();
					task6.setTaskId(StringUtils.isNotEmpty(map.get("mission_id"))?Long.parseLong(map.get("mission_id")):null);
					task6.setTaskType(StringUtils.isNotEmpty(map.get("mission_type"))?Long.parseLong(map.get("mission_type")):null);
					task6.setCommandName(map.get("command_ename"));
					task6.setCommandType(StringUtils.isNotEmpty(map.get("command_type"))?Long.parseLong(map.get("command_type")):null);
					task6.setCommandParam(map.get("command_para"));
					// The file name sent to the node is derived from source_path by
					// SocketUtils.removeTimeTagFileName. getTask6ById, by contrast, passes
					// source_path unchanged.
					task6.setFileName(SocketUtils.removeTimeTagFileName(map.get("source_path"))); // 源文件名 
					task6.setDestPath(map.get("target_path")); // 目的文件名（ 替换后的文件名 ） 
					task6.setMd5Value(map.get("check_value")); // 校验值 
					task6.setUpgradeTime(StringUtils.isEmpty(map.get("start_time"))?null:format.parse(map.get("start_time")).getTime()); // 升级时间  
					task6.setOldTaskId(StringUtils.isNotEmpty(map.get("old_task_id"))?Long.parseLong(map.get("old_task_id")):null); // 旧软件任务id 
					task6.setState(StringUtils.isNotEmpty(map.get("result"))?Long.parseLong(map.get("result")):null);
					task6.setVersion(StringUtils.isNotEmpty(map.get("version"))?Long.parseLong(map.get("version")):null);
					object.put("typeInfo", task6.getTaskType());
					object.put("taskInfo", task6);
					infoArray.add(object);
				}
				// Both returns give the same array, which is empty when no query matched.
				return infoArray;
			}
			return infoArray;
			
		} catch (Exception e) {
			logger.error("", e);
			// Null is returned here as well as for a missing id, so callers treat a failed lookup
			// like a node with nothing to resend.
			return null;
		} finally{
			dao.clearConn();
		}
	}
	
	
	
	// Returns null for a null or zero id and on any exception. When no row exists it returns a
	// MissionStateTable whose fields are all null, which checkAndInitMissionCycle then rejects
	// because the id is missing.
	public MissionStateTable getMessionById(Long missionId) {

		StringBuffer searchSQL = new StringBuffer();

		if (missionId == null || missionId == 0) {
			return null;
		}

		searchSQL.append("select mst.mission_id,");// 0
		searchSQL.append("mst.mission_type,");// 1
		searchSQL.append("mst.mission_state,");// 2
		searchSQL.append("mst.system_id,");// 3
		searchSQL.append("mst.group_id,");// 4
		searchSQL.append("to_char(mst.start_time,'" + Constants.DB_DATE_FORMAT + "') start_time,");// 5
		searchSQL.append("to_char(mst.end_time,'" + Constants.DB_DATE_FORMAT + "') end_time,");// 6
		searchSQL.append("mst.is_loop,");// 7
		searchSQL.append("mst.loop_delay ");// 8
		searchSQL.append("from mission_state_table mst ");

		searchSQL.append("where 1=1 ");
		// The id is quoted, so the database compares mission_id against text and relies on its own
		// conversion.
		searchSQL.append("and mst.mission_id = '" + missionId + "' ");
		searchSQL.append("order by mst.create_time asc ");
		ArrayList<String> fields = new ArrayList<String>();// 查询字段结果
		fields.add("mission_id");
		fields.add("mission_type");
		fields.add("mission_state");
		fields.add("system_id");
		fields.add("group_id");
		fields.add("start_time");
		fields.add("end_time");
		fields.add("is_loop");
		fields.add("loop_delay");

		ArrayList<Map<String, String>> rs = null;
		try {
			// Only the first row is read, and mission_id identifies a single mission, so the
			// ordering above does not change the result.
			rs = dao.dbSelect(searchSQL.toString(), fields);
			MissionStateTable mission = new MissionStateTable();
			if (rs != null && rs.size() > 0) {
				Map<String, String> maps = rs.get(0);
				mission.setMissionId(StringUtils.isEmpty(maps.get("mission_id")) ? null : Long.parseLong(maps
						.get("mission_id"))); // 任务id
				mission.setMissionType(StringUtils.isEmpty(maps.get("mission_type")) ? null : Long.parseLong(maps
						.get("mission_type"))); // 任务类型
				mission.setMissionState(StringUtils.isEmpty(maps.get("mission_state")) ? null : Long.parseLong(maps
						.get("mission_state")));
				mission.setSystemId(StringUtils.isEmpty(maps.get("system_id")) ? null : Long.parseLong(maps.get("system_id")));
				mission.setGroupId(StringUtils.isEmpty(maps.get("group_id")) ? null : Long.parseLong(maps.get("group_id")));
				mission.setStartTime(StringUtils.isEmpty(maps.get("start_time")) ? null : format.parse(maps
						.get("start_time")));
				mission.setEndTime(StringUtils.isEmpty(maps.get("end_time")) ? null : format.parse(maps.get("end_time")));
				mission.setLoopFlag(StringUtils.isEmpty(maps.get("is_loop")) ? null : Long.parseLong(maps.get("is_loop")));
				mission.setLoopDelay(StringUtils.isEmpty(maps.get("loop_delay")) ? null : Long.parseLong(maps.get("loop_delay")));
				
			}
			return mission;
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}finally{
			dao.clearConn();
		}
	}

	/*
	 * 升级service类
	 */

	/**
	 * @description 初始化循环任务周期表
	 * @param missionInfo 循环任务信息
	 * @throws Exception 
	 */
	public void checkAndInitMissionCycle(MissionStateTable missionInfo) throws Exception {
		/* 是否能通过校验 */
		if(!(missionInfo != null && missionInfo.getMissionId() != null
			&& missionInfo.getStartTime() != null && missionInfo.getEndTime() != null
			&& missionInfo.getLoopFlag() != null)){
			// Without an id, both times and a loop flag no round can be computed, so nothing is
			// generated.
			return;
		} else {
			//确保从内存中取到值
			if(Common.getLoopMissionInfoMap().get(missionInfo.getMissionId()) == null){
				// When the mission is missing from the cache, it is reloaded from the database.
				// updateLoopMissionInfo only loads loop missions in states 1, 2, 5 or 6 whose
				// end_time is still ahead, so an ended mission stays absent and the check below
				// returns.
				updateLoopMissionInfo(Common.getLoopMissionInfoMap(), missionInfo.getMissionId());
				//重置，确保从内存加载的值是有效值，并且执行条件都满足
				missionInfo = Common.getLoopMissionInfoMap().get(missionInfo.getMissionId());
				if(missionInfo == null || missionInfo.getMissionId() == null
					|| missionInfo.getStartTime() == null || missionInfo.getEndTime() == null
					|| missionInfo.getLoopFlag() == null){
					return;
				}
			}
		}

		//当前任务已经存在的执行周期信息
		updateLoopMissionRoundInfo(Common.getLoopMissionRoundInfoList(), missionInfo.getMissionId());
		// The round cache is refreshed from the database first, so rounds that were already
		// persisted, up to the newest 20, count toward the preset quota and the next start time.
		List<LoopMissionRoundInfo> loopMissionRoundInfoList = Common.getLoopMissionRoundInfoList().get(missionInfo.getMissionId());

		/**
		 * 定义周期数据库更新对象
		 * objectList[]<br>
		 * 	0 	missionId <br>
		 * 	1 	状态<br>
		 * 	2 	起始执行时间<br>
		 * 	3 	结束执行时间<br>
		 */
		List<String[]> loopMissionRoundsToSaveList = new LinkedList<String[]>();

		//时间格式化
		SimpleDateFormat sdf = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
		//任务开始时间
		long startTime = missionInfo.getStartTime().getTime();
		//任务结束时间
		long endTime = missionInfo.getEndTime().getTime();
		//plan周期时间  单位：毫秒
		long intverTime = missionInfo.getLoopDelay() * 60L * 1000L;
		//预置周期的个数
		int lpmNumber = Constants.MISSION_LOOP_PRESET_NUMBER;

		logger.debug("new Date() 和 system.currentTimeMillis()"+new Date().getTime() +" VS  "+System.currentTimeMillis());
		//对存在的执行周期信息进行循环  计算任务的起始时间
		if(loopMissionRoundInfoList != null && loopMissionRoundInfoList.size() > 0){
			// The loop does two things: it lowers the quota for each existing round that starts in
			// the future, and it moves startTime to the latest round end, so new rounds continue
			// where the stored ones stop.
			LoopMissionRoundInfo loopTmpInfo = null;
			Iterator<LoopMissionRoundInfo> loopTmpIte = loopMissionRoundInfoList.iterator();
			while(loopTmpIte.hasNext()){
				//每次取一个未被遍历的对象
				loopTmpInfo = loopTmpIte.next();
				//预计初始化的周期个数-1
				if(loopTmpInfo.getStartTime().getTime() > System.currentTimeMillis()){
					// Only rounds still in the future count against MISSION_LOOP_PRESET_NUMBER.
					// Rounds that have started or ended leave the quota unchanged.
					lpmNumber --;
				}
				//当任务开始时间<开始周期时间，任务开始时间取值为周期结束时间，否则任务的开始时间值不变。
				//就是所有分片中结束执行时间最大的那个值
				startTime = startTime > loopTmpInfo.getEndTime().getTime()?startTime:loopTmpInfo.getEndTime().getTime();
			}
		}

		//执行周期的起始时间
		long currentStartTime = startTime;
		//初始化 预置数量个周期
		while(lpmNumber>0){
			//结束时间
			startTime = startTime + intverTime;
			//一次循环，判断结束时间是否超过循环任务的结束时间，若超过则结束
			int missionState = 0;
			// A round is created only if it ends by the mission end time. For example, with
			// 30-minute rounds and a mission ending at 12:15, the round ending 12:00 is the last
			// one, and 12:00 to 12:15 gets no round.
			if (startTime > endTime) {
				break;
			} else {
				//周期的起始时间晚于现在的时间
				if (currentStartTime > System.currentTimeMillis()) {
					//等待执行
					missionState = 0;
					//周期还需要初始化个数
					lpmNumber--;
				} else if (startTime < System.currentTimeMillis()) {
					//其他
					missionState = 4;
				} else {
					//等待执行
					missionState = 0;
				}
			}
			//周期对象（任务ID,执行状态,执行周期起始时间，执行周期结束时间）
			String[] s = {missionInfo.getMissionId()+"", missionState+"", sdf.format(currentStartTime), sdf.format(startTime)};
			// Each round is a row of mission id, state, start and end. A round that starts in the
			// future gets state 0 and uses up quota. A round that has already ended gets state 4.
			// The round covering now gets state 0 without using quota, so missed past rounds are
			// all created but are not counted.
			loopMissionRoundsToSaveList.add(s);
			// Rounds are contiguous. For example, with loop_delay 30 and a start of 11:00, the
			// rounds are 11:00 to 11:30, 11:30 to 12:00, and so on, until the quota reaches zero
			// or the end time is passed.
			currentStartTime = startTime;

			//当新的结束时间=任务的截止时间，结束
			if (endTime == startTime)
				break;
		}
		try{
			// Auto-commit is off, so the inserts are committed together. On failure they are
			// rolled back and the error is only logged, so the caller is not told.
			dao.setAutoCommit(false);
			if(loopMissionRoundsToSaveList.size() > 0){
				//保存周期信息
				String sql = "insert into loopmission_state_table (mission_id,mission_state,start_time,end_time) values (?,?,to_date(?,'"+Constants.DB_DATE_FORMAT+"'),to_date(?,'"+Constants.DB_DATE_FORMAT+"')) ";
				dao.dbUpdateByBatch(sql, loopMissionRoundsToSaveList);
			}
			// The cache is reloaded after the insert so it holds the new rows along with the
			// cur_mission_id values the database assigned to them.
			if(loopMissionRoundsToSaveList.size() > 0){
				//更新内存数据
				updateLoopMissionRoundInfo(Common.getLoopMissionRoundInfoList(), missionInfo.getMissionId());
			}
			dao.commit();
		}catch(Exception e){
			dao.rollback();
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
	}

	/**
	 * @description 创建任务执行结果
	 * @param missionId  任务ID
	 * @param nodeGroupId 节点组
	 * @param nodeIpsId	网元
	 * @param missionType 任务类型
	 * @throws Exception
	 */
	public void initMissionResults(Long missionId, String nodeGroupId, String nodeIpsId, int missionType) throws Exception {
		// Creates one row per eligible node in mission_result_table followed by the mission type,
		// with result 3, and moves the mission to state 2 in the same transaction. It returns
		// silently for a null or zero id or for type 0.
		if (missionId == null || missionId == 0 || missionType == 0)
			return;
		try {
			dao.setAutoCommit(false);
			ArrayList<String> selectCol = new ArrayList<String>();
			StringBuffer sql = new StringBuffer();
			// Rows in state 3 are excluded, so a mission in state 3 yields no row here and falls
			// through to initialisation.
			sql.append("select mst.mission_state from mission_state_table mst where mst.mission_id = " + missionId +" and mst.mission_state<>3");
			selectCol.add("mission_state");
			ArrayList<Map<String, String>> missionSateMap = null;
			try {
				missionSateMap = dao.dbSelect(sql.toString(), selectCol);
				if(missionSateMap != null && missionSateMap.size()>0){
					// A mission already in state 2 already has its result rows, so nothing is
					// inserted. The finally block still releases the connection.
					if(missionSateMap.get(0) != null && missionSateMap.get(0).get("mission_state") != null &&  "2".equals(missionSateMap.get(0).get("mission_state").trim()))
					return;
				}
			} catch (Exception e) {
				// A failure in the state check is only logged, and initialisation continues as if
				// the mission were not running.
				logger.error("", e);
			}
			sql.delete(0, sql.length());

			sql.append("select distinct nt.seq_id ");
			sql.append("from node_table nt ");
			sql.append("where 1=1 ");
			sql.append(" and nvl(nt.seq_id,-1)<> -1 ");
			sql.append(" and nt.node_state = 0 ");
			// Explicit node ids override groups. With both blank, every active node that has a
			// seq_id receives a result row.
			if(StringUtils.isNotBlank(nodeIpsId)) {
				sql.append(" and nt.NODE_ID in("+toIdList(nodeIpsId)+") ");
			} else if(StringUtils.isNotBlank(nodeGroupId)) {
				String group = dao.startWithConnectBy("select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 "," nt.group_id in ("+toIdList(nodeGroupId)+") ","group_id","parent_group_id");
				sql.append(" and nt.node_group_id in( "+group+")");
			}
			
			//获取需要保存的任务结果设备信息
			selectCol.clear();
			selectCol.add("seq_id");
			missionSateMap = dao.dbSelect(sql.toString(), selectCol);
			
			if (missionSateMap != null && missionSateMap.size() > 0) {
				//设置任务状态为正在执行
				String insertSQL = " insert into mission_result_table" + missionType + " (mission_id,seq_id,result) values (?,?,?)";
				//objs[0]=missionid,objs[1]=seqid,objs[2]=result
				LinkedList<String[]> objs = new LinkedList<String[]>();
				String[] tmpObjs;
				for (Map<String, String> maps : missionSateMap) {
					tmpObjs = new String[3];
					tmpObjs[0] = missionId + "";
					tmpObjs[1] = maps.get("seq_id") + "";
					tmpObjs[2] = "3";
					objs.add(tmpObjs);
				}
				// The state change comes before the batch insert, and both belong to the
				// transaction committed below, so neither is kept without the other.
				dao.dbUpdate("update mission_state_table mst set mst.mission_state = 2 where mst.mission_id=" + missionId);
				dao.dbUpdateByBatch(insertSQL, objs);
			}
			// The commit also runs when no node matched, and then nothing has been written.
			dao.commit();
		} catch (Exception e) {
			try {
				// A rollback failure is logged separately. The original exception is logged but
				// not rethrown, despite the throws clause.
				dao.rollback();
			} catch (Exception e1) {
				logger.error("", e1);
			}
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
	}

	/**
	 * @description 创建任务执行结果
	 * @param missionId 任务ID
	 * @param nodeGroupId 节点组
	 * @param nodeIpsId 网元
	 * @param missionType 任务类型
	 * @throws Exception
	 */
	public void initMissionResults2(Long missionId, String nodeGroupId, String nodeIpsId, int missionType) throws Exception {
		// Unlike initMissionResults, this runs only for a mission in state 1 and rethrows failures
		// after rolling back. Only type-0 nodes inside a server IP segment get a result row with
		// result 3.
		if (missionId == null || missionId == 0 || missionType == 0)
			return;
		try {
			dao.setAutoCommit(false);
			//查询任务状态的SQL语句
			ArrayList<String> missionState = new ArrayList<String>();
			StringBuffer missionSql = new StringBuffer();
			missionState.add("mission_state");
			// Any state other than 1 yields no row, and the method returns before touching nodes.
			missionSql.append("select mst.mission_state from mission_state_table mst where mst.mission_id = " + missionId +" and mst.mission_state = "+1);
			ArrayList<Map<String, String>> missionSateMap = dao.dbSelect(missionSql.toString(), missionState);
			if(missionSateMap == null || missionSateMap.size() ==0)
				return;
			/*获取节点信息的SQL语句*/
			ArrayList<String> selectCol = new ArrayList<String>();
			StringBuffer sql = new StringBuffer();
			selectCol.add("seq_id");
			selectCol.add("node_type");
			sql.append("select distinct nt.seq_id,nt.node_type ");
			sql.append("from node_table nt ");
			sql.append("where 1 = 1 ");
			sql.append(" and nvl(nt.seq_id,-1)<> -1 ");
			sql.append(" and nt.node_state = 0 ");
			if(StringUtils.isNotBlank(nodeIpsId)) {
				sql.append(" and nt.NODE_ID in("+toIdList(nodeIpsId)+") ");
			} else if(StringUtils.isNotBlank(nodeGroupId)) {
				String group = dao.startWithConnectBy("select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 "," nt.group_id in ("+toIdList(nodeGroupId)+") ","group_id","parent_group_id");
				sql.append(" and nt.node_group_id in( "+group+")");
			}
			ArrayList<Map<String, String>> nodeMapList = dao.dbSelect(sql.toString(), selectCol);
			if (nodeMapList != null && nodeMapList.size() > 0) {
				//利用node的结果集和omNodeMapList的结果集比较，类型为0且存在于omNodeMapList中的节点不生成结果
				StringBuffer ids = new StringBuffer("0");
				for(Map<String, String> map : nodeMapList) {
					if (StringUtils.isNotEmpty(map.get("seq_id"))) {
						ids.append(","+map.get("seq_id"));
					}
				}
				// In single-deployment mode only this server's segments count. Otherwise the
				// segments of every server with server_state '0' whose segment_state is not -1 are
				// used.
				boolean missionSingle = Constants.MISSION_SINGLE.equals("1");
				StringBuffer msSql = new StringBuffer("");
				if(missionSingle){
					Long serverId = Common.getServerTable().getId();
					msSql.append("and sis.server_id=");
					msSql.append(serverId);
					msSql.append(" ");
				}
				ArrayList<String> ipnSegmentFields=new ArrayList<String>();;
				StringBuffer ipnSegmentSQL=new StringBuffer("select sis.start_ipn,sis.end_ipn from server_ip_segment sis left join server_table st on st.id = sis.server_id where st.server_state='0' and nvl(sis.segment_state,0) <>-1 ");
				ipnSegmentSQL.append(msSql);
				ipnSegmentFields.add("start_ipn");
				ipnSegmentFields.add("end_ipn");
				ArrayList<Map<String, String>> omNodeMapList = dao.dbSelect(ipnSegmentSQL.toString(),ipnSegmentFields);
				//获取不在服务器IP段内的节点的SQL语句
				StringBuffer omNodeSql = new StringBuffer("select distinct nt.seq_id from node_table nt where 1=1 ");
				// Each segment adds an outside-range condition. With no segments none is added, so
				// every node counts as outside, and every type-0 node is skipped below.
				if(omNodeMapList != null && omNodeMapList.size()>0){
					for(Map<String, String> map : omNodeMapList){
						omNodeSql.append(" and (ipn < '"+map.get("start_ipn")+"' or ipn > '"+map.get("end_ipn")+"')");
					}
				}	
				omNodeSql.append("and nt.seq_id in ("+ids+")");
				ArrayList<String> omNodeFields = new ArrayList<String>();
				omNodeFields.add("seq_id");
				// The variable is reused and now holds the seq_ids of target nodes outside every
				// segment, not segment bounds.
				omNodeMapList = dao.dbSelect(omNodeSql.toString(), omNodeFields);
				//设置任务状态为正在执行
				String insertSQL = " insert into mission_result_table" + missionType + " (mission_id,seq_id,result,result_desc) values (?,?,?,?)";
				//结果集，每个元素为一条记录，结构如下 objs[missionId,seqId,state,result_desc]
				LinkedList<String[]> objs = new LinkedList<String[]>();
				// The label lets a match in the inner loop skip the node entirely, so no row is
				// written for it.
				outer:
				for(Map<String, String> nodeMap : nodeMapList) {
					if("0".equals(nodeMap.get("node_type"))) {
						if(omNodeMapList != null && omNodeMapList.size()>0){
						for (Map<String, String> map : omNodeMapList) {
							if (nodeMap.get("seq_id").equals(map.get("seq_id"))) {
									continue outer;
								}
							}
						}
						// A type-0 node inside a segment gets result 3 and no description.
						objs.add(new String[]{missionId + "",nodeMap.get("seq_id")+ "","3", null});
					} else {
						// Nodes of other types still get a row, with result 1 and the not-server
						// message key as description.
						objs.add(new String[]{missionId + "",nodeMap.get("seq_id")+ "","1", "i18n_server.MissionConstants.ERROR_RESULT_NOT_SERVER_n81i"});
					}
				}
				// The mission moves to state 2, with a timestamped running note in AUTO_DESC. The
				// update is bound through dbUpdate's extra parameters.
				dao.dbUpdate("update mission_state_table mst set mst.mission_state =? , mst.AUTO_DESC=? where mst.mission_id=?", 2,format.format(System.currentTimeMillis())+" "+"i18n_server.MissionConstants.NOTICE_TASK_RUNNING_n81i",missionId);
				dao.dbUpdateByBatch(insertSQL, objs);
			} else {
				//任务可执行设备为空	
				dao.dbUpdate("update mission_state_table mst set mst.mission_state = ? , mst.AUTO_DESC=? where mst.mission_id= ?", 4,format.format(System.currentTimeMillis())+" "+"i18n_server.MissionConstants.ERROR_TASK_NO_USED_NODE_n81i"+"；",missionId);
			}
			// One commit covers either branch: the state 2 update plus inserts, or the state 4
			// update when no node was found.
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			// The rollback undoes both the state change and any inserted rows before the error
			// reaches the caller.
			throw e;
		} finally {
			dao.clearConn();
		}
	}

	/**
	 * 将逗号分隔的ID串转换为数值ID列表
	 */
	private static String toIdList(String ids) {
		// Splits on commas, skips blank parts, trims each part and re-joins the parsed longs. For
		// example, " 12, ,007" becomes "12,7", and input that is all blanks gives "". A
		// non-numeric part throws NumberFormatException.
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			if (StringUtils.isBlank(id)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(Long.parseLong(id.trim()));
		}
		return sb.toString();
	}

	/**
	 * 循环任务初始化节点结果
	 * @param curMissionId
	 * @param nodeGroupId
	 * @param nodeIpsId
	 * @param resultValue
	 * @throws Exception
	 */
	public void initLoopMissionResults2(Long curMissionId, String nodeGroupId, String nodeIpsId, int resultValue) throws Exception {
		// Creates mission_result_table4 rows for one round, identified by cur_mission_id, only if
		// the round is not in a finishing state and has no result rows yet. resultValue 40 marks
		// nodes with an earlier successful round as 40 and the rest as 3. Failures roll back and
		// are rethrown.
		if (curMissionId == null || curMissionId == 0) {
			return;
		}
		try {
			dao.setAutoCommit(false);
			ArrayList<String> msFields = new ArrayList<>();
			StringBuffer msSQL = new StringBuffer();
			msFields.add("mission_state");
			// Rounds in MISSION_STATE_FINISHING or MISSION_STATE_CANCEL_FINISHING yield no row, so
			// they are left alone.
			msSQL.append("select mst.mission_state from loopmission_state_table mst where mst.cur_mission_id = " + curMissionId
					+ " and (mst.mission_state <> " + MissionConstants.MISSION_STATE_FINISHING + " and mst.mission_state <>" + MissionConstants.MISSION_STATE_CANCEL_FINISHING + ")");
			ArrayList<Map<String, String>> missionSateMap = dao.dbSelect(msSQL.toString(), msFields);
			if (missionSateMap == null || missionSateMap.size() == 0) {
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
				// The seq_id list starts with "0" so the later in (...) clause is never empty.
				StringBuffer uuidStr = new StringBuffer("0");
				for (Map<String, String> map : nodeMapList) {
					if(StringUtils.isNotEmpty(map.get("seq_id"))){
						uuidStr.append(",").append(map.get("seq_id"));
					}
				}
				
				// As in initMissionResults2, single-deployment mode limits the segments to this
				// server's own.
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
				
				
				// Rows are written only for this round's cur_mission_id, never for the parent
				// mission.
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
				// Rows are built only when the round has none yet, so a repeated call inserts
				// nothing, though the state update below still runs.
				if (hasRltList != null && hasRltList.size() == 0) {
					for (Map<String, String> nodeMap : nodeMapList) {
						String seqIdTmp = nodeMap.get("seq_id")+"";
						// Type-0 nodes are checked against the server segments. Other types get a
						// result-1 row straight away.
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
									// Wrapping the id in commas makes the match exact. With
									// ",12,15," the node 1 does not match, because ",1," is not
									// found.
									if(!okSeqIds.contains("," + seqIdTmp + ",")){
										System.out.println("下发失败的seq"+seqIdTmp);
										logger.info("下发失败的seq"+seqIdTmp);
										// 任务分配失败的才需要部分重装
										hasAssignFailNode = true;
										// A node with no earlier success starts at 3 and flags the
										// round for partial reinstall. A node with a success is
										// recorded with resultValue.
										params.add(new String[] { curMissionId + "", seqIdTmp, "3", null });
									}else{
										params.add(new String[] { curMissionId + "", seqIdTmp, resultValue + "", null });
									}
								}else{
									params.add(new String[] { curMissionId + "", seqIdTmp, resultValue + "", null });
								}
							}
						}else{
							// A node of another type gets result 1 and the not-server message key.
							params.add(new String[] { curMissionId + "", seqIdTmp, "1", "i18n_server.MissionConstants.ERROR_RESULT_NOT_SERVER_n81i" });
						}
					}
				}
				//需要部分重装的节点
				if(hasAssignFailNode){
					// When some node failed earlier, the parent mission id is added to Common's
					// assign-fail set.
					MissionStateTable mission = getMissionInfoByCurMissionId(curMissionId);
					String[] missIds = new String[1];
					if(mission != null && mission.getMissionId() != null){
						missIds[0] = mission.getMissionId()+"";
						Common.addAssignFailMissionIds(mission.getMissionId()+"");
					}
				}
				// resultValue 3 puts the round in state 2 and 5 puts it in state 6. Other values,
				// such as 40, leave the round state to the caller.
				if (resultValue == 3) {
					dao.dbUpdate("update loopmission_state_table mst set mst.mission_state =? where mst.cur_mission_id=?", Integer.valueOf(2), curMissionId);
				} else if (resultValue == 5) {
					dao.dbUpdate("update loopmission_state_table mst set mst.mission_state =? where mst.cur_mission_id=?", Integer.valueOf(6), curMissionId);
				}
				// The batch runs even when params is empty, which happens when the round already
				// has rows.
				dao.dbUpdateByBatch(sql, params);
			}else{
				//下发的节点无任何可用节点，记录说明并更新任务状态
				dao.dbUpdate("update mission_state_table mst set mst.AUTO_DESC=? where mst.mission_id in (select lmst.mission_id from loopmission_state_table lmst where lmst.cur_mission_id=? )",format.format(new Date())+" "+"i18n_server.MissionConstants.ERROR_TASK_RUND_NO_USED_NODE_n81i；",curMissionId);
				// When no node is available, the parent mission gets a note in AUTO_DESC and the
				// round is set to state 4.
				dao.dbUpdate("update loopmission_state_table mst set mst.mission_state = ? where mst.cur_mission_id= ?",Integer.valueOf(4),curMissionId);
			}
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			// Rollback undoes every write of this call before the exception reaches the caller.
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
		// Works like initLoopMissionResults2, but every node gets resultVal and the given detail.
		// Type-0 nodes outside all segments still get a row, carrying the unmanaged-node key, and
		// no earlier-round lookup is made.
		if (curMissionId == null || curMissionId == 0) {
			return;
		}
		// A null detail is stored as an empty string rather than null.
		String rltDetailStr = (resultDetail == null)?"":resultDetail+"";
		try {
			dao.setAutoCommit(false);
			ArrayList<String> msFields = new ArrayList<>();
			StringBuffer msSQL = new StringBuffer();
			msFields.add("mission_state");
			msSQL.append("select mst.mission_state from loopmission_state_table mst where mst.cur_mission_id = " + curMissionId
					+ " and (mst.mission_state <> " + MissionConstants.MISSION_STATE_FINISHING + " and mst.mission_state <>" + MissionConstants.MISSION_STATE_CANCEL_FINISHING + ")");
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
				// No server filter is applied here: the segments of every active server count,
				// whatever the deployment mode.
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
				// As above, rows are inserted only for a round that has no result rows yet.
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
							// An unmanaged type-0 node gets the unmanaged-node message key with
							// the same result and detail as the rest.
							if (unMana) {
								params.add(new String[] { curMissionId + "", seqIdTmp, resultVal + "",rltDetailStr,"i18n_server.MissionConstants.ERROR_RESULT_UN_MANAGEMENT_NODE_n81i" });
								continue;
							}
							params.add(new String[] { curMissionId + "", seqIdTmp, resultVal + "", rltDetailStr, null });
							continue;
						}
						// Nodes that are not type 0 get the not-server message key.
						params.add(new String[]{ curMissionId + "", seqIdTmp,resultVal + "",rltDetailStr, "i18n_server.MissionConstants.ERROR_RESULT_NOT_SERVER_n81i" });
					}
				}

				// The round state follows resultVal the same way as in initLoopMissionResults2: 3
				// gives state 2 and 5 gives state 6.
				if (resultVal == 3) {
					dao.dbUpdate("update loopmission_state_table mst set mst.mission_state =? where mst.cur_mission_id=?", Integer.valueOf(2), curMissionId);
				} else if (resultVal == 5) {
					dao.dbUpdate("update loopmission_state_table mst set mst.mission_state =? where mst.cur_mission_id=?", Integer.valueOf(6), curMissionId);
				}
				dao.dbUpdateByBatch(sql, params);
			}
			// When no node is found, the commit finishes the call without writing anything.
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			throw e;
		} finally {
			dao.clearConn();
		}
	}

	/**
	 * 查询上个周期任务下发失败的节点信息
	 * @param curMissionId
	 * @return
	 */
	private String getAssignFailSeqIdsByMiss(Long curMissionId) {
		// Returns the nodes of the latest earlier round in state 3 of the same loop mission whose
		// result is 1 with detail 41, for example ",12,15,". It returns "," when none are found or
		// on error.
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
				// Only rounds numbered below the given one count, so the current round never
				// supplies its own failures.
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
			logger.error("The node that failed to query the current task during the previous cycle is curMissionId="+curMissionId+" abnormal",e);
		}
		return assignFailSeqIds.toString();
	}

	/**
	 * Obtain the seq_ids of the nodes that succeeded in the earlier rounds of the loop task
	 * that the given round belongs to, as a comma-separated list that starts and ends with a comma
	 * @param curMissionId
	 * @return
	 */
	private String getAssignSuccessSeqIdsByMiss(Long curMissionId){
		// Collects every node with result 0, 40, 50, 60, 70 or 80 in any earlier round of the same
		// loop mission, with no duplicates. The result starts and ends with a comma, for example
		// ",12,15,", and is just "," when nothing is found or on error.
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
				// Any lower cur_mission_id of the same parent mission counts, whatever that
				// round's state.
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
		// Returns ids of running, unexpired type 4 loop missions whose newest round in state 2 or
		// 3 has every result row at result 1 with detail 41. For each, the first later round
		// covering now is initialised, and later rounds already ended are set to state 4.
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
			final Date sysdateD  = new Date();
			// One timestamp is used for every comparison in this pass, so rounds cannot move
			// between the current and expired classes while it runs.
			final String sysdate = format.format(sysdateD);
			missSQL.append(" select tmp.mission_id,tmp.maxCurMissId cur_mission_id,tmp.nodeNum,tmp.assignFailNum,mpt4.node_groups_id,mpt4.node_ips_id ");
			missSQL.append(" from (  ");
			// count(*) counts the newest round's result rows. A round without results still
			// produces one joined row with a null result, so nodeNum 1 and assignFailNum 0 keep it
			// out.
			missSQL.append("       select tmp1.mission_id,tmp1.maxCurMissId,count(*) nodeNum, ");
			missSQL.append("              sum(case when mrt4.result=1 and mrt4.result_detail=41 then 1 else 0 end) assignFailNum        ");
			missSQL.append("       from  ");
			missSQL.append("       (  ");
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
			missSQL.append(" where tmp.nodeNum=assignFailNum  and tmp.mission_id is not null and tmp.maxCurMissId is not null ");
			
			ArrayList<Map<String, String>> missMapList = dao.dbSelect(missSQL.toString(), missFields);
			if(missMapList!=null&&missMapList.size()>0){
				// Later rounds with no results are split into toAssign, which covers the moment
				// now, and assignFail, which has already ended. Each row fills at most one of the
				// two columns.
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
						// getMessionById may return an object with only null fields.
						// checkAndInitMissionCycle then returns early and the round cache is not
						// extended.
						MissionStateTable mission=getMessionById(missId);
						
						String nodeGroupIds=map.get("node_groups_id");
						String nodeIds = map.get("node_ips_id");
						
						ArrayList<Map<String, String>> missCurMissMapList = dao.dbSelect(initRltCurMissIdSql,curMissFields,missId,curMissId);
						// Only the first round that is due is initialised. Any other toAssign rows
						// in this pass are skipped by the flag.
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
											// Date.compareTo returns 1 when the round ends after
											// the captured time, so the loop stops at the first
											// cached round still open. When none is open,
											// roundInfo keeps the last round in the list.
											if(roundInfo.getEndTime().compareTo(sysdateD)==1){
												break;
											}
										}
										logger.info("当前轮次的id"+roundInfo.getCurMissionId()+",主id"+missId);
									}
									if(roundInfo!=null){
										// Only rounds in state 0 or 1 are initialised.
										// initLoopMissionForAssignFail with resultVal 3 sets the
										// database round to state 2, and the cached object is
										// updated to match.
										if(roundInfo.getMissionState()!=null&&(roundInfo.getMissionState()==0l||roundInfo.getMissionState()==1l)){
											//Initialize the results of this round, then mark the round as state 2
											initLoopMissionForAssignFail(toAssignCurMissId, nodeGroupIds, nodeIds, 3, null);
											roundInfo.setMissionState(2l);
										}
									}
									
									// Clearing the flag makes the remaining rows go through the
									// assignFail branch or be skipped.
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
									if(roundInfo!=null){
										// The expired round is set to state 4 in the database by
										// its own cur_mission_id, and the cached round found by
										// time is set to 4.
										updateLoopMissionState(assignFailCurMissId, 4);
										roundInfo.setMissionState(4l);
									}
								}
							}
						}
					}
				}
				return assignFailMissIds;
			}
		} catch (Exception e) {
			// Errors are only logged. The ids collected before the failure are still returned.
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
		// Rounds in state 3 yield no row, so they pass the check and get initialised.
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
			// A failed state check is logged and initialisation continues.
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
												
		if (StringUtils.isNotBlank(nodeIpsId)) {
			// Explicit node ids again override groups, and both blank means every active node with
			// a seq_id.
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
			// Auto-commit is turned off only after the node query, so the state update and the
			// inserts share one transaction.
			dao.setAutoCommit(false);
			if ((rs != null)&&(rs.size() > 0)) {
				String sql = " insert into mission_result_table4 (mission_id,seq_id,result) values (?,?,?)";
				LinkedList<String[]> params = new LinkedList<String[]>();
				for (Map<String, String> maps : rs) {
					// Every node gets the same resultValue. No server segment filter applies here.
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
				// A rollback failure is logged, and the original error is logged after it without
				// being rethrown.
				logger.error("",e1);
			}
			logger.error("",e);
		}
		finally{dao.clearConn();}
	}
	
	/**
	 * According to the mission id query the relevant parameters of a type 1 task
	 * 
	 * @param missionId
	 * @return
	 */
	public Task1 getTask1ById(Long missionId) {
		// Returns null for a null or zero id. When no row exists or the query fails, it returns an
		// empty Task1.
		if (missionId == null || missionId == 0l)
			return null;
		Task1 task1 = new Task1();
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mpt1.node_groups_id,mpt1.command_para,mpt1.NODE_IPS_ID ");
		searchSQL.append("from mission_parameter_table1 mpt1 ");
		// Only the first row is read, and blank columns are stored as null.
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
			// A null mId throws at longValue inside the try, so it is logged and the method
			// returns null.
			rs = dao.dbSelect("select st.system_ip from system_table st,mission_state_table mst where mst.system_id = st.system_id and  mst.mission_id='"+mId.longValue()+"'", fields);
			if (rs != null && !rs.isEmpty()) {
				Map<String, String> map = rs.get(0);
				// Surrounding whitespace is trimmed, and an empty value becomes null and is logged
				// after the query.
				hostIp = StringUtils.isEmpty(map.get("system_ip")) ? null : StringUtils.trim(map.get("system_ip"));
			}
		} catch (Exception e) {
			logger.error("MissionId is："+mId+" ServerIp acquisition failure",e);
		} finally {
			dao.clearConn();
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
			// The value goes through the same trimming and empty handling as getHostIpByMissionId,
			// looked up by system id alone.
			rs = dao.dbSelect("select st.system_ip from system_table st where st.system_id='"+systemId.longValue()+"'", fields);
			if (rs != null && !rs.isEmpty()) {
				Map<String, String> map = rs.get(0);
				hostIp = StringUtils.isEmpty(map.get("system_ip")) ? null : StringUtils.trim(map.get("system_ip"));
			}
		} catch (Exception e) {
			logger.error("SystemId 为："+systemId+" ServerIp acquisition failure",e);
		} finally {
			dao.clearConn();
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
		// Returns the mission's files in id order. Each FileComment gets the name, two 0L values
		// and the MD5 from the table. The list is empty when there are no rows or on error.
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
					pushFileList.add(new FileComment(map.get("file_name"),0L, 0L,map.get("md5_value")));
				}
				return pushFileList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dao.clearConn();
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
		// Builds the same list from the same query as getMissionFileInformations, with the same
		// empty result on error.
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
		} finally {
			dao.clearConn();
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
		// Returns true only when the file exists and its MD5 string equals md5Val exactly,
		// including letter case. On a mismatch the file is deleted before returning false. An
		// IOException returns false and leaves the file in place.
		File file = new File(fileSrc);
		try {
			if (!file.exists()) {
				return false;
			}
			String md5Val0 = MD5Util.getFileMD5String(file);
			if (md5Val0.equals(md5Val)) {
				return true;
			} else {
				file.delete();
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * 监控服务内部服务类
	 * 
	 */

	/* 设备软件升级任务信息 Task4 */
	/**
	 * 根据任务ID获取任务内容
	 * 
	 * @param missionId
	 * @return
	 */
	public Task4 getTask4ById(Long missionId) {
		// Returns null for a null or zero id. On error or with no row it returns an empty Task4,
		// and blank columns stay null.
		if (missionId == null || missionId == 0) {
			return null;
		}
		Task4 task4 = new Task4();
		/* 任务信息SQL */
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mpt4.command_Type, ");
		searchSQL.append("mpt4.command_ename, ");
		searchSQL.append("mpt4.command_para, ");
		searchSQL.append("mpt4.node_groups_id, ");
		searchSQL.append("mpt4.NODE_IPS_ID, ");
		searchSQL.append("mpt4.max_return, ");
		searchSQL.append("mpt4.version ");
		searchSQL.append("from mission_parameter_table4 mpt4 ");
		searchSQL.append("where mpt4.mission_Id='" + missionId + "' ");
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("command_Type");
		fields.add("command_ename");
		fields.add("command_para");
		fields.add("node_groups_id");
		fields.add("NODE_IPS_ID");
		fields.add("version");
		ArrayList<Map<String, String>> rs = null;
		try {
			rs = dao.dbSelect(searchSQL.toString(), fields);
			// This reader splits command_para on ";", while getMissionForAgentStart splits the
			// same column on "|".
			String split = ";";
			if(rs!=null && rs.size()>0){
				Map<String, String> maps = rs.get(0);
				task4.setCommandName(maps.get("command_ename"));
				task4.setCommandType(StringUtils.isEmpty(maps.get("command_Type")) ? null : Long.parseLong(maps.get("command_Type")));
				task4.setVersion(StringUtils.isEmpty(maps.get("version")) ? null :Long.valueOf(Long.parseLong(maps.get("version"))));
				task4.setNodeGroupsId(StringUtils.isEmpty(maps.get("node_groups_id")) ? null : maps.get("node_groups_id"));
				task4.setNodeIpsId(StringUtils.isEmpty(maps.get("NODE_IPS_ID")) ? null : maps.get("NODE_IPS_ID"));
				if(StringUtils.isNotEmpty(maps.get("command_para"))){
					StringBuffer newStrs = new StringBuffer();
					// Each part that parses as a COMMON_DATE_FORMAT date becomes epoch
					// milliseconds. For example, "x;<date>" becomes "x;<millis>" once the leading
					// separator is removed below.
					String[] strs = maps.get("command_para").split(split);
					for(String str : strs){
						if(DateUtil.isDate(str, Constants.COMMON_DATE_FORMAT)){
							newStrs.append(split + format.parse(str).getTime());
						}else{
							newStrs.append(split+str);
						}
					}
					newStrs = newStrs.length() > 0 ? newStrs.delete(0, split.length()) : newStrs;
					task4.setCommandParam(newStrs.toString());
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return task4;
	}

	
	/* 设备文件传送任务信息 Task6 */
	/**
	 * 根据任务ID获取任务内容
	 * 
	 * @param missionId
	 * @return
	 */
	public Task6 getTask6ById(Long missionId) {
		if (missionId == null || missionId == 0) {
			return null;
		}
		// Returns null for a null or zero id. On error or with no row it returns an empty Task6.
		Task6 task6 = new Task6();
		/* 任务信息SQL */
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mpt6.command_Type, ");
		searchSQL.append("mpt6.command_ename, ");
		searchSQL.append("mpt6.command_para, ");
		searchSQL.append("mpt6.node_groups_id, ");
		searchSQL.append("mpt6.NODE_IPS_ID, ");
		searchSQL.append("mpt6.source_path, ");
		searchSQL.append("mpt6.target_path, ");
		searchSQL.append("mpt6.check_value, ");
		searchSQL.append("mpt6.old_task_id, ");
		searchSQL.append("to_char(mpt6.start_time,'"+Constants.DB_DATE_FORMAT+"') start_time, ");
		searchSQL.append("mpt6.version ");
		searchSQL.append("from mission_parameter_table6 mpt6 ");
		searchSQL.append("where mpt6.mission_Id='" + missionId + "' ");
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("command_Type");
		fields.add("command_ename");
		fields.add("command_para");
		fields.add("source_path");
		fields.add("target_path");
		fields.add("check_value");
		fields.add("start_time");
		fields.add("node_groups_id");
		fields.add("NODE_IPS_ID");
		fields.add("old_task_id");
		fields.add("version");
		ArrayList<Map<String, String>> rs = null;
		try {
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if(rs!=null && rs.size()>0){
				Map<String, String> maps = rs.get(0);
				task6.setCommandName(maps.get("command_ename"));
				task6.setCommandType(StringUtils.isEmpty(maps.get("command_Type")) ? null : Long.parseLong(maps.get("command_Type")));
				task6.setCommandParam(maps.get("command_para"));
				task6.setVersion(StringUtils.isEmpty(maps.get("version")) ? null :Long.valueOf(Long.parseLong(maps.get("version"))) );
				task6.setNodeGroupsId(StringUtils.isEmpty(maps.get("node_groups_id")) ? null : maps.get("node_groups_id"));
				task6.setNodeIpsId(StringUtils.isEmpty(maps.get("NODE_IPS_ID")) ? null : maps.get("NODE_IPS_ID"));
				task6.setOldTaskId(StringUtils.isEmpty(maps.get("old_task_id")) ? null : Long.valueOf(Long.parseLong(maps.get("old_task_id"))));
				// source_path is passed on unchanged here, while getMissionForAgentStart trims it
				// through SocketUtils.removeTimeTagFileName.
				task6.setFileName(maps.get("source_path"));
				task6.setDestPath(maps.get("target_path"));
				task6.setMd5Value(maps.get("check_value"));
				// Upgrade time is converted to epoch milliseconds from the to_char text.
				task6.setUpgradeTime(StringUtils.isEmpty(maps.get("start_time")) ? null : Long.valueOf(format.parse(maps.get("start_time")).getTime()));
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return task6;
	}
	
	/**
	 * 任务执行结果信息组装（仅执行中的结果）
	 * @param missionId
	 * @param missionType
	 * @return
	 */
	public ArrayList<MissionResult> getMissionResultsForTask(long missionId, int missionType) {
		// Returns the rows of mission_result_table plus the type whose result is 3, with a null
		// result read as 3, and adds each node's IP. It returns null for a zero id or type, and an
		// empty list on error.
		if (missionType == 0 || missionId == 0) {
			return null;
		}
		ArrayList<MissionResult> mrList = new ArrayList<MissionResult>();
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mrt.mission_id, ");
		searchSQL.append("nt.node_ip, ");
		searchSQL.append("mrt.seq_id, ");
		searchSQL.append("nvl(mrt.result,3) result ");
		searchSQL.append("from mission_result_table" + missionType + " mrt ");
		searchSQL.append("left join (select distinct node_ip,ipn,seq_id from node_table n ) nt on nt.seq_id=mrt.seq_id ");
		searchSQL.append("where mrt.mission_id = " + missionId + " ");
		searchSQL.append("and nvl(mrt.result,3) =3 ");
		// getIpnSelect supplies extra where text that is appended to the query as it stands.
		searchSQL.append(getIpnSelect());
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("node_ip");
		fields.add("result");
		fields.add("seq_id");
		ArrayList<Map<String, String>> rs = null;
		try {
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if(rs!=null && rs.size()>0){
				for(Map<String, String> maps : rs){
					MissionResult result = new MissionResult();
					result.setMissionId(Long.parseLong(maps.get("mission_id")));
					result.setNodeIp(maps.get("node_ip"));
					// Only a null seq_id is mapped to null. An empty string would reach parseLong,
					// throw, and end the loop.
					result.setUuid(maps.get("seq_id")==null ? null : Long.parseLong(maps.get("seq_id")));
					result.setResult(maps.get("result")==null ? null : Long.parseLong(maps.get("result")));
					mrList.add(result);
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return mrList;
	}
	
	/**
	 * 循环任务执行结果信息组装（mission_result_table + missionType）
	 * @param missionId
	 * @param missionType
	 * @param resultVal 结果状态，为空时不按结果过滤
	 * @return
	 */
	public ArrayList<MissionResult> getMissionResultsForLoopTask(long missionId, int missionType, Integer resultVal) {
		// Gathers results across all rounds of a parent loop mission by joining each row's
		// mission_id to a round's cur_mission_id. A null resultVal adds no result filter.
		if (missionType == 0 || missionId == 0) {
			return null;
		}
		ArrayList<MissionResult> mrList = new ArrayList<MissionResult>();
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mrt.mission_id, ");
		searchSQL.append("nt.node_ip, ");
		searchSQL.append("mrt.seq_id, ");
		searchSQL.append("nvl(mrt.result,3) result ");
		searchSQL.append("from mission_result_table" + missionType + " mrt ");
		searchSQL.append("left join loopmission_state_table lmst on lmst.cur_mission_id = mrt.mission_id ");
		searchSQL.append("left join (select distinct node_ip,ipn,seq_id from node_table n) nt on nt.seq_id=mrt.seq_id ");
		searchSQL.append("where lmst.mission_id = " + missionId + " ");
		if(resultVal != null){
			searchSQL.append("and nvl(mrt.result,3) ="+resultVal);
		}
		searchSQL.append(getIpnSelect());
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("node_ip");
		fields.add("result");
		fields.add("seq_id");
		ArrayList<Map<String, String>> rs = null;
		try {
			logger.debug(searchSQL.toString());
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if(rs!=null && rs.size()>0){
				for(Map<String, String> maps : rs){
					MissionResult result = new MissionResult();
					result.setMissionId(Long.parseLong(maps.get("mission_id")));
					result.setNodeIp(maps.get("node_ip"));
					result.setUuid(maps.get("seq_id")==null ? null : Long.parseLong(maps.get("seq_id")));
					result.setResult(maps.get("result")==null ? null : Long.parseLong(maps.get("result")));
					mrList.add(result);
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return mrList;
	}

	/**
	 * 循环任务执行结果信息组装（按当前轮次的任务ID获取）（mission_result_table4）
	 * @param curMissionId
	 * @param resultVal 结果状态
	 * @return
	 */
	public ArrayList<MissionResult> getMissionResultsForLoopTaskByCurMissId(long curMissionId, Integer resultVal) {
		// Reads results for one round of a type 4 loop mission by its cur_mission_id. Unlike the
		// method above, a null resultVal returns null, and a null result is not treated as 3.
		int missionType = 4;
		if (curMissionId == 0 || resultVal == null) {
			return null;
		}
		ArrayList<MissionResult> mrList = new ArrayList<MissionResult>();
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mrt.mission_id, ");
		searchSQL.append("nt.node_ip, ");
		searchSQL.append("mrt.seq_id, ");
		searchSQL.append("mrt.result result ");
		searchSQL.append("from mission_result_table" + missionType + " mrt ");
		searchSQL.append("left join (select distinct node_ip,ipn,seq_id from node_table n) nt on nt.seq_id=mrt.seq_id ");
		searchSQL.append("where mrt.mission_id = " + curMissionId + " ");
		// resultVal cannot be null here because the guard above already returned, so the filter is
		// always added.
		if(resultVal != null){
			searchSQL.append("and mrt.result ="+resultVal);
		}
		searchSQL.append(getIpnSelect());
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("node_ip");
		fields.add("result");
		fields.add("seq_id");
		ArrayList<Map<String, String>> rs = null;
		try {
			logger.debug(searchSQL.toString());
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if(rs!=null && rs.size()>0){
				for(Map<String, String> maps : rs){
					MissionResult result = new MissionResult();
					result.setMissionId(Long.parseLong(maps.get("mission_id")));
					result.setNodeIp(maps.get("node_ip"));
					result.setUuid(maps.get("seq_id")==null ? null : Long.parseLong(maps.get("seq_id")));
					result.setResult(maps.get("result")==null ? null : Long.parseLong(maps.get("result")));
					mrList.add(result);
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return mrList;
	}

	/* 结果入库 */

	/**
	 * 执行结果信息采集统一入口（批量入库保存并记录日志）
	 * <p>同时，针对<code>missionType=4</code>的，若循环标识为1或-1，
	 * 则会检查循环任务并初始化该轮次对应的轮询结果表</p>
	 * 
	 * @param missiontype
	 *            任务类型
	 * @param mr2List
	 *            结果集合
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public void updateMissionResult2ByBatch(int missiontype,
			List<MissionResult2> mr2List) throws Exception {
		// Rewrites each incoming result against its round, sends cancels for missions in state 6,
		// and writes results in batches of Constants.DB_EXECUTE_BATCH. It then extends or
		// refreshes rounds for every loop mission seen. Exceptions propagate, and the connection
		// is released.
		List<String[]> params = new ArrayList<String[]>();
		try {
			if (mr2List != null && mr2List.size() > 0) {
				new EmailService(dao);
				// Parameter order must match getUpdateSQL. Type 4 takes result, description, file
				// info, detail, mission id and seq_id; other types take result, description,
				// mission id and seq_id.
				String sql = getUpdateSQL(missiontype);
				int count = 0;
				// Holds ",uuid:missionId," keys, so each node gets at most one cancel per mission
				// in a single call.
				StringBuffer cancelMissionStore = new StringBuffer(",");
				// 在所有任务进行修改结果之后，检查是否还有异常的循环测试结果，进行初始化操作
				List<MissionStateTable> loopMissionIdofInsertRltList = new ArrayList<MissionStateTable>();
				Iterator<MissionResult2> mrIte = mr2List.iterator();
				while (mrIte.hasNext()) {
					MissionResult2 mr = mrIte.next();
					// Results lacking a mission id, type or node id are dropped, without a log
					// entry.
					if(mr == null || mr.getMissionId() == null || mr.getMissionType() == null || mr.getUuid() == null){
						continue;
					}
					// By default a result is written under the mission id it carries. For loop
					// results this is replaced below by the matching round's cur_mission_id.
					Long resultsMissionId = mr.getMissionId();
					// 循环任务情况下
					if(mr.getMissionType().longValue() == 4L
							&& mr.getLoopFlag() != null 
							&& (mr.getLoopFlag().longValue() == 1L
							|| mr.getLoopFlag().longValue() == -1L)){	// 标识为循环任务，需要调整下mission_id的值
						MissionStateTable mission = Common.getLoopMissionInfoMap().get(mr.getMissionId());
						// The object is recorded before any reload, so the list may hold null for
						// a mission that was not cached. Those entries are skipped later.
						loopMissionIdofInsertRltList.add(mission);
						if(mission == null){
							updateLoopMissionInfo(Common.getLoopMissionInfoMap(), mr.getMissionId());
							mission = Common.getLoopMissionInfoMap().get(mr.getMissionId());
							if(mission == null){
								// As a last resort the mission is read directly and cached, even
								// when that read returns an object with only null fields.
								mission = getMessionById(mr.getMissionId());
								Common.getLoopMissionInfoMap().put(mr.getMissionId(), mission);
							}
						}
						// 通过本地缓存进行判断
						LoopMissionRoundInfo roundInfo = getRoundInfoFromCommonList(mr);
						// 获取最新任务信息
						if(roundInfo == null){
							// 获取新的round
							if(mission == null || mission.getMissionState() == null
									|| mission.getMissionState().longValue() == 6L
									|| mission.getMissionState().longValue() == 7L){ 
								// A mission in state 6 or 7, or without a state, only has its
								// round cache reloaded. Any other mission may get new rounds from
								// checkAndInitMissionCycle.
								updateLoopMissionRoundInfo(Common.getLoopMissionRoundInfoList(), mr.getMissionId());
							}else{	//校验未执行的循环测试周期列表的时间，是否需要进行开始
								checkAndInitMissionCycle(mission);
							}
							// 重新获取
							roundInfo = getRoundInfoFromCommonList(mr);
							// The database lookup uses the result's start time in the same
							// start-inclusive, end-exclusive window as the cache lookup.
							if(roundInfo == null){	// 缓存中仍没有，从数据库再查询一次
								roundInfo = getRoundInfoFromDB(mr);
								if(roundInfo == null){	// 查询不到轮次信息时记录日志
									// A loop flag of 1 with no round found drops the result. A
									// flag of -1 carries on and is written under the parent
									// mission id.
									if(mr.getLoopFlag().longValue() == 1L){
										logger.warn("Unable to find cycle information of the cycle task result information 【"+JSONObject.fromObject(mr).toString()+"】");
										continue;
									}
								}else{	// 查询到信息了，则添加到Round缓存中
									List<LoopMissionRoundInfo> rList = Common.getLoopMissionRoundInfoList().get(mr.getMissionId());
									if(rList == null){
										rList = new LinkedList<LoopMissionRoundInfo>();
										Common.getLoopMissionRoundInfoList().put(mr.getMissionId(), rList);
									}
									// A round found only in the database is put at the head of the
									// cached list, so the next lookup by time finds it without a
									// query.
									rList.add(0, roundInfo);
								}
							}
						}
						
						// 检查并初始化任务
						if(roundInfo!=null && mission != null && roundInfo.getMissionState().longValue() == 0L){
							// The first result for a round in state 0 creates that round's result
							// rows with 40, which looks back at earlier successes. The round then
							// moves to state 2 in the database and in the cache.
							initLoopMissionResults2(roundInfo.getCurMissionId(), mission.getNodeGroupsId(),mission.getNodeIpsId(), 40);
							updateLoopMissionState(roundInfo.getCurMissionId(), 2);
							roundInfo.setMissionState(2L);
						}else if(roundInfo!=null && roundInfo.getMissionState().longValue() == 1L){
							// 更新为开始状态
							updateLoopMissionState(roundInfo.getCurMissionId(), 2);
							// A round in state 1 already has its rows, so only its state moves to
							// 2.
							roundInfo.setMissionState(2L);
						}
						// 修正结果所属的missionId
						if(roundInfo != null){
							// From here on the result is keyed by the round, so the update targets
							// that round's rows in mission_result_table4.
							resultsMissionId = roundInfo.getCurMissionId().longValue();
						}
						logger.debug("MissionResult2 missionId 变更 :>"+mr.getMissionId()+" ---> "+(roundInfo == null ? null : roundInfo.getCurMissionId()));
						/* 若任务被取消，下发取消任务 */
						if(mission != null && mission.getMissionState() != null
								&& mission.getMissionState().longValue() == 6L
								&& roundInfo !=null
								&& cancelMissionStore.indexOf(","+mr.getUuid()+":"+mr.getMissionId()+",")==-1){
							// The key is recorded before the result check, so a node that already
							// reported 6 or 7 is also marked and gets no cancel later in this
							// call.
							cancelMissionStore.append(mr.getUuid()+":"+mr.getMissionId()+",");
							if (mr.getResult() == null
									|| (mr.getResult().longValue() != 6L && mr
											.getResult().longValue() != 7L)){
								MissionResult result = new MissionResult();
								result.setUuid(mr.getUuid());
								// The cancel goes to the node's IP on Constants.SSL_CLIENT_PORT
								// through Common.sendMissionInfo, together with the round's start
								// and end in milliseconds.
								Common.sendMissionInfo(
										mission,
										new NMSClientTask4Cancel(Common.getNodeIpByUUID(mr.getUuid()), Constants.SSL_CLIENT_PORT,
												mission.getMissionId()),
										mr.getUuid(),
										1,
										roundInfo.getStartTime().getTime(), 
										roundInfo
												.getEndTime().getTime());
							}
						}
					}
					String[] strs = null;
					if(mr.getMissionType() != null && mr.getMissionType().longValue() == 4L){
						strs = new String[6];
						// For type 4 a missing result stays null. The other branch stores an empty
						// string instead.
						strs[0] = mr.getResult() == null?null:""+mr.getResult();
						// An empty description, or the literal text "null" in any case, is stored
						// as "". Any other description gets a trailing newline.
						strs[1] = (StringUtils.isEmpty(mr.getDescription()) || "null".equalsIgnoreCase(mr.getDescription()))?"":mr.getDescription()+"\n";
						strs[2] = mr.getFileInfo();
						strs[3] = mr.getResultDetail()==null?null:""+mr.getResultDetail();
						strs[4] = resultsMissionId+"";
						strs[5] = mr.getUuid()+"";
						if (StringUtils.isNotEmpty(strs[2])) {
							logger.debug("准备入库(含回传文件) ："+Arrays.toString(strs));
						}
					}else{
						strs = new String[4];
						strs[0] = mr.getResult() == null?"":""+mr.getResult();
						strs[1] = (StringUtils.isEmpty(mr.getDescription()) || "null".equalsIgnoreCase(mr.getDescription()))?"":mr.getDescription()+"\n";
						strs[2] = mr.getMissionId()+"";
						strs[3] = mr.getUuid()+"";
					}
					
					logger.debug("准备入库 ："+Arrays.toString(strs));
					params.add(strs);
					count++;
					// Full batches are written as they fill. For example, with a batch size of 100
					// and 250 results, the batch is flushed at 100 and 200, and the last 50 are
					// written after the round pass.
					if (count == Constants.DB_EXECUTE_BATCH.intValue()) {
						dao.dbUpdateByBatch(sql, params);
						count = 0;
						params.clear();
					}
				}
				
				/*
				 * 修正循环任务信息，将loopmission的任务更为最新结果集
				 */
				if (loopMissionIdofInsertRltList != null
						&& loopMissionIdofInsertRltList.size() > 0) {
					// Each loop mission seen gets its rounds refreshed or extended once per
					// result, because the list keeps repeats.
					for (MissionStateTable missTmp : loopMissionIdofInsertRltList) {
						if (missTmp != null) {
							// 循环测试状态为空、6或7的，更新周期
							if (missTmp.getMissionState() == null
									|| missTmp.getMissionState()
											.longValue() == 6L || missTmp
											.getMissionState().longValue() == 7L) {
								updateLoopMissionRoundInfo(
										Common.getLoopMissionRoundInfoList(),
										missTmp.getMissionId());
							} else {	// 校验未执行的循环测试周期列表的时间，是否需要进行开始
								checkAndInitMissionCycle(missTmp);
							}
						}
					}

				}
				
				// The remaining rows are flushed only after the round work above, so those results
				// are written under the round ids worked out earlier in the loop.
				if (count > 0) {
					dao.dbUpdateByBatch(sql, params);
					count = 0;
					params.clear();
				}
			}
			logger.info("任务结果批量入库保存完成");
		} finally{
			// There is no catch here, so any failure reaches the caller after the connection is
			// released.
			dao.clearConn();
		}
	}

	// Starts the connection pool, loads every current loop mission into Common's cache with a null
	// id, and prints how many are cached.
	public static void main(String[] args) {
		try {
			BoneCPPool.initPool();
			CommonDao dao = new CommonDao();
		    UpgradeService service = new UpgradeService(dao);
		    service.updateLoopMissionInfo(Common.getLoopMissionInfoMap(), null);
			System.out.println(Common.getLoopMissionInfoMap().size());
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }

	/**
	 * Gets the loop-round information from the common list, given the cur mission id
	 */
	public LoopMissionRoundInfo getRoundInfoFromCommonListByID(Long missionId, Long curMissionId){
		// Linear search of the cached rounds by cur_mission_id. It returns null when the mission
		// has no list, when curMissionId is null, or when nothing matches.
		List<LoopMissionRoundInfo> roundList = Common.getLoopMissionRoundInfoList().get(missionId);
		if (roundList != null && roundList.size() > 0) {
			Iterator<LoopMissionRoundInfo> roundIte = roundList.iterator();
			while (roundIte.hasNext()) {
				LoopMissionRoundInfo roundInfo = roundIte.next();
				if (curMissionId != null && curMissionId.longValue() == roundInfo.getCurMissionId().longValue()) {
					return roundInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the loop-round information from the common list whose time range holds the result's start time;
	 * results 6 and 7 take the last round
	 */
	public LoopMissionRoundInfo getRoundInfoFromCommonList(MissionResult2 mr){
		//Pick the corresponding round information from the loop-round information list using mr
		List<LoopMissionRoundInfo> roundList = Common.getLoopMissionRoundInfoList().get(mr.getMissionId());
		// Results 6 and 7 are tied to the last round in the list rather than matched by time.
		if (roundList != null && roundList.size() > 0) {
			if (mr.getResult() != null && (mr.getResult() == 6 || mr.getResult() == 7)) {
				return roundList.get(roundList.size()-1);
			} else {
				Iterator<LoopMissionRoundInfo> roundIte = roundList.iterator();
				while (roundIte.hasNext()) {
					LoopMissionRoundInfo roundInfo = roundIte.next();
					// The window includes its start and excludes its end, so a result starting
					// exactly at 10:30 belongs to the 10:30 to 11:00 round, not to the 10:00 to
					// 10:30 round.
					if (mr.getStartTime() != null && (roundInfo.getStartTime().getTime() <= mr.getStartTime() && roundInfo.getEndTime().getTime() > mr.getStartTime())) {
						return roundInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets the loop-round information from the database, given the cur mission id
	 */
	public LoopMissionRoundInfo getRoundInfoFromDBByID(Long curMissionId) {
		// Reads one round by cur_mission_id through a bound parameter. When several rows come back
		// the last one wins, and it returns null when none exists or on error.
		LoopMissionRoundInfo roundInfo = null;
        StringBuffer searchSQL = new StringBuffer();

        searchSQL.append("select lmst.cur_mission_id, ");
        searchSQL.append("lmst.mission_id, ");
        searchSQL.append("lmst.mission_state, ");
        searchSQL.append("to_char(lmst.start_time,'" + Constants.DB_DATE_FORMAT + "') start_time,");
        searchSQL.append("to_char(lmst.end_time,'" + Constants.DB_DATE_FORMAT + "') end_time ");
        searchSQL.append("from loopmission_state_table lmst ");
    	searchSQL.append("where 1=1 ");
    	searchSQL.append("and lmst.cur_mission_id = ? ");

    	ArrayList<String> fields = new ArrayList<String>();
		fields.add("cur_mission_id");
		fields.add("mission_id");
		fields.add("mission_state");
		fields.add("start_time");
		fields.add("end_time");

    	String[] params = new String[1];
    	// The id is bound as text, and the database converts it for the comparison.
    	params[0] = String.valueOf(curMissionId.longValue());
		
		ArrayList<Map<String, String>> rs = null;

		try {
			rs = dao.dbSelect(searchSQL.toString(), fields, params);
			if (rs != null && rs.size() > 0) {
				for (Map<String, String> maps : rs) {
					roundInfo = new LoopMissionRoundInfo();
					roundInfo.setMissionId(StringUtils.isEmpty(maps.get("mission_id")) ? null : Long.parseLong(maps.get("mission_id")));
					roundInfo.setCurMissionId(StringUtils.isEmpty(maps.get("cur_mission_id")) ? null : Long.parseLong(maps.get("cur_mission_id")));
					roundInfo.setMissionState(StringUtils.isEmpty(maps.get("mission_state")) ? null : Long.parseLong(maps.get("mission_state")));
					roundInfo.setStartTime(StringUtils.isEmpty(maps.get("start_time")) ? null : format.parse(maps.get("start_time")));
					roundInfo.setEndTime(StringUtils.isEmpty(maps.get("end_time")) ? null : format.parse(maps.get("end_time")));
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return roundInfo;
	}

	/**
	 * Gets the loop-round information from the database
	 */
	public LoopMissionRoundInfo getRoundInfoFromDB(MissionResult2 mr) {
		// Finds the round of the result's mission whose start is at or before the result's start
		// time and whose end is after it. It returns the last match, or null when none exists or
		// on error.
		LoopMissionRoundInfo roundInfo = null;
        StringBuffer searchSQL = new StringBuffer();

        searchSQL.append("select lmst.cur_mission_id, ");
        searchSQL.append("lmst.mission_id, ");
        searchSQL.append("lmst.mission_state, ");
        searchSQL.append("to_char(lmst.start_time,'" + Constants.DB_DATE_FORMAT + "') start_time,");
        searchSQL.append("to_char(lmst.end_time,'" + Constants.DB_DATE_FORMAT + "') end_time ");
        searchSQL.append("from loopmission_state_table lmst ");
    	searchSQL.append("where lmst.mission_id=? ");
    	searchSQL.append("and lmst.start_time<=to_date(?,'" + Constants.DB_DATE_FORMAT + "') ");
    	searchSQL.append("and lmst.end_time>to_date(?,'" + Constants.DB_DATE_FORMAT + "') ");

    	ArrayList<String> fields = new ArrayList<String>();
		fields.add("cur_mission_id");
		fields.add("mission_id");
		fields.add("mission_state");
		fields.add("start_time");
		fields.add("end_time");

		try {
			logger.info("getRoundInfoFromDB方法：mr.getStartTime()=" + mr.getStartTime());
			// SimpleDateFormat.format accepts the Long milliseconds as a Number. The text must
			// match DB_DATE_FORMAT for to_date, and a null start time throws, is caught and
			// returns null.
			String startTime = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT).format(mr.getStartTime());
			String[] params = {mr.getMissionId() + "", startTime, startTime};
			ArrayList<Map<String, String>> rs = null;
			rs = dao.dbSelect(searchSQL.toString(), fields, params);
			if (rs != null && rs.size() > 0) {
				for (Map<String, String> maps : rs) {
					roundInfo = new LoopMissionRoundInfo();
					roundInfo.setMissionId(StringUtils.isEmpty(maps.get("mission_id")) ? null : Long.parseLong(maps.get("mission_id")));
					roundInfo.setCurMissionId(StringUtils.isEmpty(maps.get("cur_mission_id")) ? null : Long.parseLong(maps.get("cur_mission_id")));
					roundInfo.setMissionState(StringUtils.isEmpty(maps.get("mission_state")) ? null : Long.parseLong(maps.get("mission_state")));
					roundInfo.setStartTime(StringUtils.isEmpty(maps.get("start_time")) ? null : format.parse(maps.get("start_time")));
					roundInfo.setEndTime(StringUtils.isEmpty(maps.get("end_time")) ? null : format.parse(maps.get("end_time")));
				}
			}
		} catch (Exception e) {
			logger.error("Get the result corresponding to wheel information abnormal task type from DB：" + (mr == null ? "" : mr.getMissionType()), e);
		} finally {
			dao.clearConn();
		}
		return roundInfo;
	}

	/**
	 * Updates the loop mission information
	 */
    public Map<Long, MissionStateTable> updateLoopMissionInfo(Map<Long, MissionStateTable> missionInfoMap, Long missionId){
        // Adds or replaces entries in the caller's map for loop missions in states 1, 2, 5 or 6
        // whose end_time is ahead. Entries are only ever put, never removed, so missions that
        // finish stay in the map.
        StringBuffer searchSQL = new StringBuffer();
        searchSQL.append("select mst.mission_id,");
        searchSQL.append("mst.mission_type,");
        searchSQL.append("mst.mission_state,");
        searchSQL.append("mst.system_id,");
        searchSQL.append("mst.group_id,");
        searchSQL.append("mpt4.node_groups_id,");
        searchSQL.append("mpt4.node_ips_id,");
        searchSQL.append("to_char(mst.start_time,'" + Constants.DB_DATE_FORMAT + "') start_time,");
        searchSQL.append("to_char(mst.end_time,'" + Constants.DB_DATE_FORMAT + "') end_time,");
        searchSQL.append("mst.is_loop,");
        searchSQL.append("mst.loop_delay ");
    	searchSQL.append("from mission_state_table mst ");
    	searchSQL.append("left join mission_parameter_table4 mpt4 on mst.mission_id = mpt4.mission_id ");
    	searchSQL.append("where mst.end_time>sysdate ");
    	searchSQL.append("and mst.mission_state in (1,2,5,6) ");
    	searchSQL.append("and mst.is_loop = 1 ");
    	// A null or zero id loads all qualifying loop missions, while any other id loads just that
    	// one.
    	if (missionId != null && missionId !=0L) {
    		searchSQL.append("and mst.mission_id = '" + missionId + "' ");
    	}

    	ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("mission_type");
		fields.add("mission_state");
		fields.add("system_id");
		fields.add("group_id");
		fields.add("node_groups_id");
		fields.add("node_ips_id");
		fields.add("start_time");
		fields.add("end_time");
		fields.add("is_loop");
		fields.add("loop_delay");
		
		ArrayList<Map<String, String>> rs = null;
		
		List<MissionStateTable> missionInfoList = new ArrayList<MissionStateTable>();
		try {
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if (rs != null && rs.size() > 0) {
				for (Map<String, String> maps : rs) {
					MissionStateTable mission = new MissionStateTable();
					mission.setMissionId(StringUtils.isEmpty(maps.get("mission_id")) ? null : Long.parseLong(maps.get("mission_id")));
					mission.setMissionType(StringUtils.isEmpty(maps.get("mission_type")) ? null : Long.parseLong(maps.get("mission_type")));
					mission.setMissionState(StringUtils.isEmpty(maps.get("mission_state")) ? null : Long.parseLong(maps.get("mission_state")));
					mission.setSystemId(StringUtils.isEmpty(maps.get("system_id")) ? null : Long.parseLong(maps.get("system_id")));
					mission.setGroupId(StringUtils.isEmpty(maps.get("group_id")) ? null : Long.parseLong(maps.get("group_id")));
					mission.setNodeGroupsId(StringUtils.isEmpty(maps.get("node_groups_id")) ? null : maps.get("node_groups_id"));
					mission.setNodeIpsId(StringUtils.isEmpty(maps.get("node_ips_id")) ? null : maps.get("node_ips_id"));
					mission.setStartTime(StringUtils.isEmpty(maps.get("start_time")) ? null : format.parse(maps.get("start_time")));
					mission.setEndTime(StringUtils.isEmpty(maps.get("end_time")) ? null : format.parse(maps.get("end_time")));
					mission.setLoopFlag(StringUtils.isEmpty(maps.get("is_loop")) ? null : Long.parseLong(maps.get("is_loop")));
					mission.setLoopDelay(StringUtils.isEmpty(maps.get("loop_delay")) ? null : Long.parseLong(maps.get("loop_delay")));
					// The map is written row by row, so entries loaded before an exception are
					// kept.
					missionInfoMap.put(mission.getMissionId(), mission);
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return missionInfoMap;
    }

	/**
	 * 根据cur mission id获取循环任务信息
	 */
	public MissionStateTable getMissionInfoByCurMissionId(Long curMissionId) {
		// Finds the parent of the round with this cur_mission_id, provided the parent is a running
		// loop mission that has not ended. It returns null for a null id, for no match, or on
		// error.
		MissionStateTable mission = null;
		if (curMissionId != null) {
	        StringBuffer searchSQL = new StringBuffer();
	        searchSQL.append("select mst.mission_id,");
	        searchSQL.append("mst.mission_type,");
	        searchSQL.append("mst.mission_state,");
	        searchSQL.append("mst.system_id,");
	        searchSQL.append("mst.group_id,");
	        searchSQL.append("mpt4.node_groups_id,");
	        searchSQL.append("to_char(mst.start_time,'" + Constants.DB_DATE_FORMAT + "') start_time,");
	        searchSQL.append("to_char(mst.end_time,'" + Constants.DB_DATE_FORMAT + "') end_time,");
	        searchSQL.append("mst.is_loop,");
	        searchSQL.append("mst.loop_delay ");
	    	searchSQL.append("from mission_state_table mst ");
	    	searchSQL.append("left join mission_parameter_table4 mpt4 on mst.mission_id = mpt4.mission_id ");
	    	searchSQL.append("left join loopmission_state_table lst on lst.mission_id = mst.mission_id ");
	    	searchSQL.append("where mst.end_time>sysdate ");
	    	searchSQL.append("and mst.mission_state in (1,2,5,6) ");
	    	searchSQL.append("and mst.is_loop = 1 ");
	    	// Only node_groups_id is read from the parameter table here, so the returned object's
	    	// node ips field stays unset.
	    	searchSQL.append("and lst.cur_mission_id = " + curMissionId);

	    	ArrayList<String> fields = new ArrayList<String>();
			fields.add("mission_id");
			fields.add("mission_type");
			fields.add("mission_state");
			fields.add("system_id");
			fields.add("group_id");
			fields.add("node_groups_id");
			fields.add("start_time");
			fields.add("end_time");
			fields.add("is_loop");
			fields.add("loop_delay");
			
			ArrayList<Map<String, String>> rs = null;
			try {
				rs = dao.dbSelect(searchSQL.toString(), fields);
				if (rs != null && rs.size() > 0) {
					mission = new MissionStateTable();
					Map<String, String> maps = rs.get(0);
					mission.setMissionId(StringUtils.isEmpty(maps.get("mission_id")) ? null : Long.parseLong(maps.get("mission_id")));
					mission.setMissionType(StringUtils.isEmpty(maps.get("mission_type")) ? null : Long.parseLong(maps.get("mission_type")));
					mission.setMissionState(StringUtils.isEmpty(maps.get("mission_state")) ? null : Long.parseLong(maps.get("mission_state")));
					mission.setSystemId(StringUtils.isEmpty(maps.get("system_id")) ? null : Long.parseLong(maps.get("system_id")));
					mission.setGroupId(StringUtils.isEmpty(maps.get("group_id")) ? null : Long.parseLong(maps.get("group_id")));
					mission.setNodeGroupsId(StringUtils.isEmpty(maps.get("node_groups_id")) ? null : maps.get("node_groups_id"));
					mission.setStartTime(StringUtils.isEmpty(maps.get("start_time")) ? null : format.parse(maps.get("start_time")));
					mission.setEndTime(StringUtils.isEmpty(maps.get("end_time")) ? null : format.parse(maps.get("end_time")));
					mission.setLoopFlag(StringUtils.isEmpty(maps.get("is_loop")) ? null : Long.parseLong(maps.get("is_loop")));
					mission.setLoopDelay(StringUtils.isEmpty(maps.get("loop_delay")) ? null : Long.parseLong(maps.get("loop_delay")));
				}
			} catch (Exception e) {
				logger.error("", e);
			} finally {
				dao.clearConn();
			}
		}
		return mission;
	}


	// Each mission's list in the caller's map is replaced by the rounds read. A null missionId
	// loads all loop missions in states 1, 2, 5 and 6 whose end_time is still ahead; a given id
	// loads just that mission.
	public void updateLoopMissionRoundInfo(Map<Long,List<LoopMissionRoundInfo>>  loopMissionRoundMap,Long missionId){
	   // A non-null id is processed alone. A null id first gathers every loop mission in states 1,
	   // 2, 5 or 6 that has not yet ended.
	   List<Long> mIdsList = new LinkedList<Long>();
	   if(missionId != null){
		   mIdsList.add(missionId);
	   }else{
		 String midsSql = new StringBuilder("select mst.mission_id from  mission_state_table mst where mst.is_loop = 1 and mst.mission_state in(1,2,5,6) and mst.end_time > to_date('")
					.append(this.format.format(new Date())).append("','yyyy-MM-dd HH24:mi:ss') ").toString();
		 ArrayList<String> fields = new ArrayList<String>();
		 fields.add("mission_id");
		 try{
		 ArrayList<Map<String,String>> rs = dao.dbSelect(midsSql, fields);
		  if (rs != null) {
		      Iterator midsIte = rs.iterator();
		      while (midsIte.hasNext()) {
		    	  Map<String,String> midMap = (Map<String,String>)midsIte.next();
		    	  // A blank id becomes 0 and is skipped in the loop below.
		    	  mIdsList.add(Long.valueOf(StringUtils.isEmpty(midMap.get("mission_id"))?0:Long.parseLong(midMap.get("mission_id"))));
		      }
		  }
		 }catch(Exception e){
		       logger.error("",e);
		 }

	   }
	    if(mIdsList.size() == 0){
	    	return;
	    }
	    Iterator midsIte = mIdsList.iterator();
	    while(midsIte.hasNext()){
	    	Long mid = (Long)midsIte.next();
	    	if(mid == 0){
	    		continue;
	    	}
	    	StringBuffer searchSQL = new StringBuffer();
	    	// Both dialects take the 20 highest cur_mission_id rounds and then reorder them
	    	// ascending, so the cached list runs from oldest to newest.
	    	if(Constants.IS_MYSQL){
		    	searchSQL.append("select * from( ");
		    	searchSQL.append("select lmst.cur_mission_id, ");
				searchSQL.append("lmst.mission_id, ");
				searchSQL.append("lmst.mission_state, ");
				searchSQL.append("to_char(lmst.start_time,'").append(Constants.DB_DATE_FORMAT).append("') start_time,");
				searchSQL.append("to_char(lmst.end_time,'").append(Constants.DB_DATE_FORMAT).append("') end_time ");
				searchSQL.append("from loopmission_state_table lmst ");
				searchSQL.append("left join mission_state_table mst on mst.mission_id = lmst.mission_id ");
				searchSQL.append("where 1=1 ");
				searchSQL.append("and mst.mission_id = ?");
				searchSQL.append("order by lmst.cur_mission_id desc");
		    	searchSQL.append(" limit 20");
		    	searchSQL.append(") ttt order by cur_mission_id asc");
			}else{
				searchSQL.append("select * from( ");
				searchSQL.append("select lmst.cur_mission_id, ");
				searchSQL.append("lmst.mission_id, ");
				searchSQL.append("lmst.mission_state, ");
				searchSQL.append("to_char(lmst.start_time,'").append(Constants.DB_DATE_FORMAT).append("') start_time,");
				searchSQL.append("to_char(lmst.end_time,'").append(Constants.DB_DATE_FORMAT).append("') end_time ");
				searchSQL.append("from loopmission_state_table lmst ");
				searchSQL.append("left join mission_state_table mst on mst.mission_id = lmst.mission_id ");
				searchSQL.append("where 1=1 ");
				searchSQL.append("and mst.mission_id = ?");
				searchSQL.append("order by lmst.cur_mission_id desc");
				searchSQL.append(") ttt where rownum <=20 order by cur_mission_id asc");
			}
		    	ArrayList<String> fields = new ArrayList<String>();
			fields.add("cur_mission_id");
			fields.add("mission_id");
			fields.add("mission_state");
			fields.add("start_time");
			fields.add("end_time");
			ArrayList<Map<String, String>> rs =	null;
			LoopMissionRoundInfo roundInfo = null;
			try {
			    // Each mission runs its own query, and its connection is cleared before the next
			    // mission.
			    rs = dao.dbSelect(searchSQL.toString(), fields,new String[]{mid+""});
			    if (rs != null) {
			    	if(rs.size()>0) {
			    		// A fresh list replaces the old one only when rows came back. A mission
			    		// with no rounds keeps whatever list was cached before.
			    		loopMissionRoundMap.put(mid, new LinkedList<LoopMissionRoundInfo>());
			    		for(Map<String,String> maps : rs){
				    		roundInfo = new LoopMissionRoundInfo();
				    		roundInfo.setMissionId(StringUtils.isEmpty(maps.get("mission_id"))?null:Long.valueOf(Long.parseLong(maps.get("mission_id"))));
				    		roundInfo.setCurMissionId(StringUtils.isEmpty(maps.get("cur_mission_id"))?null:Long.valueOf(Long.parseLong(maps.get("cur_mission_id"))));
				    		roundInfo.setMissionState(StringUtils.isEmpty(maps.get("mission_state"))?null:Long.valueOf(Long.parseLong(maps.get("mission_state"))));
				    		roundInfo.setStartTime(StringUtils.isEmpty(maps.get("start_time"))?null:format.parse(maps.get("start_time")));
				    		roundInfo.setEndTime(StringUtils.isEmpty(maps.get("end_time"))?null:format.parse(maps.get("end_time")));
				    		if(loopMissionRoundMap.get(roundInfo.getMissionId()) == null){
					    		 List<LoopMissionRoundInfo> list = new LinkedList<LoopMissionRoundInfo>();
					    		 loopMissionRoundMap.put(roundInfo.getMissionId(), list);
					    	}
				    		loopMissionRoundMap.get(roundInfo.getMissionId()).add(roundInfo);
				    		// keep at most the 20 latest rounds per mission
				    		if(loopMissionRoundMap.get(roundInfo.getMissionId()).size() > 20){
				    			loopMissionRoundMap.get(roundInfo.getMissionId()).remove(0);
				    		}
				    	}
			    	}
			    }
			    
			} catch (Exception e) {
				logger.error("",e);
			}finally{
				dao.clearConn();
			}
		  
	    } 
	}
	
	// Produces three lines of message keys carrying the mission name, creation time and a state
	// label: state 2 uses the exec key, 3 the finish key, and any other state the created key. It
	// returns an empty string when there is no row or on error.
	public String createEmailContextForMission(Long missionId){
		StringBuffer context = new StringBuffer();
		String selectSql = new StringBuilder("select mst.mission_name,to_char(mst.create_time,'")
				.append(Constants.DB_DATE_FORMAT).append("') create_time,mst.mission_state " +
				"from mission_state_table mst where mst.mission_id = '").append(missionId).append("' ").toString();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_name");
		fields.add("create_time");
		fields.add("mission_state");
		try {
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(selectSql, fields);
			if(mapsList != null && mapsList.size()>0){
				Map<String,String> maps = mapsList.get(0);
				String state = "i18n_server.UpgradeService.created_n81i";
				if("2".equals(maps.get("mission_state"))){
					state = "i18n_server.UpgradeService.exec_n81i";
				}else if("3".equals(maps.get("mission_state"))){
					state = "i18n_server.UpgradeService.finish_n81i";
				}
				context.append("i18n_server.UpgradeService.missionName_n81i："+maps.get("mission_name")+"\n");
				context.append("i18n_server.UpgradeService.createTime_n81i："+maps.get("create_time")+"\n");
				context.append("i18n_server.UpgradeService.missionState_n81i："+state);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			dao.clearConn();
		}
		return context.toString();
	}
	
	private EmailInfo createEmailInfoForFailResult(MissionResult2  mr){
		StringBuffer sb =new StringBuffer();
		// The node IP is looked up by the result's seq_id through Common.
		String ip = Common.getNodeIpByUUID(mr.getUuid());
		EmailInfo emailInfo = new EmailInfo();
 		emailInfo.setActionIp(ip);
 		emailInfo.setActionType(31);
 		emailInfo.setSendFlag(1);
 		emailInfo.setContent(mr.getDescription());
 		// The action date is the result's start time if set, otherwise the current time, formatted
 		// with the shared pattern.
 		emailInfo.setActionDate(format.format(new Date((mr.getStartTime()==null?System.currentTimeMillis():mr.getStartTime()))));
 		emailInfo.setSendLevel(1);
 		String selectSql = new StringBuilder("select mst.mission_name,to_char(mst.create_time,'")
				.append(Constants.DB_DATE_FORMAT).append("') create_time " +
				"from mission_state_table mst where mst.mission_id = '").append(mr.getMissionId()).append("' ").toString();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_name");
		try {
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(selectSql, fields);
			if(mapsList != null && mapsList.size()>0){
				Map<String,String> maps = mapsList.get(0);
				// Only the mission name is read back, as the action description. A failed lookup
				// leaves it unset and is logged.
				emailInfo.setActionDesc(maps.get("mission_name"));
			}
		} catch (Exception e) {
			logger.error("",e);
		}finally {
			dao.clearConn();
		}
		return emailInfo;
	}
	
	// Updates a mission's state, and its AUTO_DESC when autoDesc is not empty. Parameters are
	// bound in the order state, optional description, id, and failures are rethrown.
	public void updateMissionState(Long missionId,int missionState,String autoDesc)throws Exception{		
		if(missionId ==null || missionId ==0){
			return;
		}
		String[] params=null;
		StringBuffer sql= new StringBuffer("update mission_state_table mst set ");
	    sql.append(" mst.mission_state = ? ");
	    pl(autoDesc);
	    if(StringUtils.isEmpty(autoDesc)){
	    	params=new String[]{missionState+"",missionId+""};
	    }else{
	    	sql.append(" , mst.AUTO_DESC = ? ");
	    	params=new String[]{missionState+"",autoDesc,missionId+""};
	    }
	    sql.append(" where mst.mission_id =? ");
		try{
			dao.dbUpdate(sql.toString(),params);
		}catch(Exception e){
			throw e;
		}finally{
			dao.clearConn();
		}	
	}
	
	// Without a round id it deletes the mission's state-0 rounds that start now or later. With a
	// round id it deletes every round numbered after it, whatever their state. Failures are only
	// logged.
	public void deleteLoopMissionPreset(Long missionId,Long curMissionId){
		if(missionId ==null || missionId ==0){
			return;
		}
		String sql = new StringBuilder("delete from loopmission_state_table  where mission_state=0 and mission_id =")
		// A space after sysdate: OracleToMysql's SYSDATE_PATTERN needs a character after it, so at the end of the SQL it was not turned into now().
		.append(missionId).append(" and start_time>=sysdate ").toString();
		// The round-id form replaces the default statement outright, so the state-0 and start-time
		// limits do not apply.
		if(curMissionId != null){
			sql= new StringBuilder("delete from loopmission_state_table  where mission_id =")
					.append(missionId).append(" and cur_mission_id>").append(curMissionId).toString();
		}
		try{
			dao.dbUpdate(sql);
		}catch(Exception e){
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
   }
	
	// Sets the same result on every node row of the given mission or round in mission_result_table
	// plus the type. A zero id or type does nothing.
	public void updateMissionResultsResult(long roundMissionId,int missionType,int result){
		if(roundMissionId == 0||missionType==0){
			return;
		}
		String sql= new StringBuilder("update mission_result_table").append(missionType)
		.append(" mst set mst.result=").append(result).append(" where mst.mission_id =")
		.append(roundMissionId).toString();
		try{
			dao.dbUpdate(sql);
		}catch(Exception e){
			logger.error("",e);
		}finally{
			dao.clearConn();
		}   
	}
	
	// The state is written as quoted text, and the round is chosen by cur_mission_id. A null or
	// zero id does nothing.
	public void updateLoopMissionState(Long missionId,int missionState){
		if(missionId == null||missionId==0){
			return;
		}
		String sql = new StringBuilder("update loopmission_state_table mst set mst.mission_state ='")
				.append(missionState).append("' where mst.cur_mission_id =")
				.append(missionId).toString();
		try{
			dao.dbUpdate(sql);
		}catch(Exception e){
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
	}
	
	// The base statement sets result and result_desc. Type 4 also sets file_info and
	// result_detail. The mission and node keys always come last, so the parameter arrays built in
	// updateMissionResult2ByBatch must end with them.
	public String getUpdateSQL(int missionType){
		StringBuffer sql = new StringBuffer(new StringBuilder("update mission_result_table").append(missionType)
				.append(" mrt set mrt.result =? ,mrt.result_desc = ?").toString()); 
		switch (missionType) {
			case 2:
				  break;
			case 4:
				  sql.append(",mrt.file_info = ? ,mrt.result_detail=?");
				  break;
		}
		sql.append(" where mrt.mission_id =? and mrt.seq_id =? ");			
		return sql.toString();
	}
	
	// Totals each non-loop mission in state 1 or 2 across the result tables for types 1, 4 and 6.
	// ok counts result 0, and fail counts results 1 and -1. Only missions where ok plus fail
	// equals the total are handled.
	public void updateCommonMissionComplete(){
		StringBuffer selectSql = new StringBuffer();
		selectSql.append("select t.mission_id,t.ok,t.fail,t.total from (");
		selectSql.append("(select mrt.mission_id,sum(decode(mrt.result,0,1,0) ) ok,sum(decode(mrt.result,1,1,-1,1,0) ) fail,count(mrt.seq_id) total from mission_result_table1 mrt group by mrt.mission_id) union all ");
		selectSql.append("(select mrt.mission_id,sum(decode(mrt.result,0,1,0) ) ok,sum(decode(mrt.result,1,1,-1,1,0) ) fail,count(mrt.seq_id) total from mission_result_table4 mrt group by mrt.mission_id) union all ");
		selectSql.append("(select mrt.mission_id,sum(decode(mrt.result,0,1,0) ) ok,sum(decode(mrt.result,1,1,-1,1,0) ) fail,count(mrt.seq_id) total from mission_result_table6 mrt group by mrt.mission_id)");
		selectSql.append(") t ");
		selectSql.append("left join mission_state_table mst on mst.mission_id = t.mission_id ");
		selectSql.append("where t.ok + t.fail = t.total ");
		selectSql.append("and nvl(t.mission_id,-1) <> -1 ");
		selectSql.append("and mst.is_loop = 0 ");
		selectSql.append("and mst.mission_state in(1,2) ");
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("ok");
		fields.add("fail");
		fields.add("total");
		try {
			List<Map<String,String>> mapList = dao.dbSelect(selectSql.toString(), fields);
			if(mapList != null && mapList.size()>0){
				EmailService emailService = new EmailService(dao);
				for(Map<String,String> map : mapList){
					if(StringUtils.isNotEmpty(map.get("mission_id"))){
						Long ok = StringUtils.isEmpty(map.get("ok"))?null:Long.parseLong(map.get("ok"));
						Long fail = StringUtils.isEmpty(map.get("fail"))?null:Long.parseLong(map.get("fail"));
						Long total = StringUtils.isEmpty(map.get("total"))?null:Long.parseLong(map.get("total"));
						// All ok gives state 30, all failed gives 31, and a mix gives 32. For
						// example, a total of 5 with 3 ok and 2 failed gives 32. Each note records
						// the time and the counts.
						if(ok != null && ok.equals(total) ){
							dao.dbUpdate("update mission_state_table mst set mst.mission_state = 30 ,AUTO_DESC=? where mst.mission_id = ?",format.format(System.currentTimeMillis())+" i18n_sserver.UpgradeService.sql.complate_n81i "+total+" i18n_sserver.UpgradeService.sql.executeNode_n81i "+ok+" i18n_sserver.UpgradeService.sql.failed_n81i "+fail,map.get("mission_id"));
						}else if(fail != null && fail.equals(total) ){
							dao.dbUpdate("update mission_state_table mst set mst.mission_state = 31 ,AUTO_DESC=? where mst.mission_id = ?",format.format(System.currentTimeMillis())+" i18n_sserver.UpgradeService.sql.complate_n81i "+total+" i18n_sserver.UpgradeService.sql.executeNode_n81i "+ok+" i18n_sserver.UpgradeService.sql.failed_n81i "+fail,map.get("mission_id"));
						}else if(fail != null && fail > 0 && ok != null && ok > 0){
							dao.dbUpdate("update mission_state_table mst set mst.mission_state = 32 ,AUTO_DESC=? where mst.mission_id = ?",format.format(System.currentTimeMillis())+" i18n_sserver.UpgradeService.sql.complate_n81i "+total+" i18n_sserver.UpgradeService.sql.executeNode_n81i "+ok+" i18n_sserver.UpgradeService.sql.failed_n81i "+fail,map.get("mission_id"));
						}
						// The email is sent for every complete mission, whichever state branch was
						// taken.
						emailService.sendEmailForMission(Long.parseLong(map.get("mission_id")), "i18n_server.UpgradeService.missionExec_n81i", "i18n_server.UpgradeService.missionEnd_n81i:i18n_server.UpgradeService.sql.total_n81i "+total+" i18n_server.UpgradeService.sql.executeNode2_n81i,i18n_server.UpgradeService.sql.success_n81i "+ok+" i18n_sserver.UpgradeService.sql.failed_n81i "+fail);
					}
				}
			}
		} catch (Exception e) {
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
		
	}
	
	 // Turns the results into a distinct id list and refreshes the progress text of those
	 // missions. An empty list or one with no ids does nothing.
	 public void updateCommonMissionStateDesc(int missiontype,List<MissionResult2> mr2List) {
		String missionIds = "";
	    if ((mr2List != null) && (mr2List.size() > 0)) {
		      missionIds = getMissionIdLinkStr(mr2List);
		      if (!"".equals(missionIds))
		        updateCommonMissionStateDesc(missiontype, missionIds);
	    }
     }
	 
	// Writes a progress text to mission_state_desc for each listed non-loop mission. It includes
	// the total, the not-executed count (total minus ok minus fail) and the executed count (ok
	// plus fail). For example, a total of 10 with 4 ok and 1 failed gives 5 not executed and 5
	// executed.
	public void updateCommonMissionStateDesc(int missiontype,String missionIds){
		if(StringUtils.isNotBlank(missionIds)) {
		    StringBuffer selectSql = new StringBuffer();
		    selectSql.append(" select t.mission_id,t.ok,t.fail,t.total ");
		    selectSql.append(" from (");
		    selectSql.append("       select mrt.mission_id,");
		    selectSql.append("              sum(decode(mrt.result,0,1,0) ) ok, ");
		    selectSql.append("              sum(decode(mrt.result,1,1,-1,1,0) ) fail, ");
		    selectSql.append("              count(mrt.seq_id) total ");
		    selectSql.append(new StringBuilder("       from mission_result_table").append(missiontype).append(" mrt  ").toString());
		    selectSql.append("       group by mrt.mission_id  ");
		    selectSql.append(" ) t ");
		    selectSql.append(" left join mission_state_table mst on mst.mission_id = t.mission_id ");
		    selectSql.append(" where mst.is_loop = 0");
		    selectSql.append("       and  t.mission_id is not null ");
		    selectSql.append(new StringBuilder(" and mst.mission_id in(").append(missionIds).append(") ").toString());
		    ArrayList<String> fields = new ArrayList();
		    fields.add("mission_id");
		    fields.add("ok");
		    fields.add("fail");
		    fields.add("total");
		    try {
		      List<Map<String, String>> mapList = this.dao.dbSelect(selectSql.toString(), fields);
		      if ((mapList != null) && (mapList.size() > 0)) {
		        List<String> sqls = new ArrayList();
		        for (Map map : mapList) {
		          if (!StringUtils.isNotEmpty((String)map.get("mission_id")))
		            continue;
		          Long ok = StringUtils.isEmpty((String)map.get("ok")) ? null : Long.parseLong((String)map.get("ok"));
		          Long fail = StringUtils.isEmpty((String)map.get("fail")) ? null : Long.parseLong((String)map.get("fail"));
		          Long total = StringUtils.isEmpty((String)map.get("total")) ? null : Long.parseLong((String)map.get("total"));
		          sqls.add(new StringBuilder("update mission_state_table mst set mst.mission_state_desc = 'i18n_server.UpgradeService.sql.total_n81i ").append(total).append(" i18n_server.UpgradeService.sql.executeNode2_n81i，</br>").append(total.longValue() - ok.longValue() - fail.longValue()).append(" i18n_server.UpgradeService.sql.unexecute_n81i，</br>").append(ok.longValue() + fail.longValue()).append(" i18n_server.UpgradeService.sql.execute_n81i【i18n_server.UpgradeService.sql.success_n81i ").append(ok).append(" i18n_sserver.UpgradeService.sql.failed_n81i ").append(fail).append("】' where mst.mission_id = ").append( (String)map.get("mission_id")).toString());
		        }
		        // All updates are sent as one batch of complete statements.
		        this.dao.dbUpdateByBatch(sqls);
		      }
		    } catch (Exception e) {
		      this.logger.error("",e);
		    } finally {
		      this.dao.clearConn();
		    }
		}
	}

	// Joins the distinct mission ids of the results into a comma-separated list
	private String getMissionIdLinkStr(List<MissionResult2> mr2List) {
		// Builds a distinct comma-separated list of result mission ids in first-seen order. For
		// example, results for 7, 7 and 12 give "7,12". Results without an id are skipped.
		String missionIds = "";
		for (MissionResult2 missRlt2 : mr2List) {
			String misId = (missRlt2.getMissionId() == null ? "" : missRlt2.getMissionId().toString());
			if (!"".equals(misId)) {
				// Prefixing a comma and checking ",id," makes the match exact: with "12," already
				// stored, ",12," does not contain ",2,", so 2 is still added.
				if (!new StringBuilder(",").append(missionIds).toString()
						.contains(new StringBuilder(",").append(misId).append(",").toString()))
					missionIds = new StringBuilder(String.valueOf(missionIds)).append(misId).append(",").toString();
			}
		}
		// The trailing comma is removed so the list can go straight into an in (...) clause.
		if (missionIds.endsWith(","))
			missionIds = missionIds.substring(0, missionIds.length() - 1);
		return missionIds;
	}

	// Derives the distinct mission ids from the results and refreshes the loop progress text for
	// them.
	public void updateLoopMissionStateDesc(List<MissionResult2> mr2List) {
		if (mr2List != null && mr2List.size() > 0) {
			String missionIds = getMissionIdLinkStr(mr2List);
			if (!"".equals(missionIds))
				updateLoopMissionStateDesc(missionIds);
		}
	}

	// For each listed loop mission in state 2, it takes the newest round that has result rows and
	// writes that round's totals to mission_state_desc, in the same text layout as the non-loop
	// version.
	public void updateLoopMissionStateDesc(String missionIds) {
		if (StringUtils.isNotBlank(missionIds)) {
			// nvl turns missing sums into 0, so the counts used in the text arithmetic are never
			// null.
			String selectSql = new StringBuilder("select lmst.mission_id missionId, t.ok, t.fail, t.total\n  from (select mrt.mission_id,\n               nvl(sum(decode(mrt.result, 0, 1, 0)), 0) ok,\n               nvl(sum(decode(mrt.result, 1, 1, -1, 1, 0)), 0) fail,\n               count(mrt.seq_id) total\n          from mission_result_table4 mrt\n         group by mrt.mission_id) t\n  left join (select max(lst.cur_mission_id) cur_mission_id, lst.mission_id\n               from  mission_result_table4 mrt4\n               left join  loopmission_state_table lst on mrt4.mission_id = lst.cur_mission_id\n              group by lst.mission_id) lmst\n    on lmst.cur_mission_id = t.mission_id\n  left join mission_state_table mst\n    on mst.mission_id = lmst.mission_id\n where lmst.cur_mission_id is not null and mst.is_loop=1  and mst.mission_state =2 and mst.mission_id in (")
					.append(missionIds).append(")")
					.toString();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("missionId");
			fields.add("ok");
			fields.add("fail");
			fields.add("total");
			try {
				List<Map<String, String>> mapList = this.dao.dbSelect(selectSql.toString(), fields);
				if (mapList != null && mapList.size() > 0) {
					List<String> sqls = new ArrayList<String>();
					for (Map<String, String> map : mapList) {
						if (StringUtils.isNotEmpty(map.get("missionId"))) {
							Long ok = StringUtils.isEmpty(map.get("ok")) ? null
									: Long.valueOf(Long.parseLong(map.get("ok")));
							Long fail = StringUtils.isEmpty(map.get("fail")) ? null
									: Long.valueOf(Long.parseLong(map.get("fail")));
							Long total = StringUtils.isEmpty(map.get("total")) ? null
									: Long.valueOf(Long.parseLong(map.get("total")));
							sqls.add(new StringBuilder(
									"update mission_state_table mst set mst.mission_state_desc = 'i18n_server.UpgradeService.sql.cycle_n81i ")
											.append(total)
											.append(" i18n_server.UpgradeService.sql.executeNode2_n81i\uFF0C</br>")
											.append(total.longValue() - ok.longValue() - fail.longValue())
											.append(" i18n_server.UpgradeService.sql.unexecute_n81i\uFF0C</br>")
											.append(ok.longValue() + fail.longValue())
											.append(" i18n_server.UpgradeService.sql.execute_n81i【i18n_server.UpgradeService.sql.success_n81i ")
											.append(ok)
											.append(" i18n_sserver.UpgradeService.sql.failed_n81i ").append(fail)
											.append(" 】' where mst.mission_id = ").append(map.get("missionId"))
											.toString());
						}
					}
					this.dao.dbUpdateByBatch(sqls);
				}
			} catch (Exception e) {
				this.logger.error("", e);
			} finally {
				this.dao.clearConn();
			}
		}
	}

	// The first step closes rounds whose results are all final (ok plus fail equals the total) or
	// all cancel results (6 plus 7 equals the total). The second step closes parent loop missions
	// whose rounds are all in states 3, 7 or 4.
	public void updateLoopMissionComplete() {
		StringBuffer loopSQL = new StringBuffer();
		loopSQL.append(" select lmst.cur_mission_id mission_id ,lmst.mission_state");
		loopSQL.append(" from (");
		loopSQL.append("        select mrt.mission_id,");
		loopSQL.append("               sum(case when mrt.result = 0 then 1 else 0 end) ok,");
		loopSQL.append("               sum(case when mrt.result in (1,-1) then 1 else 0 end) fail,");
		loopSQL.append("               sum(case when mrt.result = 7 then 1 else 0 end) cxOk,");
		loopSQL.append("               sum(case when mrt.result = 6 then 1 else 0 end) cxFail,");
		loopSQL.append("               count(mrt.seq_id) total ");
		loopSQL.append("        from mission_result_table4 mrt ");
		loopSQL.append("        group by mrt.mission_id ");
		loopSQL.append("       ) t ");
		loopSQL.append(" left join  loopmission_state_table lmst on lmst.cur_mission_id = t.mission_id ");
		loopSQL.append(" where lmst.cur_mission_id is not null ");
		loopSQL.append("       and (t.ok + t.fail = t.total or t.cxOk+t.cxFail=t.total )");
		// Rounds already in state 3 or 7 are skipped, so closed rounds are not processed twice.
		loopSQL.append("       and lmst.mission_state not in (3,7)  ");

		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("mission_state");
		try {
			List<Map<String, String>> mapList = this.dao.dbSelect(loopSQL.toString(), fields);
			if (mapList != null && mapList.size() > 0) {
				// Both id lists start with "0" so the in (...) clauses stay valid. A length above
				// 1 therefore means at least one id was added.
				StringBuffer missionIds = new StringBuffer("0");
				StringBuffer cancelMissionIds = new StringBuffer("0");
				for (Map<String, String> map : mapList) {
					if (StringUtils.isNotEmpty(map.get("mission_state"))
							&& map.get("mission_state").equals("6")) {
						cancelMissionIds.append(new StringBuilder(",").append(map.get("mission_id")).toString());
					} else {
						missionIds.append(new StringBuilder(",").append(map.get("mission_id")).toString());
					}
				}

				if (cancelMissionIds.length() > 1) {
					// Rounds in state 6 become 7. Their parent missions, if still in state 6, also
					// become 7 with a timestamped revoke note.
					this.dao.dbUpdate(new StringBuilder(
							"update loopmission_state_table mst set mst.mission_state = 7 where mst.mission_state = 6 and mst.cur_mission_id in (")
									.append(cancelMissionIds.toString()).append(")").toString());
					this.dao.dbUpdate(new StringBuilder(
							"update mission_state_table mst set mst.mission_state = 7 , mst.auto_desc='")
									.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
									.append(" i18n_server.UpgradeService.sql.revoke_n81i' where mst.mission_state = 6 and mst.mission_id in ( select lmst.mission_id from loopmission_state_table lmst where lmst.cur_mission_id in(")
									.append(cancelMissionIds.toString()).append(")) ").toString());
				}
				// Other complete rounds move from 2 to 3. Rounds in any other state are listed but
				// left unchanged by this update.
				if (missionIds.length() > 1)
					this.dao.dbUpdate(new StringBuilder(
							"update loopmission_state_table mst set mst.mission_state = 3 where mst.mission_state = 2 and mst.cur_mission_id in (")
									.append(missionIds.toString()).append(")").toString());
			}
			StringBuffer missionSql = new StringBuffer();
			missionSql.append(" select mst.mission_id,mst.mission_state");
			missionSql.append(" from (");
			missionSql.append("         select lmst.mission_id, ");
			// ok counts rounds in states 3 or 7 and fail counts rounds in state 4. A mission
			// qualifies when every round is in one of these states.
			missionSql.append("                sum(decode(lmst.mission_state, 3, 1, 7, 1, 0)) ok,");
			missionSql.append("                sum(decode(lmst.mission_state, 4, 1, 0)) fail,");
			missionSql.append("                count(lmst.cur_mission_id) total");
			missionSql.append("         from loopmission_state_table lmst");
			missionSql.append("         group by lmst.mission_id");
			missionSql.append("       ) t");
			missionSql.append(" left join mission_state_table mst on mst.mission_id = t.mission_id");
			missionSql.append(" where t.ok + t.fail = t.total");
			missionSql.append("       and nvl(mst.mission_id, -1) <> -1");
			missionSql.append("       and mst.is_loop = 1");
			missionSql.append("       and mst.mission_state not in (3, 7, 4)");
			StringBuffer missionIds0 = new StringBuffer("0");

			// The same two field names serve this query, because it also returns mission_id and
			// mission_state.
			List<Map<String, String>> mapList0 = this.dao.dbSelect(missionSql.toString(), fields);
			if (mapList0 != null && mapList0.size() > 0) {
				EmailService emailService = new EmailService(this.dao);
				for (Map<String, String> map : mapList0) {
					missionIds0.append(new StringBuilder(",").append(map.get("mission_id")).toString());
					if (StringUtils.isNotEmpty(map.get("mission_id"))) {
						// An email is sent for each mission before its state changes, so it goes
						// out even if the following updates fail.
						emailService.sendEmailForMission(Long.parseLong(map.get("mission_id")),
								"i18n_server.UpgradeService.missionExec_n81i",
								"i18n_server.UpgradeService.missionEnd_n81i");
					}
				}
				// Missions in state 6 become 7 and those in state 2 become 3. A mission in any
				// other state is emailed but keeps its state.
				this.dao.dbUpdate(new StringBuilder(
						"update mission_state_table mst set mst.mission_state = 7,mst.auto_desc='")
								.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
								.append(" i18n_server.UpgradeService.sql.revoke_n81i' where mst.mission_state = 6 and mst.mission_id in (")
								.append(missionIds0.toString()).append(") ").toString());
				this.dao.dbUpdate(new StringBuilder(
						"update mission_state_table mst set mst.mission_state = 3,mst.auto_desc='")
								.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
								.append(" i18n_server.UpgradeService.sql.revoke_n81i' where mst.mission_state = 2 and mst.mission_id in (")
								.append(missionIds0.toString()).append(")  ").toString());
			}
		} catch (Exception e) {
			this.logger.error("", e);
		} finally {
			this.dao.clearConn();
		}
	}

	// For the listed loop missions, rounds in state 0 or 1 that have already ended are set to
	// state 4. Then any parent mission whose rounds are all closed is emailed and moved to 7 or 3,
	// as in updateLoopMissionComplete.
	public void updateTimeoutLoopMissionState(String timeoutMissIds) {
		if (StringUtils.isNotBlank(timeoutMissIds)) {
			StringBuffer loopSQL = new StringBuffer();
			loopSQL.append(" select lmst.mission_id,lmst.cur_mission_id , lmst.mission_state");
			loopSQL.append(" from loopmission_state_table lmst ");
			// The end-time check uses the current time formatted with the shared pattern and read
			// back with an Oracle-style to_date mask.
			loopSQL.append(new StringBuilder(" where lmst.mission_id in (").append(timeoutMissIds)
					.append(") and lmst.mission_state in (0,1) and lmst.end_time<=to_date('")
					.append(this.format.format(new Date())).append("','yyyy-MM-dd HH24:mi:ss') ").toString());
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("mission_id");
			fields.add("cur_mission_id");
			fields.add("mission_state");
			try {
				List<Map<String, String>> mapList = this.dao.dbSelect(loopSQL.toString(), fields);
				if (mapList != null && mapList.size() > 0) {
					StringBuffer missionIds = new StringBuffer("0");
					StringBuffer cancelMissionIds = new StringBuffer("0");
					for (Map<String, String> map : mapList) {
						if (StringUtils.isNotEmpty(map.get("mission_state"))
								&& map.get("mission_state").equals("6")) {
							cancelMissionIds
									.append(new StringBuilder(",").append(map.get("cur_mission_id")).toString());
						} else {
							missionIds.append(new StringBuilder(",").append(map.get("cur_mission_id")).toString());
						}
					}
					if (cancelMissionIds.length() > 1) {
						this.dao.dbUpdate(new StringBuilder(
									"update loopmission_state_table mst set mst.mission_state = 7 where mst.mission_state = 6 and mst.cur_mission_id in (")
											.append(cancelMissionIds.toString()).append(")")
											.toString());
						this.dao.dbUpdate(new StringBuilder(
									"update mission_state_table mst set mst.mission_state = 7 , mst.auto_desc='")
											.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
											.append(" i18n_server.UpgradeService.sql.revoke_n81i' where mst.mission_state = 6 and mst.mission_id in ( select lmst.mission_id from loopmission_state_table lmst where lmst.cur_mission_id in(")
											.append(cancelMissionIds.toString()).append(")) ").toString());
					}
					// These rounds are set to 4 whatever their state, with no state condition in
					// the update.
					if (missionIds.length() > 1) {
						this.dao.dbUpdate(new StringBuilder(
								"update loopmission_state_table mst set mst.mission_state = 4 where mst.cur_mission_id in (")
										.append(missionIds.toString()).append(")").toString());
					}
				}
				StringBuffer missionSql = new StringBuffer();
				missionSql.append(" select mst.mission_id,mst.mission_state");
				missionSql.append(" from (");
				missionSql.append("         select lmst.mission_id, ");
				missionSql.append("                sum(decode(lmst.mission_state, 3, 1, 7, 1, 0)) ok,");
				missionSql.append("                sum(decode(lmst.mission_state, 4, 1, 0)) fail,");
				missionSql.append("                count(lmst.cur_mission_id) total");
				missionSql.append("         from loopmission_state_table lmst");
				missionSql.append("         group by lmst.mission_id");
				missionSql.append("       ) t");
				missionSql.append(" left join mission_state_table mst on mst.mission_id = t.mission_id");
				missionSql.append(" where t.ok + t.fail = t.total");
				missionSql.append("       and nvl(mst.mission_id, -1) <> -1");
				missionSql.append("       and mst.is_loop = 1");
				missionSql.append("       and mst.mission_state not in (3, 7, 4)");

				ArrayList<String> missFields = new ArrayList<String>();
				missFields.add("mission_id");
				missFields.add("mission_state");
				StringBuffer missionIds0 = new StringBuffer("0");

				// This roll-up query covers every loop mission, not only the listed ones.
				List<Map<String, String>> mapList0 = this.dao.dbSelect(missionSql.toString(), missFields);
				if (mapList0 != null && mapList0.size() > 0) {
					EmailService emailService = new EmailService(this.dao);
					for (Map<String, String> map : mapList0) {
						missionIds0.append(new StringBuilder(",").append(map.get("mission_id")).toString());
						if (StringUtils.isNotEmpty(map.get("mission_id"))) {
							emailService.sendEmailForMission(Long.parseLong(map.get("mission_id")),
									"i18n_server.UpgradeService.missionExec_n81i",
									"i18n_server.UpgradeService.missionExec_n81i");
						}
					}
					this.dao.dbUpdate(new StringBuilder(
							"update mission_state_table mst set mst.mission_state = 7,mst.auto_desc='")
									.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
									.append(" i18n_server.UpgradeService.sql.revoke_n81i' where mst.mission_state = 6 and mst.mission_id in (")
									.append(missionIds0.toString()).append(") ").toString());
					this.dao.dbUpdate(new StringBuilder(
							"update mission_state_table mst set mst.mission_state = 3,mst.auto_desc='")
									.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
									.append(" i18n_server.UpgradeService.sql.executed_n81i' where mst.mission_state = 2 and mst.mission_id in (")
									.append(missionIds0.toString()).append(")  ").toString());
				}
			} catch (Exception e) {
				this.logger.error("", e);
			} finally {
				this.dao.clearConn();
			}
		}
	}

	// Finds running or cancelling type 4 loop missions whose end time has passed. Each of their
	// still-open results from ended rounds is queued as a timeout failure, and then their rounds
	// and states are closed.
	public void checkTimeoutLoopMisssionAndAddResult() {
		Date sysdateD = new Date();
		String sysdate = this.format.format(sysdateD);
		StringBuffer missionTimeoutCheckSQL = new StringBuffer();
		missionTimeoutCheckSQL.append(" select mst.mission_id, mst.mission_state");
		missionTimeoutCheckSQL.append(" from mission_state_table mst");
		missionTimeoutCheckSQL.append(" where mst.is_loop=1");
		missionTimeoutCheckSQL.append("       and mst.mission_type=4");
		missionTimeoutCheckSQL.append("       and mst.mission_state in(2,6)");
		missionTimeoutCheckSQL
				.append(new StringBuilder("       and mst.end_time<to_date('").append(sysdate)
						.append("','yyyy-MM-dd HH24:mi:ss') ").toString());
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("mission_state");
		try {
			// The list starts with "0". Once a mission is found it holds at least one real id, so
			// the helper below returns a list rather than null.
			StringBuffer timeoutMissIds = new StringBuffer("0");
			List<Map<String, String>> timeoutMissMapList = this.dao.dbSelect(missionTimeoutCheckSQL.toString(), fields);
			if (timeoutMissMapList != null && timeoutMissMapList.size() > 0) {
				for (Map<String, String> map : timeoutMissMapList)
					timeoutMissIds.append(new StringBuilder(",").append(map.get("mission_id")).toString());
				System.out.println(timeoutMissIds.toString());
				List<MissionResult2> mrList = getAllMissRltsForLoopTask(timeoutMissIds.toString());
				for (MissionResult2 mr : mrList) {
					// Each open result becomes result 1 with the timeout message key and goes into
					// Common's result list, keeping its round start time so the round can be found
					// again later.
					mr.setResult(1L);
					mr.setDescription("i18n_server.MissionConstants.ERROR_RESULT_EXEC_TIMEOUT_n81i");
					Common.addResultToResultList(mr);
				}
				// States are closed only after the timeout results are queued.
				updateTimeoutLoopMissionState(timeoutMissIds.toString());
			}
		} catch (Exception e) {
			this.logger.error("Check the timeout task in the cycle task and store the result of the timeout task into the cache exception",
							e);
		} finally {
			this.dao.clearConn();
		}
	}

	// Applies the same timeout handling to one mission whatever its end time. Only rounds that
	// have already ended contribute results.
	public void clearTimeoutLoopMisssion(Long missionId) {
		try {
			if (missionId != null) {
				List<MissionResult2> mrList = getAllMissRltsForLoopTask(missionId.toString());
				for (MissionResult2 mr : mrList) {
					mr.setResult(1L);
					mr.setDescription("i18n_server.MissionConstants.ERROR_RESULT_EXEC_TIMEOUT_n81i");
					Common.addResultToResultList(mr);
				}
				updateTimeoutLoopMissionState(missionId.toString());
			}
		} catch (Exception e) {
			this.logger.error("Clear the specified cycle task and store the result of timeout task into cache exception",
					e);
		} finally {
			this.dao.clearConn();
		}
	}

	// Returns null for a blank list or just "0". Otherwise it lists result rows still at 3 or 5,
	// with null read as 3, from rounds of the given loop missions that have ended.
	private ArrayList<MissionResult2> getAllMissRltsForLoopTask(String missionIds) {
		if (StringUtils.isBlank(missionIds) || "0".equals(missionIds))
			return null;
		ArrayList<MissionResult2> mrList = new ArrayList<MissionResult2>();
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select lmst.mission_id, ");
		searchSQL.append(new StringBuilder("       to_char(lmst.START_TIME,'").append(Constants.DB_DATE_FORMAT)
				.append("') START_TIME, ").toString());
		searchSQL.append(new StringBuilder("       to_char(lmst.END_TIME,'").append(Constants.DB_DATE_FORMAT)
				.append("') END_TIME, ").toString());
		searchSQL.append("       nt.node_ip, ");
		searchSQL.append("       mrt.seq_id, ");
		searchSQL.append("       nvl(mrt.result,3) result ");
		searchSQL.append("from mission_result_table4  mrt ");
		searchSQL.append("left join loopmission_state_table lmst on lmst.cur_mission_id = mrt.mission_id ");
		searchSQL.append("left join (select distinct node_ip,ipn,seq_id from node_table n) nt on nt.seq_id=mrt.seq_id ");
		searchSQL.append(new StringBuilder("where lmst.mission_id in(").append(missionIds).append(") ").toString());
		searchSQL.append("      and nvl(mrt.result,3) in(3,5)");
		searchSQL.append(new StringBuilder("      and lmst.end_time<=to_date('").append(this.format.format(new Date()))
				.append("','yyyy-MM-dd HH24:mi:ss') ").toString());

		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("START_TIME");
		fields.add("END_TIME");

		fields.add("node_ip");
		fields.add("result");
		fields.add("seq_id");

		ArrayList<Map<String, String>> rs = null;
		try {
			this.logger.debug(searchSQL.toString());
			rs = this.dao.dbSelect(searchSQL.toString(), fields);
			if (rs != null && rs.size() > 0) {
				for (Map<String, String> maps : rs) {
					MissionResult2 result = new MissionResult2();
					// The parent mission id is stored rather than the round id, with loop flag 1
					// and type 4. updateMissionResult2ByBatch can then find the round again from
					// the start time.
					result.setMissionId(Long.parseLong(maps.get("mission_id")));
					result.setUuid(maps.get("seq_id") == null ? null
							: Long.valueOf(Long.parseLong(maps.get("seq_id"))));
					result.setResult(maps.get("result") == null ? null
							: Long.valueOf(Long.parseLong(maps.get("result"))));
					result.setEndTime(maps.get("END_TIME") == null ? null
							: Long.valueOf(format.parse(maps.get("END_TIME")).getTime()));
					// The round's own start time falls inside its start-inclusive window, so
					// getRoundInfoFromCommonList matches the same round.
					result.setStartTime(maps.get("START_TIME") == null ? null
							: Long.valueOf(format.parse(maps.get("START_TIME")).getTime()));
					result.setMissionType(4L);
					result.setLoopFlag(1L);
					mrList.add(result);
				}
				// An empty list comes back when no row matched or on error, and null only for the
				// guarded inputs.
				return mrList;
			}

		} catch (Exception e) {
			this.logger.error("", e);
		} finally {
			this.dao.clearConn();
		}
		return mrList;
	}
}
