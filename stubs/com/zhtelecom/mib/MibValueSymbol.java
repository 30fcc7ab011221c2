/*
 * Small replacement for the outside SNMP library com.zhtelecom (no package registry serves it),
 * written from this project's calls (util/SNMPObjectUtils): only the members used. Table reads
 * go through snmp4j's TableUtils; no MIB parser is included, so no MIB is ever loaded.
 */
package com.zhtelecom.mib;

/**
 * A named OID of a loaded MIB with its child symbols.
 */
public class MibValueSymbol {

	private String name;
	private Object value;
	private boolean table;
	private boolean tableRow;
	private MibValueSymbol[] children;

	public MibValueSymbol(String name, Object value, boolean table, boolean tableRow, MibValueSymbol[] children) {
		this.name = name;
		this.value = value;
		this.table = table;
		this.tableRow = tableRow;
		this.children = children;
	}

	public String getName() {
		return name;
	}

	/**
	 * The OID.
	 */
	public Object getValue() {
		return value;
	}

	public boolean isTable() {
		return table;
	}

	public boolean isTableRow() {
		return tableRow;
	}

	public MibValueSymbol[] getChildren() {
		return children;
	}
}
