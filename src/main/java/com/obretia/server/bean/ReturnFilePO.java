/*
 * Describes one task result sent back by an agent, filled from the JSON first line of the returned
 * file. Object fields stay null when the JSON lacks them. The primitive long fields read 0
 * instead, so a missing uuid, state or isLoop cannot be told apart from an explicit 0.
 */
package com.obretia.server.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * agent回传文件的第一行（JSON），由JSONObject.toBean读入
 */
public class ReturnFilePO implements Serializable {

	private static final long serialVersionUID = -4506621467461976428L;
	/**
	 * Among the numeric fields only taskId is boxed, so only a missing taskId shows up as null
	 * rather than 0.
	 */
	private Long taskId;
	private long taskType;
	private long uuid;
	private Date startTime;
	private Date endTime;
	private long state;		//执行结果
	private String resDesc;		//结果描述
	private String returnFileName;		//回传文件名，可为空
	private long isLoop;

	/**
	 * JSONObject.toBean uses this no-argument constructor to create the object before it sets the
	 * properties.
	 */
	public ReturnFilePO() {

	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public long getTaskType() {
		return taskType;
	}

	public void setTaskType(long taskType) {
		this.taskType = taskType;
	}

	public long getUuid() {
		return uuid;
	}

	public void setUuid(long uuid) {
		this.uuid = uuid;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public long getState() {
		return state;
	}

	public void setState(long state) {
		this.state = state;
	}

	public String getResDesc() {
		return resDesc;
	}

	public void setResDesc(String resDesc) {
		this.resDesc = resDesc;
	}

	public String getReturnFileName() {
		return returnFileName;
	}

	public void setReturnFileName(String returnFileName) {
		this.returnFileName = returnFileName;
	}

	public long getIsLoop() {
		return isLoop;
	}

	public void setIsLoop(long isLoop) {
		this.isLoop = isLoop;
	}
}
