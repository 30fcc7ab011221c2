/*
 * Holds one detection's detail strings, description text, related row data, a count and a check
 * time. It also has static builders for SQL on detection, warning, detection_info_new and email
 * rows, plus an ID helper. Most builders pass their text through OracleToMysql.trans, and callers
 * bind parameters in the placeholder order each string fixes. The two DETECTION_INFO inserts add a
 * SEQUENCE column only when Common.SEQUENCE has a value for detection_info, so binding code must
 * apply the same test. The int constants name slots 0 to 33 of an array sized by DETEC_ARR_SIZE.
 */
package com.obretia.server.bean;

import com.fang.U;
import com.obretia.server.common.Common;
import com.obretia.server.dao.OracleToMysql;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DetectInfo
{
	/**
	 * Length of the array whose slots the index constants below name; it equals WARN_2_OK + 1, so
	 * any slot added after 33 needs this raised too.
	 */
	public static final int  DETEC_ARR_SIZE     = 34;
	
	/**
	 * Slot positions 0 to 26. Each is used as an array index, so values must stay unique and below
	 * DETEC_ARR_SIZE.
	 */
	public static final int SEQID               = 0;
	public static final int SETINFOID           = 1;
	public static final int CHECKTYPE           = 2;
	public static final int PROCESS             = 3;
	public static final int STARTTIME           = 4;
	public static final int DELAYTIME           = 5;
	public static final int CHECKTIME           = 6;
	public static final int CURRENTTIMES        = 7;
	public static final int NEXTCHECKTIME       = 8;
	public static final int ARRIVETIME          = 9;
	public static final int STATE               = 10;
	public static final int SHOWNUMS            = 11;
	public static final int PLEVEL              = 12;
	public static final int PVALUE              = 13;
	public static final int DSINFO              = 14;
	public static final int PDATA               = 15;
	public static final int DETAILS             = 16;
	public static final int DELYFLAG            = 17;
	public static final int URGENTLEVEL         = 18;
	public static final int ALARMINFO           = 19;
	public static final int SENDEMAILFLAG       = 20;
	public static final int STATECHANGEFLAG     = 21;
	public static final int STATUSCHANGTIME     = 22;
	public static final int EMAILINFO           = 23;
	public static final int DISKINFOLIST        = 24;
	public static final int NETINFOLIST         = 25;
	public static final int APPENDWARNINGINFO   = 26;
	
	public static final int VALID               = 27;
	public static final int DETECTIONINFOID     = 28;
	public static final int WAITTIME            = 29;
	
	/**
	 * Slots 30 to 33 end the numbering; WARN_2_OK at 33 is the last valid index for an array of
	 * DETEC_ARR_SIZE.
	 */
	public static final int SHOWNUMLIST         = 30;
	public static final int PLEVELLIST          = 31;
	public static final int ALARMLIST           = 32;
	public static final int WARN_2_OK           = 33;
	/**
	 * String keys, kept apart from the integer slots; DETECTION_INFO_ID is the same text as the
	 * column createDetailSql always puts first.
	 */
	public static final String INFO_KEY                = "INFO";
	public static final String DISK_STR_KEY            = "DISK_STR";
	public static final String NET_STR_KEY             = "NET_STR";
	
	public static final String DETECTION_INFO_ID       ="DETECTION_INFO_ID";
	
	/**
	 * Same text as the key the two DETECTION_INFO insert builders look up in Common.SEQUENCE,
	 * where they write it as a literal.
	 */
	public static final String DETECTION_INFO			 ="detection_info";
	
	/**
	 * Starts as an empty list, so getDetailDatas is non-null until setDetailDatas is given null;
	 * the setter keeps the caller's list itself.
	 */
	private List<String> detailDatas               = new LinkedList<String>();			//主要性能数值
	private String descInfo;															//描述信息
	
	/**
	 * Has no default and stays null until setRelatedDatas is called.
	 */
	private Map<String, List<String[]>> relatedDatas;									//与描述信息和性能数值相关的数据
	/**
	 * Both primitives start at zero until set.
	 */
	private int testTimes;
	private long checkTime;
	
	public List<String> getDetailDatas() {
		return detailDatas;
	}
	public void setDetailDatas(List<String> detailDatas) {
		this.detailDatas = detailDatas;
	}
	public String getDescInfo() {
		return descInfo;
	}
	public void setDescInfo(String descInfo) {
		this.descInfo = descInfo;
	}
	public Map<String, List<String[]>> getRelatedDatas() {
		return relatedDatas;
	}
	public void setRelatedDatas(Map<String, List<String[]>> relatedDatas) {
		this.relatedDatas = relatedDatas;
	}
	public int getTestTimes() {
		return testTimes;
	}
	public void setTestTimes(int testTimes) {
		this.testTimes = testTimes;
	}
	public long getCheckTime() {
		return checkTime;
	}
	public void setCheckTime(long checkTime) {
		this.checkTime = checkTime;
	}
	/**
	 * Adds a SEQUENCE column and an eighteenth placeholder only when Common.SEQUENCE holds a
	 * non-null value for detection_info; otherwise there are 17. The five to_date placeholders
	 * (START_TIME, NEXT_CHECK_TIME, DATA_CHECK_TIME, DATA_ARRIVE_TIME, STATUS_CHANGE_TIME) take
	 * strings shaped like yyyy-mm-dd hh24:mi:ss. Callers must make the same test to know whether
	 * to bind the last parameter.
	 */
	public static String getInsertInfoSql(){
		String insertInfoSql = "";
		if (Common.SEQUENCE.get("detection_info")!=null) {
			insertInfoSql = "INSERT INTO DETECTION_INFO (ID, DETECTION_SET_INFO_ID, DETECTION_STATE_INFO, PERFORMACE_DATA, CURRENT_TIMES, START_TIME, DELAY_TIME, NEXT_CHECK_TIME, POLICE_LEVEL, DATA_CHECK_TIME, DATA_ARRIVE_TIME, DETECTIONED_STATE, DATA_CHECK_TIME_DIGITAL, DATA_ARRIVE_TIME_DIGITAL, SEQ_ID, POLICE_EMERGENT,STATUS_CHANGE_TIME,SEQUENCE) VALUES (?, ?, ?, ?, ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, ?, ?, ?, ?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?)";
		}else{
			insertInfoSql = "INSERT INTO DETECTION_INFO (ID, DETECTION_SET_INFO_ID, DETECTION_STATE_INFO, PERFORMACE_DATA, CURRENT_TIMES, START_TIME, DELAY_TIME, NEXT_CHECK_TIME, POLICE_LEVEL, DATA_CHECK_TIME, DATA_ARRIVE_TIME, DETECTIONED_STATE, DATA_CHECK_TIME_DIGITAL, DATA_ARRIVE_TIME_DIGITAL, SEQ_ID, POLICE_EMERGENT,STATUS_CHANGE_TIME) VALUES (?, ?, ?, ?, ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, ?, ?, ?, ?,to_date(?,'yyyy-mm-dd hh24:mi:ss'))";
		}
		// The chosen text goes through OracleToMysql.trans before it is returned.
		return OracleToMysql.trans(insertInfoSql);
	}
	
	/**
	 * Builds an insert for detailTableName and appends the same names, in column order, to the
	 * caller's fieldNames, which gives the order for binding. DETECTION_INFO_ID always comes
	 * first, then each key of tempMap. Example: keys CPU and MEM give insert into T (
	 * DETECTION_INFO_ID,CPU,MEM ) values (?,?,? ) and add three names to fieldNames.
	 */
	public static String createDetailSql(List<String> fieldNames, String detailTableName, Map<String,String> tempMap) {
		StringBuffer preSql = new StringBuffer();
		StringBuffer sufSql = new StringBuffer();
		
		// Each fragment starts with a comma that substring(1) strips below; because this column is
		// always added, neither buffer is ever empty.
		preSql.append(",DETECTION_INFO_ID");
		sufSql.append(",?");
		fieldNames.add("DETECTION_INFO_ID");
		
		// The column list and the placeholder list come from one loop, so they match in whatever
		// order keySet yields. fieldNames must be modifiable, and names are added after whatever
		// it already holds.
		for(String tempField : tempMap.keySet()){
			fieldNames.add(tempField);
			preSql.append(","+tempField);
			sufSql.append(",?");
		}
		
		return "insert into " + detailTableName + " ( " + preSql.substring(1) + " ) values (" + sufSql.substring(1) + " )";
	}
	
	/**
	 * Returns the last ten characters of checkTime, then seqId zero-padded to five characters,
	 * then setId zero-padded to three. Returns null when U.Strs.isAllNotBlank rejects the
	 * arguments. Example: checkTime 1234567890123, seqId 42 and setId 7 give 4567890123 + 00042 +
	 * 007 = 456789012300042007.
	 */
	public static String computeId(String checkTime, String seqId, String setId) {
		if (U.Strs.isAllNotBlank(checkTime, seqId, setId)) {
			StringBuilder sb = new StringBuilder();
			
			// checkTime must have at least ten characters, or substring throws
			// StringIndexOutOfBoundsException.
			checkTime = checkTime.substring(checkTime.length()-10);
			
			// seqId设置为位5, setId设置为3
			
			sb.append("00000");
			// Prefixing zeros and keeping the last five pads short values; a longer seqId keeps
			// only its last five characters, so 1234567 becomes 34567.
			sb.append(seqId);
			seqId = sb.substring(sb.length()-5);
			
			// The builder is reused, and the padding relies on it holding only the zeros and the
			// new value, so it must be emptied first.
			sb.delete(0, sb.length());
			sb.append("000");
			sb.append(setId);
			// Same padding to three characters; 1234 keeps only 234.
			setId = sb.substring(sb.length()-3);
			
			sb.setLength(0);
			sb.append(checkTime);
			sb.append(seqId);
			sb.append(setId);
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Returns pairs of detection_set_info id and email from three branches joined by UNION, which
	 * also drops duplicate pairs. The branches cover sets with listed contacts, sets at view_level
	 * 2 with no contacts, and sets at view_level 3 with no contacts.
	 */
	public static String getDetecEmailListOf123Sql(){
		StringBuilder sb = new StringBuilder();   
		sb.append(" select distinct c.id, xyj1.email  ");
		sb.append(" from xt_yh_jbxx xyj1, ");
		// Wrapping the id list in commas makes the LIKE test match whole ids only: for ,3,15, the
		// pattern %,15,% matches user 15, while %,1,% does not match user 1.
		sb.append("    (select dsi.id, ',' || dsi.contact_user_ids || ',' as ids ");
		sb.append("     from detection_set_info dsi ");
		sb.append("    where dsi.contact_user_ids is not null) c ");
		sb.append(" where  c.ids  like ('%,' || xyj1.yhid || ',%') ");
		sb.append(" and xyj1.email  is not null ");
		
		sb.append("  union  ");
		
		// Reaches users through the set's create_usergroup_id role and xt_yh_js_index. The WHERE
		// tests columns of every joined table, so rows without a match are dropped and these left
		// joins keep only full matches.
		sb.append(" (select distinct dsi.id,xyj.email ");
		sb.append("   from detection_set_info dsi ");
		sb.append("   left join xt_js_jbxx xjj ");
		sb.append("     on dsi.create_usergroup_id = xjj.jsbh ");
		sb.append("   left join xt_yh_js_index xyji ");
		sb.append("     on xjj.jsbh = xyji.jsbh ");
		sb.append("   left join xt_yh_jbxx xyj ");
		sb.append("     on xyj.yhid = xyji.yhid ");
		sb.append("  where xyj.is_receiveemail = '0' ");
		sb.append("    and xjj.zxbz = 0 ");
		sb.append("    and xjj.type = 1 ");
		sb.append("    and xyj.zxbz = 0 ");
		sb.append("    and dsi.view_level = 2 ");
		sb.append("    and xyj.email is not null ");
		sb.append("    and dsi.create_usergroup_id is not null ");
		sb.append("    and dsi.contact_user_ids is null) ");
		
		sb.append(" union ");
		
		sb.append(" ( ");
		// Reaches users through gorup_system_table, matching the set's system_id to a user group,
		// then through the same role and user tables as the branch above.
		sb.append("    select distinct dsi.id,xyj.email from detection_set_info dsi ");
		sb.append("  left join gorup_system_table gst ");
		sb.append("    on gst.system_id = dsi.system_id ");
		
		sb.append("  left join xt_js_jbxx xjj  ");
        sb.append("  on gst.user_group_id = xjj.jsbh ");
       
        sb.append(" left join xt_yh_js_index xyji ");
        sb.append(" on xjj.jsbh = xyji.jsbh ");
        sb.append(" left join xt_yh_jbxx xyj ");
        sb.append(" on xyji.yhid = xyj.yhid ");

		sb.append(" where xyj.is_receiveemail = '0' ");
		sb.append("    and xjj.zxbz = 0 ");
		sb.append("    and xjj.type = 1 ");
		sb.append("    and xyj.zxbz = 0 ");
		sb.append("    and dsi.view_level = 3  ");
		sb.append("    and xyj.email is not null ");
		sb.append("    and dsi.contact_user_ids is null ");
		sb.append(" ) ");

		return OracleToMysql.trans(sb.toString());
	}
	
	/**
	 * Returns node seq_id and email pairs for users whose roles link through gorup_system_table to
	 * a system with nodes; the node, node group, system, role and user must each pass their state
	 * test. Unlike most builders here, it skips OracleToMysql.trans.
	 */
	public static String getDetecEmailListOf4Sql(){
		StringBuilder sb = new StringBuilder();   
		sb.append(" select distinct nt.seq_id ,xyj.email");
		sb.append("   from xt_yh_jbxx xyj ");
        sb.append("   left join xt_yh_js_index xyji ");
        sb.append("     on xyji.yhid = xyj.yhid ");
        sb.append("   left join xt_js_jbxx xjj ");
        sb.append("     on xjj.jsbh = xyji.jsbh ");
        sb.append("   left join gorup_system_table gst ");
        sb.append("     on gst.user_group_id = xjj.jsbh ");
        sb.append("   left join system_table st ");
        sb.append("     on st.system_id = gst.system_id ");
        sb.append("   left join node_table nt ");
        sb.append("     on nt.system_id = gst.system_id ");
        sb.append("   left join nodegroup_table ngt ");
        sb.append("     on ngt.group_id = nt.node_group_id ");
        sb.append("  where xyj.is_receiveemail = '0' ");
        sb.append("    and nt.node_state = 0 ");
        sb.append("    and ngt.is_valid = 1 ");
        sb.append("    and st.system_state = 0 ");
        sb.append("    and xjj.zxbz = 0 ");
        sb.append("    and xjj.type = 1 ");
        sb.append("    and xyj.zxbz = 0 ");
		return sb.toString();
	}
	
	
	/**
	 * Same columns as getInsertInfoSql without STATUS_CHANGE_TIME, giving 16 placeholders, or 17
	 * with SEQUENCE when Common.SEQUENCE holds detection_info. The test is written the other way
	 * round, but the condition for the extra column is the same.
	 */
	public static String getInsertDetectInfoSql() {
		String insertInfoSql = "";
		if (Common.SEQUENCE.get("detection_info")==null) {
			insertInfoSql = "INSERT INTO DETECTION_INFO (ID, DETECTION_SET_INFO_ID, DETECTION_STATE_INFO, PERFORMACE_DATA, CURRENT_TIMES, START_TIME, DELAY_TIME, NEXT_CHECK_TIME, POLICE_LEVEL, DATA_CHECK_TIME, DATA_ARRIVE_TIME, DETECTIONED_STATE, DATA_CHECK_TIME_DIGITAL, DATA_ARRIVE_TIME_DIGITAL, SEQ_ID, POLICE_EMERGENT) VALUES (?, ?, ?, ?, ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, ?, ?, ?, ?)";
		}else{
			insertInfoSql = "INSERT INTO DETECTION_INFO (ID, DETECTION_SET_INFO_ID, DETECTION_STATE_INFO, PERFORMACE_DATA, CURRENT_TIMES, START_TIME, DELAY_TIME, NEXT_CHECK_TIME, POLICE_LEVEL, DATA_CHECK_TIME, DATA_ARRIVE_TIME, DETECTIONED_STATE, DATA_CHECK_TIME_DIGITAL, DATA_ARRIVE_TIME_DIGITAL, SEQ_ID, POLICE_EMERGENT,SEQUENCE) VALUES (?, ?, ?, ?, ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, ?, ?, ?, ?,?)";
		}
		return OracleToMysql.trans(insertInfoSql);
	}
	
	/**
	 * Same 16 values as the no-SEQUENCE branch of getInsertDetectInfoSql, except that the first
	 * column is DETECTION_INFO_ID rather than ID; there is no SEQUENCE variant.
	 */
	public static String getInsertWarningSql() {
		String insertWaringSql = "INSERT INTO DETECTION_INFO_WARNING (DETECTION_INFO_ID, DETECTION_SET_INFO_ID, DETECTION_STATE_INFO, PERFORMACE_DATA, CURRENT_TIMES, START_TIME, DELAY_TIME, NEXT_CHECK_TIME, POLICE_LEVEL, DATA_CHECK_TIME, DATA_ARRIVE_TIME, DETECTIONED_STATE, DATA_CHECK_TIME_DIGITAL, DATA_ARRIVE_TIME_DIGITAL, SEQ_ID, POLICE_EMERGENT) VALUES (?, ?, ?, ?, ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, to_date(?,'yyyy-mm-dd hh24:mi:ss'), to_date(?,'yyyy-mm-dd hh24:mi:ss'), ?, ?, ?, ?, ?)";
		return OracleToMysql.trans(insertWaringSql);
	}

	/**
	 * Nine placeholders; action_date and CREATE_TIME, the sixth and ninth, take yyyy-mm-dd
	 * hh24:mi:ss strings.
	 */
	public static String getInsertEmailSql() {
		String insertEmailSql = " insert into email_table (to_address,action_type,content,send_flag,action_ip,action_date,action_desc,send_level,CREATE_TIME) values(?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'))";
		return OracleToMysql.trans(insertEmailSql);
	}
	
	/**
	 * Binds the time string first and seq_id second; every detection_info_new row with that seq_id
	 * is updated.
	 */
	public static String getUpdateStatusSql() {
		String sql = "update detection_info_new din set din.status_change_time =to_date(?,'yyyy-mm-dd hh24:mi:ss')  where din.seq_id=?";
		return OracleToMysql.trans(sql);
	}

	
	/**
	 * Eighteen placeholders in column order. The fifth, eighth, tenth, eleventh and thirteenth are
	 * date strings: the start, next check, data check, data arrive and status change times.
	 */
	public static String getSaveToNewSql() {
		String sql =" insert into detection_info_new(detection_set_info_id  ,detection_state_info  ,performace_data  ,current_times  ,start_time  ,wait_time  ,delay_time  ,next_check_time  ,police_level   ,data_check_time  ,data_arrive_time  ,detectioned_state  ,status_change_time  ,seq_id  ,detection_info_id,data_check_time_digital,data_arrive_time_digital      ,POLICE_EMERGENT  ) VALUES(?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,?,?,?,?)";
		return OracleToMysql.trans(sql);
	}
	
	/**
	 * Sixteen SET values come first, then detection_set_info_id and seq_id as the 17th and 18th
	 * parameters to pick the row. This order differs from getSaveToNewSql, which starts with
	 * detection_set_info_id.
	 */
	public static String getUpdateToNewSql() {
		String sql =" update detection_info_new din set din.detection_state_info = ?, din.performace_data = ?, din.current_times = ?,"
				+ " din.start_time = to_date(?,'yyyy-mm-dd hh24:mi:ss'), din.wait_time = ? , din.delay_time = ? , din.next_check_time = to_date(?,'yyyy-mm-dd hh24:mi:ss') ,"
				+ " din.police_level = ? , din.data_check_time = to_date(?,'yyyy-mm-dd hh24:mi:ss') , din.data_arrive_time = to_date(?,'yyyy-mm-dd hh24:mi:ss'),"
				+ " din.detectioned_state = ?  , din.status_change_time = to_date(?,'yyyy-mm-dd hh24:mi:ss') , detection_info_id = ?"
				+ "  ,data_check_time_digital = ? ,data_arrive_time_digital = ? ,POLICE_EMERGENT = ?  where din.detection_set_info_id = ? and din.seq_id = ?";
		return OracleToMysql.trans(sql);
	}
	
	/**
	 * Sets valid to 0 on rows still at 1; rows already at 0 are untouched. Binds SEQ_ID before
	 * DETECTION_SET_INFO_ID, the reverse of getUpdateToNewSql.
	 */
	public static String getChangeWarningInfoSql() {
		String sql = "update detection_info_warning set valid =0 where SEQ_ID=? and DETECTION_SET_INFO_ID=? and valid=1";
		return OracleToMysql.trans(sql);
	}
	
}
