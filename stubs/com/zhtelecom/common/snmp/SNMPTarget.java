/*
 * Small replacement for the outside SNMP library com.zhtelecom (no package registry serves it),
 * written from this project's calls (util/SNMPObjectUtils): only the members used. Table reads
 * go through snmp4j's TableUtils; no MIB parser is included, so no MIB is ever loaded.
 */
package com.zhtelecom.common.snmp;

/**
 * The agent to ask: address, UDP port, read community and snmp4j version constant (0 v1, 1 v2c).
 */
public class SNMPTarget {

	public String nodeIP;
	public int port;
	public String readCommunity;
	public int snmpVersion;
}
