package com.obretia.server.service;
import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.EmailInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.util.DateUtil;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommonService{
	private final Logger logger = Logger.getLogger(CommonService.class);
	/**
	 * Shared by every method here, so COMMON_DATE_FORMAT must yield text matching the 'yyyy-mm-dd
	 * hh24:mi:ss' mask. SimpleDateFormat keeps state, so one instance must not be used from
	 * several threads at once.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
	protected CommonDao dao = null;

	public void addInfoStmt(long id, Object[] temInfo) throws SQLException {
		// True when no counter is registered under "detection_info"; this alone picks which of the
		// two INSERT statements is used.
		boolean useSequnce = Common.SEQUENCE.get("detection_info") == null;
		String insertInfoSql = "";
		
		if(useSequnce){
			insertInfoSql = "INSERT INTO DETECTION_INFO (ID, DETECTION_SET_INFO_ID, "
				+ "DETECTION_STATE_INFO, PERFORMACE_DATA, CURRENT_TIMES, "
				+ "START_TIME, DELAY_TIME, NEXT_CHECK_TIME, POLICE_LEVEL, "
				+ "DATA_CHECK_TIME, DATA_ARRIVE_TIME, DETECTIONED_STATE, "
				+ "DATA_CHECK_TIME_DIGITAL, DATA_ARRIVE_TIME_DIGITAL, SEQ_ID, POLICE_EMERGENT,SEQUENCE) VALUES "
				+ "(?, ?, ?, ?, ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), "
				+ "to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, ?, ?, ?, ?,?)";
		}else {
			insertInfoSql = "INSERT INTO DETECTION_INFO (ID, DETECTION_SET_INFO_ID, "
				+ "DETECTION_STATE_INFO, PERFORMACE_DATA, CURRENT_TIMES, "
				+ "START_TIME, DELAY_TIME, NEXT_CHECK_TIME, POLICE_LEVEL, "
				+ "DATA_CHECK_TIME, DATA_ARRIVE_TIME, DETECTIONED_STATE, "
				+ "DATA_CHECK_TIME_DIGITAL, DATA_ARRIVE_TIME_DIGITAL, SEQ_ID, POLICE_EMERGENT) VALUES "
				+ "(?, ?, ?, ?, ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), "
				+ "to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, ?, ?, ?, ?)";
		}
		
		List<String[]> infoParameter = new ArrayList<String[]>();
		try {
			// Order must match the placeholders one for one. Slots 4, 8, 6 and 9 hold
			// epoch-millisecond Longs, which are formatted for to_date or left null. Slots 6 and 9
			// are also sent raw for the *_DIGITAL columns. A null in a slot joined with +""
			// becomes the text "null", not SQL NULL.
			String[] params = new String[] { 
					id +  "",
					(String)temInfo[1], 
					(String)temInfo[14],
					(String)temInfo[15],
					temInfo[7]+"", 
					temInfo[4]!=null? format.format(new Date((Long) temInfo[4])) : null,
					temInfo[5]+"",
					temInfo[8]!=null? format.format(new Date((Long) temInfo[8])) : null,
					temInfo[12]+"",
					temInfo[6]!=null? format.format(new Date((Long) temInfo[6])) : null,
					temInfo[9]!=null? format.format(new Date((Long) temInfo[9])) : null, 
					temInfo[10]+"",
					temInfo[6]+"", 
					temInfo[9]+"",
					(String)temInfo[0],
					temInfo[18]+"",
					Common.SEQUENCE.get("detection_info") == null ? null : Common.SEQUENCE.get("detection_info").incrementAndGet() + ""
				};
			
			// the statement without the SEQUENCE column takes one parameter less
			if(!useSequnce){
				params = Arrays.copyOf(params, params.length-1);
				
			}
			infoParameter.add(params);
			dao.addRecordToInfo(insertInfoSql, infoParameter);
		} catch (Exception e) {
			logger.error(new StringBuilder("          Third step -1: adding alarm information exception：sql：")
			.append(insertInfoSql)
			.append("  ;  value:").append(id)
			.append(", ").append(temInfo[1])
			.append(", ").append(temInfo[14])
			.append(", ").append(temInfo[15])
			.append(", ").append(temInfo[7])
			.append(", ").append(temInfo[4])
			.append(", ").append(temInfo[5])
			.append(", ").append(temInfo[8])
			.append(", ").append(temInfo[12])
			.append(", ").append(temInfo[6])
			.append(", ").append(temInfo[9])
			.append(", ").append(temInfo[10])
			.append(", ").append(temInfo[6])
			.append(", ").append(temInfo[9])
			.append(", ").append(temInfo[0])
			.append(", ").append(temInfo[18]).append(", ").toString(),e);
		}
	}

	public void addEmailStmt(EmailInfo emailInfo, String tempAddress) throws SQLException {
		
		String insertEmailSql = " insert into email_table "
			+ "(to_address,action_type,content,send_flag,action_ip,"
			+ "action_date,action_desc,send_level,CREATE_TIME) values"
			+ "(?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'))";
		
		List<String[]> infoParameter = new ArrayList<String[]>();
		String[] params = new String[] { 
				tempAddress, 
				emailInfo.getActionType()+"",
				new StringBuilder()
					.append(emailInfo.getContent()).toString(),
				emailInfo.getSendFlag()+"",
				emailInfo.getActionIp(),
				emailInfo.getActionDate(),
				emailInfo.getActionDesc(),
				emailInfo.getSendLevel() + "", 
				DateUtil.getCurrentTime()
			};
		infoParameter.add(params);
		dao.addRecordToEmail(insertEmailSql, infoParameter);
	}

	public void addStateChangeStmt(long statusChangeTime, String seqId) throws SQLException {
		String sqlUpdateStatusChangeTime = "update detection_info_new din set din.status_change_time =to_date(?,'yyyy-mm-dd hh24:mi:ss')  where din.seq_id=?";
		List<String[]> infoParameter = new ArrayList<String[]>();
		// The time is in epoch milliseconds. Only rows whose seq_id equals seqId are updated.
		String [] params = {format.format(new Date(statusChangeTime)), seqId};
		infoParameter.add(params);
		dao.addRecordToStatusChange(sqlUpdateStatusChangeTime, infoParameter);
	}

	public void addNetStmt(long currentId, String[] temNetInfo) throws SQLException, ParseException {
		String netSql = " insert into di_systeminfo_net "
			+ "(detection_info_id,net_name,net_state, net_speed,net_ip,net_submask,net_gateway,NET_MAC, data_check_time,"
			+ "data_arrive_time, data_check_time_digital,data_arrive_time_digital,DETECTION_SET_INFO_ID)  "
			+ "values (?,?,?,?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,?,?) ";
		
		List<String[]> infoParameter = new ArrayList<String[]>();
		// temNetInfo[0] is not used. Elements 8 and 9 must be mask-formatted text, while 10 and 11
		// are the raw digital times.
		String[] params = new String[] { 
				currentId + "", 
				temNetInfo[1], 
				temNetInfo[2], 
				temNetInfo[3],
				temNetInfo[4],
				temNetInfo[5], 
				temNetInfo[6],
				temNetInfo[7],
				temNetInfo[8],
				temNetInfo[9], 
				temNetInfo[10],
				temNetInfo[11], 
				temNetInfo[12]
			};
		infoParameter.add(params);
		dao.addRecordToNet(netSql, infoParameter);
	}

	public void addDiskStmt(long currentId, String[] temDiskInfo) throws SQLException, ParseException {
		String diskSql = " insert into di_systeminfo_disk "
			+ "(detection_info_id,disk_rang,disk_size, data_check_time_digital,"
			+ "data_check_time, data_arrive_time_digital,data_arrive_time,"
			+ "DETECTION_SET_INFO_ID)  values (?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?) ";
		
		List<String[]> infoParameter = new ArrayList<String[]>();
		// temDiskInfo[0] is not used. Elements 4 and 6 go to to_date, while 3 and 5 are the
		// digital times.
		String[] params = new String[] { 
				currentId + "",
				temDiskInfo[1],
				temDiskInfo[2], 
				temDiskInfo[3], 
				temDiskInfo[4],
				temDiskInfo[5], 
				temDiskInfo[6],
				temDiskInfo[7]
			};
		
		infoParameter.add(params);
		dao.addRecordToDisk(diskSql, infoParameter);
	}

	public void addWarningStmt(String currentId, Object[] temInfo) {
		String insertWaringSql = "INSERT INTO DETECTION_INFO_WARNING (ID, DETECTION_SET_INFO_ID, "
			+ "DETECTION_STATE_INFO, PERFORMACE_DATA, CURRENT_TIMES, "
			+ "START_TIME, DELAY_TIME, NEXT_CHECK_TIME, POLICE_LEVEL, "
			+ "DATA_CHECK_TIME, DATA_ARRIVE_TIME, DETECTIONED_STATE, "
			+ "DATA_CHECK_TIME_DIGITAL, DATA_ARRIVE_TIME_DIGITAL, SEQ_ID, POLICE_EMERGENT) VALUES "
			+ "(?, ?, ?, ?, ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), "
			+ "to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, ?, ?, ?, ?)";

		try {
			List<String[]> infoParameter = new ArrayList<String[]>();
			// Same 16-column layout as the info insert without SEQUENCE, with the id passed in as
			// text.
			String[] params = new String[] { 
					currentId + "", 
					(String)temInfo[1], 
					(String)temInfo[14],
					(String)temInfo[15],
					temInfo[7]+"", 
					temInfo[4]!=null? format.format(new Date((Long) temInfo[4])) : null,
					temInfo[5]+"",
					temInfo[8]!=null? format.format(new Date((Long) temInfo[8])) : null,
					temInfo[12]+"", 
					temInfo[6]!=null? format.format(new Date((Long) temInfo[6])) : null,
					temInfo[9]!=null? format.format(new Date((Long) temInfo[9])) : null,
					temInfo[10]+"", 
					temInfo[6]+"", 
					temInfo[9]+"",
					(String)temInfo[0],
					temInfo[18]+""};
			infoParameter.add(params);
			dao.addRecordToWarning(insertWaringSql, infoParameter);
		} catch (Exception e) {
			logger.error(new StringBuilder("          Third step -1: adding alarm information exception：sql：")
					.append(insertWaringSql)
					.append("  ;  value:").append(currentId)
					.append(", ").append(temInfo[1])
					.append(", ").append(temInfo[14])
					.append(", ").append(temInfo[15])
					.append(", ").append(temInfo[7])
					.append(", ").append(temInfo[4])
					.append(", ").append(temInfo[5])
					.append(", ").append(temInfo[8])
					.append(", ").append(temInfo[12])
					.append(", ").append(temInfo[6])
					.append(", ").append(temInfo[9])
					.append(", ").append(temInfo[10])
					.append(", ").append(temInfo[6])
					.append(", ").append(temInfo[9])
					.append(", ").append(temInfo[0])
					.append(", ").append(temInfo[18]).append(", ").toString(), e);
		}
	}

	public long[] getDetectionInfoSequenceID() {
		// Index 0 holds the next sequence value and index 1 holds the sequence step.
		long[] result = new long[2];
		
		String searchIdSql = null;
		try{
			if(Constants.IS_MYSQL){
				// This path reads the step from a sys_sequence table and then calls a nextval
				// function, as two separate queries.
				searchIdSql = "select  t.INCREMENT ival from sys_sequence t where t.name = 'SEQ_DETECTION_INFO'";
				ArrayList<String> fields = new ArrayList<String>();
				fields.add("ival");
				List<Map<String, String>> sid = dao.dbSelect(searchIdSql, fields);
				if (sid != null && sid.size() > 0) {
					result[1] = Long.parseLong(sid.get(0).get("ival"));
				}
				
				searchIdSql = "select  nextval('seq_detection_info') val from dual";
				
				fields = new ArrayList<String>();
				fields.add("val");
				sid = dao.dbSelect(searchIdSql, fields);
				if (sid != null && sid.size() > 0) {
					result[0] = Long.parseLong(sid.get(0).get("val"));
				}
			}else{
				// One query returns both the next value and the step. If no row comes back, both
				// entries stay 0.
				searchIdSql = "select seq_detection_info.NEXTVAL val, t.increment_by ival from user_sequences t where t.sequence_name = 'SEQ_DETECTION_INFO'";
				ArrayList<String> fields = new ArrayList<String>();
				fields.add("val");
				fields.add("ival");
				List<Map<String, String>> sid = dao.dbSelect(searchIdSql, fields);
				if (sid != null && sid.size() > 0) {
					result[0] = Long.parseLong(sid.get(0).get("val"));
					result[1] = Long.parseLong(sid.get(0).get("ival"));
				}
			}
			logger.info(new StringBuilder("获取的detection_info表的sequence已使用完毕，重新获取,间隔为：")
								.append(result[1])
								.append(",next值为：")
								.append(result[0]).toString());
		}catch(SQLException e){
			logger.warn("获取detection_info 的sequence id 失败", e);
			result[0] = -1L;
			result[1] = -1L;
		}
		
		
		return result;
	}
	
	/**
	 * get data server time
	 */
	public Date getDbTime(){
		// DB_DATE_FORMAT and Common.getFormat() must describe the same layout, otherwise parsing
		// fails and null is returned.
		String sql = new StringBuilder("select to_char(sysdate,'")
					.append(Constants.DB_DATE_FORMAT).append("') now from dual")
					.toString();
		
		try{
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("now");
			String now = dao.dbSelect(sql, fields).get(0).get("now");
			return Common.getFormat().parse(now);
		}catch(Exception e){
			logger.error("", e);
			return null;
		}finally{
			// The connection is cleared on every path, and errors while clearing are ignored.
			try {
				dao.clearConn();
			} catch (Exception e) {}
		}
	}
	
	public void saveToNew(List<Object[]> dataList,int flag,PreparedStatement stmt) {
		// Null or empty input returns at once, before anything is prepared or cleared.
		if(dataList==null || dataList.size()<1)return;
		if(dataList!=null && dataList.size()>0){
			if(flag == 0){
				String sql = DetectInfo.getSaveToNewSql();
				try {
					// A statement passed in is reused as is, so it must already be prepared with
					// the SQL matching flag. Only a null one is prepared here.
					if(stmt == null)
						stmt = (PreparedStatement) dao.getConn().prepareStatement(sql);
					for(Object[] newData : dataList){
						// Elements 6, 1 and 0 must be non-null. toString on null throws outside
						// the SQLException catch.
						String checkTime = newData[6].toString();
						String setId = newData[1].toString();
						String seqId = newData[0].toString();
						// The row key is derived from check time, seq id and set id, so the same
						// triple always maps to the same id.
						String id = DetectInfo.computeId(checkTime, seqId, setId);
						Object[] params = { 
								newData[1], 
								newData[14], 
								newData[15], 
								newData[7], 
								newData[4]!=null? format.format(new Date((Long) newData[4])) : null,
								newData[29], 
								newData[5],
								newData[8]!=null? format.format(new Date((Long) newData[8])) : null, 
								newData[12],
								newData[6]!=null? format.format(new Date((Long) newData[6])) : null, 
								newData[9]!=null? format.format(new Date((Long) newData[9])) : null, 
								newData[10],
								newData[22]!=null? format.format(new Date((Long) newData[22])) : null,
								newData[0],
								id,
								newData[6],
								newData[9],
								newData[18] };
						addRecordToStatement(stmt, params);
					}
					stmt.executeBatch();
					logger.info("info_new table insert success! size : "+dataList.size());
				} catch (SQLException e) {
					logger.error(new StringBuilder("save info to info_new table error")
					.append(e.getMessage()).toString());
				}
			}else if(flag == 1){
				String sql = DetectInfo.getUpdateToNewSql();
				try {
					if(stmt == null)
						stmt = (PreparedStatement) dao.getConn().prepareStatement(sql);
					for(Object[] newData : dataList){
						String checkTime = newData[6].toString();
						String setId = newData[1].toString();
						String seqId = newData[0].toString();
						String id = DetectInfo.computeId(checkTime, seqId, setId);
						// Same values as the insert, with set id and seq id moved to the end, so
						// the order must follow the update SQL's placeholders.
						Object[] params = { 
								newData[14], 
								newData[15], 
								newData[7], 
								newData[4]!=null? format.format(new Date((Long) newData[4])) : null,
								newData[29], 
								newData[5],
								newData[8]!=null? format.format(new Date((Long) newData[8])) : null, 
								newData[12],
								newData[6]!=null? format.format(new Date((Long) newData[6])) : null, 
								newData[9]!=null? format.format(new Date((Long) newData[9])) : null, 
								newData[10],
								newData[22]!=null && (Long)newData[22] != -1? format.format(new Date((Long) newData[22])) : null,
								id,
								newData[6],
								newData[9],
								newData[18],
								newData[1],
								newData[0]};
						addRecordToStatement(stmt, params);
					}
					stmt.executeBatch();
					logger.info("info_new table update success! size : "+dataList.size());
				} catch (SQLException e) {
					logger.error(new StringBuilder("update info to info_new table error")
					.append(e.getMessage()).toString());
				}
			}
		}
		// Runs after either branch, even when the batch failed or flag was neither 0 nor 1, so the
		// caller's list is always emptied here.
		dataList.clear();
	}
	public void addRecordToStatement(PreparedStatement stmt, Object[] params)
	 throws SQLException {
		// A null array adds nothing to the batch.
		if (params == null) {
			return;
		}else{
			logger.debug(" params "+Arrays.toString(params));
			for (int i = 0; i < params.length; ++i) {
				// JDBC parameters are 1-based, so params[0] binds to the first placeholder.
				stmt.setObject(i + 1, params[i]);
			}
			stmt.addBatch();
		}
	}
	public static void main(String[] args) {
		// Prints true, false, false, because isNumeric accepts digits only and a decimal point
		// fails.
		System.out.println(StringUtils.isNumeric("1245463"));
		System.out.println(StringUtils.isNumeric("1245.463"));
		System.out.println(StringUtils.isNumeric("1asd5463"));
	}
}
