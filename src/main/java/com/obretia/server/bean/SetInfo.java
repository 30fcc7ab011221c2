/*
 * Configuration bean for one check. It holds the check type, the check count, gap and timeout
 * limits, the node groups or IPs it targets, the process to watch, control-start, upload and
 * schedule settings, and an SNMP flag. Each field has a plain getter and setter. toString renders
 * every field by reflection, so fields added later show up in it without changing that method.
 */
package com.obretia.server.bean;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class SetInfo{

	/**
	 * No constructor is declared, so instances come from the implicit no-argument constructor with
	 * every field null. Callers must set each value before they read it.
	 */
	private Long id;

	private String checkTypeName; //检测类型名称




	private Long checkTypeId; //检测类型ID

	private Long checkMaxTimes;  //最大检测次数

	private String nodeGroupsId;

	private String nodeIpsId;

	private Long checkGap;      //检测间隔

	private Long checkOutTime; //机器不在线的超时时间

	/**
	 * checkState, checkWay, IsControlStart and isSchedule are Strings, not booleans or numbers, so
	 * any test on them must compare strings.
	 */
	private String checkState;  //是否检测

	private String checkWay;  //检测方式 8是client 1 是 server


	private String processIden;     //监控进程标识

	private String processFile;   //监控进程名

	private String processPath;   //监控进程路径

	/**
	 * The field name begins with a capital letter, but its accessors are getIsControlStart and
	 * setIsControlStart. Bean introspection therefore sees a property named isControlStart, while
	 * the reflective toString prints the field name IsControlStart. The setter assigns it without
	 * this. because the parameter differs only in case.
	 */
	private String IsControlStart;

	private  Long controlStartTime;

	private Long uploadGap;

	private Long planCheckTime;

	private String isSchedule;  //是否定时检测 0为false 1为true

	private Long viewLevel;//显示层级

	private String nodeIp2;
	
	/* 用来给查找进程是传递关键词 用 ， //隔开 */
	private String processSearchKeyCode;
	
	/** 是否snmp 检测 */
	private Long isSNMP; //1是 0否

	public Long getId() {
		return id;
	}


	public void setId(Long id) {
		this.id = id;
	}


	public String getCheckTypeName() {
		return checkTypeName;
	}


	public void setCheckTypeName(String checkTypeName) {
		this.checkTypeName = checkTypeName;
	}



	public Long getCheckTypeId() {
		return checkTypeId;
	}


	public Long getCheckMaxTimes() {
		return checkMaxTimes;
	}


	public void setCheckMaxTimes(Long checkMaxTimes) {
		this.checkMaxTimes = checkMaxTimes;
	}


	public Long getCheckGap() {
		return checkGap;
	}


	public void setCheckGap(Long checkGap) {
		this.checkGap = checkGap;
	}


	public Long getCheckOutTime() {
		return checkOutTime;
	}


	public void setCheckOutTime(Long checkOutTime) {
		this.checkOutTime = checkOutTime;
	}


	public String getCheckState() {
		return checkState;
	}


	public void setCheckState(String checkState) {
		this.checkState = checkState;
	}




	public String getProcessIden() {
		return processIden;
	}


	public void setProcessIden(String processIden) {
		this.processIden = processIden;
	}


	public String getProcessFile() {
		return processFile;
	}


	public void setProcessFile(String processFile) {
		this.processFile = processFile;
	}


	public String getProcessPath() {
		return processPath;
	}


	public void setProcessPath(String processPath) {
		this.processPath = processPath;
	}


	public void setCheckTypeId(Long checkTypeId) {
		this.checkTypeId = checkTypeId;
	}


	public String getCheckWay() {
		return checkWay;
	}


	public void setCheckWay(String checkWay) {
		this.checkWay = checkWay;
	}


	/**
	 * ReflectionToStringBuilder reads all fields of this object reflectively and uses the
	 * library's default style. That style gives the class name, an identity hash, and name=value
	 * pairs in brackets, with unset fields shown as null.
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}


	public String getIsControlStart() {
		return IsControlStart;
	}


	public void setIsControlStart(String isControlStart) {
		IsControlStart = isControlStart;
	}


	public Long getControlStartTime() {
		return controlStartTime;
	}


	public void setControlStartTime(Long controlStartTime) {
		this.controlStartTime = controlStartTime;
	}


	public Long getPlanCheckTime() {
		return planCheckTime;
	}


	public void setPlanCheckTime(Long planCheckTime) {
		this.planCheckTime = planCheckTime;
	}


	public Long getUploadGap() {
		return uploadGap;
	}


	public void setUploadGap(Long uploadGap) {
		this.uploadGap = uploadGap;
	}


	public String getIsSchedule() {
		return isSchedule;
	}


	public void setIsSchedule(String isSchedule) {
		this.isSchedule = isSchedule;
	}


	public Long getIsSNMP() {
		return isSNMP;
	}


	public void setIsSNMP(Long isSNMP) {
		this.isSNMP = isSNMP;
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


	public String getNodeIp2() {
		return nodeIp2;
	}


	public void setNodeIp2(String nodeIp2) {
		this.nodeIp2 = nodeIp2;
	}


	public Long getViewLevel() {
		return viewLevel;
	}


	public void setViewLevel(Long viewLevel) {
		this.viewLevel = viewLevel;
	}


	public String getProcessSearchKeyCode() {
		return processSearchKeyCode;
	}


	public void setProcessSearchKeyCode(String processSearchKeyCode) {
		this.processSearchKeyCode = processSearchKeyCode;
	}
}
