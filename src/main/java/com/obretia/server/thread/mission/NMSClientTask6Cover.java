/*
 * Sends an upgrade Task6 job to one remote endpoint as a plain "char:task" message, with no file
 * check or transfer. The bean is stamped with the mission id and type and the stored result state,
 * then sent as JSON. The peer's reply is returned, or null if the exchange throws.
 */
package com.obretia.server.thread.mission;

import com.obretia.server.bean.MissionResult;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.Task6;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.socket.SSLSocketCallable;
import com.socket.utils.FileComment;

import java.util.List;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 多线程并发发送信息
 */
public class NMSClientTask6Cover extends SSLSocketCallable{

    private final Logger logger = Logger.getLogger(NMSClientTask6Cover.class);
    
    private Task6 task6;
    
    private MissionStateTable mission;
    
    private MissionResult result;
    private String ip;
    
    private List<FileComment> fileCommentsList;
    
    public NMSClientTask6Cover(String ip, int port, MissionStateTable mission,Task6 object,MissionResult result,List<FileComment> fileCommentsList) throws Exception {
    	super(ip, port);
    	this.ip = ip;
		this.task6 = object;
		this.mission = mission;
		this.result = result;
		this.fileCommentsList = fileCommentsList;
	}

	@Override
	protected String toDo() throws Exception {
		// Outside the try, so an exception here propagates instead of giving null.
		Thread.currentThread().setName("Task 6 id:> " + mission.getMissionId() + " IP:> " + socket.getRemoteSocketAddress());
		String result = null;
		try {
			task6.setTaskId(mission.getMissionId());
			task6.setTaskType(mission.getMissionType());
			// The this qualifier is needed because the local result string hides the field.
			task6.setState(this.result.getResult());
			JSONObject object = new JSONObject();
			object.put("typeInfo", mission.getMissionType());
			object.put("taskInfo", task6);
			logger.debug("JSONObject "+object.toString());
			// Unlike the file-pushing variant, this uses the text task command, and no files
			// follow the JSON.
			this.sendMessage("char:task");
			this.receiveMessage();
			this.sendMessage(object.toString());
			result = this.receiveMessage();
			logger.debug("升级部署之文件推送结果 " + result);
			this.sendMessage("success");
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			result = null;
		}
		return result;
	}
}
