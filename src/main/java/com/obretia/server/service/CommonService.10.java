package com.obretia.server.service;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.NmsErrorInfo;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.bean.SimpleNode;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.util.IpCovert;
import com.obretia.server.util.SQLExecuteTimeoutException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommonService {

	private final Logger logger = Logger.getLogger(CommonService.class);

	private final SimpleDateFormat format=new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
	
	private final String PING_STR = Constants.DETEC_PING_STR;
	private final String NMSC_STR = Constants.DETEC_NMSC_STR;
	
	
	protected CommonDao dao = null;
	


	public String resoveErrorInfo(List<NmsErrorInfo> neiList)throws SQLExecuteTimeoutException, SQLException{
		String errorInfo = null;
		String insertSql="insert into nms_error_info (error_code,error_time,errort_getip,errort_ip,error_state,error_des) values (?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,?,?,?)";
		String updateSql="UPDATE nms_error_info  SET error_state=?,state_update_time=to_date(?,'yyyy-mm-dd hh24:mi:ss') WHERE error_state=1 AND error_code=? AND error_des = ? AND error_time<=to_date(?,'yyyy-mm-dd hh24:mi:ss') and errort_getip=? and errort_ip=?";
		
		List<String[]> paramsList = new LinkedList<String[]>();
		
		List<String[]> paramsListForUpdate = new LinkedList<String[]>();
		
		// A null or empty list touches no connection and returns without calling clearConn.
		if(neiList!=null && neiList.size()>0){
			for(NmsErrorInfo nei : neiList){
				Long stateTmp=nei.getErrorState();
				if(stateTmp!=null && stateTmp.longValue()==1){
					String[] params={nei.getErrorCode(),format.format(nei.getErrorTime()),nei.getErrortGetip(),nei.getErrortIp(),"1",nei.getErrortDesc()};
					paramsList.add(params);
				}else{
					// A non-1 state closes every open row (error_state=1) with the same code,
					// description and both IPs whose error_time is at or before this one. A null
					// state is written as 0.
					String[] params={String.valueOf(nei.getErrorState()==null?0:nei.getErrorState().intValue()),format.format(nei.getErrorTime()),nei.getErrorCode(),nei.getErrortDesc(),format.format(nei.getErrorTime()),nei.getErrortGetip(),nei.getErrortIp()};
					paramsListForUpdate.add(params);
				}

			}

			
			// The insert batch runs before the update batch, so a non-1 state in the same list can
			// close a state-1 row inserted by this call, as long as its error_time is not later
			// than the update's time.
			try {
				dao.dbUpdateByBatch(insertSql, paramsList);
				dao.dbUpdateByBatch(updateSql, paramsListForUpdate);
			} catch (SQLExecuteTimeoutException e) {
				dao.rollback();
				throw e;
			}finally{
				dao.clearConn();
			}
			
			
		}
		
		return errorInfo;
	}


	/**
	 * Turns an uptime such as "3 days, 4:05:06.5" into milliseconds: 3*86400000 + 4*3600000 +
	 * 5*60000 + 6500 = 273906500. Input without " days, ", or with nothing after it, comes back
	 * unchanged. A part that fails to parse prints the stack trace and also returns the input.
	 * Null input throws.
	 */
	public static String getLongTimeStr(String data) {
		
			String[] da = data.split(" days, ");
			String[] da2 ;
			if (da.length > 1) {
				try {
					long date = Long.parseLong(da[0].trim()) * 24 * 60 * 60
							* 1000;
					da2 = da[1].split(":");
					if (da2.length >= 1)
						date+= Long.parseLong(da2[0].trim()) * 60 * 60 * 1000;
					if (da2.length >= 2)
						date+= Long.parseLong(da2[1].trim()) * 60 * 1000;
					// The compound assignment casts the double back to long, so fractions below a
					// millisecond are dropped.
					if (da2.length >= 3)
						date+= Double.parseDouble(da2[2].trim()) * 1000;
					return date + "";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		return data;
	}


	/**
	 * Precedence: a single IP, then node ids, then group ids, and otherwise all effective nodes.
	 */
	public List<NodeModel> getNodeModelListBySetInfo(SetInfo setInfo){
		List<NodeModel> ipList= new LinkedList<NodeModel>();
			if (StringUtils.isNotBlank(setInfo.getNodeIp2())) {
				ipList.add(new NodeModel(setInfo.getNodeIp2(),getNodeTypeByIp(setInfo.getNodeIp2())));
			} else if (StringUtils.isNotBlank(setInfo.getNodeIpsId())) {
				ipList.addAll(getNodesByIds(setInfo.getNodeIpsId()));
			} else if (StringUtils.isNotBlank(setInfo.getNodeGroupsId())) {
				ipList = getNodesByGroupIds(setInfo.getNodeGroupsId());
			} else {
				ipList = getAllEffectiveNodeInfo();
			}
		return ipList;
	}


	
	/**
	 * Returns null for an empty IP. Exceptions while reading settings or alarms are logged, and a
	 * partly filled object is returned.
	 */
	public JSONObject agentInit(String ip) {
		if (StringUtils.isEmpty(ip)) {
			return null;
		}
		JSONObject jsonObj = new JSONObject();
		try {
			try {
				boolean agentFlag = true;
				List<SetInfo> setInfoList = selectSetInfoList(1L, null, (Long) Common.getIpSeqIdMap().get(ip), null, null, 1L, null, 0L, agentFlag);
				List<AlarmInfo> alarmInfoList = selectAlarmInfoBySetIfoList(setInfoList);

				Boolean startAutoAlarm = selectIsStartAutoAlarm();
				try {
					jsonObj.put("number", Calendar.getInstance().getTimeInMillis());
					jsonObj.put("showAutoAlarm", startAutoAlarm);
					// The console dump happens before alarmInfo is added, so it never shows the
					// alarms.
					jsonObj.put("setInfo", setInfoList);
					System.out.println("*****");
					System.out.println(jsonObj);
					System.out.println("*****");
					jsonObj.put("alarmInfo", alarmInfoList);
				} catch (JSONException e) {
					logger.error("",e);
				}

			} catch (Exception e1) {
				logger.error("",e1);
			}
		} catch (Exception e){
			logger.error("Socket Agent initialization operation \u300b" + ip + "appears exceptions\uff1a" , e);
			return null;
		} finally {
			logger.debug("Socket Agent\u521d\u59cb\u5316\u64cd\u4f5c  \u7ed3\u675f");
			dao.clearConn();
		}
		// Runs after the finally block has released the connection, even if building the reply
		// failed. A failed delete is only logged and the JSON is still returned.
		String sql = "delete from event_record_library  where record_type='S2C' and seq_ids=?";
		try {
			dao.dbUpdate(sql,new Object[]{ Common.getIpSeqIdMap().get(ip) });
		}catch(Exception e){
			logger.error("\u540c\u6b65\u6e05\u7406 \u53d8\u66f4\u8bb0\u5f55\u8868\u4fe1\u606f " + ip + " \u51fa\u73b0\u5f02\u5e38",e);
		}
		return jsonObj;
	}



	
	/**
	 * Returns null, not an empty list, for null or empty input. On a query error the rows built so
	 * far are returned.
	 */
	public List<AlarmInfo> selectAlarmInfoBySetIfoList(List<SetInfo> setInfoList) {
		if(setInfoList==null || setInfoList.size()==0){
			return null;
		}
		List<AlarmInfo> alarmInfoList = new ArrayList<AlarmInfo>();
		try {
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<Map<String, String>> mapList = null;
			SetInfo si;
			Iterator<SetInfo> siIte = setInfoList.iterator();
			// The leading 0 gives the IN list a first element, so each id can be appended with a
			// preceding comma.
			StringBuffer ipSb = new StringBuffer("0");
			while(siIte.hasNext()){
				 si  = (SetInfo)siIte.next() ;
				 ipSb.append(","+si.getId());
			}
			StringBuffer sb = new StringBuffer();
			sb.append("select dpr.id,dpr.detection_set_info_id,cti.check_type_name,dsi.process_iden,dpr.metadata_id,md.show_num,md.filed_comments,dpr.police_state,dpr.police_value,dpr.police_unit,dpr.police_symbols,dpr.police_level,dpr.marker,dpr.MARKER_FILED_ID");
			sb.append(" from data_police_relation dpr");
			sb.append(" left join metadata md on md.id = dpr.metadata_id");
			sb.append(" left join detection_set_info dsi on dsi.id = dpr.detection_set_info_id");
			sb.append(" left join check_type_info cti on cti.id = dsi.check_type_id");
			sb.append(" where dpr.detection_set_info_id in ("+ipSb+") ");
			sb.append("and dpr.police_state=0 ");
			// Ping and NMSC check types are excluded without regard to case. Results are ordered
			// by show_num, then by alarm level.
			sb.append("and lower(cti.check_type_name) not in(lower('")
			.append(PING_STR)
			.append("'),lower('")
			.append(NMSC_STR)
			.append("'))")
			
			.append("order by md.show_num, DPR.POLICE_LEVEL ASC");
			fields.clear();
			fields.add("id");
			fields.add("detection_set_info_id");
			fields.add("check_type_name");
			fields.add("process_iden");
			fields.add("metadata_id");
			fields.add("show_num");
			fields.add("filed_comments");
			fields.add("police_state");
			fields.add("police_value");
			fields.add("police_unit");
			fields.add("police_symbols");
			fields.add("police_level");
			fields.add("marker");
			fields.add("MARKER_FILED_ID");
			mapList = dao.dbSelect(sb.toString(), fields);
			if(mapList != null && mapList.size() > 0) {
				Map<Integer,Integer> metadataIdShownumMap = selectAllMetadata();
				for(Map<String,String> map : mapList) {
					AlarmInfo info = new AlarmInfo();
					info.setId(  StringUtils.isEmpty(map.get("id"))?null:Long.valueOf(map.get("id") ) );
					info.setSetInfoId( StringUtils.isEmpty(map.get("detection_set_info_id"))?null:Long.valueOf(map.get("detection_set_info_id") ) );
					info.setCheckType( map.get("check_type_name") );
					info.setProcessIden( map.get("process_iden") );
					info.setMetadataId( StringUtils.isEmpty(map.get("metadata_id"))?null:Long.valueOf(map.get("metadata_id") ) );
					info.setShowNum( StringUtils.isEmpty(map.get("show_num"))?null:Integer.valueOf(map.get("show_num") ) );
					info.setFiledCommonts( map.get("filed_comments") );
					info.setPoliceState( map.get("police_state") );
					info.setPoliceValue( map.get("police_value") );
					info.setPoliceUnit( map.get("police_unit") );
					info.setPoliceSysmbols(  map.get("police_symbols") );
					info.setPoliceLevel(  StringUtils.isEmpty( map.get("police_level"))?null:Integer.valueOf( map.get("police_level") ) );
					info.setMarker( map.get("marker") );
					info.setMarkerFiledId(  StringUtils.isEmpty(map.get("MARKER_FILED_ID"))?null:Integer.valueOf( map.get("MARKER_FILED_ID")) );
					// A row with no marker field id gets a null show number.
					info.setMarkerFiledShowNum( metadataIdShownumMap.get( StringUtils.isEmpty(map.get("MARKER_FILED_ID"))?null:Integer.valueOf( map.get("MARKER_FILED_ID") ) ) );
					alarmInfoList.add(info);
				}
			}
		} catch (Exception e) {
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
		return alarmInfoList;
	}

	
	/**
	 * Only the first row is read. Any other value, no row, or an error gives false.
	 */
	public Boolean selectIsStartAutoAlarm() {
		Boolean startAutoAlarm = false;
		try {
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<Map<String, String>> mapList = null;
			
			fields.clear();
			fields.add("type_state");
			mapList = dao.dbSelect("select t.type_state from type_table t where t.type_identity='showAutoAlarm'", fields);
			if(mapList != null && mapList.size() > 0) {
				String startAutoAlarmStr = mapList.get(0).get("type_state");
				// 状态码 0 表示开启
				if("0".equals(startAutoAlarmStr)){
					startAutoAlarm=true;
				}
			}
		} catch (Exception e) {
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
		return startAutoAlarm;
	}


	
	public Map<Integer,Integer> selectAllMetadata() {
		Map<Integer,Integer> metadataList = new HashMap<Integer,Integer>();
		try {
			ArrayList<Map<String, String>> mapList = null;
			ArrayList<String> fields = new ArrayList<String>();
			fields.clear();
			fields.add("id");
			fields.add("show_num");
			mapList = dao.dbSelect(" select md.id,md.show_num  from  metadata md " , fields);
			if(mapList != null && mapList.size() > 0) {
				for(Map<String,String> map : mapList) {
					
					// Rows with a blank id or show_num are skipped, so the map holds only complete
					// pairs.
					if(StringUtils.isNotBlank(map.get("id"))&&StringUtils.isNotBlank(map.get("show_num")))
					{
						   metadataList.put(Integer.valueOf(map.get("id")), Integer.valueOf(map.get("show_num") ));	
						   
					}
				}
			}
		} catch (Exception e) {
			logger.error("Querying all records in the metadata table, returning the map exception of id:showNum",e);
		}finally{
			dao.clearConn();
		}
		return metadataList;
	}

	
	/**
	 * Returns false when the IP is already cached or any step fails. Returns true when the node is
	 * found in node_table and cached, or when it is newly inserted. The snmpVersion argument is
	 * used only for a new node.
	 */
	public boolean newClientCheck(String ip,Integer snmpVersion) {
		//return false,表明已有该node
		try {
			Long ss = (Long) Common.getIpSeqIdMap().get(ip);
			if(ss!=null){
				return false;
			}else{
				ArrayList<String> fields = new ArrayList<String>();
				fields.add("node_ip");
				fields.add("seq_id");
				fields.add("snmp_version");
				List<Map<String, String>> list = dao.dbSelect("select nt.node_ip,nt.seq_id,nt.snmp_version from node_table nt where nt.node_ip='"+StringEscapeUtils.escapeSql(ip)+"' ", fields);
				if(list!=null && list.size()>0 && StringUtils.isNotEmpty(list.get(0).get("seq_id"))){
					Common.getIpSeqIdMap().put(ip,Long.parseLong(list.get(0).get("seq_id")));
					//版本
					Common.putSimpleNode(Long.parseLong(list.get(0).get("seq_id")), new SimpleNode(list.get(0).get("node_ip"),StringUtils.isNotEmpty(list.get(0).get("snmp_version"))?Integer.parseInt(list.get(0).get("snmp_version")):null));
					return true;
				}else{
					// 临时加入node_table
					logger.info("\u53d1\u73b0\u65b0\u8282\u70b9:> " + ip + " \u4e34\u65f6\u6570\u636e\u4fdd\u5b58");
					Long groupId = getDefaultNodeGroup();
					SimpleDateFormat format=new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
					Long seqId = getSeqIdIpByNodeIp(ip);
					Map<String,String> info = new HashMap<String,String>();
					info.put("node_id", "");
					info.put("node_ip", ip);
					info.put("node_type", "0");
					info.put("node_name", "New node_"+Calendar.getInstance().getTimeInMillis());
					info.put("node_state", "0");
					info.put("NODE_GROUP_ID", groupId+"");
					info.put("node_createtime", format.format(Calendar.getInstance().getTime()));
					info.put("is_temp", "0");
					info.put("seq_id", seqId+"");
					info.put("ipn", IpCovert.ipToLong(ip)+"");
					dao.insertObj("node_table", info);
					// The commit also covers a default group inserted by getDefaultNodeGroup
					// above, which does not commit itself.
					dao.commit();
					Common.getIpSeqIdMap().put(ip,seqId);
					Common.putSimpleNode(seqId, new SimpleNode(ip,snmpVersion));
					
				}
			}
		} catch (Exception e) {
			logger.error("",e);
			return false;
		} finally{
			dao.clearConn();
		}
		return true;
	}

	/**
	 * If the group is missing it is inserted and read again. The lowest valid group_id wins.
	 * Returns null when the lookup fails or nothing is found.
	 */
	public Long getDefaultNodeGroup() {
		String nodeGroupName = Constants.DEFAULT_NODE_GROUP_NAME;
		Long groupId = null;
		StringBuffer ngtSql = new StringBuffer("select ngt.group_id from nodegroup_table ngt where ngt.group_name='")
			.append(nodeGroupName)
			.append("' and ngt.is_valid ='1'")
			.append(" and nvl(ngt.group_id,-999)<>-999")
			.append(" order by ngt.group_id asc");
		ArrayList<Map<String, String>> mapsList;
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("group_id");
		try {
			mapsList = dao.dbSelect(ngtSql.toString(), fields);
			if(mapsList!=null && mapsList.size()>0){
				String groupIdStr = mapsList.get(0).get("group_id");
				groupId = StringUtils.isBlank(groupIdStr)?null:Long.valueOf(Long.parseLong(groupIdStr));
			}
			if(groupId==null){
				Map<String,String> info = new HashMap<String,String>();
				info.put("GROUP_NAME", nodeGroupName);
				info.put("VIEW_LEVEL", "4");
				info.put("GROUP_TYPE", "0");
				info.put("GROUP_DESC", "i18n_server.CommonService.saveDefault_n81i");
				info.put("IS_VALID", "1");
				info.put("GROUP_CREATETIME", format.format(Calendar.getInstance().getTime()));
				info.put("PARENT_GROUP_ID", "0");
				info.put("LEAF_GROUP", "1");
				info.put("GROUP_LEVEL", "1");
				info.put("SHOW_INDEX", "0");
				dao.insertObj("nodegroup_table", info);
				mapsList = dao.dbSelect(ngtSql.toString(), fields);
				if(mapsList!=null && mapsList.size()>0){
					String groupIdStr = mapsList.get(0).get("group_id");
					groupId = StringUtils.isBlank(groupIdStr)?null:Long.valueOf(Long.parseLong(groupIdStr));
				}
			}
		} catch (Exception e) {
			logger.error("\u67e5\u8be2 \u9ed8\u8ba4\u8282\u70b9\u7ec4\u5f02\u5e38",e);
		}
		return groupId;
	}
	
	
	/**
	 * A blank nodeIp loads every node. Entries are added to or overwrite those in the given map
	 * and are never removed.
	 */
	public void updateSeqIdByNodeIp(Map<String, Long> map,String nodeIp){
		StringBuffer sql = new StringBuffer();
		ArrayList<Map<String, String>> mapsList;
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("node_ip");
		fields.add("seq_id");
		sql.append("select distinct nt.node_ip,nt.seq_id from node_table nt where 1=1 ");
		if(StringUtils.isNotEmpty(nodeIp)){
			sql.append("and nt.node_ip='").append(StringEscapeUtils.escapeSql(nodeIp)).append("'");
		}
		try {
			mapsList = dao.dbSelect(sql.toString(), fields);
			if(mapsList!=null && mapsList.size()>0){
				for(Map<String, String> obj:mapsList){
					if(StringUtils.isNotEmpty(obj.get("node_ip")) &&StringUtils.isNotEmpty(obj.get("seq_id")) ){
						map.put(obj.get("node_ip"), Long.parseLong(obj.get("seq_id")));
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
