package com.obretia.server.service;
import com.obretia.server.bean.LoopMissionRoundInfo;
import com.obretia.server.bean.MissionResult;
import com.obretia.server.bean.MissionResult2;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.Task4;
import com.obretia.server.bean.Task6;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.mission.NMSClientTask4Cancel;
import com.obretia.server.util.DateUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 监控服务内部服务类
 * 
 */
public class UpgradeService extends CommonService {
	private final Logger logger = Logger.getLogger(UpgradeService.class);
	/**
	 * SimpleDateFormat keeps internal state, so one instance must not parse on two threads at
	 * once.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

	
	/* 设备软件升级任务信息 Task4 */
	/**
	 * 根据任务ID获取任务内容
	 * 
	 * @param missionId
	 * @return
	 */
	public Task4 getTask4ById(Long missionId) {
		// A null or zero id returns null. A missing row or a failed read returns an empty Task4,
		// so callers must handle both.
		if (missionId == null || missionId == 0) {
			return null;
		}
		Task4 task4 = new Task4();
		/* 任务信息SQL */
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mpt4.command_Type, ");
		searchSQL.append("mpt4.command_ename, ");
		searchSQL.append("mpt4.command_para, ");
		searchSQL.append("mpt4.node_groups_id, ");
		searchSQL.append("mpt4.NODE_IPS_ID, ");
		searchSQL.append("mpt4.max_return, ");
		searchSQL.append("mpt4.version ");
		searchSQL.append("from mission_parameter_table4 mpt4 ");
		searchSQL.append("where mpt4.mission_Id='" + missionId + "' ");
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("command_Type");
		fields.add("command_ename");
		fields.add("command_para");
		fields.add("node_groups_id");
		fields.add("NODE_IPS_ID");
		fields.add("version");
		ArrayList<Map<String, String>> rs = null;
		try {
			rs = dao.dbSelect(searchSQL.toString(), fields);
			String split = ";";
			if(rs!=null && rs.size()>0){
				Map<String, String> maps = rs.get(0);
				task4.setCommandName(maps.get("command_ename"));
				task4.setCommandType(StringUtils.isEmpty(maps.get("command_Type")) ? null : Long.parseLong(maps.get("command_Type")));
				task4.setVersion(StringUtils.isEmpty(maps.get("version")) ? null :Long.valueOf(Long.parseLong(maps.get("version"))));
				task4.setNodeGroupsId(StringUtils.isEmpty(maps.get("node_groups_id")) ? null : maps.get("node_groups_id"));
				task4.setNodeIpsId(StringUtils.isEmpty(maps.get("NODE_IPS_ID")) ? null : maps.get("NODE_IPS_ID"));
				if(StringUtils.isNotEmpty(maps.get("command_para"))){
					StringBuffer newStrs = new StringBuffer();
					// String.split drops trailing empty pieces, so "a;;" gives just "a".
					String[] strs = maps.get("command_para").split(split);
					for(String str : strs){
						// A piece that matches COMMON_DATE_FORMAT is replaced by its epoch
						// milliseconds. Every other piece is copied unchanged.
						if(DateUtil.isDate(str, Constants.COMMON_DATE_FORMAT)){
							newStrs.append(split + format.parse(str).getTime());
						}else{
							newStrs.append(split+str);
						}
					}
					// Each piece was written with a leading ";", so the first one is removed.
					// Pieces "a" and "b" give "a;b".
					newStrs = newStrs.length() > 0 ? newStrs.delete(0, split.length()) : newStrs;
					task4.setCommandParam(newStrs.toString());
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return task4;
	}

	
	/* 设备文件传送任务信息 Task6 */
	/**
	 * 根据任务ID获取任务内容
	 * 
	 * @param missionId
	 * @return
	 */
	public Task6 getTask6ById(Long missionId) {
		if (missionId == null || missionId == 0) {
			return null;
		}
		Task6 task6 = new Task6();
		/* 任务信息SQL */
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mpt6.command_Type, ");
		searchSQL.append("mpt6.command_ename, ");
		searchSQL.append("mpt6.command_para, ");
		searchSQL.append("mpt6.node_groups_id, ");
		searchSQL.append("mpt6.NODE_IPS_ID, ");
		searchSQL.append("mpt6.source_path, ");
		searchSQL.append("mpt6.target_path, ");
		searchSQL.append("mpt6.check_value, ");
		searchSQL.append("mpt6.old_task_id, ");
		// The database formats this with DB_DATE_FORMAT, but it is parsed with COMMON_DATE_FORMAT,
		// so the two patterns must describe the same text.
		searchSQL.append("to_char(mpt6.start_time,'"+Constants.DB_DATE_FORMAT+"') start_time, ");
		searchSQL.append("mpt6.version ");
		searchSQL.append("from mission_parameter_table6 mpt6 ");
		searchSQL.append("where mpt6.mission_Id='" + missionId + "' ");
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("command_Type");
		fields.add("command_ename");
		fields.add("command_para");
		fields.add("source_path");
		fields.add("target_path");
		fields.add("check_value");
		fields.add("start_time");
		fields.add("node_groups_id");
		fields.add("NODE_IPS_ID");
		fields.add("old_task_id");
		fields.add("version");
		ArrayList<Map<String, String>> rs = null;
		try {
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if(rs!=null && rs.size()>0){
				Map<String, String> maps = rs.get(0);
				task6.setCommandName(maps.get("command_ename"));
				task6.setCommandType(StringUtils.isEmpty(maps.get("command_Type")) ? null : Long.parseLong(maps.get("command_Type")));
				task6.setCommandParam(maps.get("command_para"));
				task6.setVersion(StringUtils.isEmpty(maps.get("version")) ? null :Long.valueOf(Long.parseLong(maps.get("version"))) );
				task6.setNodeGroupsId(StringUtils.isEmpty(maps.get("node_groups_id")) ? null : maps.get("node_groups_id"));
				task6.setNodeIpsId(StringUtils.isEmpty(maps.get("NODE_IPS_ID")) ? null : maps.get("NODE_IPS_ID"));
				task6.setOldTaskId(StringUtils.isEmpty(maps.get("old_task_id")) ? null : Long.valueOf(Long.parseLong(maps.get("old_task_id"))));
				task6.setFileName(maps.get("source_path"));
				task6.setDestPath(maps.get("target_path"));
				task6.setMd5Value(maps.get("check_value"));
				task6.setUpgradeTime(StringUtils.isEmpty(maps.get("start_time")) ? null : Long.valueOf(format.parse(maps.get("start_time")).getTime()));
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return task6;
	}
	
	/**
	 * 任务执行结果信息组装（仅执行中的结果）
	 * @param missionId
	 * @param missionType
	 * @return
	 */
	public ArrayList<MissionResult> getMissionResultsForTask(long missionId, int missionType) {
		if (missionType == 0 || missionId == 0) {
			return null;
		}
		ArrayList<MissionResult> mrList = new ArrayList<MissionResult>();
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mrt.mission_id, ");
		searchSQL.append("nt.node_ip, ");
		searchSQL.append("mrt.seq_id, ");
		// A missing result counts as 3.
		searchSQL.append("nvl(mrt.result,3) result ");
		// The table name is built from missionType, so a table must exist for every type passed
		// in.
		searchSQL.append("from mission_result_table" + missionType + " mrt ");
		// The left join keeps results with no matching node, in which case node_ip is null.
		searchSQL.append("left join (select distinct node_ip,ipn,seq_id from node_table n ) nt on nt.seq_id=mrt.seq_id ");
		searchSQL.append("where mrt.mission_id = " + missionId + " ");
		searchSQL.append("and nvl(mrt.result,3) =3 ");
		searchSQL.append(getIpnSelect());
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("node_ip");
		fields.add("result");
		fields.add("seq_id");
		ArrayList<Map<String, String>> rs = null;
		try {
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if(rs!=null && rs.size()>0){
				for(Map<String, String> maps : rs){
					MissionResult result = new MissionResult();
					// A parse failure is caught below, logged, and the rows built so far are
					// returned.
					result.setMissionId(Long.parseLong(maps.get("mission_id")));
					result.setNodeIp(maps.get("node_ip"));
					result.setUuid(maps.get("seq_id")==null ? null : Long.parseLong(maps.get("seq_id")));
					result.setResult(maps.get("result")==null ? null : Long.parseLong(maps.get("result")));
					mrList.add(result);
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return mrList;
	}
	
	/**
	 * 循环任务执行结果信息组装（mission_result_table + missionType）
	 * @param missionId
	 * @param missionType
	 * @param resultVal 结果状态，为空时不按结果过滤
	 * @return
	 */
	public ArrayList<MissionResult> getMissionResultsForLoopTask(long missionId, int missionType, Integer resultVal) {
		if (missionType == 0 || missionId == 0) {
			return null;
		}
		ArrayList<MissionResult> mrList = new ArrayList<MissionResult>();
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mrt.mission_id, ");
		searchSQL.append("nt.node_ip, ");
		searchSQL.append("mrt.seq_id, ");
		searchSQL.append("nvl(mrt.result,3) result ");
		searchSQL.append("from mission_result_table" + missionType + " mrt ");
		// Results are reached through the loop's round ids. The condition on lmst keeps only rows
		// that have a matching round, and rows from every round are returned.
		searchSQL.append("left join loopmission_state_table lmst on lmst.cur_mission_id = mrt.mission_id ");
		searchSQL.append("left join (select distinct node_ip,ipn,seq_id from node_table n) nt on nt.seq_id=mrt.seq_id ");
		searchSQL.append("where lmst.mission_id = " + missionId + " ");
		if(resultVal != null){
			searchSQL.append("and nvl(mrt.result,3) ="+resultVal);
		}
		searchSQL.append(getIpnSelect());
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("node_ip");
		fields.add("result");
		fields.add("seq_id");
		ArrayList<Map<String, String>> rs = null;
		try {
			logger.debug(searchSQL.toString());
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if(rs!=null && rs.size()>0){
				for(Map<String, String> maps : rs){
					MissionResult result = new MissionResult();
					result.setMissionId(Long.parseLong(maps.get("mission_id")));
					result.setNodeIp(maps.get("node_ip"));
					result.setUuid(maps.get("seq_id")==null ? null : Long.parseLong(maps.get("seq_id")));
					result.setResult(maps.get("result")==null ? null : Long.parseLong(maps.get("result")));
					mrList.add(result);
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return mrList;
	}

	/**
	 * 循环任务执行结果信息组装（按当前轮次的任务ID获取）（mission_result_table4）
	 * @param curMissionId
	 * @param resultVal 结果状态
	 * @return
	 */
	public ArrayList<MissionResult> getMissionResultsForLoopTaskByCurMissId(long curMissionId, Integer resultVal) {
		// This query always reads the type 4 result table.
		int missionType = 4;
		if (curMissionId == 0 || resultVal == null) {
			return null;
		}
		ArrayList<MissionResult> mrList = new ArrayList<MissionResult>();
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select mrt.mission_id, ");
		searchSQL.append("nt.node_ip, ");
		searchSQL.append("mrt.seq_id, ");
		// There is no nvl here, so rows with a null result never match resultVal.
		searchSQL.append("mrt.result result ");
		searchSQL.append("from mission_result_table" + missionType + " mrt ");
		searchSQL.append("left join (select distinct node_ip,ipn,seq_id from node_table n) nt on nt.seq_id=mrt.seq_id ");
		searchSQL.append("where mrt.mission_id = " + curMissionId + " ");
		if(resultVal != null){
			searchSQL.append("and mrt.result ="+resultVal);
		}
		searchSQL.append(getIpnSelect());
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("node_ip");
		fields.add("result");
		fields.add("seq_id");
		ArrayList<Map<String, String>> rs = null;
		try {
			logger.debug(searchSQL.toString());
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if(rs!=null && rs.size()>0){
				for(Map<String, String> maps : rs){
					MissionResult result = new MissionResult();
					result.setMissionId(Long.parseLong(maps.get("mission_id")));
					result.setNodeIp(maps.get("node_ip"));
					result.setUuid(maps.get("seq_id")==null ? null : Long.parseLong(maps.get("seq_id")));
					result.setResult(maps.get("result")==null ? null : Long.parseLong(maps.get("result")));
					mrList.add(result);
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return mrList;
	}

	/* 结果入库 */

	/**
	 * 执行结果信息采集统一入口（批量入库保存并记录日志）
	 * <p>同时，针对<code>missionType=4</code>的，若循环标识为1或-1，
	 * 则会检查循环任务并初始化该轮次对应的轮询结果表</p>
	 * 
	 * @param missiontype
	 *            任务类型
	 * @param mr2List
	 *            结果集合
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public void updateMissionResult2ByBatch(int missiontype,
			List<MissionResult2> mr2List) throws Exception {
		List<String[]> params = new ArrayList<String[]>();
		try {
			if (mr2List != null && mr2List.size() > 0) {
				new EmailService(dao);
				String sql = getUpdateSQL(missiontype);
				int count = 0;
				// The buffer starts with a comma so each entry reads ",uuid:missionId,". For
				// example, after 5:12 is stored the buffer is ",5:12,", and the search for
				// ",5:12," finds it, so a cancel is sent at most once per node and mission in one
				// call.
				StringBuffer cancelMissionStore = new StringBuffer(",");
				// 在所有任务进行修改结果之后，检查是否还有异常的循环测试结果，进行初始化操作
				List<MissionStateTable> loopMissionIdofInsertRltList = new ArrayList<MissionStateTable>();
				Iterator<MissionResult2> mrIte = mr2List.iterator();
				while (mrIte.hasNext()) {
					MissionResult2 mr = mrIte.next();
					// Incomplete entries are skipped and not counted toward the batch.
					if(mr == null || mr.getMissionId() == null || mr.getMissionType() == null || mr.getUuid() == null){
						continue;
					}
					Long resultsMissionId = mr.getMissionId();
					// 循环任务情况下
					if(mr.getMissionType().longValue() == 4L
							&& mr.getLoopFlag() != null 
							&& (mr.getLoopFlag().longValue() == 1L
							|| mr.getLoopFlag().longValue() == -1L)){	// 标识为循环任务，需要调整下mission_id的值
						MissionStateTable mission = Common.getLoopMissionInfoMap().get(mr.getMissionId());
						// The cached value is added before the null check, so this list can hold
						// nulls. The loop below skips them, and it holds one entry per result, not
						// per mission.
						loopMissionIdofInsertRltList.add(mission);
						if(mission == null){
							mission = getMessionById(mr.getMissionId());
							Common.getLoopMissionInfoMap().put(mr.getMissionId(), mission);
						}
						// 通过本地缓存进行判断
						LoopMissionRoundInfo roundInfo = getRoundInfoFromCommonList(mr);
						// 获取最新任务信息
						if(roundInfo == null){
							// 获取新的round
							if(mission.getMissionState().longValue() == 6L
									|| mission.getMissionState().longValue() == 7L){ 
								updateLoopMissionRoundInfo(Common.getLoopMissionRoundInfoList(), mission.getMissionId());
							}else{	//校验未执行的循环测试周期列表的时间，是否需要进行开始
								checkAndInitMissionCycle(mission);
							}
							// 重新获取
							roundInfo = getRoundInfoFromCommonList(mr);
							if(roundInfo == null){	// 缓存中仍没有，从数据库再查询一次
								roundInfo = getRoundInfoFromDB(mr);
								if(roundInfo == null){	// 查询不到轮次信息时记录日志
									// Only flag 1 results with no round are skipped. Flag -1
									// results fall through and are stored under the original
									// mission id.
									if(mr.getLoopFlag().longValue() == 1L){
										logger.warn("Unable to find cycle information of the cycle task result information 【"+JSONObject.fromObject(mr).toString()+"】");
										continue;
									}
								}else{	// 查询到信息了，则添加到Round缓存中
									List<LoopMissionRoundInfo> rList = Common.getLoopMissionRoundInfoList().get(mr.getMissionId());
									if(rList == null){
										rList = new LinkedList<LoopMissionRoundInfo>();
										Common.getLoopMissionRoundInfoList().put(mr.getMissionId(), rList);
									}
									// The round found in the database goes to the front of the
									// cached list for this mission.
									rList.add(0, roundInfo);
								}
							}
						}
						
						// 检查并初始化任务
						if(roundInfo!=null && roundInfo.getMissionState().longValue() == 0L){
							// State 0 sets up the round's result rows and then moves the round to
							// 2. State 1 only moves it to 2. The in-memory round is updated as
							// well so it matches the stored state.
							initLoopMissionResults2(roundInfo.getCurMissionId(), mission.getNodeGroupsId(),mission.getNodeIpsId(), 40);
							updateLoopMissionState(roundInfo.getCurMissionId(), 2);
							roundInfo.setMissionState(2L);
						}else if(roundInfo!=null && roundInfo.getMissionState().longValue() == 1L){
							// 更新为开始状态
							updateLoopMissionState(roundInfo.getCurMissionId(), 2);
							roundInfo.setMissionState(2L);
						}
						// 修正结果所属的missionId
						if(roundInfo != null){
							// A result for a loop mission is stored under the current round's
							// mission id, not under the loop's own id. If no round was found, it
							// keeps the original id.
							resultsMissionId = roundInfo.getCurMissionId().longValue();
						}
						logger.debug("MissionResult2 missionId 变更 :>"+mr.getMissionId()+" ---> "+(roundInfo == null ? null : roundInfo.getCurMissionId()));
						/* 若任务被取消，下发取消任务 */
						if(mission.getMissionState().longValue() == 6L
								&& roundInfo !=null
								&& cancelMissionStore.indexOf(","+mr.getUuid()+":"+mr.getMissionId()+",")==-1){
							// The pair is recorded before the result is checked, so if its first
							// result in this call is 6 or 7, later results for that pair in the
							// same call send no cancel either.
							cancelMissionStore.append(mr.getUuid()+":"+mr.getMissionId()+",");
							if (mr.getResult() == null
									|| (mr.getResult().longValue() != 6L && mr
											.getResult().longValue() != 7L)){
								MissionResult result = new MissionResult();
								result.setUuid(mr.getUuid());
								Common.sendMissionInfo(
										mission,
										new NMSClientTask4Cancel(Common.getNodeIpByUUID(mr.getUuid()), Constants.SSL_CLIENT_PORT,
												mission.getMissionId()),
										mr.getUuid(),
										1,
										roundInfo.getStartTime().getTime(), 
										roundInfo
												.getEndTime().getTime());
							}
						}
					}
					String[] strs = null;
					// The value order must match the placeholders of getUpdateSQL for the same
					// type. Type 4 uses result, description, file info, detail, mission id, uuid.
					// The other types use result, description, mission id, uuid.
					if(mr.getMissionType() != null && mr.getMissionType().longValue() == 4L){
						strs = new String[6];
						// For type 4 a missing result stays null. For the other types it becomes
						// an empty string.
						strs[0] = mr.getResult() == null?null:""+mr.getResult();
						// Empty text or the literal text "null" is stored as empty. Any other
						// description gets a trailing newline.
						strs[1] = (StringUtils.isEmpty(mr.getDescription()) || "null".equalsIgnoreCase(mr.getDescription()))?"":mr.getDescription()+"\n";
						strs[2] = mr.getFileInfo();
						strs[3] = mr.getResultDetail()==null?null:""+mr.getResultDetail();
						strs[4] = resultsMissionId+"";
						strs[5] = mr.getUuid()+"";
						if (StringUtils.isNotEmpty(strs[2])) {
							logger.debug("准备入库(含回传文件) ："+Arrays.toString(strs));
						}
					}else{
						strs = new String[4];
						strs[0] = mr.getResult() == null?"":""+mr.getResult();
						strs[1] = (StringUtils.isEmpty(mr.getDescription()) || "null".equalsIgnoreCase(mr.getDescription()))?"":mr.getDescription()+"\n";
						strs[2] = mr.getMissionId()+"";
						strs[3] = mr.getUuid()+"";
					}
					
					logger.debug("准备入库 ："+Arrays.toString(strs));
					params.add(strs);
					count++;
					// Full batches are written as they fill. For example, with a batch size of 500
					// and 1200 rows, two batches of 500 are written here and the last 200 at the
					// final flush.
					if (count == Constants.DB_EXECUTE_BATCH.intValue()) {
						dao.dbUpdateByBatch(sql, params);
						count = 0;
						params.clear();
					}
				}
				
				/*
				 * 修正循环任务信息，将loopmission的任务更为最新结果集
				 */
				if (loopMissionIdofInsertRltList != null
						&& loopMissionIdofInsertRltList.size() > 0) {
					// Loop rounds are refreshed after the full batches are written but before the
					// last partial batch.
					for (MissionStateTable missTmp : loopMissionIdofInsertRltList) {
						if (missTmp != null) {
							// 循环测试状态为空、6或7的，更新周期
							if (missTmp.getMissionState() == null
									|| missTmp.getMissionState()
											.longValue() == 6L || missTmp
											.getMissionState().longValue() == 7L) {
								updateLoopMissionRoundInfo(
										Common.getLoopMissionRoundInfoList(),
										missTmp.getMissionId());
							} else {	// 校验未执行的循环测试周期列表的时间，是否需要进行开始
								checkAndInitMissionCycle(missTmp);
							}
						}
					}

				}
				
				if (count > 0) {
					dao.dbUpdateByBatch(sql, params);
					count = 0;
					params.clear();
				}
			}
			logger.info("任务结果批量入库保存完成");
		} finally{
			// Unlike the getters, this method lets exceptions reach the caller, and the connection
			// is still cleared.
			dao.clearConn();
		}
	}
}
