package com.obretia.server.service;

import com.obretia.server.bean.LoopMissionRoundInfo;
import com.obretia.server.bean.MissionStateTable;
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
 * 升级service类
 */
public class UpgradeService extends CommonService {

	/**
	 * 记录日志
	 */
	private final Logger logger = Logger.getLogger(UpgradeService.class);
	/**
	 * 用于时间格式化
	 */
	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

	/**
	 * @description 初始化循环任务周期表
	 * @param missionInfo 循环任务信息
	 * @throws Exception 
	 */
	public void checkAndInitMissionCycle(MissionStateTable missionInfo) throws Exception {
		/* 是否能通过校验 */
		if(!(missionInfo != null && missionInfo.getMissionId() != null
			&& missionInfo.getStartTime() != null && missionInfo.getEndTime() != null
			&& missionInfo.getLoopFlag() != null)){
			// Incomplete mission info is ignored without error, so no rounds are created for it.
			return;
		} else {
			//确保从内存中取到值
			if(Common.getLoopMissionInfoMap().get(missionInfo.getMissionId()) == null){
				// When the mission is not cached, the cache is reloaded and the cached copy
				// replaces the argument. That copy must pass the same completeness check before
				// any rounds are built.
				updateLoopMissionInfo(Common.getLoopMissionInfoMap(), missionInfo.getMissionId());
				//重置，确保从内存加载的值是有效值，并且执行条件都满足
				missionInfo = Common.getLoopMissionInfoMap().get(missionInfo.getMissionId());
				if(missionInfo == null || missionInfo.getMissionId() == null
					|| missionInfo.getStartTime() == null || missionInfo.getEndTime() == null
					|| missionInfo.getLoopFlag() == null){
					return;
				}
			}
		}

		//当前任务已经存在的执行周期信息
		updateLoopMissionRoundInfo(Common.getLoopMissionRoundInfoList(), missionInfo.getMissionId());
		List<LoopMissionRoundInfo> loopMissionRoundInfoList = Common.getLoopMissionRoundInfoList().get(missionInfo.getMissionId());

		/**
		 * 定义周期数据库更新对象
		 * objectList[]<br>
		 * 	0 	missionId <br>
		 * 	1 	状态<br>
		 * 	2 	起始执行时间<br>
		 * 	3 	结束执行时间<br>
		 */
		List<String[]> loopMissionRoundsToSaveList = new LinkedList<String[]>();

		//时间格式化
		SimpleDateFormat sdf = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
		//任务开始时间
		long startTime = missionInfo.getStartTime().getTime();
		//任务结束时间
		long endTime = missionInfo.getEndTime().getTime();
		//plan周期时间  单位：毫秒
		long intverTime = missionInfo.getLoopDelay() * 60L * 1000L;
		//预置周期的个数
		int lpmNumber = Constants.MISSION_LOOP_PRESET_NUMBER;

		logger.debug("new Date() 和 system.currentTimeMillis()"+new Date().getTime() +" VS  "+System.currentTimeMillis());
		//对存在的执行周期信息进行循环  计算任务的起始时间
		if(loopMissionRoundInfoList != null && loopMissionRoundInfoList.size() > 0){
			LoopMissionRoundInfo loopTmpInfo = null;
			Iterator<LoopMissionRoundInfo> loopTmpIte = loopMissionRoundInfoList.iterator();
			while(loopTmpIte.hasNext()){
				//每次取一个未被遍历的对象
				loopTmpInfo = loopTmpIte.next();
				//预计初始化的周期个数-1
				if(loopTmpInfo.getStartTime().getTime() > System.currentTimeMillis()){
					// Saved rounds that have not started yet count toward the preset number, so
					// fewer new future rounds are added.
					lpmNumber --;
				}
				//当任务开始时间<开始周期时间，任务开始时间取值为周期结束时间，否则任务的开始时间值不变。
				//就是所有分片中结束执行时间最大的那个值
				startTime = startTime > loopTmpInfo.getEndTime().getTime()?startTime:loopTmpInfo.getEndTime().getTime();
			}
		}

		//执行周期的起始时间
		long currentStartTime = startTime;
		//初始化 预置数量个周期
		while(lpmNumber>0){
			//结束时间
			startTime = startTime + intverTime;
			//一次循环，判断结束时间是否超过循环任务的结束时间，若超过则结束
			int missionState = 0;
			// A round whose end would pass the mission end is never saved. For example, with a
			// start at 10:00, an end at 10:50 and a loopDelay of 20, the rounds are 10:00-10:20
			// and 10:20-10:40. The round ending at 11:00 is dropped.
			if (startTime > endTime) {
				break;
			} else {
				//周期的起始时间晚于现在的时间
				if (currentStartTime > System.currentTimeMillis()) {
					//等待执行
					missionState = 0;
					//周期还需要初始化个数
					lpmNumber--;
				} else if (startTime < System.currentTimeMillis()) {
					//其他
					missionState = 4;
				} else {
					//等待执行
					missionState = 0;
				}
			}
			//周期对象（任务ID,执行状态,执行周期起始时间，执行周期结束时间）
			String[] s = {missionInfo.getMissionId()+"", missionState+"", sdf.format(currentStartTime), sdf.format(startTime)};
			loopMissionRoundsToSaveList.add(s);
			// Only rounds that start in the future reduce lpmNumber. Rounds already past are saved
			// with state 4, and the current round is saved with state 0. Neither uses up the
			// preset count.
			currentStartTime = startTime;

			//当新的结束时间=任务的截止时间，结束
			if (endTime == startTime)
				break;
		}
		try{
			dao.setAutoCommit(false);
			if(loopMissionRoundsToSaveList.size() > 0){
				//保存周期信息
				String sql = "insert into loopmission_state_table (mission_id,mission_state,start_time,end_time) values (?,?,to_date(?,'"+Constants.DB_DATE_FORMAT+"'),to_date(?,'"+Constants.DB_DATE_FORMAT+"')) ";
				dao.dbUpdateByBatch(sql, loopMissionRoundsToSaveList);
			}
			// The in-memory round list is reloaded only when rows were inserted.
			if(loopMissionRoundsToSaveList.size() > 0){
				//更新内存数据
				updateLoopMissionRoundInfo(Common.getLoopMissionRoundInfoList(), missionInfo.getMissionId());
			}
			dao.commit();
		}catch(Exception e){
			// Failures are logged and swallowed here, so the caller never sees an exception from
			// the save.
			dao.rollback();
			logger.error("",e);
		}finally{
			dao.clearConn();
		}
	}

	/**
	 * @description 创建任务执行结果
	 * @param missionId  任务ID
	 * @param nodeGroupId 节点组
	 * @param nodeIpsId	网元
	 * @param missionType 任务类型
	 * @throws Exception
	 */
	public void initMissionResults(Long missionId, String nodeGroupId, String nodeIpsId, int missionType) throws Exception {
		if (missionId == null || missionId == 0 || missionType == 0)
			return;
		try {
			dao.setAutoCommit(false);
			List<String> selectCol = new ArrayList<String>();
			StringBuffer sql = new StringBuffer();
			sql.append("select mst.mission_state from mission_state_table mst where mst.mission_id = " + missionId +" and mst.mission_state<>3");
			selectCol.add("mission_state");
			ArrayList<Map<String, String>> missionSateMap = null;
			try {
				missionSateMap = dao.dbSelect(sql.toString(), selectCol);
				if(missionSateMap != null && missionSateMap.size()>0){
					// Only the first row with a state other than 3 is checked. If it is 2, the
					// method returns and no result rows are added.
					if(missionSateMap.get(0) != null && missionSateMap.get(0).get("mission_state") != null &&  "2".equals(missionSateMap.get(0).get("mission_state").trim()))
					return;
				}
			} catch (Exception e) {
				// If the state check fails, the error is logged and result creation still goes
				// ahead.
				logger.error("", e);
			}
			sql.delete(0, sql.length());

			sql.append("select distinct nt.seq_id ");
			sql.append("from node_table nt ");
			sql.append("where 1=1 ");
			// Only nodes that have a seq_id and a node_state of 0 get results.
			sql.append(" and nvl(nt.seq_id,-1)<> -1 ");
			sql.append(" and nt.node_state = 0 ");
			// nodeIpsId takes precedence over nodeGroupId. When both are blank, every active node
			// is selected.
			if(StringUtils.isNotBlank(nodeIpsId)) {
				sql.append(" and nt.NODE_ID in("+toIdList(nodeIpsId)+") ");
			} else if(StringUtils.isNotBlank(nodeGroupId)) {
				String group = dao.startWithConnectBy("select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 "," nt.group_id in ("+toIdList(nodeGroupId)+") ","group_id","parent_group_id");
				sql.append(" and nt.node_group_id in( "+group+")");
			}
			
			//获取需要保存的任务结果设备信息
			selectCol.clear();
			selectCol.add("seq_id");
			missionSateMap = dao.dbSelect(sql.toString(), selectCol);
			
			if (missionSateMap != null && missionSateMap.size() > 0) {
				//设置任务状态为正在执行
				String insertSQL = " insert into mission_result_table" + missionType + " (mission_id,seq_id,result) values (?,?,?)";
				//objs[0]=missionid,objs[1]=seqid,objs[2]=result
				LinkedList<String[]> objs = new LinkedList<String[]>();
				String[] tmpObjs;
				for (Map<String, String> maps : missionSateMap) {
					tmpObjs = new String[3];
					tmpObjs[0] = missionId + "";
					tmpObjs[1] = maps.get("seq_id") + "";
					tmpObjs[2] = "3";
					objs.add(tmpObjs);
				}
				// The state change and the result inserts commit together, or roll back together.
				dao.dbUpdate("update mission_state_table mst set mst.mission_state = 2 where mst.mission_id=" + missionId);
				dao.dbUpdateByBatch(insertSQL, objs);
			}
			dao.commit();
		} catch (Exception e) {
			try {
				dao.rollback();
			} catch (Exception e1) {
				logger.error("", e1);
			}
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
	}

	/**
	 * @description 创建任务执行结果
	 * @param missionId 任务ID
	 * @param nodeGroupId 节点组
	 * @param nodeIpsId 网元
	 * @param missionType 任务类型
	 * @throws Exception
	 */
	public void initMissionResults2(Long missionId, String nodeGroupId, String nodeIpsId, int missionType) throws Exception {
		if (missionId == null || missionId == 0 || missionType == 0)
			return;
		try {
			dao.setAutoCommit(false);
			//查询任务状态的SQL语句
			List<String> missionState = new ArrayList<String>();
			StringBuffer missionSql = new StringBuffer();
			missionState.add("mission_state");
			missionSql.append("select mst.mission_state from mission_state_table mst where mst.mission_id = " + missionId +" and mst.mission_state = "+1);
			ArrayList<Map<String, String>> missionSateMap = dao.dbSelect(missionSql.toString(), missionState);
			// Only missions in state 1 get results. Any other state returns without changes.
			if(missionSateMap == null || missionSateMap.size() ==0)
				return;
			/*获取节点信息的SQL语句*/
			List<String> selectCol = new ArrayList<String>();
			StringBuffer sql = new StringBuffer();
			selectCol.add("seq_id");
			selectCol.add("node_type");
			sql.append("select distinct nt.seq_id,nt.node_type ");
			sql.append("from node_table nt ");
			sql.append("where 1 = 1 ");
			sql.append(" and nvl(nt.seq_id,-1)<> -1 ");
			sql.append(" and nt.node_state = 0 ");
			if(StringUtils.isNotBlank(nodeIpsId)) {
				sql.append(" and nt.NODE_ID in("+toIdList(nodeIpsId)+") ");
			} else if(StringUtils.isNotBlank(nodeGroupId)) {
				String group = dao.startWithConnectBy("select nt.group_id from NODEGROUP_TABLE nt where nt.leaf_group = 1 "," nt.group_id in ("+toIdList(nodeGroupId)+") ","group_id","parent_group_id");
				sql.append(" and nt.node_group_id in( "+group+")");
			}
			ArrayList<Map<String, String>> nodeMapList = dao.dbSelect(sql.toString(), selectCol);
			if (nodeMapList != null && nodeMapList.size() > 0) {
				//利用node的结果集和omNodeMapList的结果集比较，类型为0且存在于omNodeMapList中的节点不生成结果
				StringBuffer ids = new StringBuffer("0");
				for(Map<String, String> map : nodeMapList) {
					if (StringUtils.isNotEmpty(map.get("seq_id"))) {
						ids.append(","+map.get("seq_id"));
					}
				}
				boolean missionSingle = Constants.MISSION_SINGLE.equals("1");
				StringBuffer msSql = new StringBuffer("");
				// When MISSION_SINGLE is "1", only the IP segments of this server are considered.
				if(missionSingle){
					Long serverId = Common.getServerTable().getId();
					msSql.append("and sis.server_id=");
					msSql.append(serverId);
					msSql.append(" ");
				}
				ArrayList<String> ipnSegmentFields=new ArrayList<String>();;
				StringBuffer ipnSegmentSQL=new StringBuffer("select sis.start_ipn,sis.end_ipn from server_ip_segment sis left join server_table st on st.id = sis.server_id where st.server_state='0' and nvl(sis.segment_state,0) <>-1 ");
				ipnSegmentSQL.append(msSql);
				ipnSegmentFields.add("start_ipn");
				ipnSegmentFields.add("end_ipn");
				ArrayList<Map<String, String>> omNodeMapList = dao.dbSelect(ipnSegmentSQL.toString(),ipnSegmentFields);
				//获取不在服务器IP段内的节点的SQL语句
				StringBuffer omNodeSql = new StringBuffer("select distinct nt.seq_id from node_table nt where 1=1 ");
				// Each segment adds an AND-ed range exclusion, so only nodes outside every segment
				// match. When there are no segments, every listed node matches.
				if(omNodeMapList != null && omNodeMapList.size()>0){
					for(Map<String, String> map : omNodeMapList){
						omNodeSql.append(" and (ipn < '"+map.get("start_ipn")+"' or ipn > '"+map.get("end_ipn")+"')");
					}
				}	
				omNodeSql.append("and nt.seq_id in ("+ids+")");
				List<String> omNodeFields = new ArrayList<String>();
				omNodeFields.add("seq_id");
				omNodeMapList = dao.dbSelect(omNodeSql.toString(), omNodeFields);
				//设置任务状态为正在执行
				String insertSQL = " insert into mission_result_table" + missionType + " (mission_id,seq_id,result,result_desc) values (?,?,?,?)";
				//结果集，每个元素为一条记录，结构如下 objs[missionId,seqId,state,result_desc]
				LinkedList<String[]> objs = new LinkedList<String[]>();
				// A type-0 node that lies outside all segments gets no result row. A type-0 node
				// inside a segment gets result 3. Every other node type gets result 1 with the
				// not-server description.
				outer:
				for(Map<String, String> nodeMap : nodeMapList) {
					if("0".equals(nodeMap.get("node_type"))) {
						if(omNodeMapList != null && omNodeMapList.size()>0){
						for (Map<String, String> map : omNodeMapList) {
							if (nodeMap.get("seq_id").equals(map.get("seq_id"))) {
									continue outer;
								}
							}
						}
						objs.add(new String[]{missionId + "",nodeMap.get("seq_id")+ "","3", null});
					} else {
						objs.add(new String[]{missionId + "",nodeMap.get("seq_id")+ "","1", "i18n_server.MissionConstants.ERROR_RESULT_NOT_SERVER_n81i"});
					}
				}
				dao.dbUpdate("update mission_state_table mst set mst.mission_state =? , mst.AUTO_DESC=? where mst.mission_id=?", 2,format.format(System.currentTimeMillis())+" "+"i18n_server.MissionConstants.NOTICE_TASK_RUNNING_n81i",missionId);
				dao.dbUpdateByBatch(insertSQL, objs);
			} else {
				//任务可执行设备为空	
				dao.dbUpdate("update mission_state_table mst set mst.mission_state = ? , mst.AUTO_DESC=? where mst.mission_id= ?", 4,format.format(System.currentTimeMillis())+" "+"i18n_server.MissionConstants.ERROR_TASK_NO_USED_NODE_n81i"+"；",missionId);
			}
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			// Unlike initMissionResults, failures here are rethrown after the rollback.
			throw e;
		} finally {
			dao.clearConn();
		}
	}

	/**
	 * 将逗号分隔的ID串转换为数值ID列表
	 */
	private static String toIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			if (StringUtils.isBlank(id)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			// Each non-blank token must parse as a long, or a NumberFormatException propagates.
			// Blank tokens are skipped, so " 12, ,7" becomes "12,7".
			sb.append(Long.parseLong(id.trim()));
		}
		return sb.toString();
	}
}
