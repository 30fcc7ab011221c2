/*
 * Watches the scheduled data-collection manager task and reschedules it when it has stopped or was
 * never registered. run waits five seconds, looks up the future stored under "dataCollectManager"
 * in Common's shared future map, and blocks on it. When that future is missing or finished and
 * FLAG_DATA_COLLECT is 1, run pauses 60 seconds, cancels any old entry, schedules a fresh manager,
 * and records code 1 then code 2 through addErrorInfoForMySelf. After rescheduling, the monitor
 * replaces its own "DetecDataCollectThread" entry with a new instance, so the new future is
 * watched in turn. main loads the pool and server parameters and schedules the manager once.
 */
package com.obretia.server.thread;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.thread.dataCollect.DataCollectManagerThread;
import com.obretia.server.util.BoneCPPool;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 *
 * 数据采集 管理线程 监测线程
 * 
 */
public class DetecDataCollectThread implements Runnable {
	
	//创建日志对象
	private Logger logger = Logger.getLogger(DetecDataCollectThread.class);

	/**
	 * The recovery step in the catch block has its own try block, so a failure while rescheduling
	 * is logged rather than thrown out of run.
	 */
	@Override
	public void run() {
		//设置当前线程的名称
		Thread.currentThread().setName("DC Data Collection And Management Thread Monitoring Thread");
		
		// Holds the manager's result only if get() returns; the catch block logs it, and it is
		// still null when get() threw.
		Object rlt = null;
		boolean isDone = false;
		boolean isCancel = false;
		
		Future<?> future = null;
		
		try {
			
			// Gives the manager time to be scheduled and registered before the map is read, so a
			// monitor started alongside it does not find an empty entry.
			Thread.sleep(5000L);
			
			future = Common.getFutureMap().get("dataCollectManager");
			
			if(future != null){
				isDone = future.isDone();
				isCancel = future.isCancelled();
				
				logger.info("DC已注册数据收集管理线程，isDone=" + isDone + ",isCancel=" + isCancel);
				
	            // Blocks until the manager ends. For a future from scheduleWithFixedDelay, get()
	            // returns only by throwing: CancellationException after a cancel, or
	            // ExecutionException if a run threw. Control then passes to the catch block.
	            rlt = future.get();
	            
	            //表示其执行完毕，非正常运行
	            logger.info("DC数据收集管理线程执行完毕，结果：" + rlt);
	        }else{
	        	//未注册 数据采集管理 ，重新注册线程
	        	logger.info("DC "
	        			+ "未注册 数据收集管理 "
	        			+ "线程,开始注册。。。");
	        	
	        	//记录数据收集异常信息
	        	Common.addErrorInfoForMySelf("DataCollectError", 1L, "i18n_server.Constants.ERROR_DESC_DATA_COLLECT_NO_RUN_n81i");
	        	
	        	
	        	
	        	//数据收集标志为1时重新注册
	        	if (Constants.FLAG_DATA_COLLECT == 1){
	        		
	        		// Waits a minute before rescheduling, which spaces out restarts when each new
	        		// monitor finds the task missing again.
	        		Thread.sleep(60000L);
	        		
        			//关闭掉 定时任务，立刻取消任务，有可能该定时任务已经注销掉了
        			Common.cancelRunnableAtOnce("dataCollectManager");
        			
        			// Zero delay starts the new manager at once; each later run begins
        			// DATA_COLLECT_PERIOD seconds after the previous one ends, e.g. a period of 30
        			// gives 30000 ms.
        			long delay = 0;
        			
        			//再次注册 数据采集管理线程
        			final ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(
        					new DataCollectManagerThread(), 
        					delay, 
        					Constants.DATA_COLLECT_PERIOD * 1000L, 
        					TimeUnit.MILLISECONDS);
        			// Registering under the same key lets the next monitor and DetecSelfThread
        			// find this new future.
        			Common.registRunnable("dataCollectManager", fcFuture);
        			
        			logger.info("DC "
        					+ "数据收集管理 "
        					+ "线程 注册成功");
        			
        			//记录数据收集恢复信息
        			Common.addErrorInfoForMySelf("DataCollectError", 2L, "i18n_server.Constants.ERROR_DESC_DATA_COLLECT_NO_RUN_n81i");
        			
        			//关闭掉 数据收集管理 监测线程
        			Common.cancelRunnableAtOnce("DetecDataCollectThread");
        			
        			//开启 监测线程
        			Future<?> detecDataCollectFuture = Common.service.submit(new DetecDataCollectThread());
        			
        			// The old entry is cancelled before the new monitor is submitted and
        			// registered, so the key then points at the monitor that watches the fresh
        			// manager future.
        			Common.registRunnable("DetecDataCollectThread", detecDataCollectFuture);
        			
	        		
	        	}
				
	        }
		} catch (Exception e) {
			
			// Also reached when get() throws because the manager was cancelled or failed, not only
			// on unexpected errors.
			logger.error("DC data collection management thread monitoring thread exceptions, result：" + rlt, e);
			
			//尝试重新注册
			try{
				//记录数据收集异常信息
				Common.addErrorInfoForMySelf("DataCollectError", 1L, "i18n_server.Constants.ERROR_DESC_DATA_COLLECT_n81i");
				
				// future is null if the lookup was never reached or found nothing; then only the
				// error code is recorded and nothing is rescheduled.
				if(future != null){
					//判断该数据收集管理线程是否运行
					isDone = future.isDone();
					isCancel = future.isCancelled();
					
					logger.info("DC 数据收集管理线程 运行状态：isDone=" + isDone + ",isCancel=" + isCancel);
				}
				
				
				
				//数据收集标志为1且线程已结束时重新注册
				if (Constants.FLAG_DATA_COLLECT == 1 && future != null && future.isDone()){
					
					// Reached only when the manager has really stopped; if get() threw while the
					// task still runs, for example on an interrupt, no second copy is scheduled.
					Thread.sleep(60000L);
    	        	
					logger.info("DC 数据收集管理 线程 已执行完毕（异常导致）,再次注册。。。");
					
	    			//关闭掉 数据收集定时任务，立刻取消任务，有可能该定时任务已经注销掉了
	        		Common.cancelRunnableAtOnce("dataCollectManager");
	    			
	    			long delay = 0;
	    			
	    			//再次注册 数据采集管理线程
	    			final ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(
	    					new DataCollectManagerThread(), 
	    					delay, 
	    					Constants.DATA_COLLECT_PERIOD * 1000L, 
	    					TimeUnit.MILLISECONDS);
	    			Common.registRunnable("dataCollectManager", fcFuture);
	    			
	    			logger.info("DC "
	    					+ "数据收集管理 线程 "
	    					+ "注册成功");
	    			
	    			//记录数据收集恢复信息
	    			Common.addErrorInfoForMySelf("DataCollectError", 2L, "i18n_server.Constants.ERROR_DESC_DATA_COLLECT_n81i");
	    			
	    			//关闭掉 数据收集管理 监测线程
        			Common.cancelRunnableAtOnce("DetecDataCollectThread");
	    			
	    			//开启 监测线程
        			Future<?> detecDataCollectFuture = Common.service.submit(new DetecDataCollectThread());
        			
        			Common.registRunnable("DetecDataCollectThread", detecDataCollectFuture);
    	        	
    	        	
	        	}
				
			}catch(Exception ee){
				logger.error("DC data collection management thread is abnormal when registered again", ee);
			}
			
			
		}finally{
			logger.debug("DC 数据收集管理线程 监测线程 结束");
		}
	}
	
	/**
	 * @Title: main 
	 * @Description: 初始化服务端配置并注册数据采集管理线程
	 * @param args 
	 */
	public static void main(String[] args) {
		
		// A failure in any setup step is printed and main ends without scheduling the manager.
		try{
			
			System.out.println(106751991167L);
			
			//初始化数据库连接池
			BoneCPPool.initPool();
			//获取数据库连接
			CommonDao dao = new CommonDao();
			CommonService service = new CommonService(dao);
			
			
			//初始化服务端配置信息
			if (!service.initServerParams()) {
				// When initServerParams returns false, nothing is scheduled and nothing is
				// printed.
				return;
			}
			
			//注册线程 数据采集管理线程
			if (Constants.FLAG_DATA_COLLECT == 1){
				//关闭掉 数据收集定时任务，立刻取消任务，有可能该定时任务已经注销掉了
        		Common.cancelRunnableAtOnce("dataCollectManager");
        		
       			long delay = 0;
       			
       			//注册 数据采集管理线程
       			final ScheduledFuture<?> fcFuture = Common.scheduled.scheduleWithFixedDelay(
       					new DataCollectManagerThread(), 
       					delay, 
       					Constants.DATA_COLLECT_PERIOD * 1000L, 
       					TimeUnit.MILLISECONDS);
       			// main registers the manager but submits no DetecDataCollectThread to watch it.
       			Common.registRunnable("dataCollectManager", fcFuture);
       			
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

}
