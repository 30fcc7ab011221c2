package com.obretia.server.service;

import com.obretia.server.bean.LoopMissionRoundInfo;
import com.obretia.server.bean.MissionResult2;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.util.BoneCPPool;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UpgradeService extends CommonService {

	private final Logger logger = Logger.getLogger(UpgradeService.class);

	/**
	 * Parses the to_char output of every query, so Constants.DB_DATE_FORMAT and
	 * Constants.COMMON_DATE_FORMAT must describe the same layout or each parse throws.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);


	/**
	 * Runs one full load of loop missions into the shared map; a null mission id means no id
	 * filter.
	 */
	public static void main(String[] args) {
		try {
			BoneCPPool.initPool();
			CommonDao dao = new CommonDao();
		    UpgradeService service = new UpgradeService(dao);
		    service.updateLoopMissionInfo(Common.getLoopMissionInfoMap(), null);
			Map<Long, MissionStateTable> loopMissionInfoMap = new HashMap<Long, MissionStateTable>();
			loopMissionInfoMap = Common.getLoopMissionInfoMap();
			System.out.println(Common.getLoopMissionInfoMap().size());
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }

	/**
	 * Gets the loop-round information from the common list, given the cur mission id
	 */
	public LoopMissionRoundInfo getRoundInfoFromCommonListByID(Long missionId, Long curMissionId){
		// Rounds are grouped by parent mission id, and each round is matched on its cur mission
		// id.
		List<LoopMissionRoundInfo> roundList = Common.getLoopMissionRoundInfoList().get(missionId);
		if (roundList != null && roundList.size() > 0) {
			Iterator<LoopMissionRoundInfo> roundIte = roundList.iterator();
			while (roundIte.hasNext()) {
				LoopMissionRoundInfo roundInfo = roundIte.next();
				// A null curMissionId never matches, so the method returns null.
				if (curMissionId != null && curMissionId.longValue() == roundInfo.getCurMissionId().longValue()) {
					return roundInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the loop-round information from the common list whose time range holds the result's start time;
	 * results 6 and 7 take the last round
	 */
	public LoopMissionRoundInfo getRoundInfoFromCommonList(MissionResult2 mr){
		//Pick the corresponding round information from the loop-round information list using mr
		List<LoopMissionRoundInfo> roundList = Common.getLoopMissionRoundInfoList().get(mr.getMissionId());
		if (roundList != null && roundList.size() > 0) {
			// Results 6 and 7 ignore the start time and always take the last element of the round
			// list.
			if (mr.getResult() != null && (mr.getResult() == 6 || mr.getResult() == 7)) {
				return roundList.get(roundList.size()-1);
			} else {
				Iterator<LoopMissionRoundInfo> roundIte = roundList.iterator();
				while (roundIte.hasNext()) {
					LoopMissionRoundInfo roundInfo = roundIte.next();
					// The window is half-open, [start, end). With a round from 10:00 to 11:00, a
					// result at 11:00 falls in the next round. A result with no start time matches
					// nothing.
					if (mr.getStartTime() != null && (roundInfo.getStartTime().getTime() <= mr.getStartTime() && roundInfo.getEndTime().getTime() > mr.getStartTime())) {
						return roundInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets the loop-round information from the database, given the cur mission id
	 */
	public LoopMissionRoundInfo getRoundInfoFromDBByID(Long curMissionId) {
		LoopMissionRoundInfo roundInfo = null;
        StringBuffer searchSQL = new StringBuffer();

        searchSQL.append("select lmst.cur_mission_id, ");
        searchSQL.append("lmst.mission_id, ");
        searchSQL.append("lmst.mission_state, ");
        searchSQL.append("to_char(lmst.start_time,'" + Constants.DB_DATE_FORMAT + "') start_time,");
        searchSQL.append("to_char(lmst.end_time,'" + Constants.DB_DATE_FORMAT + "') end_time ");
        searchSQL.append("from loopmission_state_table lmst ");
    	searchSQL.append("where 1=1 ");
    	searchSQL.append("and lmst.cur_mission_id = ? ");

    	ArrayList<String> fields = new ArrayList<String>();
		fields.add("cur_mission_id");
		fields.add("mission_id");
		fields.add("mission_state");
		fields.add("start_time");
		fields.add("end_time");

    	String[] params = new String[1];
    	// curMissionId must be non-null. It is unboxed before the try, so a null throws to the
    	// caller.
    	params[0] = String.valueOf(curMissionId.longValue());
		
		ArrayList<Map<String, String>> rs = null;

		try {
			rs = dao.dbSelect(searchSQL.toString(), fields, params);
			if (rs != null && rs.size() > 0) {
				// When several rows come back, the last row wins.
				for (Map<String, String> maps : rs) {
					roundInfo = new LoopMissionRoundInfo();
					roundInfo.setMissionId(StringUtils.isEmpty(maps.get("mission_id")) ? null : Long.parseLong(maps.get("mission_id")));
					roundInfo.setCurMissionId(StringUtils.isEmpty(maps.get("cur_mission_id")) ? null : Long.parseLong(maps.get("cur_mission_id")));
					roundInfo.setMissionState(StringUtils.isEmpty(maps.get("mission_state")) ? null : Long.parseLong(maps.get("mission_state")));
					roundInfo.setStartTime(StringUtils.isEmpty(maps.get("start_time")) ? null : format.parse(maps.get("start_time")));
					roundInfo.setEndTime(StringUtils.isEmpty(maps.get("end_time")) ? null : format.parse(maps.get("end_time")));
				}
			}
		} catch (Exception e) {
			// Errors are logged and not thrown. The caller gets whatever roundInfo held at that
			// point, which is null if no row was read.
			logger.error("", e);
		} finally {
			// Runs on every path, so the connection is released even after a failed query or
			// parse.
			dao.clearConn();
		}
		return roundInfo;
	}

	/**
	 * Gets the loop-round information from the database
	 */
	public LoopMissionRoundInfo getRoundInfoFromDB(MissionResult2 mr) {
		LoopMissionRoundInfo roundInfo = null;
        StringBuffer searchSQL = new StringBuffer();

        searchSQL.append("select lmst.cur_mission_id, ");
        searchSQL.append("lmst.mission_id, ");
        searchSQL.append("lmst.mission_state, ");
        searchSQL.append("to_char(lmst.start_time,'" + Constants.DB_DATE_FORMAT + "') start_time,");
        searchSQL.append("to_char(lmst.end_time,'" + Constants.DB_DATE_FORMAT + "') end_time ");
        searchSQL.append("from loopmission_state_table lmst ");
    	searchSQL.append("where lmst.mission_id=? ");
    	// Uses the same half-open window as getRoundInfoFromCommonList, so the database and the
    	// in-memory lists assign a result to the same round.
    	searchSQL.append("and lmst.start_time<=to_date(?,'" + Constants.DB_DATE_FORMAT + "') ");
    	searchSQL.append("and lmst.end_time>to_date(?,'" + Constants.DB_DATE_FORMAT + "') ");

    	ArrayList<String> fields = new ArrayList<String>();
		fields.add("cur_mission_id");
		fields.add("mission_id");
		fields.add("mission_state");
		fields.add("start_time");
		fields.add("end_time");

		try {
			logger.info("getRoundInfoFromDB方法：mr.getStartTime()=" + mr.getStartTime());
			// The start time is formatted with the common pattern and read back by to_date with
			// the DB pattern. The same string fills both placeholders.
			String startTime = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT).format(mr.getStartTime());
			String[] params = {mr.getMissionId() + "", startTime, startTime};
			ArrayList<Map<String, String>> rs = null;
			rs = dao.dbSelect(searchSQL.toString(), fields, params);
			if (rs != null && rs.size() > 0) {
				for (Map<String, String> maps : rs) {
					roundInfo = new LoopMissionRoundInfo();
					roundInfo.setMissionId(StringUtils.isEmpty(maps.get("mission_id")) ? null : Long.parseLong(maps.get("mission_id")));
					roundInfo.setCurMissionId(StringUtils.isEmpty(maps.get("cur_mission_id")) ? null : Long.parseLong(maps.get("cur_mission_id")));
					roundInfo.setMissionState(StringUtils.isEmpty(maps.get("mission_state")) ? null : Long.parseLong(maps.get("mission_state")));
					roundInfo.setStartTime(StringUtils.isEmpty(maps.get("start_time")) ? null : format.parse(maps.get("start_time")));
					roundInfo.setEndTime(StringUtils.isEmpty(maps.get("end_time")) ? null : format.parse(maps.get("end_time")));
				}
			}
		} catch (Exception e) {
			// A null mr reaches this point through the exception at its first use, which is why
			// the message checks it.
			logger.error("Get the result corresponding to wheel information abnormal task type from DB：" + (mr == null ? "" : mr.getMissionType()), e);
		} finally {
			dao.clearConn();
		}
		return roundInfo;
	}

	/**
	 * Updates the loop mission information
	 */
    public Map<Long, MissionStateTable> updateLoopMissionInfo(Map<Long, MissionStateTable> missionInfoMap, Long missionId){
        StringBuffer searchSQL = new StringBuffer();
        searchSQL.append("select mst.mission_id,");
        searchSQL.append("mst.mission_type,");
        searchSQL.append("mst.mission_state,");
        searchSQL.append("mst.system_id,");
        searchSQL.append("mst.group_id,");
        searchSQL.append("mpt4.node_groups_id,");
        searchSQL.append("mpt4.node_ips_id,");
        searchSQL.append("to_char(mst.start_time,'" + Constants.DB_DATE_FORMAT + "') start_time,");
        searchSQL.append("to_char(mst.end_time,'" + Constants.DB_DATE_FORMAT + "') end_time,");
        searchSQL.append("mst.is_loop,");
        searchSQL.append("mst.loop_delay ");
    	searchSQL.append("from mission_state_table mst ");
    	// The left join keeps missions that have no parameter row; their node group and node IP
    	// ids stay null.
    	searchSQL.append("left join mission_parameter_table4 mpt4 on mst.mission_id = mpt4.mission_id ");
    	searchSQL.append("where mst.end_time>sysdate ");
    	searchSQL.append("and mst.mission_state in (1,2,5,6) ");
    	searchSQL.append("and mst.is_loop = 1 ");
    	if (missionId != null && missionId !=0L) {
    		searchSQL.append("and mst.mission_id = '" + missionId + "' ");
    	}

    	ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("mission_type");
		fields.add("mission_state");
		fields.add("system_id");
		fields.add("group_id");
		fields.add("node_groups_id");
		fields.add("node_ips_id");
		fields.add("start_time");
		fields.add("end_time");
		fields.add("is_loop");
		fields.add("loop_delay");
		
		ArrayList<Map<String, String>> rs = null;
		
		List<MissionStateTable> missionInfoList = new ArrayList<MissionStateTable>();
		try {
			rs = dao.dbSelect(searchSQL.toString(), fields);
			if (rs != null && rs.size() > 0) {
				for (Map<String, String> maps : rs) {
					MissionStateTable mission = new MissionStateTable();
					mission.setMissionId(StringUtils.isEmpty(maps.get("mission_id")) ? null : Long.parseLong(maps.get("mission_id")));
					mission.setMissionType(StringUtils.isEmpty(maps.get("mission_type")) ? null : Long.parseLong(maps.get("mission_type")));
					mission.setMissionState(StringUtils.isEmpty(maps.get("mission_state")) ? null : Long.parseLong(maps.get("mission_state")));
					mission.setSystemId(StringUtils.isEmpty(maps.get("system_id")) ? null : Long.parseLong(maps.get("system_id")));
					mission.setGroupId(StringUtils.isEmpty(maps.get("group_id")) ? null : Long.parseLong(maps.get("group_id")));
					mission.setNodeGroupsId(StringUtils.isEmpty(maps.get("node_groups_id")) ? null : maps.get("node_groups_id"));
					mission.setNodeIpsId(StringUtils.isEmpty(maps.get("node_ips_id")) ? null : maps.get("node_ips_id"));
					mission.setStartTime(StringUtils.isEmpty(maps.get("start_time")) ? null : format.parse(maps.get("start_time")));
					mission.setEndTime(StringUtils.isEmpty(maps.get("end_time")) ? null : format.parse(maps.get("end_time")));
					mission.setLoopFlag(StringUtils.isEmpty(maps.get("is_loop")) ? null : Long.parseLong(maps.get("is_loop")));
					mission.setLoopDelay(StringUtils.isEmpty(maps.get("loop_delay")) ? null : Long.parseLong(maps.get("loop_delay")));
					// An existing entry with the same mission id is replaced. If the join yields
					// several rows for one mission, the last one stays.
					missionInfoMap.put(mission.getMissionId(), mission);
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			dao.clearConn();
		}
		return missionInfoMap;
    }

	/**
	 * 根据cur mission id获取循环任务信息
	 */
	public MissionStateTable getMissionInfoByCurMissionId(Long curMissionId) {
		MissionStateTable mission = null;
		if (curMissionId != null) {
	        StringBuffer searchSQL = new StringBuffer();
	        searchSQL.append("select mst.mission_id,");
	        searchSQL.append("mst.mission_type,");
	        searchSQL.append("mst.mission_state,");
	        searchSQL.append("mst.system_id,");
	        searchSQL.append("mst.group_id,");
	        searchSQL.append("mpt4.node_groups_id,");
	        searchSQL.append("to_char(mst.start_time,'" + Constants.DB_DATE_FORMAT + "') start_time,");
	        searchSQL.append("to_char(mst.end_time,'" + Constants.DB_DATE_FORMAT + "') end_time,");
	        searchSQL.append("mst.is_loop,");
	        searchSQL.append("mst.loop_delay ");
	    	searchSQL.append("from mission_state_table mst ");
	    	searchSQL.append("left join mission_parameter_table4 mpt4 on mst.mission_id = mpt4.mission_id ");
	    	// Links the round table to its parent mission so the filter on lst.cur_mission_id can
	    	// select the mission.
	    	searchSQL.append("left join loopmission_state_table lst on lst.mission_id = mst.mission_id ");
	    	searchSQL.append("where mst.end_time>sysdate ");
	    	searchSQL.append("and mst.mission_state in (1,2,5,6) ");
	    	searchSQL.append("and mst.is_loop = 1 ");
	    	searchSQL.append("and lst.cur_mission_id = " + curMissionId);

	    	ArrayList<String> fields = new ArrayList<String>();
			fields.add("mission_id");
			fields.add("mission_type");
			fields.add("mission_state");
			fields.add("system_id");
			fields.add("group_id");
			fields.add("node_groups_id");
			fields.add("start_time");
			fields.add("end_time");
			fields.add("is_loop");
			fields.add("loop_delay");
			
			ArrayList<Map<String, String>> rs = null;
			try {
				rs = dao.dbSelect(searchSQL.toString(), fields);
				if (rs != null && rs.size() > 0) {
					mission = new MissionStateTable();
					// Only the first row is used; any further rows are ignored.
					Map<String, String> maps = rs.get(0);
					mission.setMissionId(StringUtils.isEmpty(maps.get("mission_id")) ? null : Long.parseLong(maps.get("mission_id")));
					mission.setMissionType(StringUtils.isEmpty(maps.get("mission_type")) ? null : Long.parseLong(maps.get("mission_type")));
					mission.setMissionState(StringUtils.isEmpty(maps.get("mission_state")) ? null : Long.parseLong(maps.get("mission_state")));
					mission.setSystemId(StringUtils.isEmpty(maps.get("system_id")) ? null : Long.parseLong(maps.get("system_id")));
					mission.setGroupId(StringUtils.isEmpty(maps.get("group_id")) ? null : Long.parseLong(maps.get("group_id")));
					mission.setNodeGroupsId(StringUtils.isEmpty(maps.get("node_groups_id")) ? null : maps.get("node_groups_id"));
					mission.setStartTime(StringUtils.isEmpty(maps.get("start_time")) ? null : format.parse(maps.get("start_time")));
					mission.setEndTime(StringUtils.isEmpty(maps.get("end_time")) ? null : format.parse(maps.get("end_time")));
					mission.setLoopFlag(StringUtils.isEmpty(maps.get("is_loop")) ? null : Long.parseLong(maps.get("is_loop")));
					mission.setLoopDelay(StringUtils.isEmpty(maps.get("loop_delay")) ? null : Long.parseLong(maps.get("loop_delay")));
				}
			} catch (Exception e) {
				logger.error("", e);
			} finally {
				dao.clearConn();
			}
		}
		return mission;
	}
}
