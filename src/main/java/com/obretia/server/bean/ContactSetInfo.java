/*
 * Carries one scheduled task's settings together with the permission data tied to it: the task's
 * identity, type, state, loop flag and time window, the node groups and node addresses it targets,
 * its creator and creator's group, visibility level, owning device resource, and the users to
 * contact. It is a plain holder with a getter and setter per field and no logic.
 */
package com.obretia.server.bean;

import java.util.Date;

public class ContactSetInfo {
	/**
	 * 计划任务参数
	 */
	private Long missionId;
    /**
     * Every field is a boxed type, String or Date and starts null, so none of the getters can be
     * relied on to return a value until the matching setter has run.
     */
    private String missionName;
    private String nodeGroupName;
    private String nodeGroupsId;
    
    private String nodeIpsId;
    private String nodeIpsName;
    /**
     * The setters accept any Long, including null; no range is checked here.
     */
    private Long missionType;
    private Long missionState;
    
    private Long isLoop;
    private Date startTime; 
    private Date endTime;
    
    /**
     * 权限所用参数
     */
    private Long viewLevel;//视图可见级别
    private Long createUserId;//任务创建者的用户ID
    private Long createUserGroupId;//任务创建者的用户组ID
    private Long systemId;//任务配置的所属设备表的资源
    
    private String contactUserIds;//需要联系的人的ID
    
	public Long getViewLevel() {
		return viewLevel;
	}
	public void setViewLevel(Long viewLevel) {
		this.viewLevel = viewLevel;
	}
	public Long getCreateUserId() {
		return createUserId;
	}
	public void setCreateUserId(Long createUserId) {
		this.createUserId = createUserId;
	}
	public Long getCreateUserGroupId() {
		return createUserGroupId;
	}
	public void setCreateUserGroupId(Long createUserGroupId) {
		this.createUserGroupId = createUserGroupId;
	}
	public Long getSystemId() {
		return systemId;
	}
	public void setSystemId(Long systemId) {
		this.systemId = systemId;
	}
	public String getContactUserIds() {
		return contactUserIds;
	}
	public void setContactUserIds(String contactUserIds) {
		this.contactUserIds = contactUserIds;
	}
	public Long getMissionId() {
		return missionId;
	}
	public void setMissionId(Long missionId) {
		this.missionId = missionId;
	}
	public String getMissionName() {
		return missionName;
	}
	public void setMissionName(String missionName) {
		this.missionName = missionName;
	}
	public String getNodeGroupName() {
		return nodeGroupName;
	}
	public void setNodeGroupName(String nodeGroupName) {
		this.nodeGroupName = nodeGroupName;
	}
	public Long getMissionType() {
		return missionType;
	}
	public void setMissionType(Long missionType) {
		this.missionType = missionType;
	}
	public Long getMissionState() {
		return missionState;
	}
	public void setMissionState(Long missionState) {
		this.missionState = missionState;
	}
	public Long getIsLoop() {
		return isLoop;
	}
	public void setIsLoop(Long isLoop) {
		this.isLoop = isLoop;
	}
	
	/**
	 * The getter and setter pass the same Date object through, so changing a returned Date also
	 * changes this record's start time; the same holds for endTime.
	 */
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
	public String getNodeGroupsId() {
		return nodeGroupsId;
	}
	public void setNodeGroupsId(String nodeGroupsId) {
		this.nodeGroupsId = nodeGroupsId;
	}
	public String getNodeIpsId() {
		return nodeIpsId;
	}
	public void setNodeIpsId(String nodeIpsId) {
		this.nodeIpsId = nodeIpsId;
	}
	public String getNodeIpsName() {
		return nodeIpsName;
	}
	public void setNodeIpsName(String nodeIpsName) {
		this.nodeIpsName = nodeIpsName;
	}
	
}
