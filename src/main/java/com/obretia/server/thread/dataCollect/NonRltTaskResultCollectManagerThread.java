/*
 * Creates one background collection task per node address for tasks that should have produced
 * results but have none. The address-to-task map comes from CommonService, backed by a CommonDao
 * that is closed in finally. Each running task is tracked in the shared future map under
 * "nonRltTaskResultCollect:" plus the address. While a tracked future is still running, no new
 * task is submitted for that address. Nothing is scheduled while Common.SERVER_UN_UPGRADE_FLAG is
 * false.
 */
package com.obretia.server.thread.dataCollect;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.util.ExceptionPrintUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * 任务结果收集管理线程
 *
 *
 */
public class NonRltTaskResultCollectManagerThread implements Runnable{

	private Logger logger = Logger.getLogger(NonRltTaskResultCollectManagerThread.class);
	
	@Override
	public void run(){
		CommonDao dao = null;
		try {
			Thread.currentThread().setName("Data (No result task result data) To Collect Management Thread");
			// 本线程受单元升级标志位 影响，升级过程中不启动收集线程
			dao = new CommonDao();
			CommonService service = new CommonService(dao);
			if (Common.SERVER_UN_UPGRADE_FLAG) {
				Map<String, Map<String, String[]>> ipTaskIdsMap = service.getNonRltIpTaskMap();
				Iterator ite = ipTaskIdsMap.entrySet().iterator();
				int j = 0;
				String key = "";
				while(ite.hasNext()) {
					Map.Entry en = (Map.Entry) ite.next();
					String ip = en.getKey().toString();
					if(ip != null && !"".equals(ip.trim())){
						key = "nonRltTaskResultCollect:" + ip;
						Future<?> future = Common.getFutureMap().get(key);
						// A future that is cancelled or done is replaced, so at most one collector
						// per address is tracked as running.
						if(future != null && !future.isCancelled() && !future.isDone()){
							logger.info("对" + ip + "的任务结果（对于该有结果，而无结果的任务）收集执行线程 运行中 不再启动新收集线程");
							continue;
						}
						@SuppressWarnings("unchecked")
						Map<String, String[]> taskInfoMap = (Map<String, String[]>) en.getValue();
						future = Common.service.submit(new NonRltTaskResultCollectThread("Task Result(For tasks that should have results,but not results) Collect Execution Thread",ip, Constants.SSL_CLIENT_PORT, taskInfoMap));
						Common.getFutureMap().put(key, future);
						j++;
					}
				}
				// j counts only new submissions, so 5 addresses with 2 collectors still running
				// logs 5 nodes and 3 started.
				logger.info("*******************************************共" + ipTaskIdsMap.size() + "个节点，任务结果（对于该有结果，而无结果的任务）收集执行线程启动个数：" + j);
			}
		} catch (Exception e) {
			// Exceptions are logged here and not rethrown, so run always returns normally.
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		} finally {
			if (dao != null) {
				dao.close();
				dao = null;
			}
			
			logger.debug("执行结束");
		}
	}
	

	public static void main(String[] args) {

	}

}
