package com.obretia.server.service;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.Task4;
import com.obretia.server.bean.Task6;
import com.obretia.server.common.Constants;
import com.obretia.server.util.DateUtil;
import com.obretia.server.util.socket.SocketUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UpgradeService extends CommonService {
	private final Logger logger = Logger.getLogger(UpgradeService.class);
	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
	
	
	/*重启agent时，发送补充升级任务*/
	public JSONArray getMissionForAgentStart(Long uuid) {
		try {
			
			if (uuid == null || uuid == 0) {
				return null;
			}
			
			/*****
			 * 获取节点所属组及其上级组的id
			 */
			
			StringBuffer groupsIdsSQL = new StringBuffer();
			if (uuid != null) {
				StringBuffer groupsIdsSQLN = new StringBuffer();
				groupsIdsSQLN.append("select nt.node_group_id from NODE_TABLE nt where 1=1 ");
				groupsIdsSQLN.append("and nt.seq_id = " + uuid + " and nt.node_state=0 ");
				/* 向上查询--查询组和父亲组 */
				String groupIds=dao.startWithConnectByReverse("NODEGROUP_TABLE", null, "group_id in ( "+groupsIdsSQLN.toString()+" ) ", 
						"group_id", "parent_group_id");
				groupsIdsSQL.append(groupIds);
			}
			
			// These selects are inlined as IN subqueries below. The type-4 and type-6 views are
			// filtered by the same group list.
			String missionSql4 ="select distinct t.mission_id from v_mission_node_group_4 t where t.node_group_id in ("+groupsIdsSQL+")";
			String missionSql6 ="select distinct t.mission_id from v_mission_node_group_6 t where t.node_group_id in ("+groupsIdsSQL+")";
			
			JSONArray infoArray = new JSONArray();
			ArrayList<String> fields = new ArrayList<String>();// 查询字段结果

			ArrayList<Map<String, String>> mapsList = new ArrayList<Map<String, String>>();
			StringBuffer searchSql = new StringBuffer();// sql语句
			
			mapsList.clear();
			fields.clear();
			// These names are the keys read back from each row map below. They must match the
			// select's column names or aliases.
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
			searchSql.append("select t.mission_id,t.mission_type,to_char(t.start_time,'"+Constants.DB_DATE_FORMAT+"') start_time,to_char(t.end_time,'"+Constants.DB_DATE_FORMAT+"') end_time, ");
			searchSql.append("mpt4.command_type, mpt4.command_ename, mpt4.command_para, mrt4.result,mpt4.version ");
			searchSql.append("from mission_state_table t ");
			searchSql.append("left join mission_parameter_table4 mpt4 on t.mission_id = mpt4.mission_id ");
			searchSql.append("left join mission_result_table4 mrt4 on mrt4.mission_id = mpt4.mission_id ");
			searchSql.append("where (t.end_time>sysdate or t.end_time is null) ");
			searchSql.append("and t.mission_state =2 ");//任务执行中
			searchSql.append("and t.is_loop =0 ");//非循环任务
			// Filtering on mpt4 and mrt4 in WHERE drops missions that have no parameter or result
			// row, despite the left joins.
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
						String[] strs = (map.get("command_para")).split("\\|");
						for (String str : strs) {
							if (DateUtil.isDate(str,Constants.COMMON_DATE_FORMAT)) {
								// Parameter parts that parse as COMMON_DATE_FORMAT dates are sent
								// as epoch milliseconds. Other parts are kept as text.
								newStrs.append(split+format.parse(str).getTime());
							} else {
								newStrs.append(split+str);
							}
						}
						// Each part was prefixed with the separator, so only the leading one is
						// removed: parts "a","b" give "|a|b", then "a|b". split drops trailing
						// empty parts, so "a|b|" also ends as "a|b".
						newStrs = newStrs.length() > 0 ? newStrs.delete(0,split.length()) : newStrs;
						task4.setCommandParam(newStrs.toString());
					}
					// The text comes from to_char with DB_DATE_FORMAT and is parsed with
					// COMMON_DATE_FORMAT. The two formats must describe the same layout or parse
					// throws.
					task4.setStartTime(StringUtils.isEmpty(map.get("start_time"))?null:format.parse(map.get("start_time")).getTime());
					task4.setEndTime(StringUtils.isEmpty(map.get("end_time"))?null:format.parse(map.get("end_time")).getTime());
					task4.setCommandType(StringUtils.isNotEmpty(map.get("command_type"))?Long.parseLong(map.get("command_type")):null);
					task4.setState(StringUtils.isNotEmpty(map.get("result"))?Long.parseLong(map.get("result")):null);
					task4.setVersion(StringUtils.isNotEmpty(map.get("version"))?Long.parseLong(map.get("version")):null);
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
			searchSql.append("select t.mission_id,t.mission_type,to_char(t.start_time,'"+Constants.DB_DATE_FORMAT+"') start_time,to_char(t.end_time,'"+Constants.DB_DATE_FORMAT+"') end_time, ");
			searchSql.append("mpt4.command_type, mpt4.command_ename, mpt4.command_para, mrt4.result,mpt4.version,t.is_loop,t.loop_delay,t.mission_state ");
			searchSql.append("from mission_state_table t ");
			searchSql.append("left join mission_parameter_table4 mpt4 on t.mission_id = mpt4.mission_id ");
			// For loop missions the result is read through the current iteration id, not the
			// mission id.
			searchSql.append("left join loopmission_state_table lmst on lmst.mission_id = t.mission_id ");
			searchSql.append("left join mission_result_table4 mrt4 on mrt4.mission_id = lmst.cur_mission_id ");
			searchSql.append("where 1=1 ");
			searchSql.append("and t.mission_state =2 ");//任务执行中
			// Keeps only the newest iteration (max cur_mission_id) of each loop mission among
			// iterations in state 1 or 2. Unlike the non-loop query, there is no end_time filter.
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
			// Type-6 start time comes from the parameter table rather than mission_state_table,
			// and no end time is read.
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
					// The agent receives the source file name with its time tag removed.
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
				// Both returns yield the same array, which is empty when no query matched.
				return infoArray;
			}
			return infoArray;
			
		} catch (Exception e) {
			// One bad date or number in any row discards the whole result and the caller gets
			// null, not a partial list.
			logger.error("", e);
			return null;
		} finally{
			// Runs on every exit, including the early null return inside the try.
			dao.clearConn();
		}
	}
	
	
	
	/**
	 * Returns null for a null or zero id and on any exception. When no row matches it returns a
	 * MissionStateTable with no fields set. Only the first row is used.
	 */
	public MissionStateTable getMessionById(Long missionId) {

		StringBuffer searchSQL = new StringBuffer();

		if (missionId == null || missionId == 0) {
			return null;
		}

		// The numbers mark each column's position in the select list. The fields list below must
		// follow the same names.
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
		// The numeric id is compared as a quoted literal.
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
				// Dates are parsed with COMMON_DATE_FORMAT from to_char output, so both formats
				// must agree.
				mission.setEndTime(StringUtils.isEmpty(maps.get("end_time")) ? null : format.parse(maps.get("end_time")));
				mission.setLoopFlag(StringUtils.isEmpty(maps.get("is_loop")) ? null : Long.parseLong(maps.get("is_loop")));
				mission.setLoopDelay(StringUtils.isEmpty(maps.get("loop_delay")) ? null : Long.parseLong(maps.get("loop_delay")));
				
			}
			return mission;
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}finally{
			// Releases the connection on every exit except the early null return, which happens
			// before the try.
			dao.clearConn();
		}
	}

	
	
}
