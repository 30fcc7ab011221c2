/*
 * Serializable bean for one error code definition: an id, the code string, a name, a description
 * and a level. The shorter constructor leaves the description out; the full one sets all five
 * fields. Plain accessors read or replace each field.
 */
package com.obretia.server.bean;

import java.io.Serializable;

public class NmsErrorCode  implements Serializable {

	// Fields
	private Long id;
	private String errorCode;
	private String errorName;
	private String errorDes;
	/**
	 * Held as a Long, so it is null after the default constructor rather than 0.
	 */
	private Long errorLevel;


	// Constructors

	/** default constructor */
	public NmsErrorCode() {
	}

	/** minimal constructor */
	public NmsErrorCode(Long id, String errorCode, String errorName,
			Long errorLevel) {
		this.id = id;
		this.errorCode = errorCode;
		this.errorName = errorName;
		this.errorLevel = errorLevel;
	}

	/** full constructor */
	public NmsErrorCode(Long id, String errorCode, String errorName,
			String errorDes, Long errorLevel) {
		this.id = id;
		this.errorCode = errorCode;
		this.errorName = errorName;
		this.errorDes = errorDes;
		this.errorLevel = errorLevel;
	}

	// Property accessors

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

	public String getErrorName() {
		return this.errorName;
	}

	public void setErrorName(String errorName) {
		this.errorName = errorName;
	}

	public String getErrorDes() {
		return this.errorDes;
	}

	public void setErrorDes(String errorDes) {
		this.errorDes = errorDes;
	}

	public Long getErrorLevel() {
		return this.errorLevel;
	}

	public void setErrorLevel(Long errorLevel) {
		this.errorLevel = errorLevel;
	}

}
