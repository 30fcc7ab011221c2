/*
 * Small replacement for the outside SNMP library com.zhtelecom (no package registry serves it),
 * written from this project's calls (util/SNMPObjectUtils): only the members used. Table reads
 * go through snmp4j's TableUtils; no MIB parser is included, so no MIB is ever loaded.
 */
package com.zhtelecom.common.snmp.mib;

/**
 * Row of IP-MIB ipAddrTable (1.3.6.1.2.1.4.20). getMappingFields() gives the column names in
 * column order (ipAddrEntry.1 to .5); values are kept as text.
 */
public class MibIP {

	private String ipAdEntAddr;
	private String ipAdEntIfIndex;
	private String ipAdEntNetMask;
	private String ipAdEntBcastAddr;
	private String ipAdEntReasmMaxSize;

	public String getMappingOID() {
		return "1.3.6.1.2.1.4.20";
	}

	public String[] getMappingFields() {
		return new String[] { "ipAdEntAddr", "ipAdEntIfIndex", "ipAdEntNetMask", "ipAdEntBcastAddr", "ipAdEntReasmMaxSize" };
	}

	public void setIpAdEntAddr(String ipAdEntAddr) {
		this.ipAdEntAddr = ipAdEntAddr;
	}

	public void setIpAdEntIfIndex(String ipAdEntIfIndex) {
		this.ipAdEntIfIndex = ipAdEntIfIndex;
	}

	public void setIpAdEntNetMask(String ipAdEntNetMask) {
		this.ipAdEntNetMask = ipAdEntNetMask;
	}

	public void setIpAdEntBcastAddr(String ipAdEntBcastAddr) {
		this.ipAdEntBcastAddr = ipAdEntBcastAddr;
	}

	public void setIpAdEntReasmMaxSize(String ipAdEntReasmMaxSize) {
		this.ipAdEntReasmMaxSize = ipAdEntReasmMaxSize;
	}
}
