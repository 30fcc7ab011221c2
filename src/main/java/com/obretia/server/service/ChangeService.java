/*
 * Reads and writes rows of event_record_library scoped to the server id from
 * Common.getServerTable(), and loads a server_table row with its server_ip_segment ranges by IP.
 * saveEventRecordLibrary inserts rows with state 1, and getNewEventRecordList later returns those
 * rows oldest first. The update and delete methods then change or remove rows by id, sequence id
 * or age. Each method runs its SQL through the shared dao and calls dao.clearConn() in a finally
 * block, so the connection is released whether the statement succeeds or fails. All methods except
 * getNMSServerParams log failures and return quietly; getNMSServerParams logs and rethrows.
 */
package com.obretia.server.service;

import com.obretia.server.bean.EventRecordLibrary;
import com.obretia.server.bean.ServerIpSegment;
import com.obretia.server.bean.ServerTable;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Title：ChangeService.java
 * Description：系统改变操作、DataController改变操作、DataController,node改变产生的相关操作<br>
 */
public class ChangeService extends CommonService{

	private Logger		logger = Logger.getLogger(ChangeService.class);
	
	public ChangeService(CommonDao dao){
		super(dao);
	}
	
	/**
	 * 获取未发送的变更记录
	 * */
	public List<EventRecordLibrary> getNewEventRecordList(){
		// The SQL below renders create_time with Constants.DB_DATE_FORMAT and this formatter
		// parses it back with Constants.COMMON_DATE_FORMAT, so the two patterns must describe the
		// same text or rows with a time fail to parse.
		SimpleDateFormat sdf = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
		List<EventRecordLibrary> erlList = new LinkedList<EventRecordLibrary>();
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		sql.append("erl.id, ");
		sql.append("erl.record_type, ");
		sql.append("erl.record_content, ");
		sql.append("erl.seq_ids, ");
		sql.append("erl.record_command, ");
		sql.append("to_char(erl.create_time,'").append(Constants.DB_DATE_FORMAT).append("') create_time, ");
		sql.append("erl.state ");
		sql.append("from event_record_library erl ");
		sql.append("where erl.state = 1 ");
		// Only state-1 rows belonging to this server are selected; Common.getServerTable() must
		// already return a server here, since this line runs before the try block.
		sql.append("and erl.NMSSERVER_ID = ").append(Common.getServerTable().getId());
		sql.append(" order by erl.create_time asc");
		// These keys are the ones read from each result map in the loop below.
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("id");
		fields.add("state");
		fields.add("record_type");
		fields.add("record_command");
		fields.add("record_content");
		fields.add("seq_ids");
		fields.add("create_time");

		try{
			List<Map<String, String>> maps = dao.dbSelect(sql.toString(), fields);
			if(null != maps && maps.size() > 0){
				for (Map<String, String> m : maps) {
					EventRecordLibrary erl = new EventRecordLibrary();
					// An empty numeric column becomes null instead of throwing; a non-numeric
					// value throws and lands in the catch.
					erl.setId(StringUtils.isEmpty(m.get("id"))?null:Long.parseLong(m.get("id")));
					erl.setState(StringUtils.isEmpty(m.get("state"))?null:Long.parseLong(m.get("state")));
					erl.setRecordType(m.get("record_type"));
					erl.setRecordCommand(m.get("record_command"));
					erl.setRecordContent(m.get("record_content"));
					erl.setSeqId(StringUtils.isEmpty(m.get("seq_ids"))?null:Long.parseLong(m.get("seq_ids")));
					erl.setCreateTime(StringUtils.isEmpty(m.get("create_time"))?null:sdf.parse(m.get("create_time")));
					erlList.add(erl);
				}
				return erlList;
			}
		}catch(Exception e) {
			// A failure partway through the loop is only logged, so the method returns the rows
			// converted so far rather than throwing.
			logger.error("EventRecordLibrary encapsulates ERROR",e);
		}finally{
			dao.clearConn();
		}
		return erlList;
	}
	
	/**
	 * 保存变更记录
	 * */
	public void saveEventRecordLibrary(String cmd, String seq_id, String type, String content){
		SimpleDateFormat sdf = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

		try{
			Map<String,String> library = new HashMap<String, String>();
			library.put("record_command", cmd);
			library.put("record_content", content);
			library.put("record_type", type);
			library.put("seq_ids", seq_id);
			// State 1 is the value getNewEventRecordList filters on, so a saved record is returned
			// by its next call.
			library.put("state", "1");
			library.put("NMSSERVER_ID", Common.getServerTable().getId() + "");
			// create_time is passed as text in Constants.COMMON_DATE_FORMAT, the same pattern
			// getNewEventRecordList uses to parse times read back.
			library.put("create_time", sdf.format(System.currentTimeMillis()));
			dao.insertObj("event_record_library", library);
		}catch(Exception e) {
			logger.error("Change record save failure",e);
		}finally{
			dao.clearConn();
		}
	}
	
	/**
	 * 修改变更记录
	 * */
	public void updateEventRecordLibrary(EventRecordLibrary event,String createTime,String content) {
		// A record without an id cannot be targeted, so the method does nothing.
		if (event.getId() == null)
			return;
		// createTime must match the pattern yyyy-MM-dd HH24:mi:ss (four-digit year, 24-hour
		// clock). Both strings go through escapeLiteral, so an embedded quote as in it's becomes
		// it''s inside the literal.
		String sql = "update event_record_library erl set RECORD_CONTENT='" + escapeLiteral(content) 
								+ "' ,CREATE_TIME=to_date('" + escapeLiteral(createTime) + "','yyyy-MM-dd HH24:mi:ss' )"
								+ " where id=" + event.getId();
		try {
			dao.dbUpdate(sql);
		} catch (Exception e) {
			logger.error("Update the event_record_library exception: Record ID=" + event.getId(), e);
		}finally{
			dao.clearConn();
		}
	}
	
	/**
	 * 删除变更记录
	 * */
	public void deleteEventRecordBySeqId(Long id) {
		if (id == null)
			return;
		// Removes only records whose type is S2C, ignoring case, and whose SEQ_IDS text equals the
		// id; for example, id 42 deletes S2C rows with SEQ_IDS '42'.
		String sql = "delete from event_record_library  where lower(RECORD_TYPE)=lower('S2C') and  SEQ_IDS = '"+id+"'";
		try {
			dao.dbUpdate(sql);
		} catch (Exception e) {
			logger.error("", e);
		}finally{
			dao.clearConn();
		}
	}
	
	/**
	 * 删除变更记录
	 * */
	public void deleteEventRecordByIds(String ids) {
		// Null or empty input returns at once; otherwise ids is placed into the IN list as given,
		// so it is expected as a comma-separated list like 3,7,9.
		if (StringUtils.isEmpty(ids))
			return;
		String sql = "delete from event_record_library  where id in (" + ids + ")";
		try {
			dao.dbUpdate(sql);
		} catch (Exception e) {
			logger.error("", e);
		}finally{
			dao.clearConn();
		}
	}
	
	/**
	 * 删除创建时间早于4天前的变更记录
	 * */
	public void deleteEventRecordOldInfo() {
		// sysdate minus 4 is four days back in Oracle date arithmetic, so every row created before
		// that moment is removed, whatever its state.
		String sql = "delete from event_record_library  where create_time < sysdate-4 ";
		try {
			dao.dbUpdate(sql);
		} catch (Exception e) {
			logger.error("", e);
		}finally{
			dao.clearConn();
		}
	}
	
	/**
	 * 根据类型、命令、序列号 id 到event_record_library表 查询对应数据
	 * @param recordType 类型
	 * @param recordCommand 命令
	 * @param seqId 序列号
	 */
	public EventRecordLibrary  selectEventRecordInfo(String recordType,String recordCommand,String seqId)
	{
		EventRecordLibrary event = null;
		try{
			// A blank seqId gives null with no query; a non-numeric one makes Long.parseLong
			// throw, which is logged and also yields null.
			if(StringUtils.isBlank(seqId)) return event;
			ArrayList<Map<String, String>> mapList = null;
			ArrayList<String> fields = new ArrayList<String>();
			fields.clear();
			fields.add("id");
			fields.add("RECORD_TYPE");
			fields.add("RECORD_CONTENT");
			fields.add("SEQ_IDS");
			fields.add("RECORD_COMMAND");
			fields.add("CREATE_TIME");
			fields.add("NMSSERVER_ID");
			
			 // Sorting by CREATE_TIME descending and taking the first row returns the newest
			 // match; CREATE_TIME and NMSSERVER_ID are fetched but not copied into the result.
			 String sql=" select ID,RECORD_TYPE,RECORD_CONTENT,SEQ_IDS,RECORD_COMMAND,CREATE_TIME,NMSSERVER_ID "+
			           " from  event_record_library erl "+
			           " where erl.RECORD_TYPE='"+escapeLiteral(recordType)+"'"+
			           " and erl.RECORD_COMMAND='"+escapeLiteral(recordCommand)+"'"+
			           " and erl.SEQ_IDS="+Long.parseLong(seqId.trim())+
			           " order by erl.CREATE_TIME desc";
			mapList = dao.dbSelect(sql, fields);
			if(null != mapList && mapList.size() >0)
			{
				Map<String,String>  map = mapList.get(0);
				// A first row without an id yields null, as if nothing matched.
				if(StringUtils.isNotBlank(map.get("id")))
				 {
				 	event = new EventRecordLibrary();
				 	event.setId(Long.valueOf(map.get("id")));
				 	event.setRecordType(map.get("RECORD_TYPE"));
				 	event.setRecordContent(map.get("RECORD_CONTENT"));
				 	event.setSeqId(StringUtils.isBlank(map.get("SEQ_IDS"))?null:Long.valueOf(map.get("SEQ_IDS")));
				 	event.setRecordCommand(map.get("RECORD_COMMAND"));
				 }
			}
		}catch (Exception e) {
			logger.error("Query the event_record_library table exception",e);
		}finally{
			dao.clearConn();
		}
		return event;
	}
	
	/**
	 * 根据 ip 地址 获取所对应的DataController 信息
	 */
	@Override
	public ServerTable getNMSServerParams(String ip) throws Exception{
		ServerTable serverTable = null;
		try {
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("server_name");
			fields.add("server_state");
			fields.add("server_ip");
			fields.add("server_ipn");
			// Only the first server_table row with this exact IP is used; values are read through
			// fields.get(i), so the order of the names added above must match the order of the
			// reads.
			ArrayList<Map<String,String>> mapsList = dao.dbSelect("select st.id,st.server_name,st.server_state, st.server_ip,st.server_ipn from server_table st where st.server_ip='"+escapeLiteral(ip)+"'",fields);
			if(null != mapsList && mapsList.size() >0){
				serverTable = new ServerTable();
				Map<String, String> map = mapsList.get(0);
				serverTable.setId(StringUtils.isEmpty(map.get(fields.get(0)))?null:Long.parseLong(map.get(fields.get(0))));
				serverTable.setServerName(StringUtils.isEmpty(map.get(fields.get(1)))?null:map.get(fields.get(1)));
				serverTable.setServerState(StringUtils.isEmpty(map.get(fields.get(2)))?null:Long.parseLong(map.get(fields.get(2))));
				serverTable.setServerIp(StringUtils.isEmpty(map.get(fields.get(3)))?null:map.get(fields.get(3)));
				serverTable.setServerIpn(StringUtils.isEmpty(map.get(fields.get(4)))?null:Long.parseLong(map.get(fields.get(4))));
				if(null==serverTable || null==serverTable.getId()){
					throw new Exception("DataController information with IP "+ip+" query exception Unable to query ID");
				}else{
					// The segment list is set before loading, so a successful return always
					// carries a non-null list.
					serverTable.setIpSegList(new LinkedList<ServerIpSegment>());
					// fields is reused for the second query; after clear() its indexes 0 to 3
					// refer to the segment columns.
					fields.clear();
					fields.add("start_ip");
					fields.add("start_ipn");
					fields.add("end_ip");
					fields.add("end_ipn");
					mapsList = dao.dbSelect("select sis.start_ip,sis.start_ipn,sis.end_ip,sis.end_ipn from server_ip_segment sis where sis.server_id='"+serverTable.getId()+"'",fields);
					if(null != mapsList && mapsList.size() >0){
						for (Map<String, String> m : mapsList) {
							ServerIpSegment segment = new ServerIpSegment();
							segment.setStartIp(StringUtils.isEmpty(m.get(fields.get(0)))?null:m.get(fields.get(0)));
							segment.setStartIpn(StringUtils.isEmpty(m.get(fields.get(1)))?null:Long.parseLong(m.get(fields.get(1))));
							segment.setEndIp(StringUtils.isEmpty(m.get(fields.get(2)))?null:m.get(fields.get(2)));
							segment.setEndIpn(StringUtils.isEmpty(m.get(fields.get(3)))?null:Long.parseLong(m.get(fields.get(3))));
							serverTable.getIpSegList().add(segment);
						}
					}else{
						// A server with no IP segments is treated as an error, just like a missing
						// server.
						throw new Exception("IP does not exist in the  "+ip+" segment information database of " +
								"DataController for IP. Please configure manually");
					}
				}
			}else{
				throw new Exception("IP does not exist in the DataController information database for "+ip+" Check the network settings or manual DataController configuration");
			}
		} catch (Exception e) {
			// Every failure, including the exceptions thrown above, is logged with the IP and
			// rethrown unchanged to the caller.
			logger.error("By parameter："+ip+" to get node information failure",e);
			throw e;
		}finally{
			dao.clearConn();
		}
		return serverTable;
	}
	
	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeLiteral(String value) {
		// Doubling single quotes keeps a value inside its SQL string literal; null is returned as
		// null and is then concatenated as the word null.
		return value == null ? null : value.replace("'", "''");
	}
}
