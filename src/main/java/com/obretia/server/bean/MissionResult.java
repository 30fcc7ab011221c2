/*
 * Mutable holder for a mission id, node IP, uuid, numeric result and description, all null until
 * set; unlike MissionResult2 it is not Serializable.
 */
package com.obretia.server.bean;

public class MissionResult {
	private Long missionId;
	private String nodeIp;
	private Long uuid;
	private Long result;
	private String description;

	public Long getMissionId() {
		return missionId;
	}

	public void setMissionId(Long missionId) {
		this.missionId = missionId;
	}

	public String getNodeIp() {
		return nodeIp;
	}

	public void setNodeIp(String nodeIp) {
		this.nodeIp = nodeIp;
	}

	public Long getResult() {
		return result;
	}

	public void setResult(Long result) {
		this.result = result;
	}

	public Long getUuid() {
		return uuid;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
