/*
 * Runs the periodic monitoring dispatch. main initialises the connection pool and shared server
 * info, then loads the configured sets for the system-date check type. It schedules one instance
 * per set on Common.scheduled, starting at once and repeating every two minutes. Each run opens a
 * CommonDao only long enough to fetch the nodes for its SetInfo, closes it, and then picks worker
 * runnables by the set's check type name (compared case-insensitively) and each node's type. Every
 * worker is handed to Common.runMonitorRunnable along with this instance's fixed name, SetInfo and
 * startTime.
 */
package com.obretia.server.thread.monitor;

import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.service.ThreadService;
import com.obretia.server.thread.InitServerThread;
import com.obretia.server.util.BoneCPPool;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 监测线程管理
 */
public class MonitorManagerThread implements Runnable
{
    private Logger logger = Logger.getLogger(MonitorManagerThread.class);
    
    private String name;
    
    /**
     * Only the per-node SystemDateThread path uses this port; every other worker ignores it.
     */
    private final int socketPort = Constants.SSL_CLIENT_PORT;
    
    /** 监测任务启动时间 */
    private long startTime = Calendar.getInstance().getTimeInMillis();
        
    /**
     * Decides, on every run, both which nodes are queried and which branch of the dispatch in run
     * is taken.
     */
    private SetInfo setInfo = null;

    /**
     * The name becomes part of the thread name in run and is passed to every worker, so it
     * identifies the set in the logs.
     */
    public MonitorManagerThread(String name, SetInfo setInfo)
    {
        this.name = name;
        this.setInfo = setInfo;
    }
    
    /**
     * One-off launcher: the dao it opens serves only the start-up queries. Each scheduled run
     * opens its own dao.
     */
    public static void main(String[] args) {
        CommonDao dao = null;
        try{
            BoneCPPool.initPool();
            dao = new CommonDao();
            CommonService commonService = new CommonService(dao);
            new ThreadService();
            new InitServerThread().initCommonInfo(dao);
            // A null or empty list schedules nothing, and main simply ends.
            List<SetInfo> setList = commonService.getDrivingSetInfo(Constants.DETEC_SYSTEMDATE_STR);
            if(setList!=null&&setList.size()>0){
                Iterator<SetInfo> setIte = setList.iterator();
                while(setIte.hasNext()){
                    SetInfo si = setIte.next();
                    Runnable runnable = new MonitorManagerThread(
                            si.getCheckTypeName() + "_" + si.getProcessIden(), si);
                    // run catches its own exceptions. A failing pass therefore does not cancel
                    // later passes, which a scheduled executor would do if an exception escaped.
                    Common.scheduled.scheduleAtFixedRate(runnable, 0, 2,
                            TimeUnit.MINUTES);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (dao != null)
            {
                dao.close();
                dao = null;
            }
        }
    }
    
    @Override
    public void run()
    {
        // Pool threads are reused, so a thread's name shows the most recent task that ran on it.
        Thread.currentThread().setName("Monitor:" + name);

        List<NodeModel> nodeList = null;
        
        CommonDao dao = null;
        
        try
        {
            dao = new CommonDao();
            CommonService service = new CommonService(dao);
            // If the service returns null, the size() call below throws, and the catch block logs
            // it and skips this pass.
            nodeList = service.getNodeModelListBySetInfo(setInfo);
            logger.info("本次监测节点数："+nodeList.size());
        }
        catch (Exception e)
        {
            logger.error("Initializing query monitoring node failure", e);
            
            // This return skips all dispatch for this pass; the finally block still closes the
            // dao.
            return;
        }
        finally
        {
            if (dao != null)
            {
                dao.close();
                dao = null;
            }
        }
        try{
            // Exactly one branch runs. The node type is used as a filter: 0 is checked as a server
            // node, and 1 is required for the switch and SNMP-client workers.
            if (Constants.DETEC_PING_STR
                    .equalsIgnoreCase(setInfo.getCheckTypeName()))
            {
                if (nodeList != null && nodeList.size() > 0)
                {
                    for (NodeModel model : nodeList)
                    {
                        Common.runMonitorRunnable(new PingThread(name, model
                                .getNodeIp(), setInfo, startTime));
                    }
                }
            }
            else if (Constants.DETEC_NMSC_STR.equalsIgnoreCase(setInfo
                    .getCheckTypeName()))
            {
                if (nodeList != null && nodeList.size() > 0)
                {
                    //is server
                    if (Constants.NETTY_SERVER_FLAG == 1){
                        Common.runMonitorRunnable(new ServerNMSCThread(name,
                                setInfo, startTime, nodeList));
                    }

                    for (NodeModel model : nodeList)
                    {
                        if(model.getNodeType()!=null&&model.getNodeType()==1l){
                            Common.runMonitorRunnable(new NMSClientForSNMPThread(
                                    name, model.getNodeIp(), setInfo, startTime));
                        }
                    }
                }
            }
            else if (Constants.DETEC_SYSTEMDATE_STR.equalsIgnoreCase(setInfo
                    .getCheckTypeName()))
            {
                if (nodeList != null && nodeList.size() > 0)
                {
                    //is server
                    if (Constants.NETTY_SERVER_FLAG == 1){
                        Common.runMonitorRunnable(new ServerDateThread(name,
                                setInfo, nodeList,startTime));
                    }else{
                        for (NodeModel model : nodeList)
                        {
                            if(model.getNodeType()!=null&&model.getNodeType()==0l){
                                Common.runMonitorRunnable(new SystemDateThread(name,
                                        model.getNodeIp(), socketPort, setInfo, startTime));
                            }else{
                                logger.debug("监测目标:"+model.getNodeIp()+" 是非服务器节点，不进行"+Constants.DETEC_SYSTEMDATE_STR+"监测");
                            }
                        }                       
                    }
                }
            }
            else if (Constants.DETEC_SWITCH_STR.equalsIgnoreCase(setInfo
                    .getCheckTypeName()))
            {
                if (nodeList != null && nodeList.size() > 0)
                {
                    for (NodeModel model : nodeList)
                    {
                        // Nodes whose type is null, 0 or any value other than 1 are only logged at
                        // debug level and get no worker.
                        if (model.getNodeType() != null && model.getNodeType() == 1l)
                        {                            
                            Common.runMonitorRunnable(new SwitchPortThread(name, model
                                    .getNodeIp(), setInfo, startTime));
                        }
                        else
                        {
                            logger.debug("监测目标:"+model.getNodeIp()+" 不是交换机，无法进行监测");
                        }
                    }
                }
            }
            else if (Constants.DETEC_SYSTEM_STR.equalsIgnoreCase(setInfo.getCheckTypeName()))
            {
                if (nodeList != null && nodeList.size() > 0)
                {
                    for (NodeModel model : nodeList)
                    {
                        // Any non-null, non-zero type qualifies. A null type falls into the else
                        // branch and is logged as a server node.
                        if(model.getNodeType()!=null&&model.getNodeType()!=0l){
                            Common.runMonitorRunnable(new SNMP4JThread(name, model
                                    .getNodeIp(), setInfo, startTime));
                        }else{
                            logger.debug("监测目标:"+model.getNodeIp()+" 是服务器节点，不进行该类监测");
                        }
                    }
                }
            }           
            else
            {
                // For any other check type, an isSNMP of 1 and an isSNMP of 0 both start one
                // SNMP4JThread per node. A null or any other value starts nothing and logs
                // nothing.
                if (setInfo.getIsSNMP() != null && setInfo.getIsSNMP() == 1l)
                {
                    if (nodeList != null && nodeList.size() > 0)
                    {
                        for (NodeModel model : nodeList)
                        {
                            Common.runMonitorRunnable(new SNMP4JThread(name, model
                                    .getNodeIp(), setInfo, startTime));
                        }
                    }
                }
                else
                {
                    if (setInfo.getIsSNMP() != null && setInfo.getIsSNMP() == 0l)
                    {
                        if (nodeList != null && nodeList.size() > 0){
                            for (NodeModel model : nodeList)
                            {
                                Common.runMonitorRunnable(new SNMP4JThread(name, model
                                        .getNodeIp(), setInfo, startTime));
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            // Workers submitted before an exception are not cancelled; any nodes after the failure
            // get no worker in this pass.
            logger.error("",e);
        }
    }
    
}
