/*
 * Small replacement for the outside SNMP library com.zhtelecom (no package registry serves it),
 * written from this project's calls (util/SNMPObjectUtils): only the members used. Table reads
 * go through snmp4j's TableUtils; no MIB parser is included, so no MIB is ever loaded.
 */
package com.zhtelecom.mib;

/**
 * A named OID of a loaded MIB with its child symbols. No MIB parser is included, so none is made.
 */
public abstract class MibValueSymbol {

	public abstract String getName();

	/**
	 * The OID.
	 */
	public abstract Object getValue();

	public abstract boolean isTable();

	public abstract boolean isTableRow();

	public abstract MibValueSymbol[] getChildren();
}
