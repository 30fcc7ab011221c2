/*
 * Runnable for a monitoring setting edit whose payload holds "old" and "new" SetInfo objects. When
 * the node groups or node IPs differ, the old setting is first sent with checkState "0" to the
 * nodes it covers. Then the new setting is reloaded from the database by id, the related caches in
 * Common are refreshed, and after a five-second pause it is sent with its alarms. changeSetInfo
 * routes active settings (checkWay "0") to ThreadService, and sends passive ones to each matching
 * node over ChangeSocketThread.
 */
package com.obretia.server.thread.change;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.ChangeService;
import com.obretia.server.service.CommonService;
import com.obretia.server.service.ThreadService;
import com.obretia.server.thread.change.socket.ChangeSocketThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ChangeForSetInfo implements Runnable {

	private final Logger logger = Logger.getLogger(ChangeForSetInfo.class);
	private String datas;
	private Long recordId;

	public ChangeForSetInfo(Long recordId, String datas) {
		this.recordId = recordId;
		this.datas = datas;

	}

	@Override
	public void run() {
		Thread.currentThread().setName("Monitoring Settings Change");
		// Parsing runs before the try, so a malformed payload throws out of run itself and the
		// record is left in place.
		JSONObject jObject = JSONObject.fromObject(datas);
		SetInfo o = (SetInfo) JSONObject.toBean(jObject.getJSONObject("old"),SetInfo.class);
		SetInfo n = (SetInfo) JSONObject.toBean(jObject.getJSONObject("new"),SetInfo.class);
		CommonDao dao = null;
		try {
			dao=new CommonDao();
			ChangeService service = new ChangeService(dao);
			if (n == null) {
				logger.warn(
						"Monitoring settings to change invalid data："
								+ jObject.toString());
				if (recordId != null) {
					service.deleteEventRecordByIds(recordId.toString());
				}
				return;
			}
			// flag true means the node scope is unchanged; blank group ids compare as "0" and
			// blank IP lists as "", so old groups "1,2" with IPs null and new groups "1,2" with
			// IPs "" keep flag true. A missing old setting also keeps it true, so no stop is sent.
			boolean flag = true;
			if (o == null) {
				flag = true;
			} else {
				String oldGIds = StringUtils.isBlank(o.getNodeGroupsId()) ? "0"
						: o.getNodeGroupsId();
				String newGIds = StringUtils.isBlank(n.getNodeGroupsId()) ? "0"
						: n.getNodeGroupsId();
				if (oldGIds.equals(newGIds)) {
					String oldNIPs = StringUtils.isBlank(o.getNodeIpsId()) ? "" : o.getNodeIpsId();
					String newNIPs = StringUtils.isBlank(n.getNodeIpsId()) ? "" : n.getNodeIpsId();
					if (oldNIPs.equals(newNIPs)) {
						flag = true;
					} else {
						flag = false;
					}
				} else {
					flag = false;
				}
			}
			if (!flag) {// 节点范围变化，先下发停用旧监测设置
				logger.debug("停用旧监测设置操作");
				// The old setting is changed in place to state "0"; this stop payload carries no
				// alarmInfo.
				o.setCheckState("0");
				JSONObject jsonObj = new JSONObject();
				List<SetInfo> setInfoList  = new ArrayList<SetInfo>();
				setInfoList.add(o);
				jsonObj.put("number", Calendar.getInstance().getTimeInMillis());
				jsonObj.put("setInfo", setInfoList);
				changeSetInfo(o, jsonObj, service);
			}
			// Only the new setting's id is used; its current state is read back from the database.
			SetInfo news = service.getSetInfoById(n.getId());
			//获取跟改变更相关的最新的告警信息
			List<AlarmInfo> alarmInfoList = service.getAlarmInfoListBySetInfoId(news.getId());
			service.updateCheckTableInfo(Common.getInsertTable(),news.getCheckTypeName());
			service.updateSetInfoName(Common.getSetInfoNameMape(), null);
			service.updateTableColumnsMap(Common.getTableMap(),news.getCheckTypeName());
			service.updateAlarmInfo(Common.getAlarmInfoMap(), news.getId());
			// Blocks this thread for five seconds between the cache refresh and queuing the new
			// setting; an interrupt is caught below, skipping the push and the record deletion.
			Thread.currentThread().sleep(5000);
			logger.debug("下发新监测设置操作");
			JSONObject jsonObj = new JSONObject();
			List<SetInfo> setInfoList  = new ArrayList<SetInfo>();
			setInfoList.add(news);
			jsonObj.put("number", Calendar.getInstance().getTimeInMillis());
			jsonObj.put("setInfo", setInfoList);
			jsonObj.put("alarmInfo", alarmInfoList);
			changeSetInfo(news, jsonObj, service);//下发新监测设置
			if (recordId != null) {
				service.deleteEventRecordByIds(recordId.toString());
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (dao != null) {
				dao.close();
				dao = null;
			}
		}
	}

	// 监测设置变更
	public void changeSetInfo(SetInfo info, JSONObject jObject, CommonService service) {
		logger.info("监测设置"+info.getId()+" 指定CheckTypeName："+ info.getCheckTypeName());
		logger.info("监测设置"+info.getId()+" 状态："+ (StringUtils.isEmpty(info.getCheckState())?"无效操作":("1".equals(info.getCheckState())?"启动操作":"停用操作")));
		logger.info("监测设置"+info.getId()+" 节点组ID："+ info.getNodeGroupsId());
		logger.info("监测设置"+info.getId()+" 指定Ip："+ info.getNodeIpsId());
		// Active settings never reach clients; they only update the local monitoring thread.
		if ("0".equals(info.getCheckWay())) {// 主动监测
			new ThreadService().updateThread(info);
		} else {
			List<NodeModel> ipList = service.getNodeModelListBySetInfo(info);
			logger.debug("监测设置"+info.getId()+" 节点变更数量"+ ipList.size());
			for (Iterator<NodeModel> ipIte = ipList.iterator(); ipIte.hasNext();) {
				NodeModel ip = ipIte.next();
				// The node filter matches the one used in ChangeForActiveAlarmInfo: non-null IP,
				// node type 0, and an IP inside the segment.
				if (ip != null && ip.getNodeIp() != null
						&& ip.getNodeType() != null
						&& ip.getNodeType().longValue() == 0
						&& Common.hasIpInIpSegment(ip.getNodeIp())) {
					Common.runChangeRunnable(new ChangeSocketThread(null, ip.getNodeIp(),
									Constants.SSL_CLIENT_PORT,
									"char:updateConfig", jObject));
				}
			}
		}
	}

	// 向指定客户端下发配置变更
	public void sendToClient(String ip, Object jObject) {
		// Sends any payload to a single IP with no node-type or segment check; failures are only
		// logged at debug level.
		try {
			Common.runChangeRunnable(new ChangeSocketThread(null, ip, Constants.SSL_CLIENT_PORT,
							"char:updateConfig", jObject));
		} catch (Exception e) {
			logger.debug("配置变更下发"+ip+"异常"+ e.getMessage());
		}
	}
}
