/*
 * Serializable bean for one recorded error: its code, when it happened, two IP strings, a
 * description, a state, and the time and user id of the last state update. The six-argument
 * constructor fills the reported facts and leaves id and both state-update fields null. The
 * id-only constructor sets nothing else. Accessors read or replace each field unchanged.
 */
package com.obretia.server.bean;

import java.io.Serializable;
import java.util.Date;

public class NmsErrorInfo implements Serializable {
	private Long id;
	private String errorCode;
	private Date errorTime;
	private String errortGetip;
	private String errortIp;
	private String errortDesc;
	private Long errorState;
	private Date stateUpdateTime;
	private Long stateUpdateUserid;

	public NmsErrorInfo() {
	}

	/**
	 * Only id is set; every other field stays null.
	 */
	public NmsErrorInfo(Long id) {
		this.id = id;
	}

	/**
	 * The argument order differs from the field order: errorState comes before errortDesc. Callers
	 * must follow this signature, not the declaration order.
	 */
	public NmsErrorInfo(String errorCode, Date errorTime, String errortGetip,
			String errortIp,Long errorState,String errortDesc) {
		this.errorCode = errorCode;
		this.errorTime = errorTime;
		this.errortGetip = errortGetip;
		this.errortIp = errortIp;
		this.errorState = errorState;
		this.errortDesc = errortDesc;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public Date getErrorTime() {
		return this.errorTime;
	}

	public void setErrorTime(Date errorTime) {
		this.errorTime = errorTime;
	}

	public String getErrortGetip() {
		return this.errortGetip;
	}

	public void setErrortGetip(String errortGetip) {
		this.errortGetip = errortGetip;
	}

	public String getErrortIp() {
		return this.errortIp;
	}

	public void setErrortIp(String errortIp) {
		this.errortIp = errortIp;
	}

	public Long getErrorState() {
		return this.errorState;
	}

	public void setErrorState(Long errorState) {
		this.errorState = errorState;
	}

	public Date getStateUpdateTime() {
		return this.stateUpdateTime;
	}

	public void setStateUpdateTime(Date stateUpdateTime) {
		this.stateUpdateTime = stateUpdateTime;
	}

	public Long getStateUpdateUserid() {
		return this.stateUpdateUserid;
	}

	public void setStateUpdateUserid(Long stateUpdateUserid) {
		this.stateUpdateUserid = stateUpdateUserid;
	}

	public String getErrortDesc() {
		return errortDesc;
	}

	public void setErrortDesc(String errortDesc) {
		this.errortDesc = errortDesc;
	}

}
