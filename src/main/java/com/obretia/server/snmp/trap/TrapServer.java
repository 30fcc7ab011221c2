/*
 * Receives SNMP traps on a configurable address, turns each one into a TrapMessageInfo, gives it a
 * display name, registers a previously unseen sending agent and queues one alarm per trap.
 * getInstance builds the single server lazily. The constructor wires a thread-pool dispatcher, a
 * UDP or TCP transport, the v1/v2c/v3 message models and a USM, then starts listening and
 * registers itself as the responder. Received PDUs then reach processPdu on pool threads: it
 * copies the bindings, branches on PDU version to fill OID and name, runs the client check under a
 * class-wide lock, and emits the alarm.
 */
package com.obretia.server.snmp.trap;

import com.obretia.server.bean.SetInfo;
import com.obretia.server.bean.TrapMessageInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.util.SNMP4JUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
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
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

/**
 * Trap 服务
 *
 */
public class TrapServer implements CommandResponder {
	private static Logger logger = Logger.getLogger(TrapServer.class);
	/**
	 * Holds the one server once built; every later getInstance call returns it instead of binding
	 * another listener.
	 */
	private static TrapServer instance = null;

	/**
	 * The IOException comes from creating or binding the transport in the constructor. Only the
	 * call that builds the server starts listening; the others just log that it is already
	 * running.
	 */
	public static TrapServer getInstance() throws IOException {
		if (instance == null) {
			instance = new TrapServer();
			logger.info("SNMP Trap Server 启动成功");
		} else {
			logger.info("SNMP TrapServer 已启动");
		}
		return instance;
	}

	private TrapServer() throws IOException {

		// The dispatcher hands each incoming message to one of SNMP_TRAP_THREAD_POOL_SIZE pool
		// threads, so processPdu can run for several traps at the same time.
		ThreadPool threadPool = ThreadPool.create("Trap", Constants.SNMP_TRAP_THREAD_POOL_SIZE);
		MultiThreadedMessageDispatcher dispatcher = new MultiThreadedMessageDispatcher(threadPool,
				new MessageDispatcherImpl());

		// 监听地址可由系统属性 snmp4j.listenAddress 指定，默认使用本机 udp 地址
		Address listenAddress = GenericAddress.parse(System.getProperty(
				"snmp4j.listenAddress", "udp:" + Common.getLocalIp() + "/" + Constants.SNMP_TRAP_PORT));
		TransportMapping transport;
		// Any parsed address that is not UDP is cast to TcpAddress. For example, a property value
		// with a tcp: prefix gives a TCP mapping, and one with udp: gives a UDP mapping.
		if (listenAddress instanceof UdpAddress) {
			transport = new DefaultUdpTransportMapping((UdpAddress) listenAddress);
		} else {
			transport = new DefaultTcpTransportMapping((TcpAddress) listenAddress);
		}

		Snmp snmp = new Snmp(dispatcher, transport);
		// Each registered model lets the dispatcher decode that protocol version. A version
		// without a model here is not passed to processPdu.
		snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
		snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
		snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3());

		// The USM is registered in the process-wide SecurityModels instance before listening
		// starts, so v3 messages can be handled from the first packet. It uses a fresh local
		// engine ID with 0 engine boots. One that the polling session registered first, holding
		// its v3 user, is kept: a new one would replace it and lose that user.
		if (snmp.getUSM() == null) {
			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
			SecurityModels.getInstance().addSecurityModel(usm);
		}
		// listen binds the transport and starts receiving. Registering this object afterwards
		// makes it the handler for every decoded PDU.
		snmp.listen();
		snmp.addCommandResponder(this);
	}

	/**
	 * Matches exact, case-sensitive names: "MD5" or "SHA" give their OIDs, and any other name
	 * gives null.
	 */
	private OID getAuthProtocol(String auth) {
		if (auth.equals("MD5")) {
			return AuthMD5.ID;
		} else if (auth.equals("SHA")) {
			return AuthSHA.ID;
		}
		return null;
	}

	/**
	 * Plain "AES" is treated as AES128. Names other than the five listed give null, and matching
	 * is case-sensitive.
	 */
	private OID getPrivProtocol(String priv) {
		if (priv.equals("DES")) {
			return PrivDES.ID;
		}
		else if (priv.equals("AES128") || priv.equals("AES")) {
			return PrivAES128.ID;
		}else if (priv.equals("AES192")) {
			return PrivAES192.ID;
		}else if (priv.equals("AES256")) {
			return PrivAES256.ID;
		}
		return null;
	}

	public void processPdu(CommandResponderEvent event) {
		CommonDao dao = null;
		try {
			logger.debug("接收到snmp event：" + event.getPDU());
			// Peer addresses are read as IP addresses here, so both UDP and TCP senders are
			// handled.
			IpAddress addr = (IpAddress) event.getPeerAddress();
			String agentIp = addr.getInetAddress().getHostAddress();

			PDU pdu = event.getPDU();
			logger.debug("接收到TRap:" + pdu);
			TrapMessageInfo trapmessageinfo = new TrapMessageInfo();
			trapmessageinfo.setAgentSendIP(agentIp);

			// Both lists are filled in PDU binding order before the version branch, which reads
			// snmpTrapAddress and snmpTrapOID back through getOIDValue.
			setOIDList(trapmessageinfo, pdu);
			setValueList(trapmessageinfo, pdu);
			trapmessageinfo.setOriginalPDU(pdu);

			// 解析v1版本的trap
			if (pdu instanceof PDUv1) {
				PDUv1 pdu1 = (PDUv1) pdu;
				trapmessageinfo.setTrapVersion(1);
				// For v1 the stored trap OID is the enterprise OID alone, without the
				// specific-trap number.
				String trapOid = pdu1.getEnterprise().toString();// trap
																	// enterprise
																	// (OID)
				trapmessageinfo.setTrapOID(trapOid);

				/** ******* 取得pdu agent ******* */
				pdu1.getAgentAddress().toString();
				// The PDU agent IP is taken from the packet's sender address, the same value as
				// agentSendIP.
				trapmessageinfo.setPduAgentIP(agentIp);
				/** ******************* */

				trapmessageinfo.setTrapV1SpecificType(pdu1.getSpecificTrap());// 取得特定类型
				trapmessageinfo.setTrapV1GenericType(pdu1.getGenericTrap());// 取得类型
																			// int
				// 依据Generictype  判断TRap类型
				trapmessageinfo.setTrapName(trapmessageinfo.getTrapOID());

				switch (pdu1.getGenericTrap()) {
				case 0:
					trapmessageinfo.setTrapName("i18n_server.UpgradeService.coldStart_n81i");
					break;
				case 1:
					trapmessageinfo.setTrapName("i18n_server.UpgradeService.hotStart_n81i");
					break;
				case 2:
					trapmessageinfo.setTrapName("i18n_server.UpgradeService.interClose_n81i");
					break;
				case 3:
					trapmessageinfo.setTrapName("i18n_server.UpgradeService.interUsed_n81i");
					break;
				case 4:
					trapmessageinfo.setTrapName("i18n_server.UpgradeService.snmp_n81i");
					break;
				case 5:
					trapmessageinfo.setTrapName("i18n_server.UpgradeService.egp_n81i");
					break;
				default:
					break;
				}
			} else { // 其他版本的为V2版本
				// Every PDU that is not PDUv1 is recorded as version 2, v3 PDUs included.
				trapmessageinfo.setTrapVersion(2);

				Variable trapEndPointIP = trapmessageinfo.getOIDValue(SnmpConstants.snmpTrapAddress.toString());
				logger.debug("pdu.snmpTrapAddress() =-=-= " + trapEndPointIP);
				// snmpTrapAddress is optional in a v2 trap. When it is absent, the PDU agent IP is
				// left unset.
				if (trapEndPointIP != null) {
					trapmessageinfo.setPduAgentIP(trapEndPointIP.toString());
				}
				Variable sysTrap = trapmessageinfo.getOIDValue(SnmpConstants.snmpTrapOID.toString());
				if (sysTrap != null) {
					trapmessageinfo.setTrapOID(sysTrap.toString());
				}
				// The name starts as the trap OID. When snmpTrapOID is missing, sysTrap is null,
				// no mapping below runs, and the name stays whatever getTrapOID holds.
				trapmessageinfo.setTrapName(trapmessageinfo.getTrapOID());
				if (sysTrap != null) {
					// Standard trap OIDs map to the same keys as the v1 generic types 0 to 4. No
					// OID here maps to the egp key used for v1 type 5.
					if (sysTrap.equals(SnmpConstants.coldStart)) {
						trapmessageinfo.setTrapName("i18n_server.UpgradeService.coldStart_n81i");
					} else if (sysTrap.equals(SnmpConstants.warmStart)) {
						trapmessageinfo.setTrapName("i18n_server.UpgradeService.hotStart_n81i");
					} else if (sysTrap.equals(SnmpConstants.linkDown)) {
						trapmessageinfo.setTrapName("i18n_server.UpgradeService.interClose_n81i");
					} else if (sysTrap.equals(SnmpConstants.linkUp)) {
						trapmessageinfo.setTrapName("i18n_server.UpgradeService.interUsed_n81i");
					} else if (sysTrap.equals(SnmpConstants.authenticationFailure)) {
						trapmessageinfo.setTrapName("i18n_server.UpgradeService.snmp_n81i");
					} else {
						// 厂家具体的Trap 特定类型
						if (getTrapName(sysTrap) != null && !sysTrap.equals("")) {
							trapmessageinfo.setTrapName(getTrapName(sysTrap));
						} else {
							// Throwing here skips the client check and the alarm. The catch below
							// only logs it.
							throw new Exception("Undefined SNMPTRAP type!");
						}
					}
				}
			}

			// The same summary text serves as the debug log line and as the detail text of the
			// alarm.
			StringBuffer buffer = new StringBuffer();
			buffer.append("trapmessageinfo.getTrapName()：" + trapmessageinfo.getTrapName());
			buffer.append("；trapmessageinfo.getAgentSendIP()：" + trapmessageinfo.getAgentSendIP());
			buffer.append("；trapmessageinfo.getOriginalPDU()：" + trapmessageinfo.getOriginalPDU());
			buffer.append("；trapmessageinfo.getTrapVersion()：" + trapmessageinfo.getTrapVersion());
			buffer.append("；trapmessageinfo.getTrapOID()：" + trapmessageinfo.getTrapOID());
			buffer.append("；trapmessageinfo.getPduAgentIP()：" + trapmessageinfo.getPduAgentIP());
			buffer.append("；trapmessageinfo.getTrapV1GenericType()：" + trapmessageinfo.getTrapV1GenericType());
			buffer.append("；trapmessageinfo.getTrapV1SpecificType()：" + trapmessageinfo.getTrapV1SpecificType());
			logger.debug("agent IP：" + agentIp + "  trap信息：" + buffer.toString());
			
			// 收到TRAP后，检查该agent是否为新的agent
			// A database failure here is logged, and the alarm is still queued below.
			try {
				// A fresh DAO is created for each trap and closed in the outer finally, on every
				// path.
				dao = new CommonDao();
				CommonService service = new CommonService(dao);
				// Traps are handled on several threads at once: one check at a time, so a burst
				// from a new device adds its node once.
				synchronized (TrapServer.class) {
					service.newClientCheck(agentIp,trapmessageinfo.getTrapVersion());
				}
			} catch (Exception e) {
				logger.error("SNMP trap client check failed: " + agentIp, e);
			}
			// Every trap that reaches here becomes exactly one alarm, even when the client check
			// failed. The alarm is built from the configured trap check set, the receive time in
			// milliseconds, a count of 1, the alarm-wrong state and the summary text.
			SetInfo info = Common.getSnmpTrapSetInfo();
			String[] alarmData = Common.alarmExceptionInfo(info.getId(),agentIp, info.getCheckTypeName(),
					info.getProcessIden(), trapmessageinfo.getReceiverTime().getTime(),
					1L,
					Constants.DETECTION_INFO_ALARM_WRONG.intValue(),buffer.toString());
			Common.addAlarmData(alarmData);
		} catch (Exception e) {
			logger.error("解析UDP TRAP发生错误:" + e.getMessage(), e);
		} finally {
			// dao is still null when a failure happened before the client check, so nothing needs
			// closing then.
			if (dao != null) {
				dao.close();
				dao = null;
			}
		}
	}

	// 返回的是trap的名称

	public String getTrapName(Variable trapvarible) {
		String trapNameDefine = "";
		// The lookup key is the variable's string form, which is the dotted OID for an OID value.
		Map _alltrapTypeDefine = new HashMap();

		// An OID without a definition has no name: null, which the caller checks for.
		Object trapName = _alltrapTypeDefine.get(trapvarible.toString());
		trapNameDefine = trapName == null ? null : trapName.toString();

		return trapNameDefine;
	}

	/**
	 * Appends and never clears, so calling it twice on the same info duplicates every OID.
	 */
	void setOIDList(TrapMessageInfo trapmessageinfo, PDU pdu) {
		String temp;
		Vector v = pdu.getVariableBindings();
		Iterator it = v.iterator();
		while (it.hasNext()) {
			VariableBinding orb = (VariableBinding) it.next();

			temp = orb.getOid().toString();

			trapmessageinfo.getTrapPDUOIDs().add(temp);
		}
	}

	/**
	 * Appends the Variable objects themselves in binding order, keeping index i aligned with index
	 * i of the OID list.
	 */
	void setValueList(TrapMessageInfo trapmessageinfo, PDU pdu) {
		Variable v;
		Vector vbs = pdu.getVariableBindings();
		Iterator it = vbs.iterator();
		while (it.hasNext()) {
			VariableBinding vb = (VariableBinding) it.next();
			v = vb.getVariable();
			trapmessageinfo.getTrapPDUOIDValues().add(v);
		}
	}

	/**
	 * Treats the input as colon-separated hex bytes and decodes them as GB2312. For example,
	 * "41:42" becomes bytes 0x41 and 0x42, which decode to "AB". An out-of-range part such as
	 * "1ff" parses to 511 and is cast to byte -1. A null input or a non-hex part throws inside the
	 * try, so the method returns null.
	 */
	public static String getChinese(String s1) {
		try {
			String[] temps = s1.split(":");
			byte[] bs = new byte[temps.length];
			for (int i = 0; i < temps.length; i++)
				bs[i] = (byte) Integer.parseInt(temps[i], 16);
			return new String(bs, "GB2312");
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns every binding's value string joined with no separator. For values containing colons,
	 * it also logs a hex-decoded form: "0a:1b" splits to "0A" and "1B", which are joined into
	 * "0A1B" and passed to toStringHex.
	 */
	protected static String printVariableBindings(PDU pdu) {
		VariableBinding vb;
		String strOut = "";
		String strCom = "";
		for (int i = 0; i < pdu.size(); i++) {
			vb = pdu.get(i);
			String[] parts = vb.getVariable().toString().toUpperCase().split(":");
			strOut = "";

			int intLength = parts.length;
			logger.debug("长度==> " + intLength);
			for (int icount = 0; icount < intLength; icount++) {
				strOut = strOut + parts[icount];
			}
			strCom = strCom + vb.getVariable();
			if (parts.length != 1) {
				logger.debug("==第行=vb.getVariable()=" + SNMP4JUtils.toStringHex(strOut));

			}
		}
		return strCom;
	}

	/**
	 * The first call builds and starts the server; the next two only log that it is already
	 * running.
	 */
	public static void main(String[] args) {
		try {
			getInstance();
			getInstance();
			getInstance();

			
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}
}
