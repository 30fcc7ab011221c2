/*
 * Holds one mission's state record as a serializable bean. It carries ids for the mission, its
 * type, state, group and system, and the targets, given either by node list id or by the node IP
 * and node group id strings. It also carries a start and end time and loop settings. Each setter
 * stores the value as given, with no checks or copies, so a Date passed in stays shared with the
 * caller.
 */
package com.obretia.server.bean;

import java.io.Serializable;
import java.util.Date;

public class MissionStateTable implements Serializable{

	private static final long serialVersionUID = -1342600696641355325L;
	private Long missionId;
	private Long missionType;
	private Long missionState;
	private Long groupId;
	/**
	 * 自定义设备ip配置表id
	 */
	private Long nodeListId;	//自定义设备ip配置表id

	private String nodeIpsId;
	private String nodeGroupsId;
	private Date startTime;
	private Date endTime;
	private Long systemId;
	/**
	 * Starts at 0 rather than null, so a fresh record reports a loop flag of 0 until setLoopFlag
	 * is called; every other Long field here stays null until set.
	 */
	private Long loopFlag = 0L;
	private Long loopDelay;

	public MissionStateTable() {
	}
	public Long getMissionId() {
		return missionId;
	}
	public void setMissionId(Long missionId) {
		this.missionId = missionId;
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
    public Long getGroupId() {
        return groupId;
    }
    public void setGroupId(Long groupId) {
        this.groupId = groupId;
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
	public Long getSystemId() {
		return systemId;
	}
	public void setSystemId(Long systemId) {
		this.systemId = systemId;
	}
	public Long getLoopFlag() {
		return loopFlag;
	}
	public void setLoopFlag(Long loopFlag) {
		this.loopFlag = loopFlag;
	}
	public Long getLoopDelay() {
		return loopDelay;
	}
	public void setLoopDelay(Long loopDelay) {
		this.loopDelay = loopDelay;
	}
	public Long getNodeListId() {
		return nodeListId;
	}
	public void setNodeListId(Long nodeListId) {
		this.nodeListId = nodeListId;
	}

	public String getNodeGroupsId() {
		return nodeGroupsId;
	}
	/**
	 * The field is assigned without this. because the parameter is named groupsId, so nothing
	 * shadows it.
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
