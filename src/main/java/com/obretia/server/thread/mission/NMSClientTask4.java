package com.obretia.server.thread.mission;

import com.obretia.server.bean.MissionResult;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.Task4;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.socket.SSLSocketCallable;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 多线程并发发送信息
 */
public class NMSClientTask4 extends SSLSocketCallable{

    private final Logger logger = Logger.getLogger(NMSClientTask4.class);
    
    private Task4 task4;
    
    private MissionStateTable mission;
    
    private MissionResult result;
    
    public NMSClientTask4(String ip, int port, MissionStateTable mission,Task4 object,MissionResult result) throws Exception {
    	super(ip, port);
		this.task4 = object;
		this.mission = mission;
		this.result = result;
	}

	@Override
	protected String toDo() throws Exception {
		Thread.currentThread().setName("Task 4:> " + mission.getMissionId() + " IP:> " + socket.getRemoteSocketAddress());
		String result = null;
		try {
			task4.setTaskId(mission.getMissionId());
			task4.setTaskType(mission.getMissionType());
			// A missing start or end time is passed on as null rather than failing on getTime.
			task4.setStartTime(mission.getStartTime()==null?null:mission.getStartTime().getTime());
			task4.setEndTime(mission.getEndTime()==null?null:mission.getEndTime().getTime());
			// The this qualifier is needed because the local result string hides the field.
			task4.setState(this.result.getResult());
			task4.setIsLoop(mission.getLoopFlag());
			task4.setLoopDelay(mission.getLoopDelay());
			task4.setMissionState(mission.getMissionState());
			JSONObject object = new JSONObject();
			object.put("typeInfo", mission.getMissionType());
			object.put("taskInfo", task4);
			logger.debug("JSONObject "+object.toString());
			this.sendMessage("char:task");
			this.receiveMessage();
			this.sendMessage(object.toString());
			// Only the reply to the JSON job is returned; the reply to the command is discarded.
			result = this.receiveMessage();
			logger.debug("任务执行下发结果是 " + result);
			this.sendMessage("success");
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			result = null;
		}
		return result;
	}
}
