/*
 * Stand-in helper: the listening side that the agent and web stand-ins share, an SSL server socket
 * asking for the client's certificate on a loopback address, each connection handled on a thread
 * of its own.
 */
package standin;

import com.obretia.server.common.Constants;
import com.obretia.server.util.socket.SocketUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.log4j.Logger;

public abstract class SSLListener {
	private static Logger logger = Logger.getLogger(SSLListener.class);

	private SSLServerSocket serverSocket;
	private volatile boolean running = false;

	/** The agents' stores (client_ks / client_ts), which every stand-in speaks with */
	public static SSLContext context() throws Exception {
		return SocketUtils.getSSLContext(Constants.SSL_CLIENT_STORE, Constants.SSL_CLIENT_TRUST,
				Constants.SSL_CLIENT_KEY_PSW);
	}

	/** Answers one connection */
	protected abstract void handle(Socket socket);

	/** Binds ip:port and accepts until stop(); name names the threads */
	protected synchronized void listen(SSLContext context, String ip, int port, final String name) throws Exception {
		serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.setNeedClientAuth(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName(ip), port), 50);
		running = true;
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket socket = serverSocket.accept();
						Thread t = new Thread(new Runnable() {
							public void run() {
								handle(socket);
							}
						}, name);
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						if (running) {
							logger.error("accept", e);
						}
					}
				}
			}
		}, name + " accept");
		accept.setDaemon(true);
		accept.start();
		logger.info(name + " listening on " + ip + ":" + port);
	}

	public synchronized void stop() {
		running = false;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				logger.debug(e.getMessage());
			}
			serverSocket = null;
		}
	}
}
