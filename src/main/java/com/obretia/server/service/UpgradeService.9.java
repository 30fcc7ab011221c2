package com.obretia.server.service;

import com.obretia.server.bean.MissionResult2;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UpgradeService extends CommonService {
	private final Logger logger = Logger.getLogger(UpgradeService.class);

	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

	// Joins the distinct mission ids of the results into a comma-separated list
	private String getMissionIdLinkStr(List<MissionResult2> mr2List) {
		String missionIds = "";
		for (MissionResult2 missRlt2 : mr2List) {
			String misId = (missRlt2.getMissionId() == null ? "" : missRlt2.getMissionId().toString());
			if (!"".equals(misId)) {
				// The leading comma is added to the accumulated list, and the list always ends
				// with a comma, so the test looks for ",id," and cannot match inside a longer id.
				// For ids 5, 15, 5 it builds "5,15,", and ",5,15," already holds ",5,", so the
				// second 5 is skipped.
				if (!new StringBuilder(",").append(missionIds).toString()
						.contains(new StringBuilder(",").append(misId).append(",").toString()))
					missionIds = new StringBuilder(String.valueOf(missionIds)).append(misId).append(",").toString();
			}
		}
		// Strips the trailing comma ("5,15," becomes "5,15"). When every id is null this returns
		// "".
		if (missionIds.endsWith(","))
			missionIds = missionIds.substring(0, missionIds.length() - 1);
		return missionIds;
	}

	/**
	 * Does nothing for a null or empty list, or when no result carries a mission id.
	 */
	public void updateLoopMissionStateDesc(List<MissionResult2> mr2List) {
		if (mr2List != null && mr2List.size() > 0) {
			String missionIds = getMissionIdLinkStr(mr2List);
			if (!"".equals(missionIds))
				updateLoopMissionStateDesc(missionIds);
		}
	}

	/**
	 * Expects missionIds to be a comma-separated list of numeric parent mission ids, which is
	 * inserted directly into the IN clause.
	 */
	public void updateLoopMissionStateDesc(String missionIds) {
		if (StringUtils.isNotBlank(missionIds)) {
			// ok counts result 0, and fail counts results 1 and -1. total counts every result row,
			// so any other code counts as not executed. Only loop parents in state 2 whose newest
			// run (max cur_mission_id) has results are selected.
			String selectSql = new StringBuilder("select lmst.mission_id missionId, t.ok, t.fail, t.total\n  from (select mrt.mission_id,\n               nvl(sum(decode(mrt.result, 0, 1, 0)), 0) ok,\n               nvl(sum(decode(mrt.result, 1, 1, -1, 1, 0)), 0) fail,\n               count(mrt.seq_id) total\n          from mission_result_table4 mrt\n         group by mrt.mission_id) t\n  left join (select max(lst.cur_mission_id) cur_mission_id, lst.mission_id\n               from  mission_result_table4 mrt4\n               left join  loopmission_state_table lst on mrt4.mission_id = lst.cur_mission_id\n              group by lst.mission_id) lmst\n    on lmst.cur_mission_id = t.mission_id\n  left join mission_state_table mst\n    on mst.mission_id = lmst.mission_id\n where lmst.cur_mission_id is not null and mst.is_loop=1  and mst.mission_state =2 and mst.mission_id in (")
					.append(missionIds).append(")")
					.toString();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("missionId");
			fields.add("ok");
			fields.add("fail");
			fields.add("total");
			try {
				List<Map<String, String>> mapList = this.dao.dbSelect(selectSql.toString(), fields);
				if (mapList != null && mapList.size() > 0) {
					List<String> sqls = new ArrayList<String>();
					for (Map<String, String> map : mapList) {
						if (StringUtils.isNotEmpty(map.get("missionId"))) {
							// The select wraps ok and fail in nvl and counts total, so each value
							// is expected to be present for the arithmetic below. For total 10, ok
							// 6, fail 3, the text reads 1 not executed and 9 executed.
							Long ok = StringUtils.isEmpty(map.get("ok")) ? null
									: Long.valueOf(Long.parseLong(map.get("ok")));
							Long fail = StringUtils.isEmpty(map.get("fail")) ? null
									: Long.valueOf(Long.parseLong(map.get("fail")));
							Long total = StringUtils.isEmpty(map.get("total")) ? null
									: Long.valueOf(Long.parseLong(map.get("total")));
							sqls.add(new StringBuilder(
									"update mission_state_table mst set mst.mission_state_desc = 'i18n_server.UpgradeService.sql.cycle_n81i ")
											.append(total)
											.append(" i18n_server.UpgradeService.sql.executeNode2_n81i\uFF0C</br>")
											.append(total.longValue() - ok.longValue() - fail.longValue())
											.append(" i18n_server.UpgradeService.sql.unexecute_n81i\uFF0C</br>")
											.append(ok.longValue() + fail.longValue())
											.append(" i18n_server.UpgradeService.sql.execute_n81i【i18n_server.UpgradeService.sql.success_n81i ")
											.append(ok)
											.append(" i18n_sserver.UpgradeService.sql.failed_n81i ").append(fail)
											.append(" 】' where mst.mission_id = ").append(map.get("missionId"))
											.toString());
						}
					}
					// All description updates are collected first and sent in one batch.
					this.dao.dbUpdateByBatch(sqls);
				}
			} catch (Exception e) {
				// Errors are only logged. The connection is released in finally either way.
				this.logger.error("", e);
			} finally {
				this.dao.clearConn();
			}
		}
	}

	public void updateLoopMissionComplete() {
		StringBuffer loopSQL = new StringBuffer();
		loopSQL.append(" select lmst.cur_mission_id mission_id ,lmst.mission_state");
		loopSQL.append(" from (");
		loopSQL.append("        select mrt.mission_id,");
		loopSQL.append("               sum(case when mrt.result = 0 then 1 else 0 end) ok,");
		loopSQL.append("               sum(case when mrt.result in (1,-1) then 1 else 0 end) fail,");
		loopSQL.append("               sum(case when mrt.result = 7 then 1 else 0 end) cxOk,");
		loopSQL.append("               sum(case when mrt.result = 6 then 1 else 0 end) cxFail,");
		loopSQL.append("               count(mrt.seq_id) total ");
		loopSQL.append("        from mission_result_table4 mrt ");
		loopSQL.append("        group by mrt.mission_id ");
		loopSQL.append("       ) t ");
		loopSQL.append(" left join  loopmission_state_table lmst on lmst.cur_mission_id = t.mission_id ");
		loopSQL.append(" where lmst.cur_mission_id is not null ");
		// A run counts as finished when all its results are 0, 1 or -1, or all are 7 or 6. Runs
		// already in loop state 3 or 7 are skipped.
		loopSQL.append("       and (t.ok + t.fail = t.total or t.cxOk+t.cxFail=t.total )");
		loopSQL.append("       and lmst.mission_state not in (3,7)  ");

		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("mission_state");
		try {
			List<Map<String, String>> mapList = this.dao.dbSelect(loopSQL.toString(), fields);
			if (mapList != null && mapList.size() > 0) {
				// Both lists start with "0", so the IN clause is never empty. A length above 1
				// means at least one real id was appended.
				StringBuffer missionIds = new StringBuffer("0");
				StringBuffer cancelMissionIds = new StringBuffer("0");
				for (Map<String, String> map : mapList) {
					// Loop rows in state 6 move to 7, and their parent also moves from 6 to 7. All
					// other rows move from state 2 to 3 only.
					if (StringUtils.isNotEmpty(map.get("mission_state"))
							&& map.get("mission_state").equals("6")) {
						cancelMissionIds.append(new StringBuilder(",").append(map.get("mission_id")).toString());
					} else {
						missionIds.append(new StringBuilder(",").append(map.get("mission_id")).toString());
					}
				}

				if (cancelMissionIds.length() > 1) {
					this.dao.dbUpdate(new StringBuilder(
							"update loopmission_state_table mst set mst.mission_state = 7 where mst.mission_state = 6 and mst.cur_mission_id in (")
									.append(cancelMissionIds.toString()).append(")").toString());
					this.dao.dbUpdate(new StringBuilder(
							"update mission_state_table mst set mst.mission_state = 7 , mst.auto_desc='")
									.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
									.append(" i18n_server.UpgradeService.sql.revoke_n81i' where mst.mission_state = 6 and mst.mission_id in ( select lmst.mission_id from loopmission_state_table lmst where lmst.cur_mission_id in(")
									.append(cancelMissionIds.toString()).append(")) ").toString());
				}
				if (missionIds.length() > 1)
					this.dao.dbUpdate(new StringBuilder(
							"update loopmission_state_table mst set mst.mission_state = 3 where mst.mission_state = 2 and mst.cur_mission_id in (")
									.append(missionIds.toString()).append(")").toString());
			}
			// Runs after the loop rows are updated, so runs just moved to 3 or 7 are counted here.
			// A parent is finished when every loop row is in state 3, 7 or 4.
			StringBuffer missionSql = new StringBuffer();
			missionSql.append(" select mst.mission_id,mst.mission_state");
			missionSql.append(" from (");
			missionSql.append("         select lmst.mission_id, ");
			missionSql.append("                sum(decode(lmst.mission_state, 3, 1, 7, 1, 0)) ok,");
			missionSql.append("                sum(decode(lmst.mission_state, 4, 1, 0)) fail,");
			missionSql.append("                count(lmst.cur_mission_id) total");
			missionSql.append("         from loopmission_state_table lmst");
			missionSql.append("         group by lmst.mission_id");
			missionSql.append("       ) t");
			missionSql.append(" left join mission_state_table mst on mst.mission_id = t.mission_id");
			missionSql.append(" where t.ok + t.fail = t.total");
			missionSql.append("       and nvl(mst.mission_id, -1) <> -1");
			missionSql.append("       and mst.is_loop = 1");
			missionSql.append("       and mst.mission_state not in (3, 7, 4)");
			StringBuffer missionIds0 = new StringBuffer("0");

			// Reuses fields, because this query also returns mission_id and mission_state.
			List<Map<String, String>> mapList0 = this.dao.dbSelect(missionSql.toString(), fields);
			if (mapList0 != null && mapList0.size() > 0) {
				// Mails are sent before the parent's state changes. The "not in (3, 7, 4)" filter
				// is what keeps a finished parent from being mailed again.
				EmailService emailService = new EmailService(this.dao);
				for (Map<String, String> map : mapList0) {
					missionIds0.append(new StringBuilder(",").append(map.get("mission_id")).toString());
					if (StringUtils.isNotEmpty(map.get("mission_id"))) {
						emailService.sendEmailForMission(Long.parseLong(map.get("mission_id")),
								"i18n_server.UpgradeService.missionExec_n81i",
								"i18n_server.UpgradeService.missionEnd_n81i");
					}
				}
				this.dao.dbUpdate(new StringBuilder(
						"update mission_state_table mst set mst.mission_state = 7,mst.auto_desc='")
								.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
								.append(" i18n_server.UpgradeService.sql.revoke_n81i' where mst.mission_state = 6 and mst.mission_id in (")
								.append(missionIds0.toString()).append(") ").toString());
				this.dao.dbUpdate(new StringBuilder(
						"update mission_state_table mst set mst.mission_state = 3,mst.auto_desc='")
								.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
								.append(" i18n_server.UpgradeService.sql.revoke_n81i' where mst.mission_state = 2 and mst.mission_id in (")
								.append(missionIds0.toString()).append(")  ").toString());
			}
		} catch (Exception e) {
			this.logger.error("", e);
		} finally {
			this.dao.clearConn();
		}
	}

	public void updateTimeoutLoopMissionState(String timeoutMissIds) {
		if (StringUtils.isNotBlank(timeoutMissIds)) {
			StringBuffer loopSQL = new StringBuffer();
			loopSQL.append(" select lmst.mission_id,lmst.cur_mission_id , lmst.mission_state");
			loopSQL.append(" from loopmission_state_table lmst ");
			// timeoutMissIds are parent mission ids. Only runs still in state 0 or 1 whose
			// end_time has passed are picked up.
			loopSQL.append(new StringBuilder(" where lmst.mission_id in (").append(timeoutMissIds)
					.append(") and lmst.mission_state in (0,1) and lmst.end_time<=to_date('")
					.append(this.format.format(new Date())).append("','yyyy-MM-dd HH24:mi:ss') ").toString());
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("mission_id");
			fields.add("cur_mission_id");
			fields.add("mission_state");
			try {
				List<Map<String, String>> mapList = this.dao.dbSelect(loopSQL.toString(), fields);
				if (mapList != null && mapList.size() > 0) {
					StringBuffer missionIds = new StringBuffer("0");
					StringBuffer cancelMissionIds = new StringBuffer("0");
					for (Map<String, String> map : mapList) {
						if (StringUtils.isNotEmpty(map.get("mission_state"))
								&& map.get("mission_state").equals("6")) {
							cancelMissionIds
									.append(new StringBuilder(",").append(map.get("cur_mission_id")).toString());
						} else {
							missionIds.append(new StringBuilder(",").append(map.get("cur_mission_id")).toString());
						}
					}
					if (cancelMissionIds.length() > 1) {
						this.dao.dbUpdate(new StringBuilder(
									"update loopmission_state_table mst set mst.mission_state = 7 where mst.mission_state = 6 and mst.cur_mission_id in (")
											.append(cancelMissionIds.toString()).append(")")
											.toString());
						this.dao.dbUpdate(new StringBuilder(
									"update mission_state_table mst set mst.mission_state = 7 , mst.auto_desc='")
											.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
											.append(" i18n_server.UpgradeService.sql.revoke_n81i' where mst.mission_state = 6 and mst.mission_id in ( select lmst.mission_id from loopmission_state_table lmst where lmst.cur_mission_id in(")
											.append(cancelMissionIds.toString()).append(")) ").toString());
					}
					// Every remaining selected run is set to 4, with no state condition. State 4
					// then counts as a finished outcome in the parent check below.
					if (missionIds.length() > 1) {
						this.dao.dbUpdate(new StringBuilder(
								"update loopmission_state_table mst set mst.mission_state = 4 where mst.cur_mission_id in (")
										.append(missionIds.toString()).append(")").toString());
					}
				}
				StringBuffer missionSql = new StringBuffer();
				missionSql.append(" select mst.mission_id,mst.mission_state");
				missionSql.append(" from (");
				missionSql.append("         select lmst.mission_id, ");
				missionSql.append("                sum(decode(lmst.mission_state, 3, 1, 7, 1, 0)) ok,");
				missionSql.append("                sum(decode(lmst.mission_state, 4, 1, 0)) fail,");
				missionSql.append("                count(lmst.cur_mission_id) total");
				missionSql.append("         from loopmission_state_table lmst");
				missionSql.append("         group by lmst.mission_id");
				missionSql.append("       ) t");
				missionSql.append(" left join mission_state_table mst on mst.mission_id = t.mission_id");
				missionSql.append(" where t.ok + t.fail = t.total");
				missionSql.append("       and nvl(mst.mission_id, -1) <> -1");
				missionSql.append("       and mst.is_loop = 1");
				missionSql.append("       and mst.mission_state not in (3, 7, 4)");

				ArrayList<String> missFields = new ArrayList<String>();
				missFields.add("mission_id");
				missFields.add("mission_state");
				StringBuffer missionIds0 = new StringBuffer("0");

				List<Map<String, String>> mapList0 = this.dao.dbSelect(missionSql.toString(), missFields);
				if (mapList0 != null && mapList0.size() > 0) {
					EmailService emailService = new EmailService(this.dao);
					for (Map<String, String> map : mapList0) {
						missionIds0.append(new StringBuilder(",").append(map.get("mission_id")).toString());
						if (StringUtils.isNotEmpty(map.get("mission_id"))) {
							emailService.sendEmailForMission(Long.parseLong(map.get("mission_id")),
									"i18n_server.UpgradeService.missionExec_n81i",
									"i18n_server.UpgradeService.missionExec_n81i");
						}
					}
					this.dao.dbUpdate(new StringBuilder(
							"update mission_state_table mst set mst.mission_state = 7,mst.auto_desc='")
									.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
									.append(" i18n_server.UpgradeService.sql.revoke_n81i' where mst.mission_state = 6 and mst.mission_id in (")
									.append(missionIds0.toString()).append(") ").toString());
					this.dao.dbUpdate(new StringBuilder(
							"update mission_state_table mst set mst.mission_state = 3,mst.auto_desc='")
									.append(this.format.format(Long.valueOf(System.currentTimeMillis())))
									.append(" i18n_server.UpgradeService.sql.executed_n81i' where mst.mission_state = 2 and mst.mission_id in (")
									.append(missionIds0.toString()).append(")  ").toString());
				}
			} catch (Exception e) {
				this.logger.error("", e);
			} finally {
				this.dao.clearConn();
			}
		}
	}

	public void checkTimeoutLoopMisssionAndAddResult() {
		Date sysdateD = new Date();
		String sysdate = this.format.format(sysdateD);
		StringBuffer missionTimeoutCheckSQL = new StringBuffer();
		missionTimeoutCheckSQL.append(" select mst.mission_id, mst.mission_state");
		missionTimeoutCheckSQL.append(" from mission_state_table mst");
		missionTimeoutCheckSQL.append(" where mst.is_loop=1");
		missionTimeoutCheckSQL.append("       and mst.mission_type=4");
		missionTimeoutCheckSQL.append("       and mst.mission_state in(2,6)");
		// The formatted time is read with the pattern 'yyyy-MM-dd HH24:mi:ss', so
		// Constants.COMMON_DATE_FORMAT must produce that same layout.
		missionTimeoutCheckSQL
				.append(new StringBuilder("       and mst.end_time<to_date('").append(sysdate)
						.append("','yyyy-MM-dd HH24:mi:ss') ").toString());
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("mission_state");
		try {
			StringBuffer timeoutMissIds = new StringBuffer("0");
			List<Map<String, String>> timeoutMissMapList = this.dao.dbSelect(missionTimeoutCheckSQL.toString(), fields);
			if (timeoutMissMapList != null && timeoutMissMapList.size() > 0) {
				for (Map<String, String> map : timeoutMissMapList)
					timeoutMissIds.append(new StringBuilder(",").append(map.get("mission_id")).toString());
				System.out.println(timeoutMissIds.toString());
				// Results are queued before the states change. Otherwise the later end_time and
				// state filters could drop runs that still need a timeout result.
				List<MissionResult2> mrList = getAllMissRltsForLoopTask(timeoutMissIds.toString());
				for (MissionResult2 mr : mrList) {
					// Each pending result is queued as failed (1) with the timeout description.
					mr.setResult(1L);
					mr.setDescription("i18n_server.MissionConstants.ERROR_RESULT_EXEC_TIMEOUT_n81i");
					Common.addResultToResultList(mr);
				}
				// Called only when at least one id was found, so the list is never just "0".
				updateTimeoutLoopMissionState(timeoutMissIds.toString());
			}
		} catch (Exception e) {
			this.logger.error("Check the timeout task in the cycle task and store the result of the timeout task into the cache exception",
							e);
		} finally {
			this.dao.clearConn();
		}
	}

	public void clearTimeoutLoopMisssion(Long missionId) {
		try {
			// A null id does nothing.
			if (missionId != null) {
				List<MissionResult2> mrList = getAllMissRltsForLoopTask(missionId.toString());
				for (MissionResult2 mr : mrList) {
					mr.setResult(1L);
					mr.setDescription("i18n_server.MissionConstants.ERROR_RESULT_EXEC_TIMEOUT_n81i");
					Common.addResultToResultList(mr);
				}
				updateTimeoutLoopMissionState(missionId.toString());
			}
		} catch (Exception e) {
			this.logger.error("Clear the specified cycle task and store the result of timeout task into cache exception",
					e);
		} finally {
			this.dao.clearConn();
		}
	}

	private ArrayList<MissionResult2> getAllMissRltsForLoopTask(String missionIds) {
		// Returns null for a blank list or the bare "0" placeholder. Returns an empty list when
		// nothing matches or the query throws.
		if (StringUtils.isBlank(missionIds) || "0".equals(missionIds))
			return null;
		ArrayList<MissionResult2> mrList = new ArrayList<MissionResult2>();
		StringBuffer searchSQL = new StringBuffer();
		searchSQL.append("select lmst.mission_id, ");
		// Times leave the database as DB_DATE_FORMAT text but are parsed with COMMON_DATE_FORMAT,
		// so the two formats must agree.
		searchSQL.append(new StringBuilder("       to_char(lmst.START_TIME,'").append(Constants.DB_DATE_FORMAT)
				.append("') START_TIME, ").toString());
		searchSQL.append(new StringBuilder("       to_char(lmst.END_TIME,'").append(Constants.DB_DATE_FORMAT)
				.append("') END_TIME, ").toString());
		searchSQL.append("       nt.node_ip, ");
		searchSQL.append("       mrt.seq_id, ");
		// A missing result is read as 3, so only runs still pending (3 or 5) are returned.
		searchSQL.append("       nvl(mrt.result,3) result ");
		searchSQL.append("from mission_result_table4  mrt ");
		// Results are stored under the loop's current run id. The join maps each one back to the
		// parent mission_id, which becomes the MissionResult2 mission id.
		searchSQL.append("left join loopmission_state_table lmst on lmst.cur_mission_id = mrt.mission_id ");
		searchSQL.append("left join (select distinct node_ip,ipn,seq_id from node_table n) nt on nt.seq_id=mrt.seq_id ");
		searchSQL.append(new StringBuilder("where lmst.mission_id in(").append(missionIds).append(") ").toString());
		searchSQL.append("      and nvl(mrt.result,3) in(3,5)");
		searchSQL.append(new StringBuilder("      and lmst.end_time<=to_date('").append(this.format.format(new Date()))
				.append("','yyyy-MM-dd HH24:mi:ss') ").toString());

		ArrayList<String> fields = new ArrayList<String>();
		fields.add("mission_id");
		fields.add("START_TIME");
		fields.add("END_TIME");

		fields.add("node_ip");
		fields.add("result");
		fields.add("seq_id");

		ArrayList<Map<String, String>> rs = null;
		try {
			this.logger.debug(searchSQL.toString());
			rs = this.dao.dbSelect(searchSQL.toString(), fields);
			if (rs != null && rs.size() > 0) {
				for (Map<String, String> maps : rs) {
					MissionResult2 result = new MissionResult2();
					result.setMissionId(Long.parseLong(maps.get("mission_id")));
					result.setUuid(maps.get("seq_id") == null ? null
							: Long.valueOf(Long.parseLong(maps.get("seq_id"))));
					result.setResult(maps.get("result") == null ? null
							: Long.valueOf(Long.parseLong(maps.get("result"))));
					result.setEndTime(maps.get("END_TIME") == null ? null
							: Long.valueOf(format.parse(maps.get("END_TIME")).getTime()));
					result.setStartTime(maps.get("START_TIME") == null ? null
							: Long.valueOf(format.parse(maps.get("START_TIME")).getTime()));
					// Every result built here is marked as type 4 with the loop flag set.
					result.setMissionType(4L);
					result.setLoopFlag(1L);
					mrList.add(result);
				}
				return mrList;
			}

		} catch (Exception e) {
			this.logger.error("", e);
		} finally {
			this.dao.clearConn();
		}
		return mrList;
	}
}
