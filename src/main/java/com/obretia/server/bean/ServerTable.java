/*
 * Serializable bean for one server entry: an id, a name, a state, the IP as a String and as a
 * Long, two int counters and a list of ServerIpSegment ranges. The constructors take the name, the
 * state and both IP forms, with or without the id. Neither constructor sets index, conut or the
 * segment list.
 */
package com.obretia.server.bean;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ServerTable  implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String serverName;
	private Long serverState;
	private String serverIp;
	private Long serverIpn;
	/**
	 * index and conut are ints, so they start at 0, not null, and change only through their
	 * setters.
	 */
	private int index;
	private int conut;

	/**
	 * Starts as an empty LinkedList, so getIpSegList does not return null on a fresh object. The
	 * getter hands out this same list, so adding to the returned list changes this table.
	 * setIpSegList replaces the list outright with whatever it is given.
	 */
	private List<ServerIpSegment> ipSegList = new LinkedList<ServerIpSegment>();

	public ServerTable() {
	}

	public ServerTable(String serverName, Long serverState, String serverIp, Long serverIpn) {
		this.serverName = serverName;
		this.serverState = serverState;
		this.serverIp = serverIp;
		this.serverIpn = serverIpn;
	}

	public ServerTable(Long id, String serverName, Long serverState,
			String serverIp, Long serverIpn) {
		this.id = id;
		this.serverName = serverName;
		this.serverState = serverState;
		this.serverIp = serverIp;
		this.serverIpn = serverIpn;
	}

	public Long getId() {
		return id;
	}


	public void setId(Long id) {
		this.id = id;
	}


	public String getServerName() {
		return serverName;
	}


	public void setServerName(String serverName) {
		this.serverName = serverName;
	}


	public Long getServerState() {
		return serverState;
	}


	public void setServerState(Long serverState) {
		this.serverState = serverState;
	}


	public String getServerIp() {
		return serverIp;
	}


	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}


	public Long getServerIpn() {
		return serverIpn;
	}


	public void setServerIpn(Long serverIpn) {
		this.serverIpn = serverIpn;
	}

	public List<ServerIpSegment> getIpSegList() {
		return ipSegList;
	}

	public void setIpSegList(List<ServerIpSegment> ipSegList) {
		this.ipSegList = ipSegList;
	}

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public int getConut() {
		return conut;
	}
	public void setConut(int conut) {
		this.conut = conut;
	}
}
