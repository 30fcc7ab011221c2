/*
 * Asks a remote peer over an SSL socket for this host's IP: sends the request, reads the reply,
 * acknowledges with "success", and returns the reply.
 */
package com.obretia.server.thread;

import com.obretia.server.util.socket.SSLSocketCallable;

/**
 * 获取本地ip
 * @ClassName: GetLocalIpFromWeb 
 */
public class GetLocalIpFromWeb extends SSLSocketCallable{

	public GetLocalIpFromWeb(String ip, Integer port) throws Exception {
		super(ip, port);
	}

	@Override
	protected Object toDo() throws Exception {
		Thread.currentThread().setName("Get The IP Thread");
		
		sendMessage("char:getLocalIp");
		
		String lIp = receiveMessage();
		
		sendMessage("success");
		
		return lIp;
	}

}
