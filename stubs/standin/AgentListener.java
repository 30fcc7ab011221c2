/*
 * Stand-in of an agent (NC), its listening side: listens on the agent's address (127.0.0.2,
 * 127.0.0.3) and SSL_CLIENT_PORT and answers the data controller's calls: byte:collectData from a
 * spool folder, char:collectNonRltTaskResult, char:systemdate, byte:filePush and byte:upgrade
 * (files kept and checked against their MD5), char:task, char:taskCancel, char:updateConfig,
 * char:isActiveAlarmStart and char:sendPluginScriptFile (kept).
 *
 * Spool folder: one sub folder per collect type, named as the type: csvDetectData/ (each file one
 * detection data CSV), zipDetectData/, zipTaskResult/, zipTaskReturn/ (each file sent on its own),
 * objTaskResult/ (each line of each file one result string), fileTaskReturn/ (each file sent with
 * the result string in "<file>.result"). What is sent is deleted from the spool.
 */
package standin;

import com.obretia.server.common.Constants;
import com.obretia.server.util.MD5Util;
import com.obretia.server.util.socket.SocketUtils;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class AgentListener extends SSLListener {
	private static Logger logger = Logger.getLogger(AgentListener.class);

	private static final String[] COLLECT_TYPES = { "zipDetectData", "zipTaskResult", "zipTaskReturn", "csvDetectData",
			"objTaskResult", "fileTaskReturn" };

	private String ip;
	private File spoolDir;
	private File keepDir;

	/** Every command received, in order */
	private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	/** JSON received per command (char:updateConfig, char:isActiveAlarmStart, char:task, byte:filePush, byte:upgrade) */
	private final Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();
	/** Mission ids of char:taskCancel */
	private final List<Long> cancels = Collections.synchronizedList(new ArrayList<Long>());
	/** Task ids of the task lines of char:collectNonRltTaskResult */
	private final List<String> nonRltTasks = Collections.synchronizedList(new ArrayList<String>());
	/** Task ids whose task was received, answered as having a result */
	private final List<String> taskIds = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * @param ip the agent's address
	 * @param spoolDir data served to byte:collectData
	 * @param keepDir what the agent is sent: files/<taskId>/, scripts/
	 */
	public AgentListener(String ip, File spoolDir, File keepDir) {
		this.ip = ip;
		this.spoolDir = spoolDir;
		this.keepDir = keepDir;
	}

	public void start() throws Exception {
		listen(context(), ip, Constants.SSL_CLIENT_PORT, "AgentListener " + ip);
	}

	public List<String> getCommands() {
		return new ArrayList<String>(commands);
	}

	/** The JSON texts received with this command */
	public List<String> getReceived(String cmd) {
		List<String> list = received.get(cmd);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	public List<Long> getCancels() {
		return new ArrayList<Long>(cancels);
	}

	public List<String> getNonRltTasks() {
		return new ArrayList<String>(nonRltTasks);
	}

	/** Folder of the files pushed with a task (byte:filePush, byte:upgrade) */
	public File getFilesDir(long taskId) {
		return new File(keepDir, "files" + File.separator + taskId);
	}

	/** Folder of the plugin scripts received */
	public File getScriptsDir() {
		return new File(keepDir, "scripts");
	}

	private void keep(String cmd, String json) {
		List<String> list = received.get(cmd);
		if (list == null) {
			list = Collections.synchronizedList(new ArrayList<String>());
			received.put(cmd, list);
		}
		list.add(json);
	}

	protected void handle(Socket socket) {
		AgentSocket su = new AgentSocket(socket);
		try {
			su.createServerSocket();
			String cmd = su.receiveMessage();
			logger.info("Agent stand-in " + ip + " command: " + cmd);
			commands.add(cmd);
			if ("byte:collectData".equals(cmd)) {
				collectData(su);
			} else if ("char:collectNonRltTaskResult".equals(cmd)) {
				su.sendMessage("success");
				String msg = null;
				while ((msg = su.receiveMessage()) != null && !"end".equals(msg)) {
					String taskId = msg.split("\\$@\\$")[0];
					nonRltTasks.add(taskId);
					su.sendMessage(taskIds.contains(taskId) ? "0$@$" : "1$@$no result of task " + taskId + " on " + ip);
				}
			} else if ("char:systemdate".equals(cmd)) {
				su.sendMessage(String.valueOf(System.currentTimeMillis()));
				su.receiveMessage();
			} else if ("byte:filePush".equals(cmd) || "byte:upgrade".equals(cmd)) {
				su.sendMessage("success");
				String json = su.receiveMessage();
				keep(cmd, json);
				su.sendMessage("success");
				JSONObject taskInfo = JSONObject.fromObject(json).getJSONObject("taskInfo");
				String taskId = taskInfo.getString("taskId");
				String result = receiveFilesMd5(su, getFilesDir(Long.parseLong(taskId)));
				taskIds.add(taskId);
				su.sendMessage(result);
				su.receiveMessage();
			} else if ("char:task".equals(cmd)) {
				su.sendMessage("success");
				String json = su.receiveMessage();
				keep(cmd, json);
				JSONObject taskInfo = JSONObject.fromObject(json).getJSONObject("taskInfo");
				taskIds.add(taskInfo.getString("taskId"));
				su.sendMessage("0$@$" + ip + " ran " + taskInfo.optString("commandName") + " "
						+ taskInfo.optString("commandParam"));
				su.receiveMessage();
			} else if ("char:taskCancel".equals(cmd)) {
				su.sendMessage("success");
				String id = su.receiveMessage();
				cancels.add(Long.valueOf(id.trim()));
				su.sendMessage("7$@$" + ip + " cancelled " + id);
				su.receiveMessage();
			} else if ("char:updateConfig".equals(cmd) || "char:isActiveAlarmStart".equals(cmd)) {
				su.sendMessage("success");
				keep(cmd, su.receiveMessage());
				su.sendMessage("success");
			} else if ("char:sendPluginScriptFile".equals(cmd)) {
				su.sendMessage("success");
				keep(cmd, su.receiveMessage());
				su.sendMessage("success");
				su.bpReceiveFileByBath(getScriptsDir().getPath());
				su.sendMessage("success");
			} else if ("char:handshake".equals(cmd)) {
				su.sendMessage("success:char:handshake|" + System.currentTimeMillis());
			}
		} catch (Exception e) {
			logger.warn("Agent stand-in " + ip + ": " + e.getMessage());
		} finally {
			su.close();
		}
	}

	/**
	 * Sends the spool, type by type, then "end".
	 */
	private void collectData(AgentSocket su) throws Exception {
		for (String type : COLLECT_TYPES) {
			File[] files = new File(spoolDir, type).listFiles();
			if (files == null) {
				continue;
			}
			Arrays.sort(files);
			List<File> list = new LinkedList<File>();
			for (File file : files) {
				if (file.isFile() && !file.getName().endsWith(".result")) {
					list.add(file);
				}
			}
			if (list.isEmpty()) {
				continue;
			}
			if ("csvDetectData".equals(type)) {
				su.sendMessage(type);
				su.receiveMessage();
				su.sendFileBytesByBath(list);
				su.receiveMessage();
			} else if ("objTaskResult".equals(type)) {
				ArrayList<String> results = new ArrayList<String>();
				for (File file : list) {
					for (String line : FileUtils.readLines(file, "UTF-8")) {
						if (line.trim().length() > 0) {
							results.add(line.trim());
						}
					}
				}
				su.sendMessage(type);
				su.receiveMessage();
				su.sendObject(results);
				su.receiveMessage();
			} else {
				for (File file : list) {
					su.sendMessage(type);
					su.receiveMessage();
					if ("fileTaskReturn".equals(type)) {
						su.sendMessage(FileUtils.readFileToString(new File(file.getPath() + ".result"), "UTF-8").trim());
						su.receiveMessage();
					}
					su.sendMessage(file.getName());
					su.receiveMessage();
					su.bpSendFile(file.getPath());
					su.receiveMessage();
					new File(file.getPath() + ".result").delete();
					file.delete();
				}
				continue;
			}
			for (File file : list) {
				file.delete();
			}
		}
		su.sendMessage("end");
	}

	/**
	 * The counterpart of bpSendFileByBathMD5: keeps the files in dir and answers "0$@$..." when
	 * every MD5 matches, "1$@$..." naming the others.
	 */
	private String receiveFilesMd5(SocketUtils su, File dir) throws Exception {
		List<String> ok = new ArrayList<String>();
		List<String> bad = new ArrayList<String>();
		String name = null;
		while ((name = su.receiveMessage()) != null && !"end".equals(name)) {
			String md5 = su.receiveMessage();
			File file = new File(dir, new File(name).getName());
			su.bpReceiveFile(file.getPath());
			if (md5.equalsIgnoreCase(MD5Util.getFileMD5String(file))) {
				ok.add(file.getName());
			} else {
				bad.add(file.getName());
			}
		}
		return bad.isEmpty() ? "0$@$" + ip + " received " + ok : "1$@$" + ip + " MD5 mismatch " + bad;
	}

	/**
	 * args: ip [spoolDir [keepDir]]; runs until killed.
	 */
	public static void main(String[] args) throws Exception {
		String ip = args.length > 0 ? args[0] : "127.0.0.2";
		File spool = new File(args.length > 1 ? args[1] : "files/standin/agent-" + ip + "/spool");
		File keep = new File(args.length > 2 ? args[2] : "files/standin/agent-" + ip + "/kept");
		new AgentListener(ip, spool, keep).start();
		Thread.sleep(Long.MAX_VALUE);
	}
}
