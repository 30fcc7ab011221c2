/*
 * Small replacement for the outside SNMP library com.zhtelecom (no package registry serves it),
 * written from this project's calls (util/SNMPObjectUtils): only the members used. Table reads
 * go through snmp4j's TableUtils; no MIB parser is included, so no MIB is ever loaded.
 */
package com.zhtelecom.common.snmp;

import java.util.List;

import com.zhtelecom.common.base.MyException;

public interface SNMPAPI {

	/**
	 * Reads the table mapped by class c from target: one new instance of c per table row.
	 */
	List getAllTableData(Class c, SNMPTarget target) throws MyException;
}
