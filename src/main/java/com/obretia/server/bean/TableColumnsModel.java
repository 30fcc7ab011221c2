/*
 * Describes one database column by its name, comment text, type and an associated OID, all held as
 * Strings. It can be built empty and filled through setters, or built in one step with the
 * four-argument constructor. No value is checked.
 */
package com.obretia.server.bean;

/**
 * 数据库表字段对应模型
 */
public class TableColumnsModel {

	private String filedName;

	private String filedComments;

	private String filedType;

	private String oid;

	public TableColumnsModel() {
	}

	/**
	 * Arguments follow the field order: name, comments, type, then oid.
	 */
	public TableColumnsModel(String filedName, String filedComments,
			String filedType, String oid) {
		super();
		this.filedName = filedName;
		this.filedComments = filedComments;
		this.filedType = filedType;
		this.oid = oid;
	}



	public String getFiledName() {
		return filedName;
	}



	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}



	public String getFiledComments() {
		return filedComments;
	}



	public void setFiledComments(String filedComments) {
		this.filedComments = filedComments;
	}



	public String getFiledType() {
		return filedType;
	}



	public void setFiledType(String filedType) {
		this.filedType = filedType;
	}



	public String getOid() {
		return oid;
	}



	public void setOid(String oid) {
		this.oid = oid;
	}




}
