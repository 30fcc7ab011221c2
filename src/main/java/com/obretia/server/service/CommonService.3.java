package com.obretia.server.service;

import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommonService {

	private final Logger logger = Logger.getLogger(CommonService.class);

	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);


	/**
	 * This must be set before any query method is called. Every query path and every finally block
	 * uses it.
	 */
	protected CommonDao dao = null;

    /**
     * 根据 监测设置 查询detection_info_new表最新数据，返回包含seqId的List<Object[]>
     * 将查到的seqId add到seqIdList
     * @param setId     监测设置
     * @param seqIdList 要查询的seqId列表，方法执行后只保留new表中查到的seqId
     * @return 监测设置对应的检测信息，在new表中最新一次的执行情况
     */
    public List<Object[]> getDetectionInfoNewListBySet(String setId, List<String> seqIdList) {
    	// A blank setId or an empty id list returns null instead of an empty list, so callers must
    	// check for null.
    	if (StringUtils.isBlank(setId) || (null == seqIdList) || (1 > seqIdList.size())) {
    		return null;
    	}
    	List<Object[]> rltList = new ArrayList<Object[]>();
    	// The id list is joined before it is cleared, and this order is required. After the call,
    	// seqIdList holds only the seq ids returned by detection_info_new. If no rows come back or
    	// the query fails, it stays empty.
    	String seqIds = StringUtils.join(seqIdList.iterator(), ",");
		seqIdList.clear();
    	try {
    		// This order must match the select column order, because getIndexContent finds a value
    		// by its position in this list. For example, SEQ_ID is 20th, so it reads temp[19].
    		// Adding a column means changing both lists in the same place.
    		ArrayList<String> fields = new ArrayList<String>();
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

    		StringBuilder sbSql = new StringBuilder();
    		sbSql.append("select din.ID,din.DETECTION_SET_INFO_ID,din.CHECK_WAY,din.DETECTION_STATE_INFO,din.PERFORMACE_DATA");
    		sbSql.append(",din.CURRENT_TIMES,din.START_TIME,din.WAIT_TIME,din.DELAY_TIME,din.NEXT_CHECK_TIME");
    		sbSql.append(",din.OFF_LINE,din.POLICE_LEVEL,din.DATA_CHECK_TIME,din.DATA_ARRIVE_TIME,din.DETECTIONED_STATE,din.NODE_IP");
    		sbSql.append(",din.STATUS_CHANGE_TIME,din.DATA_CHECK_TIME_DIGITAL,din.DATA_ARRIVE_TIME_DIGITAL,din.SEQ_ID,din.DETECTION_INFO_ID,din.VALID,din.POLICE_EMERGENT");
    		sbSql.append(" from ");
    		sbSql.append("detection_info_new din ");
			sbSql.append(" where DETECTION_SET_INFO_ID = ");
    		sbSql.append(setId);
			sbSql.append(" and din.seq_id in ( ");
			sbSql.append(seqIds);
			sbSql.append(" )");
    		
    		String sql = sbSql.toString();
    		logger.debug(
					new StringBuilder("查询new表对应监测设置的最新周期数据，进行状态比较：").append(sql).toString());

    		List<String[]> rltArrayList = dao.dbSelectList(sql, fields);

    		if (null != rltArrayList && rltArrayList.size() > 0) {
    			String seqId = null;
    			String state = null;
    			String checkTime = null;
    			String policeLevel = null;
    			String policeEmergent = null;
    			String detectionInfoId = null;
    			String statusChangeTime = null;
    			String dataArriveTimeDigital = null;
    			String delayTime = null;
    			String nextCheckTime = null;
    			String startTime = null;
    			String detectionStateInfo = null;
    			String performaceData = null;
    			String currentTimes = null;
    			
    			for (String[] temp : rltArrayList) {
    				seqId = getIndexContent(fields, "SEQ_ID", temp);
    				state = getIndexContent(fields, "DETECTIONED_STATE", temp);
    				checkTime = getIndexContent(fields, "DATA_CHECK_TIME_DIGITAL", temp);
    				policeLevel = getIndexContent(fields, "POLICE_LEVEL", temp);
    				policeEmergent = getIndexContent(fields, "POLICE_EMERGENT", temp);
    				detectionInfoId = getIndexContent(fields, "DETECTION_INFO_ID", temp);
    				statusChangeTime = getIndexContent(fields, "STATUS_CHANGE_TIME", temp);
    				dataArriveTimeDigital = getIndexContent(fields, "DATA_ARRIVE_TIME_DIGITAL", temp);
    				delayTime = getIndexContent(fields, "DELAY_TIME", temp);
    				nextCheckTime = getIndexContent(fields, "NEXT_CHECK_TIME", temp);
    				startTime = getIndexContent(fields, "START_TIME", temp);
    				detectionStateInfo = getIndexContent(fields, "DETECTION_STATE_INFO", temp);
    				performaceData = getIndexContent(fields, "PERFORMACE_DATA", temp);
    				currentTimes = getIndexContent(fields, "CURRENT_TIMES", temp);

    				// The result row is positional and has 33 slots. Only 0, 1, 4-10, 12, 14, 15,
    				// 18, 22 and 28 are filled here, and every other slot stays null.
    				Object[] obj = new Object[33];
    				obj[0] = seqId;
    				obj[1] = setId;
    				obj[10] = (null == state) ? null : Integer.valueOf(Integer.parseInt(state));
    				obj[6] = (null == checkTime) ? null : Long.valueOf(Long.parseLong(checkTime));
    				// A missing level becomes -1, not null. Slots 18 and 7 follow the same rule.
    				obj[12] = (null == policeLevel) ? -1 : Integer.parseInt(policeLevel);
					obj[18] = (null == policeEmergent) ? -1 : Integer.parseInt(policeEmergent);
    				obj[28] = detectionInfoId;
    				// A date that does not match Constants.COMMON_DATE_FORMAT throws here and ends
    				// the loop. The catch below then returns the rows gathered so far, and
    				// seqIdList holds only their ids.
    				obj[22] = (null == statusChangeTime) ? null : Long.valueOf(format.parse(statusChangeTime).getTime());
    				obj[9] = (null == dataArriveTimeDigital) ? null : Long.valueOf(Long.parseLong(dataArriveTimeDigital));
    				obj[5] = (null == delayTime) ? null : Integer.valueOf(Integer.parseInt(delayTime));
    				obj[8] = (null == nextCheckTime) ? null : Long.valueOf(format.parse(nextCheckTime).getTime());
    				obj[4] = (null == startTime) ? null : Long.valueOf(format.parse(startTime).getTime());
    				obj[14] = detectionStateInfo;
    				obj[15] = performaceData;
    				obj[7] = (null == currentTimes) ? -1 : Integer
							.parseInt(currentTimes);
    				
	    			seqIdList.add(seqId);
    				rltList.add(obj);
    			}
    			return rltList;
    		}
    	} catch (Exception e) {
    		logger.error("", e);
    	} finally {
    		// This runs on every path, including the early return inside try.
    		dao.clearConn();
    		logger.debug(
					new StringBuilder("查询new表对应监测设置的最新周期数据，进行状态比较,new 表共：").append(rltList.size()).append("条").toString());
    	}
		return rltList;
    }
    
    /**
     * Returns the value at fieldName's position in fields, or null if the name is absent. temp
     * must be at least as long as fields.
     */
    public String getIndexContent (List<String> fields, String fieldName, String [] temp) {
    	String indexContent = null;
    	for (int i = 0; i < fields.size(); i++) {
			if (fieldName.equals(fields.get(i))) {
				indexContent = temp[i];
				break;
			}
		}
    	return indexContent;
    }
    
    /**
     * temp holds one object per entry in fields, in the same order. If the sizes differ, or
     * fieldName is absent, this returns null.
     */
    public Object[] getIndexObj (List<String> fields, String fieldName, List<Object[]> temp) {
    	Object[] indexObj = null;
    	try {
    		int fieldsNum = fields.size();
        	if (fieldsNum == temp.size()) {
        		for (int i = 0; i < fieldsNum; i++) {
        			if (fieldName.equals(fields.get(i))) {
        				indexObj = temp.get(i);
        				break;
    				}
        		}
        	} else {
        		logger.error("Finding the corresponding object exception based on the index");
        	}
    	} catch (Exception e) {
    		logger.error("", e);
    	}
    	return indexObj;
    }
    
    /**
     * 获取所有【在用】节点的网口名称
     * @return Map  KEY:SEQ_ID   VALUE:网口名称列表
     */
    public Map<String , List<String>> getAllPortName(){
    	// Maps seq_id to port names. It is returned empty when there are no rows or the query
    	// fails. A name repeats if the table holds it more than once.
    	Map<String ,List<String>> result = new HashMap<String ,List<String>>() ;
    	try{
    		List<String> portNameList = null ;
	    	ArrayList<String> fields = new ArrayList<String>() ;
			// These names are the keys of each row map that the dao returns.
			fields.add("seqid");
			fields.add("name_flag");
			String querySeqidSql = new StringBuilder().append( "select distinct t.seq_id from node_table t" ).
					append( " left join nodegroup_table ngt on ngt.group_id = t.node_group_id").append(" where  t.node_state='0' ").
					append(getIpnSelect()).append(" and ngt.is_valid ='1'").
					append(" and t.node_type='0' ").toString() ;
			StringBuffer sql = new StringBuffer() ;
			sql.append(" select t.seqid, t.name_flag from node_figure_info t ");
			sql.append(" where  (t.port_set_state = 1 or t.port_set_state is null)  ");
			sql.append(" and seqid in (");
			sql.append(querySeqidSql);
			sql.append(" ) and t.name_flag is not null  and t.is_leaf = 1   ");
	    	
			// Only enabled or unset ports that are leaves with a name count, and only for seq ids
			// from the node subquery.
			ArrayList<Map<String,String>> mapList = dao.dbSelectByFetchSize(sql.toString(), fields) ;
			if(null != mapList && mapList.size()>0){
				String nameFlag = null ;
				String seqId = null ;
				for(Map<String,String> temp : mapList){
					nameFlag = temp.get("name_flag");
					seqId = temp.get("seqid");
					if(null ==  result.get(seqId)){
						portNameList = new ArrayList<String>() ;
						portNameList.add(nameFlag);
						result.put(seqId, portNameList) ;
					}else{
						result.get(seqId).add(nameFlag) ;
					}
					
					nameFlag = null ;
					seqId = null ;
				}
				return result ;
			}
    	}catch(Exception e){
    		logger.error("Getting node network port name failed", e);
    	}finally{
    		dao.clearConn();
    	}
    	return result ;
    }


    /**
     * @Description:获取监测设置和联系人的关系 1,2,3
     * @return Map<String,List<String>> Key:Detection_Set_Info的id
     * Value：Xt_Yh_Jbxx的Email
     */
	public Map<String , List<String>> getDetecSetEmailListOf123(){
    	// Maps a detection set id to its email addresses. An email can repeat for one id only if
    	// the union returns it twice.
    	Map<String , List<String>> result = new HashMap<String , List<String>>() ;
    	
    	StringBuilder sb = new StringBuilder() ;
    	sb.append(" select distinct c.id, xyj1.email  ").
    	append(" from xt_yh_jbxx xyj1, ").
    	append("    (select dsi.id, ',' || dsi.contact_user_ids || ',' as ids ").
    	append("     from detection_set_info dsi ").
    	append("    where dsi.contact_user_ids is not null) c ").
    	append(" where  c.ids  like ('%,' || xyj1.yhid || ',%') ").
    	append(" and xyj1.email  is not null ").
    	append("  union  ").
    	append(" (select distinct dsi.id,xyj.email ").
    	append("   from detection_set_info dsi ").
    	append("   left join xt_js_jbxx xjj ").
    	append("     on dsi.create_usergroup_id = xjj.jsbh ").
    	append("   left join xt_yh_js_index xyji ").
    	append("     on xjj.jsbh = xyji.jsbh ").
    	append("   left join xt_yh_jbxx xyj ").
    	append("     on xyj.yhid = xyji.yhid ").
    	append("  where xyj.is_receiveemail = '0' ").
    	append("    and xjj.zxbz = 0 ").
    	append("    and xjj.type = 1 ").
    	append("    and xyj.zxbz = 0 ").
    	append("    and dsi.view_level = 2 ").
    	append("    and xyj.email is not null ").
    	append("    and dsi.create_usergroup_id is not null ").
    	append("    and dsi.contact_user_ids is null) ").
    	append(" union ").
    	append(" ( ").
    	append("    select distinct dsi.id,xyj.email from detection_set_info dsi ").
    	append("  left join gorup_system_table gst ").
        append("    on gst.system_id = dsi.system_id ").
        append("  left join xt_js_jbxx xjj  ").
        append("  on gst.user_group_id = xjj.jsbh ").
    	append(" left join xt_yh_js_index xyji ").
    	append(" on xjj.jsbh = xyji.jsbh ").
    	append(" left join xt_yh_jbxx xyj ").
    	append(" on xyji.yhid = xyj.yhid ").
    	append(" where xyj.is_receiveemail = '0' ").
        append("    and xjj.zxbz = 0 ").
    	append("    and xjj.type = 1 ").
    	append("    and xyj.zxbz = 0 ").
    	append("    and dsi.view_level = 3  ").
    	append("    and xyj.email is not null ").
    	append("    and dsi.contact_user_ids is null ").
    	append(" ) ");
    	
    	ArrayList<String> fields = new ArrayList<String>() ;
    	fields.add("id");
    	fields.add("email");
		try {
			List<Map<String, String>> map1 = dao.dbSelect(sb.toString(), fields);
			if(null != map1 && map1.size()>0){
				String email = null ;
				String id = null ;
				List<String> tempList = null ;
				for( Map<String ,String> temp : map1){
					id = temp.get("id");
					email = temp.get("email");
					
					tempList = result.get(id) ;
					if(null ==  tempList){
						List<String> emailList = new ArrayList<String>() ;
						emailList.add(email);
						result.put(id, emailList) ;
					}else{
						tempList.add(email) ;
					}
					
					id = null ;
					email = null ;
					tempList = null ;
				}
				
				return result ;
			}
		} catch (Exception e) {
			// A failure is logged only at debug level, and the caller gets whatever map was built
			// before it.
			logger.debug( "查询邮件列表失败",e);
		}finally{
			dao.clearConn();
		}
		return result ;
    }

    /**
     * 获取节点和联系人邮件的关系
     * @return Map<String,List<String>> Key:节点seq_id Value：Xt_Yh_Jbxx的Email
     */
	public Map<String , List<String>> getDetecEmailListOf4(){
    	// Maps a node seq_id to its email addresses. It is returned empty when there are no rows
    	// or the query fails.
    	Map<String , List<String>> result = new HashMap<String , List<String>>() ;
    	
		try {
	    	String querySeqidSql = new StringBuilder().append( "select distinct t.seq_id from node_table t" ).
					append( " left join nodegroup_table ngt on ngt.group_id = t.node_group_id").append(" where t.node_state='0'").
					append(" and ngt.is_valid ='1'").
					append(" and t.node_type='0'  ").append(getIpnSelect()).toString() ;
			
	    	
	    	StringBuilder sb = new StringBuilder() ;
	    	sb.append(" select distinct nt.seq_id ,xyj.email").
	    	append("   from xt_yh_jbxx xyj ").
	    	append("   left join xt_yh_js_index xyji ").
	    	append("     on xyji.yhid = xyj.yhid ").
	    	append("   left join xt_js_jbxx xjj ").
	    	append("     on xjj.jsbh = xyji.jsbh ").
	    	append("   left join gorup_system_table gst ").
	        append("     on gst.user_group_id = xjj.jsbh ").
	    	append("   left join system_table st ").
	    	append("     on st.system_id = gst.system_id ").
	    	append("   left join node_table nt ").
	    	append("     on nt.system_id = gst.system_id ").
	    	append("   left join nodegroup_table ngt ").
	    	append("     on ngt.group_id = nt.node_group_id ").
	    	append(new StringBuilder().append("     left join ( ").append(querySeqidSql).append(" ) ns ").toString()).
	    	append("     on nt.seq_id = ns.seq_id ").
	    	append("  where xyj.is_receiveemail = '0' ").
	    	append("    and nt.node_state = 0 ").
	    	append("    and ngt.is_valid = 1 ").
	    	append("    and st.system_state = 0 ").
	    	append("    and xjj.zxbz = 0 ").
	    	append("    and xjj.type = 1 ").
	    	append("    and xyj.zxbz = 0 ");
	    	
	    	ArrayList<String> fields = new ArrayList<String>() ;
	    	fields.add("seq_id");
	    	fields.add("email");
	    	
			List<Map<String, String>> map1 = dao.dbSelect(sb.toString(), fields);
			if(null != map1 && map1.size()>0){
				String email = null ;
				String seqId = null ;
				List<String> tempList = null ;
				for( Map<String ,String> temp : map1){
					seqId = temp.get("seq_id");
					email = temp.get("email");
					
					tempList = result.get(seqId) ;
					if(null ==  tempList){
						List<String> emailList = new ArrayList<String>() ;
						emailList.add(email);
						result.put(seqId, emailList) ;
					}else{
						tempList.add(email) ;
					}
					
					seqId = null ;
					email = null ;
					tempList = null ;
				}
				
				return result ;
			}
		} catch (Exception e) {
			logger.debug( "查询邮件列表失败",e);
		}finally{
			dao.clearConn();
		}
    	return result ;
    }
  

    /**
     * 汇总各类需要收集结果的任务，按ip分组
     * @return Map KEY:ip VALUE:(KEY:任务id VALUE:任务其他信息)
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Map<String,Map<String,String[]>> getNonRltIpTaskMap(){
    	Map<String,Map<String,String[]>> ipTaskMap = new HashMap<String,Map<String,String[]>>();
    	try{
	    	// This is the time window passed to every sub-query. For example, 60 + 30 * 3 + 2 * 60
	    	// + 60 gives 330, in the same unit as these constants.
	    	int timeStandard = Constants.MISSION_CHECK_NEW_PERIOD.intValue() + Constants.MISSION_RELEASE_PERIOD.intValue() * Constants.MISSION_RELEASE_TIMES.intValue() + 2 * Constants.DATA_COLLECT_PERIOD.intValue() + Constants.TASK_RLT_COLLECT_RESERVED_PERIOD.intValue();
	    	// Each merge changes ipTaskMap in place. If a later query throws, the tasks merged so
	    	// far are still returned.
	    	ipTaskMap = addMaps(ipTaskMap,this.getNonRltIpTaskOneMap(timeStandard));
	    	ipTaskMap = addMaps(ipTaskMap,this.getNonRltIpTaskFourNoLoopMap(timeStandard));
	    	ipTaskMap = addMaps(ipTaskMap,this.getNonRltIpTaskFourLoopMap(timeStandard));
	    	ipTaskMap = addMaps(ipTaskMap,this.getNonRltIpTaskSixMap(timeStandard));
	    	logger.info("需要收集结果的任务相关信息");
	    	// Every task is logged at info level on each call.
	    	Iterator iteAll = ipTaskMap.entrySet().iterator();
	    	while(iteAll.hasNext()){
	    		Map.Entry en = (Map.Entry)iteAll.next();
	    		String ip = en.getKey().toString();
	    		Map<String,String[]> allTaskInfo = (Map<String,String[]>)en.getValue();
	    		Iterator iteTackAll = allTaskInfo.entrySet().iterator();
	    		logger.info("ip="+ip);
	    		while(iteTackAll.hasNext()){
	    			Map.Entry enTask = (Map.Entry)iteTackAll.next();
	    			String taskId = enTask.getKey().toString();
	    			String[] tInfo = (String[])enTask.getValue();
	    			logger.info("taskId="+taskId);
	    			logger.info("taskOtherInfo="+ArrayUtils.toString(tInfo));
	    		}
	    	}
    	}catch(Exception e){
    		logger.error("",e);
    	}finally{
    		dao.clearConn();
    	}
    	
    	
    	return ipTaskMap;
    }
    
    /**
     * This merges newMap into oldMap and returns oldMap itself. A new ip stores newMap's inner map
     * by reference, so later merges add to that same map. For a duplicate task id under one ip,
     * the later map wins.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<String ,Map<String,String[]>> addMaps(Map<String ,Map<String,String[]>> oldMap,Map<String ,Map<String,String[]>> newMap) throws Exception{
		Iterator ite = newMap.entrySet().iterator();
		while(ite.hasNext()){
			Map.Entry en = (Map.Entry)ite.next();
			String ip = en.getKey().toString();
			Map<String,String[]> taskInfoMaps = (Map<String,String[]>)en.getValue();
			if(oldMap.containsKey(ip)){
				Map<String,String[]> oldTaskInfoMaps = oldMap.get(ip);
				oldTaskInfoMaps.putAll(taskInfoMaps);
			}else{
				oldMap.put(ip, taskInfoMaps);
			}
		}
		return oldMap;
	}

}
