/*
 * Pairs a discovered node IP with an SNMP version. The only constructor requires both values, and
 * either can be replaced later through its setter.
 */
package com.obretia.server.bean;

/**
 * 通过各自协议发现的服务器IP列表
 */
public class SimpleNode {
    private String nodeIp;
    private Integer snmpVersion;
    
    public SimpleNode(String nodeIp,Integer version){
    	this.nodeIp = nodeIp;
    	this.snmpVersion = version;
    }
    
	public String getNodeIp() {
		return nodeIp;
	}
	public void setNodeIp(String nodeIp) {
		this.nodeIp = nodeIp;
	}
	public Integer getSnmpVersion() {
		return snmpVersion;
	}
	public void setSnmpVersion(Integer snmpVersion) {
		this.snmpVersion = snmpVersion;
	}
}
