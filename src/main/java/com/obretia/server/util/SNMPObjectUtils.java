/*
 * Reads an SNMP table through one shared SNMPAPI and turns each table row into a map from column
 * OID string to the value's text. The public entry builds a target from host, port, community and
 * version, then hands off to the overload that does the work. That overload creates an instance of
 * the row class to get its mapping OID, fetches all rows, and walks that OID's MIB children. For
 * each column child it calls the matching bean getter on every row and stores the result in the
 * map at the same list index as the row. The shared SNMPAPI is built once when the class loads, by
 * createSnmp.
 */
package com.obretia.server.util;

import com.obretia.server.common.Constants;
import com.zhtelecom.common.base.MyException;
import com.zhtelecom.common.snmp.SNMPAPI;
import com.zhtelecom.common.snmp.SNMPFactory;
import com.zhtelecom.common.snmp.SNMPTarget;
import com.zhtelecom.common.snmp.impl.SNMPAPIImpl;
import com.zhtelecom.common.snmp.mib.MibIP;
import com.zhtelecom.mib.MibValueSymbol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SNMPObjectUtils {

	private static Logger logger = Logger.getLogger(SNMPObjectUtils.class);

	public static final String ROOT = "WALK";
	private final static Integer C_P_RETRIES = 0;
	private final static Integer C_P_TIME_OUT = 3000;
	/**
	 * Used by createCommunityTarget when the caller's community is null or empty, or its version
	 * is 0.
	 */
	private final static String C_P_COMMUNITY = "public";
	private final static int C_P_VERSION = 1;
 
	/**
	 * Built once at class load and shared by every call; it stays null if SNMPFactory setup threw
	 * MyException.
	 */
	private final static SNMPAPI snmpapi = createSnmp();
 
	/**
	 * Exceptions from the table read are printed and then rethrown to the caller; datasMapList
	 * may already be partly filled when that happens.
	 */
	public static void snmpGetObject(List<Map<String, String>> datasMapList,
			String host, int port,
			String community, int retries, int timeout, int version , Class c) throws Exception {

		SNMPTarget target = createCommunityTarget(host, port, community,
				timeout, version);

		try {
			snmpGetObject(datasMapList, snmpapi, target, c) ;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	private static void pl(Object object) {
		System.out.println(object == null ? null : object.toString());
	}

	private static void p(Object object) {
		System.out.print(object == null ? null : object.toString());
	}

	/**
	 * 
	 * @param datasMapList
	 *            下标索引一一对应（JavaBean的属性值, 属性值）。
	 * @param snmpapi
	 * @param target
	 * @param c
	 * @throws Exception
	 */
	public static void snmpGetObject(List<Map<String, String>> datasMapList,
			SNMPAPI snmpapi, SNMPTarget target ,Class c) throws Exception {

		// c needs a public no-argument constructor and a public no-argument getMappingOID
		// returning a String. This instance is used only to read that OID.
		Object instance = c.newInstance();
		String oid = (String) c.getMethod("getMappingOID", new Class[]{}).invoke(instance, new Object[]{});
		logger.debug("oid " + oid);
		List objsList = snmpapi.getAllTableData(c, target);
		
		pl("objsList size " + objsList.size());
		MibValueSymbol mibvaluesymbol = SNMPAPIImpl.getInstance().getMibSymbolByOid(oid);
		pl("oid " + oid);

		// If the MIB has no symbol for this OID, no row data is written to datasMapList.
		if (mibvaluesymbol != null) {

			pl("mibvaluesymbol getChildren size " + mibvaluesymbol.getChildren().length);

			for (MibValueSymbol mibvaluekey : mibvaluesymbol.getChildren()) {
				// Table and row nodes only group other nodes, so only column leaves become map
				// keys.
				if (mibvaluekey.isTable() || mibvaluekey.isTableRow()) {
					continue;
				}

				String filedName = mibvaluekey.getName();
				p("filedName " + filedName + " \t");

				String childoid = mibvaluekey.getValue().toString();
				p("childoid " + childoid + " \t");

				// Reset for each column. After one failed getter call, the remaining rows of that
				// column get null without calling the getter again.
				boolean getFlag = true;
				
				if (objsList != null && objsList.size() > 0) {
					// Bean getter name built from the MIB field name, e.g. "ipAddress" becomes
					// "getIpAddress". An empty name would throw here.
					String methodName = "get" + Character.toUpperCase(filedName.charAt(0)) + filedName.substring(1);
					p("methodName " + methodName + " \t");

					for (int row = 0; row < objsList.size(); row++) {
						Object obj = objsList.get(row);
						// Maps are created on demand: the first column adds one map per row, and
						// later columns reuse the map at the same index. Maps the caller already
						// put in the list are added to.
						Map<String, String> datas = datasMapList.size() > row ? datasMapList.get(row)	: null;
						if (datas == null) {
							datas = new HashMap<String, String>();
							datasMapList.add(datas);
						}
						
						if(getFlag){
							try {
								Object getValue = c.getMethod(methodName, new Class[]{}).invoke(obj, new Object[]{});
								pl("getValue " + getValue + " \t");
								datas.put(childoid, getValue == null ? null : getValue.toString());
							}catch ( Exception e ){
								// Any exception, whether the method is missing or the getter
								// itself fails, stores null and stops calls for this column.
								datas.put(childoid, null );
								getFlag = false ;
								logger.warn("The method has not been found " + methodName ) ;
							}
						}else{
							datas.put(childoid, null );
						}
						
						
					}
				}

			}
		}

	}

	/**
	 * Manual run: fetches the MibIP table and prints each row map as its entries and as
	 * Properties.
	 */
	public static void main(String[] args) {

		SNMPObjectUtils snmpObjectUtils = new SNMPObjectUtils();

		List<Map<String, String>> datasMapList = new LinkedList<Map<String, String>>();

		try {
			snmpObjectUtils.snmpGetObject(datasMapList, "10.0.6.10", Constants.SNMP_CLIENT_PORT, Constants.SNMP_COMMUNITY, 3,
					2000, 1, MibIP.class);
			System.out.println("--FF  " + datasMapList.size());

			for (Map<String, String> datas : datasMapList) {
				
				System.out.println("-- " + Arrays.toString(datas.entrySet().toArray()));
				System.out.println("-- " + MapUtils.toProperties( datas ));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static SNMPTarget createCommunityTarget(String host, int port,
			String community, int timeout, int version) {
		SNMPTarget target = new SNMPTarget();
		target.nodeIP = host;
		target.port = port;
		target.readCommunity = StringUtils.isEmpty(community) ? C_P_COMMUNITY
				: community;
		target.snmpVersion = version == 0 ? C_P_VERSION : version;
		logger.debug("-------target------------------" + target.nodeIP + " " + target.readCommunity);
		return target;
	}

	/**
	 * 获取 SnmpApi
	 * 
	 * @return
	 */
	public static SNMPAPI createSnmp() {
		int mode = 1;
		String ip = null;
		int port = 0;
		List<String> midList = null;

		SNMPAPI snmpapi = null;
		try {
			// The factory must be set up before getSNMPAPI is called. On MyException the error is
			// logged and null is returned.
			SNMPFactory.init(mode, ip, port);
			if (midList != null && midList.size() > 0) {
				for (String str : midList) {
					SNMPFactory.loadMib(str);
				}
			}
			snmpapi = SNMPFactory.getSNMPAPI();
		} catch (MyException e) {
			logger.error("", e);
		}
		return snmpapi;
	}
	
}
