/*
 * Describes one IP range by its start and end, each held as a String and as a Long. The fields are
 * public, so callers can read them directly as well as through the accessors.
 */
package com.obretia.server.bean;

/**
 * 服务器监控ip段描述
 *
 */
public class ServerIpSegment {

	public String startIp;
	public Long startIpn;
    public String endIp;
    public Long endIpn;

	public String getStartIp() {
		return startIp;
	}

	public void setStartIp(String startIp) {
		this.startIp = startIp;
	}

	public Long getStartIpn() {
		return startIpn;
	}

	public void setStartIpn(Long startIpn) {
		this.startIpn = startIpn;
	}

	public String getEndIp() {
		return endIp;
	}

	public void setEndIp(String endIp) {
		this.endIp = endIp;
	}

	public Long getEndIpn() {
		return endIpn;
	}

	public void setEndIpn(Long endIpn) {
		this.endIpn = endIpn;
	}


}
