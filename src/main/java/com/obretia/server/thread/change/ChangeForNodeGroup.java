/*
 * Runnable for a node group change, with data[0] as the group id, or a single node change, with
 * data[1] as the node id. It resolves the affected nodes and refreshes the per-IP caches in Common
 * for each of them. For nodes of type 0 or null type it also derives node and check states from
 * the group's validity and pushes the remaining passive settings and their latest alarms over a
 * ChangeSocketThread with "char:updateConfig". Active settings (checkWay "0") are restarted
 * locally through ThreadService instead of being sent. Each node and each setting runs in its own
 * try, so one failure does not stop the rest.
 */
package com.obretia.server.thread.change;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.NodegroupModel;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.ChangeService;
import com.obretia.server.service.ThreadService;
import com.obretia.server.thread.change.socket.ChangeSocketThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 节点状态的变更
 * 
 */
public class ChangeForNodeGroup implements Runnable {

    private final Logger   logger  = Logger.getLogger(ChangeForNodeGroup.class);
    private String[]       data    = null;
    private Long           recordId;

    public ChangeForNodeGroup(Long recordId, String[] data) {
        this.recordId = recordId;
        this.data = data;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Node State Change");
        CommonDao dao = null;
        try {
            dao=new CommonDao();
            ChangeService service = new ChangeService(dao);
            // An empty group id counts as invalid: the record is deleted and nothing is sent.
            if (data == null || StringUtils.isEmpty(data[0])) {
                logger.warn("Not effective node state change information："
                                +(data == null ? null : Arrays.toString(data)));
                if (recordId != null) {
                    service.deleteEventRecordByIds(recordId.toString());
                }
                return;
            }
            Long nodeGroupId = Long.parseLong(data[0]);
            NodegroupModel nodeGroup = service.getNodeGroupInfoById(nodeGroupId);
            if (nodeGroup == null) {
                logger.warn("No query to the end of the node group change operation groupId："+nodeGroupId);
                // If the group is unknown, the event record is deleted and this returns.
                if (recordId != null) {
                    service.deleteEventRecordByIds(recordId.toString());
                }
                return;
            }
            // A non-empty second element selects single-node mode; a missing or empty one means
            // every node of the group.
            String nodeIdStr = data.length <= 1 ? null : data[1];
            List<NodeModel> nodeList = new ArrayList<NodeModel>();
            if (StringUtils.isNotEmpty(nodeIdStr)) {// 节点自身状态变更
                Long nodeId = Long.parseLong(nodeIdStr);
                NodeModel node = service.getNodeInfoById(nodeId);
                // In single-node mode the node is kept only if its IP lies in the configured
                // segment, otherwise the list stays empty and only the record is deleted; group
                // mode applies no segment check here.
                if (node != null && node.getNodeIp() != null
                        && Common.hasIpInIpSegment(node.getNodeIp())) {
                    nodeList.add(node);
                }
            } else {// 节点组变更
                nodeList = service.getNodeInfoByGroupId(nodeGroupId);
            }
            logger.debug(nodeGroup.getGroupId()+" "+nodeGroup.getGroupName()+" 影响的节点数为："+(nodeList==null?0:nodeList.size()));
            for (Iterator<NodeModel> ite = nodeList.iterator(); ite.hasNext();) {
                try {
                    NodeModel node = ite.next();
                    boolean isPhysical = false;
                    if (node == null) {
                        continue;
                    }
                    // Nonzero node types only get their seq id, user/password and simple-node
                    // caches refreshed; a null type falls through and is handled as a server.
                    if (node.getNodeType() != null && node.getNodeType().longValue() != 0) {// 非服务器类型节点
                        logger.info("IP为："+node.getNodeIp()+"的节点 " 
                                +"其节点类型不是服务器，变更无需下发,仅需更新DC的缓存信息");
                        // 节点与 UUID 的对应关系表
                        service.updateSeqIdByNodeIp(Common.getIpSeqIdMap(), node.getNodeIp());
                        service.updateUserPwdByNodeIp(Common.getIpUserPwdMap(), node.getNodeIp());
                        service.updateSimpleNodeByUUID(node.getSeqId());
                        continue;
                    }
                    // Node state 0 means valid and 1 invalid, while group isValid 1 means valid
                    // and 0 invalid; with group isValid 0 and node state 0 the state written below
                    // becomes 1, and with group isValid 1 it stays 0.
                    logger.debug("逻辑节点 id："+node.getNodeId()+" 自身状态："+(node.getNodeState()==0?"有效":"无效")
                            +" 组状态："+(nodeGroup.getIsValid()==1?"有效":"无效")
                            +" 最终状态："+((new Long(0).equals(nodeGroup.getIsValid())?1:node.getNodeState())==0?"有效":"无效"));
                    // 节点的isValid须根据组的isValid来确定 组无效，节点也无效
                    node.setNodeState(new Long(0).equals(nodeGroup.getIsValid()) ? 1
                            : node.getNodeState());
                    List<SetInfo> setInfoList=null;
                    // A node usable as physical has its settings looked up by seqId; a logical
                    // node's are looked up by group id, group validity and node id. isPhysical
                    // later decides whether view level 4 settings are dropped.
                    if (service.checkUpdateNodeIsPhysicalNode(node)) {// 可作为物理节点
                        logger.debug(node.getNodeIp()+" 该节点可作为物理节点");
                        isPhysical = true;
                        setInfoList = service.selectSetInfoList(null, null,
                                node.getSeqId(), null, null, null, null, null, false);
                    } else {
                        logger.debug(node.getNodeIp()+" 该节点仅为逻辑节点");
                        setInfoList = service.selectSetInfoList(null, null,
                                null, null, nodeGroupId + "", nodeGroup.getIsValid(), node.getNodeId()+"", null, false);
                    }

                    // 节点与 UUID 的对应关系表
                    service.updateSeqIdByNodeIp(Common.getIpSeqIdMap(), node.getNodeIp());
                    service.updateUserPwdByNodeIp(Common.getIpUserPwdMap(), node.getNodeIp());
                    service.updateSimpleNodeByUUID(node.getSeqId());
                    logger.debug(node.getNodeIp()+" 影响变更的监测设置数量为："+(setInfoList==null?0:setInfoList.size()));
                    if (setInfoList != null && setInfoList.size() > 0) {
                        // Removing by index and then stepping i back keeps the next element from
                        // being skipped; with five settings, removing index 2 shifts old index 3
                        // into slot 2, and i-- followed by i++ visits slot 2 again.
                        for (int i = 0; i < setInfoList.size(); i++) {
                            try {
                                SetInfo setInfo = setInfoList.get(i);
                                // A view level 4 setting is removed for a logical node, so it is
                                // not sent below.
                                if (!isPhysical&&setInfo.getViewLevel() == 4) {
                                    logger.debug(node.getNodeIp()+" 逻辑节点跳过全局监测:"+setInfo.getCheckTypeName());
                                    setInfoList.remove(setInfo);
                                    i--;
                                    continue;
                                }else if ("0".equals(setInfo.getCheckWay())) {
                                    logger.debug("变更主动监测 "+setInfo.getCheckTypeName()+"跳过");
                                    // The runnable name joins check type name and process
                                    // identifier, so "cpu" and "7" give "cpu_7"; ThreadService is
                                    // called only when no runnable is registered under that name.
                                    String runnableName = setInfo.getCheckTypeName() + "_"+ setInfo.getProcessIden();
                                    if (!Common.isRunnableRegist(runnableName)) {
                                        ThreadService service2 = new ThreadService();
                                        service2.updateThread(setInfo);
                                    }
                                    // Active settings are removed after the local restart so they
                                    // are never included in the payload sent to the node.
                                    setInfoList.remove(setInfo);
                                    i--;
                                } else {
                                    logger.debug("变更被动监测 "+setInfo.getCheckTypeName());
                                    logger.debug("监测设置 id："+setInfo.getId()+" 自身状态："+(setInfo.getCheckState().equals("1")?"有效":"无效")
                                            +" 节点状态："+(node.getNodeState()==0?"有效":"无效")
                                            +" 最终状态："+(((new Long(1).equals(node.getNodeState()))?"0":setInfo.getCheckState()).equals("1")?"有效":"无效"));
                                    // An invalid node (state 1) forces checkState "0"; otherwise
                                    // the setting keeps its own state, so a setting in state "1"
                                    // on a node in state 1 is sent as "0".
                                    setInfo.setCheckState((new Long(1).equals(node.getNodeState())) ? "0" : setInfo.getCheckState());
                                }
                            } catch (Exception e) {
                                logger.error("", e);
                            }
                        }
                        // Nothing is sent when every setting was filtered out; alarms are fetched
                        // only for the settings that remain.
                        if (setInfoList.size() > 0) {
                            // 获取跟改变更相关的最新的告警信息
                            List<AlarmInfo> alarmInfoList = service.selectAlarmInfoBySetIfoList(setInfoList);
                            // 向NM client下发监测设置的变更
                            JSONObject jsonObj = new JSONObject();
                            // The number field is the current time in milliseconds, taken
                            // separately for each node's payload.
                            jsonObj.put("number", Calendar.getInstance().getTimeInMillis());
                            jsonObj.put("setInfo", setInfoList);
                            jsonObj.put("alarmInfo", alarmInfoList);
                            Common.runChangeRunnable(new ChangeSocketThread(null, 
                                            node.getNodeIp(), Constants.SSL_CLIENT_PORT, "char:updateConfig", jsonObj));
                        }
                    }
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
            // The record is deleted even when some nodes failed, since those errors are caught
            // inside the loop; only an outer failure leaves it.
            if (recordId != null) {
                service.deleteEventRecordByIds(recordId.toString());
            }
        } catch (Exception e) {
            logger.error("", e);
        }finally{
            if(dao != null){
                dao.close();
                dao = null;
            }
        }
    }
}
