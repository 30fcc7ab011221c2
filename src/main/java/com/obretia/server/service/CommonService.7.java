package com.obretia.server.service;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.EmailInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.util.StringUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class CommonService {
	
	private final Logger logger = Logger.getLogger(CommonService.class);
	
	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
	protected CommonDao dao = null;
	
	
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
		StringBuffer groupsIdsSQL = new StringBuffer();
		StringBuffer nodeGroupSQL = new StringBuffer();
		nodeGroupSQL.append("select ngt.group_id from NODEGROUP_TABLE ngt left join node_table nt on nt.node_group_id = ngt.group_id where ngt.leaf_group = 1 ");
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
			nodeGroupSQL.append(getIpnSelect());
		}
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
		allSql.append("from v_detection_set_info dsi ");
		allSql.append("left join check_type_info cti on cti.id = dsi.check_type_id ");
		allSql.append("where 1=1 ");
		allSql.append("and dsi.detection_set_state = '1' ");
		if(checkWay != null){
			allSql.append("and dsi.check_way = '"+ checkWay +"' ");
		}
		if(StringUtils.isNotEmpty(checktype)){
			if(Constants.DETEC_SNMP_STR.equals(checktype)){
				allSql.append("and nvl(cti.IS_SNMP,2) <> '2' and lower(cti.check_type_name) <> lower('"+Constants.DETEC_SWITCH_STR+"') ");
			}else{
				allSql.append("and lower(cti.check_type_name) = lower('"+ StringUtils.replace(checktype, "'", "''") +"') ");
			}
		}
		if(setInfoId != null){
			allSql.append("and dsi.id = '"+ setInfoId +"' ");
		}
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
		if(groupState != null){
			groupSql.append("and dsi.is_valid = '"+ groupState +"' ");
		}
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
		String[] resultInfo = new String[2];
		try {
			List<String> oldNodeParams = null;
			List<String> newNodeParams = null;
			
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("node_ip"); fields.add("seq_id"); fields.add("NODE_SYSTEM_TYPE");
			String selectSql = new StringBuilder("select distinct nt.node_ip,nt.seq_id,nt.NODE_SYSTEM_TYPE from node_table nt where nt.seq_id=")
								.append(uuid).append(" or nt.node_ip ='").append(StringUtils.replace(newIP, "'", "''")).append("'").toString();
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(selectSql, fields);
			if(mapsList != null && mapsList.size() > 0){
				for(Map<String, String> map : mapsList){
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
			String startTime = this.format.format(new Date(Long.parseLong(alarms[4])));
			publicInfo.put("start_time", startTime);
			String checkTime = this.format.format(new Date(Long.parseLong(alarms[5])));
			publicInfo.put("DATA_CHECK_TIME".toLowerCase(), checkTime);
			String pLevel = alarms[6];
			String state = alarms[7];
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
				if(dsinfo.getBytes().length > Constants.VARCHAR_MAX_LENGTH){
					dsinfo = StringUtil.substring(dsinfo, Constants.VARCHAR_MAX_LENGTH);
				}
			}
			publicInfo.put("detection_state_info", dsinfo);
			publicInfo.put("performace_data", dsinfo);
			
			
			String showNum = null;
			int urgentLevel = 0;
			if(alarms.length > 9){
				showNum = alarms[9];
			}
			
			//根据显示序号确定紧急程度
			if(StringUtils.isNotBlank(showNum) && NumberUtils.isNumber(showNum)){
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
			if("99".equals(pLevel)){
				actionType = 21;
				urgentLevel = 1;
			}
			
			//告警级别大于0时为紧急
			if(Integer.parseInt(pLevel) > 0){
				urgentLevel = 1;
			}
			
			publicInfo.put("POLICE_EMERGENT", new StringBuilder().append(urgentLevel).toString());
			
			Calendar arriveTime = Calendar.getInstance();
			publicInfo.put("DATA_ARRIVE_TIME".toLowerCase(), this.format.format(arriveTime.getTime()));
			publicInfo.put("STATUS_CHANGE_TIME".toLowerCase(), checkTime);
			publicInfo.put("data_check_time_digital".toLowerCase(), alarms[5]);
			publicInfo.put("data_arrive_time_digital".toLowerCase(), String.valueOf(arriveTime.getTimeInMillis()));
			
			//组装邮件的告警信息
			StringBuffer pInfo = new StringBuffer();
			if("99".equals(pLevel)){
				pInfo.append("i18n_server.CommonService.pInfo1_n81i ").append(dsinfo).append("\n");
			}else{
				pInfo.append("i18n_server.CommonService.pInfo2_n81i ").append(alarms[6]).append(" i18n_server.CommonService.monitorContent_n81i ").append(dsinfo).append("\n");
			}
			
			ArrayList<String> fields = new ArrayList<String>();
			String searchSql = "select count(1) counts from detection_info_new din where din.seq_id = ?  and din.detection_set_info_id = ? and (din.detectioned_state <>? or (din.detectioned_state = ? and din.police_level<>?))  and din.data_check_time_digital < ?";
			fields.add("counts");
			List<Map<String, String>> dta = dao.dbSelect(searchSql, fields, seqId,  setInfoId, 
					publicInfo.get("detectioned_state"), publicInfo.get("detectioned_state"),publicInfo.get("police_level"), alarms[5]);
			boolean sendEmailFlag = false; //是否发送邮件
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
				long seqIdLong = Long.parseLong(seqId),setInfoIdLong = Long.parseLong(setInfoId);
				String emailContent = pInfo.toString();
				//发送邮件
				if(emailContent.getBytes().length > 290){
					emailContent = StringUtil.substring(emailContent, 290);
				}
				EmailInfo emailInfo = new EmailInfo(actionType, new StringBuilder().append((String) Common.getSetInfoNameMape().get(setInfoIdLong)).append("(").append((String) Common.getCheckTypeNameMape().get(checkType)).append(")").toString(), Common.getNodeIpByUUID(seqIdLong), checkTime, emailContent, 0, urgentLevel);
				new EmailService(dao).sendEmailForDetectionBySeqId(setInfoIdLong, seqIdLong,emailInfo);
			}
			fields.clear();
			String id = DetectInfo.computeId(alarms[5], seqId, setInfoId);			
			dao.setAutoCommit(false);
			publicInfo.put("id", id);
			dao.insertObj("detection_info", publicInfo);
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
	
	
}
