package com.obretia.server.thread.dataCollect;

import com.obretia.server.bean.MissionResult2;
import com.obretia.server.common.Common;
import com.obretia.server.util.DateUtil;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.socket.SSLSocketCallable;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class NonRltTaskResultCollectThread extends SSLSocketCallable{

	Logger logger = Logger.getLogger(NonRltTaskResultCollectThread.class);
	
	private String 		name;
	private Map<String, String []> taskInfoMap;
	
	public NonRltTaskResultCollectThread(String name, String ip, Integer port, Map<String, String[]> taskInfoMap) throws Exception {
		super(ip, port);
		this.name = name;
		this.taskInfoMap = taskInfoMap;
	}

	@Override
	protected Object toDo() throws Exception{
		
		Thread.currentThread().setName(name);
		try {
			// The 100000 ms read timeout makes a silent client raise SocketTimeoutException out of
			// receiveMessage instead of blocking this pool thread.
			socket.setSoTimeout(100000);
			
			sendMessage("char:collectNonRltTaskResult");
			
			String msg0 = receiveMessage();
			logger.info("任务（对于该有结果，而无结果的任务）结果收集，client端" + ip + "回应信息：" + msg0);
			
			MissionResult2 result2;
			String taskId;
			String taskInfoStr;
			String [] taskInfo;
			String [] result;
			
			if("success".equalsIgnoreCase(msg0)){
				Iterator taskInfoIte = taskInfoMap.entrySet().iterator();
				while(taskInfoIte.hasNext()) {
					Map.Entry enTask =(Map.Entry) taskInfoIte.next();
					if(enTask != null && enTask.getKey() != null){
						taskId = enTask.getKey().toString();
						taskInfo = (String[]) enTask.getValue();
						
						//把时间统一转为毫秒数字符串
						if(StringUtils.isNotBlank(taskInfo[2])){
							logger.info("startTime="+taskInfo[2]);
							Long timeTmp = null;
							// An all-digit time is taken as milliseconds already; anything else
							// goes through DateUtil.toLongTime, and a null from it leaves the slot
							// null.
							if(NumberUtils.isDigits(taskInfo[2])){
								timeTmp = Long.parseLong(taskInfo[2]);
							}else{
								timeTmp = DateUtil.toLongTime(taskInfo[2]);
							}
							taskInfo[2] = timeTmp == null? null : timeTmp.toString(); 
						}
						if(StringUtils.isNotBlank(taskInfo[3])){
							logger.info("endTime="+taskInfo[3]);
							Long timeTmp = null;
							if(NumberUtils.isDigits(taskInfo[3])){
								timeTmp = Long.parseLong(taskInfo[3]);
							}else{
								timeTmp = DateUtil.toLongTime(taskInfo[3]);
							}
							taskInfo[3] = timeTmp == null? null : timeTmp.toString(); 
						}
						// A null time is sent as an empty field, e.g. id 42, type 3, loop 0, start
						// 1700000000000 and no end gives "42$@$3$@$0$@$1700000000000$@$".
						taskInfoStr = taskId + "$@$" + taskInfo[0] + "$@$" + taskInfo[1] + "$@$"+ (taskInfo[2] ==  null?"":taskInfo[2]) + "$@$" + (taskInfo[3] ==  null?"":taskInfo[3]);
						logger.info("DC向NC("+ip+")端发送的任务信息:" + taskInfoStr);
						
						//1.向client发任务信息（任务id、missionType、loopFlag、startTime、endTime）
						sendMessage(taskInfoStr);
						
						//2.接收client端 结果信息
						msg0 = receiveMessage();
						if(StringUtils.isNotBlank(msg0)){
							logger.info("NC("+ip+")向DC端发送的结果信息:" + msg0);
							// The separator is escaped because $ is a regex anchor in
							// String.split.
							result = msg0.split("\\$@\\$");
							// Only a "1" reply produces a record; blank or other replies add
							// nothing for that task.
							if("1".equals(result[0])){
								result2 = new MissionResult2();
								// The id and the type, loop and time slots must be numeric strings
								// here, or Long.parseLong throws into the outer catch and ends the
								// whole loop.
								result2.setMissionId(taskId == null ? null : Long.valueOf(Long.parseLong(taskId)));
								result2.setResult(1L);
								result2.setDescription(result[1]);
								result2.setStartTime(taskInfo[2] == null ? null : Long.valueOf(Long.parseLong(taskInfo[2])));
								result2.setEndTime(taskInfo[3] == null ? null : Long.valueOf(Long.parseLong(taskInfo[3])));
								result2.setLoopFlag(taskInfo[1] == null ? null : Long.valueOf(Long.parseLong(taskInfo[1])));
								result2.setMissionType(taskInfo[0] == null ? null : Long.valueOf(Long.parseLong(taskInfo[0])));
								// Map.get gives null for an address missing from the map, so the
								// record then carries a null uuid.
								Long uuid  = Common.getIpSeqIdMap().get(ip);
								result2.setUuid(uuid);
								Common.addResultToResultList(result2);
								logger.info("存入缓存一条失败结果（NC("+ip+")端无任务" + taskId + "对应的结果,人工产生一条失败结果）");
							}
						}
					}
					
				}
				
				//3.向client端发送结束标志
				sendMessage("end");
			}
			
			logger.info("任务结果收集执行线程：与client端" + ip + "的通信结束");
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		}
		
		return null;
	}
	
	/**
	 * Prints the directory of the log4j log file when its configured path is absolute; it does not
	 * contact any node.
	 */
	public static void main(String [] args){
		try {
			ResourceBundle log4jRb = ResourceBundle.getBundle("log4j");
			String logFile = log4jRb.getString("log4j.appender.logfile.File");
			File f = new File(logFile);
			if(f != null && f.isAbsolute()){
				String logPath = f.getParent(); //取得log日志文件夹的全路径名 即log日志文件全路径名减去log文件名
				System.out.println(logPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
