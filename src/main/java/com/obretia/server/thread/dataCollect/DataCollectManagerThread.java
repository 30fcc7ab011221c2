/*
 * Launches one data-collection task per computer IP and, after a fixed wait, checks the results of
 * the handshake-monitored nodes. run loads the IP list and a map of handshake nodes to their
 * SetInfo, closes the connection, then submits a DataCollectThread for each IP not on the
 * no-detect list and with no collection still running, registering every future under
 * "dataCollect:<ip>" in Common's future map. After sleeping DATA_COLLECT_DAILY seconds it polls
 * each handshake future, cancels those still running, and for any node left without monitoring
 * data writes monitor data and moves it to the no-detect list. main schedules the manager every
 * 300 seconds.
 */
package com.obretia.server.thread.dataCollect;

import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.thread.monitor.util.MonitorUtil;
import com.obretia.server.util.BoneCPPool;
import com.obretia.server.util.ExceptionPrintUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 为每个节点启动数据收集执行线程，统一等待后检查握手监测节点的收集结果
 */
public class DataCollectManagerThread implements Runnable {

    private Logger logger = Logger.getLogger(DataCollectManagerThread.class);

    /**
     * Set once when the instance is built, so every run of a reused instance, as scheduled in
     * main, passes the same start time to its collection threads and monitor data.
     */
    private long startTime = Calendar.getInstance().getTimeInMillis();

    /**
     * 构造方法
     */
    public DataCollectManagerThread() {

    }

    @Override
    public void run() {
        Thread.currentThread().setName("Data (Monitoring data, Task results, Return files) To Collect Management Threads");
        CommonDao dao = null;
        try {
            dao = new CommonDao();
            CommonService service = new CommonService(dao);
            // When this flag is false the run does nothing beyond opening and closing the database
            // connection.
            if (Common.SERVER_UN_UPGRADE_FLAG) {
        	//查询获取所有计算机IP
    		List<String> ipList = new LinkedList<String>();
    		ipList = service.getAllComputerIp();
    		
    		int j = 0;
    		String key = "";

    		Map<String, SetInfo> nodeMap = this.getNmsclientNodeList(service);
    		// The connection is released before the collection threads start and the long sleep;
    		// setting dao to null keeps the outer finally from closing it twice.
    		try {
    		    if (null != dao) {
    		        dao.close();
    		        dao = null;
                    }
    		} catch (Exception e) {
    		    this.logger.error("Data collection management thread early closing database connection exception", e);
    		}

    		boolean nmsclientFlag = false;
    		Map<String, Future<?>> ipFutureMap = new HashMap<String, Future<?>>();
    		for(int i=0, ipNum=ipList.size(); i<ipNum; i++){
    			String ip = ipList.get(i);
    			if(null != ip && !Common.noDetectDataNodeList.contains(ip)) {
    				key = "dataCollect:"+ip;
    				Future<?> future = Common.getFutureMap().get(key);
    				// A collection for this IP that is neither cancelled nor done is left alone
    				// and not counted in j.
    				if(null != future && !future.isCancelled() && !future.isDone()) {
    					this.logger.info("对"+ip+"的数据（监测数据、任务结果、回传文件）收集执行线程 运行中 不再启动新收集线程");
    				}else {
    					// 执行数据正常收集线程
    					SetInfo setInfo = nodeMap.get(ip);
    					// For IPs outside nodeMap setInfo is null; only handshake nodes go into
    					// ipFutureMap, so only they are checked after the sleep.
    					if(nodeMap.containsKey(ip)) {
    					    nmsclientFlag = true;
    						future = Common.service.submit(new DataCollectThread("Data Collection Execution Thread:>" + ip, ip, Constants.SSL_CLIENT_PORT, nmsclientFlag, setInfo, startTime));
    						ipFutureMap.put(ip, future);
    					}else {
                            // 开启数据收集线程
                            nmsclientFlag = false;
                            future = Common.service.submit(new DataCollectThread("Data Collection Execution Thread（No need shakehand）:>" + ip, ip, Constants.SSL_CLIENT_PORT, nmsclientFlag, setInfo, startTime));
                        }
    					
    					Common.getFutureMap().put(key, future);
    					
    					j++;
    				}
    			}
    		}

    		// The "actual" figure is the IP count minus the no-detect list size, not j: with 10
    		// IPs, 2 on the list and 1 collection still running, it logs 8 while j is 7.
    		this.logger.info("*******************************************" + "共" + ipList.size() + "个节点(实际收集" + (ipList.size() - Common.noDetectDataNodeList.size()) + "个)，数据（监测数据、任务结果、回传文件）收集执行线程启动个数：" + j);
    		
            // 以下为线程监控，基于超时特点，用于捕获每批次执行结果的统计，用于配合惩罚睡眠
            Iterator<Map.Entry<String, Future<?>>> ite = ipFutureMap.entrySet().iterator();
            
            // 先进行惩罚性睡眠
            Thread.sleep(Constants.DATA_COLLECT_DAILY*1000);
            // The wait above is DATA_COLLECT_DAILY seconds converted to milliseconds, so a setting
            // of 60 sleeps 60000 ms before any result is read.
            while(ite.hasNext()) {
            	Map.Entry<String, Future<?>> en = ite.next();
            	String ip = en.getKey();
            	// Nodes moved onto the no-detect list since the launch loop are skipped here.
            	if(Common.noDetectDataNodeList.contains(ip)) {
            		continue;
            	}
            	SetInfo setInfo = nodeMap.get(ip);
            	Future<Object> futureTmp = (Future<Object>) en.getValue();
            	Object rlt = null;
                try {
                	this.logger.info("对节点"+ip+"的数据收集及握手监测 等待中。。。");
                	// After the long sleep each future gets only 2 ms, so a collection still
                	// running is treated as timed out.
                	rlt = futureTmp.get(2, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                	// 捕获超时
                	this.logger.debug("对 "+ip+" 的数据收集超时（"+Constants.DATA_COLLECT_DAILY+"秒）");
                    String key2="dataCollect:" + ip;
                    Common.cancelRunnableAtOnce(key2);
                } catch (ExecutionException | CancellationException e) {
                	this.logger.error("对 "+ip+" 的数据收集执行异常", e);
                }finally {
                	// Runs on timeout too, with a fresh DetectInfo when no result came back. An
                	// ExecutionException or CancellationException is logged and handled the
                	// same way, so the loop continues for the remaining nodes.
                	DetectInfo detectInfo = rlt != null ? (DetectInfo)rlt : new DetectInfo();
                	// 标记检测次数与检测时间
                	detectInfo.setTestTimes(1);
                	detectInfo.setCheckTime(System.currentTimeMillis());
					try {
						// The no-data path runs whenever the description is blank; the node's
						// alarm list is looked up by its SetInfo id.
						if(StringUtils.isBlank(detectInfo.getDescInfo())) {
							String descInfo = "i18n_server.Constants.NO_DETECTDATA_STATUS_INFO_n81i";
							detectInfo.setDescInfo(descInfo);
							this.logger.info("对节点"+ip+"的数据集超时，未获取监测数据");
							// 生成监测数据
							MonitorUtil.createMonitorData(ip, setInfo, this.startTime, (List) Common.getAlarmInfoMap().get(setInfo.getId()+""), detectInfo);
							
							// 将无监测数据的计算机加入专门收集列表
							if(!Common.noDetectDataNodeList.contains(ip)) {
								// Once the IP is in Common.noDetectDataNodeList, the launch loop
								// of later runs skips it.
								Common.addNoDeteDataNode(ip);
								this.logger.info("对节点"+ip+"的数据集超时，将节点加入无监测数据列表，由无监测数据收集线程进行收集");
							}
						}
					} catch (Exception ex) {
						this.logger.error(ExceptionPrintUtils.printExceptionStack(ex));
						String processIden = setInfo.getProcessIden() == null ? "" : setInfo.getProcessIden();
						// A failure while building monitor data is reported as a detection-info
						// alarm for this node, with processIden empty when unset and a count of 1.
						String[] alarm = Common.alarmExceptionInfo(setInfo.getId(), ip, Constants.DETEC_NMSC_STR, processIden, this.startTime, 1L, Constants.DETECTION_INFO_ALARM_WRONG, ex.getMessage());
						Common.addAlarmData(alarm);
					}
                }
                this.logger.info("对节点"+ip+"的数据收集及握手监测 完毕"+Constants.DATA_COLLECT_DAILY);
            }
            
        }	
        } catch (Exception e) {
            this.logger.error("Monitoring data collection management threads run abnormity", e);
        } finally {
            if (null != dao) {
                dao.close();
                dao = null;
            }
            this.logger.debug("执行结束");
        }
        
    }
    
	/**
	 * 获取采集数据和握手监测的节点列表
	 */
	@SuppressWarnings("unchecked")
	private Map<String, SetInfo> getNmsclientNodeList(CommonService service) {
		List<NodeModel> nodeList = new ArrayList<>();
		Map<String, SetInfo> nodeMap = new HashMap<>();
		//获取收集数据和握手监测的配置信息
		try {
			// Handshake nodes are only loaded when FLAG_NMSC is 1; otherwise the map stays empty
			// and every IP is collected without handshake.
			if(Constants.FLAG_NMSC == 1) {
				List<SetInfo> setList = service.getDrivingSetInfo(Constants.DETEC_NMSC_STR);
				if(null != setList && setList.size() > 0) {
				    List<NodeModel> nodeTmpList = new ArrayList<NodeModel>();
					Iterator<SetInfo> setIte = setList.iterator();
					while(setIte.hasNext()) {
						SetInfo setInfo = setIte.next();
						long delay = 0L;
						if(setInfo.getPlanCheckTime() != null){
							// Milliseconds until the planned first check, clamped at 0: a plan 10
							// minutes ahead gives 600000, logged as 10 minutes, and the set is
							// skipped this run.
							delay = setInfo.getPlanCheckTime() -  (new Date().getTime());
							delay = delay > 0 ? delay : 0L;
						}
						if(delay > 0){
							this.logger.info("握手监测，未到首次监测时间，距离首次监测时间还有："+delay/1000/60+"分钟");
							// An empty list leaves this set's nodes out of the map.
							nodeTmpList = new ArrayList<NodeModel>();
						}else{
							nodeTmpList = service.getNodeModelListBySetInfo(setInfo);
							nodeList.addAll(nodeTmpList);
						}
						for(NodeModel node:nodeTmpList){
		                    // If two sets cover the same IP, the later one in setList wins.
		                    nodeMap.put(node.getNodeIp(), setInfo);
		                }
					}
					this.logger.debug("本次服务器握手监测的节点数为：" + nodeMap.size());
				}
			}else {
				this.logger.info("未开启握手监测标识");
			}
			
		} catch (Exception e) {
			// Any failure returns whatever was mapped so far, possibly an empty map.
			this.logger.error("Obtaining a node exception for handshake monitoring", e);
		}
		return nodeMap;
	}
	
	public static void main(String[] args) throws Exception {
		CommonDao dao = null;
		ScheduledFuture<?> future = null;
		Object rlt = null;
		try {
			Thread.sleep(3000);
			BoneCPPool.initPool();
			Thread.sleep(3000);
			dao = new CommonDao();
			CommonService service = new CommonService(dao);
			boolean succ = service.initServerParams();
			// Stops without scheduling when initServerParams reports failure.
			if(!succ)return;
			// Registering under "dataCollectManager" lets the prints below look the future up in
			// Common's future map.
			future = Common.scheduled.scheduleWithFixedDelay(new DataCollectManagerThread(), 0, 300, TimeUnit.SECONDS);
			Common.registRunnable("dataCollectManager", future);
			Thread.sleep(7000);
			
			System.out.println(future==null?"null3":future.isDone());
			System.out.println(future==null?"null4":future.isCancelled());
			System.out.println("***************=====结束了？");
            // A fixed-delay future does not complete normally, so get blocks until the task is
            // cancelled or one run throws; run catches its own exceptions.
            rlt = future.get();
            Thread.sleep(5000);
            System.out.println("future="+future);
            System.out.println(future==null?"null55":future.isDone());
            System.out.println(future==null?"null55":future.isCancelled());
            System.out.println("==============结束了？55");
            System.out.println("rlt="+rlt);
            
        } catch (Exception e) {
        	System.out.println("catch*******************");
        	System.out.println("eeeeeeeefuture="+future);
        	System.out.println(future==null?"eeeeeeeeenull55":future.isDone());
            System.out.println(future==null?"eeeeeeeeeenull55":future.isCancelled());
            System.out.println("eeeeeeeeee==============结束了？55");
            System.out.println("eeeeeeeerlt="+rlt);
            System.out.println("数据收集线程是否注册-catch-done"+(Common.getFutureMap().get("dataCollectManager")==null?"null":Common.getFutureMap().get("dataCollectManager").isDone()));
            System.out.println("数据收集线程是否注册-catch-cancel"+(Common.getFutureMap().get("dataCollectManager")==null?"null":Common.getFutureMap().get("dataCollectManager").isCancelled()));
            e.printStackTrace();
        } finally {
        	if (null != dao) {
                dao.close();
                dao = null;
            }
        	System.out.println("finally**********************************");
        	System.out.println("数据收集线程是否注册-catch-done"+(Common.getFutureMap().get("dataCollectManager")==null?"null":Common.getFutureMap().get("dataCollectManager").isDone()));
            System.out.println("数据收集线程是否注册-catch-cancel"+(Common.getFutureMap().get("dataCollectManager")==null?"null":Common.getFutureMap().get("dataCollectManager").isCancelled()));
        }
		
	}
}
