/*
 * Runnable that reads a JSON payload holding showAutoAlarm and webHandleTime and pushes those two
 * values, with the command SocketCMD.WEB_NOTICE_ACTIVE_ALARM_START_ALERT, to every effective node
 * that passes the node filter in changeActiveAlarmStartInfo. Each node gets its own
 * ChangeSocketThread handed to Common.runChangeRunnable. A CommonDao is opened for each run and
 * closed in finally. The event record named by recordId is deleted after a blank payload or after
 * the pushes are queued; an exception skips that deletion, so the record stays.
 */
package com.obretia.server.thread.change;

import com.obretia.server.bean.NodeModel;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.ChangeService;
import com.obretia.server.service.CommonService;
import com.obretia.server.thread.change.socket.ChangeSocketThread;
import com.obretia.server.thread.socket.SocketCMD;

import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * web端 主动告警相关变更
 * 
 */
public class ChangeForActiveAlarmInfo implements Runnable {

	private final Logger logger = Logger
			.getLogger(ChangeForActiveAlarmInfo.class);

	private String datas;
	private Long recordId;

	public ChangeForActiveAlarmInfo(Long recordId, String datas) {
		this.datas = datas;
		this.recordId = recordId;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("Whether NC Reports Active Alarm Changes");
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			ChangeService service = new ChangeService(dao);
			// A null, empty or whitespace-only payload is logged, and its record is deleted
			// without sending anything.
			if (StringUtils.isBlank(datas)) {
				logger.warn("Whether NC reports active alarm change invalid data：" +datas);
				if (recordId != null) {
					service.deleteEventRecordByIds(recordId.toString());
				}
				return;
			}
			JSONObject jObject = JSONObject.fromObject(datas);
			// A missing key yields null here; a value of another type throws ClassCastException,
			// which the catch below logs while the record is left in place.
			Boolean showAutoAlarm = (Boolean) jObject.get("showAutoAlarm");
			String webHandleTime = (String) jObject.get("webHandleTime");
			logger.debug("下发NC是否报主动告警操作：" + showAutoAlarm + " web端操作时间："
					+ webHandleTime);
			// Only these two keys are forwarded, so any other fields in datas are dropped from
			// what nodes receive.
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("showAutoAlarm", showAutoAlarm);
			jsonObj.put("webHandleTime", webHandleTime);
			changeActiveAlarmStartInfo(jsonObj, service);
			if (recordId != null) {
				service.deleteEventRecordByIds(recordId.toString());
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if(dao != null){
				dao.close();
				dao = null;
			}
		}
	}

	/**
	 * web端 主动告警相关变更
	 * 
	 */
	public void changeActiveAlarmStartInfo(JSONObject jObject, CommonService service) {
		List<NodeModel> ipList = service
				.getAllEffectiveNodeInfo();
		logger.debug("NC是否报主动告警 节点变更数量" + ipList.size());
		
		for (Iterator<NodeModel> ipIte = ipList.iterator(); ipIte.hasNext();) {
			NodeModel ip = ipIte.next();
			// Skips null entries, null IPs, null or nonzero node types, and IPs that
			// Common.hasIpInIpSegment rejects; only type 0 nodes inside the segment are sent the
			// command.
			if (ip != null && ip.getNodeIp() != null
					&& ip.getNodeType() != null
					&& ip.getNodeType().longValue() == 0
					&& Common.hasIpInIpSegment(ip.getNodeIp())) {
				Common.runChangeRunnable(new ChangeSocketThread(null, ip
						.getNodeIp(), Constants.SSL_CLIENT_PORT, SocketCMD.WEB_NOTICE_ACTIVE_ALARM_START_ALERT,
						jObject));
			}
		}
	}
}
