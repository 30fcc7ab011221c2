/*
 * Processes one batch of new event records per call, dispatching each record by its type and
 * command. Script-distribution records are handed to ChangePluginScriptFile first, which deletes
 * and retries them itself. W2S records start change, mission, data-controller or alarm handlers on
 * Common.service, while S2C records are pushed to the NC node identified by the record's seq id.
 * Records this loop marks are deleted in one batch at the end; the rest stay in the table.
 */
package com.obretia.server.thread.change;

import com.obretia.server.bean.EventRecordLibrary;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.ChangeService;
import com.obretia.server.thread.ResetServerThread;
import com.obretia.server.thread.change.socket.ChangeSocketThread;
import com.obretia.server.thread.mission.LoadNewMissionThread;

import java.util.List;
import java.util.concurrent.Callable;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ChangeThread implements Callable<Object> {

	Logger logger = Logger.getLogger(ChangeThread.class);

	ChangeService changeService = null;

	String name;

	/**
	 * The set command is modified
	 */

	private String WEB_NOTICE_SET_INFO_ALERT = "char:setInfoAlert";

	/**
	 * The node group status changes
	 */
	private String WEB_NOTICE_NODE_AND_GROUP_STATE_ALERT = "char:nodeAndGroupAlert";

	/**
	 * Monitoring parameters change
	 */
	private String WEB_NOTICE_CHECK_TYPE_ALERT = "char:checkTypeIdAlert";

	/**
	 * The task changes
	 */
	private String WEB_NOTICE_MISSION_INFO_ALERT = "char:missionInfoAlert";

	/**
	 * Notice to modify the Dc
	 */
	private String WEB_NOTICE_DATACONTROLLER = "char:Datacontroller";

	/**
	 * Active alarm start changes
	 */

	private String WEB_NOTICE_ACTIVE_ALARM_START_ALERT = "char:isActiveAlarmStart";

	public ChangeThread(String name) {
		this.name = name;
	}

	@Override
	public Object call() throws Exception {
		Thread.currentThread().setName(name);
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			ChangeService service = new ChangeService(dao);

			List<EventRecordLibrary> mrlList = service.getNewEventRecordList();

			// Script records are handled first. That method deletes only the script records
			// (char:sendPluginScriptFile); the others are handled below.
			ChangePluginScriptFile.sendPluginFileBaseOnEventRecord(mrlList);

			StringBuffer ids = new StringBuffer();

			if (mrlList != null && mrlList.size() > 0) {
				for (EventRecordLibrary record : mrlList) {

					// Records not marked here stay in the table; the set-info, node-group and
					// check-type handlers and the NC push are given the record id instead.
					boolean delFlag = false;

					try {
						// web part
						if ("W2S".equals(record.getRecordType())) {
							if (WEB_NOTICE_SET_INFO_ALERT.equals(record.getRecordCommand())) {
								Common.service.submit(new ChangeForSetInfo(record.getId(), record.getRecordContent()));

							} else if (WEB_NOTICE_NODE_AND_GROUP_STATE_ALERT.equals(record.getRecordCommand())) {
								String datas = record.getRecordContent();
								// Content is colon-separated; the first field is the node group id.
								String[] data = datas.split(":");
								Common.service.submit(new ChangeForNodeGroup(record.getId(), data));
							} else if (WEB_NOTICE_CHECK_TYPE_ALERT.equals(record.getRecordCommand())) {
								String datas = record.getRecordContent();
								String[] data = datas.split(":");
								Common.service.submit(new ChangeForCheckType(record.getId(), data));
							} else if (WEB_NOTICE_MISSION_INFO_ALERT.equals(record.getRecordCommand())) {
								String datas = record.getRecordContent();
								String[] data = datas.split(":");
								// The first colon field is parsed as a mission id; a non-numeric
								// value throws NumberFormatException, which the catch below turns
								// into a deletion.
								if (StringUtils.isNotEmpty(data[0])) {
									Common.service.submit(new LoadNewMissionThread(Long.parseLong(data[0])));
								}
								delFlag = true;
							} else if (WEB_NOTICE_DATACONTROLLER.equals(record.getRecordCommand())) {
								String datas = record.getRecordContent();
								if (StringUtils.isNotEmpty(datas)) {
									Common.service.submit(new ResetServerThread(Integer.parseInt(datas)));
								}
								delFlag = true;
							} else if (WEB_NOTICE_ACTIVE_ALARM_START_ALERT.equals(record.getRecordCommand())) {
								// 延时后再处理故障同步开启
								Thread.sleep(5000);
								// The five-second sleep above blocks this whole loop, and an
								// InterruptedException from it is not a RuntimeException, so it
								// reaches the outer catch and skips the batch delete.
								String datas = record.getRecordContent();
								if (StringUtils.isNotEmpty(datas)) {
									Common.service
											.submit(new ChangeForActiveAlarmInfo(record.getId(), record.getRecordContent()));
								}
								delFlag = true;

							} else {
								// Unknown W2S commands, including W2S script records already
								// deleted by ChangePluginScriptFile, are marked for deletion.
								delFlag = true;
							}
						}
						// NC part
						else if ("S2C".equals(record.getRecordType())) {
							// The continue skips the delete check, so these records are never
							// added to the id list here.
							if ("char:sendPluginScriptFile".equals(record.getRecordCommand())) {
								// 这种推送是监测脚本引起，不需要向 NC 推送。ChangePluginScriptFile 已处理
								continue;
							} else if (record.getSeqId() == null || record.getSeqId() == 0) {
								// seqid（nodeID）无效时不推送
							} else {
								// Resolves the node ip from the seq id and pushes the command with
								// its JSON content on the SSL client port; the record is not
								// marked for deletion here.
								String ip = Common.getNodeIpByUUID(record.getSeqId());
								Common.runChangeRunnable(new ChangeSocketThread(record.getId(), ip, Constants.SSL_CLIENT_PORT,
										record.getRecordCommand(), JSONObject.fromObject(record.getRecordContent())));
							}
						}

					} catch (RuntimeException e) {
						logger.error("", e);
						// A malformed record is deleted instead of being retried on every pass.
						delFlag = true;
					}

					if (delFlag) {
						// Ids are quoted and comma-prefixed: ids 7 and 9 build ",'7','9'", which
						// becomes "'7','9'" once the leading comma is removed.
						ids.append(",'" + record.getId() + "'");
					}

				}

				if (ids.length() > 0) {
					ids.deleteCharAt(0);
					logger.debug("待删除的 recordid" + ids);
					service.deleteEventRecordByIds(ids.toString());
				}
			}

		} catch (Exception e) {
			logger.error("Change operation exception", e);
		} finally {
			if (dao != null) {
				dao.close();
				dao = null;
			}
		}
		return null;
	}
}
