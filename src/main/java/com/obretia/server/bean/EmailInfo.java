/*
 * Carries one mail notice as a row of email_table, from the alarm details and body to the send
 * flag and urgency. DetectInfoInsertThread passes the EmailInfo held in a detection record to
 * CommonService.addEmailStmt, once for each non-empty address found for that record's set id or
 * seq id. The seven-argument constructor builds a notice without an id or an address, and the copy
 * constructor duplicates an existing one.
 */
package com.obretia.server.bean;

import java.io.Serializable;

/**
 * 邮件信息，email_table的一行
 */
public class EmailInfo implements Serializable {

	private static final long serialVersionUID = -2817620030033401244L;
	private Long id;		//主键
	private String toAddress;		//收件地址
	private Integer actionType;		//告警类型，可为null
	private String actionDesc;		//告警描述
	private String actionIp;		//告警ip
	private String actionDate;		//告警时间，COMMON_DATE_FORMAT文本
	private String content;		//邮件内容
	private Integer sendFlag;		//0 未发送
	private Integer sendLevel;		//紧急程度，为null时入库为1

	public EmailInfo() {

	}

	/**
	 * Copies every field; callers then set their own toAddress.
	 */
	public EmailInfo(EmailInfo info) {
		// Copies field by field, so the Strings and boxed numbers are shared with info; both kinds
		// are immutable. A null info throws NullPointerException.
		this.id = info.id;
		this.toAddress = info.toAddress;
		this.actionType = info.actionType;
		this.actionDesc = info.actionDesc;
		this.actionIp = info.actionIp;
		this.actionDate = info.actionDate;
		this.content = info.content;
		this.sendFlag = info.sendFlag;
		this.sendLevel = info.sendLevel;
	}

	/**
	 * The int parameters are boxed, so actionType, sendFlag and sendLevel are never null from this
	 * constructor, while id and toAddress stay null.
	 */
	public EmailInfo(int actionType, String actionDesc, String actionIp, String actionDate,
			String content, int sendFlag, int sendLevel) {
		this.actionType = actionType;
		this.actionDesc = actionDesc;
		this.actionIp = actionIp;
		this.actionDate = actionDate;
		this.content = content;
		this.sendFlag = sendFlag;
		this.sendLevel = sendLevel;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public Integer getActionType() {
		return actionType;
	}

	public void setActionType(Integer actionType) {
		this.actionType = actionType;
	}

	public String getActionDesc() {
		return actionDesc;
	}

	public void setActionDesc(String actionDesc) {
		this.actionDesc = actionDesc;
	}

	public String getActionIp() {
		return actionIp;
	}

	public void setActionIp(String actionIp) {
		this.actionIp = actionIp;
	}

	public String getActionDate() {
		return actionDate;
	}

	public void setActionDate(String actionDate) {
		this.actionDate = actionDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(Integer sendFlag) {
		this.sendFlag = sendFlag;
	}

	public Integer getSendLevel() {
		return sendLevel;
	}

	public void setSendLevel(Integer sendLevel) {
		this.sendLevel = sendLevel;
	}
}
