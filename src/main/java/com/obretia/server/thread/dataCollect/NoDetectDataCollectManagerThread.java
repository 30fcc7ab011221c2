/*
 * Re-checks the nodes held in Common.noDetectDataNodeList on each run. It reads the current
 * computer IPs and the handshake-monitored nodes from the database, closes the connection, pings
 * the listed IPs, and walks the list. IPs no longer among the computers are dropped, reachable
 * ones that pass the optional SSH login are removed as recovered, and the rest get a failure
 * description. Every monitored IP gets a detection record passed to
 * Common.createNmsClientDetectData. Nothing happens unless SERVER_UN_UPGRADE_FLAG is set and the
 * list is non-empty; main schedules the task every 300 seconds as a manual test harness.
 */
package com.obretia.server.thread.dataCollect;

import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.util.BoneCPPool;
import com.obretia.server.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * 功能描述：无监测数据节点的握手检查管理线程
 * 
 */
public class NoDetectDataCollectManagerThread implements Runnable
{
    private Logger logger = Logger.getLogger(NoDetectDataCollectManagerThread.class);

    /** 当前时间戳 */
    private long startTime = Calendar.getInstance().getTimeInMillis();

    /**
     * All exceptions are logged and swallowed, so a failing run does not stop the fixed-delay
     * schedule that main sets up.
     */
    @Override
    public void run()
    {
        Thread.currentThread().setName("No Monitoring Data "
                + "Node Data (Monitoring data, Task results, Return files) Collect Management Threads");
        CommonDao dao = null;
        try
        {
            dao = new CommonDao();
            CommonService service = new CommonService(dao);

            // 非监测数据节点信息列表
            if (Common.SERVER_UN_UPGRADE_FLAG && Common.noDetectDataNodeList.size() > 0)
            {

                /*
                 * 管理线程每次检查的时候 校验 最新计算机列表， 若异常列表中的某个ip在列表中已不存在， 则删除此异常IP 不在对此ip周期
                 * 检查 计算机不存在，可能是被禁用或者删除了
                 */
                List<String> ipList = new LinkedList<String>();
                // The LinkedList assigned above is replaced at once by the service result; ipList
                // is used only to test which listed IPs still exist.
                ipList = service.getAllComputerIp();
                /*
                 * 获取需要进行握手监测的节点
                 */
                Map<String, SetInfo> nodeMap = getNmsclientNodeList(service);
                /* 关闭数据库连接 */
                try
                {
                    // Nothing after this point needs the database, so the connection is released
                    // before the ping and SSH checks. Setting dao to null keeps the finally block
                    // from closing it a second time.
                    if (dao != null)
                    {
                        dao.close();
                        dao = null;
                    }
                }
                catch (Exception e)
                {
                    logger.error("Data collection management thread early closing database connection exception", e);
                }

                /*
                 * 检测异常列表ip 网络连通性，找出已恢复正常的节点
                 */
                List<String> list = Common.pingHandshake(Common.noDetectDataNodeList);

                /* 检测节点信息 */
                String stateInfo = "";
                String failStartTime = "";
                String failEndTime = "";

                // The ping result holds the reachable IPs; an IP missing from it is reported as a
                // network failure below. ipSize is tracked by hand because entries are removed
                // while iterating by index.
                int ipSize = Common.noDetectDataNodeList.size();
                for (int i = 0; i < ipSize; i++)
                {
                    String ip = Common.noDetectDataNodeList.get(i);
                    logger.debug("ip:" + ip + "  i=" + i);
                    if (ipList.contains(ip) == false)
                    {
                        // Removing by value shifts later entries down one slot, and i-- with
                        // ipSize-- makes the shifted element the next one visited. Example: with
                        // [a, b, c] and a removed at i=0, i becomes -1, the loop raises it to 0,
                        // and b is checked next with ipSize 2.
                        Common.noDetectDataNodeList.remove(ip);
                        i--;// 补上一个索引位
                        // 数量也要减少
                        ipSize--;
                        continue;
                    }
                    else if (nodeMap.get(ip) != null)
                    {
                        /* 失败开始时间 */
                        failStartTime = Calendar.getInstance().getTimeInMillis() + "";

                        // Only IPs found in nodeMap, meaning monitored nodes whose check time has
                        // come, get a record. Other existing IPs stay in the list untouched.
                        DetectInfo detectInfo = new DetectInfo();

                        /* 网络不通 */
                        if (list.contains(ip) == false)
                        {
                            // A network failure adds no detail line; the record carries only this
                            // description.
                            stateInfo = "i18n_server.NoDetectDataCollectManagerThread.network_n81i";
                            logger.info("ip ：" + ip + " 异常信息：网络异常");
                        }
                        else
                        {
                            /* 通过ssh验证远程客户端的连接 */
                            String sshResult = "success";
                            // sshResult stays "success" unless SSH checking is on and the IP's
                            // credential entry has at least three fields with the third equal to
                            // "1". In that case the first two fields are used as user and
                            // password, and the connection result decides.
                            if (1 == Constants.FLAG_HANDWALK_SSH)
                            {
                                String[] userPwdInfo = (String[]) Common.getIpUserPwdMap().get(ip);
                                if (userPwdInfo != null
                                        && userPwdInfo.length >= 3)
                                {
                                    if ("1".equals(userPwdInfo[2]))
                                    {
                                        sshResult = Common.sshConnect(ip, userPwdInfo[0], userPwdInfo[1]);
                                    }
                                }
                            }
                            if ("success".equals(sshResult))
                            {
                                logger.debug("ip ：" + ip + "恢复正常，从异常节点列表中删除");
                                // 正常 删除
                                Common.noDetectDataNodeList.remove(ip);
                                // Same by-value removal and index adjustment as above: a reachable
                                // node that passes SSH leaves the list.
                                i--; // 补一个索引位
                                // 数量也要减少
                                ipSize--;

                                // startTime is set once when this instance is created, so every
                                // scheduled run of the same instance reports the same start here.
                                stateInfo = "i18n_server.NoDetectDataCollectManagerThread.start_n81i"
                                        + DateUtil.getStringByLong(startTime)
                                        + " i18n_server.NoDetectDataCollectManagerThread.shakehand_n81i"
                                        + DateUtil.getCurrentTime() + " i18n_server.NoDetectDataCollectManagerThread.faild_n81i";
                            }
                            else
                            {
                                logger.debug("ip ：" + ip + " 异常信息：" + sshResult);
                                // The returned SSH text becomes the description, and the IP stays
                                // in the list for the next run.
                                stateInfo = sshResult;
                            }
                            /* 失败结束时间 */
                            failEndTime = Calendar.getInstance().getTimeInMillis() + "";

                            /* 拼接监测数据失败数据 @#@ 各个字段的信息 */
                            StringBuffer detailInfo = new StringBuffer();
                            // Six fields joined by "@#@": metric name, an empty value, value type
                            // 1 for string, start and end in epoch milliseconds, and the elapsed
                            // seconds.
                            detailInfo.append("char:handshake");
                            detailInfo.append("@#@");
                            detailInfo.append("");// 指标值
                            detailInfo.append("@#@");
                            detailInfo.append("1");// 指标值类型 0：数值 1：字符串
                            detailInfo.append("@#@");
                            detailInfo.append(failStartTime);// 开始时间
                            detailInfo.append("@#@");
                            detailInfo.append(failEndTime);// 结束时间
                            detailInfo.append("@#@");
                            // The Date round trip returns the same millisecond values; DateUtil
                            // computes the seconds between them.
                            detailInfo.append(DateUtil.getSecondsFromBeinToEnd(new Date(Long.parseLong(failStartTime))
                                    .getTime(), new Date(Long.parseLong(failEndTime)).getTime())
                                    + "");// 监测耗时 秒
                            detectInfo.getDetailDatas().add(detailInfo.toString());
                        }
                        detectInfo.setDescInfo(stateInfo);
                        // A recovered or SSH-failed node's record holds one detail line; an
                        // unreachable node's record holds none.
                        Common.createNmsClientDetectData(nodeMap.get(ip), ip, detectInfo, startTime);
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Monitoring data collection management threads run abnormity", e);
        }
        finally
        {
            if (dao != null)
            {
                dao.close();
                dao = null;
            }
            logger.debug("执行结束");
        }
    }

    /**
     * 
     * @title：getNmsclientNodeList
     * @explain：获取当前需要进行 监测的 节点
     * @param service
     * @return
     */
    private Map<String, SetInfo> getNmsclientNodeList(CommonService service)
    {
        // Returns node IP mapped to its set. The map is empty when FLAG_NMSC is not 1, no set is
        // found, or the lookup fails early; an exception partway through returns the entries added
        // so far.
        List<NodeModel> nodeList = new ArrayList<NodeModel>();
        Map<String, SetInfo> nodeMap = new HashMap<String, SetInfo>();
        try
        {
            if (Constants.FLAG_NMSC == 1)
            {
                List<SetInfo> setList = service.getDrivingSetInfo(Constants.DETEC_NMSC_STR);

                if (setList != null && setList.size() > 0)
                {
                    List<NodeModel> nodeTmpList = new ArrayList<NodeModel>();
                    Iterator<SetInfo> setIte = setList.iterator();
                    while (setIte.hasNext())
                    {
                        SetInfo setInfo = setIte.next();
                        /*
                         * 计划检查时间为空时立即监测，距首次监测的延迟不能小于0
                         */
                        long initialDelay = 0;
                        // Example: a planned time ten minutes ahead gives initialDelay 600000 ms,
                        // so the set is skipped and the log shows 10 minutes. A past or missing
                        // time gives 0, and the set's nodes are read now.
                        if (setInfo.getPlanCheckTime() != null)
                        {
                            initialDelay = setInfo.getPlanCheckTime() - new Date().getTime();
                            initialDelay = initialDelay > 0 ? initialDelay : 0;
                        }
                        /* 首次监测时间已到，获取节点 */
                        if (initialDelay <= 0)
                        {
                            nodeTmpList = service.getNodeModelListBySetInfo(setInfo);
                            nodeList.addAll(nodeTmpList);
                            for (NodeModel node : nodeTmpList)
                            {
                                // An IP that appears in several due sets keeps the set read last.
                                nodeMap.put(node.getNodeIp(), setInfo);
                            }
                        }
                        else
                        {
                            logger.info("握手监测，未到首次监测时间，距离首次监测时间还有："
                                    + (initialDelay / 1000L)
                                    / 60L + "分钟");
                        }
                    }

                    logger.debug("本次服务器握手监测的节点数为：" + nodeMap.size());
                    return nodeMap;
                }
            }
            else
            {
                logger.info("未开启握手监测标识");
            }
        }
        catch (Exception e)
        {
            logger.error("Obtaining a node exception for handshake monitoring", e);
        }
        return nodeMap;
    }

    /**
     * Manual test entry that initialises the pool and server parameters, schedules this task every
     * 300 seconds with no initial delay, registers its future under "dataCollectManager", and
     * prints its state. future.get() on a fixed-delay schedule returns only once the task is
     * cancelled or a run throws, so the lines after it normally wait.
     */
    public static void main(String[] args) throws Exception
    {
        CommonDao dao = null;
        ScheduledFuture<?> future = null;
        Object rlt = null;
        try
        {
            Thread.sleep(3000L);
            BoneCPPool.initPool();
            Thread.sleep(3000L);
            dao = new CommonDao();
            CommonService service = new CommonService(dao);

            // Returns without scheduling when the parameters fail to load; the finally block still
            // closes the connection.
            if (service.initServerParams() == false)
            {
                return;
            }

            future = Common.scheduled.scheduleWithFixedDelay(new NoDetectDataCollectManagerThread(), 0,
                    300L, TimeUnit.SECONDS);

            // 并注册未来future，用来后期获取
            Common.registRunnable("dataCollectManager", future);

            Thread.sleep(7000L);

            System.out.println(future == null ? "null3" : future.isDone());
            System.out.println(future == null ? "null4" : future.isCancelled());
            System.out.println("***************=====结束了？");
            rlt = future.get();
            Thread.sleep(5000L);
            System.out.println("future=" + future);
            System.out.println(future == null ? "null55" : future.isDone());
            System.out.println(future == null ? "null55" : future.isCancelled());
            System.out.println("==============结束了？55");
            System.out.println("rlt=" + rlt);
        }
        catch (Exception e)
        {
            System.out.println("catch*******************");
            System.out.println("eeeeeeeefuture=" + future);
            System.out.println(future == null ? "eeeeeeeeenull55" : future.isDone());
            System.out.println(future == null ? "eeeeeeeeeenull55" : future.isCancelled());
            System.out.println("eeeeeeeeee==============结束了？55");
            System.out.println("eeeeeeeerlt=" + rlt);

            System.out.println("数据收集线程是否注册-catch-done"
                    + (Common.getFutureMap().get("dataCollectManager") == null ? "null"
                            : Common.getFutureMap().get("dataCollectManager").isDone()));
            System.out.println("数据收集线程是否注册-catch-cancel"
                    + (Common.getFutureMap().get("dataCollectManager") == null ? "null"
                            : Common.getFutureMap().get("dataCollectManager").isCancelled()));
            e.printStackTrace();
        }
        finally
        {
            // This dao serves only initServerParams; each scheduled run opens its own.
            if (dao != null)
            {
                dao.close();
                dao = null;
            }
            System.out.println("finally**********************************");
            System.out.println("数据收集线程是否注册-catch-done"
                    + (Common.getFutureMap().get("dataCollectManager") == null ? "null"
                            : Common.getFutureMap().get("dataCollectManager").isDone()));
            System.out.println("数据收集线程是否注册-catch-cancel"
                    + (Common.getFutureMap().get("dataCollectManager") == null ? "null"
                            : Common.getFutureMap().get("dataCollectManager").isCancelled()));
        }
    }
}
