/*
 * Serializable bean for one monitored node: its id, IP, type, state, system, group and sequence
 * id, plus a device login user name and password. Three constructors cover an empty node, a node
 * from an IP and type, and a node from an id, state and system. Each leaves the fields it does not
 * take null, and the accessors store and return values unchanged.
 */
package com.obretia.server.bean;

import java.io.Serializable;

/**
 * 节点模型
 *
 */
public class NodeModel implements Serializable{

	private static final long serialVersionUID = 1984053252904108229L;
	private Long nodeId; //主键
	private String nodeIp; //ip地址
	private Long nodeType; //节点类型 1 snmp服务器  2 windows服务器 3unix/linux 服务器
	private Long nodeState; //节点状态
	private Long systemId; //系统ID
	private Long seqId;		//	为snmpgetlist 中temptable提供的唯一标识
	private Long groupId;

	//设备登录用户名
	private String nodeUserName;
	//设备登录密码
	private String nodePassword;

	public NodeModel() {

	}
	/**
	 * Fills only the IP and the type; the id, state, system, seqId, groupId and login fields stay
	 * null.
	 */
	public NodeModel(String nodeIp, Long nodeType) {
		this.nodeIp = nodeIp;
		this.nodeType = nodeType;
	}

	/**
	 * Fills only the id, state and system; nodeIp and nodeType stay null.
	 */
	public NodeModel(Long nodeId, Long nodeState, Long systemId) {
		this.nodeId = nodeId;
		this.nodeState = nodeState;
		this.systemId = systemId;
	}


	public Long getNodeId() {
		return nodeId;
	}


	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}


	public Long getNodeState() {
		return nodeState;
	}


	public void setNodeState(Long nodeState) {
		this.nodeState = nodeState;
	}


	public Long getSystemId() {
		return systemId;
	}


	public void setSystemId(Long systemId) {
		this.systemId = systemId;
	}


	public String getNodeIp() {
		return nodeIp;
	}


	public void setNodeIp(String nodeIp) {
		this.nodeIp = nodeIp;
	}


	public Long getNodeType() {
		return nodeType;
	}


	public void setNodeType(Long nodeType) {
		this.nodeType = nodeType;
	}


	public Long getSeqId() {
		return seqId;
	}


	public void setSeqId(Long seqId) {
		this.seqId = seqId;
	}


	public Long getGroupId() {
		return groupId;
	}


	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getNodeUserName() {
		return nodeUserName;
	}

	public void setNodeUserName(String nodeUserName) {
		this.nodeUserName = nodeUserName;
	}

	public String getNodePassword() {
		return nodePassword;
	}

	public void setNodePassword(String nodePassword) {
		this.nodePassword = nodePassword;
	}
}
