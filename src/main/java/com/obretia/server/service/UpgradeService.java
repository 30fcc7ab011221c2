package com.obretia.server.service;

import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.ServerIpSegment;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Loads upgrade missions from mission_state_table and turns each row into a MissionStateTable.
 */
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
	
	public UpgradeService(CommonDao d) {
		super(d);
	}
	
	/**
	 * 获取新任务列表
	 */
	public ArrayList<MissionStateTable> getNewMessionList(Long missionId){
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
		
		// A null or 0 missionId means no id filter, so all new missions are loaded.
		if(missionId!=null && missionId!=0)
			searchSQL.append("and mst.mission_id = '").append(missionId).append("' ");
		
		searchSQL.append("and mst.mission_state in (1,5) ");
		// Oldest first, with mission_id breaking ties so the order is stable.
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
				Long serverId = Common.getServerTable().getId();
				// Scope filtering runs only when MISSION_SINGLE is "1". Otherwise every mission in
				// state 1 or 5 is loaded.
				boolean tempFlag = Constants.MISSION_SINGLE.equals("1");
				logger.info("开始加载新任务..." +
						"过滤当前dc范围内的任务：" + (tempFlag ? "是" : "否"));
				boolean flag ;
				List<ServerIpSegment> ipSegList = 
					Common.getServerTable().
						getIpSegList();
				for(Map<String,String>maps:rs){
					flag = false;
					//单机部署
					if(tempFlag){
						//查询出dc范围内的节点
						logger.info("当前dc的server_id:" + serverId);
						String messionType = maps.get("mission_type");
						StringBuffer mnSql = new StringBuffer();
						mnSql.append("SELECT mpt.node_ips_id, mpt.node_groups_id ");
						mnSql.append("FROM mission_state_table mst ");
						mnSql.append("LEFT JOIN mission_parameter_table");
						// The parameter table name ends with the mission type. Parsing it as a
						// long keeps anything but a number out of the table name.
						mnSql.append(Long.parseLong(messionType.trim()));
						mnSql.append(" mpt ON mpt.mission_id=mst.mission_id ");
						mnSql.append("where mst.mission_id=").append(Long.parseLong(maps.get("mission_id").trim()));
						ArrayList<String> mnFields=new ArrayList<String>();
						mnFields.add("node_ips_id");
						mnFields.add("node_groups_id");
						ArrayList<Map<String,String>> mns=dao.dbSelect(mnSql.toString(), mnFields);
						if(mns != null && mns.size()>0){
							for (Map<String,String> mn : mns) {
								
								StringBuffer nodeSQL = new StringBuffer();
								nodeSQL.append("select distinct nt.seq_id,nt.node_type "); 
								nodeSQL.append("from node_table nt ");
								nodeSQL.append("where 1 = 1 "); 
								nodeSQL.append(" and nvl(nt.seq_id,-1)<> -1 ");
								nodeSQL.append(" and nt.node_state = 0 ");
								
								ArrayList<String> nodeFields = new ArrayList<String>();
								nodeFields.add("seq_id");
								nodeFields.add("node_type");
								
								// node_ips_id wins over node_groups_id. If both are blank, no node
								// filter is added, so every active node with a seq_id counts.
								if (StringUtils.isNotBlank(mn
										.get("node_ips_id"))) {
									
									nodeSQL.append(" and nt.NODE_ID in(");
									nodeSQL.append(toIdList(mn.get("node_ips_id")));
									nodeSQL.append(") ");
									
								} else if (StringUtils.isNotBlank(mn
										.get("node_groups_id"))) {

									// Expands the listed groups through the
									// group_id/parent_group_id hierarchy, limited to rows with
									// leaf_group = 1.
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
								
								// Seeded with "0" so the IN list below is never empty. For
								// example, seq_ids 12 and 15 give "0,12,15".
								StringBuffer uuidStr = new StringBuffer("0");
								
								if(dts != null && dts.size()>0){	
									for(Map<String,String>map:dts){
										if(StringUtils.isNotEmpty(map.get("seq_id"))){
											uuidStr.append(",").append(Long.parseLong(map.get("seq_id").trim()));
										}
									}
								}
								
								logger.info("mission_id:" + maps.get("mission_id")+",seq_id范围:"+uuidStr.toString());
								
								StringBuffer omNodeSql = new StringBuffer("select distinct nt.seq_id from node_table nt where 1=1 ");
								
								// Each segment adds "ipn outside this range", and the conditions
								// are joined by AND. The query therefore returns only the nodes
								// lying outside every segment. With no segments, it returns all of
								// the candidate nodes.
								if (null != ipSegList && ipSegList.size() > 0) {
									for (ServerIpSegment map : ipSegList) {
										omNodeSql.append(" and (ipn < '")
												.append(map.getStartIpn())
												.append("' or ipn > '")
												.append(map.getEndIpn())
												.append("')");
									}
								}
								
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
									flag = true;
									break;
								}

							}
						}
					}else{
						flag = true;
					}
					
					if(flag){
						logger.info("任务节点在dc范围内，开始加载...");
						MissionStateTable mission=new MissionStateTable();
						mission.setMissionId(StringUtils.isEmpty(maps.get("mission_id"))?null:Long.parseLong(maps.get("mission_id")));
						mission.setMissionType(StringUtils.isEmpty(maps.get("mission_type"))?null:Long.parseLong(maps.get("mission_type")));
						mission.setMissionState(StringUtils.isEmpty(maps.get("mission_state"))?null:Long.parseLong(maps.get("mission_state")));
						mission.setSystemId(StringUtils.isEmpty(maps.get("system_id"))?null:Long.parseLong(maps.get("system_id")));
						mission.setGroupId(StringUtils.isEmpty(maps.get("group_id"))?null:Long.parseLong(maps.get("group_id")));
						// format must read the text written by to_char with DB_DATE_FORMAT, so the
						// two formats must describe the same layout. A ParseException ends the
						// loop in the catch below.
						mission.setStartTime(StringUtils.isEmpty(maps.get("start_time"))?null:format.parse(maps.get("start_time")));
						mission.setEndTime(StringUtils.isEmpty(maps.get("end_time"))?null:format.parse(maps.get("end_time")));
						mission.setLoopFlag(StringUtils.isEmpty(maps.get("is_loop"))?null:Long.parseLong(maps.get("is_loop")));
						mission.setLoopDelay(StringUtils.isEmpty(maps.get("loop_delay"))?null:Long.parseLong(maps.get("loop_delay")));
						mstList.add(mission);
					}else{
						// Side effect of a read: a mission with no node inside this server's IP
						// segments is set to state -1 here. This includes a mission with no
						// parameter rows or no matching nodes, so it is not offered again.
						String cancelSql = "update mission_state_table set mission_state=-1 where mission_id=" + Long.parseLong(maps.get("mission_id").trim());
						dao.dbUpdate(cancelSql);
						logger.info("任务节点不在dc范围内，已取消");
					}
				}
			}
		}catch(Exception e){
			logger.error("",e);
		}finally{
			// Runs on success and failure alike, so the connection is always released.
			dao.clearConn();
		}
		return mstList;
	}
	

	/**
	 * 获取开始任务列表
	 */
	public ArrayList<MissionStateTable> getStartMessionList(String ids){
		String idList = null;
		// Null or empty ids means no id filter. A malformed id returns an empty list without
		// querying.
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
		// States 2 and 6 here, against 1 and 5 for new missions.
		searchSQL.append("and mst.mission_state in(2,6) ");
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
	
	/**
	 * 将逗号分隔的id串规范为数字列表
	 */
	private static String toIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(Long.parseLong(id.trim()));
		}
		return sb.toString();
	}
	
}
