/*
 * Serializable mutable record of an event's type, content, seqId, state and command, plus an id
 * and a creation time. The five-argument constructor leaves id and createTime null, so they must
 * be set separately through their setters.
 */
package com.obretia.server.bean;

import java.io.Serializable;
import java.util.Date;

public class EventRecordLibrary implements Serializable {

	/**
	 * Java serialization compares this value when reading, so changing it makes instances
	 * serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	// Fields
	private Long id;
	private String recordType;
	private String recordContent;
	private Long seqId;
	private Long state;
	private String recordCommand;
	private Date createTime;
	
	/**
	 * Leaves every field null.
	 */
	public EventRecordLibrary() {
	}

	/**
	 * Takes the five descriptive fields only; id and createTime stay null here.
	 */
	public EventRecordLibrary(String recordType, String recordContent, Long seqId, Long state, String recordCommand) {
		this.recordType = recordType;
		this.recordContent = recordContent;
		this.seqId = seqId;
		this.state = state;
		this.recordCommand = recordCommand;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRecordType() {
		return recordType;
	}

	public void setRecordType(String recordType) {
		this.recordType = recordType;
	}

	public String getRecordContent() {
		return recordContent;
	}

	public void setRecordContent(String recordContent) {
		this.recordContent = recordContent;
	}

	public Long getSeqId() {
		return seqId;
	}

	public void setSeqId(Long seqId) {
		this.seqId = seqId;
	}

	public Long getState() {
		return state;
	}

	public void setState(Long state) {
		this.state = state;
	}

	public String getRecordCommand() {
		return recordCommand;
	}

	public void setRecordCommand(String recordCommand) {
		this.recordCommand = recordCommand;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
