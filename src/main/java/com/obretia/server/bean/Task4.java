/*
 * Holds one script task: the command type, name, parameter and script path, a task state and a
 * separate mission state, a version, the targets by node list id or by node IP and group id
 * strings, and timing and loop settings. No constructor is declared. The primitive longs start at
 * 0 and every Long field starts at null until set.
 */
package com.obretia.server.bean;

/**
 * 快速脚本任务表
 */
public class Task4 {
	private Long taskId;
	private long taskType;
	private long commandType;			//命令类型
	private String commandName;			//命令名称
	private String commandParam;		//命令参数
	private String scriptPath;			//文件路径
	/**
	 * state is a primitive long that defaults to 0, while missionState is a nullable Long. The
	 * class never copies one into the other, so callers must set each one themselves.
	 */
	private long state;					//任务状态

	private Long missionState;
	private Long version;

	/**
	 * 自定义设备ip配置表id
	 */
	private Long nodeListId;	//自定义设备ip配置表id

	private String nodeIpsId;
	private String nodeGroupsId;

	/**
	 * Unlike MissionStateTable, startTime and endTime are Long values rather than Date. isLoop has
	 * no default, so it is null until set.
	 */
	private Long startTime;
	private Long endTime;
	private Long isLoop;
	private Long loopDelay;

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


	public long getCommandType() {
		return commandType;
	}

	public void setCommandType(long commandType) {
		this.commandType = commandType;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public String getCommandParam() {
		return commandParam;
	}

	public void setCommandParam(String commandParam) {
		this.commandParam = commandParam;
	}

	public String getScriptPath() {
		return scriptPath;
	}

	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}

	public long getState() {
		return state;
	}

	public void setState(long state) {
		this.state = state;
	}

	public Long getMissionState() {
		return missionState;
	}

	public void setMissionState(Long missionState) {
		this.missionState = missionState;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public Long getNodeListId() {
		return nodeListId;
	}

	public void setNodeListId(Long nodeListId) {
		this.nodeListId = nodeListId;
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

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public Long getIsLoop() {
		return isLoop;
	}

	public void setIsLoop(Long isLoop) {
		this.isLoop = isLoop;
	}

	public Long getLoopDelay() {
		return loopDelay;
	}

	public void setLoopDelay(Long loopDelay) {
		this.loopDelay = loopDelay;
	}
}
