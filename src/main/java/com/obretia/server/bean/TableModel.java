/*
 * Links a database table name to an OID string and an isSnmp flag held as a Long. It can be built
 * empty and set field by field, or built with all three values in the constructor.
 */
package com.obretia.server.bean;

/**
 * 数据库表对应模型
 */
public class TableModel {

	private String tableName;

	private String oid;

	private Long isSnmp;

	public TableModel() {
	}

	public TableModel(String tableName, String oid, Long isSnmp) {
		this.tableName = tableName;
		this.oid = oid;
		this.isSnmp = isSnmp;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public Long getIsSnmp() {
		return isSnmp;
	}

	public void setIsSnmp(Long isSnmp) {
		this.isSnmp = isSnmp;
	}

}
