package com.obretia.server.service;
import com.obretia.server.bean.ServerTable;
import com.obretia.server.bean.SimpleNode;
import com.obretia.server.common.Common;
import com.obretia.server.dao.CommonDao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import sun.misc.BASE64Decoder;

public class CommonService {

	/**
	 * This field must be assigned before any query method is called.
	 */
	protected CommonDao dao = null;
	private final Logger logger = Logger.getLogger(CommonService.class);
	
	/**
	 * 根据节点IP来更新nodeUser, nodePwd
	 */
	public void updateUserPwdByNodeIp(Map<String, String[]> ipNodeMap, String nodeIp) {
		logger.debug("更新节点用户名密码信息。。。");
		StringBuffer sql = new StringBuffer();
		sql.append("select distinct NODE_IP,NODE_USERNAME,NODE_PASSWORD,NODE_SYSTEM_TYPE "
				+ "from node_table t left join nodegroup_table ngt on ngt.group_id = t.node_group_id "
				+ "where t.node_state='0'" 
				+ " and ngt.is_valid ='1'"
				+" and t.node_type='0'  ");
		// The base query ends in spaces, so the appended clause needs no leading space. A blank
		// nodeIp switches to the getIpnSelect filter.
		if(StringUtils.isNotBlank(nodeIp))
		    sql.append("and t.node_ip=").append(toSqlLiteral(nodeIp));
		else
		    sql.append(getIpnSelect());
		
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("NODE_IP");
		fields.add("NODE_USERNAME");
		fields.add("NODE_PASSWORD");
		fields.add("NODE_SYSTEM_TYPE");
		try{
			List<Map<String, String>> sid = dao.dbSelect(sql.toString(), fields);
			if(sid==null || sid.size()<=0)
				return;
			BASE64Decoder decoder = new BASE64Decoder();
			for(Map<String, String> map : sid){
				// The slots hold [username, decoded password, system type]. The password slot
				// stays null when the stored value is blank.
				String[] ipInfo = new String[3];
				ipInfo[0] = map.get("NODE_USERNAME");
				String passward = map.get("NODE_PASSWORD");
				if(StringUtils.isNotBlank(passward)){
					// Stored passwords are Base64. The decoded bytes are turned into text with the
					// platform default charset.
					passward = new String(decoder.decodeBuffer(passward));
					ipInfo[1] = passward;	
				}
				ipInfo[2] = map.get("NODE_SYSTEM_TYPE");
				// A later row with the same IP overwrites the earlier entry.
				ipNodeMap.put(map.get("NODE_IP"), ipInfo);
			}
		}catch(SQLException e){
		    e.printStackTrace();
			logger.error("Query node username and password failed", e);
		}catch(IOException e){
		    e.printStackTrace();
			logger.error("Query node username and password failed", e);
		}finally{
		    // Runs on every path, including the early return when no rows are found.
		    if(dao!=null) dao.clearConn();
		}
	}
	
	/**
	 * 更新node表的seqid
	 * @param seqId
	 */
	public void updateSimpleNodeByUUID(Long seqId) {
		
		StringBuffer sql = new StringBuffer();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("node_ip");
		fields.add("seq_id");
		fields.add("snmp_version");
		sql.append("select distinct nt.node_ip,nt.seq_id,nt.snmp_version from node_table nt where 1=1 ");
		// A null seqId loads every node.
		if(seqId!=null){
		    sql.append("and nt.seq_id='").append(seqId).append("'");
		}
		try {
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(sql.toString(), fields);	
			if(mapsList!=null && mapsList.size()>0){
			    for(Map<String, String> obj : mapsList){
			        // A row missing an IP or seqId gets a seqId written back to the table but is
			        // not cached now. It is cached on a later call.
			        if(StringUtils.isEmpty(obj.get("node_ip")) 
			            || StringUtils.isEmpty(obj.get("seq_id"))){
			            long aa = getSeqIdIpByNodeIp(obj.get("node_ip"));
			            dao.dbUpdate("update node_table nt set nt.seq_id='"+aa+"' where nt.node_ip="+toSqlLiteral(obj.get("node_ip")));
			            continue;
			        }
			        Common.putSimpleNode(Long.parseLong(obj.get("seq_id")),
	                        new SimpleNode(obj.get("node_ip"),
	                                StringUtils.isNotEmpty(obj.get("snmp_version")) ? Integer.valueOf(Integer.parseInt(obj.get("snmp_version").trim())) : null));
			    } 
			}
		}catch(Exception e){
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
	}
	
	/**
	 * 根据nodeip获得seqid，
	 * 当seqid为空时，使用序列生成的seqid来代替
	 * @param nodeIp
	 * @return
	 */
	private Long getSeqIdIpByNodeIp(String nodeIp){
	    ArrayList<String> fields = new ArrayList<String>();
        fields.add("node_ip");
        fields.add("seq_id");
	    try{
	        List<Map<String, String>> list = dao.dbSelect("select nt.node_ip,nt.seq_id from node_table nt where nt.node_ip="+toSqlLiteral(nodeIp)+" ", fields);	        
	        if(list!=null && list.size()>0){
	            if(StringUtils.isNotEmpty(list.get(0).get("seq_id"))){
	                return Long.parseLong(list.get(0).get("seq_id"));
	            }else{
	                // Drops node_ip so the field list matches the single column of the sequence
	                // query.
	                fields.remove("node_ip");
	                list = dao.dbSelect("select seq_seq_id.nextval seq_id from dual", fields);
	                return Long.parseLong(list.get(0).get("seq_id"));
	            }
	        }else{
	            fields.remove("node_ip");
	            list = dao.dbSelect("select seq_seq_id.nextval seq_id from dual", fields);
	            return Long.parseLong(list.get(0).get("seq_id"));
	        }
	        
	    }catch(Exception e){
	        logger.error("",e);
	    }finally{
	        dao.clearConn();
	    }
	    return null;
	}
	
	/**
	 * 初始化DC本地参数信息
	 */
	public boolean initServerParams() {
		String localIp = Common.getLocalIp();
		if (StringUtils.isEmpty(localIp)) {
			logger.error("Failure to read local IP update DC parameter information");
			return false;
		}
		try {
			ServerTable serverTable = getNMSServerParams(localIp);
			// The server table is only replaced when the row has an id and at least one IP
			// segment. Otherwise the previous value is kept and false is returned.
			if(serverTable==null || serverTable.getId()==null || serverTable.getIpSegList()==null
					|| serverTable.getIpSegList().size()<=0)
			{
				return false;
			}
			Common.setServerTable(serverTable);
			logger.info("DC 参数信息更新");
		} catch (Exception e) {
			logger.error("DC 参数信息查询失败", e);
			return false;
		}finally{
			dao.clearConn();
		}

		return true;
	}
	
	/**
	 * 根据过滤表名获取该表的监测设置ID与seqid值
	 */
	public Map<String, String[]> getDetectSeq(String tableName) {
		String querySeqidSql = "select distinct t.seq_id from node_table t left join nodegroup_table ngt on ngt.group_id = t.node_group_id "
				+ "where t.node_state='0'" 
				+ " and ngt.is_valid ='1'"
				+" and t.node_type='0'  "
				+ getIpnSelect();
		String sql = "select t.detection_set_info_id detSetId ,t.seq_id seqIds from (" + querySeqidSql + ") s left join " + tableName + " t "
				+" on t.seq_id = s.seq_id "
				+" where t.valid=1";
		Map<String, String[]> detectSetSeqIdsMap = new HashMap<String, String[]>();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("detSetId");
		fields.add("seqIds");
		try{
			ArrayList<Map<String,String>> mapsList = dao.dbSelectByFetchSize(sql, fields);	
			if(mapsList==null || mapsList.size()<=0)
			{
				return detectSetSeqIdsMap;
			}
			
			Map<String,String> tempMap = new HashMap<String,String>();
			for(Map<String, String> obj : mapsList){
					String detSetId = obj.get("detSetId");
					String seqId = obj.get("seqIds")==null ? "" : obj.get("seqIds");
					// The per-setting value is kept as ",a,b," so that contains(",id,") matches
					// whole ids only. For example, ",12," does not match ",1,".
					if(tempMap.get(detSetId)!=null){
						String ids = tempMap.get(detSetId);
						if(!ids.contains(","+seqId+","))
							tempMap.put(detSetId, ids + (seqId + ","));
					}else{
						// A blank detSetId never creates an entry, so such rows are dropped.
						if(!StringUtils.isBlank(detSetId))
							tempMap.put(detSetId, ","+seqId + ",");
					}				
			}
			for(Map.Entry<String, String> entry : tempMap.entrySet()){
				if(entry.getValue().length()>1){
					String val = entry.getValue().substring(1, entry.getValue().length()-1);
					String[] arr = val.split(",");
					// The sort is lexical on strings, so "10" comes before "9".
					Arrays.sort(arr);
					detectSetSeqIdsMap.put(entry.getKey(), arr);
				}
			}
			
		}catch(Exception e){
			logger.error("In the statistical monitoring data table, monitoring settings: SEQID anomalies with valid data", e);
		}
		
		return detectSetSeqIdsMap;
	}
	
	
	/**
	 * 获取监测设置关联的设备组、设备IP
	 * @return
	 */
	public Map<String, String> getDetectSetInfo(){
		String sql = " select dsi.id id,dsi.node_groups_id nodeGroupsId,dsi.node_ips_id nodeIpsId "
				+"from detection_set_info dsi where dsi.node_groups_id is not null " 
				+ " and dsi.detection_set_state='1'";
		Map<String, String> detectSetSeqIdsMap = new HashMap<String, String>();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("id");
		fields.add("nodeGroupsId");
		fields.add("nodeIpsId");
		try{
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(sql, fields);
			
			if(mapsList==null || mapsList.size()<=0){
				return detectSetSeqIdsMap;
			}
			
			// All node rows are loaded once and shared by every setting in the loop.
			Map<String,Object> allData = getAllNodeTableData();
			Map<String,List<String>> groupSeq = (Map<String, List<String>>) allData.get("group");
			Map<String,String> nodeSeq = (Map<String, String>) allData.get("node");
			
			for(Map<String, String> obj : mapsList){
				String id = obj.get("id");
				String nodeIpsId = obj.get("nodeIpsId");
				String nodeGroupsId = obj.get("nodeGroupsId");
				
				String seqIds = getDetecSetSeq(nodeGroupsId, nodeIpsId, groupSeq, nodeSeq);
				detectSetSeqIdsMap.put(id, seqIds);
			}
		}catch(Exception e){
			logger.error("Invalid non valid monitoring settings information for query node group", e);
		}
		return detectSetSeqIdsMap;
	}
	
	public String getDetecSetSeq(String nodeGroupsId, String nodeIpsId,Map<String,List<String>> groupSeq,Map<String,String> nodeSeq){
		StringBuilder result = new StringBuilder();
		// Node ids take precedence over group ids. When both are blank, every node's seqId is
		// returned. Example: nodeIpsId "3, 5" with nodeSeq {3=100, 5=101} gives "100,101". Unknown
		// ids are skipped, and duplicates are kept.
		if(StringUtils.isNotBlank(nodeIpsId)){
			String[] nodeIds = nodeIpsId.split(",");
			for(String temp : nodeIds){
				if(StringUtils.isNotBlank(nodeSeq.get(temp.trim()))){
					result.append(","+nodeSeq.get(temp.trim()));
				}
			}
		}else if(StringUtils.isNotBlank(nodeGroupsId)){
			String[] groupIds = nodeGroupsId.split(",");
			for(String temp : groupIds){
				List<String> tempList = groupSeq.get(temp.trim());
				if(tempList!=null && tempList.size()>0){
					for(String tempSeqId : tempList){
						result.append(","+tempSeqId);
					}
				}
			}
		}else{
			for(Map.Entry<String, String> temp : nodeSeq.entrySet()){
				result.append(","+temp.getValue());
			}
		}
		// Removes the single leading comma added before the first value.
		if(result.length()>1)
			result.deleteCharAt(0);
		return result.toString();
	}
	
	/**
	 * Returns null when node_table is empty or the query fails. Otherwise "node" maps nodeId to
	 * seqId and "group" maps nodeGroupId to its seqIds.
	 */
	public Map<String, Object> getAllNodeTableData() {
		Map<String,Object> result = null;
		Map<String,String> nodeSeq = null;
		Map<String,List<String>> groupSeq = null;
		String sql = "select nt.node_id nodeId , nt.seq_id seqId ,nt.node_group_id nodeGroupId from node_table nt ";
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("nodeId");
		fields.add("seqId");
		fields.add("nodeGroupId");
		try{
			List<Map<String, String>> mapList = dao.dbSelect(sql, fields);
			if(mapList!=null && mapList.size()>0){
				nodeSeq = new HashMap<String,String>();
				groupSeq = new HashMap<String,List<String>>();
				for(Map<String, String> temp : mapList){
					String nodeId = temp.get("nodeId");
					String seqId = temp.get("seqId");
					String nodeGroupId = temp.get("nodeGroupId");
					// For a repeated nodeId, the last row wins. Rows without a group go only into
					// the node map.
					nodeSeq.put(nodeId, seqId);
					if(StringUtils.isNotBlank(nodeGroupId)){
						if(groupSeq.get(nodeGroupId)==null){
							List<String> tempList = new ArrayList<String>();
							tempList.add(seqId);
							groupSeq.put(nodeGroupId, tempList);
						}else{
							groupSeq.get(nodeGroupId).add(seqId);
						}
					}
				}
				result = new HashMap<String,Object>();
				result.put("node", nodeSeq);
				result.put("group", groupSeq);
				return result;
			}
		}catch(Exception e){
			logger.error("Query all record exceptions of the node_table table", e);
		}
		return result;
	}
	
	/**
	 * 获取所有节点组对应的节点seqId
	 * @return
	 */
	public Map<String,List<String>> getAllNodeGroupSeqId(){
		Map<String,List<String>> result = null;
		String sql = "select ngt.group_id groupId, nt.seq_id  seqId from node_table nt "
				+ "left join nodegroup_table ngt on ngt.group_id = nt.node_group_id order by ngt.group_id";
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("groupId");
		fields.add("seqId");
		try{
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(sql, fields);
			String nodeGroupId = null;
			String seqId = null;
			List<String> temp = null;
			if(mapsList!=null && mapsList.size()>0){
				result = new HashMap<String,List<String>>();
				for(Map<String, String> obj : mapsList){
					nodeGroupId = obj.get("groupId");
					seqId = obj.get("seqId");
					temp = result.get(nodeGroupId);
					if(temp!=null){
						temp.add(seqId);
					}else{
						temp = new ArrayList<String>();
						temp.add(seqId);
						result.put(nodeGroupId, temp);
					}
					temp = null;
				}
				return result;
			}
		}catch(Exception e){
			logger.error("Query the node seqid exception corresponding to all node groups", e);
		}
		return result;
	}
	
	/**
	 * 获取所有节点的NodeId和SeqId
	 * @return
	 */
	public Map<String,String> getAllNodeIdSeqId(){
		Map<String,String> result = null;
		String sql = "select nt.node_id nodeId , nt.seq_id seqId  from node_table nt order by nt.node_id";
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("nodeId");
		fields.add("seqId");
		try{
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(sql, fields);
			String nodeId = null;
			String seqId = null;
			if(mapsList!=null && mapsList.size()>0){
				result = new HashMap<String,String>();
				for(Map<String, String> obj : mapsList){
					nodeId = obj.get("nodeId");
					seqId = obj.get("seqId");
					result.put(nodeId, seqId);
				}
				return result;
			}
		}catch(Exception e){
			logger.error("Query the node seqid exception corresponding to all node groups", e);
		}
		return result;
	}
	
	/**
	 * 根据节点ID和节点组ID，获取有效的seqId，用逗号连接
	 * @param ipIds
	 * @param groupIds
	 * @return
	 */
	public String getValidSeq(String ipIds, String groupIds){
		String seqIds = "";
		try{
			String sql = "";
			// The same precedence applies here: node ids first, then group ids, then all nodes.
			if(ipIds!=null && !"".equals(ipIds.trim())){
				sql = " select distinct t.seq_id seqIds from node_table t  where t.node_id in ("+toSqlInList(ipIds)+") ";
			}else if(groupIds!=null && !"".equals(groupIds.trim())){
				sql = " select distinct t.seq_id seqIds from node_table t  where t.node_group_id in ("+toSqlInList(groupIds)+") ";
			}else{
				sql = " select distinct t.seq_id seqIds from node_table t ";
			}
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("seqIds");
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(sql, fields);
			// The leading and trailing commas let the contains check match whole ids. For example,
			// ",5,12," then yields "5,12". The result is "" when there are no rows or on any
			// error.
			String str = ",";
			String seqId = null;
			for(Map<String, String> map : mapsList){
				seqId = map.get("seqIds");
				if(!StringUtils.isBlank(seqId) && !str.contains(","+seqId+",")){
					str = str + seqId + ",";
				}
			}
			if(str.length()>1)
				seqIds = str.substring(1,str.length()-1);
			else
				seqIds = "";
		}catch(Exception e){
			logger.error("According to node ID and node group ID, get valid seqId, and use comma to connect exceptions", e);
		}
		return seqIds;
	}
	
	/**
	 * Doubles every single quote and wraps the value in quotes, so a'b becomes 'a''b'. A null
	 * value is passed through String.valueOf and becomes the literal 'null'.
	 */
	private static String toSqlLiteral(String value){
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * Splits on commas, trims each part and quotes it, so "1, 2" becomes '1','2'. String.split
	 * drops trailing empty parts, so "1,2," gives the same result.
	 */
	private static String toSqlInList(String ids){
		StringBuilder sb = new StringBuilder();
		for(String id : ids.split(",")){
			if(sb.length()>0)
				sb.append(',');
			sb.append(toSqlLiteral(id.trim()));
		}
		return sb.toString();
	}
	
	
}
