/*
 * Task record with an id, a type, a parameter string and its targets, given by node list id or by
 * the node IP and node group id strings. Fields are reached only through plain accessors.
 */
package com.obretia.server.bean;

public class Task1 {
	private Long taskId;//任务id
	/**
	 * taskType is a primitive long, so it starts at 0 and can never be null, unlike the Long
	 * taskId.
	 */
	private long taskType;//任务类型
	/**
	 * 自定义设备ip配置表id
	 */
	private Long nodeListId;	//自定义设备ip配置表id
	
	private String nodeIpsId;
	private String nodeGroupsId;
	private String taskParam;//参数
	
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
	
	public Long getNodeListId() {
		return nodeListId;
	}
	public void setNodeListId(Long nodeListId) {
		this.nodeListId = nodeListId;
	}
	public String getTaskParam() {
		return taskParam;
	}
	public void setTaskParam(String taskParam) {
		this.taskParam = taskParam;
	}
	public String getNodeGroupsId() {
		return nodeGroupsId;
	}
	/**
	 * Assigns the field without this. because the parameter is named groupsId.
	 */
	public void setNodeGroupsId(String groupsId) {
		nodeGroupsId = groupsId;
	}
	public String getNodeIpsId() {
		return nodeIpsId;
	}
	public void setNodeIpsId(String nodeIpsId) {
		this.nodeIpsId = nodeIpsId;
	}
	
	
}
