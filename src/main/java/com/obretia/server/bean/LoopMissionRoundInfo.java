/*
 * Serializable mutable holder for a mission id, a current mission id, a state code and start and
 * end times. All five fields are wrapper or reference types that stay null until set.
 */
package com.obretia.server.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 轮询任务信息
 */
public class LoopMissionRoundInfo implements Serializable {
	private static final long serialVersionUID = 8184110460944634042L;

	private Long missionId;
	private Long curMissionId;
	private Long missionState;
	private Date startTime;
	private Date endTime;
	
	public Long getMissionId() {
		return missionId;
	}
	public void setMissionId(Long missionId) {
		this.missionId = missionId;
	}
	public Long getCurMissionId() {
		return curMissionId;
	}
	public void setCurMissionId(Long curMissionId) {
		this.curMissionId = curMissionId;
	}
	public Long getMissionState() {
		return missionState;
	}
	public void setMissionState(Long missionSate) {
		this.missionState = missionSate;
	}
	public Date getStartTime() {
		return startTime;
	}
	/**
	 * Stores the given Date reference as is, so later changes to that Date object show through
	 * getStartTime.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}
