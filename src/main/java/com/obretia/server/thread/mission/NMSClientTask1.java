package com.obretia.server.thread.mission;

import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.Task1;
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
public class NMSClientTask1 extends SSLSocketCallable{

    private final Logger logger = Logger.getLogger(NMSClientTask1.class);
    
    private Task1 task1;
    
    private MissionStateTable mission;
    
    private List<FileComment> fileCommentsList;
    
    public NMSClientTask1(String ip, int port, MissionStateTable mission,Task1 object,List<FileComment> fileCommentsList) throws Exception {
    	super(ip, port);
		this.task1 = object;
		this.mission = mission;
		this.fileCommentsList = fileCommentsList;
	}

	@Override
	protected String toDo() throws Exception {
		String result = null;
		try {
			// Names the thread after the mission and peer so log lines can be traced to one push.
			Thread.currentThread().setName("Task:> " + mission.getMissionId() + " IP:> " + socket.getRemoteSocketAddress());
			task1.setTaskId(mission.getMissionId());
			task1.setTaskType(mission.getMissionType());
			/*检测执行本机执行的文件是否存在*/
			StringBuffer warnInfo = new StringBuffer("");
			int trueFileSize = 0;
			List<FileComment> clone = new LinkedList<FileComment>();
			for(FileComment strs : fileCommentsList){
				FileComment cloneStrs = new FileComment();
				// Each entry is copied before its name is rewritten, so the caller's list keeps
				// the bare file names.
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
			// Example: if two of three files are missing, trueFileSize is 2 and the result is "1:"
			// followed by two warning lines, with no connection traffic.
			if (trueFileSize != 0) {
				result = "1:" + warnInfo;
				return result;
			}
			JSONObject object = new JSONObject();
			object.put("typeInfo", mission.getMissionType());
			object.put("taskInfo", task1);
			logger.debug("JSONObject "+object.toString());
			// The peer must answer in this order; the reply after the command and the reply after
			// the JSON are read and discarded.
			this.sendMessage("byte:filePush");
			this.receiveMessage();
			this.sendMessage(object.toString());
			this.receiveMessage();
			// The copies, which hold the full local paths, are the ones sent.
			this.bpSendFileByBathMD5(clone);
			result = this.receiveMessage();
			logger.debug("文件推送结果数据 " + result);
			this.sendMessage("success");
		} catch (Exception e) {
			logger.error("File push failed", e);
			// null signals a failed exchange, unlike the "1:" result, which signals missing files.
			result = null;
		}
		return result;
	}
}
