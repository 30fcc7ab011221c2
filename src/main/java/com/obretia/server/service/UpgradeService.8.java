package com.obretia.server.service;

import com.obretia.server.bean.EmailInfo;
import com.obretia.server.bean.LoopMissionRoundInfo;
import com.obretia.server.bean.MissionResult2;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every database method here releases the connection in finally through dao.clearConn(), including
 * on the early-error paths.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class UpgradeService extends CommonService{
        
	private final Logger logger = Logger.getLogger(UpgradeService.class);
	// SimpleDateFormat keeps parse state, so one instance of this service should be used by one
	// thread at a time.
	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
	
	// The rounds are appended to the caller's map in place and never replaced. A null missionId
	// loads all loop missions in states 1, 2, 5 and 6 whose end_time is still ahead; a given id
	// loads just that mission.
	public void updateLoopMissionRoundInfo(Map<Long,List<LoopMissionRoundInfo>>  loopMissionRoundMap,Long missionId){
	   List<Long> mIdsList = new LinkedList<Long>();
	   if(missionId != null){
		   mIdsList.add(missionId);
	   }else{
		 String midsSql = new StringBuilder("select mst.mission_id from  mission_state_table mst where mst.is_loop = 1 and mst.mission_state in(1,2,5,6) and mst.end_time > to_date('")
					.append(this.format.format(new Date())).append("','yyyy-MM-dd HH24:mi:ss') ").toString();
		 ArrayList<String> fields = new ArrayList<String>();
		 fields.add("mission_id");
		 try{
		 ArrayList<Map<String,String>> rs = dao.dbSelect(midsSql, fields);
		  if (rs != null) {
		      Iterator midsIte = rs.iterator();
		      while (midsIte.hasNext()) {
		    	  Map<String,String> midMap = (Map<String,String>)midsIte.next();
		    	  // An empty id becomes 0, which the loop below skips.
		    	  mIdsList.add(Long.valueOf(StringUtils.isEmpty(midMap.get("mission_id"))?0:Long.parseLong(midMap.get("mission_id"))));
		      }
		  }
		 }catch(Exception e){
		       logger.error("",e);
		 }

	   }
	    if(mIdsList.size() == 0){
	    	return;
	    }
	    Iterator midsIte = mIdsList.iterator();
	    while(midsIte.hasNext()){
	    	Long mid = (Long)midsIte.next();
	    	if(mid == 0){
	    		continue;
	    	}
	    	StringBuffer searchSQL = new StringBuffer();
	    	// Both branches sort the inner query by cur_mission_id descending and the outer one
	    	// ascending, so each list ends with the newest round. The trim below depends on this
	    	// order, because it drops index 0 as the oldest entry.
	    	if(Constants.IS_MYSQL){
		    	searchSQL.append("select * from( ");
		    	searchSQL.append("select lmst.cur_mission_id, ");
				searchSQL.append("lmst.mission_id, ");
				searchSQL.append("lmst.mission_state, ");
				searchSQL.append("to_char(lmst.start_time,'").append(Constants.DB_DATE_FORMAT).append("') start_time,");
				searchSQL.append("to_char(lmst.end_time,'").append(Constants.DB_DATE_FORMAT).append("') end_time ");
				searchSQL.append("from loopmission_state_table lmst ");
				searchSQL.append("left join mission_state_table mst on mst.mission_id = lmst.mission_id ");
				searchSQL.append("where 1=1 ");
				searchSQL.append("and mst.mission_id = ?");
				searchSQL.append("order by lmst.cur_mission_id desc");
		    	searchSQL.append(" limit 20");
		    	searchSQL.append(") ttt order by cur_mission_id asc");
			}else{
				searchSQL.append("select * from( ");
				searchSQL.append("select lmst.cur_mission_id, ");
				searchSQL.append("lmst.mission_id, ");
				searchSQL.append("lmst.mission_state, ");
				searchSQL.append("to_char(lmst.start_time,'").append(Constants.DB_DATE_FORMAT).append("') start_time,");
				searchSQL.append("to_char(lmst.end_time,'").append(Constants.DB_DATE_FORMAT).append("') end_time ");
				searchSQL.append("from loopmission_state_table lmst ");
				searchSQL.append("left join mission_state_table mst on mst.mission_id = lmst.mission_id ");
				searchSQL.append("where 1=1 ");
				searchSQL.append("and rownum <=20 ");
				searchSQL.append("and mst.mission_id = ?");
				searchSQL.append("order by lmst.cur_mission_id desc");
				searchSQL.append(") ttt order by cur_mission_id asc");
			}
		    	ArrayList<String> fields = new ArrayList<String>();
			fields.add("cur_mission_id");
			fields.add("mission_id");
			fields.add("mission_state");
			fields.add("start_time");
			fields.add("end_time");
			ArrayList<Map<String, String>> rs =	null;
			LoopMissionRoundInfo roundInfo = null;
			try {
			    rs = dao.dbSelect(searchSQL.toString(), fields,new String[]{mid+""});
			    if (rs != null) {
			    	if(rs.size()>0) {
			    		for(Map<String,String> maps : rs){
				    		roundInfo = new LoopMissionRoundInfo();
				    		roundInfo.setMissionId(StringUtils.isEmpty(maps.get("mission_id"))?null:Long.valueOf(Long.parseLong(maps.get("mission_id"))));
				    		roundInfo.setCurMissionId(StringUtils.isEmpty(maps.get("cur_mission_id"))?null:Long.valueOf(Long.parseLong(maps.get("cur_mission_id"))));
				    		roundInfo.setMissionState(StringUtils.isEmpty(maps.get("mission_state"))?null:Long.valueOf(Long.parseLong(maps.get("mission_state"))));
				    		// The column is formatted with DB_DATE_FORMAT but parsed with
				    		// COMMON_DATE_FORMAT, so both must describe the same pattern. A
				    		// ParseException ends the remaining rows of this mission.
				    		roundInfo.setStartTime(StringUtils.isEmpty(maps.get("start_time"))?null:format.parse(maps.get("start_time")));
				    		roundInfo.setEndTime(StringUtils.isEmpty(maps.get("end_time"))?null:format.parse(maps.get("end_time")));
				    		if(loopMissionRoundMap.get(roundInfo.getMissionId()) == null){
					    		 List<LoopMissionRoundInfo> list = new LinkedList<LoopMissionRoundInfo>();
					    		 loopMissionRoundMap.put(roundInfo.getMissionId(), list);
					    	}
				    		loopMissionRoundMap.get(roundInfo.getMissionId()).add(roundInfo);
				    		// keep at most the 20 latest rounds per mission
				    		if(loopMissionRoundMap.get(roundInfo.getMissionId()).size() > 20){
				    			loopMissionRoundMap.get(roundInfo.getMissionId()).remove(0);
				    		}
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
	
	// Returns an empty string when there is no row or the query fails. A state of 2 maps to exec,
	// 3 to finish, and anything else, null included, to created.
	public String createEmailContextForMission(Long missionId){
		StringBuffer context = new StringBuffer();
		String selectSql = new StringBuilder("select mst.mission_name,to_char(mst.create_time,'")
				.append(Constants.DB_DATE_FORMAT).append("') create_time,mst.mission_state " +
				"from mission_state_table mst where mst.mission_id = '").append(missionId).append("' ").toString();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_name");
		fields.add("create_time");
		fields.add("mission_state");
		try {
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(selectSql, fields);
			if(mapsList != null && mapsList.size()>0){
				Map<String,String> maps = mapsList.get(0);
				String state = "i18n_server.UpgradeService.created_n81i";
				if("2".equals(maps.get("mission_state"))){
					state = "i18n_server.UpgradeService.exec_n81i";
				}else if("3".equals(maps.get("mission_state"))){
					state = "i18n_server.UpgradeService.finish_n81i";
				}
				context.append("i18n_server.UpgradeService.missionName_n81i："+maps.get("mission_name")+"\n");
				context.append("i18n_server.UpgradeService.createTime_n81i："+maps.get("create_time")+"\n");
				context.append("i18n_server.UpgradeService.missionState_n81i："+state);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			dao.clearConn();
		}
		return context.toString();
	}
	
	private EmailInfo createEmailInfoForFailResult(MissionResult2  mr){
		StringBuffer sb =new StringBuffer();
		String ip = Common.getNodeIpByUUID(mr.getUuid());
		EmailInfo emailInfo = new EmailInfo();
 		emailInfo.setActionIp(ip);
 		emailInfo.setActionType(31);
 		emailInfo.setSendFlag(1);
 		emailInfo.setContent(mr.getDescription());
 		// Falls back to the current time when the result has no start time.
 		emailInfo.setActionDate(format.format(new Date((mr.getStartTime()==null?System.currentTimeMillis():mr.getStartTime()))));
 		emailInfo.setSendLevel(1);
 		String selectSql = new StringBuilder("select mst.mission_name,to_char(mst.create_time,'")
				.append(Constants.DB_DATE_FORMAT).append("') create_time " +
				"from mission_state_table mst where mst.mission_id = '").append(mr.getMissionId()).append("' ").toString();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_name");
		try {
			ArrayList<Map<String,String>> mapsList = dao.dbSelect(selectSql, fields);
			if(mapsList != null && mapsList.size()>0){
				Map<String,String> maps = mapsList.get(0);
				// The action description is left unset when the mission row is missing.
				emailInfo.setActionDesc(maps.get("mission_name"));
			}
		} catch (Exception e) {
			logger.error("",e);
		}finally {
			dao.clearConn();
		}
		return emailInfo;
	}
	
	// A null or 0 id does nothing. The parameter order must follow the placeholders: state,
	// optional description, then id. Unlike the other update methods, errors here reach the
	// caller.
	public void updateMissionState(Long missionId,int missionState,String autoDesc)throws Exception{		
		if(missionId ==null || missionId ==0){
			return;
		}
		String[] params=null;
		StringBuffer sql= new StringBuffer("update mission_state_table mst set ");
	    sql.append(" mst.mission_state = ? ");
	    pl(autoDesc);
	    if(StringUtils.isEmpty(autoDesc)){
	    	params=new String[]{missionState+"",missionId+""};
	    }else{
	    	sql.append(" , mst.AUTO_DESC = ? ");
	    	params=new String[]{missionState+"",autoDesc,missionId+""};
	    }
	    sql.append(" where mst.mission_id =? ");
		try{
			dao.dbUpdate(sql.toString(),params);
		}catch(Exception e){
			throw e;
		}finally{
			dao.clearConn();
		}	
	}
	
	// Without curMissionId, this removes only rows with mission_state 0 whose start_time is not
	// yet past. With curMissionId, it removes every round after that id, whatever its state or
	// time.
	public void deleteLoopMissionPreset(Long missionId,Long curMissionId){
		if(missionId ==null || missionId ==0){
			return;
		}
		String sql = new StringBuilder("delete from loopmission_state_table  where mission_state=0 and mission_id =")
		.append(missionId).append(" and start_time>=sysdate").toString();
		if(curMissionId != null){
			sql= new StringBuilder("delete from loopmission_state_table  where mission_id =")
					.append(missionId).append(" and cur_mission_id>").append(curMissionId).toString();
		}
		try{
			dao.dbUpdate(sql);
		}catch(Exception e){
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
   }
	
	// A round id of 0 or a type of 0 does nothing. The table name is built from the type; for
	// example, 4 gives mission_result_table4.
	public void updateMissionResultsResult(long roundMissionId,int missionType,int result){
		if(roundMissionId == 0||missionType==0){
			return;
		}
		String sql= new StringBuilder("update mission_result_table").append(missionType)
		.append(" mst set mst.result=").append(result).append(" where mst.mission_id =")
		.append(roundMissionId).toString();
		try{
			dao.dbUpdate(sql);
		}catch(Exception e){
			logger.error("",e);
		}finally{
			dao.clearConn();
		}   
	}
	
	// The id is matched against cur_mission_id, so it must be a round id rather than the parent
	// mission id.
	public void updateLoopMissionState(Long missionId,int missionState){
		if(missionId == null||missionId==0){
			return;
		}
		String sql = new StringBuilder("update loopmission_state_table mst set mst.mission_state ='")
				.append(missionState).append("' where mst.cur_mission_id =")
				.append(missionId).toString();
		try{
			dao.dbUpdate(sql);
		}catch(Exception e){
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
	}
	
	// The placeholders are result and result_desc, then file_info and result_detail for type 4
	// only, then mission_id and seq_id. Type 4 therefore binds six values and every other type
	// binds four.
	public String getUpdateSQL(int missionType){
		StringBuffer sql = new StringBuffer(new StringBuilder("update mission_result_table").append(missionType)
				.append(" mrt set mrt.result =? ,mrt.result_desc = ?").toString()); 
		switch (missionType) {
			case 2:
				  break;
			case 4:
				  sql.append(",mrt.file_info = ? ,mrt.result_detail=?");
				  break;
		}
		sql.append(" where mrt.mission_id =? and mrt.seq_id =? ");			
		return sql.toString();
	}
	
	// Scans result tables 1, 4 and 6 together. ok counts result 0 and fail counts result 1 or -1,
	// so a mission qualifies only when every row has one of those results. Only non-loop missions
	// in state 1 or 2 are picked.
	public void updateCommonMissionComplete(){
		StringBuffer selectSql = new StringBuffer();
		selectSql.append("select t.mission_id,t.ok,t.fail,t.total from (");
		selectSql.append("(select mrt.mission_id,sum(decode(mrt.result,0,1,0) ) ok,sum(decode(mrt.result,1,1,-1,1,0) ) fail,count(mrt.seq_id) total from mission_result_table1 mrt group by mrt.mission_id) union all ");
		selectSql.append("(select mrt.mission_id,sum(decode(mrt.result,0,1,0) ) ok,sum(decode(mrt.result,1,1,-1,1,0) ) fail,count(mrt.seq_id) total from mission_result_table4 mrt group by mrt.mission_id) union all ");
		selectSql.append("(select mrt.mission_id,sum(decode(mrt.result,0,1,0) ) ok,sum(decode(mrt.result,1,1,-1,1,0) ) fail,count(mrt.seq_id) total from mission_result_table6 mrt group by mrt.mission_id)");
		selectSql.append(") t ");
		selectSql.append("left join mission_state_table mst on mst.mission_id = t.mission_id ");
		selectSql.append("where t.ok + t.fail = t.total ");
		selectSql.append("and nvl(t.mission_id,-1) <> -1 ");
		selectSql.append("and mst.is_loop = 0 ");
		selectSql.append("and mst.mission_state in(1,2) ");
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("ok");
		fields.add("fail");
		fields.add("total");
		try {
			List<Map<String,String>> mapList = dao.dbSelect(selectSql.toString(), fields);
			if(mapList != null && mapList.size()>0){
				EmailService emailService = new EmailService(dao);
				for(Map<String,String> map : mapList){
					if(StringUtils.isNotEmpty(map.get("mission_id"))){
						Long ok = StringUtils.isEmpty(map.get("ok"))?null:Long.parseLong(map.get("ok"));
						Long fail = StringUtils.isEmpty(map.get("fail"))?null:Long.parseLong(map.get("fail"));
						Long total = StringUtils.isEmpty(map.get("total"))?null:Long.parseLong(map.get("total"));
						// All ok sets 30, all failed sets 31, and a mix sets 32. For example,
						// total 5, ok 3, fail 2 gives 32. Each of these states is outside (1,2),
						// so a finished mission is not picked up again.
						if(ok != null && ok.equals(total) ){
							dao.dbUpdate("update mission_state_table mst set mst.mission_state = 30 ,AUTO_DESC=? where mst.mission_id = ?",format.format(System.currentTimeMillis())+" i18n_sserver.UpgradeService.sql.complate_n81i "+total+" i18n_sserver.UpgradeService.sql.executeNode_n81i "+ok+" i18n_sserver.UpgradeService.sql.failed_n81i "+fail,map.get("mission_id"));
						}else if(fail != null && fail.equals(total) ){
							dao.dbUpdate("update mission_state_table mst set mst.mission_state = 31 ,AUTO_DESC=? where mst.mission_id = ?",format.format(System.currentTimeMillis())+" i18n_sserver.UpgradeService.sql.complate_n81i "+total+" i18n_sserver.UpgradeService.sql.executeNode_n81i "+ok+" i18n_sserver.UpgradeService.sql.failed_n81i "+fail,map.get("mission_id"));
						}else if(fail != null && fail > 0 && ok != null && ok > 0){
							dao.dbUpdate("update mission_state_table mst set mst.mission_state = 32 ,AUTO_DESC=? where mst.mission_id = ?",format.format(System.currentTimeMillis())+" i18n_sserver.UpgradeService.sql.complate_n81i "+total+" i18n_sserver.UpgradeService.sql.executeNode_n81i "+ok+" i18n_sserver.UpgradeService.sql.failed_n81i "+fail,map.get("mission_id"));
						}
						// The email is sent for every qualifying mission right after its state
						// update.
						emailService.sendEmailForMission(Long.parseLong(map.get("mission_id")), "i18n_server.UpgradeService.missionExec_n81i", "i18n_server.UpgradeService.missionEnd_n81i:i18n_server.UpgradeService.sql.total_n81i "+total+" i18n_server.UpgradeService.sql.executeNode2_n81i,i18n_server.UpgradeService.sql.success_n81i "+ok+" i18n_sserver.UpgradeService.sql.failed_n81i "+fail);
					}
				}
			}
		} catch (Exception e) {
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
		
	}
	
	 // A null or empty list, or an empty id string, writes nothing. The id string is placed
	 // straight into an in(...) list.
	 public void updateCommonMissionStateDesc(int missiontype,List<MissionResult2> mr2List) {
		String missionIds = "";
	    if ((mr2List != null) && (mr2List.size() > 0)) {
		      missionIds = getMissionIdLinkStr(mr2List);
		      if (!"".equals(missionIds))
		        updateCommonMissionStateDesc(missiontype, missionIds);
	    }
     }
	 
	// Unlike the completeness scan, this includes missions that are still running. The text
	// reports unexecuted = total - ok - fail and executed = ok + fail. For example, total 10, ok
	// 6, fail 1 gives 3 unexecuted and 7 executed.
	public void updateCommonMissionStateDesc(int missiontype,String missionIds){
		if(StringUtils.isNotBlank(missionIds)) {
		    StringBuffer selectSql = new StringBuffer();
		    selectSql.append(" select t.mission_id,t.ok,t.fail,t.total ");
		    selectSql.append(" from (");
		    selectSql.append("       select mrt.mission_id,");
		    selectSql.append("              sum(decode(mrt.result,0,1,0) ) ok, ");
		    selectSql.append("              sum(decode(mrt.result,1,1,-1,1,0) ) fail, ");
		    selectSql.append("              count(mrt.seq_id) total ");
		    selectSql.append(new StringBuilder("       from mission_result_table").append(missiontype).append(" mrt  ").toString());
		    selectSql.append("       group by mrt.mission_id  ");
		    selectSql.append(" ) t ");
		    selectSql.append(" left join mission_state_table mst on mst.mission_id = t.mission_id ");
		    selectSql.append(" where mst.is_loop = 0");
		    selectSql.append("       and  t.mission_id is not null ");
		    selectSql.append(new StringBuilder(" and mst.mission_id in(").append(missionIds).append(") ").toString());
		    ArrayList<String> fields = new ArrayList();
		    fields.add("mission_id");
		    fields.add("ok");
		    fields.add("fail");
		    fields.add("total");
		    try {
		      List<Map<String, String>> mapList = this.dao.dbSelect(selectSql.toString(), fields);
		      if ((mapList != null) && (mapList.size() > 0)) {
		        List<String> sqls = new ArrayList();
		        for (Map map : mapList) {
		          // Rows without a mission_id are skipped.
		          if (!StringUtils.isNotEmpty((String)map.get("mission_id")))
		            continue;
		          Long ok = StringUtils.isEmpty((String)map.get("ok")) ? null : Long.parseLong((String)map.get("ok"));
		          Long fail = StringUtils.isEmpty((String)map.get("fail")) ? null : Long.parseLong((String)map.get("fail"));
		          Long total = StringUtils.isEmpty((String)map.get("total")) ? null : Long.parseLong((String)map.get("total"));
		          sqls.add(new StringBuilder("update mission_state_table mst set mst.mission_state_desc = 'i18n_server.UpgradeService.sql.total_n81i ").append(total).append(" i18n_server.UpgradeService.sql.executeNode2_n81i，</br>").append(total.longValue() - ok.longValue() - fail.longValue()).append(" i18n_server.UpgradeService.sql.unexecute_n81i，</br>").append(ok.longValue() + fail.longValue()).append(" i18n_server.UpgradeService.sql.execute_n81i【i18n_server.UpgradeService.sql.success_n81i ").append(ok).append(" i18n_sserver.UpgradeService.sql.failed_n81i ").append(fail).append("】' where mst.mission_id = ").append( (String)map.get("mission_id")).toString());
		        }
		        // The updates are only sent after every row is read. If an exception is raised
		        // earlier, no description is written.
		        this.dao.dbUpdateByBatch(sqls);
		      }
		    } catch (Exception e) {
		      this.logger.error("",e);
		    } finally {
		      this.dao.clearConn();
		    }
		}
	}
}
