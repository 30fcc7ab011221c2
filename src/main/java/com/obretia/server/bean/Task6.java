/*
 * Describes one device file-transfer or upgrade task: the command and its parameter, the source
 * file with its destination and MD5 check value, the upgrade time, the task it replaces, and the
 * node IPs and node groups it targets. Boxed fields such as taskId, upgradeTime, oldTaskId and
 * version can be null. The primitive fields read 0 when they are never set.
 */
package com.obretia.server.bean;

import java.io.Serializable;

/**
 * 设备文件传送（升级）任务
 * <p>
 * Sent to the agent as JSON "taskInfo": the property names are the wire format.
 * taskType, commandType and state are primitive longs and default to 0, as in Task4.
 */
public class Task6 implements Serializable {

	private static final long serialVersionUID = 1208335113642228622L;
	private Long taskId;
	private long taskType;
	private String commandName;		//命令名称
	/**
	 * The primitive defaults to 0, and 0 marks the type invalid, so a task whose command type is
	 * never set carries an invalid type.
	 */
	private long commandType;		//命令类型，0 为无效
	private String commandParam;		//命令参数
	private String fileName;		//源文件名
	private String destPath;		//目的文件名
	private String md5Value;		//校验值
	/**
	 * Milliseconds, so one minute is 60000. As a boxed Long it can be null when no time is given.
	 */
	private Long upgradeTime;		//升级时间，毫秒
	/**
	 * Boxed, so a task that replaces nothing can leave it null.
	 */
	private Long oldTaskId;		//旧软件任务id
	private long state;		//任务状态
	private Long version;
	/**
	 * Node IPs and node groups are each held as one string, not as a list.
	 */
	private String nodeIpsId;
	private String nodeGroupsId;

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

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public long getCommandType() {
		return commandType;
	}

	public void setCommandType(long commandType) {
		this.commandType = commandType;
	}

	public String getCommandParam() {
		return commandParam;
	}

	public void setCommandParam(String commandParam) {
		this.commandParam = commandParam;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public String getMd5Value() {
		return md5Value;
	}

	public void setMd5Value(String md5Value) {
		this.md5Value = md5Value;
	}

	public Long getUpgradeTime() {
		return upgradeTime;
	}

	public void setUpgradeTime(Long upgradeTime) {
		this.upgradeTime = upgradeTime;
	}

	public Long getOldTaskId() {
		return oldTaskId;
	}

	public void setOldTaskId(Long oldTaskId) {
		this.oldTaskId = oldTaskId;
	}

	public long getState() {
		return state;
	}

	public void setState(long state) {
		this.state = state;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public String getNodeIpsId() {
		return nodeIpsId;
	}

	public void setNodeIpsId(String nodeIpsId) {
		this.nodeIpsId = nodeIpsId;
	}

	public String getNodeGroupsId() {
		return nodeGroupsId;
	}

	public void setNodeGroupsId(String nodeGroupsId) {
		this.nodeGroupsId = nodeGroupsId;
	}
}
