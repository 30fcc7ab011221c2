/*
 * Queues notification emails by inserting rows into email_table, and reads back the rows that are
 * still unsent. Each of the three send methods first checks the global Constants.flag_email switch
 * and its arguments. It then loads a ContactSetInfo from detection_set_info or from
 * mission_state_table (plus the mission parameter, node group and node tables). getEmailList
 * resolves the recipient addresses from that object's view level, the template EmailInfo is copied
 * once per non-empty address, and saveEmailInfoList batch-inserts the copies. All database work
 * goes through the single CommonDao given to the constructor, and the lookup helpers call
 * clearConn in their finally blocks.
 */
package com.obretia.server.service;

import com.obretia.server.bean.ContactSetInfo;
import com.obretia.server.bean.EmailInfo;
import com.obretia.server.common.CommonResources;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.util.SQLExecuteTimeoutException;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 功能：邮件服务类
 * 发送邮件 对email_table表(保存发送邮件的表)做插入操作
 * 异常处理：对异常进行捕获
 * 日志处理：对日志进行输出
 *
 */
public class EmailService {
	private final Logger logger = Logger.getLogger(EmailService.class);
	/**
	 * Shared formatter in COMMON_DATE_FORMAT. It formats createTime and the mission start/end
	 * times, and it parses the start_time/end_time text that the mission query renders with
	 * DB_DATE_FORMAT, so the two formats must agree or parse throws.
	 */
	SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

	//服务类所持有的CommonDao实例
	private CommonDao dao = null;

	/**
	 * 构造方法
	 * @param dao CommonDao实例
	 */
	public EmailService(CommonDao dao) {
		this.dao = dao;
	}


	/**
	 * 获取email_table表中的list数据
	 * @return emaiInfoList
	 */
	public List<EmailInfo> getEmailInfoList() {
		// Selects rows by send_flag, sorted by address, type, description, ip and date, so rows
		// for one recipient come back adjacent. action_date is turned into text with to_char, so
		// it reaches EmailInfo as a String.
		String selectSql = new StringBuilder("select et.id , et.to_address ,et.action_type ,et.action_desc ,et.action_ip ,to_char(et.action_date,'").append(Constants.DB_DATE_FORMAT).append("') action_date,et.content from email_table et")
				.append(" where et.send_flag = ?")
				.append(" order by et.to_address asc,et.action_type asc,et.action_desc asc,et.action_ip asc,et.action_date asc").toString();
		// The keys read from each row map below are exactly these names; a column missing here
		// would come back as null.
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("id");
		fields.add("to_address");
		fields.add("action_type");
		fields.add("action_desc");
		fields.add("action_ip");
		fields.add("action_date");
		fields.add("content");
		Object[] params = { 0 };
		List<EmailInfo> eiList = new LinkedList<EmailInfo>();
		try {
			// The trailing argument supplies the ? value, as in the mission_id=? queries further
			// down. Here it is 0, the same unsent flag that sendEmailForMission writes with
			// setSendFlag(0).
			ArrayList<Map<String, String>> mapsList = dao.dbSelect(selectSql,fields,0);
			if(mapsList!=null&&mapsList.size()>0){
				for (Map<String, String> maps : mapsList) {
					EmailInfo ei = new EmailInfo();
					// Empty id or action_type text becomes null instead of being parsed.
					// Non-numeric text throws NumberFormatException, which the SQLException catch
					// does not handle, so it reaches the caller.
					ei.setId(StringUtils.isEmpty(maps.get("id")) ? null : Long.parseLong(maps.get("id")));
					ei.setToAddress(maps.get("to_address"));
					ei.setActionType(StringUtils.isEmpty(maps.get("action_type")) ? null:Integer.parseInt(maps.get("action_type")));
					ei.setActionDesc(maps.get("action_desc"));
					ei.setActionIp(maps.get("action_ip"));
					ei.setActionDate(maps.get("action_date"));
					ei.setContent(maps.get("content"));
					eiList.add(ei);
				}
				return eiList;
			}
		} catch (SQLException e) {
			logger.error("Failure of mail information query",e);
		}
		// When the query fails or returns no rows, the caller gets the empty list, never null.
		return eiList;
	}

	/**
	 * 获取邮件的描述
	 * 通过邮件的类型来判断邮件的描述
	 * @param type 邮件类型
	 * @return 描述的国际化键，未知类型时为null
	 */	
	public String getEmailTypeDescByTypeValue(int type) {
		// Maps an action type code to an i18n key. Codes not listed, e.g. 30 or 33, return null.
		// 32 is the code that sendEmailForMission stores.
		switch (type) {
			case 10:
			return "i18n_server.EmailTypeConstants.DESC_DETECTION_INFO_RECOVER_n81i";
			case 11:
			return "i18n_server.EmailTypeConstants.DESC_DETECTION_INFO_EXCEPTION_n81i";
			case 12:
			return "i18n_server.EmailTypeConstants.DESC_DETECTION_INFO_TIMEOUT_n81i";
			case 20:
			return "i18n_server.EmailTypeConstants.DESC_ALARM_INFO_EXCEPTION_n81i";
			case 21:
			return "i18n_server.EmailTypeConstants.DESC_ALARM_INFO_RECOVER_n81i";
			case 31:
			return "i18n_server.EmailTypeConstants.DESC_TASK_NODE_RESULT_ERROR_n81i";
			case 32:
			return "i18n_server.EmailTypeConstants.DESC_TASK_STATE_CHANGE_n81i";
			case 40:
			return "i18n_server.EmailTypeConstants.DESC_SYSTEM_RUNNING_EXCEPTION_n81i";
			case 41:
			return "i18n_server.EmailTypeConstants.DESC_SYSTEM_RUNNING_RECOVER_n81i";
		}
		return null;
	}
	/**
	 * 发送邮件，组件邮件信息对象列表并入库
	 * @param dId 监测设置ID
	 * @param seqId 监测设备ID
	 * @param emailInfo 邮件信息模板，按每个收件地址复制
	 */	
	public void sendEmailForDetectionBySeqId(Long dId,Long seqId,EmailInfo emailInfo) {
		//判断邮件开关是否开启
		if (Constants.flag_email != 1){
			logger.info("邮件功能已关闭");
			return;
		}
		// Zero counts as missing, the same as null, so with either id nothing is queried or
		// inserted.
		if(dId==null||dId==0||seqId==null||seqId==0){
			return;
		}
		// May be null when no row exists or the query fails; getEmailList then returns an empty
		// list and nothing is saved.
		ContactSetInfo contactSetInfo = getContactSetInfoByDetecId(dId);
		List<EmailInfo> eiList = new LinkedList<EmailInfo>();
		//获取邮箱列表
		List<String> emaiList = getEmailList(contactSetInfo,seqId);
		logger.debug(new StringBuilder("邮件数量 ").append(emaiList==null?null:emaiList.size()).toString());
		if (emaiList != null && emaiList.size() > 0) {
			Iterator<String> emailIte = emaiList.iterator();
			while (emailIte.hasNext()) {
				String addr = emailIte.next();
				// Skips addresses that are null or empty, such as a user row with no email value.
				if(StringUtils.isEmpty(addr))continue;
				//设置接受邮件的邮箱地址
				EmailInfo emailInfo2=new EmailInfo(emailInfo);
				emailInfo2.setToAddress(addr);
				eiList.add(emailInfo2);
			}
			//邮件入库(email_table表)
			try {
				//入库后由<<后台多线程>>发送邮件
				saveEmailInfoList(eiList);
			} catch (SQLExecuteTimeoutException e) {
				// Insert failures are only logged; the caller gets no signal that the emails were
				// not queued.
				logger.error("",e);
			} catch (SQLException e) {
				logger.error("",e);
			}
		}
		
	}
	/**
	 * 发送邮件，组件邮件信息对象列表并入库
	 * @param mId 任务ID
	 * @param missionType 任务类型
	 * @param seqId 监测设备ID
	 * @param emailInfo 邮件信息模板，按每个收件地址复制
	 */	
	public void sendEmailForMissionBySeqId(Long mId,int missionType,Long seqId,EmailInfo emailInfo) 
	{
		//判断邮件开关是否开启
		if (Constants.flag_email != 1){
			logger.info("邮件功能已关闭");
			return;
		}
		// A missionType of 0 is rejected like a missing id.
		if(mId==null||mId==0||missionType==0||seqId==null||seqId==0){
			return;
		}
		ContactSetInfo contactSetInfo = getContactSetInfoByMissionId(mId);
		List<EmailInfo> eiList = new LinkedList<EmailInfo>();
		//获取邮箱列表
		List<String> emaiList = getEmailList(contactSetInfo,seqId);
		logger.debug(new StringBuilder("邮件数量 ").append(emaiList==null?null:emaiList.size()).toString());
		if (emaiList!=null&&emaiList.size() > 0) {
			Iterator<String> emailIte = emaiList.iterator();
			while (emailIte.hasNext()) {
				String addr = emailIte.next();
				if(StringUtils.isEmpty(addr))continue;
				EmailInfo emailInfo2=new EmailInfo(emailInfo);
				emailInfo2.setToAddress(addr);
				eiList.add(emailInfo2);
			}
		}
		// Unlike the detection variant, this runs even with no recipients; saveEmailInfoList then
		// returns false without touching the database.
		try {
			saveEmailInfoList(eiList);
		} catch (SQLExecuteTimeoutException e) {
			logger.error("",e);
		} catch (SQLException e) {
			logger.error("",e);
		}
	}
	
	/**
	 * 发送邮件，组件邮件信息对象列表并入库
	 * @param missionId 任务ID
	 * @param emaiTitle 邮件主题
	 * @param emailContext 邮件内容
	 */	
	public void sendEmailForMission(Long missionId,String emaiTitle,String emailContext){
		//判断邮件开关是否开启
		if (Constants.flag_email != 1){
			logger.info("邮件功能已关闭");
			return;
		}
		// The title is only checked for emptiness; the stored content is built from emailContext
		// and the mission row.
		if(missionId==null||StringUtils.isEmpty(emaiTitle)||StringUtils.isEmpty(emailContext)){
			return;
		}
		ContactSetInfo info = getContactSetInfoByMissionId(missionId);
		if(info==null){
			return;
		}
		LinkedList<String> emailList = null;
		// Supplies the ms_<state> and mt_<type> labels. A missing key throws
		// MissingResourceException outside the try block below, so it reaches the caller.
		ResourceBundle res = ResourceBundle.getBundle(CommonResources.class.getName());
		String startTime="";
		String endTime="";
		// Missing times stay empty, so the plan line then reads " -- ".
		if(info.getStartTime()!=null){
			startTime=format.format(info.getStartTime());
		}
		if(info.getEndTime()!=null){
			endTime=format.format(info.getEndTime());
		}
		String sendInfo="";
		// Only for mission type 4: adds the loop line (isLoop 1 gives the yes key, null or any
		// other value the no key) and the planned period.
		if(info.getMissionType()==4){
			sendInfo+=" \ni18n_server.EmailService.loopMission_n81i："+(info.getIsLoop()==null?"i18n_server.EmailService.no_n81i":(info.getIsLoop()==1?"i18n_server.EmailService.yes_n81i":"i18n_server.EmailService.no_n81i"));
			sendInfo+=" \ni18n_server.EmailService.plantime_n81i："+startTime+" -- "+endTime;
		}
		//I18N处理部分
		sendInfo+=" \ni18n_server.EmailService.missionState_n81i："+res.getObject("ms_"+info.getMissionState().intValue())+
		" \ni18n_server.EmailService.nodegroup_n81i："+info.getNodeGroupName()+
		" \ni18n_server.EmailService.node_n81i："+info.getNodeIpsName()+" \n"+emailContext;
		EmailInfo emailInfo = new EmailInfo();
		// E.g. mission name A with type 4 gives A(<value of mt_4>).
		emailInfo.setActionDesc(info.getMissionName() + "(" + res.getObject("mt_"+info.getMissionType()) + ")"); 
		emailInfo.setActionDate(new SimpleDateFormat(Constants.COMMON_DATE_FORMAT).format(new Date()));
		// 32 is the code that getEmailTypeDescByTypeValue maps to the task-state-change
		// description.
		emailInfo.setActionType(32);
		emailInfo.setSendFlag(0);//未发送标识
		emailInfo.setContent(sendInfo);
		emailInfo.setSendLevel(0);//加密邮件

		try {
			// Type 6 overwrites viewLevel with 3 on the loaded object, so recipients are filtered
			// by system_id. Other types keep the stored level. seqId is null in both branches, so
			// no node filter is added.
			switch (info.getMissionType().intValue()) {
			case 6:
				info.setViewLevel(3L);
				emailList = getEmailList(info,null);
				break;

			default:
				emailList = getEmailList(info,null);
				break;
			}
			logger.debug(new StringBuilder("邮件数量 ").append(emailList==null?null:emailList.size()).toString());
			//组装List<EmailInfo> 数据
			List<EmailInfo> eiList = new LinkedList<EmailInfo>();
			if (emailList != null && emailList.size() > 0) {
				Iterator<String> emailIte = emailList.iterator();
				while (emailIte.hasNext()) {
					String addr = emailIte.next();
					if(StringUtils.isEmpty(addr))continue;
					
					//设置接受邮件的邮箱地址
					EmailInfo emailInfo2 = new EmailInfo(emailInfo);
					emailInfo2.setToAddress(addr);
					eiList.add(emailInfo2);
				}
				//邮件入库(db email_table表)
				saveEmailInfoList(eiList);
			}
		} catch (Exception e) {
			// Lookup and insert errors are both caught here, and the completion message below is
			// still logged.
			logger.error("",e);
		}
		logger.info("任务下发 邮件通知 发送完成");
	}
	/**
	 * 邮件入库
	 * @param eiList 待入库的邮件信息列表
	 * @return 批量插入的执行结果，列表为空时为false
	 * @throws SQLExecuteTimeoutException
	 * @throws SQLException
	 */	
	public boolean saveEmailInfoList(List<EmailInfo> eiList) throws SQLExecuteTimeoutException, SQLException {
		// For a null or empty list this returns false without touching the database; otherwise it
		// returns the dbUpdateByBatch result.
		boolean flag = false;
		// action_date and CREATE_TIME are both parsed with DB_DATE_FORMAT, while createTime is
		// produced with COMMON_DATE_FORMAT, so these formats must match for the insert to succeed.
		String insertSql = new StringBuilder(" insert into email_table (to_address,action_type,content,send_flag,action_ip,action_date,action_desc,send_level,CREATE_TIME) values(?,?,?,?,?,to_date(?,'").append(Constants.DB_DATE_FORMAT).append("'),?,?,to_date(?,'").append( Constants.DB_DATE_FORMAT).append("'))").toString();
		List<String[]> paramsList = new LinkedList<String[]>();
		if(eiList!=null&&eiList.size()>0){
			//获取当前系统时间
			String createTime=format.format(new Date());
			for (EmailInfo ei : eiList) {
				// Values follow the insert column order as strings. A null action type or send
				// flag becomes the text "null" through concatenation, and a null send level
				// defaults to "1".
				paramsList.add(new String[] {ei.getToAddress(), ei.getActionType() + "", ei.getContent(), ei.getSendFlag() + "", ei.getActionIp(), ei.getActionDate(), ei.getActionDesc(),ei.getSendLevel()==null?"1":ei.getSendLevel()+"" ,createTime});
			}
			return dao.dbUpdateByBatch(insertSql, paramsList);
		}
		return flag;
	}

	/**
	 * 获取邮件接收者的邮箱地址列表
	 * @param contactSetInfo contactSetInfo对象,用于装载监测设置的联系人信息
	 * @param seqId 监测设备ID
	 * @return 邮箱地址列表
	 */	
	@SuppressWarnings("unchecked")
	private LinkedList<String> getEmailList(ContactSetInfo contactSetInfo,Long seqId) {
		LinkedList<String> emailList = new LinkedList<String>();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("email");
		// Returns before the try block, so in this case clearConn is not called.
		if (contactSetInfo==null||contactSetInfo.getViewLevel()==null)
			return emailList;
		try {
			// Level 1 returns at most one address: the creator's first row, and only if
			// is_receiveemail is '0'.
			if (contactSetInfo.getViewLevel()==1) {//个人级别
				String sql1 = new StringBuilder("select distinct xyj.email from xt_yh_jbxx xyj where xyj.yhid = '").append(contactSetInfo.getCreateUserId()).append("' and xyj.is_receiveemail='0' ").toString();
				List<Map<String, String>> map1 = dao.dbSelect(sql1,fields);
				if (map1 != null && map1.size() > 0) {
					emailList.add(map1.get(0).get("email"));
				}
				
			} else{
				// Chooses the source of addresses. Level 4, or an empty contact list, uses the
				// role/system/node join. Any other case uses the listed contact ids. E.g. level 2
				// with contact_user_ids "3,5" takes the id branch; level 2 with no ids takes the
				// join filtered by the creator's group.
				if(contactSetInfo.getViewLevel()==4||contactSetInfo.getContactUserIds() == null || contactSetInfo.getContactUserIds().length() == 0){//立即下发
					StringBuffer selectSql = new StringBuffer();
					selectSql.append("select distinct xyj.email ");
					selectSql.append("from xt_yh_jbxx xyj ");
					selectSql.append("left join xt_yh_js_index xyji on xyji.yhid = xyj.yhid ");
					selectSql.append("left join xt_js_jbxx xjj on xjj.jsbh = xyji.jsbh ");
					selectSql.append("left join gorup_system_table gst on gst.user_group_id = xjj.jsbh ");
					selectSql.append("left join system_table st on st.system_id = gst.system_id ");
					selectSql.append("left join node_table nt on nt.system_id = gst.system_id ");
					selectSql.append("left join nodegroup_table ngt on ngt.group_id = nt.node_group_id ");
					// Only users flagged to receive email count, and only through nodes, node
					// groups, systems and roles whose state columns hold the values checked here.
					selectSql.append("where xyj.is_receiveemail='0' ");
					selectSql.append("and nt.node_state = 0 ");
					selectSql.append("and ngt.is_valid = 1 ");
					selectSql.append("and st.system_state  = 0 ");
					selectSql.append("and xjj.zxbz = 0 ");
					selectSql.append("and xjj.type = 1 ");
					selectSql.append("and xyj.zxbz = 0 ");
					// The node filter is added only for a non-zero seqId, i.e. only when a
					// detection or mission caller passes one.
					if(seqId!=null&&seqId!=0){//监测
						// A space after the id: the next clause starts with "and", which was glued to the number ("= 5and").
						selectSql.append(new StringBuilder("and nt.seq_id = ").append(seqId+" ").toString());
					}
					// Level 3 narrows to the system and level 2 to the creator's group. Any other
					// level, e.g. 5, adds no scope filter.
					if(contactSetInfo.getViewLevel()!=4){//不是"立即下发"
						if(contactSetInfo.getViewLevel()==3){//系统级
							selectSql.append(new StringBuilder("and nt.system_id = '").append(contactSetInfo.getSystemId()).append("' ").toString());
						}else if(contactSetInfo.getViewLevel()==2){//所属分组级
							selectSql.append(new StringBuilder("and xjj.jsbh =  '").append(contactSetInfo.getCreateUserGroupId()).append("' ").toString());
						}
					}
					List<Map<String, String>> mapList = dao.dbSelect(selectSql.toString(),fields);
					if(mapList!=null&&mapList.size()>0){
						Iterator<Map<String, String>> mapIte = mapList.iterator();
						while (mapIte.hasNext()) {
							Map<String, String> map = mapIte.next();
							// A null email value is added as is; the callers skip empty entries.
							emailList.add(map.get("email"));
						}
					}
				} else {//通过联系人ID获取邮箱地址
					// toIdList rebuilds the ids as parsed numbers, e.g. " 3, ,5" becomes "3,5".
					// Non-numeric text throws and is caught below, leaving the list empty.
					String sql0 = new StringBuilder("select distinct xyj.email from xt_yh_jbxx xyj where xyj.yhid in (").append(toIdList(contactSetInfo.getContactUserIds())).append(") ").toString();
					List<Map<String, String>> map0List = dao.dbSelect(sql0,fields);
					if(map0List!=null&&map0List.size()>0){
						Iterator<Map<String, String>> map0Ite = map0List.iterator();
						while (map0Ite.hasNext()) {
							Map<String, String> map0 = map0Ite.next();
							emailList.add(map0.get("email"));
						}
					}
					
				}
			}
		} catch (Exception e) {
			// On any failure the addresses gathered so far, usually none, are returned.
			logger.error(" Fail to query the list of email addresses to be sent to failure",e);
		}finally{
			// Runs on success and failure alike, after this method's only query.
			dao.clearConn();
		}
		return emailList;
	}
	/**
	 * 通过监测设置ID获取联系人信息，存入contactSetInfo对象中
	 * @param dId
	 * @return 联系人信息，查询不到时为null
	 */	
	@SuppressWarnings("unchecked")
	private ContactSetInfo getContactSetInfoByDetecId(Long dId) {
		ContactSetInfo contactSetInfo = null;
		StringBuffer selectSql = new StringBuffer();
		selectSql.append("select ");
		selectSql.append("dsi.view_level, ");
		selectSql.append("dsi.create_user_id, ");
		selectSql.append("dsi.create_usergroup_id, ");
		selectSql.append("dsi.system_id, ");
		selectSql.append("dsi.contact_user_ids ");
		// The id is embedded as a quoted literal rather than bound.
		selectSql.append(new StringBuilder("from detection_set_info dsi where dsi.id= '").append(dId).append("' ").toString());
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("view_level");
		fields.add("create_user_id");
		fields.add("create_usergroup_id");
		fields.add("system_id");
		fields.add("contact_user_ids");
		try {
			ArrayList<Map<String,String>> mapList = dao.dbSelect(selectSql.toString(),fields);
			if(mapList!=null&&mapList.size()>0){
				Map<String, String> map0 = mapList.get(0);
				contactSetInfo = new ContactSetInfo();
				// A null column stays null. Empty or non-numeric text throws inside parseLong,
				// which is caught below, so a partly filled object is returned.
				contactSetInfo.setViewLevel(map0.get("view_level")==null?null:Long.parseLong(map0.get("view_level")));
				contactSetInfo.setCreateUserId(map0.get("create_user_id")==null?null:Long.parseLong(map0.get("create_user_id")));
				contactSetInfo.setCreateUserGroupId(map0.get("create_usergroup_id")==null?null:Long.parseLong(map0.get("create_usergroup_id")));
				contactSetInfo.setSystemId(map0.get("system_id")==null?null:Long.parseLong(map0.get("system_id")));
				contactSetInfo.setContactUserIds(map0.get("contact_user_ids"));
			}
		} catch (Exception e) {
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
		return contactSetInfo;
	}
	/**
	 * 通过任务ID获取联系人信息，存入contactSetInfo对象中
	 * @param mId
	 * @return 联系人信息，查询不到时为null
	 */	
	@SuppressWarnings("unchecked")
	private ContactSetInfo getContactSetInfoByMissionId(Long mId) {
		ContactSetInfo contactSetInfo = null;
		StringBuffer selectSql = new StringBuffer();
		selectSql.append("select ");
		selectSql.append("mst.mission_id, " );
		selectSql.append("mst.mission_name, "  );
		selectSql.append("mst.mission_type, " );
		selectSql.append("mst.mission_state, " );
		selectSql.append("mst.is_loop , " );
		// Rendered as text so that format.parse can turn it back into a Date below.
		selectSql.append(new StringBuilder("to_char(mst.start_time,'").append(Constants.DB_DATE_FORMAT).append("' ) start_time, ").toString());
		selectSql.append(new StringBuilder("to_char(mst.end_time,'").append(Constants.DB_DATE_FORMAT).append("' ) end_time, ").toString());
		selectSql.append("mst.view_level, ");
		selectSql.append("mst.user_id, ");
		selectSql.append("mst.group_id, ");
		selectSql.append("mst.system_id, ");
		selectSql.append("mst.contact_user_ids ");
		selectSql.append("from mission_state_table mst ");
		selectSql.append(new StringBuilder("where mst.mission_id= '").append(mId).append("' ").toString());
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("mission_name");
		fields.add("mission_type");
		fields.add("mission_state");
		fields.add("is_loop");
		fields.add("start_time");
		fields.add("end_time");
		fields.add("view_level");
		fields.add("user_id");
		fields.add("group_id");
		fields.add("system_id");
		fields.add("contact_user_ids");
		try {
			//1.从mission_state_table中获取任务相关信息
			ArrayList<Map<String, String>> mapList = dao.dbSelect(selectSql.toString(),fields);
			if(mapList!=null&&mapList.size()>0){
				Map<String, String> map = mapList.get(0);
				contactSetInfo = new ContactSetInfo();
				contactSetInfo.setMissionId(map.get("mission_id")==null?null:Long.parseLong(map.get("mission_id")));
				contactSetInfo.setMissionName(map.get("mission_name"));
				contactSetInfo.setMissionType(map.get("mission_type")==null?null:Long.parseLong(map.get("mission_type")));
				contactSetInfo.setMissionState(map.get("mission_state")==null?null:Long.parseLong(map.get("mission_state")));
				contactSetInfo.setIsLoop(map.get("is_loop")==null?null:Long.parseLong(map.get("is_loop")));
				contactSetInfo.setStartTime(map.get("start_time")==null?null:format.parse(map.get("start_time")));
				contactSetInfo.setEndTime(map.get("end_time")==null?null:format.parse(map.get("end_time")));
				contactSetInfo.setViewLevel(map.get("view_level")==null?null:Long.parseLong(map.get("view_level")));
				contactSetInfo.setCreateUserId(map.get("user_id")==null?null:Long.parseLong(map.get("user_id")));
				contactSetInfo.setCreateUserGroupId(map.get("group_id")==null?null:Long.parseLong(map.get("group_id")));
				contactSetInfo.setSystemId(map.get("system_id")==null?null:Long.parseLong(map.get("system_id")));
				contactSetInfo.setContactUserIds(map.get("contact_user_ids"));
				ArrayList<String> paramsFields = new ArrayList<String>();
				paramsFields.add("node_groups_id");
				paramsFields.add("node_ips_id");
				//2.从任务参数表中获取node_groups_id,node_ips_id
				String paramsSql = new StringBuilder("select mpt.node_groups_id,mpt.node_ips_id from mission_parameter_table").append(contactSetInfo.getMissionType().intValue()).append(" mpt where mpt.mission_id=?").toString();
				ArrayList<Map<String,String>> paramsMapList = dao.dbSelect(paramsSql.toString(),paramsFields,mId);
				if(paramsMapList!=null&&paramsMapList.size()>0){
					Map<String, String> map0 = paramsMapList.get(0);
					contactSetInfo.setNodeGroupsId(map0.get("node_groups_id"));
					contactSetInfo.setNodeIpsId(map0.get("node_ips_id"));
				}
			}
			//3.获取节点组名称
			if(contactSetInfo!=null&&contactSetInfo.getNodeGroupsId()!=null){
				ArrayList<String> ngnFields = new ArrayList<String>();
				ngnFields.add("group_name");
				String ngNameSql = new StringBuilder("select ngt.group_name from nodegroup_table ngt where ngt.group_id in (").append(toIdList(contactSetInfo.getNodeGroupsId())).append(")").toString();
				ArrayList<Map<String, String>> ngnMapList = dao.dbSelect(ngNameSql.toString(),ngnFields);
				if(ngnMapList!=null&&ngnMapList.size()>0){
					StringBuffer ngnsb = new StringBuffer();
					for (Map<String, String> map : ngnMapList) {
						// Each name gets a leading comma, and the first one is removed afterwards:
						// G1, G2 becomes ",G1,G2" and then "G1,G2".
						ngnsb.append(new StringBuilder(",").append(map.get(ngnFields.get(0))).toString());
					}
					if(ngnsb.length()>0){ngnsb.deleteCharAt(0);}
					contactSetInfo.setNodeGroupName(ngnsb.toString());
				}
				//4.获取节点名称
				ArrayList<String> nnFields = new ArrayList<String>();
				nnFields.add("node_name");
				String nnNameSql=null;
				ArrayList<Map<String, String>> nnMapList=null;
				// With explicit node ids, names come from those nodes. Otherwise they come from
				// every node in the groups, narrowed to nodes that have results for this mission.
				if(contactSetInfo.getNodeIpsId()!=null){//按部件执行
					nnNameSql = new StringBuilder("select nt.node_name from node_table nt where nt.node_id in (").append(toIdList(contactSetInfo.getNodeIpsId())).append(")").toString();
					nnMapList = dao.dbSelect(nnNameSql.toString(),nnFields);
				}else{//按分组执行
					nnNameSql = new StringBuilder("select nt.node_name from node_table nt where nt.node_group_id in (").append(toIdList(contactSetInfo.getNodeGroupsId())).append(") ").toString();
					// For a loop task the results are always read from mission_result_table4,
					// through the current mission ids in loopmission_state_table. Otherwise the
					// table is mission_result_table plus the mission type.
					if(contactSetInfo.getIsLoop()!=null&&contactSetInfo.getIsLoop()!=0){//循环任务
						nnNameSql +="and nt.seq_id in (select distinct mrt.seq_id from mission_result_table4 mrt where mrt.mission_id in (select lmst.cur_mission_id from loopmission_state_table lmst where lmst.mission_id=?))";
					}else{
						nnNameSql +="and nt.seq_id in (select mrt.seq_id from mission_result_table"+contactSetInfo.getMissionType()+" mrt where mrt.mission_id=?)";
					}
					// mId fills the single ? inside whichever subquery was chosen.
					nnMapList = dao.dbSelect(nnNameSql.toString(),nnFields,mId);
				}
				if(nnMapList!=null&&nnMapList.size()>0){
					StringBuffer nnsb = new StringBuffer();
					for (Map<String, String> map : nnMapList) {
						nnsb.append(new StringBuilder(",").append(map.get(nnFields.get(0))).toString());
					}
					if(nnsb.length()>0){nnsb.deleteCharAt(0);}
					contactSetInfo.setNodeIpsName(nnsb.toString());
				}
			}
		} catch (Exception e) {
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
		return contactSetInfo;
	}
	
	/**
	 * Manual run: it opens a CommonDao, forces the email switch on and queues a mission email for
	 * mission 2570. The dao is closed in finally even when the call fails.
	 */
	public static void main(String[] args) {
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			EmailService emailService = new EmailService(dao);
			new EmailInfo(11, "测试名称", "10.0.6.113", new SimpleDateFormat(Constants.COMMON_DATE_FORMAT).format(new Date()), "这是一条关于监测设置的测试信息",0,1);
			Constants.flag_email = 1;
			emailService.sendEmailForMission(2570L,"任务XXX","这是一条关于任务状态的测试信息");
			pl("测试邮件入库完毕");
		
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(dao != null){
				dao.close();
				dao = null;
			}
		}
	}
	private static void pl(Object object) {
		// Prints the text "null" for a null argument instead of throwing.
		System.out.println(object==null?null:object.toString());
	}

	/**
	 * 将逗号分隔的ID串解析为数值后重新拼接
	 * @param ids 逗号分隔的ID串
	 * @return 由数值ID组成的逗号分隔串
	 */
	private static String toIdList(String ids) {
		// Splits on commas, skips blank pieces, trims and parses each piece as a long, then
		// rejoins them with commas. Input with no ids yields an empty string, and a null argument
		// throws at split.
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			if (StringUtils.isBlank(id)) continue;
			if (sb.length() > 0) sb.append(',');
			sb.append(Long.parseLong(id.trim()));
		}
		return sb.toString();
	}
}
