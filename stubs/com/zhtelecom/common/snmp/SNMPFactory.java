/*
 * Small replacement for the outside SNMP library com.zhtelecom (no package registry serves it),
 * written from this project's calls (util/SNMPObjectUtils): only the members used. Table reads
 * go through snmp4j's TableUtils; no MIB parser is included, so no MIB is ever loaded.
 */
package com.zhtelecom.common.snmp;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.zhtelecom.common.base.MyException;
import com.zhtelecom.common.snmp.impl.SNMPAPIImpl;

public class SNMPFactory {

	/**
	 * Opens the SNMP session over a local UDP port, bound to ip/port when ip is given. mode is
	 * accepted as the project passes it and not used.
	 */
	public static void init(int mode, String ip, int port) throws MyException {
		try {
			DefaultUdpTransportMapping transport = ip == null ? new DefaultUdpTransportMapping()
					: new DefaultUdpTransportMapping(new UdpAddress(ip + "/" + port));
			Snmp snmp = new Snmp(transport);
			snmp.listen();
			SNMPAPIImpl.getInstance().setSnmp(snmp);
		} catch (IOException e) {
			throw new MyException("SNMP session cannot be opened", e);
		}
	}

	/**
	 * This replacement has no MIB parser, so loading a MIB always fails.
	 */
	public static void loadMib(String name) throws MyException {
		throw new MyException("MIB loading is not available: " + name);
	}

	public static SNMPAPI getSNMPAPI() {
		return SNMPAPIImpl.getInstance();
	}
}
