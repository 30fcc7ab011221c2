/*
 * Gathers everything about one detection run of a task: the scheduling values, state and
 * alarm-level fields at the top, the detail rows, the alarm, e-mail and status-change flags set
 * while evaluating it, disk and network interface lists, a nested record for an appended warning,
 * and secondary raw data. It has no logic of its own; each field has a plain getter and setter,
 * and lists, arrays and the nested record are stored and returned as the very objects passed in,
 * so callers share them.
 */
package com.obretia.server.bean;

import java.util.List;
import java.util.Map;

public class DetecAllInfo {
	//ser----------------------------------------------------------------select
	private String seqId = null;
	/**
	 * Unlike state and pLevel, these fields start null, and the Long and Integer getters can
	 * return null.
	 */
	private String setInfoId = null;
	private String checkType = null;
	private String process = null;
	private Long startTime = null;
	private Integer delayTime = null;
	private Long checkTime = null;
	private Integer currentTimes = null;
	private Long nextCheckTime = null;
	private Long arriveTime;
	
	/**
	 * -1 is none of the three states listed, so a record whose state was never set can be told
	 * apart from a paused one.
	 */
	private Integer state = -1;// 任务状态 0 暂停中    1  运行中    2  已完成
	
	private String showNums = null;
	/**
	 * Starts at 99 instead of null, so getpLevel returns 99 for a record that never had its level
	 * set.
	 */
	private Integer pLevel = 99;
	private String pValue = null;
	private String dsinfo = null;
	private String pdata = null;
	
	// end ----------------------------------------------------------------------------------

	private List<Map<String,String>> details;
	
	/* 
	 * 延迟告警标记，此告警默认不告警，是否告警由 告警策略
	 * */
	private boolean delyFlag;
	
	/* 
	 * 告警等级，取那些告警项中 等级最高值（数值越小越高）
	 * */
	private int urgentLevel;
	
	/* 
	 * 告警数据API
	 * 拼装方式 ：showNum|policeState|policeSysmbols|policeValue|filedCommonts#showNum|policeState|policeSysmbols|policeValue|filedCommonts#
	 * */
	private String alarmInfo;
	
	/* 
	 * 本次执行检测，是否要发送邮件
	 * 默认  false
	 * */
	private boolean sendEmailFlag;
	
	
	/**
	 * A primitive, so it starts false, as do delyFlag and sendEmailFlag; urgentLevel likewise
	 * starts at 0, while statusChangTime starts at -1.
	 */
	private boolean stateChangeFlag;//状态在判断过程中会有变化，如果变化，会改为true
		
	/**
	 * 此检测项的状态变化时间，大多数情况，是和上一次时间相同
	 */
	private long statusChangTime = -1L;
	
	/**
	 * 告警信息API
	 */
	private EmailInfo emailInfo;
	
	private List<String[]> diskInfoList;//硬盘分区信息 showNum|监控名称(任意)|分区（挂载点） ,如 1|fpf|/run
	
	private List<String[]> netInfoList;//所有网络接口     无意义  showNum|监控名称(任意)|  ,如 1|mtf|
		
	/**
	 * Holds another record of this same type, so records can form a chain; it is null unless set.
	 */
	private DetecAllInfo appendWarningInfo;//当变量值 是 data_info_id语句   的  任务信息
	
	/**
	 * The setter keeps the caller's array and the getter returns it, so writes through either
	 * reference change this record's data.
	 */
	private byte[] dsb;//二级数据
	private String valid;// 是否有效
	private String detectionInfoId;
	/**
	 * A String, so any text is accepted; no date parsing or format check happens here.
	 */
	private String waitTime;//Date 等待时间
	
 	public String getSeqId() {
		return seqId;
	}

	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}

	public String getSetInfoId() {
		return setInfoId;
	}

	public void setSetInfoId(String setInfoId) {
		this.setInfoId = setInfoId;
	}

	
	public String getCheckType() {
		return checkType;
	}

	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Integer getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(Integer delayTime) {
		this.delayTime = delayTime;
	}

	public Long getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(Long checkTime) {
		this.checkTime = checkTime;
	}

	public Integer getCurrentTimes() {
		return currentTimes;
	}

	public void setCurrentTimes(Integer currentTimes) {
		this.currentTimes = currentTimes;
	}

	public Long getNextCheckTime() {
		return nextCheckTime;
	}

	public void setNextCheckTime(Long nextCheckTime) {
		this.nextCheckTime = nextCheckTime;
	}

	public String getShowNums() {
		return showNums;
	}

	public void setShowNums(String showNums) {
		this.showNums = showNums;
	}

	

	public String getpValue() {
		return pValue;
	}

	public void setpValue(String pValue) {
		this.pValue = pValue;
	}

	public String getDsinfo() {
		return dsinfo;
	}

	public void setDsinfo(String dsinfo) {
		this.dsinfo = dsinfo;
	}

	public String getPdata() {
		return pdata;
	}

	public void setPdata(String pdata) {
		this.pdata = pdata;
	}

	/**
	 * Returns the list passed to setDetails itself, not a copy, so adding or removing rows through
	 * it changes this record.
	 */
	public List<Map<String,String>> getDetails() {
		return details;
	}

	public void setDetails(List<Map<String,String>> details) {
		this.details = details;
	}

	public Long getArriveTime() {
		return arriveTime;
	}

	public void setArriveTime(Long arriveTime) {
		this.arriveTime = arriveTime;
	}

	public boolean isDelyFlag() {
		return delyFlag;
	}

	public void setDelyFlag(boolean delyFlag) {
		this.delyFlag = delyFlag;
	}

	public int getUrgentLevel() {
		return urgentLevel;
	}

	public void setUrgentLevel(int urgentLevel) {
		this.urgentLevel = urgentLevel;
	}

	public String getAlarmInfo() {
		return alarmInfo;
	}

	public void setAlarmInfo(String alarmInfo) {
		this.alarmInfo = alarmInfo;
	}

	public boolean isStateChangeFlag() {
		return stateChangeFlag;
	}

	public void setStateChangeFlag(boolean stateChangeFlag) {
		this.stateChangeFlag = stateChangeFlag;
	}

	public boolean isSendEmailFlag() {
		return sendEmailFlag;
	}

	public void setSendEmailFlag(boolean sendEmailFlag) {
		this.sendEmailFlag = sendEmailFlag;
	}

	/**
	 * Accepts any Integer, including null or values outside 0 to 2; no check is made here.
	 */
	public void setState(Integer state) {
		this.state = state;
	}

	public Integer getState() {
		return state;
	}

	public Integer getpLevel() {
		return pLevel;
	}

	public void setpLevel(Integer pLevel) {
		this.pLevel = pLevel;
	}

	public EmailInfo getEmailInfo() {
		return emailInfo;
	}

	public void setEmailInfo(EmailInfo emailInfo) {
		this.emailInfo = emailInfo;
	}

	public long getStatusChangTime() {
		return statusChangTime;
	}

	public void setStatusChangTime(long statusChangTime) {
		this.statusChangTime = statusChangTime;
	}

	public List<String[]> getDiskInfoList() {
		return diskInfoList;
	}

	public void setDiskInfoList(List<String[]> diskInfoList) {
		this.diskInfoList = diskInfoList;
	}

	public List<String[]> getNetInfoList() {
		return netInfoList;
	}

	public void setNetInfoList(List<String[]> netInfoList) {
		this.netInfoList = netInfoList;
	}

	public DetecAllInfo getAppendWarningInfo() {
		return appendWarningInfo;
	}

	public void setAppendWarningInfo(DetecAllInfo appendWarningInfo) {
		this.appendWarningInfo = appendWarningInfo;
	}

	public String getValid() {
		return valid;
	}

	public void setValid(String valid) {
		this.valid = valid;
	}

	public String getDetectionInfoId() {
		return detectionInfoId;
	}

	public void setDetectionInfoId(String detectionInfoId) {
		this.detectionInfoId = detectionInfoId;
	}

	public String getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(String waitTime) {
		this.waitTime = waitTime;
	}

	public byte[] getDsb() {
		return dsb;
	}

	public void setDsb(byte[] dsb) {
		this.dsb = dsb;
	}
	
		
}
