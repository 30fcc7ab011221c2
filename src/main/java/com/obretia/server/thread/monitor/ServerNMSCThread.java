/*
 * Produces handshake monitoring results for server nodes from the cached heartbeat state rather
 * than from a live exchange. run does nothing unless Common.SERVER_UN_UPGRADE_FLAG is set. It then
 * visits each node of type 0 and sends it to handShakeFail when the heartbeat online flag is null
 * or false, or to doNmsClientDetect when it is true. Both paths fill a DetectInfo and pass it,
 * with the instruction set and node IP, to Common.createNmsClientDetectData. getNmsclientNodeList
 * separately builds an IP-to-instruction-set map for sets whose planned check time has arrived.
 */
package com.obretia.server.thread.monitor;

import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.service.CommonService;
import com.obretia.server.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 服务器节点NmsClient握手监测线程，并创建监测信息
 * 
 */
public class ServerNMSCThread implements Runnable {
	private static Logger logger = Logger.getLogger(ServerNMSCThread.class);
	/*************************** 此线程自有变量 ***********************************/
	// 此次监测线程的线程名，进线程时赋值
	private String name;
	// 此次监测指令集，进线程时赋值
	private SetInfo setInfo;
	// 监测目标节点列表
	private List<NodeModel> nodeList; 

	private Long startTime;

	/**
	 * 构造函数，初始化参数
	 * 
	 * @param name
	 * @param info
	 * @param startTime
	 * @param nodeList
	 */
	public ServerNMSCThread(String name, SetInfo info, Long startTime,
			List<NodeModel> nodeList) {
		this.name = name;
		this.setInfo = info;
		this.nodeList = nodeList;
		this.startTime = startTime;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ServerNMSCThread->" + name);
		// One catch covers the whole loop, so an exception thrown from handShakeFail ends the pass
		// for every node after it; doNmsClientDetect catches its own errors.
		try {
			if (Common.SERVER_UN_UPGRADE_FLAG) {
				for (NodeModel model : nodeList) {
					// The null check precedes the comparison to avoid an unboxing exception; nodes
					// of other types are skipped without logging.
					if(null!=model.getNodeType()&&model.getNodeType()==0){
						String ip = model.getNodeIp();
						Boolean heartFlag = Common.getHbInfo(ip,"online");
						logger.debug(ip + ",heartbeat: "+ heartFlag);
						// A missing heartbeat entry is treated the same as an offline node.
						if (null == heartFlag || !heartFlag) {
							this.handShakeFail(setInfo, ip);
						}else{
							doNmsClientDetect(ip, setInfo);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("",e);		
		}
	}
	
	/**
	 * 握手失败时，生成失败的监测数据
	 * @param setInfo 组件指令集，用于生成监测数据对象
	 * @param ip 节点IP地址，用于生成监测数据对象
	 */
	public void handShakeFail(SetInfo setInfo,String ip){
		
		// This local start time hides the startTime field, so the failure record is stamped with
		// the moment the failure is handled, not with the planned start.
		Long startTime = System.currentTimeMillis();
		String currentTimeStr = System.currentTimeMillis()+"";
		DetectInfo detectInfo = new DetectInfo();
		// The description joins message keys with the start time and the current time, which are
		// read separately and so can differ slightly.
		String stateInfo = "i18n_server.NoDetectDataCollectManagerThread.start_n81i" + DateUtil.getStringByLong(startTime)
		+" i18n_server.NoDetectDataCollectManagerThread.shakehand_n81i" + DateUtil.getCurrentTime()
		+" i18n_server.NoDetectDataCollectManagerThread.faild_n81i";
		
		detectInfo.setDescInfo(stateInfo);
		detectInfo.setTestTimes(1);
		detectInfo.setCheckTime(System.currentTimeMillis());
		Common.createNmsClientDetectData(setInfo, ip, detectInfo, startTime);
	}

	/**
	 * 握手成功时，生成成功的监测数据
	 * 
	 * @param ip
	 *            服务器节点ip
	 * @param setInfo
	 */
	
	public static void doNmsClientDetect(String ip,SetInfo setInfo){
		logger.info("开始握手监测>"+ip);
		DetectInfo detectInfo = null;
		// The success record is assembled entirely from the current time; no request is sent to
		// the node here.
		try {
			//监测时间
			long dcTime = System.currentTimeMillis();
			//生成的待推送给服务器的的监测数据对象
			detectInfo = new DetectInfo();
			//生成监测数据
			StringBuffer nmsClientDetailDetectInfo = new StringBuffer();
			// The detail record has six @#@-separated fields: the command, a success marker
			// carrying the check time, the value 0, the check time twice, and a seconds value
			// computed with the same instant as both start and end.
			nmsClientDetailDetectInfo.append("char:handshake");
			nmsClientDetailDetectInfo.append("@#@");
			nmsClientDetailDetectInfo.append("success:char:handshake|"+dcTime);
			nmsClientDetailDetectInfo.append("@#@");
			nmsClientDetailDetectInfo.append("0");
			nmsClientDetailDetectInfo.append("@#@");
			nmsClientDetailDetectInfo.append(dcTime);
			nmsClientDetailDetectInfo.append("@#@");
			nmsClientDetailDetectInfo.append(dcTime);
			nmsClientDetailDetectInfo.append("@#@");
			nmsClientDetailDetectInfo.append(DateUtil.getSecondsFromBeinToEnd(new Date(dcTime).getTime(), new Date(dcTime).getTime()));
			detectInfo.getDetailDatas().add(nmsClientDetailDetectInfo.toString());
			// The same dcTime is used for both the start and the handshake timestamps in the
			// description.
			detectInfo.setDescInfo("i18n_server.Common.nmsShakeHandBegin_n81i"+DateUtil.getStringByLongStr(dcTime+"") +
					" i18n_server.Common.nmsShakeHand_n81i"+DateUtil.getStringByLongStr(dcTime+"")+" i18n_server.Common.nmsShakeHandSuccess_n81i ");
			//推送监测数据
			Common.createNmsClientDetectData(setInfo,ip,detectInfo,System.currentTimeMillis());
		} catch (Exception e) {
			logger.error("Generating node："+ip+"information anomaly",e);
		}
	}
	
	/**
	 * 获取立即进行监测的NMSC进程节点列表
	 * 
	 * @param service
	 *            公共服务实例
	 */
	private Map<String, SetInfo> getNmsclientNodeList(CommonService service) {
		// The result maps node IP to the instruction set that selected it. It is empty when the
		// NMSC flag is off or no sets are returned.
		List<NodeModel> nodeList = new ArrayList<NodeModel>();
		Map<String, SetInfo> nodeMap = new HashMap<String, SetInfo>();
		try {
			// 是否开启NMSC进程信息监测模块标识
			if (Constants.FLAG_NMSC == 1) {

				// 获取指令集列表
				List<SetInfo> setList = service
						.getDrivingSetInfo(Constants.DETEC_NMSC_STR);
				if (null != setList && setList.size() > 0) {
					List<NodeModel> nodeTmpList = new ArrayList<NodeModel>();
					for (Iterator setIte = setList.iterator(); setIte
							.hasNext();) {
						SetInfo setInfo = (SetInfo) setIte.next();
						// initialDelay stays 0 when no planned time is set. A planned time 300000
						// ms ahead gives 300000, and the log reports 5 minutes; a planned time in
						// the past is clamped to 0.
						long initialDelay = 0;
						// 如果计划监测时间大于当前时间，那么任务的初次执行时间 initialDelay 为计划监测时间减去当前时间
						if (setInfo.getPlanCheckTime() != null) {
							initialDelay = setInfo.getPlanCheckTime()
									- (new Date().getTime());// 毫秒
							initialDelay = (initialDelay > 0 ? initialDelay : 0);// 如果计划监测时间小于当前时间，那么任务的初次执行时间
																					// initialDelay
																					// 为0
						}
						// Only sets that are due contribute nodes; a set that is not yet due gets
						// an empty list, so the IP loop below adds nothing for it.
						if (initialDelay <= 0) {
							nodeTmpList = service
									.getNodeModelListBySetInfo(setInfo);
							nodeList.addAll(nodeTmpList);
						} else {
							nodeTmpList = new ArrayList<NodeModel>();
							logger.info("握手监测，未到首次监测时间" + "，距离首次监测时间还有："
									+ initialDelay / (1000 * 60) + "分钟");
						}
						// 解析ip
						for (NodeModel node : nodeTmpList) {
							// The map is keyed by IP, so when two sets include the same node, the
							// later set replaces the earlier one.
							nodeMap.put(node.getNodeIp(), setInfo);
						}
					}
					logger.debug("本次服务器握手监测的节点数为：" + nodeMap.size());
					return nodeMap;
				}
			} else {
				logger.info("未开启握手监测标识");
			}
		} catch (Exception e) {
			logger.error("Obtaining a node exception for handshake monitoring", e);
		}
		// After an exception, the map is returned with whatever entries were added before it
		// failed.
		return nodeMap;
	}
}
