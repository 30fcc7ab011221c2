/*
 * Logs one snapshot of server health: whether the listening SSL server socket is bound, the states
 * of the data-collection manager and monitor futures from Common's shared map, and JVM memory in
 * megabytes with the live thread count. It then calls Common.detecSelf. Every step sits in one try
 * block, so an exception is logged and skips the rest of that pass. getDBLinkSize separately
 * counts database sessions for the configured user on this host.
 */
package com.obretia.server.thread;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/*
 * 类名: DetecSelfThread.java </br>
 * 描述：线程池中其他线程有可能瘫痪，所以此方法用来检测其他线程的运行状态
 */
public class DetecSelfThread implements Runnable {
	
	//创建日志对象
	private Logger logger = Logger.getLogger(DetecSelfThread.class);

	@Override
	public void run() {
		//设置当前线程的名称
		Thread.currentThread().setName("DC Performance Monitoring Thread");
		
		CommonDao dao = null;
		Future<?> future = null;
		Future<?> futureDetect = null;
		try{
			boolean isDone = false;
			boolean isCancel = false;
			
			
			// The null check guards isBound, which would throw if no listener has been assigned.
			if(Constants.sslServer == null){
				logger.info("DC监听端口状况（60702）：sslServer=null");
			}else{
				logger.info("DC监听端口状况（60702）：isBind=" + Constants.sslServer.isBound());
				
			}
			
			
			
			//数据收集 管理 线程状况
			future = Common.getFutureMap().get("dataCollectManager");
			
			// Both lookups only read the map, and the futures' states are then logged.
			futureDetect = Common.getFutureMap().get("DetecDataCollectThread");
			
			if(future != null){
				isDone = future.isDone();
				isCancel = future.isCancelled();
				
				logger.info("DC已注册数据收集管理线程，isDone=" + isDone + ",isCancel=" + isCancel);
			}else{
				logger.info("DC未注册数据收集管理线程");
			}
			
			
			if(futureDetect != null){
				
				logger.info("DC "
						+ "数据收集管理线程 "
						+ "监测线程 "
						+ "运行中，isDone=" + futureDetect.isDone() + ",isCancel=" + futureDetect.isCancelled());
				
			}else{
				logger.info("DC "
						+ "数据收集管理线程 "
						+ "监测线程  "
						+ "未启动");
			}
			
			
			
			
			//JVM内存使用情况
			long free, total, max, used;
			// Integer division truncates to whole megabytes, e.g. 1,572,864 bytes becomes 1 MB, so
			// used = total - free can be off by one MB.
			free = Runtime.getRuntime().freeMemory()/1024/1024;     //返回 Java 虚拟机中的空闲内存量   M
			total = Runtime.getRuntime().totalMemory()/1024/1024;   //返回 Java 虚拟机中的内存总量		M
			max = Runtime.getRuntime().maxMemory()/1024/1024;       //返回 Java 虚拟机试图使用的最大内存量   M
			/*   
			Java虚拟机曾经（至少尝试过）使用的内存总量将是total-free，现在将使用这么多内存。 
			如果超过了最大值，那么如果存在垃圾回收问题，系统会尝试回收一些垃圾，如果回收后没有低于最大值，
			则系统将抛出内存不足的异常OutOfMemoryError。
		         当前系统中可能浪费的内存量是free+(max-total)
			 */
			used = total - free;
			
			// Thread.activeCount is an estimate of live threads in the current thread's group
			// only.
			int activeCount = Thread.activeCount();
			
			logger.debug("内存使用情况："
					+ "total-> " + total + " MB, "
					+ "used -> " + used + " MB, "
					+ "max -> " + max + " MB, "
					+ "free -> " + free + " MB \r\n"
					+ " 活跃线程数： " + activeCount);
			
			//进行自身检测
			Common.detecSelf();
               
			   if(logger.isDebugEnabled()){
				   //是否使用Druid数据连接池
				   boolean isDruidPool = "druid".equalsIgnoreCase(Constants.DB_POOL_TYPE);
				   
				   
			   }
            
			   
			
		}catch(Exception e){
			
			logger.error("Monitoring their own thread abnormality", e);
			
			
		}finally{
			if(dao != null){
				dao.close();
				dao = null;
			}
			
			
			
			
			logger.debug("结束");
		}
	}
	

	/**
	 * Runs a single check on a new thread, with no scheduler.
	 */
	public static void main(String[] args) {
		// 检测线程
		DetecSelfThread detecSelf = new DetecSelfThread();
		Thread detec = new Thread(detecSelf);
		detec.start();
	}
	
	/**
	 * @Title: getDBLinkSize 
	 * @Description: 得到当前client连接总数、以及active连接数
	 * @param dao
	 * @throws Exception
	 * @return int[] 
	 */
	public int[] getDBLinkSize(CommonDao dao) throws Exception{
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("dbLinks");
		fields.add("activeLinks");
		
		// Oracle-specific: reads v$session for sessions whose user name and machine match the bind
		// values ignoring case. The two placeholders bind in order to the user name and the host
		// name.
		String dbLinkSizeSql = "select count(1) dbLinks,count(decode(status,'ACTIVE',1,0,0)) activeLinks from v$session t where lower(username) =lower(?) and  lower(t.MACHINE) = lower(?)";
		
		//得到连接用户名
		String dbUserName = Constants.DB_USER_NAME;
		// The local host name is compared with the session's MACHINE column, so sessions match
		// only when the database records the same name.
		String computerName = InetAddress.getLocalHost().getHostName();
		
		logger.debug("计算机名称：" + computerName);
		ArrayList<Map<String, String>> data = dao.dbSelect(dbLinkSizeSql, fields, dbUserName, computerName);
		
		if(data != null && data.size() > 0){
			String val = data.get(0).get("dbLinks");
			String val2 = data.get(0).get("activeLinks");
			// A null column becomes -1; a non-numeric value makes Integer.parseInt throw
			// NumberFormatException to the caller.
			return new int[]{
					val == null ? -1 : Integer.parseInt(val),
					val2 == null ? -1 : Integer.parseInt(val2)
			};
		}
		// {-1, -1} also covers a null or empty result, so callers must read -1 as unknown.
		return new int[]{ -1, -1};
	}
	
	/**
	 * Prints the text null for a null argument instead of throwing.
	 */
	public static void pl(Object obj){
		System.out.println(obj == null ? null : obj.toString());
	}
}
