package com.obretia.server.thread.mission;

import com.obretia.server.bean.MissionResult;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.Task6;
import com.obretia.server.common.Constants;
import com.obretia.server.util.socket.SSLSocketCallable;
import com.socket.utils.FileComment;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * 多线程并发发送信息
 */
public class NMSClientTask6 extends SSLSocketCallable{

    private final Logger logger = Logger.getLogger(NMSClientTask6.class);
    
    private Task6 task6;
    
    private MissionStateTable mission;
    
    private MissionResult result;
    private String ip;
    
    private List<FileComment> fileCommentsList;
    
    public NMSClientTask6(String ip, int port, MissionStateTable mission,Task6 object,MissionResult result,List<FileComment> fileCommentsList) throws Exception {
    	super(ip, port);
    	this.ip = ip;
		this.task6 = object;
		this.mission = mission;
		this.result = result;
		this.fileCommentsList = fileCommentsList;
	}

	@Override
	protected String toDo() throws Exception {
		// Outside the try, so a failure in naming propagates instead of returning null.
		Thread.currentThread().setName("Task 6 id:> " + mission.getMissionId() + " IP:> " + socket.getRemoteSocketAddress());
		String result = null;
		try {
			task6.setTaskId(mission.getMissionId());
			task6.setTaskType(mission.getMissionType());
			// The this qualifier is needed because the local result string hides the field.
			task6.setState(this.result.getResult());
			StringBuffer warnInfo = new StringBuffer("");
			int trueFileSize = 0;
			List<FileComment> clone = new LinkedList<FileComment>();
			// A null or empty list skips the file check, and an empty list of files is sent.
			if(fileCommentsList!= null && fileCommentsList.size() > 0){
				for(FileComment strs : fileCommentsList){
					FileComment cloneStrs = new FileComment();
					// The copy keeps the caller's entries unchanged while the name gains the
					// directory prefix.
					BeanUtils.copyProperties(cloneStrs, strs);
					cloneStrs.setFileName(Constants.MISSION_FILE_DOWNLOAD_DIR + File.separator + cloneStrs.getFileName());
					File file = new File(cloneStrs.getFileName());
					if (!file.exists()) {
						trueFileSize++;
						warnInfo.append(file.getAbsolutePath() + " 文件不存在\n");
						logger.warn("File does not exist " + file.getAbsolutePath());
					}
					clone.add(cloneStrs); 
				}
			}
			// Example: one missing file gives "1:" followed by one warning line, and no message is
			// sent.
			if (trueFileSize != 0) {
				result = "1:" + warnInfo;
				return result;
			}
			JSONObject object = new JSONObject();
			object.put("typeInfo", mission.getMissionType());
			object.put("taskInfo", task6);
			logger.debug("JSONObject "+object.toString());
			// The replies to the command and to the JSON are read and discarded; only the reply
			// after the file transfer is returned.
			this.sendMessage("byte:upgrade");
			this.receiveMessage();
			this.sendMessage(object.toString());
			this.receiveMessage();
			this.bpSendFileByBathMD5(clone);
			result = this.receiveMessage();
			logger.debug("升级部署之文件推送结果 " + result);
			this.sendMessage("success");
		} catch (Exception e) {
			logger.error("Upgrade deployment failure", e);
			// null marks a failed exchange, unlike the "1:" missing-file result.
			result = null;
		}
		return result;
	}
}
