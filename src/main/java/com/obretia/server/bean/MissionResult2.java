/*
 * Serializable mutable holder for one mission result: ids, type, start and end values, text,
 * result code, description, file info, a loop flag and a result detail. Each field stays null
 * until a constructor or setter fills it.
 */
package com.obretia.server.bean;

import java.io.Serializable;

public class MissionResult2 implements Serializable{
	
	private static final long serialVersionUID = -2036264131238309952L;
	
	private Long missionId;
	private Long missionType;
	private Long uuid;
	private Long startTime;
	/**
	 * Capitalised field name; getEndTime and setEndTime read and write it, so bean tools see the
	 * property as endTime.
	 */
	private Long EndTime;
	private String text;
	private Long result;
	private String description;
	private String fileInfo;
	private Long loopFlag;
	private Long resultDetail;
	
	public MissionResult2(){
		
	}
	
	/**
	 * Sets only missionId; every other field stays null.
	 */
	public MissionResult2(Long missionId){
		this.missionId = missionId;
	}
	
	/**
	 * Fills every field except resultDetail, which stays null until setResultDetail is called.
	 */
	public MissionResult2(Long missionId, Long missionType, Long uuid, Long startTime, Long EndTime, 
			String text, Long result, String description, String fileInfo, Long loopFlag){
		this.missionId = missionId;
		this.missionType = missionType;
		this.uuid = uuid;
		this.startTime = startTime;
		this.EndTime = EndTime;
		this.text = text;
		this.result = result;
		this.description = description;
		this.fileInfo = fileInfo;
		this.loopFlag = loopFlag;
	}

	public Long getMissionId() {
		return missionId;
	}

	public void setMissionId(Long missionId) {
		this.missionId = missionId;
	}

	public Long getResult() {
		return result;
	}

	public void setResult(Long result) {
		this.result = result;
	}

	public Long getUuid() {
		return uuid;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public Long getMissionType() {
		return missionType;
	}

	public void setMissionType(Long missionType) {
		this.missionType = missionType;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return EndTime;
	}

	/**
	 * The parameter is lower-case endTime, and the assignment targets the field EndTime, so no
	 * this prefix is needed.
	 */
	public void setEndTime(Long endTime) {
		EndTime = endTime;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(String fileInfo) {
		this.fileInfo = fileInfo;
	}

	public Long getLoopFlag() {
		return loopFlag;
	}

	public void setLoopFlag(Long loopFlag) {
		this.loopFlag = loopFlag;
	}

	public Long getResultDetail() {
		return resultDetail;
	}

	public void setResultDetail(Long resultDetail) {
		this.resultDetail = resultDetail;
	}
}
