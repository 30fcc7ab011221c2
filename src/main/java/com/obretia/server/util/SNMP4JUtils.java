/*
 * Reads values from SNMP agents with SNMP4J in two ways: scalar GETs that fill a caller's map, and
 * subtree walks that are regrouped into one map per table instance. One Snmp session is built
 * during class initialization by createSnmp and held in a static field. It carries the v1, v2c and
 * v3 models, a USM and one v3 user taken from Constants, and it is used by every method that does
 * not take its own Snmp. Version 3 calls get a UserTarget and other versions a CommunityTarget.
 * The tree methods split each returned OID into a column OID and its last sub-identifier, which
 * serves as the row index. A missing reply, an error status or a failing tree event is raised as a
 * plain Exception.
 */
package com.obretia.server.util;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.DefaultTimeoutModel;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

public class SNMP4JUtils {
	
	private static Logger logger = Logger.getLogger(SNMP4JUtils.class);
	public static final String ROOT = "WALK";

	/**
	 * Defaults used by createCommunityTarget and createUserTarget when the caller passes an empty
	 * community or a zero retries, timeout or version value; the timeout is in milliseconds, so 0
	 * becomes 7000 ms.
	 */
	private static final Integer C_P_RETRIES = 0;
	private static final Integer C_P_TIME_OUT = 7000;
	private static final String C_P_COMMUNITY = "public";
	private static final int C_P_VERSION = 1;
	
	/**
	 * Built once while the class initializes. It stays null if no local IP is found or setup
	 * throws, and the methods that read this field then have no session to send through.
	 */
	private static final Snmp snmp = createSnmp();

	/**
	 * SNMP GET 
	 * 
	 * @param datas
	 *            receives the values keyed by OID
	 * @param oids
	 *            scalar OIDs, each ending with ".0"
	 * @param target
	 *            details for the proxy to process the request
	 */
	public static void snmpGet(Map<String, String> datas, String[] oids, Target target) throws Exception {
		// Version 3 targets take the ScopedPDU path with the configured v3 security name; any
		// other version uses a plain PDU. Both paths send through the shared session.
		if (target.getVersion() == SnmpConstants.version3) {
			snmpGetV3(datas, oids, target, Constants.SNMP_V3_SECURITY_NAME);
		} else {
			snmpGetV2(datas, oids, snmp, target);
		}
	}

	/**
	 * Every OID is checked before anything is sent, so one OID without the ".0" suffix aborts the
	 * whole request. Reply bindings are stored in datas keyed by OID string and replace any value
	 * already under that key.
	 */
	public static void snmpGetV2(Map<String, String> datas, String[] oids, Snmp snmp, Target target) throws Exception {
		//组装报文
		PDU request = createPDU(PDU.GET);
		for (String oid : oids) {
			if (!oid.toString().endsWith(".0")) {
				throw new Exception(oid + " is not basic node");
			}
			request.add(new VariableBinding(new OID(oid)));
		}
		
		//发送报文
		ResponseEvent respEvent = snmp.send(request, target);
		// getResponse is null when no reply arrived within the target's timeout and retries.
		PDU response = respEvent.getResponse();
		
		// isNullPDU throws on a null reply, so a timeout surfaces as an exception rather than an
		// empty map.
		if (isNullPDU(response, "The result of the SNMP4J response is empty")) {
			return;
		}
		// Both the error index and the error status must be zero; otherwise datas is left
		// untouched and the agent's error text is thrown.
		if (response.getErrorIndex() == PDU.noError && response.getErrorStatus() == PDU.noError) {
			Vector<VariableBinding> vector = response.getVariableBindings();
			for (VariableBinding vb : vector) {
				String key = vb.getOid().toString();
				datas.put(key, vb.getVariable().toString());
			}
			
			return;
		} else {
			throw new Exception("Error information:" + response.getErrorStatusText());
		}
	}
	
	/**
	 * Follows the same flow as snmpGetV2 but with a ScopedPDU, and it always uses the shared
	 * session. contextName only appears in the debug log and is not set on the request.
	 */
	public static void snmpGetV3(final Map<String, String> datas, String[] oids, Target target, String contextName) throws Exception {
		//组装报文
		ScopedPDU request = new ScopedPDU();
		for (String oid : oids) {
			if (!oid.toString().endsWith(".0")) {
				throw new Exception(oid + " is not basic node");
			}
			request.add(new VariableBinding(new OID(oid)));
		}
		request.setType(PDU.GET);
		
		//发送报文
		ResponseEvent respEvent = snmp.send(request, target);
		
		logger.debug("SNMPv3 user: " + contextName);
		
		System.out.println(respEvent.getResponse());
		
		PDU response = respEvent.getResponse();
		
		if (isNullPDU(response, "The result of the SNMP4J response is empty")) {
			return;
		}
		if (response.getErrorIndex() == PDU.noError && response.getErrorStatus() == PDU.noError) {
			Vector<VariableBinding> vector = response.getVariableBindings();
			for (VariableBinding vb : vector) {
				String key = vb.getOid().toString();
				datas.put(key, vb.getVariable().toString());
			}
			return;
		} else {
			throw new Exception("Error information:" + response.getErrorStatusText());
		}
	}
	
	/**
	 * Returns a new map that holds only the first binding of the response. An error status throws,
	 * and an empty binding list makes firstElement throw NoSuchElementException.
	 */
	private static Map<String, String> resoveVersion2c(PDU response) throws Exception {
		Map<String, String> datas = new HashMap<String, String>();
		if (response.getErrorIndex() == PDU.noError && response.getErrorStatus() == PDU.noError) {
			VariableBinding variable = (VariableBinding) response.getVariableBindings().firstElement();
			String key = variable.getOid().toString();
			System.out.println("key:" + key + ":" + variable.getVariable().toString());
			datas.put(key, variable.getVariable().toString());
			return datas;
		} else {
			throw new Exception("Error information:" + response.getErrorStatusText());
		}
	}
	
	/**
	 * 根据传进来的十六进制字符串(大写) 转换为字符串
	 */
	private static String hexString = "0123456789ABCDEF";
	/**
	 * Turns each pair of uppercase hex digits into one byte, using the digit's position in
	 * hexString as its value. For example, "4142" gives 4<<4|1 = 65 and then 66, and the bytes are
	 * decoded with the platform charset. An odd length throws on charAt(i+1), and a character
	 * outside the table gives index -1, which writes the byte 0xFF.
	 */
	public static String toStringHex(String bytes) {
		ByteArrayOutputStream baos=new ByteArrayOutputStream(bytes.length() / 2);
	    for (int i=0; i<bytes.length(); i+=2) {
	    	baos.write((hexString.indexOf(bytes.charAt(i))<<4 |hexString.indexOf(bytes.charAt(i+1))));
	    }
	    return new String(baos.toByteArray());
	}

	/**
	 * Stores each binding's value text unchanged under its OID. The colon-split, uppercased copy
	 * is joined only to log a hex-decoded form when the value contained at least one colon.
	 */
	private static Map<String, String> resoveVersion3(PDU response) throws Exception {
		Map<String, String> datas = new HashMap<String, String>();
		for (int i = 0; i < response.size(); i++) {
			VariableBinding vb = response.get(i);
			
			String[] str = vb.getVariable().toString().toUpperCase().split(":");
			String strOut="";
			int intLength = str.length;
			logger.debug("长度==> "+intLength);
			for (int j = 0; j < intLength; j++) {
				strOut+=(str[j]);
			}
			datas.put(vb.getOid().toString(), vb.getVariable().toString());
			if(str.length !=1){
				logger.debug("==第284行=vb.getVariable()="+toStringHex(strOut));
			}
		}
		return datas;
	}
	
	/**
	 * Builds the UDP address as "host/port", for example port "161" gives "host/161". An empty
	 * community becomes "public", and zero retries, timeout or version fall back to the C_P_
	 * defaults.
	 */
	public static CommunityTarget createCommunityTarget(String host, String port, String community, int retries, int timeout, int version) {
		//创建并设置target的IP地址和端口
		CommunityTarget target = new CommunityTarget();
		target.setAddress(new UdpAddress(host + "/" + port));
		target.setCommunity(new OctetString(StringUtils.isEmpty(community) ? C_P_COMMUNITY : community));
		target.setRetries(retries == 0 ? C_P_RETRIES : retries);
		target.setTimeout(timeout == 0 ? C_P_TIME_OUT : timeout);
		// A version of 0 is replaced by C_P_VERSION, which is 1, the value SnmpConstants uses for
		// v2c.
		target.setVersion(version == 0 ? C_P_VERSION : version);
		return target;
	}
	
	/**
	 * Always produces a version 3 target whose security name is the same configured name
	 * registered as the only USM user in createSnmp. The security level comes from the
	 * SNMP_V3_SECURITY_LEVEL constant and not from a parameter.
	 */
	public static UserTarget createUserTarget(String host, String port, int retries, int timeout) {
		//创建并设置target的IP地址和端口
		UserTarget target = new UserTarget();
		target.setAddress(new UdpAddress(host + "/" + port));
		target.setRetries(1);
		target.setRetries(retries == 0 ? C_P_RETRIES : retries);
        target.setTimeout(timeout == 0 ? C_P_TIME_OUT : timeout);
        target.setVersion(SnmpConstants.version3);
        
        //SecurityLevel (1 : noAuthNoPriv, 2 : authNoPriv, 3 : authPriv)
        switch (Constants.SNMP_V3_SECURITY_LEVEL) {
		// The code maps 0, 1 and 2 to the three levels in that order; any other value, including
		// 3, falls back to NOAUTH_NOPRIV.
		case 0: target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV); break;
		case 1: target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV); break;
		case 2: target.setSecurityLevel(SecurityLevel.AUTH_PRIV); break;
		default:target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV); break;
		}

        //认证信息
		target.setSecurityName(new OctetString(Constants.SNMP_V3_SECURITY_NAME));
		return target;
	}

	/**
	 * During class initialization the static field is still null, so a new session is built here;
	 * a later call just returns the existing field. The local variable shadows the field, so the
	 * field is only assigned by the static initializer from this return value.
	 */
	public static Snmp createSnmp() {
		
		try {
			if (snmp == null) {
				String ip = Common.getLocalIp();
				// Without a local IP no session is created, and the shared field stays null.
				if (StringUtils.isEmpty(ip)) {
					return null;
				}
				//创建 TransportMapping and Listen
				TransportMapping transport = new DefaultUdpTransportMapping();
				Snmp snmp = new Snmp(transport);
				//处理支持SNMPv1、v2c、v3消息的model
				snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
				snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
				snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3());
				snmp.setTimeoutModel(new DefaultTimeoutModel());
				
				//注册SNMPv3的USM安全模型
				USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
				// The USM is also added to the process-wide SecurityModels singleton, not only to
				// this session.
				SecurityModels.getInstance().addSecurityModel(usm);
				// Starts the UDP transport so that replies to sent requests can be received.
				snmp.listen(); 
				
				//认证协议
				OID authProtocol = getAuthProtocol(Constants.SNMP_V3_AUTH_PROTOCOL);
				OID privProtocol = getPrivProtocol(Constants.SNMP_V3_PRIV_PROTOCOL);

				//认证信息
				OctetString securityName = new OctetString(Constants.SNMP_V3_SECURITY_NAME);
				OctetString authPassphrase = new OctetString(Constants.SNMP_V3_AUTH_PASSPHRASE);
				OctetString privPassphrase = new OctetString(Constants.SNMP_V3_PRIV_PASSPHRASE); 

				// Registers a single v3 user whose protocols and passphrases come from Constants;
				// every UserTarget from createUserTarget authenticates as this user.
				snmp.getUSM().addUser(securityName, new UsmUser(securityName, authProtocol, authPassphrase, privProtocol, privPassphrase));
			
				logger.info("SNMP 启动成功");
				return snmp;
			} else {
				return snmp;
			}
		} catch (IOException e) {
			logger.error("SNMP4J ERROR", e);
		} catch (Exception e) {
			logger.error("SNMP4J ERROR", e);
		}
		// Reached only after an exception was logged; during initialization the field is still
		// null, so null is returned.
		return snmp;
	}
	
	/**
	 * Matches the name exactly and case-sensitively, so "md5" or any other value yields null,
	 * which leaves the user without an authentication protocol.
	 */
	private static OID getAuthProtocol(String auth) {
		if (auth.equals("MD5")) {
			return AuthMD5.ID;
		} else if (auth.equals("SHA")) {
			return AuthSHA.ID;
		} else {
			return null;
		}
	}
	
	/**
	 * Both "AES" and "AES128" select AES-128. Unknown names return null, which leaves the user
	 * without a privacy protocol.
	 */
	private static OID getPrivProtocol(String priv) {
		if (priv.equals("DES")) {
			return PrivDES.ID;
		} else if (priv.equals("AES128") || priv.equals("AES")) {
			return PrivAES128.ID;
		} else if (priv.equals("AES192")) {
			return PrivAES192.ID;
		} else if (priv.equals("AES256")) {
			return PrivAES256.ID;
		} else {
			return null;
		}
	}
	
	private static PDU createPDU(int type) {
		PDU pdu = new PDU();
		pdu.setType(type);
		return pdu;
	}
	
	/**
	 * Returns false for a non-null PDU and throws for null, so it never returns true. The caller's
	 * return branch therefore only guards the flow, and a missing reply always ends as an
	 * exception.
	 */
	public static boolean isNullPDU(PDU pdu, String messages) throws Exception {
        boolean isNull = true;
        if ((pdu != null)) {
        	isNull = false;
        } else {
        	isNull = true;
        	String errorMessage = "Error information:" + messages;
        	throw new Exception(errorMessage);
        }
        return isNull;
    }
	
	/**
	 * A single static value shared by all callers; each call of the ten-argument snmpTree
	 * overwrites it.
	 */
	public static String checkTypeName = null;
	/**
	 * Records checktypename in checkTypeName and then performs the same walk as the nine-argument
	 * overload.
	 */
	public static void snmpTree(List<Map<String, String>> datasList, List<String> oidModel, String oid, String host, String port, String community, int retries, int timeout, int version, String checktypename) throws Exception {
		
		checkTypeName = checktypename;
		snmpTree(datasList, oidModel, oid, host, port, community, retries, timeout, version);

	}

	/**
	 * Version 3 builds a UserTarget and ignores the community, while other versions build a
	 * CommunityTarget. The walk then runs on the shared session, and the rows are appended to
	 * datasList.
	 */
	public static void snmpTree(List<Map<String, String>> datasList, List<String> oidModel, String oid, String host, String port, String community, int retries, int timeout, int version) throws Exception {
		Target target = null;
		if (version == SnmpConstants.version3) {
			target =  createUserTarget(host, port, retries, timeout);
		} else {
			target = createCommunityTarget(host, port, community, retries, timeout, version);
		}
		treeUtilNew(datasList, oidModel, snmp, target, oid);
	}
	
	/**
	 * Chooses the target the same way as snmpTree but fills a map keyed by instance index instead
	 * of a list of rows.
	 */
	public static void snmpIfXTabTree(Map<String, Map<String, String>> datasMap, List<String> oidModel, String oid, String host, String port, String community, int retries, int timeout, int version) throws Exception {
		Target target = null;
		if (version == SnmpConstants.version3) {
			target =  createUserTarget(host, port, retries, timeout);
		} else {
			target = createCommunityTarget(host, port, community, retries, timeout, version);
		}
		ifXTabTreeUtilNew(datasMap, oidModel, snmp, target, oid);
	}

	/**
	 * Sends a GETBULK PDU built with no variable bindings and throws on a missing reply or an
	 * error status.
	 */
	public static void subTreeUtil(List<Map<String, String>> datasList, List<String> oidModel, Snmp refSnmp, Target target, String rootOid) throws Exception {

		PDU request = createPDU(PDU.GETBULK);
		
		//发送报文
		ResponseEvent respEvent = refSnmp.send(request, target);
		PDU response = respEvent.getResponse();
		
		if (isNullPDU(response, "The result of the SNMP4J response is empty")) {
			return;
		}
		if (response.getErrorIndex() == PDU.noError && response.getErrorStatus() == PDU.noError) {
	
			Vector<VariableBinding> vector = response.getVariableBindings();
			for (VariableBinding vb : vector) {
				vb.getOid().toString();
			}
		
			
		} else {
			throw new Exception("Error information:" + response.getErrorStatusText());
		}

	}
	
	/**
	 * Walks the subtree under rootOid and groups values by the last OID sub-identifier. For
	 * example, "1.3.6.1.2.1.2.2.1.2.5" becomes row "5", column "1.3.6.1.2.1.2.2.1.2". Only columns
	 * listed in oidModel are kept, and rows are appended to datasList in first-seen index order.
	 */
	public static void treeUtilNew(List<Map<String, String>> datasList, List<String> oidModel, Snmp refSnmp, Target target, String rootOid) throws Exception {

		TreeUtils treeUtils = null;
		List<TreeEvent> events = null;
		// A blank root returns before any request, leaving datasList unchanged.
		if(StringUtils.isBlank(rootOid)){
			return;
		}
		treeUtils = new TreeUtils(refSnmp, new DefaultPDUFactory());

		//事件集合(oid:值)
		events = treeUtils.getSubtree(target, new OID(rootOid));
		
		//Map<cpuIndex, dataMap>
		Map<String, Map<String, String>> mapInstance = new LinkedHashMap<String, Map<String, String>>();
		
		// The first failing event throws. Rows gathered from earlier events are then lost, because
		// datasList is only filled after the loop.
		for (int j = 0; j < events.size(); j++) {
			TreeEvent vectors = (TreeEvent) events.get(j);

			//错误信息
			if (vectors.isError()) {
				throw new Exception("Error getting SNMP table：" + vectors.getErrorMessage());
			}

			if (vectors.getException() != null) {
				throw new Exception("Get an exception in SNMP table：" + vectors.getErrorMessage() + " " + vectors.getException().getMessage());
			}

			if (vectors.getStatus() != 0) {
				throw new Exception("Error getting SNMP table：" + vectors.getErrorMessage());
			}
			
			//返回结果
			if (vectors.getVariableBindings() != null) {
				
				VariableBinding[] vbArr = vectors.getVariableBindings();
				if (vbArr != null) {
					
					int vbCount = vbArr.length;
					
					VariableBinding vb = null;
					for (int i = 0; i < vbCount; i++) {
						vb = vbArr[i];
						
						//分析返回oid
						OID oid = vb.getOid();
						
						//取oid的最后一位 为instance(817 or 5)
						String index = oid.last() + "";
						
						//include of instance is equals oid
						String oidStr = oid.toString();

						// For roots with this prefix and OIDs with exactly three sub-identifiers
						// after the root, the middle one is dropped. For example, root R with OID
						// R.3.7.9 gives the suffix ".3.7.9", which splits into ["", "3", "7", "9"]
						// and is rebuilt as R.3.9. The next step then yields column R.3 and row
						// "9".
						if(rootOid.startsWith("1.3.6.1.4.1.5000000.1.4.1.1")){
							logger.debug("对5000000.1.4.1.1进行特殊处理");
							String[] arry = oidStr.substring(rootOid.length()).split("[.]");
							if(arry.length == 4){
								oidStr = rootOid + "." + arry[1] + "." + arry[3];
							}
							
						}
						// Removes the last sub-identifier, so the column key keeps any earlier
						// index parts of a multi-part index while the row key uses only the last
						// part.
						oidStr = oidStr.substring(0, oidStr.lastIndexOf("."));
						
						System.out.println(oid.toString() + "  -->   " + oidStr);
						
						// A row map is created only when a matching column arrives, so instances
						// with no requested column never appear.
						if (oidModel.contains(oidStr)) {
							Map<String, String> map = mapInstance.get(index);
							if (map == null) {
								map = new HashMap<String, String>();
								mapInstance.put(index, map);
							}
							map.put(oidStr, vb.getVariable().toString());
						}
					}
				}
			}
		}
		
		//将数据转换为集合
		if (mapInstance.size() > 0) {
			// LinkedHashMap keeps the order in which indexes first appeared. Existing entries of
			// datasList are kept and new rows are added after them.
			Set<Map.Entry<String, Map<String, String>>> entrySet = mapInstance.entrySet();
			for (Map.Entry<String, Map<String, String>> entry : entrySet) {
				Map<String, String> value = entry.getValue();
				//过滤空数据
				if (value != null && value.size() > 0) {
					datasList.add(value);
				}
			}
		}
		logger.debug("datasList -> " + datasList.size());
	}
	
	/**
	 * 
	 * @param datasMap 按实例索引(oid最后一位)存放属性oid和属性值
	 * @param oidModel 需要采集的属性oid
	 * @param refSnmp
	 * @param target
	 * @param rootOid
	 * @throws Exception
	 */
	public static void ifXTabTreeUtilNew(Map<String, Map<String, String>> datasMap, List<String> oidModel, Snmp refSnmp, Target target, String rootOid) throws Exception {

        TreeUtils treeUtils = null;
        List<TreeEvent> events = null;
        // Works like treeUtilNew but without the prefix special case, and it writes straight into
        // the caller's datasMap, so each row map is created or extended in place. A blank root
        // returns without changes.
        if(StringUtils.isBlank(rootOid)){
            return;
        }
        treeUtils = new TreeUtils(refSnmp, new DefaultPDUFactory());
       
        //事件集合(oid:值)
        events = treeUtils.getSubtree(target, new OID(rootOid));
        
        List<Map<String, String>> allIfXEntry = new Vector<Map<String, String>>();
        for (int j = 0; j < events.size(); j++) {
            TreeEvent vectors = (TreeEvent) events.get(j);

            //错误信息
            if (vectors.isError()) {
                throw new Exception("Error getting SNMP table：" + vectors.getErrorMessage());
            }

            if (vectors.getException() != null) {
                throw new Exception("Get an exception in SNMP table：" + vectors.getErrorMessage() + " " + vectors.getException().getMessage());
            }

            if (vectors.getStatus() != 0) {
                throw new Exception("Error getting SNMP table：" + vectors.getErrorMessage());
            }
            
            //返回结果
            if (vectors.getVariableBindings() != null) {
                
                VariableBinding[] vbArr = vectors.getVariableBindings();
                if (vbArr != null) {
                    
                    int vbCount = vbArr.length;
                    
                    VariableBinding vb = null;
                    for (int i = 0; i < vbCount; i++) {
                        vb = vbArr[i];
                        
                        //分析返回oid
                        OID oid = vb.getOid();
                        //取oid的最后一位 为instance(817 or 5)
                        String index = oid.last() + "";

                        //oidStr去掉最后一段
                        String oidStr = oid.toString();
                        oidStr = oidStr.substring(0, oidStr.lastIndexOf("."));
                        
                        // Because datasMap may already hold rows from the caller, a value for an
                        // existing index and column replaces the earlier one.
                        if (oidModel.contains(oidStr)) {
                            Map<String, String> map = datasMap.get(index);
                            if (map == null) {
                                map = new HashMap<String, String>();
                                datasMap.put(index, map);
                            }
                            map.put(oidStr, vb.getVariable().toString());
                        }
                    }
                }
            }
        }
        
        //去掉没有属性的实例
        Iterator datasListIter = datasMap.entrySet().iterator();
        // Removes every entry whose map is null or empty, including entries the caller put in
        // datasMap before this call.
        while(datasListIter.hasNext()){
            Map.Entry entry = (Map.Entry)datasListIter.next();
            Map<String, Object> tmpMap = (Map<String, Object>) entry.getValue();
            if(tmpMap!=null && tmpMap.size()>=1){
                
            }else{
              datasListIter.remove();
            }
        }

    }
  
	
	/**
	 * Prints the object's toString, or "null" when the object is null.
	 */
	private static void pl(Object object) {
		System.out.println(object == null ? null : object.toString());
	}
	
	/**
	 * Walks the example table with version 1, three retries and a timeout of 0, which becomes 7000
	 * ms. It then prints the number of rows and their contents.
	 */
	public static void main(String[] args) throws Exception {
		List<Map<String, String>> datasList = new ArrayList<Map<String,String>>();
		List<String> oidModel = new ArrayList<String>();
		oidModel.add("1.3.6.1.4.1.5000000.1.4.1.1.3");
		String oid = "1.3.6.1.4.1.5000000.1.4.1.1";
		String host = "10.4.2.5";
		String port = "161";
		String community = "public";
		int retries = 3;
		int timeout = 0;
		int version = 1;
		String checktypename = "checktype100017";
		snmpTree(datasList, oidModel, oid, host, port, community, retries, timeout, version, checktypename);
		System.out.println(datasList.size());
		System.out.println(Arrays.toString(datasList.toArray()));
		
	}
	
}
