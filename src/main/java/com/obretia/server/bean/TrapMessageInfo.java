/*
 * Holds one received SNMP trap: the sending and PDU agent addresses, the receive time, the
 * version, the v1 generic and specific types, the name, the trap OID, the original snmp4j PDU, and
 * two parallel lists of variable OIDs and their values. getOIDValue finds a value by its position
 * in the OID list, so the two lists must stay aligned by index. The constructor gives each field
 * except originalPDU a non-null default.
 */
package com.obretia.server.bean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.smi.Variable;

public class TrapMessageInfo {

    private String agentSendIP;
    private String pduAgentIP;
    private Timestamp receiverTime;
    private int trapVersion;
    private int trapV1GenericType;
    private int trapV1SpecificType;
    private String trapName;
    private String trapOID;

    /**
     * These are raw Lists. getOIDValue casts OID elements to String and value elements to
     * Variable, so any other element type throws ClassCastException when the scan reaches it.
     */
    private List trapPDUOIDs; //Trap PDU 的OID字段列表
    private List trapPDUOIDValues; //Trap PDU 的OID字段值列表

    private PDU originalPDU;

    public static final int TrapVersionV1 = 1;
    public static final int TrapVersionV2 = 2;

    public TrapMessageInfo() {
        this.agentSendIP = "";
        this.pduAgentIP = "";
        // The receive time is stamped from the clock when the object is built, not when the trap
        // arrives. setReceiverTime must overwrite it if those differ.
        this.receiverTime = new Timestamp(System.currentTimeMillis());
        this.trapVersion = TrapMessageInfo.TrapVersionV1;
        // -1 marks the v1 generic and specific types as not yet set.
        this.trapV1GenericType = -1;
        this.trapV1SpecificType = -1;
        this.trapName = "";
        this.trapOID = "";
        this.trapPDUOIDs = new ArrayList();
        this.trapPDUOIDValues = new ArrayList();
    }

    /**
     * 取指定trap 字段OID的变量（Variable）值
     */
    public Variable getOIDValue(String oid) {
        // Scans trapPDUOIDs with oid.equals, so a null oid throws NullPointerException. The first
        // matching index wins and reads the value list at that same index. For example, with OIDs
        // [a, b, a] and values [x, y, z], asking for a returns x. A missing OID returns null, and
        // a value list shorter than the matched index throws IndexOutOfBoundsException.
        for (int i = 0; i < this.trapPDUOIDs.size(); i++) {
            String trapPDUOID = (String) this.trapPDUOIDs.get(i);
            if (oid.equals(trapPDUOID)) {
                return (Variable) this.trapPDUOIDValues.get(i);
            }
        }
        return null;
    }

    public String getAgentSendIP() {
        return agentSendIP;
    }

    public void setAgentSendIP(String agentSendIP) {
        this.agentSendIP = agentSendIP;
    }

    public Timestamp getReceiverTime() {
        return receiverTime;
    }

    public void setReceiverTime(Timestamp receiverTime) {
        this.receiverTime = receiverTime;
    }

    public int getTrapVersion() {
        return trapVersion;
    }

    public void setTrapVersion(int trapVersion) {
        this.trapVersion = trapVersion;
    }

    public String getTrapName() {
        return trapName;
    }

    public void setTrapName(String trapName) {
        this.trapName = trapName;
    }

    public String getTrapOID() {
        return trapOID;
    }

    public void setTrapOID(String trapOID) {
        this.trapOID = trapOID;
    }

    public String getPduAgentIP() {
        return pduAgentIP;
    }

    public void setPduAgentIP(String pduAgentIP) {
        this.pduAgentIP = pduAgentIP;
    }

    public int getTrapV1GenericType() {
        return trapV1GenericType;
    }

    public void setTrapV1GenericType(int trapV1GenericType) {
        this.trapV1GenericType = trapV1GenericType;
    }


    public int getTrapV1SpecificType() {
        return trapV1SpecificType;
    }

    public void setTrapV1SpecificType(int trapV1SpecificType) {
        this.trapV1SpecificType = trapV1SpecificType;
    }

    public List getTrapPDUOIDs() {
        return trapPDUOIDs;
    }

    public void setTrapPDUOIDs(List trapPDUOIDs) {
        this.trapPDUOIDs = trapPDUOIDs;
    }

    public List getTrapPDUOIDValues() {
        return trapPDUOIDValues;
    }

    public void setTrapPDUOIDValues(List trapPDUOIDValues) {
        this.trapPDUOIDValues = trapPDUOIDValues;
    }

    public void setOriginalPDU(PDU originalPDU) {
        this.originalPDU = originalPDU;
    }

    public PDU getOriginalPDU() {
        return originalPDU;
    }
}
