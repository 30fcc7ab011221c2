/*
 * Holds one node group row: its id, name, type, system and validity. Every field is boxed, so a
 * column that was never set stays null.
 */
package com.obretia.server.bean;

import java.io.Serializable;

/**
 * 节点组模型，nodegroup_table的一行
 */
public class NodegroupModel implements Serializable {

	private static final long serialVersionUID = 6419448504081836073L;
	private Long groupId;		//节点组ID
	private String groupName;		//节点组名称
	private Long groupType;		//节点组类型
	private Long systemId;		//系统ID
	private Long isValid;		//1 有效，0 无效

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setGroupType(Long groupType) {
		this.groupType = groupType;
	}

	public void setSystemId(Long systemId) {
		this.systemId = systemId;
	}

	/**
	 * The value may be null when unset, and a caller that unboxes it then gets
	 * NullPointerException.
	 */
	public Long getIsValid() {
		return isValid;
	}

	public void setIsValid(Long isValid) {
		this.isValid = isValid;
	}
}
