/*
 * Small replacement for the outside SNMP library com.zhtelecom (no package registry serves it),
 * written from this project's calls (util/SNMPObjectUtils): only the members used. Table reads
 * go through snmp4j's TableUtils; no MIB parser is included, so no MIB is ever loaded.
 */
package com.zhtelecom.common.snmp.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

import com.zhtelecom.common.base.MyException;
import com.zhtelecom.common.snmp.SNMPAPI;
import com.zhtelecom.common.snmp.SNMPTarget;
import com.zhtelecom.mib.MibValueSymbol;

public class SNMPAPIImpl implements SNMPAPI {

	private static final SNMPAPIImpl instance = new SNMPAPIImpl();

	private Snmp snmp;

	public static SNMPAPIImpl getInstance() {
		return instance;
	}

	/**
	 * Set by SNMPFactory.init.
	 */
	public void setSnmp(Snmp snmp) {
		this.snmp = snmp;
	}

	/**
	 * The symbol of a loaded MIB with this OID. No MIB can be loaded here, so always null.
	 */
	public MibValueSymbol getMibSymbolByOid(String oid) {
		return null;
	}

	/**
	 * c gives the table OID by getMappingOID() and its column names by getMappingFields(); column
	 * i (from 1) is <table>.1.i and is stored as text through set<Name>(String).
	 */
	public List getAllTableData(Class c, SNMPTarget target) throws MyException {
		if (snmp == null) {
			throw new MyException("SNMPFactory.init has not been called");
		}
		try {
			Object mapping = c.newInstance();
			String tableOid = (String) c.getMethod("getMappingOID").invoke(mapping);
			String[] fields = (String[]) c.getMethod("getMappingFields").invoke(mapping);
			OID[] columns = new OID[fields.length];
			Method[] setters = new Method[fields.length];
			for (int i = 0; i < fields.length; i++) {
				columns[i] = new OID(tableOid + ".1." + (i + 1));
				setters[i] = c.getMethod("set" + Character.toUpperCase(fields[i].charAt(0)) + fields[i].substring(1), String.class);
			}

			CommunityTarget ct = new CommunityTarget(new UdpAddress(target.nodeIP + "/" + target.port),
					new OctetString(target.readCommunity));
			ct.setVersion(target.snmpVersion);

			List events = new TableUtils(snmp, new DefaultPDUFactory()).getTable(ct, columns, null, null);
			List rows = new ArrayList();
			for (Object o : events) {
				TableEvent event = (TableEvent) o;
				if (event.isError()) {
					throw new MyException("SNMP table read failed: " + event.getErrorMessage());
				}
				Object row = c.newInstance();
				VariableBinding[] vbs = event.getColumns();
				for (int i = 0; vbs != null && i < vbs.length; i++) {
					if (vbs[i] != null) {
						setters[i].invoke(row, vbs[i].getVariable().toString());
					}
				}
				rows.add(row);
			}
			return rows;
		} catch (MyException e) {
			throw e;
		} catch (Exception e) {
			throw new MyException("SNMP table read failed", e);
		}
	}
}
