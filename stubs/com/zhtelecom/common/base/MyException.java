/*
 * Small replacement for the outside SNMP library com.zhtelecom (no package registry serves it),
 * written from this project's calls (util/SNMPObjectUtils): only the members used. Table reads
 * go through snmp4j's TableUtils; no MIB parser is included, so no MIB is ever loaded.
 */
package com.zhtelecom.common.base;

public class MyException extends Exception {

	private static final long serialVersionUID = 1L;

	public MyException(String message) {
		super(message);
	}

	public MyException(String message, Throwable cause) {
		super(message, cause);
	}
}
