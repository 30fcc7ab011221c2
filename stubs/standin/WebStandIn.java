/*
 * Stand-in of the management web: listens on 127.0.0.1 and WEB_SOCKET_PORT and serves mission
 * files for byte:bpDownloadFile:1 (batch with MD5) and plugin scripts for char:downloadPluginScript
 * from a folder, receives byte:bpUploadFiles into another, answers char:releaseDetect; and sends
 * the web-to-server commands SSLServer handles (send, sendPluginScripts).
 */
package standin;

import com.obretia.server.common.Constants;
import com.obretia.server.util.socket.SocketUtils;
import com.socket.utils.FileComment;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class WebStandIn extends SSLListener {
	private static Logger logger = Logger.getLogger(WebStandIn.class);

	private static final String WEB_IP = "127.0.0.1";

	private File filesDir;
	private File uploadDir;

	/** Every command received, in order */
	private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	/** Names of the files the server asked for with byte:bpDownloadFile */
	private final List<String> downloads = Collections.synchronizedList(new ArrayList<String>());
	/** Prefixes the server asked for with char:downloadPluginScript */
	private final List<String> scriptRequests = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * @param filesDir mission files and plugin scripts served
	 * @param uploadDir where byte:bpUploadFiles puts the files
	 */
	public WebStandIn(File filesDir, File uploadDir) {
		this.filesDir = filesDir;
		this.uploadDir = uploadDir;
	}

	public void start() throws Exception {
		listen(context(), WEB_IP, Constants.WEB_SOCKET_PORT, "WebStandIn");
	}

	public List<String> getCommands() {
		return new ArrayList<String>(commands);
	}

	public List<String> getDownloads() {
		return new ArrayList<String>(downloads);
	}

	public List<String> getScriptRequests() {
		return new ArrayList<String>(scriptRequests);
	}

	protected void handle(Socket socket) {
		SocketUtils su = new SocketUtils(socket);
		try {
			su.createServerSocket();
			String cmd = su.receiveMessage();
			logger.info("Web stand-in command: " + cmd);
			commands.add(cmd);
			if (cmd.startsWith("byte:bpDownloadFile")) {
				su.sendMessage("success");
				@SuppressWarnings("unchecked")
				List<FileComment> asked = (List<FileComment>) su.receiveObject();
				List<FileComment> send = new LinkedList<FileComment>();
				for (FileComment fc : asked) {
					downloads.add(fc.getFileName());
					File file = new File(filesDir, fc.getFileName());
					if (file.isFile()) {
						send.add(new FileComment(file.getPath(), file.length(), 0L, fc.getMd5()));
					}
				}
				su.bpSendFileByBathMD5(send);
			} else if ("byte:bpUploadFiles".equals(cmd)) {
				su.sendMessage("success");
				su.bpReceiveFileByBath(uploadDir.getPath());
				su.sendMessage("success");
			} else if ("char:downloadPluginScript".equals(cmd)) {
				su.sendMessage("success");
				String prefixes = su.receiveMessage();
				scriptRequests.add(prefixes);
				List<File> files = new ArrayList<File>();
				File[] all = filesDir.listFiles();
				if (all != null) {
					Arrays.sort(all);
					for (File file : all) {
						for (String prefix : prefixes.split(",")) {
							if (file.isFile() && prefix.length() > 0 && file.getName().startsWith(prefix)) {
								files.add(file);
								break;
							}
						}
					}
				}
				if (files.isEmpty()) {
					su.sendMessage("fail");
					return;
				}
				StringBuilder names = new StringBuilder();
				for (File file : files) {
					names.append(names.length() > 0 ? "," : "").append(file.getName());
				}
				su.sendMessage(names.toString());
				su.receiveMessage();
				su.bpSendFileByBath(files, filesDir.getPath());
			} else if ("char:releaseDetect".equals(cmd)) {
				su.sendMessage("success");
			}
		} catch (Exception e) {
			// the server also connects without a command (GetScriptFileFromWeb with no prefixes)
			logger.debug("Web stand-in: " + e.getMessage());
		} finally {
			su.close();
		}
	}

	/** A connection from the web to a server's SSL port on this host */
	static class WebClient extends SocketUtils {
		WebClient(int port) throws Exception {
			super(Constants.SYSTEM_INET_ADDRESS, port);
			sSLContext = context();
		}
	}

	/**
	 * Sends a web-to-server command and returns the server's last reply: char:insertDetect and
	 * char:releaseDetect have no payload and one reply; the others send the payload after the
	 * first "success".
	 */
	public static String send(String cmd, String payload) throws Exception {
		return send(Constants.SSL_SERVER_PORT, cmd, payload);
	}

	/** As send(cmd, payload), to the server listening on port (another server of the tests) */
	public static String send(int port, String cmd, String payload) throws Exception {
		WebClient client = new WebClient(port);
		try {
			client.createClientSocket();
			client.sendMessage(cmd);
			String reply = client.receiveMessage();
			if ("char:insertDetect".equals(cmd) || "char:releaseDetect".equals(cmd)) {
				return reply;
			}
			client.sendMessage(payload);
			return client.receiveMessage();
		} finally {
			client.close();
		}
	}

	/**
	 * char:sendPluginScriptFile: the files of dir to the server, which passes them to the agents.
	 */
	public static String sendPluginScripts(File dir) throws Exception {
		WebClient client = new WebClient(Constants.SSL_SERVER_PORT);
		try {
			client.createClientSocket();
			client.sendMessage("char:sendPluginScriptFile");
			client.receiveMessage();
			File[] files = dir.listFiles();
			client.bpSendFileByBath(files == null ? new ArrayList<File>() : Arrays.asList(files), dir.getPath());
			return client.receiveMessage();
		} finally {
			client.close();
		}
	}

	/**
	 * args: "serve [filesDir [uploadDir]]" runs the web until killed; "char:sendPluginScriptFile dir"
	 * sends the scripts of dir; any other "command [payload]" sends that command and prints the reply.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0 || "serve".equals(args[0])) {
			File files = new File(args.length > 1 ? args[1] : "files/standin/web/files");
			File upload = new File(args.length > 2 ? args[2] : "files/standin/web/upload");
			new WebStandIn(files, upload).start();
			Thread.sleep(Long.MAX_VALUE);
		} else if ("char:sendPluginScriptFile".equals(args[0])) {
			System.out.println(sendPluginScripts(new File(args[1])));
		} else {
			StringBuilder payload = new StringBuilder();
			for (int i = 1; i < args.length; i++) {
				payload.append(i > 1 ? " " : "").append(args[i]);
			}
			System.out.println(send(args[0], payload.toString()));
		}
		System.exit(0);
	}
}
